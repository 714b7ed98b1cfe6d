/*
 * Shared base for the services, holding the context and a log tag that each subclass sets in its
 * init block.
 */
package com.dalsarel.triptraka.services

import android.content.Context

import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.TtAction
import com.dalsarel.triptraka.models.ErrorResponse

open class TtServiceBase(val context: Context) {
    var tag: String = ""
    /**
     * Logs the description with the error message under tag, then returns a TtAction that carries
     * that same message.
     */
    fun handleError(describe: String, errorResponse: ErrorResponse): TtAction {
        var action = TtAction("", errorResponse.message, true)
        Log.e(context, tag, "$describe Error Message: ${errorResponse.message}")
        return action
    }
}
