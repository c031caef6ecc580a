/*
 * Makes a Choice on a Form by handing every Choice call and the view lifecycle to a GroupItem
 * chosen at construction: a CheckBoxGroup for MULTIPLE, otherwise a RadioBoxGroup. The group is
 * built on the UI thread through invokeAndWait. The other methods call it on whatever thread they
 * are on.
 */
package javax.microedition.lcdui;

import android.view.View;
import android.view.ViewGroup;

import com.tordetix.android.lcdui.CheckBoxGroup;
import com.tordetix.android.lcdui.GroupItem;
import com.tordetix.android.lcdui.RadioBoxGroup;

import javax.microedition.midlet.MIDlet;

/**
 * A Choice on a Form: a RadioBoxGroup, or a CheckBoxGroup for MULTIPLE, does the work. The group's
 * views are built on the UI thread, since forms are made on game threads.
 */
public class ChoiceGroup extends Item implements Choice {

	/**
	 * Assigned by the constructor's UI-thread task; it is set before the constructor returns,
	 * since invokeAndWait returns only after the task has run.
	 */
	private GroupItem group;

	public ChoiceGroup(final String label, final int choiceType) {
		super(label);
		MIDlet.DEFAULT_TOOLKIT.invokeAndWait(new Runnable() {
			public void run() {
				// Only MULTIPLE selects check boxes; EXCLUSIVE and any other value go to
				// RadioBoxGroup, which is also given the type.
				group = choiceType == MULTIPLE ? (GroupItem) new CheckBoxGroup(label)
						: new RadioBoxGroup(label, choiceType);
			}
		});
	}

	/**
	 * Form.getView calls init with its container before adding getView's result, so the group is
	 * set up for that container first.
	 */
	public void init(MIDlet midlet, ViewGroup container) {
		group.init(midlet, container);
	}

	public void dispose() {
		group.dispose();
	}

	public View getView() {
		return group.getView();
	}

	public void delete(int elementNum) {
		group.delete(elementNum);
	}

	public void deleteAll() {
		group.deleteAll();
	}

	public int getFitPolicy() {
		return group.getFitPolicy();
	}

	public Font getFont(int elementNum) {
		return group.getFont(elementNum);
	}

	public Image getImage(int elementNum) {
		return group.getImage(elementNum);
	}

	public String getString(int elementNum) {
		return group.getString(elementNum);
	}

	public int append(String stringPart, Image imagePart) {
		return group.append(stringPart, imagePart);
	}

	public void insert(int elementNum, String stringPart, Image imagePart) {
		group.insert(elementNum, stringPart, imagePart);
	}

	public boolean isSelected(int elementNum) {
		return group.isSelected(elementNum);
	}

	public int getSelectedIndex() {
		return group.getSelectedIndex();
	}

	public int getSelectedFlags(boolean[] selectedArray_return) {
		return group.getSelectedFlags(selectedArray_return);
	}

	public void set(int elementNum, String stringPart, Image imagePart) {
		group.set(elementNum, stringPart, imagePart);
	}

	public void setFitPolicy(int fitPolicy) {
		group.setFitPolicy(fitPolicy);
	}

	public void setFont(int elementNum, Font font) {
		group.setFont(elementNum, font);
	}

	public void setSelectedIndex(int elementNum, boolean selected) {
		group.setSelectedIndex(elementNum, selected);
	}

	public void setSelectedFlags(boolean[] selectedArray) {
		group.setSelectedFlags(selectedArray);
	}

	public int size() {
		return group.size();
	}
}
