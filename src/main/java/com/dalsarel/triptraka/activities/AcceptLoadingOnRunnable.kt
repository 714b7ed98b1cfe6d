package com.dalsarel.triptraka.activities

/**
 * Runnable delegate to turn on loading on the select activity page.
 */
internal class AcceptLoadingOnRunnable(private val page: SelectActivityPage) : Runnable {
    override fun run() {
        // Turns the main loading indicator on; AcceptLoadingOffRunnable turns it off again.
        page.showLoadingMain(true)
    }
}
