// Stand-in for the org.jetbrains.anko.db column types and createTable, a library not served by
// Maven Central. Written from the app's call sites only.
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

/** A column type as written in CREATE TABLE, e.g. "INTEGER PRIMARY KEY AUTOINCREMENT". */
class SqlType(val definition: String) {
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$definition ${modifier.definition}")
}

class SqlTypeModifier(val definition: String)

val TEXT = SqlType("TEXT")
val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")

val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val AUTOINCREMENT = SqlTypeModifier("AUTOINCREMENT")

@Suppress("FunctionName")
fun DEFAULT(value: String) = SqlTypeModifier("DEFAULT $value")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { (name, type) -> "`$name` ${type.definition}" }
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`($columnsText)")
}
