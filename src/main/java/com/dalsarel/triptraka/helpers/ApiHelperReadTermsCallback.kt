package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperReadTermsCallback(private val helper: ApiHelper,
                                          private val readTerms: Boolean,
                                          private val callback: (Boolean) -> Unit) : (Pair<Void?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Void?, ErrorResponse?>?) {
        if (result != null) {
            Log.i(helper.context, helper.tag, "Set Agreement Read to ${readTerms}")
        }

        // Any non-null result counts as success, even one carrying an ErrorResponse; only null
        // reports false.
        callback.invoke(result != null)
    }
}
