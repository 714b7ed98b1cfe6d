/*
 * Survey service that only sets its log tag to "S_Survey".
 */
package com.dalsarel.triptraka.services

import android.content.Context

class TtSurveyService(context: Context) : TtServiceBase(context) {

    init {
        tag = "S_Survey"
    }
}
