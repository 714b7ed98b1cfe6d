/*
 * Sends app log messages to logcat and, for some levels, to a text file in the app's files
 * directory; it also reads and deletes that file. The public level methods all pass through log,
 * which picks the logcat call and decides whether to call appendLog. Appending and reading run on
 * background threads, while clearing runs on the caller's thread. The file name comes from
 * MainApplication.instance, which must be set before any file access.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.MainApplication
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Future

object Log {
    @JvmStatic
    private fun log(context: Context, priority: Int, tag: String?, message: String?, tr: Throwable? = null) {
        // A null message is dropped completely and reaches neither logcat nor the file.
        if (message == null) return

        when(priority) {
            android.util.Log.VERBOSE -> android.util.Log.v(tag, message)
            android.util.Log.DEBUG -> android.util.Log.d(tag, message)
            android.util.Log.INFO -> android.util.Log.i(tag, message)
            android.util.Log.ERROR -> android.util.Log.e(tag, message, tr)
        }

        // VERBOSE messages go only to logcat, while INFO and ERROR messages are always written to
        // the file.
        if (priority == android.util.Log.INFO || priority == android.util.Log.ERROR) {
            // append to log file
            appendLog(context, tag, message)
        }

        // DEBUG lines reach the file only while the debugLog preference is on, and that preference
        // is read again on each call.
        if (priority == android.util.Log.DEBUG) {
            val preferences = Preferences(context)
            if (preferences.debugLog) {
                // append to log file
                appendLog(context, tag, message)
            }
        }
    }

    fun d(context: Context, tag: String?, message: String?) {
        log(context, android.util.Log.DEBUG, tag, message)
    }

    fun e(context: Context, tag: String?, message: String?, tr: Throwable? = null) {
        log(context, android.util.Log.ERROR, tag, message, tr)
    }

    fun v(context: Context, tag: String?, message: String?) {
        log(context, android.util.Log.VERBOSE, tag, message)
    }

    fun i(context: Context, tag: String?, message: String?) {
        log(context, android.util.Log.INFO, tag, message)
    }

    /**
     * Each call queues a background task, so the caller never waits for the write.
     */
    fun appendLog(context: Context, tag: String?, message: String?) = doAsync {
        val file = File(context.filesDir, MainApplication.instance!!.logFileUrl)

        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        try {
            BufferedWriter(FileWriter(file, true)).use { buf ->

            buf.append(Utils.getTime())
            buf.append(" ")
            // This is the id of the background thread running the task, not the caller's.
            buf.append(Thread.currentThread().id.toString().padEnd(10))
            buf.append(" ")
            // A null tag goes through Writer.append(null), which writes the text "null".
            buf.append(tag?.padEnd(32))
            buf.append(message)
            buf.newLine()

            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getLog(context: Context, maxLineCount: Int = 2000): Future<String> {
        return doAsyncResult {
            val file = File(context.filesDir, MainApplication.instance!!.logFileUrl)
            if (!file.exists()) {
                return@doAsyncResult ""
            }

            val sb = StringBuilder()
            try {
                // Each line read is inserted at the front, so the text ends up in the reverse of
                // the order the reader returns lines. The first append leaves a trailing newline,
                // and every line gets a leading one.
                BufferedReader(InputStreamReader(ReverseLineInputStream(file))).use { bufferedReader ->
                var line: String?
                var cnt = 0

                sb.append('\n')
                // The line is read before cnt is checked, so up to maxLineCount + 1 lines are
                // kept, for example 2001 with the default of 2000.
                while (bufferedReader.readLine().also { line = it } != null && cnt <= maxLineCount) {
                    sb.insert(0, line)
                    sb.insert(0, '\n')
                    cnt++
                }

                }
            } catch (e: IOException) {
                // On a read error, the lines gathered so far are still returned.
                e.printStackTrace()
            }

            return@doAsyncResult sb.toString()
        }
    }

    @JvmStatic
    fun clearLog() {
        // Deletion happens at once, but an appendLog task still in the queue can create the file
        // again afterwards.
        val file = File(MainApplication.appContext().filesDir, MainApplication.instance!!.logFileUrl)
        if (file.exists()) {
            file.delete()
        }
    }
}
