/*
 * Implements a multiple-choice MIDP Choice as an Android layout holding a title TextView above a
 * ListView. Each element is a CheckBox kept in the list's adapter, and that widget's checked state
 * is the element's selection, so selection queries read the widgets directly. numOfItems counts
 * elements alongside the adapter; insert, delete and deleteAll update both and notify the list.
 * Images and fonts are accepted but not stored.
 */
package com.tordetix.android.lcdui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CheckBoxGroup extends GroupItem {

	private int fitPolicy;

	/**
	 * Kept equal to the adapter's count; insert checks its index against it, so elementNum ==
	 * numOfItems appends.
	 */
	private int numOfItems = 0;
	private int highlightedItemIndex = -1;

	private ListView listView = new ListView(MIDlet.DEFAULT_ACTIVITY);
	private ArrayAdapter<CheckBox> checkBoxAdpt = new ArrayAdapter<CheckBox>(
			MIDlet.DEFAULT_ACTIVITY, MIDlet.DEFAULT_TOOLKIT
					.getResourceId("layout.textviewcontent")) {
		// Returns the stored CheckBox itself and ignores convertView, so each row is the same
		// widget that holds the checked state and the layout resource passed above is never
		// inflated for rows.
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			return getItem(position);
		}

	};
	private LinearLayout view;
	private TextView titleView;

	private MIDlet midlet;

	public CheckBoxGroup(String title) {
		super(title);

		listView.setAdapter(checkBoxAdpt);
		titleView = new TextView(MIDlet.DEFAULT_ACTIVITY);
		MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(titleView);
		view = (LinearLayout) MIDlet.DEFAULT_TOOLKIT
				.inflate(MIDlet.DEFAULT_TOOLKIT
						.getResourceId("layout.linearlayout"));

		titleView.setText(title);
		view.addView(titleView);
		view.addView(listView);
	}

	public CheckBoxGroup(String title, String[] stringElements,
			Image[] imageElements) {
		this(title);

		// When imageElements is given it must be at least as long as stringElements; insert
		// ignores each image anyway.
		for (int i = 0; i < stringElements.length; i++) {
			if (imageElements == null) {
				append(stringElements[i], null);
			} else {
				append(stringElements[i], imageElements[i]);
			}
		}
	}

	@Override
	public void delete(int elementNum) {
		// Removes by object rather than index; a bad index fails in getItem before anything
		// changes.
		checkBoxAdpt.remove(checkBoxAdpt.getItem(elementNum));
		numOfItems--;

		checkBoxAdpt.notifyDataSetChanged();
	}

	@Override
	public void deleteAll() {
		numOfItems = 0;
		highlightedItemIndex = -1;

		checkBoxAdpt.clear();

		checkBoxAdpt.notifyDataSetChanged();
	}

	@Override
	public void dispose() {
	}

	@Override
	public int getFitPolicy() {
		return fitPolicy;
	}

	@Override
	public Font getFont(int elementNum) {
		return null;
	}

	@Override
	public Image getImage(int elementNum) {
		return null;
	}

	@Override
	public String getString(int elementNum) {
		return checkBoxAdpt.getItem(elementNum).getText().toString();
	}

	@Override
	public int append(String stringPart, Image imagePart) {
		// Inserts after the last element and returns its index; e.g. with 2 elements it inserts at
		// 2 and returns 3 - 1 = 2.
		insert(numOfItems, stringPart, imagePart);

		return numOfItems - 1;
	}

	@Override
	public void insert(int elementNum, String stringPart, Image imagePart) {
		if (elementNum < 0 || elementNum > numOfItems) {
			throw new IndexOutOfBoundsException();
		}
		if (stringPart == null) {
			throw new NullPointerException();
		}

		CheckBox checkBox = new CheckBox(MIDlet.DEFAULT_ACTIVITY);
		checkBox.setText(stringPart);
		checkBoxAdpt.insert(checkBox, elementNum);

		numOfItems++;
		checkBoxAdpt.notifyDataSetChanged();
	}

	@Override
	public boolean isSelected(int elementNum) {

		return checkBoxAdpt.getItem(elementNum).isChecked();
	}

	@Override
	public int getSelectedFlags(boolean[] selectedArray_return) {
		if (selectedArray_return == null) {
			throw new NullPointerException();
		}

		// A longer array is allowed and its entries past the last element are set to false; e.g. 3
		// elements with 0 and 2 checked and a 5-slot array give [true, false, true, false, false]
		// and return 2.
		if (selectedArray_return.length < numOfItems) {
			throw new IllegalArgumentException();
		}

		int selectedItemsCount = 0;
		for (int i = 0; i < selectedArray_return.length; i++) {
			selectedArray_return[i] = (i < numOfItems) ? checkBoxAdpt
					.getItem(i).isChecked() : false;
			if (selectedArray_return[i]) {
				selectedItemsCount++;
			}
		}

		return selectedItemsCount;
	}

	@Override
	public void set(int elementNum, String stringPart, Image imagePart) {

		checkBoxAdpt.getItem(elementNum).setText(stringPart);

	}

	@Override
	public void setFitPolicy(int fitPolicy) {
		this.fitPolicy = fitPolicy;
	}

	@Override
	public void setFont(int elementNum, Font font) {
	}

	@Override
	public void setSelectedIndex(int elementNum, boolean selected) {
		checkBoxAdpt.getItem(elementNum).setChecked(selected);
	}

	// 按标记设置每一项的选中状态
	@Override
	public void setSelectedFlags(boolean[] selectedArray) {
		if (selectedArray == null) {
			throw new NullPointerException();
		}

		if (selectedArray.length < numOfItems) {
			throw new IllegalArgumentException();
		}

		if (numOfItems == 0) {
			return;
		}

		// Each item takes its own flag; the extra entries of a longer array are ignored.
		for (int i = 0; i < numOfItems; i++) {
			setSelectedIndex(i, selectedArray[i]);
		}
	}

	@Override
	public int size() {

		return checkBoxAdpt.getCount();
	}

	public View getView() {
		return view;
	}

	@Override
	public void init(MIDlet midlet, ViewGroup container) {
		this.midlet = midlet;
		midlet.getActivity();
		Toolkit toolkit = midlet.getToolkit();
		LinearLayout layout = (LinearLayout) toolkit.inflate(toolkit
				.getResourceId("layout.midpform"));

	}

	@Override
	public int getSelectedIndex() {
		// Returns the first checked element, or -1 when none is, even though several may be
		// checked at once.
		for (int i = 0; i < numOfItems; i++) {
			if (checkBoxAdpt.getItem(i).isChecked())
				return i;
		}
		return -1;
	}
}
