/*
 * Binding for the view_open_channel_highlight_message_holder layout, giving typed access to its
 * views: a profile image, three text views, a status view from the Sendbird UI kit, and the
 * ConstraintLayout panel, guideline and barrier that position them. Every field is final and
 * non-null, and the protected constructor sets each one once when a concrete subclass passes in
 * the located views. Callers create an instance through an inflate overload or wrap an existing
 * view with bind. Overloads lacking a component argument delegate to the deprecated ones with
 * DataBindingUtil's default component.
 */
package com.dalsarel.triptraka.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalsarel.triptraka.R;
import com.sendbird.uikit.widgets.MyMessageStatusView;

public abstract class ViewOpenChannelHighlightMessageHolderBinding extends ViewDataBinding {
  /**
   * Barrier and Guideline are ConstraintLayout helpers that position other views without drawing
   * anything themselves.
   */
  @NonNull
  public final Barrier brBottom;

  @NonNull
  public final ConstraintLayout contentPanel;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final AppCompatImageView ivProfileView;

  @NonNull
  public final MyMessageStatusView ivStatus;

  @NonNull
  public final AppCompatTextView tvMessage;

  @NonNull
  public final AppCompatTextView tvNickname;

  @NonNull
  public final AppCompatTextView tvSentAt;

  /**
   * The three AppCompatTextView parameters share one type, so a call that swaps them still
   * compiles; tvMessage, tvNickname and tvSentAt are assigned strictly by position.
   */
  protected ViewOpenChannelHighlightMessageHolderBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Barrier brBottom, ConstraintLayout contentPanel, Guideline guideline,
      AppCompatImageView ivProfileView, MyMessageStatusView ivStatus,
      AppCompatTextView tvMessage, AppCompatTextView tvNickname, AppCompatTextView tvSentAt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.brBottom = brBottom;
    this.contentPanel = contentPanel;
    this.guideline = guideline;
    this.ivProfileView = ivProfileView;
    this.ivStatus = ivStatus;
    this.tvMessage = tvMessage;
    this.tvNickname = tvNickname;
    this.tvSentAt = tvSentAt;
  }

  @NonNull
  public static ViewOpenChannelHighlightMessageHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewOpenChannelHighlightMessageHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // attachToParent true adds the inflated root to parent immediately; with false, parent may
    // still supply layout parameters.
    return ViewDataBinding.<ViewOpenChannelHighlightMessageHolderBinding>inflateInternal(inflater, R.layout.view_open_channel_highlight_message_holder, parent, attachToParent, component);
  }

  @NonNull
  public static ViewOpenChannelHighlightMessageHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewOpenChannelHighlightMessageHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewOpenChannelHighlightMessageHolderBinding>inflateInternal(inflater, R.layout.view_open_channel_highlight_message_holder, null, false, component);
  }

  public static ViewOpenChannelHighlightMessageHolderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewOpenChannelHighlightMessageHolderBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ViewOpenChannelHighlightMessageHolderBinding)bind(component, view, R.layout.view_open_channel_highlight_message_holder);
  }
}
