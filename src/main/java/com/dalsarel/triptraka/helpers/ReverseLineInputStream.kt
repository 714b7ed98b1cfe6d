package com.dalsarel.triptraka.helpers

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Reads a text file line by line from its end: the last line comes first, each line with its
 * characters in their normal order and ended by '\n'. For example, a file "a\nb\n" reads as
 * "b\na\n".
 */
class ReverseLineInputStream(file: File) : InputStream() {

    private val input = RandomAccessFile(file, "r")

    /**
     * Position of the '\n' that ends the next line to hand out (or the file length for a last line
     * without one); -1 once the start of the file is reached.
     */
    private var lineEnd: Long

    private var line = ByteArray(0)
    private var index = 0

    /**
     * The file is scanned backwards through this block, so a scan does not seek for every byte.
     */
    private val block = ByteArray(8192)
    private var blockStart = 0L
    private var blockLength = 0

    init {
        val length = input.length()
        lineEnd = if (length > 0 && byteAt(length - 1) == '\n'.code) length - 1 else length
        if (length == 0L) lineEnd = -1
    }

    @Throws(IOException::class)
    override fun read(): Int {
        if (index >= line.size && !nextLine()) {
            return -1
        }
        return line[index++].toInt() and 0xff
    }

    /**
     * Loads the line that ends at lineEnd followed by '\n'. False at the start of the file.
     */
    private fun nextLine(): Boolean {
        if (lineEnd < 0) return false

        var start = lineEnd
        while (start > 0 && byteAt(start - 1) != '\n'.code) {
            start--
        }

        val bytes = ByteArray((lineEnd - start).toInt() + 1)
        input.seek(start)
        input.readFully(bytes, 0, bytes.size - 1)
        bytes[bytes.size - 1] = '\n'.code.toByte()

        line = bytes
        index = 0
        lineEnd = start - 1
        return true
    }

    private fun byteAt(position: Long): Int {
        if (position < blockStart || position >= blockStart + blockLength) {
            blockStart = maxOf(0L, position + 1 - block.size)
            blockLength = (position + 1 - blockStart).toInt()
            input.seek(blockStart)
            input.readFully(block, 0, blockLength)
        }
        return block[(position - blockStart).toInt()].toInt() and 0xff
    }

    @Throws(IOException::class)
    override fun close() {
        input.close()
    }
}
