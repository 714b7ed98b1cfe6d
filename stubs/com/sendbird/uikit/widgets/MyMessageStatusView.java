// Stand-in for MyMessageStatusView of the chat UI kit library (not served by Maven Central):
// the delivery-status slot of a sent message row.
package com.sendbird.uikit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The app only inflates it and holds it in a binding field, so it is a plain container.
 */
public class MyMessageStatusView extends FrameLayout {
    public MyMessageStatusView(Context context) {
        super(context);
    }

    public MyMessageStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
