/*
 * Collects positional parameters in the order put is called and wraps them in a JSON object under
 * "params". put returns the builder so calls can be chained. Subclasses add their own keys by
 * overriding getRequest and starting from this result.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a request: {"params": [...]}, each put adding one positional parameter (a null
 * keeps its place as JSON null).
 */
public class JsonRequestBuilder {
    protected final Context _context;
    private final JSONArray _params = new JSONArray();

    public JsonRequestBuilder(Context context) {
        _context = context;
    }

    public JsonRequestBuilder put(Object param) throws JSONException {
        // Substituting JSONObject.NULL keeps the slot: put("a"), put(null), put(3) gives
        // ["a",null,3], so the server still finds the third value at index 2.
        _params.put(param == null ? JSONObject.NULL : param);
        return this;
    }

    /**
     * Builds a new outer object on each call around the same parameter array.
     */
    public JSONObject getRequest() {
        JSONObject request = new JSONObject();
        try {
            request.put("params", _params);
        } catch (JSONException e) {
            // The key is a fixed non-null string, so the catch only converts the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return request;
    }
}
