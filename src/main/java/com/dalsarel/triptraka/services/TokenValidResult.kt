/*
 * Possible outcomes of a session token check, used by isTokenValid.
 */
package com.dalsarel.triptraka.services

enum class TokenValidResult {
    Invalid, InvalidFacebook, InvalidApi, Valid
}
