/*
 * Checks that MIDP screens set as current through Display on a Robolectric-run GameActivity turn
 * into Android dialogs and views, and that taps, typing and the back key on those views reach the
 * screen's CommandListener and its items' state. Before each test, startActivity creates the
 * activity, sets the MIDlet defaults, attaches a MIDlet and only then brings the activity to the
 * visible state. Tests walk the view tree with find to reach a widget, then act on it. The shared
 * recorder keeps the last command, the screen it came from and the first field's text. The last
 * two tests drive a ChoiceGroup on its own, with nothing displayed.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tordetix.android.GameActivity;

import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tordetix.android.J2meTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Alerts and Forms shown through Display on a running GameActivity. */
@RunWith(J2meTestRunner.class)
public class ScreensTest {

	/** A GameActivity as PipActivity sets it up (splash as default view), without pip. */
	public static class TestActivity extends GameActivity {
		protected void onCreate(android.os.Bundle b) {
			super.onCreate(b);
			// The splash layout becomes both defaultView and the content view, so content exists
			// before any screen is shown.
			defaultView = inflate(com.tordetix.android.baidu5.R.layout.splash);
			setContentView(defaultView);
		}
		protected boolean onKeyMenuDown() { return true; }
		protected boolean onKeyBackDown() { return true; }
		protected boolean onKeyVolumeDown() { return true; }
		protected boolean onKeyVolumeUp() { return true; }
		protected void activeStateChanged(boolean active) {}
		protected Class getLayoutClass() { return com.tordetix.android.baidu5.R.class; }
		public int getRoleX() { return 0; }
		public int getRoleY() { return 0; }
		/**
		 * Package-private so startActivity can hand the activity a MIDlet directly instead of
		 * loading one by class.
		 */
		void setMIDlet(MIDlet m) { midlet = m; }
	}

