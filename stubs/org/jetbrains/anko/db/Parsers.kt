// Stand-in for the org.jetbrains.anko.db row parsers (RowParser, classParser, parseList,
// parseOpt), a library not served by Maven Central. Written from the app's call sites only.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/** Turns the values of one row, in column order, into a T. */
interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/**
 * Builds T through its constructor whose parameter count equals the row's column count, columns
 * in order. Values are converted to the parameter types (integers to Int/Boolean/String, reals
 * to Double/Float ...). A row that does not fit throws IllegalArgumentException.
 */
inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

@PublishedApi
internal fun <T : Any> classParser(clazz: Class<T>): RowParser<T> = ClassParser(clazz)

private class ClassParser<T : Any>(private val clazz: Class<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        @Suppress("UNCHECKED_CAST")
        val constructor = clazz.declaredConstructors.firstOrNull {
            !it.isSynthetic && it.parameterTypes.size == columns.size
        } as Constructor<T>?
                ?: throw IllegalArgumentException(
                        "${clazz.name} has no constructor with ${columns.size} parameters")
        constructor.isAccessible = true
        val types = constructor.parameterTypes
        val args = Array(columns.size) { convert(columns[it], types[it]) }
        try {
            return constructor.newInstance(*args)
        } catch (e: InvocationTargetException) {
            throw IllegalArgumentException("Can't build ${clazz.name} from row", e.targetException)
        }
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: value
            else -> value
        }
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: value
            else -> value
        }
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> when (value) {
            is Number -> value.toLong() != 0L
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> value
        }
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: value
            else -> value
        }
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: value
            else -> value
        }
        type == String::class.java || type == CharSequence::class.java -> when (value) {
            is ByteArray -> value
            else -> value.toString()
        }
        else -> value
    }
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> getString(i)
    }
}

/** Every row of the cursor, parsed in order. */
fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    return list
}

/** The single row of the cursor, parsed; null when there is none, SQLiteException when there are several. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw SQLiteException("parseOpt expects at most one row, got $count")
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}
