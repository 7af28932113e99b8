package com.lenovo.menu_assistant.base;

import com.lenovo.menu_assistant.base.lv_module.IModule;

import java.util.HashMap;

/**
 * The app's part: a module that keeps the parameters the library sets. The subclasses only give
 * the module table distinct classes.
 */
public class TestModule implements IModule {
    public final HashMap<String, String> params = new HashMap<>();
    public boolean recommended = true;

    @Override
    public IModule resetParm(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public boolean isRecommended() {
        return recommended;
    }

    @Override
    public void isRecommended(boolean failed) {
        recommended = failed;
    }

    public static class Call extends TestModule {}
    public static class Sms extends TestModule {}
    public static class Search extends TestModule {}

    public static HashMap<String, Class<? extends IModule>> table() {
        HashMap<String, Class<? extends IModule>> table = new HashMap<>();
        table.put("call", Call.class);
        table.put("sms", Sms.class);
        table.put("search", Search.class);
        return table;
    }
}
