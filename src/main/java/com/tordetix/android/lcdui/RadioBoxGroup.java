/*
 * Implements a single-choice MIDP Choice as an Android RadioGroup under a title TextView. Elements
 * are the group's child RadioButtons, so positions and size come straight from the child list, and
 * the RadioGroup keeps at most one button checked. Selection is set through RadioGroup.check by
 * button id, which is why each button gets a distinct id from insertCount. The first button added
 * to an empty group is checked at once.
 */
package com.tordetix.android.lcdui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class RadioBoxGroup extends GroupItem {

	private RadioGroup RadioBoxList = new RadioGroup(MIDlet.DEFAULT_ACTIVITY);
	private LinearLayout view;

	private TextView titleView= new TextView(MIDlet.DEFAULT_ACTIVITY);

	private int fitPolicy;
	private MIDlet midlet;
	/** Buttons inserted so far; each new button takes it as its id, so no two share one. */
	private int insertCount;
	
	/**
	 * choiceType is ignored; the group is single-choice either way.
	 */
	public RadioBoxGroup(String title, int choiceType) {
		this(title);
	}

	public RadioBoxGroup(String title) {
		super(title);

		titleView.setText(title);
		MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(titleView);
		view = (LinearLayout) MIDlet.DEFAULT_TOOLKIT
				.inflate(MIDlet.DEFAULT_TOOLKIT
						.getResourceId("layout.linearlayout"));
		view.addView(titleView);
		view.addView(RadioBoxList);
	}

	public RadioBoxGroup(String title, String[] stringElements,
			Image[] imageElements) {
		this(title);

		for (int i = 0; i < stringElements.length; i++) {
			if (imageElements == null) {
				append(stringElements[i], null);
			} else {
				append(stringElements[i], imageElements[i]);
			}
		}
	}

	private RadioButton getRadioBox(int elementNum){
		// getChildAt returns null for a position out of range, so callers then fail with
		// NullPointerException.
		return (RadioButton) RadioBoxList.getChildAt(elementNum);
	}
	
	@Override
	public void delete(int elementNum) {
		
		// Buttons after the removed one shift down by one position; their ids stay as they were.
		RadioBoxList.removeViewAt(elementNum);
	}

	@Override
	public void deleteAll() {
		
		RadioBoxList.removeAllViews();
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
		
		return getRadioBox(elementNum).getText().toString();
	}

	@Override
	public int append(String stringPart, Image imagePart) {
		insert(RadioBoxList.getChildCount(), stringPart, imagePart);
		// E.g. with 2 buttons the new one goes in at position 2 and 3 - 1 = 2 is returned.
		return RadioBoxList.getChildCount()-1;
	}

	@Override
	public void insert(int elementNum, String stringPart, Image imagePart) {
		if (elementNum < 0 || elementNum > RadioBoxList.getChildCount()) {
			throw new IndexOutOfBoundsException();
		}
		if (stringPart == null) {
			throw new NullPointerException();
		}
		
		RadioButton radioBox=new RadioButton(MIDlet.DEFAULT_ACTIVITY);
		// 按钮的 id 即插入时的序号
		radioBox.setId(insertCount++);
		radioBox.setText(stringPart);
		RadioBoxList.addView(radioBox, elementNum, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(radioBox);
		// Checks the new button only when the group was empty before this insert, so a filled
		// group starts with a selection.
		if(RadioBoxList.getChildCount()==1){
			setSelectedIndex(0, true);
		}
	}

	@Override
	public boolean isSelected(int elementNum) {
		
		return getRadioBox(elementNum).isChecked();
	}

public int getSelectedIndex() {
		
		// The position of the checked button; -1 when nothing is checked.
		return RadioBoxList.indexOfChild(RadioBoxList.findViewById(RadioBoxList.getCheckedRadioButtonId()));
	}

	@Override
	public int getSelectedFlags(boolean[] selectedArray_return) {
		
		int count = 0;
		// The array is not checked; one shorter than size() throws ArrayIndexOutOfBoundsException,
		// and entries past size() are left as they were.
		for (int i = 0; i < size(); i++) {
			selectedArray_return[i] = isSelected(i);
			if (selectedArray_return[i]) count++;
		}
		return count;
	}

	@Override
	public void set(int elementNum, String stringPart, Image imagePart) {
		
		getRadioBox(elementNum).setText(stringPart);
	}

	@Override
	public void setFitPolicy(int fitPolicy) {
		this.fitPolicy=fitPolicy;
	}

	@Override
	public void setFont(int elementNum, Font font) {
		
	}

	@Override
	public void setSelectedIndex(int elementNum, boolean selected) {
		// A false flag does nothing, so a button cannot be unchecked through this method.
		if(selected)
			RadioBoxList.check(getRadioBox(elementNum).getId());
	}

	@Override
	public void setSelectedFlags(boolean[] selectedArray) {
		int selIndex=0;
		// E.g. flags [false, true, true] check position 1.
		for(int i=0;i<selectedArray.length;i++){
			if(selectedArray[i]){
				selIndex=i;
				break;
			}
		}
		// Checks the button at the first true flag, or the first button when no flag is true; a
		// flag past the last button checks nothing.
		if (selIndex < size())
			RadioBoxList.check(getRadioBox(selIndex).getId());
	}

	@Override
	public int size() {
		return RadioBoxList.getChildCount();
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

}
