/*
 * Logs structured events through java.util.logging. Each event is rendered as a "#evu"-prefixed
 * JSON array holding the event name and an object built from alternating key/value arguments. The
 * three public levels all go through doLog. doLog skips formatting when the level is not loggable,
 * and it passes along any Throwable found under the key "e". An unpaired trailing argument that is
 * itself an Object[] is treated as a second key/value list; it is searched and appended after the
 * main pairs.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger
{
  private final Logger mLog;

  private YLogger(Logger logger)
  {
    mLog = logger;
  }

  private static void appendPlistToJson(JSONStringer json, Object[] keyValues)
    throws JSONException
  {
    int length = keyValues.length;
    // The length is rounded down to even so that an unpaired last element is never read as a key.
    // For example, 5 elements give pairs at 0 and 2.
    int pairsEnd = length - length % 2;
    for (int i = 0; i < pairsEnd; i += 2)
    {
      Object key = keyValues[i];
      Object value = keyValues[i + 1];
      // Pairs with a non-String key or a null value are dropped.
      if ((key instanceof String) && (value != null))
        json.key((String)key).value(value);
    }
  }

  public static YLogger create(Class<?> clazz)
  {
    return create(clazz.getName());
  }

  public static YLogger create(String name)
  {
    return new YLogger(Logger.getLogger(name));
  }

  private void doLog(Level level, String event, Object[] keyValues)
  {
    // The isLoggable check keeps the JSON work in format off levels that are disabled.
    if (mLog.isLoggable(level))
      mLog.log(level, format(event, keyValues), findThrowable(keyValues));
  }

  private static Throwable findThrowable(Object[] keyValues)
  {
    // A Throwable in the main pairs takes precedence over one in the nested tail.
    Throwable throwable = findThrowableNoTail(keyValues);
    if (throwable != null)
      return throwable;
    Object[] tail = plistTail(keyValues);
    if (tail != null)
      throwable = findThrowableNoTail(tail);
    return throwable;
  }

  // Looks for a Throwable stored under the key "e".
  private static Throwable findThrowableNoTail(Object[] keyValues)
  {
    int length = keyValues.length;
    int pairsEnd = length - length % 2;
    for (int i = 0; i < pairsEnd; i += 2)
    {
      // TextUtils.equals treats a null key as not equal to "e".
      if (TextUtils.equals((String)keyValues[i], "e"))
      {
        Object value = keyValues[i + 1];
        if (value instanceof Throwable)
          return (Throwable)value;
      }
    }
    return null;
  }

  private static String format(String event, Object[] keyValues)
  {
    try
    {
      // Example: e("fail", "id", 7) is logged as #evu["fail",{"id":7}].
      JSONStringer json = new JSONStringer().array().value(event).object();
      appendPlistToJson(json, keyValues);
      Object[] tail = plistTail(keyValues);
      if (tail != null)
        appendPlistToJson(json, tail);
      json.endObject().endArray();
      return "#evu" + json.toString();
    }
    catch (JSONException e)
    {
      throw Common.propagate(e);
    }
  }

  // An unpaired trailing element may hold a nested key/value array.
  private static Object[] plistTail(Object[] keyValues)
  {
    int length = keyValues.length;
    int pairsEnd = length - length % 2;
    if (pairsEnd < length)
    {
      Object tail = keyValues[pairsEnd];
      if (tail instanceof Object[])
        return (Object[])tail;
    }
    return null;
  }

  public boolean canV()
  {
    // Lets callers skip building costly arguments when verbose output would be dropped anyway.
    return mLog.isLoggable(Level.FINEST);
  }

  public void e(String event, Object... keyValues)
  {
    doLog(Level.SEVERE, event, keyValues);
  }

  public void i(String event, Object... keyValues)
  {
    doLog(Level.INFO, event, keyValues);
  }

  public void v(String event, Object... keyValues)
  {
    doLog(Level.FINEST, event, keyValues);
  }
}
