package com.tordetix.android.lcdui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * What the J2ME layer needs from the Android side: the UI thread, resource lookup, inflation,
 * the screen size and the default typeface. GameActivity implements it.
 */
public interface Toolkit {

	Handler getHandler();

	/** Runs the task on the UI thread: inline when already there, otherwise posted. */
	void invoke(Runnable runnable);

	/** Runs the task on the UI thread and returns when it has run. */
	void invokeAndWait(Runnable runnable);

	/** Resolves a dotted name such as "layout.midpform" to its resource id. */
	int getResourceId(String resourceName);

	/**
	 * 0 or less before layout; Displayable then falls back to the display size.
	 */
	int getScreenHeight();

	int getScreenWidth();

	/**
	 * resourceId as given by getResourceId, such as "layout.midpform".
	 */
	View inflate(int resourceId);

	void setDefaultTypeface(TextView textview);
}
