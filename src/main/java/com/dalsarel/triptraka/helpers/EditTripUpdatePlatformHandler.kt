/*
 * Passes any response object, null included, straight through to the callback.
 */
package com.dalsarel.triptraka.helpers

class EditTripUpdatePlatformHandler(private val callback: (Any?) -> Unit): Function1<Any?, Unit> {
    override fun invoke(response: Any?) {
        callback(response)
    }
}
