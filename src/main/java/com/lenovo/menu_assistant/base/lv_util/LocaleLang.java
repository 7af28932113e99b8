/*
 * Maps the resources' current locale to one of three language types by its ISO-3 language and
 * country codes, falling back to simplified Chinese.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.content.Context;

import java.util.Locale;

public class LocaleLang {
	public static final String TAG="LocaleLang";
	
    public static enum LangType {CHN, TWN, ENG};
    
	public static final String ZHO_CHN = "zhochn";
	public static final String ZHO_TWN = "zhotwn";
	public static final String ENG = "eng";
	
	public static LangType getCurrLocale(Context context){
		Locale defaul = context.getResources().getConfiguration().locale;
		String country = defaul.getISO3Country();
		String lang = defaul.getISO3Language();
		
		if (LocaleLang.ENG.equalsIgnoreCase(lang)){
			return LangType.ENG;
		}
		if ((LocaleLang.ZHO_CHN).equalsIgnoreCase(lang +country)){
			return LangType.CHN;
		}
		if ((LocaleLang.ZHO_TWN).equalsIgnoreCase(lang +country)){
			return LangType.TWN;
		}
		
		// Every other locale lands here: for example zh-HK gives "zhohkg" and French gives
		// "frafra", and both return CHN.
		return LangType.CHN;
		
	}
}
