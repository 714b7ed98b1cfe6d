package com.dalsarel.triptraka.helpers

import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object ConnectionHelper {

    /**
     * Resolves the host of url through DNS, waiting at most timeoutMs milliseconds, and returns
     * the URL to call. Throws UnknownHostException when the host cannot be resolved and
     * TimeoutException when the lookup takes longer.
     */
    @JvmStatic
    @Throws(UnknownHostException::class, TimeoutException::class)
    fun ResolveHostIP(url: String, timeoutMs: Int): URL {
        val target = URL(url)
        val lookup = FutureTask { InetAddress.getByName(target.host) }
        val thread = Thread(lookup, "ResolveHostIP")
        thread.isDaemon = true
        thread.start()
        try {
            lookup.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } catch (e: TimeoutException) {
            lookup.cancel(true)
            throw e
        }
        return target
    }
}
