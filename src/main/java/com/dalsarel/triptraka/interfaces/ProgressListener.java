package com.dalsarel.triptraka.interfaces;

public interface ProgressListener {
    /**
     * Reports progress as an int; the caller defines the scale.
     */
    void onProgress(int progress);

    /**
     * Reports that the work is done. Does nothing unless a listener overrides it.
     */
    default void onProgressFinish() {
    }
}
