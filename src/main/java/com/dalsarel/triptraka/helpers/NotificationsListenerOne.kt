/*
 * Receives notification items, stores them newest-first by date in the shared reference, and
 * resumes the waiting coroutine only while it is still active; later deliveries just replace the
 * stored list.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.NotificationItem
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal class NotificationsListenerOne(private val list: Ref.ObjectRef<List<NotificationItem>>, private val cont: CancellableContinuation<List<NotificationItem>>) : Function1<List<NotificationItem>, Unit> {
    override fun invoke(items: List<NotificationItem>) {
        list.element = items.sortedByDescending { it.date }
        if (cont.isActive) {
            cont.resume(list.element)
        }
    }
}
