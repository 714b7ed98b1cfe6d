/*
 * Swaps the pictures of two collage slots when one is dragged onto the other, and highlights the
 * slot under the drag. Both the view receiving events and the drag's localState must be
 * CollageContainer instances.
 */
package com.dalsarel.triptraka.collage

import android.util.Log
import android.view.DragEvent
import android.view.View

class CollageDragListener: View.OnDragListener {
        companion object {
            val TAG = "DRAG_LISTENER"
        }

        var isHit = false

        override fun onDrag(v: View, event: DragEvent): Boolean {
            // These casts throw if the listener is on another view type or the drag carries no
            // container.
            val container = v as CollageContainer
            val dragged = event.localState as CollageContainer

            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    isHit = false
                    return true
                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    Log.d(TAG, "Started")
                    // The slot where the drag started is never highlighted.
                    if(container != dragged) container.showSelected(true)
                    return true
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    Log.d(TAG, "Exited")
                    container.showSelected(false)
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    container.showSelected(false)
                    //Swap images
                    val tempPicture = dragged.galleryPicture
                    dragged.updatePicture(container.galleryPicture)
                    container.updatePicture(tempPicture)

                    return true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    container.showSelected(false)
                    Log.d(TAG, "Ended")
                    return true
                }
                else -> {}
            }
            // Returning true means this listener keeps receiving the drag's later events.
            return true
        }
    }
