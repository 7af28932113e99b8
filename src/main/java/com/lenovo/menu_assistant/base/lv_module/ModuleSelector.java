/*
 * Compiles the rules from an Nlp object into two large jregex alternations and matches input text
 * against them to pick a rule type, a rule name and slot values. The constructor splits the rules
 * into two halves by list order, collects the slot word lists, then calls flush to build mPattern1
 * and mPattern2. parse tries mPattern2 first and falls back to mPattern1. It reads the rule key
 * from the first named group that matched and slot values from the later ones. parse needs flush
 * to have run and clear not to have run.
 */
package com.lenovo.menu_assistant.base.lv_module;

import android.util.AndroidRuntimeException;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_nlp.Nlp;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jregex.MatchResult;
import jregex.Matcher;
import jregex.Pattern;
import jregex.Replacer;
import jregex.Substitution;
import jregex.TextBuffer;

/**
 * 模块选择. 
 * 
 * 从Nlp中加载模块匹配规则,每条规则均为独立的正则表达式.
 * 自动将其合并为一条很长的规则,一次进行匹配,节约CPU
 * 
 * 				
 */
public class ModuleSelector{
	private static final String TAG = "ModuleSelector";
	/**
	 * Joins type, name and rule id into one key, which becomes a regex group name; parse splits on
	 * it to recover type and name.
	 */
	final String SEPARATOR = "__S__";
	/**
	 * TreeMaps keyed by "type__S__name__S__id"; a duplicate key keeps only the later rule's value.
	 */
	Map<String, String> mRules1 = new TreeMap<String, String>();
	Map<String, String> mRules2 = new TreeMap<String, String>();
	HashMap<String, String[]> mSlots = new HashMap<String, String[]>();

	public ModuleSelector(Nlp nlp){
		List<Nlp.Rule> rules = nlp.getRules();
		
		// 将规则分两组存储,组Map中保存模块名称
		int rule_num = 0;
		for (Nlp.Rule rule : rules) {
			// With 5 rules, 5/2 = 2, so the first two go to mRules1 and the other three to
			// mRules2, which parse tries first.
			if(rule_num < rules.size() / 2){
				mRules1.put(rule.getType() + SEPARATOR + rule.getName() + SEPARATOR + rule.getRuldId(), rule.getValue());
			}else{
				mRules2.put(rule.getType() + SEPARATOR + rule.getName() + SEPARATOR + rule.getRuldId(), rule.getValue());
			}
			rule_num++;
		}

		List<Nlp.Slot> slots = nlp.getSlots();
		for (Nlp.Slot slot : slots) {
			mSlots.put(slot.name, slot.words);
		}
		flush();
	}

	
	/**
	 * Input is "text//raw"; an empty input gives an empty map, and input without "//" throws.
	 */
	public HashMap<String, String> parse(String rule_input){
		HashMap<String, String> map = new HashMap<String, String>();
		
		if (StringUtil.isEmpty(rule_input)) {
			return map;
		}
		
		// Any segments after the second "//" are ignored.
		String[] arr = rule_input.split("\\/\\/");
		if(arr.length < 2){
			throw new AndroidRuntimeException("输入条件不符合设计");
		}
		String rule_text = arr[0]; Log.d(TAG, "ruleText: " + rule_text);
		String rule_raw = arr[1]; Log.d(TAG, "ruleRaw: " + rule_raw);
		String rule_type = null;
		String rule_name = null;
		
		HashMap<String, String> keywords = new HashMap<String, String>();
		// A second pass runs only when the first did not yield a rule name; slot values found in
		// both passes accumulate in keywords.
		for (int matchLoop = 0; matchLoop < 2; matchLoop ++){
			Pattern pat = null;
			// 先按优先级从后往前匹配,这样在没有匹配词时能保证匹配出来的规则最精简
			if (matchLoop == 0) {
				pat = mPattern2;
			} else {
				pat = mPattern1;
			}
			
			Matcher m = pat.matcher(rule_text);
			
			String tmp = null;
			if (m.find()) {
				for (int i=0, count=m.groupCount(); i<count; i++) {
					String group_value = m.group(i);
					
					if (null == group_value) {
						continue;
					}
					String group_name = groupName(pat, i);// 捕获分组
					if (null == group_name) {
						continue;
					}
					
					// The rule's outer group opens before its slot groups, so the first named
					// group is the rule key and later ones are slots named a<id>_<slot>.
					if (null == tmp) {
						tmp = group_name;
						continue;
					}
					
					// For example "a3_$city" becomes "$city" and "a4_song" becomes "song"; a later
					// value for the same key overwrites an earlier one.
					String key = group_name.replaceAll("^a\\d+_(.+)$", "$1");// 去掉分组名前缀,得到字槽名
					keywords.put(key, group_value);
				}
			}
			
			// If only the catch-all matched, tmp is "final", which has no separator: rule_type
			// becomes "final", rule_name stays null and the loop goes on to mPattern1.
			if (null != tmp) {
				String[] split = tmp.split(SEPARATOR);
				rule_type = split[0];
				if (split.length >= 2) {
					rule_name = split[1];
					break; 
				}
			} 
		}
		
		map.put(IModule.KEY_RULE_TYPE, rule_type);
		map.put(IModule.KEY_RULE_NAME, rule_name);
		map.put(IModule.KEY_RULE_TEXT, rule_text);
		map.put(IModule.KEY_RULE_RAW, rule_raw);
		for (Map.Entry<String, String> item : keywords.entrySet()) {
			map.put(item.getKey(), item.getValue());
		}
		return map;
	}
	Pattern mPattern1;
	Pattern mPattern2;

