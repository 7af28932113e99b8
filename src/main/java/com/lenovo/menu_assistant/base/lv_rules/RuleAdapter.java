/*
 * Turns a user query into an IModule by running it through a ModuleSelector, picking a module from
 * the returned rule_type, and copying the selector's key/value map into that module as parameters.
 * For call and sms rules, a $contact entry is corrected from an NLP JSON result, read from
 * DataPersistence or fetched over HTTP when none is stored. The constructor builds the selector
 * and unInit clears it, so parseModule returns null after unInit. Search queries whose keyword
 * begins with an entry of the filter list are rejected, and any exception during parsing also
 * yields null.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.content.Context;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_module.ModuleSelector;
import com.lenovo.menu_assistant.base.lv_net.LasfHttpClientImpl;
import com.lenovo.menu_assistant.base.lv_nlp.Nlp;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.OSBuild;
import com.lenovo.menu_assistant.base.lv_util.SharedPreferencesUtils;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the query-to-module step for AbsRuleAdapter through the parseModule override, and the
 * filter words for search rules.
 */
public class RuleAdapter extends AbsRuleAdapter {


    
    private static final String TAG = "RuleAdapter";
    /**
     * Set only by the public constructor and set back to null by unInit; parseModule checks it
     * before every use.
     */
    private ModuleSelector selector = null;
    /**
     * Calls neither init nor the selector setup, so an instance made this way has a null selector
     * and parseModule returns null for it.
     */
    private RuleAdapter() {
		super();
	}
    /**
     * 构造函数
     * @param context android Context内容
     */
    public RuleAdapter(Context context,  Nlp nlp) {
        // The base init is called before the selector is built; parseModule reads mContext, which
        // comes from the base class.
        super();
        super.init(context);
        Log.d(TAG, "to create module selector object.");
        selector = new ModuleSelector(nlp);
        Log.d(TAG, "finished create module selector object.");
    }
    
    @Override
    public void unInit() {
        try {
            if(selector != null) {
                selector.clear();
                selector = null;
            }
        } catch(Exception e) {
            Log.w(TAG, "catched:", e);
        }
        super.unInit();
    }
    
