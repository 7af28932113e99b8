/*
 * Defines what every module offers: resetting its rule type and name, and reporting or clearing
 * whether it came from rule matching. The four keys name the fixed entries of the map that
 * ModuleSelector.parse returns.
 */
package com.lenovo.menu_assistant.base.lv_module;

/**
 * 模块唯一超类,定义模块基本信息.
 * 
 */
public interface IModule {
	/**
	 * These keys never collide with slot names from ModuleSelector.parse, since those slot names
	 * come from patterns that carry a "$" or a plain rule word.
	 */
	public static final String KEY_RULE_TYPE = "rule_type";
	public static final String KEY_RULE_NAME = "rule_name";
	public static final String KEY_RULE_TEXT = "rule_text";
	public static final String KEY_RULE_RAW = "rule_raw";
	
	/**
	 * 修改参数
	 * @param rule_type
	 * @param rule_name
	 * @return
	 */
	public IModule resetParm(String rule_type, String rule_name);
	
	/**
	 * 是否为匹配式推荐.
	 * 
	 * 如果是自动更新的配置也应返回true.只有本地默认模块才返回false
	 * @return
	 */
	public boolean isRecommended();
	
	/**
	 * 设置推荐失败. 
	 * 
	 * 当使用匹配式推荐的模块在加载后发现无法正常使用时,需要将其变为普通模块
	 * @param failed
	 */
	public void isRecommended(boolean failed);
}