	/**
	 * jregex keeps group names only in the package-private namedGroupMap (name to index).
	 */
	private static String groupName(Pattern pat, int index) {
		try {
			// Scans the whole name-to-index map on every call; returns the first name mapped to
			// index, or null when the group has no name or the field can't be read.
			Field f = Pattern.class.getDeclaredField("namedGroupMap");
			f.setAccessible(true);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(pat)).entrySet()) {
				if (Integer.valueOf(index).equals(e.getValue())) {
					return (String) e.getKey();
				}
			}
		} catch (Exception ex) {
			Log.w(TAG, ex);
		}
		return null;
	}
	/**
	 * Any exception is only logged, and a pattern keeps its previous value; if the second build
	 * fails, mPattern2 stays null after construction.
	 */
	public void flush(){
		try {
			String s = build(mRules1, mSlots);
			// Every space is stripped from the whole built regex, including slot words, so spaces
			// in rules are never matched literally.
			s = s.replaceAll(" ", "");
			mPattern1 = new Pattern(s);
			s = null;
			System.gc();
			s = build(mRules2, mSlots);
			s = s.replaceAll(" ", "");
			mPattern2 = new Pattern(s);
		}catch (Exception ex) {
			Log.w(TAG, ex);
		}
	}
	
	/**
	 * Drops all rules, slots and patterns; after this flush only logs an error, so the object
	 * can't be used again.
	 */
	public void clear(){
		try {
			mRules1.clear();
			mRules2.clear();
			mSlots.clear();
			mRules1 = null;
			mRules2 = null;
			mSlots = null;
			mPattern1 = null;
			mPattern2 = null;
			System.gc();
		}catch (Exception ex) {
			Log.w(TAG, ex);
		}
	}
	
	/**
	 * Wraps each rule as "({key}^body[？。，！]?$)". "{$x}" placeholders become a named alternation of
	 * slot words, and "{x}" placeholders become lazy wildcards. Rules are then sorted by a
	 * per-rule counter and joined with "|", with a catch-all at the end.
	 */
	String  build(Map<String, String> rules, final Map<String, String[]> pub_slots) {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		
		final int[] order = new int[1];
		final int[] ids = new int[1];
		// "{$city}" falls into the pub_key branch because it starts with "$"; "{song}" falls into
		// the pri_key branch.
		Pattern pattern = new Pattern("(\\{({pub_key}\\$.*?)\\})|(\\{({pri_key}.*?)\\})");
		Replacer replacer = new Replacer(pattern, 
				new Substitution() {
			@Override
			public void appendSubstitution(MatchResult match, TextBuffer output) {
				String pub_key = match.group("pub_key");
				if (null != pub_key) {
					// order counts +1 for each public slot and -1 for each private one; it decides
					// the rule's place in the sort.
					order[0]++;
					output.append('(');
					// ids is never reset inside a build, so names a0_, a1_ and so on stay unique
					// across the combined pattern; e.g. "{$city}" as the fourth placeholder gives
					// "({a3_$city}w1|w2)".
					output.append(String.format("{a%s_%s}", ids[0]++, pub_key));
					String[] value = pub_slots.get(pub_key);
					// Words of "$contact" are inserted as regex text; all other slots are escaped
					// first.
					if (pub_key != null && !pub_key.equalsIgnoreCase("$contact")) {// "$contact"字槽不做转义
						value = patternFormat(value);
					}
					if (null == value) {// a slot missing from the slot table matches nothing
						value = new String[]{"(?!)"};
					}
					for (int i=0; i<value.length; i++) {
						if (i>0) output.append("|");
						output.append(value[i]);
					}
					output.append(')');
					value = null;
				}
				    
				String pri_key = match.group("pri_key");
				if (null != pri_key) {
					order[0]--;
					// For example "{song}" as the sixth placeholder becomes "({a5_song}.*?)", a
					// lazy capture of any text.
					output.append(String.format("({a%s_%s}.*?)", ids[0]++, pri_key));
				}
			}
		});
		
		for (Map.Entry<String, String> e : rules.entrySet()) {
			order[0] = 0;
			String r = replacer.replace(e.getValue());
			// "%5d" pads with spaces, so for non-negative counts string order equals numeric
			// order. "    1_…" sorts before "    2_…", which puts rules with fewer public slots
			// earlier in the alternation.
			String dKey = String.format("%5d_%s", order[0], e.getKey());
			// The rule group is named by the rule key, which parse reads back as the first named
			// group; the anchors require the whole text to match.
			String dVal = String.format("({%s}^%s[？。，！]?$)", e.getKey(), r);
			sorted.put(dKey, dVal);
		}
		
		StringBuilder strP = new StringBuilder();
		for (String t: sorted.values()) {
			strP.append(t); 
			strP.append('|'); 
		}
		// The trailing "({final}.*)" makes the combined pattern match any text, and parse sees it
		// as type "final".
		strP.append("({final}.*)");

		replacer = null;
		pattern = null;
		sorted.clear();
		sorted = null;
		System.gc();
		return strP.toString(); 
	}
	
	/**
	 * 将数组中的字符串进行正则格式化处理,避免出现特殊字符问题
	 * 
	 * @param inputs
	 *            需要使用的字符串数组
	 * @return 转义后的字符串数组
	 */
	public final static String[] patternFormat(String[] inputs) {
		// Null in gives null out; otherwise the result has the same length, with each entry
		// escaped.
		if (null == inputs) {
			return null;
		}
		String[] rets = new String[inputs.length];
		for (int i = 0; i < rets.length; i++) {
			rets[i] = patternFormat(inputs[i]);
		}
		return rets;
	}

	/**
	 * 将字符串进行正则格式化处理,避免出现特殊字符问题
	 * 
	 * @param input
	 *            需要使用的字符串
	 * @return String 转义后的字符串
	 */
	private final static String patternFormat(String input) {
		// Puts a backslash before each of * . ? + $ ^ [ ] ( ) { } | \ /, so "a.b" becomes "a\.b"
		// and matches only the literal text.
		return input.replaceAll("([\\*\\.\\?\\+\\$\\^\\[\\]\\(\\)\\{\\}\\|\\\\\\/])", "\\\\$1");
	}
	
}
