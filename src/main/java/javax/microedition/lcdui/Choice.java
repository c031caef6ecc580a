package javax.microedition.lcdui;

/** A list of string elements of which one (EXCLUSIVE) or several (MULTIPLE) can be selected. */
public interface Choice {

	/**
	 * MIDP values; ChoiceGroup gives MULTIPLE check boxes and every other type radio buttons.
	 */
	int EXCLUSIVE = 1;
	int MULTIPLE = 2;

	void delete(int elementNum);

	void deleteAll();

	int getFitPolicy();

	Font getFont(int elementNum);

	Image getImage(int elementNum);

	String getString(int elementNum);

	int append(String stringPart, Image imagePart);

	void insert(int elementNum, String stringPart, Image imagePart);

	boolean isSelected(int elementNum);

	/**
	 * -1 when nothing is selected.
	 */
	int getSelectedIndex();

	/** Fills the array with each element's selection and returns the number selected. */
	int getSelectedFlags(boolean[] selectedArray_return);

	void set(int elementNum, String stringPart, Image imagePart);

	void setFitPolicy(int fitPolicy);

	void setFont(int elementNum, Font font);

	void setSelectedIndex(int elementNum, boolean selected);

	/**
	 * One flag per element, at least size() entries.
	 */
	void setSelectedFlags(boolean[] selectedArray);

	int size();
}
