package com.dalsarel.triptraka.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behavior with an anchor stop between collapsed and expanded. The anchor is the
 * half-expanded state (6): anchorOffset is the share of the parent's height the sheet covers there,
 * e.g. 0.4 on an 1000 px parent leaves the sheet 400 px high. States are BottomSheetBehavior's.
 */
public class AnchorSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private float anchorOffset;
    private AnchorSheetCallback anchorSheetCallback;

    public AnchorSheetBehavior() {
        super();
    }

    public AnchorSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view must be a direct child of a CoordinatorLayout whose layout_behavior is this class.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorSheetBehavior");
        }
        return (AnchorSheetBehavior<V>) behavior;
    }

    public float getAnchorOffset() {
        return anchorOffset;
    }

    /**
     * The sheet no longer fits its content, so the anchor stop is kept for any content height.
     */
    public void setAnchorOffset(float anchorOffset) {
        this.anchorOffset = anchorOffset;
        setFitToContents(false);
        setHalfExpandedRatio(anchorOffset);
    }

    public AnchorSheetCallback getAnchorSheetCallback() {
        return anchorSheetCallback;
    }

    /**
     * Replaces the callback set before; null only removes it.
     */
    public void setAnchorSheetCallback(AnchorSheetCallback anchorSheetCallback) {
        if (this.anchorSheetCallback != null) {
            removeBottomSheetCallback(this.anchorSheetCallback);
        }
        this.anchorSheetCallback = anchorSheetCallback;
        if (anchorSheetCallback != null) {
            addBottomSheetCallback(anchorSheetCallback);
        }
    }

    /**
     * Told of every state change and of each slide step of the sheet.
     */
    public abstract static class AnchorSheetCallback extends BottomSheetCallback {
        @Override
        public abstract void onStateChanged(View bottomSheet, int newState);

        @Override
        public abstract void onSlide(View bottomSheet, float slideOffset);
    }
}
