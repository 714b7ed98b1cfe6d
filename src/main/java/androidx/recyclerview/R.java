package androidx.recyclerview;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int fastScrollEnabled = 2130903531;
		public static final int fastScrollHorizontalThumbDrawable = 2130903532;
		public static final int fastScrollHorizontalTrackDrawable = 2130903533;
		public static final int fastScrollVerticalThumbDrawable = 2130903534;
		public static final int fastScrollVerticalTrackDrawable = 2130903535;
		public static final int layoutManager = 2130903693;
		public static final int recyclerViewStyle = 2130904012;
		public static final int reverseLayout = 2130904018;
		public static final int spanCount = 2130904311;
		public static final int stackFromEnd = 2130904323;

		private attr() {
		}
	}

	public static final class dimen {
		public static final int fastscroll_default_thickness = 2131099821;
		public static final int fastscroll_margin = 2131099822;
		public static final int fastscroll_minimum_range = 2131099823;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099848;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131099849;
		public static final int item_touch_helper_swipe_escape_velocity = 2131099850;

		private dimen() {
		}
	}

	public static final class id {
		public static final int item_touch_helper_previous_elevation = 2131231280;

		private id() {
		}
	}

	public static final class styleable {
		public static final int[] RecyclerView;
		public static final int RecyclerView_android_clipToPadding = 1;
		public static final int RecyclerView_android_descendantFocusability = 2;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 3;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static final int RecyclerView_layoutManager = 8;
		public static final int RecyclerView_reverseLayout = 9;
		public static final int RecyclerView_spanCount = 10;
		public static final int RecyclerView_stackFromEnd = 11;

		static {
			RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903531, 2130903532, 2130903533, 2130903534,
					2130903535, 2130903693, 2130904018, 2130904311, 2130904323};
		}

		private styleable() {
		}
	}
}
