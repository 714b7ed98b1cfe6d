// Stand-in for the org.jetbrains.anko.db query helpers (insert, update, delete, select), a
// library not served by Maven Central. Written from the app's call sites only. Every value is
// bound as an SQL parameter.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram

/** Inserts one row; returns its row id, or -1 when SQLite rejects it. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, toContentValues(values))

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

/** Deletes the rows matching whereClause ({name} placeholders, all rows when empty); returns their count. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any?>): Int {
    val where = applyNamedArgs(whereClause, args)
    val sql = "DELETE FROM `$tableName`" + if (where.first.isEmpty()) "" else " WHERE ${where.first}"
    val statement = compileStatement(sql)
    try {
        bindAll(statement, where.second)
        return statement.executeUpdateDelete()
    } finally {
        statement.close()
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
        SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder internal constructor(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val values: Array<out Pair<String, Any?>>) {

    private var whereText = ""
    private var whereValues: List<Any?> = emptyList()

    /** where with {name} placeholders, each bound to the value paired with that name. */
    fun whereArgs(select: String, vararg args: Pair<String, Any?>): UpdateQueryBuilder {
        val where = applyNamedArgs(select, args)
        whereText = where.first
        whereValues = where.second
        return this
    }

    /** Runs the update; returns the number of rows changed. */
    fun exec(): Int {
        val setText = values.joinToString(", ") { "`${it.first}` = ?" }
        val sql = "UPDATE `$tableName` SET $setText" + if (whereText.isEmpty()) "" else " WHERE $whereText"
        val statement = db.compileStatement(sql)
        try {
            bindAll(statement, values.map { it.second } + whereValues)
            return statement.executeUpdateDelete()
        } finally {
            statement.close()
        }
    }
}

class SelectQueryBuilder internal constructor(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val columns: Array<out String>) {

    private var whereText = ""
    private var whereValues: List<Any?> = emptyList()

    /** where with {name} placeholders, each bound to the value paired with that name. */
    fun whereArgs(select: String, vararg args: Pair<String, Any?>): SelectQueryBuilder {
        val where = applyNamedArgs(select, args)
        whereText = where.first
        whereValues = where.second
        return this
    }

    /** where with ? placeholders, bound in order to args. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        whereText = select
        whereValues = args.toList()
        return this
    }

    /** Runs the query, hands the cursor to f and closes it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = doExec()
        try {
            return cursor.f()
        } finally {
            cursor.close()
        }
    }

    /** Runs the query; the caller closes the cursor. */
    fun doExec(): Cursor {
        val columnsText = if (columns.isEmpty()) "*" else columns.joinToString(", ") { "`$it`" }
        val sql = "SELECT $columnsText FROM `$tableName`" + if (whereText.isEmpty()) "" else " WHERE $whereText"
        val args = whereValues
        return db.rawQueryWithFactory({ _, driver, editTable, query ->
            bindAll(query, args)
            SQLiteCursor(driver, editTable, query)
        }, sql, null, tableName)
    }

    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }

    fun <T : Any> parseOpt(parser: RowParser<T>): T? = exec { this.parseOpt(parser) }
}

private val namedArgPattern = Regex("\\{(\\w+)\\}")

/** Turns each {name} into ? and returns the values in placeholder order. */
private fun applyNamedArgs(clause: String, args: Array<out Pair<String, Any?>>): Pair<String, List<Any?>> {
    val byName = args.toMap()
    val values = ArrayList<Any?>()
    val sql = namedArgPattern.replace(clause) { match ->
        val name = match.groupValues[1]
        require(byName.containsKey(name)) { "No value given for placeholder {$name}" }
        values.add(byName[name])
        "?"
    }
    return sql to values
}

private fun bindAll(program: SQLiteProgram, values: List<Any?>) {
    values.forEachIndexed { i, value ->
        val index = i + 1
        when (value) {
            null -> program.bindNull(index)
            is Boolean -> program.bindLong(index, if (value) 1L else 0L)
            is Byte, is Short, is Int, is Long -> program.bindLong(index, (value as Number).toLong())
            is Float, is Double -> program.bindDouble(index, (value as Number).toDouble())
            is String -> program.bindString(index, value)
            is ByteArray -> program.bindBlob(index, value)
            else -> throw IllegalArgumentException("Unsupported SQL argument type: ${value.javaClass.name}")
        }
    }
}

private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val contentValues = ContentValues()
    for ((key, value) in values) {
        when (value) {
            null -> contentValues.putNull(key)
            is Boolean -> contentValues.put(key, value)
            is Byte -> contentValues.put(key, value)
            is Short -> contentValues.put(key, value)
            is Int -> contentValues.put(key, value)
            is Long -> contentValues.put(key, value)
            is Float -> contentValues.put(key, value)
            is Double -> contentValues.put(key, value)
            is String -> contentValues.put(key, value)
            is ByteArray -> contentValues.put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type for column $key: ${value.javaClass.name}")
        }
    }
    return contentValues
}
