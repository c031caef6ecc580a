package javax.microedition.lcdui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordetix.android.lcdui.Toolkit;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A screen of Items: the title, each Item's view and a row of Command buttons, in the layout
 * midpform inside a ScrollView. Back on a shown Form fires its "返回" command (GameActivity.onKeyDown).
 */
public class Form extends Displayable {

	private String title;
	private Vector items = new Vector();
	private View view;

	public Form(String title) {
		this.title = title;
	}

	/**
	 * Items appended after the first getView do not appear, since the view is built once.
	 */
	public int append(Item item) {
		items.addElement(item);
		return items.size() - 1;
	}

	public Item get(int itemNum) {
		return (Item) items.elementAt(itemNum);
	}

	protected View getView() {
		if (view == null) {
			Toolkit toolkit = MIDlet.DEFAULT_TOOLKIT;
			// midpform's root must be a LinearLayout; anything else throws ClassCastException
			// here.
			LinearLayout container = (LinearLayout) toolkit.inflate(toolkit
					.getResourceId("layout.midpform"));
			TextView titleView = new TextView(MIDlet.DEFAULT_ACTIVITY);
			titleView.setText(title);
			toolkit.setDefaultTypeface(titleView);
			container.addView(titleView);
			MIDlet midlet = MIDlet.DEFAULT_ACTIVITY.getMIDlet();
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.elementAt(i);
				// Each Item gets the midlet and container before its view is taken and added.
				item.init(midlet, container);
				container.addView(item.getView());
			}
			// Command buttons come last, below every item.
			container.addView(createCommandBar());
			ScrollView scroll = new ScrollView(MIDlet.DEFAULT_ACTIVITY);
			// A ScrollView holds one child, so the whole container goes in and scrolls as one.
			scroll.addView(container);
			view = scroll;
		}
		return view;
	}
}
