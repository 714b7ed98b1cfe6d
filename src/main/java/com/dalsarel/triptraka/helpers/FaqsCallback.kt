package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Faqs
import com.dalsarel.triptraka.models.FaqsData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class FaqsCallback(
    private val faqsData: Ref.ObjectRef<List<Faqs>?>,
    private val cont: CancellableContinuation<List<Faqs>?>
) : (FaqsData?) -> Unit {
    override fun invoke(response: FaqsData?) {
        response?.let {
            // A response whose faqs is null stores null. A null response resumes with the ref's
            // prior value.
            faqsData.element = it.faqs
        }
        if (cont.isActive) cont.resume(faqsData.element)
    }
}
