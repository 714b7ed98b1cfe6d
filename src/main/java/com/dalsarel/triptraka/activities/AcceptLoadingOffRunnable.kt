package com.dalsarel.triptraka.activities

/**
 * Runnable delegate to turn off loading on the select activity page.
 */
internal class AcceptLoadingOffRunnable(private val page: SelectActivityPage) : Runnable {
    override fun run() {
        // Turns the main loading indicator off; pairs with AcceptLoadingOnRunnable.
        page.showLoadingMain(false)
    }
}
