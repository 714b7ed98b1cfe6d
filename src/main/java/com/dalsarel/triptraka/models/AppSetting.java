/*
 * Reads one setting flag from a JSON object. optBoolean yields false when the key is absent or is
 * not a boolean.
 */
package com.dalsarel.triptraka.models;

import org.json.JSONObject;

public class AppSetting {

    private boolean defaultSendPostCards;

    public AppSetting(JSONObject response) {
        this.defaultSendPostCards = response.optBoolean("DefaultSendEmailPostcard");
    }
}
