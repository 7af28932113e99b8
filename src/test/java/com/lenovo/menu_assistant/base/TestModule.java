/*
 * IModule is implemented here by recording each resetParm key and value in a public map, so tests
 * can read what the library set. Each empty nested subclass marks one module type. TABLE maps the
 * library's type names to these classes and is handed to RuleFormater through table(). typeOf
 * reverses that lookup by exact class, so a test can assert which type was built.
 */
package com.lenovo.menu_assistant.base;

import com.lenovo.menu_assistant.base.lv_module.IModule;

import java.util.HashMap;

/**
 * The app's part: modules that keep the parameters the library sets, one class a module type.
 */
public class TestModule implements IModule {
    /**
     * A repeated key overwrites the earlier value, so only the last value set for a key is kept.
     */
    public final HashMap<String, String> params = new HashMap<>();
    /**
     * This starts true. severalEnginesChooseTheRecommendedModule expects the library to have set
     * it false on the module it picks.
     */
    public boolean recommended = true;

    @Override
    public IModule resetParm(String key, String value) {
        params.put(key, value);
        // Returning this lets the library chain parameter calls on one module.
        return this;
    }

    @Override
    public boolean isRecommended() {
        return recommended;
    }

    @Override
    public void isRecommended(boolean failed) {
        // The passed flag is stored as it is and read back by isRecommended().
        recommended = failed;
    }

    public static class Call extends TestModule {}
    public static class Sms extends TestModule {}
    public static class Search extends TestModule {}
    public static class LaunchApp extends TestModule {}
    public static class Browser extends TestModule {}
    public static class Calendar extends TestModule {}
    public static class Alarm extends TestModule {}
    public static class Chat extends TestModule {}
    public static class Weather extends TestModule {}
    public static class Baike extends TestModule {}
    public static class RentCar extends TestModule {}
    public static class Music extends TestModule {}
    public static class Flight extends TestModule {}
    public static class MapModule extends TestModule {}
    public static class Xianxing extends TestModule {}
    public static class CurrentTime extends TestModule {}
    public static class Accessibility extends TestModule {}

    /**
     * This map is static and shared by every test. table() hands out this same instance, so any
     * change to it persists into later tests.
     */
    private static final HashMap<String, Class<? extends IModule>> TABLE = new HashMap<>();

    static {
        TABLE.put("call", Call.class);
        TABLE.put("sms", Sms.class);
        TABLE.put("search", Search.class);
        TABLE.put("launch_app", LaunchApp.class);
        TABLE.put("browser", Browser.class);
        TABLE.put("calendar", Calendar.class);
        TABLE.put("alarm", Alarm.class);
        TABLE.put("chat", Chat.class);
        TABLE.put("weather", Weather.class);
        TABLE.put("baike", Baike.class);
        TABLE.put("rent_car", RentCar.class);
        TABLE.put("music", Music.class);
        TABLE.put("flight", Flight.class);
        TABLE.put("map", MapModule.class);
        TABLE.put("xianxing", Xianxing.class);
        TABLE.put("current_time", CurrentTime.class);
        TABLE.put("accessibilityOperation", Accessibility.class);
    }

    public static HashMap<String, Class<? extends IModule>> table() {
        return TABLE;
    }

    /** The module type the table maps to this module's class, or null for no module. */
    public static String typeOf(IModule module) {
        // This is a linear scan that compares exact classes, so a subclass of one of these classes
        // would get null. A Weather instance yields "weather". A null module fails the check on
        // every entry and returns null.
        for (java.util.Map.Entry<String, Class<? extends IModule>> e : TABLE.entrySet()) {
            if (module != null && e.getValue() == module.getClass()) {
                return e.getKey();
            }
        }
        return null;
    }
}
