/*
 * Callbacks for collage events: a container's move state, and load success or failure.
 */
package com.dalsarel.triptraka.interfaces;

import com.dalsarel.triptraka.collage.CollageContainer;

public interface CollageListener {
    void onMove(boolean isMoving, CollageContainer container);

    void onLoaded();

    void onFailed();
}
