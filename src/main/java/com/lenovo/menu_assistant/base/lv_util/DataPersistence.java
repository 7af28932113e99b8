/*
 * Static wrapper over one private SharedPreferences file shared by all callers. init must run
 * first with any Context; until then every getter and setter fails because the preferences object
 * is null. Each setter commits synchronously. getStringData is a read-once accessor that removes
 * its key, while the other getters leave data in place.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

public class DataPersistence
{

    private static final String FILE_NAME = "com.lenovo.menu_assistant.data";

    private static SharedPreferences prefer = null;
    /**
     * Only the first call has an effect; later contexts are ignored.
     */
    synchronized static public void init(Context context)
    {
        if(prefer == null)
            prefer = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setStringData(String strKey, String strValue)
    {
        // commit writes to storage before returning, so each setter blocks the calling thread.
        Editor editor = prefer.edit();
        editor.putString(strKey, strValue);
        editor.commit();
    }

    /**
     * 获取数据后，自动删除数据数据然后在返回
     * @param strKey
     * @param DefValue
     * @return
     */
    public static String getStringData(String strKey, String DefValue)
    {
        // The removal commits even when the key was absent, and the default value is returned in
        // that case.
        String  value = prefer.getString(strKey, DefValue);
        prefer.edit().remove(strKey).commit();
        return value;
    }

    /**
     * 获取数据不删除
     * @param strKey
     * @param DefValue
     * @return
     */
    public static String getStringDataNoDel(String strKey, String DefValue)
    {
        String value = prefer.getString(strKey, DefValue);
        return value;
    }
    
    public static void setIntData(String strKey, int strValue)
    {
        Editor editor = prefer.edit();
        editor.putInt(strKey, strValue);
        editor.commit();
    }

    public static int getIntData(String strKey, int DefValue)
    {
        int  value = prefer.getInt(strKey, DefValue);
        return value;
    }

    public static void setLongData(String strKey, long strValue)
    {
        Editor editor = prefer.edit();
        editor.putLong(strKey, strValue);
        editor.commit();
    }

    public static long getLongData(String strKey, long DefValue)
    {
        long  value = prefer.getLong(strKey, DefValue);
        return value;
    }

    public static void setBooleanData(String strKey, boolean bDefvale)
    {
        Editor editor = prefer.edit();
        editor.putBoolean(strKey, bDefvale);
        editor.commit();
    }

    public static boolean getBooleanData(String strKey, boolean bDefvale)
    {

        boolean value = prefer.getBoolean(strKey, bDefvale);
        return  value;
    }

    public static void setStringSetData(String strKey, Set<String> value)
    {
        Editor editor = prefer.edit();
        editor.putStringSet(strKey, value);
        editor.commit();
    }

    public static Set<String> getStringSetData(String strKey, Set<String> defvale)
    {
        Set<String>  value = prefer.getStringSet(strKey, defvale);
        return value;
    }
}
