/*
 * Converts Java objects to JSON text, and converts JSON text or trees back into plain Java maps
 * and lists. Serialization goes through value, which dispatches on type. Nulls and scalars are
 * written directly, and an ISerializableJsonObject writes its own fields inside braces. Maps,
 * iterables and arrays recurse, throwables become class-and-message objects, and anything else
 * becomes its toString under "str". Parsing uses a lenient streaming JsonReader that builds
 * CollectionUtil maps and ArrayLists. toMap walks Bundle and org.json trees into the same shapes.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil
{
  /**
   * Nothing is written for a null value, so an absent field is left out rather than written as
   * JSON null.
   */
  public static void optKeyValue(JSONStringer json, String key, Object value)
    throws JSONException
  {
    if (value == null)
      return;
    json.key(key);
    value(json, value);
  }

  public static Map<String, Object> parseJsonObject(String jsonText)
    throws JSONException
  {
    // Delegates to the lenient streaming parser in Api11 rather than the JSONObject-based Api1.
    return Api11.parseJsonObject(jsonText);
  }

  private static void serializeArray(JSONStringer json, Object array)
    throws JSONException
  {
    // Array.getLength and Array.get also work for primitive arrays by boxing each element, so
    // int[]{1,2} writes [1,2].
    int length = Array.getLength(array);
    json.array();
    int i = 0;
    while (i < length)
    {
      value(json, Array.get(array, i));
      i++;
    }
    json.endArray();
  }

  private static void serializeDefaultObject(JSONStringer json, Object object)
    throws JSONException
  {
    json.object();
    // An object whose toString gives "abc" is written as {"str":"abc"}. If toString gives null, {}
    // is written, since optKeyValue skips nulls.
    optKeyValue(json, "str", object.toString());
    json.endObject();
  }

  private static void serializeIterable(JSONStringer json, Iterable<?> iterable)
    throws JSONException
  {
    json.array();
    Iterator<?> iterator = iterable.iterator();
    while (iterator.hasNext())
      value(json, iterator.next());
    json.endArray();
  }

  private static void serializeMap(JSONStringer json, Map<?, ?> map)
    throws JSONException
  {
    // If any key is not a CharSequence, including a null key, the whole map switches to the
    // pair-list form. This scan writes nothing, so the stringer is untouched when switching.
    Iterator<?> keys = map.keySet().iterator();
    while (keys.hasNext())
    {
      if (!(keys.next() instanceof CharSequence))
      {
        serializeMapWithNonStringKeys(json, map);
        return;
      }
    }
    json.object();
    Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<?, ?> entry = entries.next();
      // Every key is a CharSequence at this point, so toString gives its text.
      json.key(entry.getKey().toString());
      value(json, entry.getValue());
    }
    json.endObject();
  }

  // Maps with non-string keys are written as a list of [key, value] pairs.
  private static void serializeMapWithNonStringKeys(JSONStringer json, Map<?, ?> map)
    throws JSONException
  {
    json.object();
    optKeyValue(json, "cls", "flatmap");
    // Example: a map {1: "a"} becomes {"cls":"flatmap","v":[[1,"a"]]}.
    json.key("v").array();
    Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<?, ?> entry = entries.next();
      json.array();
      value(json, entry.getKey());
      value(json, entry.getValue());
      json.endArray();
    }
    json.endArray();
    json.endObject();
  }

  private static void serializeThrowable(JSONStringer json, Throwable throwable)
    throws JSONException
  {
    json.object();
    // getSimpleName drops the package, e.g. IOException. A null message is omitted.
    optKeyValue(json, "cls", throwable.getClass().getSimpleName());
    optKeyValue(json, "m", throwable.getMessage());
    json.endObject();
  }

  public static String toJson(Object value)
  {
    JSONStringer json = new JSONStringer();
    try
    {
      value(json, value);
      return json.toString();
    }
    catch (JSONException e)
    {
      throw Common.propagate(e);
    }
  }

  public static Map<String, Object> toMap(Bundle bundle)
  {
    // Raw cast: toSimpleJavaTypes builds a Map for a Bundle. A null bundle comes back as null.
    return (Map)toSimpleJavaTypes(bundle);
  }

  public static Map<String, Object> toMap(JSONObject jsonObject)
  {
    return (Map)toSimpleJavaTypes(jsonObject);
  }

  private static Object toSimpleJavaTypes(Object value)
  {
    if ((value == null) || (value instanceof String) || (value instanceof Number) || (value instanceof Boolean))
      return value;
    // Other CharSequences, such as StringBuilder, and Character values become Strings.
    if ((value instanceof CharSequence) || (value instanceof Character))
      return value.toString();
    if (value instanceof Iterable)
    {
      List<Object> list = new ArrayList<Object>();
      Iterator<?> iterator = ((Iterable<?>)value).iterator();
      while (iterator.hasNext())
        list.add(toSimpleJavaTypes(iterator.next()));
      return list;
    }
    // Arrays, including primitive ones, become Lists of converted, boxed elements.
    if (value.getClass().isArray())
    {
      List<Object> list = new ArrayList<Object>();
      for (int i = 0; i < Array.getLength(value); i++)
        list.add(toSimpleJavaTypes(Array.get(value, i)));
      return list;
    }
    // Each Bundle value is converted recursively, so nested Bundles become nested maps.
    if (value instanceof Bundle)
    {
      Map<String, Object> map = CollectionUtil.createMap();
      Bundle bundle = (Bundle)value;
      for (String key : bundle.keySet())
        map.put(key, toSimpleJavaTypes(bundle.get(key)));
      return map;
    }
    if (value instanceof JSONArray)
    {
      List<Object> list = new ArrayList<Object>();
      JSONArray jsonArray = (JSONArray)value;
      for (int i = 0; i < jsonArray.length(); i++)
        list.add(toSimpleJavaTypes(jsonArray.opt(i)));
      return list;
    }
    if (value instanceof JSONObject)
    {
      Map<String, Object> map = CollectionUtil.createMap();
      JSONObject jsonObject = (JSONObject)value;
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext())
      {
        String key = keys.next();
        map.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
      }
      return map;
    }
    // JSONObject.NULL matches none of the branches above. Mapping it here lets JSON nulls from
    // org.json trees become Java nulls.
    if (value == JSONObject.NULL)
      return null;
    // Unlike value, this converter has no toString fallback: any other type is rejected, with its
    // class named in the message.
    throw new IllegalArgumentException(String.format("Unsupported type %s", value.getClass()));
  }

  public static void value(JSONStringer json, Object value)
    throws JSONException
  {
    if (value == null)
    {
      json.value(value);
      return;
    }
    // Checked before the generic branches, so an object that is also a Map or Iterable still
    // writes itself. Its write method must emit only key/value pairs, because the braces come from
    // here.
    if (value instanceof ISerializableJsonObject)
    {
      json.object();
      ((ISerializableJsonObject)value).write(json);
      json.endObject();
      return;
    }
    // JSONStringer writes numbers and booleans bare, and writes CharSequence and Character values
    // as JSON strings.
    if ((value instanceof Number) || (value instanceof Boolean) || (value instanceof CharSequence) || (value instanceof Character))
    {
      json.value(value);
      return;
    }
    // Branch order decides the form: a class that is both a Map and an Iterable is written as an
    // object.
    if (value instanceof Map)
    {
      serializeMap(json, (Map<?, ?>)value);
      return;
    }
    if (value instanceof Iterable)
    {
      serializeIterable(json, (Iterable<?>)value);
      return;
    }
    if (value.getClass().isArray())
    {
      serializeArray(json, value);
      return;
    }
    // Throwables are caught before the toString fallback so that they keep their class and
    // message.
    if (value instanceof Throwable)
    {
      serializeThrowable(json, (Throwable)value);
      return;
    }
    serializeDefaultObject(json, value);
  }

  public static class Api1
  {
    public static Map<String, Object> parseJsonObject(String jsonText)
      throws JSONException
    {
      // Parses with org.json's JSONObject and then converts the tree through toMap.
      return JsonUtil.toMap(new JSONObject(jsonText));
    }
  }

  /**
   * Streaming parser built on android.util.JsonReader, which requires API level 11.
   */
  @TargetApi(11)
  public static class Api11
  {
    public static List<Object> parseJsonArray(JsonReader reader)
      throws IOException, JSONException
    {
      List<Object> list = new ArrayList<Object>();
      reader.beginArray();
      // peek drives the loop, so [] gives an empty list.
      while (reader.peek() != JsonToken.END_ARRAY)
        list.add(parseJsonValue(reader));
      reader.endArray();
      return list;
    }

    public static Map<String, Object> parseJsonObject(JsonReader reader)
      throws IOException, JSONException
    {
      Map<String, Object> map = CollectionUtil.createMap();
      reader.beginObject();
      while (true)
      {
        JsonToken token = reader.peek();
        if (token == JsonToken.END_OBJECT)
          break;
        // A token other than a name or a closing brace is rejected here, with the token named in
        // the message.
        if (token != JsonToken.NAME)
          throw new JSONException("Expected } or name but found " + token);
        String key = reader.nextName();
        Object value = parseJsonValue(reader);
        // For a repeated key, put keeps the later value.
        map.put(key, value);
      }
      reader.endObject();
      return map;
    }

    public static Map<String, Object> parseJsonObject(String jsonText)
      throws JSONException
    {
      JsonReader reader = null;
      try
      {
        reader = new JsonReader(new StringReader(jsonText));
        // Lenient mode accepts input that strict JSON forbids, such as unquoted names or
        // single-quoted strings.
        reader.setLenient(true);
        return parseJsonObject(reader);
      }
      catch (IOException e)
      {
        // JsonReader also reports malformed input as IOException. That exception is rethrown
        // through Common.propagate instead of being declared.
        throw Common.propagate(e);
      }
      finally
      {
        // Closing in finally releases the reader on every exit, including a thrown JSONException.
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e)
          {
            throw Common.propagate(e);
          }
        }
      }
    }

    // Numbers without a fraction or exponent become Long, all others Double.
    public static Object parseJsonValue(JsonReader reader)
      throws IOException, JSONException
    {
      JsonToken token = reader.peek();
      if (token == JsonToken.BEGIN_OBJECT)
        return parseJsonObject(reader);
      if (token == JsonToken.BEGIN_ARRAY)
        return parseJsonArray(reader);
      if (token == JsonToken.BOOLEAN)
        return reader.nextBoolean();
      if (token == JsonToken.NULL)
      {
        reader.nextNull();
        return null;
      }
      if (token == JsonToken.NUMBER)
      {
        // nextString returns the literal text of the number, so the numeric type can be chosen
        // from its spelling.
        String number = reader.nextString();
        // Example: "42" becomes Long 42, while "1.5" and "1e3" become Double. An integer beyond
        // long range becomes Double too, as org.json reads it.
        if (number.contains(".") || number.contains("e") || number.contains("E"))
          return Double.parseDouble(number);
        try
        {
          return Long.parseLong(number);
        }
        catch (NumberFormatException e)
        {
          // Reached for integers too large for long, such as 99999999999999999999.
          return Double.parseDouble(number);
        }
      }
      if (token == JsonToken.STRING)
        return reader.nextString();
      // Any other token where a value belongs, such as a name or an end token, is rejected.
      throw new JSONException("Unexpected token " + token);
    }
  }
}
