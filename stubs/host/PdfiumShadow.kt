// Stand-in for the device's side (not the app's code): pdfium's native library, which can't load
// under Robolectric. A Robolectric shadow, applied to every run by src/test/resources/robolectric.properties.
package host

import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Shadow of the PDF viewer's pdfium binding. Under Robolectric the native libraries of
 * pdfium-android can't load, so PdfiumCore's natives throw UnsatisfiedLinkError inside the
 * viewer's decoding task, which PDFView only logs ("load pdf error"): the page stays blank. This
 * shadow does the natives' part in Java on the real file the app saved: it reads the bytes, refuses
 * what isn't a PDF, and reports the pages and their MediaBox sizes; rendering draws nothing.
 */
@Implements(PdfiumCore::class)
class PdfiumShadow {
    @Implementation
    fun nativeOpenDocument(fd: Int, password: String?): Long {
        val bytes = FileInputStream(files.remove(fd)!!.fileDescriptor).readBytes()
        val text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val box = Regex("""/MediaBox\s*\[\s*([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+([\d.]+)\s*]""")
        val pages = text.split("endobj").filter { Regex("""/Type\s*/Page(?!s)""").containsMatchIn(it) }.map { page ->
            val m = (box.find(page) ?: box.find(text))?.groupValues?.map { it.toDoubleOrNull() ?: 0.0 }
            if (m == null) doubleArrayOf(612.0, 792.0) else doubleArrayOf(m[3] - m[1], m[4] - m[2])
        }
        return next.incrementAndGet().also { docs[it] = pages }
    }

    @Implementation fun nativeGetPageCount(docPtr: Long): Int = docs[docPtr]!!.size

    @Implementation
    fun nativeGetPageSizeByIndex(docPtr: Long, index: Int, dpi: Int): Size =
        docs[docPtr]!![index].let { Size((it[0] * dpi / 72).toInt(), (it[1] * dpi / 72).toInt()) }

    @Implementation fun nativeLoadPage(docPtr: Long, index: Int): Long = docPtr * 1000 + index
    @Implementation fun nativeRenderPageBitmap(page: Long, bitmap: android.graphics.Bitmap, dpi: Int, x: Int, y: Int, w: Int, h: Int, annotations: Boolean) {}
    @Implementation fun nativeGetPageLinks(page: Long): LongArray = LongArray(0)
    @Implementation fun nativeClosePage(page: Long) {}
    @Implementation fun nativeCloseDocument(docPtr: Long) { docs.remove(docPtr) }

    companion object {
        private val next = AtomicLong()
        private val docs = ConcurrentHashMap<Long, List<DoubleArray>>()
        private val files = ConcurrentHashMap<Int, ParcelFileDescriptor>()

        /** The "fd number" handed to nativeOpenDocument: here a key of the opened descriptor. */
        @JvmStatic @Implementation
        fun getNumFd(pfd: ParcelFileDescriptor): Int = next.incrementAndGet().toInt().also { files[it] = pfd }
    }
}
