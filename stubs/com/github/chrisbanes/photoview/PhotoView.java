// Stand-in for PhotoView of the zoomable photo view library (not served by Maven Central): an
// image view for a full-screen picture.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app only finds it in a layout and loads an image into it, so it adds nothing to the
 * image view.
 */
public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
