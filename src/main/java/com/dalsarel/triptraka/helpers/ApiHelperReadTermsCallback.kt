package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperReadTermsCallback(private val helper: ApiHelper,
                                          private val readTerms: Boolean,
                                          private val callback: (Boolean) -> Unit) : (Pair<Void?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Void?, ErrorResponse?>?) {
        if (result != null && result.second == null) {
            Log.i(helper.context, helper.tag, "Set Agreement Read to ${readTerms}")
        }

        // Only a non-null result without an ErrorResponse counts as success; anything else
        // reports false.
        callback.invoke(result != null && result.second == null)
    }
}
