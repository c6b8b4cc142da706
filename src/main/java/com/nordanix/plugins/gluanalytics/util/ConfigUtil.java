/*
 * Reads typed settings out of nested Map<String, ?> trees by dot-separated paths such as "a.b.c".
 * getObject walks the path one map level per segment, and each typed getter then converts what it
 * finds. Absent or null values give the default, strings are parsed where the type allows it, and
 * other types throw IllegalArgumentException.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {

	public static boolean getBoolean(Object map, String path) {
		return getBoolean(map, path, false);
	}

	/**
	 * Only the exact lowercase strings "true" and "false" convert; "TRUE" or "1" throw.
	 */
	public static boolean getBoolean(Object map, String path, boolean defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Boolean) {
			Boolean bool = (Boolean)value;
			return bool.booleanValue();
		} else if (value instanceof String) {
			String str = (String)value;

			if (TextUtils.equals(str, "true")) {
				return true;
			} else if (TextUtils.equals(str, "false")) {
				return false;
			} else {
				throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
			}
		} else {
			throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
		}
	}

	public static double getDouble(Object map, String path) {
		return getDouble(map, path, 0.0);
	}

	/**
	 * A string is parsed with Double.parseDouble, so "abc" throws NumberFormatException.
	 */
	public static double getDouble(Object map, String path, double defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Number) {
			Number number = (Number)value;
			return number.doubleValue();
		} else if (value instanceof String) {
			String str = (String)value;
			return Double.parseDouble(str);
		} else {
			throw new IllegalArgumentException("Unsupported type for double value: " + value.getClass());
		}
	}

	public static List<Object> getList(Object map, String path) {
		return getList(map, path, null);
	}

	/**
	 * Returns the stored list itself, so changes to it change the configuration tree.
	 */
	public static List<Object> getList(Object map, String path, List<Object> defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof List<?>) {
			@SuppressWarnings("unchecked") List<Object> list = (List<Object>)value;
			return list;
		} else {
			throw new IllegalArgumentException("Unsupported type for list value: " + value.getClass());
		}
	}

	public static long getLong(Object map, String path) {
		return getLong(map, path, 0);
	}

	/**
	 * longValue truncates, so a stored 2.9 gives 2, while the string "2.9" throws
	 * NumberFormatException.
	 */
	public static long getLong(Object map, String path, long defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Number) {
			Number number = (Number)value;
			return number.longValue();
		} else if (value instanceof String) {
			String str = (String)value;
			return Long.parseLong(str);
		} else {
			throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
		}
	}

	public static Map<String, Object> getMap(Object map, String path) {
		return getMap(map, path, null);
	}

	public static Map<String, Object> getMap(Object map, String path, Map<String, Object> defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>)value;
			return m;
		} else {
			throw new IllegalArgumentException("Unsupported type for map value: " + value.getClass());
		}
	}

	/**
	 * Unlike getBoolean, the default may be null, which lets callers tell an absent setting from
	 * false.
	 */
	public static Boolean getNullableBoolean(Object map, String path, Boolean defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Boolean) {
			Boolean bool = (Boolean)value;
			return bool.booleanValue();
		} else if (value instanceof String) {
			String str = (String)value;

			if (TextUtils.equals(str, "true")) {
				return Boolean.TRUE;
			} else if (TextUtils.equals(str, "false")) {
				return Boolean.FALSE;
			} else {
				throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
			}
		} else {
			throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
		}
	}

	/**
	 * Follows the same rules as getLong, but a null default can mark the setting as absent.
	 */
	public static Long getNullableLong(Object map, String path, Long defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (value instanceof Number) {
			Number number = (Number)value;
			return number.longValue();
		} else if (value instanceof String) {
			String str = (String)value;
			return Long.parseLong(str);
		} else {
			throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
		}
	}

	public static Object getObject(Object map, String path) {
		return getObject(map, path, null);
	}

	/**
	 * Each segment replaces map with the child under that key, so "a.b" on {a={b=5}} gives 5. A
	 * null met before a segment returns defaultValue, but a null reached at the last segment is
	 * returned as null: {a={}} with "a.b" gives null whatever the default. A non-Map in the
	 * middle, as in {a=5} with "a.b", throws ClassCastException.
	 */
	public static Object getObject(Object map, String path, Object defaultValue) {
		if (null == map) {
			return defaultValue;
		}

		String[] tokens = splitPath(path);

		for (String token : tokens) {
			if (null == map) {
				return defaultValue;
			}

			@SuppressWarnings("unchecked") Map<String, ?> m = (Map<String, ?>)map;
			map = m.get(token);
		}

		return map;
	}

	public static String getString(Object map, String path) {
		return getString(map, path, null);
	}

	/**
	 * Numbers and booleans are turned into text: Long 10 gives "10", Double 1.0 gives "1.0" and
	 * Boolean true gives "true".
	 */
	public static String getString(Object map, String path, String defaultValue) {
		Object value = getObject(map, path, null);

		if (value == null) {
			return defaultValue;
		} else if (String.class.isAssignableFrom(value.getClass())) {
			return (String)value;
		} else if (Number.class.isAssignableFrom(value.getClass())) {
			Number number = (Number)value;
			return number.toString();
		} else if (Boolean.class.isAssignableFrom(value.getClass())) {
			Boolean bool = (Boolean)value;
			return bool.toString();
		} else {
			throw new IllegalArgumentException("Unsupported type for string value: " + value.getClass());
		}
	}

	/**
	 * The dot is escaped because split takes a regular expression, so "a.b.c" gives ["a", "b",
	 * "c"].
	 */
	private static String[] splitPath(String path) {
		return path.split("\\.");
	}
}
