/*
 * Gives each bindable property name a small integer id from 0 to 12; InnerBrLookup in
 * DataBinderMapperImpl maps these same numbers back to the names.
 */
package com.dalsarel.triptraka;

public class BR {
	public static final int _all;
	public static final int channel = 1;
	public static final int emoji = 2;
	public static final int enabled = 3;
	public static final int highlightInfo = 4;
	public static final int message = 5;
	public static final int messageGroupType = 6;
	public static final int messageList = 7;
	public static final int reaction = 8;
	public static final int selected = 9;
	public static final int user = 10;
	public static final int userInfo = 11;
	public static final int vm = 12;

	static {
		_all = 0;
	}
}
