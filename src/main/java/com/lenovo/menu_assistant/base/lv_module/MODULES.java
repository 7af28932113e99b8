/*
 * Maps a rule-type string to a module class and builds a new instance of that class by reflection
 * on each request. setMODULES swaps the whole table, and both methods lock on the class, so a
 * lookup never sees a half-replaced table.
 */
package com.lenovo.menu_assistant.base.lv_module;

import android.util.Log;

import java.util.HashMap;

/**
 * 模块工厂.
 * 
 * 维护一个关键词映射模块的表
 *
 */
public class MODULES{
	private static final String TAG = "MODULES";
	/**
	 * 模块表
	 */
	private static HashMap<String, Class<? extends IModule>> sMODULES = new HashMap<String, Class<? extends IModule>>();
	
	/**
	 * 更改模块表.
	 * @param modules
	 */
	public synchronized static void setMODULES(HashMap<String, Class<? extends IModule>> modules){
		sMODULES = modules;
	}
	
	/**
	 * 
	 * @param ruleType 模块类型
	 * @return 模块实例
	 */
	public synchronized static IModule generateModule(String ruleType){
		try {
			Class<? extends IModule> clz =  sMODULES.get(ruleType);
			if(clz == null){
				return null;
			}
			// The class needs an accessible no-argument constructor; any reflection failure is
			// logged and turns into null, the same result as an unknown type.
			IModule m = clz.newInstance();
			return m;
		} catch (Exception e) {
			Log.w(TAG, "catched:", e);
		}
		return null;
	}
}
