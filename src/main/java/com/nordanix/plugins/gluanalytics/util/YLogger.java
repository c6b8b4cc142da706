package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger
{
  private final Logger mLog;

  private YLogger(Logger paramLogger)
  {
    this.mLog = paramLogger;
  }

  private static void appendPlistToJson(JSONStringer paramJSONStringer, Object[] paramArrayOfObject)
    throws JSONException
  {
    int i = paramArrayOfObject.length;
    // Only whole pairs are read. For length 5, slots 0–1 and 2–3 are pairs, and slot 4 is the
    // tail.
    int j = i - i % 2;
    for (int k = 0; k < j; k += 2)
    {
      Object localObject1 = paramArrayOfObject[k];
      Object localObject2 = paramArrayOfObject[(k + 1)];
      // Pairs with a non-String key or a null value are skipped silently.
      if (((localObject1 instanceof String)) && (localObject2 != null))
        paramJSONStringer.key((String)localObject1).value(localObject2);
    }
  }

  public static YLogger create(Class<?> paramClass)
  {
    return create(paramClass.getName());
  }

  public static YLogger create(String paramString)
  {
    return new YLogger(Logger.getLogger(paramString));
  }

  private void doLog(Level paramLevel, String paramString, Object[] paramArrayOfObject)
  {
    // Formatting and the throwable search run only when the level is enabled.
    if (this.mLog.isLoggable(paramLevel))
      this.mLog.log(paramLevel, format(paramString, paramArrayOfObject), findThrowable(paramArrayOfObject));
  }

  private static Throwable findThrowable(Object[] paramArrayOfObject)
  {
    // A top-level "e" takes precedence over one in the tail array.
    Throwable localThrowable = findThrowableNoTail(paramArrayOfObject);
    if (localThrowable != null)
      return localThrowable;
    Object[] arrayOfObject = plistTail(paramArrayOfObject);
    if (arrayOfObject != null)
      localThrowable = findThrowableNoTail(arrayOfObject);
    return localThrowable;
  }

  // Looks for a Throwable stored under the key "e".
  private static Throwable findThrowableNoTail(Object[] paramArrayOfObject)
  {
    int i = paramArrayOfObject.length;
    int j = i - i % 2;
    for (int k = 0; k < j; k += 2)
    {
      // Every even slot must be a String or null, or this cast throws ClassCastException.
      if (TextUtils.equals((String)paramArrayOfObject[k], "e"))
      {
        Object localObject = paramArrayOfObject[(k + 1)];
        if ((localObject instanceof Throwable))
          return (Throwable)localObject;
      }
    }
    return null;
  }

  private static String format(String paramString, Object[] paramArrayOfObject)
  {
    try
    {
      // Top-level pairs and tail pairs are merged into one object, top-level first.
      JSONStringer localJSONStringer = new JSONStringer().array().value(paramString).object();
      appendPlistToJson(localJSONStringer, paramArrayOfObject);
      Object[] arrayOfObject = plistTail(paramArrayOfObject);
      if (arrayOfObject != null)
        appendPlistToJson(localJSONStringer, arrayOfObject);
      localJSONStringer.endObject().endArray();
      // Example: v("start", "n", 1) logs #evu["start",{"n":1}].
      String str = "#evu" + localJSONStringer.toString();
      return str;
    }
    catch (JSONException localJSONException)
    {
      throw Common.propagate(localJSONException);
    }
  }

  // An unpaired trailing element may hold a nested key/value array.
  private static Object[] plistTail(Object[] paramArrayOfObject)
  {
    int i = paramArrayOfObject.length;
    int j = i - i % 2;
    if (j < i)
    {
      Object localObject = paramArrayOfObject[j];
      if ((localObject instanceof Object[]))
        return (Object[])localObject;
    }
    return null;
  }

  /**
   * Callers can check this before building costly arguments for v.
   */
  public boolean canV()
  {
    return this.mLog.isLoggable(Level.FINEST);
  }

  public void e(String paramString, Object... paramArrayOfObject)
  {
    doLog(Level.SEVERE, paramString, paramArrayOfObject);
  }

  public void i(String paramString, Object... paramArrayOfObject)
  {
    doLog(Level.INFO, paramString, paramArrayOfObject);
  }

  public void v(String paramString, Object... paramArrayOfObject)
  {
    doLog(Level.FINEST, paramString, paramArrayOfObject);
  }
}
