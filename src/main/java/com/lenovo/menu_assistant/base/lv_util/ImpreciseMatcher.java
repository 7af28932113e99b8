/*
 * Loads an alias table from XML. The file has a root matcher element with a version attribute,
 * rule elements whose key maps to one or more full names separated by "|", and special elements
 * whose text is a name to look for inside app names. The static parse overloads open a stream and
 * pass it to MyParser, which closes it when done. The resulting object answers get(alias) and
 * isSpecial, and localFileIsOverdue compares two parsed versions numerically. Keys and values are
 * lowercased with spaces removed, and under a Traditional Chinese locale both are converted to
 * Simplified before storing.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.Xml;

import com.lenovo.lasf.util.ChineseFan2JianUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImpreciseMatcher  
{
	private List<String> specialName = new ArrayList<String>();
	
	/**
	 * Returns the first special name, in file order, that occurs inside appName, or null; a null
	 * appName throws.
	 */
	public String isSpecial(String appName)
	{
		for(String sName:specialName)
		{
			if(appName.contains(sName))
			{
				return sName;
			}
		}
		return null;
	}

	// 规则表
	private Map<String, List<String>> rules = new HashMap<String, List<String>>();

	public static ImpreciseMatcher localMatcher = null;

	// 版本号
	private ImpreciseMatcher(String version)
	{
		this.version = version;
	}

	private String version = null;

	/**
	 * 根据输入流建立规则表
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static ImpreciseMatcher parse(InputStream in) throws Exception
	{
		MyParser paser = new MyParser();
		return paser.parse(in);
	}

	/**
	 * 从指定的asset路径下读取规则表
	 * 
	 * @param assetManager
	 * @param assetName
	 * @return
	 * @throws Exception
	 */
	public static ImpreciseMatcher parse(AssetManager assetManager,
			String assetName) throws Exception
	{
		InputStream in = assetManager.open(assetName);
		return parse(in);
	}

	/**
	 * 从指定文件中读取规则表
	 * 
	 * @param nlpFile
	 * @return
	 * @throws Exception
	 */
	public static ImpreciseMatcher parse(File nlpFile) throws Exception
	{
		InputStream in = new FileInputStream(nlpFile);
		return parse(in);
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * True only when both versions parse as numbers and web's is larger. For example, "1.10"
	 * against "1.9" compares 1.1 with 1.9 and gives false. Missing or non-numeric versions also
	 * give false.
	 */
	public static boolean localFileIsOverdue(ImpreciseMatcher web,
			ImpreciseMatcher local)
	{
		try
		{

			String webVer = web.getVersion();
			String localVer = local.getVersion();

			if (Double.valueOf(webVer) > Double.valueOf(localVer))
			{
				return true;
			} else
			{
				return false;
			}
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 登入一条规则
	 * 
	 * @param alis
	 *            别名
	 * @param name
	 *            全名
	 */
	public void put(String alis, String name)
	{
		// Appends to the alias's list, creating the list on first use, so a repeated alias
		// collects several names.
		List<String> values = rules.get(alis);

		if (values == null)
		{
			values = new ArrayList<String>();

			rules.put(alis, values);
		}

		values.add(name);

	}

	/**
	 * Replaces any list already stored for the alias; readEntry uses this overload, so a later
	 * rule with the same key overrides an earlier one.
	 */
	public void put(String alis, List<String> name)
	{
		rules.put(alis, name);
	}

	/**
	 * 返回名字的全名
	 * 
	 * @param name
	 * @return
	 */
	public List<String> get(String name)
	{
		// Returns null for an unknown alias; the lookup is exact, so callers must pass the
		// lowercase, space-free form that was stored.
		return rules.get(name);
	}

	/**
	 * 获得别名的所有名称
	 * 
	 * @return
	 */
	public Set<String> keySet()
	{
		return rules.keySet();
	}

	// The parser
	static class MyParser
	{
		/**
		 * Never assigned, so it stays null, which matches elements without a namespace in require
		 * and getAttributeValue.
		 */
		private String ns;

		public ImpreciseMatcher parse(InputStream in)
				throws XmlPullParserException, IOException
		{
			ImpreciseMatcher matcher = null;

			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in, null);
				// nextTag moves to the root element, and require throws unless that element is
				// named matcher.
				parser.nextTag();

				// 读标签
				parser.require(XmlPullParser.START_TAG, ns, "matcher");
				String version = parser.getAttributeValue(ns, "version");
				matcher = new ImpreciseMatcher(version);
				readEntry(parser, matcher);
			} finally
			{
				// The stream is closed whether parsing succeeds or throws.
				in.close();
			}

			return matcher;
		}

		@SuppressLint("DefaultLocale")
		private void readEntry(XmlPullParser parser, ImpreciseMatcher matcher)
				throws XmlPullParserException, IOException
		{
			// Checked once per parse; conversion runs only when the default locale equals zh_TW
			// exactly.
			boolean zh_tw = Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault());
			
			// Walks every remaining event up to the end of the document and acts only on start
			// tags, so rule elements are found at any depth except inside skipped elements.
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}

				String name = parser.getName();

				// Starts by looking for the entry tag
				if (name.equals("rule"))
				{

					String key = parser.getAttributeValue(ns, "key");
					if(key != null)
						key = key.toLowerCase().replace(" ", "");
					String value = parser.getAttributeValue(ns, "value");
					
					if (value != null)
					{
						// For example, value="Foo Bar|baz" is stored as ["foobar", "baz"].
						value = value.toLowerCase().replace(" ", "");
						// 处理繁体
						if(zh_tw) {
							try
							{
								key = ChineseFan2JianUtil.fan2jian(key);
								value = ChineseFan2JianUtil.fan2jian(value);
							} catch (IOException e)
							{
								// A rule whose conversion fails is dropped, not stored
								// unconverted.
								continue;
							}
						}
						
						String[] values = null == value ? null : value.split("\\|");
						matcher.put(key, new ArrayList<String>(Arrays.asList(values)));
					}
				} else if(name.equals("special"))
				{
					// A special element must hold only text, because read requires its end tag
					// right after the text.
					matcher.specialName.add(read(parser, name));
				}else
				{
					skip(parser);
				}
			}

			return;
		}

		// Reads the text content of the given tag.
		private String read(XmlPullParser parser, String tag)
				throws XmlPullParserException, IOException
		{
			parser.require(XmlPullParser.START_TAG, ns, tag);
			String val = readText(parser);
			parser.require(XmlPullParser.END_TAG, ns, tag);
			return val;
		}

		// Extracts the text value of the current tag.
		private String readText(XmlPullParser parser) throws IOException,
				XmlPullParserException
		{
			String result = "";
			// An element with no text, such as <special/>, gives "" and leaves the parser on its
			// end tag.
			if (parser.next() == XmlPullParser.TEXT)
			{
				result = parser.getText();
				parser.nextTag();
			}
			return result;
		}

		// Skips tags the parser isn't interested in. Uses depth to handle
		// nested tags. i.e.,
		// if the next tag after a START_TAG isn't a matching END_TAG, it keeps
		// going until it
		// finds the matching END_TAG (as indicated by the value of "depth"
		// being 0).
		private void skip(XmlPullParser parser) throws XmlPullParserException,
				IOException
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				throw new IllegalStateException();
			}
			int depth = 1;
			while (depth != 0)
			{
				switch (parser.next())
				{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}
	}
}
