package com.dalsarel.triptraka.services

/**
 * Four named login states; declaration order fixes each constant's ordinal.
 */
enum class LoginStatus {
    RetrySync,
    Logout,
    LoggedIn,
    AccountCreated,
}
