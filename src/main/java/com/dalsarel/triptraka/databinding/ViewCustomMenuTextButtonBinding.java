/*
 * Binding for the view_custom_menu_text_button layout, whose only exposed view is the TextView in
 * text. Instances come from the inflate overloads, which build the layout, or from bind, which
 * wraps a view already inflated from it. Overloads without a component argument pass
 * DataBindingUtil's default component to their deprecated counterparts, which do the work through
 * ViewDataBinding.
 */
package com.dalsarel.triptraka.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalsarel.triptraka.R;

public abstract class ViewCustomMenuTextButtonBinding extends ViewDataBinding {
  @NonNull
  public final TextView text;

  /**
   * Concrete subclasses pass in the TextView found in the layout, and the final field is never
   * reassigned after this.
   */
  protected ViewCustomMenuTextButtonBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.text = text;
  }

  @NonNull
  public static ViewCustomMenuTextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewCustomMenuTextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ViewCustomMenuTextButtonBinding>inflateInternal(inflater, R.layout.view_custom_menu_text_button, parent, attachToParent, component);
  }

  @NonNull
  public static ViewCustomMenuTextButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewCustomMenuTextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the attaching variant with a null parent and attachToParent false.
    return ViewDataBinding.<ViewCustomMenuTextButtonBinding>inflateInternal(inflater, R.layout.view_custom_menu_text_button, null, false, component);
  }

  public static ViewCustomMenuTextButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewCustomMenuTextButtonBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from this layout.
    return (ViewCustomMenuTextButtonBinding)bind(component, view, R.layout.view_custom_menu_text_button);
  }
}
