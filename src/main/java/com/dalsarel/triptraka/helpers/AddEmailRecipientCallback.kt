/*
 * Turns a JSON response into an email recipient, stores it through the account repository and
 * resumes the waiting coroutine with it.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.EmailRecipient
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class AddEmailRecipientCallback(
    private val emailRecipient: Ref.ObjectRef<EmailRecipient?>,
    private val manager: DataManager,
    private val cont: CancellableContinuation<EmailRecipient?>
) : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        // A null response skips parsing and storage, so the coroutine resumes with whatever the
        // ref already held.
        response?.let {
            emailRecipient.element = EmailRecipient()
            val jsonEmail = it.optJSONObject("Email")
            emailRecipient.element!!.setDataFromJson(jsonEmail)
            AccountRepository(context = manager.context).storeEmailRecipient(emailRecipient.element!!)
        }
        // The isActive check skips a continuation that was cancelled or already resumed.
        if (cont.isActive) cont.resume(emailRecipient.element)
    }
}
