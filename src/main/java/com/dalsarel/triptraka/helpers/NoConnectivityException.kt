/*
 * IOException the interceptor throws when offline, with a fixed user-facing message.
 */
package com.dalsarel.triptraka.helpers

import java.io.IOException

class NoConnectivityException : IOException() {

    override val message: String?
        get() = "No network available, please check your WiFi or Data connection"
}
