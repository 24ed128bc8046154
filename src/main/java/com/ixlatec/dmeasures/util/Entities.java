/*
 * Escapes text into plain ASCII with XML entities and reads entities back. The static XML instance
 * is filled once from the name and code tables into two maps, one for each direction. escape looks
 * entities up by code point, unescape by name.
 */
package com.ixlatec.dmeasures.util;

import java.util.HashMap;

/**
 * Named and numeric character entities. XML knows quot, amp, lt, gt and apos; escape writes these
 * by name and every other character outside printable ASCII as a numeric entity (&#233;), so the
 * result is plain ASCII without line breaks. unescape reads named, decimal and hexadecimal
 * entities in one pass and leaves unknown or unfinished ones as they are.
 */
public class Entities {

	private static final String[][] BASIC_ARRAY = {
		{"quot", "34"}, // " - double-quote
		{"amp", "38"}, // & - ampersand
		{"lt", "60"}, // < - less-than
		{"gt", "62"}, // > - greater-than
	};

	private static final String[][] APOS_ARRAY = {
		{"apos", "39"}, // XML apostrophe
	};

	public static final Entities XML;

	static {
		XML = new Entities();
		XML.addEntities(BASIC_ARRAY);
		XML.addEntities(APOS_ARRAY);
	}

	private final HashMap<String, Integer> mapNameToValue = new HashMap<String, Integer>();
	private final HashMap<Integer, String> mapValueToName = new HashMap<Integer, String>();

	private void addEntities(String[][] entityArray) {
		for (String[] entity : entityArray) {
			addEntity(entity[0], Integer.parseInt(entity[1]));
		}
	}

	private void addEntity(String name, int value) {
		mapNameToValue.put(name, value);
		mapValueToName.put(value, name);
	}

	private String entityName(int value) {
		return mapValueToName.get(value);
	}

	private int entityValue(String name) {
		Integer value = mapNameToValue.get(name);
		return value == null ? -1 : value;
	}

	/**
	 * For example a&lt;"b"\u00e9 gives a&amp;lt;&amp;quot;b&amp;quot;&amp;#233;. null stays null.
	 */
	public String escape(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length() + str.length() / 10);
		int i = 0;
		while (i < str.length()) {
			// Walks code points, not chars, so a character outside the BMP such as U+1F600 becomes
			// one entity, &#128512;, not two.
			int c = str.codePointAt(i);
			i += Character.charCount(c);
			// Names are checked first, so & becomes &amp; and not &#38;; tab and newline fall
			// below 0x20 and become &#9; and &#10;.
			String entityName = entityName(c);
			if (entityName != null) {
				buf.append('&').append(entityName).append(';');
			} else if (c < 0x20 || c > 0x7e) {
				buf.append("&#").append(c).append(';');
			} else {
				buf.append((char) c);
			}
		}
		return buf.toString();
	}

	/**
	 * The inverse of escape: &amp;amp;lt; gives &amp;lt;, not &lt;. null stays null.
	 */
	public String unescape(String str) {
		if (str == null) {
			return null;
		}
		int amp = str.indexOf('&');
		if (amp < 0) {
			return str;
		}
		StringBuilder buf = new StringBuilder(str.length());
		buf.append(str, 0, amp);
		int i = amp;
		while (i < str.length()) {
			char c = str.charAt(i);
			// Searches for the next ; anywhere ahead; a & with none after it is copied as it is.
			int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
			if (semi < 0) {
				buf.append(c);
				i++;
				continue;
			}
			String name = str.substring(i + 1, semi);
			int value = -1;
			// &#x41; and &#65; both give A; an empty, negative, unparseable or too large number
			// leaves the text as written.
			if (name.startsWith("#") && name.length() > 1) {
				try {
					if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
						value = Integer.parseInt(name.substring(2), 16);
					} else {
						value = Integer.parseInt(name.substring(1));
					}
				} catch (NumberFormatException e) {
					value = -1;
				}
				if (value > Character.MAX_CODE_POINT) {
					value = -1;
				}
			} else {
				value = entityValue(name);
			}
			// On failure only the & is copied and the scan moves one character on, so the rest of
			// the unknown entity is then copied as plain text.
			if (value < 0) {
				buf.append(c);
				i++;
			} else {
				buf.appendCodePoint(value);
				// Jumping past the ; means decoded text is never rescanned, which keeps &amp;lt;
				// as the text &lt;.
				i = semi + 1;
			}
		}
		return buf.toString();
	}
}
