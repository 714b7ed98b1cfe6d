// Stand-in for the org.jetbrains.anko.db ManagedSQLiteOpenHelper, a library not served by Maven
// Central. Written from the app's call sites only.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper whose use { } opens the writable database, runs the block on it and releases
 * it again. Opens are counted across threads and nested calls; the last release closes it.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        if (openCount == 1 || db?.isOpen != true) db = writableDatabase
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) {
            db?.close()
            db = null
        }
    }
}
