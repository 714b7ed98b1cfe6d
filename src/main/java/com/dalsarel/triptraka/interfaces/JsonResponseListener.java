/*
 * Callbacks for a JSON response: raw content with a parsed object or array, or an error.
 */
package com.dalsarel.triptraka.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to handle json response
 */
public interface JsonResponseListener {
    void onSuccess(String content, JSONObject response);

    void onSuccess(String content, JSONArray response);

    void onFailure(String error, String content);
}