	/**
	 * Lifecycle methods are empty; the instance only gives Display.getDisplay a MIDlet to key on.
	 */
	static class TestMIDlet extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	private TestActivity activity;
	/**
	 * fired and firedOn stay null until a command fires; each new command overwrites them.
	 */
	private Command fired;
	private Displayable firedOn;
	private String typed;
	private CommandListener recorder = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			fired = c;
			firedOn = d;
			// The text is read at the moment the command fires, and item 0 of any Form is cast to
			// TextField, so a form whose first item is something else would throw here.
			if (d instanceof Form) {
				typed = ((TextField) ((Form) d).get(0)).getString();
			}
		}
	};

	@Before
	public void startActivity() {
		// Only create runs here, so the MIDlet defaults below are in place before start and
		// resume.
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).create();
		activity = controller.get();
		// What GameActivity.createMIDlet does before and after loading the MIDlet class.
		MIDlet.DEFAULT_ACTIVITY = activity;
		MIDlet.DEFAULT_TOOLKIT = activity;
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		activity.setMIDlet(new TestMIDlet());
		// The window must be visible for Alert dialogs to show and for findViewById to find the
		// content root.
		controller.start().resume().visible();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of type whose text equals text, or
	 * null if none matches; text is ignored when null, and when it is given, type must be a
	 * TextView subclass because of the cast.
	 */
	private static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private View screen() {
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void alertButtonFiresItsCommandOverTheCurrentScreen() {
		Alert alert = new Alert("提示", "确定要退出游戏吗？", null, AlertType.INFO);
		alert.setCommandListener(recorder);
		Command ok = new Command("确认", 6, 0);
		alert.addCommand(ok);
		alert.addCommand(new Command("取消", 2, 0));
		Display.getDisplay(activity.getMIDlet()).setCurrent(alert);

		// The dialog the Alert opened is the last one shown, so no lookup by title is needed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Clicking the button labelled 确认 must fire ok on the alert, dismiss the dialog and leave
		// curDisplay on something other than an Alert.
		find(dialog.getWindow().getDecorView(), TextView.class, "确认").performClick();
		assertSame(ok, fired);
		assertSame(alert, firedOn);
		assertFalse(dialog.isShowing());
		assertFalse(activity.curDisplay instanceof Alert);
	}

	@Test
	public void backOnShownFormFiresItsReturnCommand() {
		Form form = new Form("发起聊天");
		form.append(new TextField("内容:(少于30字)", null, 200, TextField.ANY));
		form.addCommand(new Command("发送", 5, 0));
		form.addCommand(new Command("返回", 1, 0));
		form.setCommandListener(recorder);
		Display.getDisplay(activity.getMIDlet()).setCurrent(form);

		((EditText) find(screen(), EditText.class, null)).setText("你好");
		// With 发送 and 返回 both on the form, the back key is expected to fire 返回; the text typed
		// into the EditText must reach TextField.getString before the listener reads it.
		activity.sendBackKeyDown();
		assertEquals("返回", fired.getLabel());
		assertSame(form, firedOn);
		assertEquals("你好", typed);
	}

	@Test
	public void choicesMadeOnFormAreReadBack() {
		Form form = new Form("频道");
		ChoiceGroup channel = new ChoiceGroup("频道", ChoiceGroup.EXCLUSIVE);
		channel.append("地区", null);
		channel.append("门派", null);
		channel.append("帮派", null);
		ChoiceGroup options = new ChoiceGroup("选项", Choice.MULTIPLE);
		options.append("音乐", null);
		options.append("音效", null);
		form.append(channel);
		form.append(options);
		Display.getDisplay(activity.getMIDlet()).setCurrent(form);

		// The EXCLUSIVE group is shown as radio buttons; clicking 帮派 selects index 2.
		find(screen(), RadioButton.class, "帮派").performClick();
		// The MULTIPLE group is shown as a ListView whose adapter items are CheckBoxes; item 1 is
		// 音效.
		ListView list = (ListView) find(screen(), ListView.class, null);
		((CheckBox) list.getAdapter().getItem(1)).performClick();

		boolean[] flags = new boolean[3];
		assertEquals(2, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		// getSelectedFlags returns how many entries are selected and fills the array, whose length
		// matches the group's three entries.
		assertEquals(1, channel.getSelectedFlags(flags));
		assertArrayEquals(new boolean[] { false, false, true }, flags);
		assertTrue(options.isSelected(1));
		assertEquals(1, options.getSelectedFlags(new boolean[2]));
	}

	@Test
	public void exclusiveChoiceFollowsPositionsAfterInsertAndDelete() {
		ChoiceGroup channel = new ChoiceGroup("频道", ChoiceGroup.EXCLUSIVE);
		channel.append("地区", null);
		channel.append("门派", null);
		channel.append("帮派", null);
		// Inserting at 0 shifts the entries to 世界, 地区, 门派, 帮派.
		channel.insert(0, "世界", null);
		channel.setSelectedIndex(0, true);
		assertEquals(0, channel.getSelectedIndex());
		// Flag 3 points at 帮派, the last of the four entries.
		channel.setSelectedFlags(new boolean[] { false, false, false, true });
		assertTrue(channel.isSelected(3));
		channel.delete(0);
		channel.delete(0);
		// After two deletes at 0 the list is 门派, 帮派; the append makes 小队 index 2, which is then
		// selected.
		channel.append("小队", null);
		channel.setSelectedIndex(2, true);
		assertTrue(channel.isSelected(2));
	}

	@Test
	public void multipleChoiceTakesEveryFlag() {
		ChoiceGroup options = new ChoiceGroup("选项", Choice.MULTIPLE);
		options.append("音乐", null);
		options.append("音效", null);
		// In a MULTIPLE group every flag counts, so two trues give a count of 2.
		options.setSelectedFlags(new boolean[] { true, true });
		assertEquals(2, options.getSelectedFlags(new boolean[2]));
		options.setSelectedFlags(new boolean[] { false, false });
		// With no flag set, getSelectedIndex reports -1.
		assertEquals(-1, options.getSelectedIndex());
	}
}
