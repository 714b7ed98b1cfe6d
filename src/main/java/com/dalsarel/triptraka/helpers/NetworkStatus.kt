/*
 * Enumerates the states a network call can be reported in.
 */
package com.dalsarel.triptraka.helpers

enum class NetworkStatus {
    UNAVAILABLE,
    CONNECTING,
    TIMEOUT,
    CONNECTED,
    ERROR_RESPONSE
}
