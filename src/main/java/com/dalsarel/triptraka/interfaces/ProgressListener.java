package com.dalsarel.triptraka.interfaces;

public interface ProgressListener {
    /**
     * Reports progress as an int; the caller defines the scale.
     */
    void onProgress(int progress);
}