    @Override
    protected IModule parseModule(String query) {
        Log.d(TAG, "Module select input : " + query);
        try {
            // 将输入重复一次, 以"//"分隔, 交给ModuleSelector.parse
            String input = query + "//" + query;
            if (selector == null )
            return null;
            // If parse returns null, the get below throws a NullPointerException, and the catch at
            // the end turns it into a null result.
            HashMap<String, String> map = selector.parse(input);
            // 取出module类型
            String rule_type = map.get("rule_type");
            String rule_text = map.get("rule_text");
            Log.d(TAG, "parseModule: text" +rule_text);
            Log.d(TAG, "parseModule: ruletype" +rule_type);
            IModule module = null;
            // All rule types listed here share one path: the module is built from the type name
            // alone. A type that is not listed and not handled below leaves module null.
            if( "call".equals(rule_type) 
                    || "sms".equals(rule_type)
                    || "map".equals(rule_type) 
                    || "near".equals(rule_type) 
                    || "navigation".equals(rule_type)
                    || "launch_app".equals(rule_type) 
                    || "download_app".equals(rule_type)
                    || "readsms".equals(rule_type)
                    || "lesafe_clear".equals(rule_type)
                    || "lestore".equals(rule_type) 
                    || "helper".equals(rule_type)
                    || "alarm".equals(rule_type) 
                    || "calendar".equals(rule_type)
                    || "music".equals(rule_type)
                    || "garbage".equals(rule_type)
                    || "systemset".equals(rule_type)
                    || "reporttime".equals(rule_type)
                    || "reportpower".equals(rule_type)
                    || "news".equals(rule_type)) {
                module = MODULES.generateModule(rule_type);
            } else if( "search".equals(rule_type)) {
                String keyword = map.get("keyword");
                if( keyword != null ) {
                    // Matching is by prefix, so the keyword "我的手机" is rejected because it starts
                    // with "我", and "5g phone" is rejected because it starts with "5". A null
                    // keyword skips the check and the search module is still created.
                    for( String w : mSearchWordFilters ) {
                        if( keyword.startsWith(w)) {
                            return null;
                        }
                    }
                }
                module = MODULES.generateModule(rule_type);
            }else if( "accessibilityOperation".equals(rule_type)) {
            	// This line only logs whether the service is enabled; the decision below rests
            	// solely on the isNeedAccessibility preference, which defaults to false.
            	Log.d(TAG, "parseModule: " +OSBuild.checkEnabledAccessibilityService(mContext));
            	if(SharedPreferencesUtils.getBoolean(mContext,"isNeedAccessibility",false)) {
            		module = MODULES.generateModule(rule_type);
            		if(module != null) {
            			// The app parameter is fixed before the entry loop below, which can then
            			// set further parameters from the selector's map.
            			module.resetParm("app", "微信");
            		}
            	}
            } 
            // This covers unhandled types, the accessibility path with the preference off, and
            // generateModule returning null.
            if( module == null )
                return null;
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
          //根据nlp接口返回结果矫正当前的结果
            
            //Key为联系人时: 用nlp结果中的联系人替换当前值
            for( Map.Entry<String, String> e : entrySet ) {
            	 Log.d(TAG, "parseModule: " + e.getKey() + " " +e.getValue());
                if( "$contact".equalsIgnoreCase(e.getKey())) {
                	JSONObject result = null;
                	// The stored NLP value is used first; the network request runs only when it is
                	// empty, and it runs again for each matching $contact key.
                	String nlpValue = DataPersistence.getStringDataNoDel(RuleConstVariable.LASF_NLP,null);
                	if(StringUtil.isEmpty(nlpValue)) {
                		nlpValue = new LasfHttpClientImpl(mContext).requestLasfNlp(query);
                		
                	}
                	
                	// When an NLP result is present and focus and opration match a branch, its
                	// continue skips the plain copy of the $contact entry. Otherwise, and when no
                	// result is available, the selector's own value is kept.
                	if(!StringUtil.isEmpty(nlpValue)) {
                		Log.d(TAG, nlpValue.toString());
                        JSONObject jsonObject = new JSONObject(nlpValue);
                        String focus = "";
                        String opration = "";
                        // The NLP JSON comes in two shapes: wrapped in a "result" object, or with
                        // focus and opration at the top level. In the flat shape, result is the
                        // object itself.
                        if( jsonObject.has("result")){
                        	 result = jsonObject.optJSONObject("result");
                        	 focus = result == null ? null : result.optString("focus");
                        	 opration = result == null ? null : result.optString("opration");
                        	
                          }else {
                        	  result = jsonObject;
                        	  focus =  jsonObject.optString("focus");
                        	  opration =  jsonObject.optString("opration");
                          }
                        Log.d(TAG, "parseModule: " + focus + opration );
                        // Only call and sms rules get corrected; for any other rule type the
                        // $contact entry falls through to the plain copy.
                        if( "call".equals(rule_type)) {
                           
                                if(FOCUS_CONTACT.equals(focus)
                                        && OPERATION_CONTACT_CALL.equals(opration)) {
                                	
                                	// Names are joined with "|": objects named "Li", "" and "Wang"
                                	// give "Li|Wang". Only later empty names are skipped; the
                                	// first name is kept even when empty. A missing "object" array
                                	// throws, and the whole parse returns null.
                                	JSONArray jsonArray = result.optJSONArray("object");
                                	JSONObject item = jsonArray.optJSONObject(0);
                                	String name = item.optString("name");
                                	if(jsonArray.length() > 1) {
                                	  for(int i = 1; i < jsonArray.length(); i ++) {
                                		item = jsonArray.optJSONObject(i);
                                		String tempValue = item.optString("name");
                                		if(!StringUtil.isEmpty(tempValue)) {
                                			name = name + "|" + tempValue;
                                		}
                                	  }
                                	}
                                	if(module != null) {
                                		module.resetParm("$contact", name);
                                	}
                                	// Skips the plain copy at the end of the loop, which would
                                	// otherwise replace the corrected name with the selector's
                                	// value.
                                	continue;
                                }else if(FOCUS_CONTACT.equals(focus)
                                        && OPERATION_CONTACT_QUERY.equals(opration)) {
                                	// A contact query during a call rule is corrected the same way
                                	// as a call operation.
                                	JSONArray jsonArray = result.optJSONArray("object");
                                	JSONObject item = jsonArray.optJSONObject(0);
                                	String name = item.optString("name");
                                	if(jsonArray.length() > 1) {
                                	  for(int i = 1; i < jsonArray.length(); i ++) {
                                		item = jsonArray.optJSONObject(i);
                                		String tempValue = item.optString("name");
                                		if(!StringUtil.isEmpty(tempValue)) {
                                			name = name + "|" + tempValue;
                                		}
                                	  }
                                	}
                                	if(module != null) {
                                		module.resetParm("$contact", name);
                                	}
                                	continue;
                                }
                            }else if( "sms".equals(rule_type)) {
                                
                                    if(FOCUS_SMS.equals(focus)
                                            && OPERATION_SMS_SEND.equals(opration)) {
                                    	// For a send operation the NLP object holds a "contacts"
                                    	// array. If the first contact has a number, only "number"
                                    	// is set and $contact is left unset; otherwise the names
                                    	// are joined with "|" as $contact.
                                    	JSONObject object = result.optJSONObject("object");
                                    	JSONArray jsonArray = object.optJSONArray("contacts");
                                    	// Unlike the optJSONObject calls elsewhere, this throws on
                                    	// an empty or missing first element, and the catch then
                                    	// returns null for the whole parse.
                                    	JSONObject item = jsonArray.getJSONObject(0);
                                    	String number = item.optString("number");
                                    	object.optString("content");
                                    	if(!StringUtil.isEmpty(number)) {
                                    		module.resetParm("number", number);
                                    	}else {
                                    		String name = item.optString("name");
                                    		if(jsonArray.length() > 1) {
                                  	        	  for(int i = 1; i < jsonArray.length(); i ++) {
                                  		              item = jsonArray.optJSONObject(i);
                                  		              String tempValue = item.optString("name");
                                  		               if(!StringUtil.isEmpty(tempValue)) {
                                  			                 name = name + "|" + tempValue;
                                  		                  }
                                  	               }
                                  	           }
                                    	   module.resetParm("$contact", name);
                                    	}
                                    	continue;
                                    }else if(FOCUS_CONTACT.equals(focus)
                                            && OPERATION_CONTACT_QUERY.equals(opration)) {
                                    	// A contact query during an sms rule fills $contact with
                                    	// the joined names, the same way as in the call branches.
                                    	JSONArray jsonArray = result.optJSONArray("object");
                                    	JSONObject item = jsonArray.optJSONObject(0);
                                    	String name = item.optString("name");
                                    	if(jsonArray.length() > 1) {
                                       	  for(int i = 1; i < jsonArray.length(); i ++) {
                                       		item = jsonArray.optJSONObject(i);
                                       		String tempValue = item.optString("name");
                                       		if(!StringUtil.isEmpty(tempValue)) {
                                       			name = name + "|" + tempValue;
                                       		}
                                       	  }
                                         }
                                         if(module != null) {
                                    		 module.resetParm("$contact", name);
                                         }
                                         continue;
                                    }
                            }
                	}                    
                }
                // Reached for every key other than $contact, and for a $contact when no NLP result
                // exists or no correction branch matched.
                module.resetParm(e.getKey(), e.getValue());
            }
            // The returned module is new on each call; it is not cached in this class.
            return module;
        } catch(Exception e) {
            // JSON errors, null dereferences, failures from the NLP request and selector errors
            // all end here and give a null result.
            Log.w(TAG, "catched:", e);
        }
        
        return null;
    }
    
