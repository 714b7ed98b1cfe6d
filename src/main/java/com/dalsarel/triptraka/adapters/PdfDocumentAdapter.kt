/*
 * Feeds the PDF file at pathName to the Android print framework. onLayout reports a document with
 * an unknown page count, and onWrite then copies the file's bytes into the descriptor the
 * framework supplies, in 16 KB chunks. Cancellation is checked between chunks, and the callback is
 * told whether the job finished, was cancelled or failed.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class PdfDocumentAdapter(context: Context?, pathName: String) : PrintDocumentAdapter() {

    var context: Context? = context
    var pathName: String = pathName

    override fun onLayout(
        oldAttributes: PrintAttributes,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle
    ) {

        // If printing is cancelled before layout, only the cancellation is reported and no
        // document info is produced.
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
        } else {

            // A page count of -1 is PrintDocumentInfo.PAGE_COUNT_UNKNOWN, so the framework counts
            // the pages from the PDF written in onWrite.
            val builder = PrintDocumentInfo
                .Builder(" file name")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(-1)
                .build()

            // The second argument marks the layout as changed whenever the attributes differ,
            // which makes the framework call onWrite again.
            callback.onLayoutFinished(builder, newAttributes != oldAttributes)
        }
    }

    override fun onWrite(
        pageRanges: Array<out PageRange>,
        parcelFileDescriptor: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        writeResultCallback: WriteResultCallback
    ) {

        var input: InputStream? = null
        var output: OutputStream? = null

        try {

            // The file is copied byte for byte, so its contents are exactly what gets printed.
            input = FileInputStream(File(pathName))
            output = FileOutputStream(parcelFileDescriptor.fileDescriptor)

            val buf = ByteArray(16384)
            var bytesRead: Int
            // read returns -1 at end of file, which ends the loop, and also stores each count for
            // the write. A 40000-byte file takes three reads of 16384, 16384 and 7232 bytes.
            while (input.read(buf).also { bytesRead = it } >= 0) {
                if (cancellationSignal.isCanceled) {
                    break
                }
                output.write(buf, 0, bytesRead)
            }

            // When the copy is not cancelled, all pages are reported as written whatever
            // pageRanges asked for.
            if (cancellationSignal.isCanceled) {
                writeResultCallback.onWriteCancelled()
            } else {
                writeResultCallback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        } catch (e: Exception) {
            // Any exception, such as a missing file or a failed write, reports failure with its
            // message, which may be null.
            writeResultCallback.onWriteFailed(e.message)
            Log.e("PdfDocument", e.message ?: e.toString())
        } finally {
            try {
                // Either stream may be unopened if opening the file or descriptor failed
                input?.close()
                output?.close()
            } catch (e: IOException) {
                Log.e("PdfDocument", e.message ?: e.toString())
            }
        }
    }
}
