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
   * A null value drops the key as well, so the field is absent rather than written as null.
   */
  public static void optKeyValue(JSONStringer paramJSONStringer, String paramString, Object paramObject)
    throws JSONException
  {
    if (paramObject == null)
      return;
    paramJSONStringer.key(paramString);
    value(paramJSONStringer, paramObject);
  }

  public static Map<String, Object> parseJsonObject(String paramString)
    throws JSONException
  {
    // Strings are parsed with the streaming lenient reader; Api1 offers the org.json route
    // instead.
    return Api11.parseJsonObject(paramString);
  }

  private static void serializeArray(JSONStringer paramJSONStringer, Object paramObject)
    throws JSONException
  {
    int i = Array.getLength(paramObject);
    paramJSONStringer.array();
    int j = 0;
    while (j < i)
    {
      value(paramJSONStringer, Array.get(paramObject, j));
      j++;
    }
    paramJSONStringer.endArray();
  }

  private static void serializeDefaultObject(JSONStringer paramJSONStringer, Object paramObject)
    throws JSONException
  {
    paramJSONStringer.object();
    // If toString returns null, the object is written as {} because optKeyValue skips null.
    optKeyValue(paramJSONStringer, "str", paramObject.toString());
    paramJSONStringer.endObject();
  }

  private static void serializeIterable(JSONStringer paramJSONStringer, Iterable<?> paramIterable)
    throws JSONException
  {
    paramJSONStringer.array();
    Iterator localIterator = paramIterable.iterator();
    while (localIterator.hasNext())
      value(paramJSONStringer, localIterator.next());
    paramJSONStringer.endArray();
  }

  private static void serializeMap(JSONStringer paramJSONStringer, Map<?, ?> paramMap)
    throws JSONException
  {
    // All keys are checked before anything is written, so one non-string key switches the whole
    // map to the pair-list form without leaving a half-written object.
    Iterator localIterator1 = paramMap.keySet().iterator();
    while (localIterator1.hasNext())
    {
      if (!(localIterator1.next() instanceof CharSequence))
      {
        serializeMapWithNonStringKeys(paramJSONStringer, paramMap);
        return;
      }
    }
    paramJSONStringer.object();
    Iterator localIterator2 = paramMap.entrySet().iterator();
    while (localIterator2.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator2.next();
      // CharSequence keys are written through toString.
      paramJSONStringer.key(localEntry.getKey().toString());
      value(paramJSONStringer, localEntry.getValue());
    }
    paramJSONStringer.endObject();
  }

  // Maps with non-string keys are written as a list of [key, value] pairs.
  private static void serializeMapWithNonStringKeys(JSONStringer paramJSONStringer, Map<?, ?> paramMap)
    throws JSONException
  {
    paramJSONStringer.object();
    // Example: {1:"a"} becomes {"cls":"flatmap","v":[[1,"a"]]}.
    optKeyValue(paramJSONStringer, "cls", "flatmap");
    paramJSONStringer.key("v").array();
    Iterator localIterator = paramMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      paramJSONStringer.array();
      value(paramJSONStringer, localEntry.getKey());
      value(paramJSONStringer, localEntry.getValue());
      paramJSONStringer.endArray();
    }
    paramJSONStringer.endArray();
    paramJSONStringer.endObject();
  }

  private static void serializeThrowable(JSONStringer paramJSONStringer, Throwable paramThrowable)
    throws JSONException
  {
    paramJSONStringer.object();
    optKeyValue(paramJSONStringer, "cls", paramThrowable.getClass().getSimpleName());
    // The "m" key is omitted when the message is null.
    optKeyValue(paramJSONStringer, "m", paramThrowable.getMessage());
    paramJSONStringer.endObject();
  }

  public static String toJson(Object paramObject)
  {
    JSONStringer localJSONStringer = new JSONStringer();
    try
    {
      value(localJSONStringer, paramObject);
      return localJSONStringer.toString();
    }
    catch (JSONException localJSONException)
    {
      throw Common.propagate(localJSONException);
    }
  }

  /**
   * A null bundle returns null. Otherwise the result is always the map built for a Bundle, so the
   * cast holds.
   */
  public static Map<String, Object> toMap(Bundle paramBundle)
  {
    Object localObject = toSimpleJavaTypes(paramBundle);
    return (Map)localObject;
  }

  public static Map<String, Object> toMap(JSONObject paramJSONObject)
  {
    Object localObject = toSimpleJavaTypes(paramJSONObject);
    return (Map)localObject;
  }

  private static Object toSimpleJavaTypes(Object paramObject)
  {
    // String is tested before CharSequence so strings are returned as-is, and other CharSequences
    // and Characters become Strings.
    if ((paramObject == null) || ((paramObject instanceof String)) || ((paramObject instanceof Number)) || ((paramObject instanceof Boolean)))
      return paramObject;
    if (((paramObject instanceof CharSequence)) || ((paramObject instanceof Character)))
      return paramObject.toString();
    if ((paramObject instanceof Iterable))
    {
      ArrayList localArrayList2 = new ArrayList();
      Iterator localIterator3 = ((Iterable)paramObject).iterator();
      while (localIterator3.hasNext())
        localArrayList2.add(toSimpleJavaTypes(localIterator3.next()));
      return localArrayList2;
    }
    if (paramObject.getClass().isArray())
    {
      ArrayList localArrayList1 = new ArrayList();
      for (int i = 0; i < Array.getLength(paramObject); i++)
        localArrayList1.add(toSimpleJavaTypes(Array.get(paramObject, i)));
      return localArrayList1;
    }
    if ((paramObject instanceof Bundle))
    {
      Map localMap2 = CollectionUtil.createMap();
      Bundle localBundle = (Bundle)paramObject;
      for (String str : localBundle.keySet())
        localMap2.put(str, toSimpleJavaTypes(localBundle.get(str)));
      return localMap2;
    }
    if ((paramObject instanceof JSONArray))
    {
      ArrayList localArrayList3 = new ArrayList();
      JSONArray localJSONArray = (JSONArray)paramObject;
      for (int j = 0; j < localJSONArray.length(); j++)
        localArrayList3.add(toSimpleJavaTypes(localJSONArray.opt(j)));
      return localArrayList3;
    }
    if ((paramObject instanceof JSONObject))
    {
      Map localMap1 = CollectionUtil.createMap();
      JSONObject localJSONObject = (JSONObject)paramObject;
      Iterator<String> localIterator1 = localJSONObject.keys();
      while (localIterator1.hasNext())
      {
        String key = localIterator1.next();
        localMap1.put(key, toSimpleJavaTypes(localJSONObject.opt(key)));
      }
      return localMap1;
    }
    // JSONObject.NULL is a real object, so it needs its own check; nested JSON nulls come back as
    // Java null.
    if (paramObject == JSONObject.NULL)
      return null;
    // Anything else, including a plain java.util.Map, is rejected.
    throw new IllegalArgumentException(String.format("Unsupported type %s", new Object[] { paramObject.getClass() }));
  }

  public static void value(JSONStringer paramJSONStringer, Object paramObject)
    throws JSONException
  {
    if (paramObject == null)
    {
      // A null value is written as the JSON literal null.
      paramJSONStringer.value(paramObject);
      return;
    }
    // This interface is checked first, so a class that is also a Map or Iterable uses its own
    // writer. The braces are added here, and write supplies only the keys and values.
    if ((paramObject instanceof ISerializableJsonObject))
    {
      paramJSONStringer.object();
      ((ISerializableJsonObject)paramObject).write(paramJSONStringer);
      paramJSONStringer.endObject();
      return;
    }
    // NaN or infinite numbers make JSONStringer throw JSONException.
    if (((paramObject instanceof Number)) || ((paramObject instanceof Boolean)) || ((paramObject instanceof CharSequence)) || ((paramObject instanceof Character)))
    {
      paramJSONStringer.value(paramObject);
      return;
    }
    // Map is tested before Iterable, and Throwable only after the array check, so the first
    // matching branch decides the shape.
    if ((paramObject instanceof Map))
    {
      serializeMap(paramJSONStringer, (Map)paramObject);
      return;
    }
    if ((paramObject instanceof Iterable))
    {
      serializeIterable(paramJSONStringer, (Iterable)paramObject);
      return;
    }
    if (paramObject.getClass().isArray())
    {
      serializeArray(paramJSONStringer, paramObject);
      return;
    }
    if ((paramObject instanceof Throwable))
    {
      serializeThrowable(paramJSONStringer, (Throwable)paramObject);
      return;
    }
    serializeDefaultObject(paramJSONStringer, paramObject);
  }

  public static class Api1
  {
    public static Map<String, Object> parseJsonObject(String paramString)
      throws JSONException
    {
      return JsonUtil.toMap(new JSONObject(paramString));
    }
  }

  /**
   * android.util.JsonReader only exists from API 11 on.
   */
  @TargetApi(11)
  public static class Api11
  {
    public static List<Object> parseJsonArray(JsonReader paramJsonReader)
      throws IOException, JSONException
    {
      ArrayList localArrayList = new ArrayList();
      paramJsonReader.beginArray();
      while (paramJsonReader.peek() != JsonToken.END_ARRAY)
        localArrayList.add(parseJsonValue(paramJsonReader));
      paramJsonReader.endArray();
      return localArrayList;
    }

    public static Map<String, Object> parseJsonObject(JsonReader paramJsonReader)
      throws IOException, JSONException
    {
      Map localMap = CollectionUtil.createMap();
      paramJsonReader.beginObject();
      while (true)
      {
        JsonToken localJsonToken = paramJsonReader.peek();
        if (localJsonToken == JsonToken.END_OBJECT)
          break;
        // Any token other than a name or } inside an object is rejected.
        if (localJsonToken != JsonToken.NAME)
          throw new JSONException("Expected } or name but found " + localJsonToken);
        String str = paramJsonReader.nextName();
        Object localObject = parseJsonValue(paramJsonReader);
        // With a duplicate key, the later value replaces the earlier one.
        localMap.put(str, localObject);
      }
      paramJsonReader.endObject();
      return localMap;
    }

    public static Map<String, Object> parseJsonObject(String paramString)
      throws JSONException
    {
      JsonReader localJsonReader = null;
      try
      {
        localJsonReader = new JsonReader(new StringReader(paramString));
        // Lenient mode also accepts input such as unquoted names and comments.
        localJsonReader.setLenient(true);
        return parseJsonObject(localJsonReader);
      }
      catch (IOException localIOException1)
      {
        throw Common.propagate(localIOException1);
      }
      finally
      {
        if (localJsonReader != null)
        {
          try
          {
            localJsonReader.close();
          }
          catch (IOException localIOException2)
          {
            throw Common.propagate(localIOException2);
          }
        }
      }
    }

    // Numbers without a fraction or exponent become Long, all others Double.
    public static Object parseJsonValue(JsonReader paramJsonReader)
      throws IOException, JSONException
    {
      JsonToken localJsonToken = paramJsonReader.peek();
      if (localJsonToken == JsonToken.BEGIN_OBJECT)
        return parseJsonObject(paramJsonReader);
      if (localJsonToken == JsonToken.BEGIN_ARRAY)
        return parseJsonArray(paramJsonReader);
      if (localJsonToken == JsonToken.BOOLEAN)
        return Boolean.valueOf(paramJsonReader.nextBoolean());
      if (localJsonToken == JsonToken.NULL)
      {
        paramJsonReader.nextNull();
        return null;
      }
      if (localJsonToken == JsonToken.NUMBER)
      {
        String str = paramJsonReader.nextString();
        // Example: "42" becomes Long 42, while "1.5" and "1e3" become Double. An integer beyond
        // long range becomes Double too, as org.json reads it.
        if ((str.contains(".")) || (str.contains("e")) || (str.contains("E")))
          return Double.valueOf(Double.parseDouble(str));
        try
        {
          return Long.valueOf(Long.parseLong(str));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          return Double.valueOf(Double.parseDouble(str));
        }
      }
      if (localJsonToken == JsonToken.STRING)
        return paramJsonReader.nextString();
      throw new JSONException("Unexpected token " + localJsonToken);
    }
  }
}