    /**
     * These values are compared with the focus and opration strings in the NLP JSON to pick the
     * correction branch.
     */
    private final static String FOCUS_CONTACT = "contacts";
    private final static String OPERATION_CONTACT_CALL = "call";
    private final static String OPERATION_CONTACT_QUERY = "query";
    private final static String FOCUS_SMS = "message";
    private final static String OPERATION_SMS_SEND = "send";
    
    /**
     * Search keywords are prefix-matched against every entry, so any single-character entry
     * rejects every keyword starting with that character. Entries that appear more than once, such
     * as "$" and "一来", do not change the outcome.
     */
    private final String[] mSearchWordFilters = {
        "的", "一", "不", "在", "阿", "人", "有",
        "是", "为", "以", "于", "内", "能", "巴",
        "大", "上", "他", "而", "后", "之", "来",
        "及", "对", "了", "因", "下", "可", "到",
        "由", "这", "与", "也", "此", "但", "并",
        "个", "其", "已", "都", "无", "小", "我",
        "们", "起", "等", "最", "再", "今", "去",
        "好", "只", "又", "或", "很", "亦", "某",
        "把", "那", "你", "乃", "它", "怎么", "任何",
        "连同", "开外", "再有", "哪些", "甚至于", "又及", "当然",
        "就是", "遵照", "以来", "能否", "赖以", "否则", "此间",
        "后者", "按照", "自身", "再则", "就算", "即便", "有些",
        "例如", "它们", "这次", "虽然", "为此", "以免", "别处",
        "我们", "依据", "趁着", "就要", "各位", "别的", "前者",
        "不外乎", "虽说", "个别", "甚而", "那般", "譬如", "作为",
        "谁人", "进而", "那边", "首先", "因此", "怎么样", "果然",
        "除非", "以上", "为何", "要么", "随时", "诸如", "还是",
        "一旦", "基于", "本人", "因而", "继而", "不单", "此时",
        "等等", "截至", "不但", "故而", "全体", "从此", "对于",
        "朝着", "怎样", "以为", "那儿", "或是", "本身", "况且",
        "处在", "吧", "不至于", "那个", "被", "诸位", "从而",
        "比", "各自", "针对", "此外", "何处", "为了", "这般",
        "别", "仍旧", "既然", "反而", "关于", "较之", "不管",
        "趁", "彼时", "这边", "不光", "宁可", "要是", "其他",
        "其它", "由于", "还要", "经过", "不过", "来说", "当",
        "从", "除了", "既是", "的确", "得", "说来", "打",
        "据此", "还有", "只怕", "不尽", "正巧", "凡", "为什么",
        "以至", "以致", "某个", "与否", "凭借", "儿", "不仅",
        "尔", "两者", "该", "另外", "一来", "正如", "那里",
        "不尽然", "毋宁", "这儿", "嘿嘿", "就是说", "正是", "既往",
        "随着", "于是", "各", "给", "跟", "那么", "而后",
        "和", "何", "似的", "不料", "其余", "或者", "介于",
        "别人", "还", "这个", "受到", "只是", "即使", "即",
        "几", "不论", "本着", "既", "及至", "加以", "多么",
        "其中", "别说", "依照", "人们", "如此", "出来", "看",
        "另一方面", "唯有", "据", "距", "靠", "接着", "何况",
        "啦", "加之", "至今", "凡是", "他们", "一切", "那时",
        "只限", "不然", "许多", "在于", "某某", "除外", "来自",
        "便于", "同时", "只消", "不如", "只要", "另", "这里",
        "么", "总之", "因为", "每", "固然", "不是", "嘛",
        "然而", "假如", "如何", "这么", "可见", "如果", "拿",
        "简言之", "多少", "哪", "光是", "非但", "呵呵", "只有",
        "正值", "沿着", "哪儿", "他人", "若非", "她们", "您",
        "凭", "而且", "与其", "如同", "有的", "那些", "甚至",
        "为止", "无论", "鉴于", "嘻", "哪个", "然后", "直到",
        "且", "却", "并非", "对比", "为着", "一些", "让",
        "何时", "仍", "啥", "而是", "自从", "比如", "之所以",
        "如", "你们", "若", "使", "那样", "所以", "得了",
        "谁", "当地", "有关", "所有", "用来", "虽", "随",
        "所在", "同", "对待", "而外", "分别", "所", "她",
        "某些", "对方", "哇", "嗡", "往", "不只", "但是",
        "全部", "尽管", "些", "大家", "自己", "可是", "反之",
        "这些", "向", "什么", "由此", "万一", "而已", "何以",
        "咱们", "沿", "向着", "哪怕", "倘若", "出于", "哟",
        "如上", "如若", "替代", "用", "什么样", "如是", "照着",
        "此处", "这样", "每当", "咱", "此次", "至于", "则",
        "怎", "曾", "至", "致", "此地", "要不然", "逐步",
        "本地", "着", "诸", "要不", "自", "其次", "尽管如此",
        "遵循", "乃至", "若是", "并且", "如下", "可以", "才能",
        "才", "以及", "彼此", "根据", "随后", "有时", "$",
        "_", "0", "1", "2", "3", "4", "5", "6",
        "7", "8", "9", "啊", "巴巴", "罢了", "呗",
        "般的", "比及", "别管", "别是", "不得", "不独", "不妨", "不怕", "不若", "不惟", "诚然",
        "诚如", "除开", "打从", "但凡", "等到", "而况", "而言", "尔尔", "二来", "反过来说",
        "非独", "非特", "故此", "归齐", "乎", "换句话说", "换言之", "或曰", "或则", "及其", "即或", "即令",
        "即如", "即若", "极了", "继后", "继之", "假若", "假使", "兼之", "竟而", "就", "就是了", "具体地说",
        "具体说来", "来着", "啷当", "类如", "哩", "咧", "另悉", "另一方面", "喽", "吗", "慢说", "没奈何",
        "莫不然", "莫如", "莫若", "乃至于", "难道说", "呢", "宁肯", "宁愿", "譬喻", "岂但", "起见", "前此",
        "且不说", "且说", "然则", "如其", "若夫", "若果 ", "尚且", "设或", "设若", "设使", "甚或",
        "甚且", "始而", "是以", "孰料", "孰知", "庶乎", "庶几", "谁料", "谁知", "虽则", "所幸", "倘",
        "倘或", "倘然", "倘使", "傥然", "惟其", "兮", "先不先", "向使", "呀", "焉", "也罢", "一方面",
        "一何", "一来", "眨眼", "一转眼", "已矣", "以便", "以故", "以期", "以至于", "矣", "矣乎", "矣哉",
        "抑或", "因了", "因着", "由是", "犹且", "犹自", "有及", "于是乎", "余外", "欤", "与此同时",
        "与其说", "云尔", "云云", "哉", "再其次", "再者", "再者说", "则甚", "贼死", "怎奈", "者",
        "这一来", "只当", "至若", "着呢", "自打", "自后", "综上所述", "总的说来", "总而言之", "纵然", "纵使",
        "俺们", "俺", ",", "/", "\\", ".", ";", ":", "\"", "!", "~", "`", "^", "(", ")", "?",
        "-", "\t", "\n", "'", "<", ">", "\r", "\r\n", "$", "&", "%", "#", "@",
        "+", "=", "{", "}", "[", "]", "：", "）", "（", "．", "。", "，", "！", "；", "“", "”", "‘",
        "’", "［", "］", "、", "—", "\u3000", "《", "》", "－", "…", "【", "】"
    };
}
