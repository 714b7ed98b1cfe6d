// Stand-in for the org.jetbrains.anko async helpers (doAsync, doAsyncResult, runOnUiThread),
// a library not served by Maven Central. Written from the app's call sites only.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Receiver of a background block; holds the caller only weakly. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { r ->
            Thread(r).apply { isDaemon = true }
        }

/** Runs task on a background thread. A failure is printed and also reported by the Future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
            throw t
        }
    })
}

/** Runs task on a background thread; a failure goes to exceptionHandler instead. */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)?,
                  task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t) ?: throw t
        }
    })
}

/** Runs task on a background thread; the Future gives its result. */
fun <T, R> T.doAsyncResult(task: AnkoAsyncContext<T>.() -> R): Future<R> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable { context.task() })
}

/** Runs f on the main thread: at once when already there, otherwise posted to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) f()
    else Handler(Looper.getMainLooper()).post { f() }
}
