/*
 * Holds an error result that is built empty, parsed from a JSON object, or set straight from a
 * success flag and a message.
 */
package com.dalsarel.triptraka.models

import org.json.JSONObject

class ErrorResponse {
    var success: Boolean = false
    var code: Int? = null
    var message: String = ""
    var messageId: String = ""

    constructor()

    constructor(jsonObject: JSONObject) : this() {
        success = jsonObject.optBoolean("Success")
        // optInt returns 0 when Code is missing, so code is not null after this constructor.
        code = jsonObject.optInt("Code")
        message = jsonObject.optString("Message")
        messageId = jsonObject.optString("MessageId")
    }

    constructor(success: Boolean, message: String) : this() {
        this.success = success
        this.message = message
    }
}
