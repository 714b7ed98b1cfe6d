package com.dalsarel.triptraka.helpers

import android.content.Context

/**
 * Every Context resolves to the helper for the db_ama_prod database name.
 */
val Context.database: BrDBHelper
    get() = BrDBHelper.Instance(this, "db_ama_prod")
