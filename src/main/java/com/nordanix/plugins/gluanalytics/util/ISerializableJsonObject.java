package com.nordanix.plugins.gluanalytics.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An object that writes its own keys and values; JsonUtil.value writes the braces around them.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer jsonb) throws JSONException;
}
