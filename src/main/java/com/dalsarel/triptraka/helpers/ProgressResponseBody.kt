/*
 * Wraps an OkHttp response body so that reading its stream reports download progress, as a whole
 * percentage, to an optional listener. `source()` builds one buffered source around a
 * `ForwardingSource` that counts the bytes passing through each `read`. Content type and length
 * are taken from the wrapped body. Progress is reported only while a caller reads through
 * `source()`.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source

class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val progressListener: OnAttachmentDownloadListener?
) :
    ResponseBody() {
    /**
     * Created on the first `source()` call and reused after that, so one counting wrapper sees
     * every read of the stream.
     */
    private var bufferedSource: BufferedSource? = null
    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            /**
             * Running total for this stream, kept across reads and never reset.
             */
            var totalBytesRead = 0L
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // -1 marks end of stream, so it adds nothing to the total.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // For example, 512 of 2048 bytes gives 25; end of stream always reports 100.
                // With no declared length, progress is only reported at end of stream.
                if (bytesRead == -1L || contentLength() > 0) {
                    val progress = if (bytesRead != -1L){(totalBytesRead).toFloat() / contentLength() * 100} else 100f
                    // `toInt` truncates, so 2047 of 2048 bytes reports 99, not 100.
                    progressListener?.onAttachmentDownloadUpdate(progress.toInt())
                }


                return bytesRead
            }
        }
    }


}
