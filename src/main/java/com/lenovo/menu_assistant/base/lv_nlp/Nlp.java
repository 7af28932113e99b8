/*
 * Parses the rule XML into two ordered lists, rules and slots, in a single pass of a pull parser.
 * Each <rule> keeps its type, name and id attributes along with its trimmed text as the pattern.
 * Each <slot> keeps its name and its text split on "|". Any other tag is skipped, and callers read
 * the two lists through the getters.
 */
package com.lenovo.menu_assistant.base.lv_nlp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 模块匹配规则文件(menu_assistant_rule.xml).
 *
 * <nlp><slot name="$app">微信|地图</slot><rule type="call" name="call" id="1">打电话给{$contact}</rule></nlp>
 * A rule's pattern names public slots as {$slot} and free captures as {capture}; a slot's words
 * are separated by "|".
 */
public class Nlp {
	private List<Rule> rules = new ArrayList<Rule>();
	private List<Slot> slots = new ArrayList<Slot>();

	public static class Rule {
		private String type;
		private String name;
		private String ruleId;
		private String value;

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getRuldId() {
			return ruleId;
		}

		public String getValue() {
			return value;
		}
	}

	public static class Slot {
		public String name;
		public String[] words;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public List<Slot> getSlots() {
		return slots;
	}

	/**
	 * Always closes the stream. The root tag must be <nlp>.
	 */
	public static Nlp parse(InputStream in) throws XmlPullParserException, IOException {
		Nlp nlp = new Nlp();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, attributes are looked up with a null namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the encoding from the stream or its XML
			// declaration.
			parser.setInput(in, null);
			// nextTag skips the prolog and whitespace up to the first element, and require then
			// throws XmlPullParserException unless that element is <nlp>.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "nlp");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if ("rule".equals(parser.getName())) {
					Rule rule = new Rule();
					rule.type = parser.getAttributeValue(null, "type");
					rule.name = parser.getAttributeValue(null, "name");
					rule.ruleId = parser.getAttributeValue(null, "id");
					// nextText reads the element's text and leaves the parser on the end tag, so
					// the loop goes on past it. A rule that holds child elements makes it throw. A
					// missing attribute is stored as null.
					rule.value = parser.nextText().trim();
					nlp.rules.add(rule);
				} else if ("slot".equals(parser.getName())) {
					Slot slot = new Slot();
					slot.name = parser.getAttributeValue(null, "name");
					// The split takes a regex, hence the escaped bar. For example, "a|b" gives
					// ["a", "b"], and trailing empty entries are dropped.
					slot.words = parser.nextText().trim().split("\\|");
					nlp.slots.add(slot);
				}
			}
		} finally {
			in.close();
		}
		return nlp;
	}
}
