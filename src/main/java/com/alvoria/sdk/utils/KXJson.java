package com.alvoria.sdk.utils;

import org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around a json-simple value (a HashMap, an ArrayList or a scalar). The getters never
 * return null: a missing child is wrapped as null, a missing string is "", a missing number 0.
 * A child wrapper holds the same object as its parent, so changes made through it show in the
 * parent.
 */
public class KXJson {

	public Object json;

	private KXJson(Object json) {
		this.json = json;
	}

	public static KXJson createJson(Object json) {
		return new KXJson(json);
	}

	private Object valueForKey(String key) {
		if (json instanceof Map<?, ?>)
			return ((Map<?, ?>) json).get(key);
		return null;
	}

	private Object valueForIndex(int index) {
		if (json instanceof List<?>) {
			List<?> list = (List<?>) json;
			if (index >= 0 && index < list.size())
				return list.get(index);
		}
		return null;
	}

	public KXJson getJsonForKey(String key) {
		return new KXJson(valueForKey(key));
	}

	public KXJson getJsonForIndex(int index) {
		return new KXJson(valueForIndex(index));
	}

	public String getStringForKey(String key) {
		return stringOf(valueForKey(key));
	}

	public int getIntForKey(String key) {
		return (int) longOf(valueForKey(key));
	}

	public long getLongForKey(String key) {
		return longOf(valueForKey(key));
	}

	public int getIntForIndex(int index) {
		return (int) longOf(valueForIndex(index));
	}

	/**
	 * True when the key holds a plain value (text, number or boolean).
	 */
	public boolean haveStringValueForKey(String key) {
		Object value = valueForKey(key);
		return value instanceof String || value instanceof Number || value instanceof Boolean;
	}

	/**
	 * True when the key holds a number, or text that reads as one.
	 */
	public boolean haveIntValueForKey(String key) {
		Object value = valueForKey(key);
		if (value instanceof Number)
			return true;
		if (value instanceof String)
			return parseNumber((String) value) != null;
		return false;
	}

	/**
	 * Entries of a map or a list; 0 for anything else.
	 */
	public int count() {
		if (json instanceof Map<?, ?>)
			return ((Map<?, ?>) json).size();
		if (json instanceof List<?>)
			return ((List<?>) json).size();
		return 0;
	}

	/**
	 * Puts into the map; a null json becomes a new map first.
	 */
	@SuppressWarnings("unchecked")
	public void putForKey(String key, Object value) {
		if (json == null)
			json = new HashMap<String, Object>();
		if (json instanceof Map<?, ?>)
			((Map<String, Object>) json).put(key, value);
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(json);
	}

	private static String stringOf(Object value) {
		if (value == null)
			return "";
		if (value instanceof String)
			return (String) value;
		if (value instanceof Map<?, ?> || value instanceof List<?>)
			return JSONValue.toJSONString(value);
		return String.valueOf(value);
	}

	private static long longOf(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value instanceof String) {
			Number number = parseNumber((String) value);
			if (number != null)
				return number.longValue();
		}
		return 0;
	}

	private static Number parseNumber(String text) {
		String s = text.trim();
		if (s.length() == 0)
			return null;
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// not an integer, maybe a decimal
		}
		try {
			Double d = Double.valueOf(s);
			if (d.isNaN() || d.isInfinite())
				return null;
			return d;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
