/*
 * Binding for the activity_open_channel_main layout that exposes its toolbar, border view, tab
 * strip, description text and view pager as non-null final fields. Callers get an instance either
 * by inflating the layout through an inflate overload or by wrapping an already inflated view with
 * bind. Each overload without a component argument forwards to its deprecated twin with
 * DataBindingUtil's default component. Both paths therefore end in ViewDataBinding's
 * inflateInternal or bind, called with this layout's id.
 */
package com.dalsarel.triptraka.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.dalsarel.triptraka.R;
import com.google.android.material.tabs.TabLayout;

public abstract class ActivityOpenChannelMainBinding extends ViewDataBinding {
  @NonNull
  public final View tbBorder;

  @NonNull
  public final Toolbar tbMain;

  @NonNull
  public final TabLayout tlMain;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final ViewPager vpMain;

  /**
   * The class is abstract, so a concrete subclass supplies each located view here;
   * _localFieldCount is passed on to ViewDataBinding unchanged.
   */
  protected ActivityOpenChannelMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View tbBorder, Toolbar tbMain, TabLayout tlMain, TextView tvDescription, ViewPager vpMain) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tbBorder = tbBorder;
    this.tbMain = tbMain;
    this.tlMain = tlMain;
    this.tvDescription = tvDescription;
    this.vpMain = vpMain;
  }

  @NonNull
  public static ActivityOpenChannelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityOpenChannelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // attachToParent decides whether the inflated root is added to parent; parent may be null.
    return ViewDataBinding.<ActivityOpenChannelMainBinding>inflateInternal(inflater, R.layout.activity_open_channel_main, parent, attachToParent, component);
  }

  @NonNull
  public static ActivityOpenChannelMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityOpenChannelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so no parent layout parameters are applied to the
    // root.
    return ViewDataBinding.<ActivityOpenChannelMainBinding>inflateInternal(inflater, R.layout.activity_open_channel_main, null, false, component);
  }

  public static ActivityOpenChannelMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityOpenChannelMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityOpenChannelMainBinding)bind(component, view, R.layout.activity_open_channel_main);
  }
}
