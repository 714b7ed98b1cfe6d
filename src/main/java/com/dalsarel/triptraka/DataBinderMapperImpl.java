/*
 * Connects three layout resources to their binding classes. getDataBinder first turns the layout
 * resource id into a local number from 1 to 3. It then checks that the root view's tag is the
 * expected "layout/..._0" string and builds the matching binding. getLayoutId goes the other way,
 * from tag to resource id. convertBrIdToString turns BR numbers back into names, and
 * collectDependencies returns two more mappers built fresh on each call.
 */
package com.dalsarel.triptraka;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalsarel.triptraka.databinding.ActivityOpenChannelMainBindingImpl;
import com.dalsarel.triptraka.databinding.ViewCustomMenuTextButtonBindingImpl;
import com.dalsarel.triptraka.databinding.ViewOpenChannelHighlightMessageHolderBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
	/**
	 * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
	 * the layout is not one of these three.
	 */
	private static final int LAYOUT_ACTIVITYOPENCHANNELMAIN = 1;
	private static final int LAYOUT_VIEWCUSTOMMENUTEXTBUTTON = 2;
	private static final int LAYOUT_VIEWOPENCHANNELHIGHLIGHTMESSAGEHOLDER = 3;
	private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP =
			new SparseIntArray(3);

	static {
		INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_open_channel_main, 1);
		INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_custom_menu_text_button, 2);
		INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_open_channel_highlight_message_holder, 3);
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
		// For an unknown layoutId this is 0, so the method skips every check and returns null.
		int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = view.getTag();
			// A root view without a tag cannot be matched to a layout variant, so this throws
			// instead of returning null.
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			}
			switch (localizedLayoutId) {
			case LAYOUT_ACTIVITYOPENCHANNELMAIN: {
				// Only the _0 tag is accepted. A view tagged "layout/activity_open_channel_main_0"
				// gets ActivityOpenChannelMainBindingImpl; any other tag throws.
				if ("layout/activity_open_channel_main_0".equals(tag)) {
					return new ActivityOpenChannelMainBindingImpl(component, view);
				}
				throw new IllegalArgumentException("The tag for activity_open_channel_main is invalid. Received: " + tag);
			}
			case LAYOUT_VIEWCUSTOMMENUTEXTBUTTON: {
				if ("layout/view_custom_menu_text_button_0".equals(tag)) {
					return new ViewCustomMenuTextButtonBindingImpl(component, view);
				}
				throw new IllegalArgumentException("The tag for view_custom_menu_text_button is invalid. Received: " + tag);
			}
			case LAYOUT_VIEWOPENCHANNELHIGHLIGHTMESSAGEHOLDER: {
				if ("layout/view_open_channel_highlight_message_holder_0".equals(tag)) {
					return new ViewOpenChannelHighlightMessageHolderBindingImpl(component, view);
				}
				throw new IllegalArgumentException("The tag for view_open_channel_highlight_message_holder is invalid. Received: " + tag);
			}
			}
		}
		// Null tells the caller that this mapper has no binding for layoutId.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
		// A null or empty array has no first view whose tag could be read.
		if(views == null || views.length == 0) {
			return null;
		}
		int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
		// For a known layout only the tag check runs, so every path here ends in null or an
		// exception.
		if (localizedLayoutId > 0) {
			final Object tag = views[0].getTag();
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			}
		}
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		// A null tag gives 0, the same result as an unknown tag.
		if (tag == null) {
			return 0;
		}
		final Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
		// Unboxes to the layout resource id, or gives 0 when the tag is not one of the three keys.
		return tmpVal == null ? 0 : tmpVal;
	}

	@Override
	public String convertBrIdToString(int localId) {
		// SparseArray.get returns null for any number outside 0 to 12.
		final String tmpVal = InnerBrLookup.sKeys.get(localId);
		return tmpVal;
	}

	@Override
	public List<DataBinderMapper> collectDependencies() {
		// The capacity of 2 matches the two mappers added below.
		ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		result.add(new com.sendbird.uikit.DataBinderMapperImpl());
		return result;
	}

	private static class InnerBrLookup {
		static final SparseArray<String> sKeys = new SparseArray<String>(13);

		static {
			sKeys.put(0, "_all");
			sKeys.put(1, "channel");
			sKeys.put(2, "emoji");
			sKeys.put(3, "enabled");
			sKeys.put(4, "highlightInfo");
			sKeys.put(5, "message");
			sKeys.put(6, "messageGroupType");
			sKeys.put(7, "messageList");
			sKeys.put(8, "reaction");
			sKeys.put(9, "selected");
			sKeys.put(10, "user");
			sKeys.put(11, "userInfo");
			sKeys.put(12, "vm");
		}
	}

	/**
	 * Its keys are the same tag strings that getDataBinder checks, so getLayoutId and
	 * getDataBinder accept the same tags.
	 */
	private static class InnerLayoutIdLookup {
		static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

		static {
			sKeys.put("layout/activity_open_channel_main_0", R.layout.activity_open_channel_main);
			sKeys.put("layout/view_custom_menu_text_button_0", R.layout.view_custom_menu_text_button);
			sKeys.put("layout/view_open_channel_highlight_message_holder_0", R.layout.view_open_channel_highlight_message_holder);
		}
	}
}
