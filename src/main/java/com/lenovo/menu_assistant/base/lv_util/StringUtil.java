/*
 * String helpers for Chinese text. They check tip length and that only CJK characters are present,
 * strip unwanted symbols, treat "null" as empty, and convert digit strings to and from Chinese
 * numeral characters. They also turn loose text into an http URL and decode decimal HTML entities.
 * Most methods expect a non-null argument, except where a null check is shown.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * True only for 2 or 3 chars with no non-CJK content: "天气" passes and "天气a" fails. A null
	 * argument throws from replaceAll.
	 */
	public static boolean isValidTips(String str){
		if (hasInvalidChar(str)){
			return false;
		}
		if (str.length() <= 3 && str.length() >= 2){
			return true;
		}
		return false;
	}

	public static boolean isValidMerchantTips(String str){
		if (hasInvalidChar(str)){
			return false;
		}
		if (str.length() <= 4 && str.length() >= 2){
			return true;
		}
		return false;
	}
	static boolean hasInvalidChar(String str){
		return (str.replaceAll("[\u4e00-\u9fa5]", "").trim().length() > 0);
	}

	public static String filterValidStr(String str){
		 if (null == str || str.length() <= 0){
			 return str;
		 }
		 // Keeps only =, <, >, ASCII letters, digits and CJK chars: "a b,c!" becomes "abc". Null
		 // or empty input is returned unchanged.
		 String tmp = str.replaceAll("[^=<>a-zA-Z0-9\u4e00-\u9fa5]", "").trim();
		 return tmp;
	}
	
	public static boolean isEmpty(String name){
		return (name == null || "".equals(name) || "null".equals(name));
	}
	
	private static final Pattern NUMBERIC_PATTERN = Pattern.compile("[0-9]*");
	/**
	 * The * lets the empty string match, so "" returns true.
	 */
	public static boolean isNumberic(String numberic){
		return NUMBERIC_PATTERN.matcher(numberic).matches();
	}
	/**
	 * Each digit maps to one char, with 1 as '幺'. A non-digit resets str to "" and the length
	 * check then ends the loop, so "12a" returns "".
	 */
	public static String digit2CnChar(String digits){
        String str="";
        if (digits == null){
           str ="";
        }
        else {
        	for (int ind=0;ind<digits.length();ind++){
        		switch(digits.charAt(ind)-'0'){
	        		case 0:
	        			str += '零';
	        			break;
	        		case 1:
	        			str += '幺';
	        			break;
	        		case 2:
	        			str += '二';
	        			break;
	        		case 3:
	        			str += '三';
	        			break;
	        		case 4:
	        			str += '四';
	        			break;
	        		case 5:
	        			str += '五';
	        			break;
	        		case 6:
	        			str += '六';
	        			break;
	        		case 7:
	        			str += '七';
	        			break;
	        		case 8:
	        			str += '八';
	        			break;
	        		case 9:
	        			str += '九';
	        			break;
	        		default:
	        			str ="";
	        	}
        		if (str.length() < (1+ind)){
        			break;
        		}
        	}
        }
		return str;
	}
	
	/**
	 * Both '幺' and '一' map to "1". Any other char empties the result in the same way, so "一二x"
	 * returns "".
	 */
	public static String cnChar2Digit(String digits){
        String str="";
        if (digits == null){
           str ="";
        }
        else {
        	for (int ind=0;ind<digits.length();ind++){
        		switch(digits.charAt(ind)){
	        		case '零':
	        			str += "0";
	        			break;
	        		case '幺':
	        		case '一':
	        			str += "1";
	        			break;
	        		case '二':
	        			str += "2";
	        			break;
	        		case '三':
	        			str += "3";
	        			break;
	        		case '四':
	        			str += "4";
	        			break;
	        		case '五':
	        			str += "5";
	        			break;
	        		case '六':
	        			str += "6";
	        			break;
	        		case '七':
	        			str += "7";
	        			break;
	        		case '八':
	        			str += "8";
	        			break;
	        		case '九':
	        			str += "9";
	        			break;
	        		default:
	        			str ="";
	        	}
        		if (str.length() < (1+ind)){
        			break;
        		}
        	}
        }
		return str;
	}
	
	public static String getPossibleUrl(String url){
		try{
	        if (isEmpty(url)){
	        	return null;
	        }
	         if (url.startsWith("http://www.") ||
	        		 url.startsWith("https://www.")){
	        	 return url;
	         }
	         else if (url.startsWith("www.")){
	        	 return "http://"+url;
	         }
	         else {
	        	 if (url.contains(".com") || url.contains(".in") || url.contains(".*")){
	        		 // A URL that already has a scheme is kept as it is.
	        		 return url.matches("https?://.*") ? url : "http://www."+url;
	        	 }
	        	 else {
	        		 return null;
	        	 }
	         }
		}
		catch (Exception e){
		}
		return null;
	}
	
	public static String transformUnicode(String utf){
        try{
            if (isEmpty(utf)){
                return utf;
            }
            // This decodes decimal entities only, e.g. "&#20320;" becomes "你".
            Pattern p = Pattern.compile("&#\\d*;");//匹配字符&#[0-9],*任意出现次数
            Matcher m = p.matcher(utf);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String str = m.group(0);//group(0)是匹配正则表达式的字符串
                str = str.replaceAll("(&#)|;","");
                // "&#;" has no digits, so parseInt throws and the catch returns the input
                // unchanged. quoteReplacement keeps a decoded '$' or '\' literal.
                Character c = (char)Integer.parseInt(str);
                m.appendReplacement(sb, Matcher.quoteReplacement(Character.toString(c)));
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (Exception e) {
            Log.w("DlgMusic", e);
        }
        return utf;
    }
}
