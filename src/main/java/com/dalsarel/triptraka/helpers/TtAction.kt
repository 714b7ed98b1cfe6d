/*
 * Describes one UI action: a dialog with a title and message, a navigation callback, or a reload
 * flag. The constructor used decides which one it is, and fields it leaves unset stay null or
 * false.
 */
package com.dalsarel.triptraka.helpers

import java.util.concurrent.Callable

class TtAction {

    companion object {
        /**
         * A single mutable instance, so changes to its `var` fields are seen by every user.
         */
        val shared : TtAction = TtAction("Default", "Default Message")
    }

    var titleDialog: String? = null
    var messageDialog: String? = null
    var navigateTo: Callable<Void>? = null
    var reload = false
    var isDismiss = false
    var isError:Boolean = false

    constructor(title: String, message: String, isError: Boolean = false) {
        messageDialog = message
        titleDialog = title
        this.isError = isError
    }

    constructor(navigateAction: Callable<Void>) {
        this.navigateTo = navigateAction
    }

    constructor(reload: Boolean) {
        this.reload = reload
    }
}
