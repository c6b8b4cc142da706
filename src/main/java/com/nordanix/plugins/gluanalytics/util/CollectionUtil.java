/*
 * Converts between plain Java maps and lists, Android Bundles, org.json objects and JSON text.
 * Writing goes through a JSONStringer: addValue, addAll and putAll recurse so that Maps become
 * objects and Lists become arrays, while the writeSanitized methods also drop null, empty-string
 * and empty-collection entries and write booleans as 1 or 0. Reading goes through the streaming
 * Api11 parser, which yields HashMap, ArrayList, Long, Double, String, Boolean and null, and toMap
 * turns a Bundle or JSONObject into the same shapes through toSimpleJavaTypes.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {

	/**
	 * Writes each element in iteration order with no enclosing brackets, so the caller must
	 * already have opened an array on the stringer.
	 */
	public static void addAll(JSONStringer jsonb, Collection<?> list) throws JSONException {
		for (Object v : list) {
			addValue(jsonb, v);
		}
	}

	/**
	 * Nested Maps and Lists recurse, and every other value, null included, goes straight to
	 * value(). Map keys must be Strings, or putAll fails with a ClassCastException when it reads
	 * them.
	 */
	public static void addValue(JSONStringer jsonb, Object v) throws JSONException {
		if (v instanceof Map<?, ?>) {
			jsonb.object();
			@SuppressWarnings("unchecked") Map<String, ?> m = (Map<String, ?>)v;
			putAll(jsonb, m);
			jsonb.endObject();
		} else if (v instanceof List<?>) {
			jsonb.array();
			addAll(jsonb, (Collection<?>)v);
			jsonb.endArray();
		} else {
			jsonb.value(v);
		}
	}

	public static <K, V> Map<K, V> createMap() {
		return new HashMap<K, V>();
	}

	/**
	 * Arguments alternate key and value, so createMap("a", 1, "b", 2) gives {a=1, b=2}. An odd
	 * count makes kvs[i+1] throw ArrayIndexOutOfBoundsException, and a repeated key keeps its last
	 * value. The casts are unchecked, so wrong types only fail where the map is used.
	 */
	public static <K, V> Map<K, V> createMap(Object... kvs) {
		Map<K, V> map = createMap();

		int length = kvs.length;
		for (int i = 0; i < length; i += 2) {
			@SuppressWarnings("unchecked") K k = (K)kvs[i];
			@SuppressWarnings("unchecked") V v = (V)kvs[i+1];
			map.put(k, v);
		}

		return map;
	}

	public static boolean isEmpty(List<?> v) {
		return v.isEmpty();
	}

	/**
	 * A map counts as empty when every value is null, an empty string, an empty List or a map that
	 * is itself empty by this rule. Any other value, even 0 or false, makes it non-empty, so
	 * {a=null, b="", c={d=[]}} is empty but {a=0} is not. A List is judged only by its size, so
	 * [null] counts as non-empty.
	 */
	public static boolean isEmpty(Map<?, ?> v) {
		if (v.isEmpty()) {
			return true;
		}

		for (Object o : v.values()) {
			if (null == o) {
				continue;
			}

			Class<?> type = o.getClass();
			if (Map.class.isAssignableFrom(type)) {
				@SuppressWarnings("unchecked") Map<?, ?> vm = (Map<?, ?>)o;
				if (!isEmpty(vm)) {
					return false;
				}
			} else if (List.class.isAssignableFrom(type)) {
				@SuppressWarnings("unchecked") List<?> vl = (List<?>)o;
				if (!isEmpty(vl)) {
					return false;
				}
			} else if (String.class.isAssignableFrom(type)) {
				String vs = (String)o;
				if (vs.length() > 0) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	public static Map<String, Object> parseJsonObject(String v) throws JSONException {
		return Api11.parseJsonObject(v);
	}

	public static void putAll(Map<String, Object> map, Map<String, ?> extra) {
		if (null != extra) {
			map.putAll(extra);
		}
	}

	/**
	 * Keys are written in the map's iteration order, which has no set order for the HashMaps built
	 * here, and the caller must already have opened an object.
	 */
	public static void putAll(JSONStringer jsonb, Map<String, ?> map) throws JSONException {
		for (Map.Entry<String, ?> item : map.entrySet()) {
			jsonb.key(item.getKey());
			addValue(jsonb, item.getValue());
		}
	}

	public static void putIf(Map<String, Object> map, boolean cond, String key, Object value) {
		if (cond) {
			map.put(key, value);
		}
	}

	public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			map.put(key, value);
		}
	}

	public static void putIfNotEmpty(JSONStringer jsonb, String key, String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			jsonb.key(key).value(value);
		}
	}

	public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
		if (null != value) {
			map.put(key, value);
		}
	}

	/**
	 * Unlike the Map overload, the value is written through addValue, so nested Maps and Lists
	 * become JSON objects and arrays.
	 */
	public static void putIfNotNull(JSONStringer jsonb, String key, Object value) throws JSONException {
		if (null != value) {
			jsonb.key(key);
			addValue(jsonb, value);
		}
	}

	/**
	 * Only the top level is copied, so nested maps and lists stay shared with v. A null v gives a
	 * new empty map.
	 */
	public static <K, V> Map<K, V> shallowClone(Map<K, V> v) {
		Map<K, V> map = createMap();

		if (null != v) {
			map.putAll(v);
		}

		return map;
	}

	public static Map<String, Object> toMap(Bundle v) {
		@SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)toSimpleJavaTypes(v);
		return map;
	}

	public static Map<String, Object> toMap(JSONObject v) {
		@SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)toSimpleJavaTypes(v);
		return map;
	}

	/**
	 * Recursively turns a value into String, Number, Boolean, null, ArrayList or HashMap. String
	 * is tested before CharSequence so strings pass through unchanged, and primitive arrays work
	 * because Array.get boxes each element. A plain java.util.Map is not Iterable and is rejected
	 * with IllegalArgumentException, as is any other unlisted type.
	 */
	private static Object toSimpleJavaTypes(Object v) {
		if ((null == v) || String.class.isAssignableFrom(v.getClass()) || Number.class.isAssignableFrom(v.getClass())
				|| Boolean.class.isAssignableFrom(v.getClass())) {
			return v;
		} else if (CharSequence.class.isAssignableFrom(v.getClass()) || Character.class.isAssignableFrom(v.getClass())) {
			return v.toString();
		} else if (Iterable.class.isAssignableFrom(v.getClass())) {
			List<Object> list = new ArrayList<Object>();
			for (Object i : (Iterable<?>)v) {
				list.add(toSimpleJavaTypes(i));
			}
			return list;
		} else if (v.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			int n = Array.getLength(v);
			for (int i = 0; i < n; ++i) {
				list.add(toSimpleJavaTypes(Array.get(v, i)));
			}
			return list;
		} else if (Bundle.class.isAssignableFrom(v.getClass())) {
			Map<String, Object> map = createMap();
			Bundle b = (Bundle)v;
			for (String k : b.keySet()) {
				map.put(k, toSimpleJavaTypes(b.get(k)));
			}
			return map;
		} else if (JSONArray.class.isAssignableFrom(v.getClass())) {
			List<Object> list = new ArrayList<Object>();
			JSONArray jarr = (JSONArray)v;
			int n = jarr.length();
			for (int i = 0; i < n; ++i) {
				list.add(toSimpleJavaTypes(jarr.opt(i)));
			}
			return list;
		} else if (JSONObject.class.isAssignableFrom(v.getClass())) {
			Map<String, Object> map = createMap();
			JSONObject jobj = (JSONObject)v;
			Iterator<String> i = jobj.keys();
			while (i.hasNext()) {
				String key = i.next();
				map.put(key, toSimpleJavaTypes(jobj.opt(key)));
			}
			return map;
		} else if (v == JSONObject.NULL) {
			return null;
		}

		throw new IllegalArgumentException(String.format("Unsupported type %s", v.getClass()));
	}

	/**
	 * Unlike writeSanitizedMap, elements are never skipped: a null element is written as null and
	 * an empty string as "". A map element whose entries are all dropped therefore appears as {}.
	 */
	public static void writeSanitizedList(JSONStringer jsonb, List<?> list) throws JSONException {
		jsonb.array();
		for (Object v : list) {
			if (v instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked") Map<String, ?> map = (Map<String, ?>)v;
				writeSanitizedMap(jsonb, map);
			} else if (v instanceof List<?>) {
				@SuppressWarnings("unchecked") List<?> arr = (List<?>)v;
				writeSanitizedList(jsonb, arr);
			} else {
				writeSanitizedValue(jsonb, v);
			}
		}
		jsonb.endArray();
	}

	/**
	 * Entries with null values, empty strings, empty lists or maps that isEmpty judges empty are
	 * left out together with their keys. For example, {a="", b=null, c=true, d={e=""}} gives
	 * {"c":1}: c is written as 1, and d is skipped because its only value is an empty string.
	 */
	public static void writeSanitizedMap(JSONStringer jsonb, Map<String, ?> extra) throws JSONException {
		jsonb.object();
		for (Map.Entry<String, ?> item : extra.entrySet()) {
			Object v = item.getValue();
			if (null == v) {
				continue;
			}

			if (v instanceof String) {
				String str = (String)v;
				if (str.length() > 0) {
					jsonb.key(item.getKey()).value(str);
				}
			} else if (v instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked") Map<String, ?> map = (Map<String, ?>)v;
				if (!CollectionUtil.isEmpty(map)) {
					jsonb.key(item.getKey());
					writeSanitizedMap(jsonb, map);
				}
			} else if (v instanceof List<?>) {
				@SuppressWarnings("unchecked") List<?> list = (List<?>)v;
				if (!CollectionUtil.isEmpty(list)) {
					jsonb.key(item.getKey());
					writeSanitizedList(jsonb, list);
				}
			} else {
				jsonb.key(item.getKey());
				writeSanitizedValue(jsonb, v);
			}
		}
		jsonb.endObject();
	}

	/**
	 * Booleans become the longs 1 and 0, and every other value is written unchanged.
	 */
	private static void writeSanitizedValue(JSONStringer jsonb, Object v) throws JSONException {
		if (v instanceof Boolean) {
			boolean boo = (Boolean)v;
			jsonb.value(boo ? 1L : 0L);
		} else {
			jsonb.value(v);
		}
	}

	/**
	 * Streaming parser over android.util.JsonReader. Each method consumes exactly the tokens of
	 * the value it returns, which lets the methods call each other recursively.
	 */
	@TargetApi(11)
	public static class Api11 {

		public static List<Object> parseJsonArray(JsonReader jsonIn) throws IOException, JSONException {
			List<Object> list = new ArrayList<Object>();

			jsonIn.beginArray();
			while (jsonIn.peek() != JsonToken.END_ARRAY) {
				list.add(parseJsonValue(jsonIn));
			}
			jsonIn.endArray();

			return list;
		}

		/**
		 * Loops until END_OBJECT, which it consumes before returning. A repeated key keeps its
		 * last value.
		 */
		public static Map<String, Object> parseJsonObject(JsonReader jsonIn) throws IOException, JSONException {
			Map<String, Object> map = createMap();

			jsonIn.beginObject();
			while (true) {
				JsonToken token = jsonIn.peek();
				if (token == JsonToken.END_OBJECT) {
					jsonIn.endObject();
					return map;
				} else if (token != JsonToken.NAME) {
					throw new JSONException("Expected } or name but found " + token);
				}
				String key = jsonIn.nextName();
				Object value = parseJsonValue(jsonIn);
				map.put(key, value);
			}
		}

		/**
		 * Lenient mode accepts input that strict JSON rejects, such as comments or unquoted names.
		 * Only the first object is read, and any text after it is not checked. Malformed input
		 * surfaces from the reader as an IOException, which propagate rethrows as an unchecked
		 * RuntimeException rather than a JSONException.
		 */
		public static Map<String, Object> parseJsonObject(String v) throws JSONException {
			try {
				JsonReader jsonr = new JsonReader(new StringReader(v));
				jsonr.setLenient(true);
				return parseJsonObject(jsonr);
			} catch (IOException e) {
				throw Common.propagate(e);
			}
		}

		public static Object parseJsonValue(JsonReader jsonIn) throws IOException, JSONException {
			JsonToken token = jsonIn.peek();
			if (token == JsonToken.BEGIN_OBJECT) {
				return parseJsonObject(jsonIn);
			} else if (token == JsonToken.BEGIN_ARRAY) {
				return parseJsonArray(jsonIn);
			} else if (token == JsonToken.BOOLEAN) {
				return jsonIn.nextBoolean();
			} else if (token == JsonToken.NULL) {
				jsonIn.nextNull();
				return null;
			} else if (token == JsonToken.NUMBER) {
				// The literal text decides the type: "10" gives Long 10, while "1.5" or "1e3" give
				// Double. An integer outside the long range gives Double too, as org.json reads it.
				String valueStr = jsonIn.nextString();
				if (valueStr.contains(".") || valueStr.contains("e") || valueStr.contains("E")) {
					return Double.parseDouble(valueStr);
				}
				try {
					return Long.parseLong(valueStr);
				} catch (NumberFormatException e) {
					return Double.parseDouble(valueStr);
				}
			} else if (token == JsonToken.STRING) {
				return jsonIn.nextString();
			}

			throw new JSONException("Unexpected token " + token);
		}
	}

	/**
	 * Parses through org.json and then toMap, so number types follow org.json's own choices and
	 * may differ from the Long and Double that Api11 produces.
	 */
	public static class Api1 {

		public static Map<String, Object> parseJsonObject(String v) throws JSONException {
			return toMap(new JSONObject(v));
		}
	}
}
