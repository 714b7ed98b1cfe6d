/*
 * Describes one slide image that comes either from a local drawable resource or from a remote URL.
 * isRemote tells callers which of the two to use, and every field can be changed after
 * construction.
 */
package com.dalsarel.triptraka.models;

public class ImageSlide {
    private int drawable;
    private String remoteUrl;
    private boolean isRemote;

    public ImageSlide(int drawable, String remoteUrl, boolean isRemote) {
        this.drawable = drawable;
        this.remoteUrl = remoteUrl;
        this.isRemote=isRemote;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }
}
