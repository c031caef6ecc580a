/*
 * Exercises the static VMUIManager stack, MessageBox, Menu and GameState.drawRGBRect without a
 * running game. Keys are fed by setting World.keyFlag to 3L << (2 * k), two bits for key k, before
 * a cycle call. end calls GameHost.endGame after each test.
 */
package pip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.J2meTestRunner;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.GameHost;
import pip.GameState;
import pip.World;

/** The UI stack's rules, its menu and its message box, that scripts and GameState's drawing rest on. */
@RunWith(J2meTestRunner.class)
public class VMUIManagerTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void aCachedUIIsInsertedOnce() throws Exception {
		GameHost.withoutGame();
		// The cached UI is closed and removed by cycle, then inserted again; a second copy would
		// survive the second close and make hasUI true.
		VMUIManager.loadUI("ui_mainmenu2", true);
		VMUIManager.getUI("ui_mainmenu2").close();
		VMUIManager.cycle();
		VMUIManager.insertUI("ui_mainmenu2", null);
		VMUIManager.getUI("ui_mainmenu2").close();
		VMUIManager.cycle();
		assertFalse(VMUIManager.hasUI());
	}

	@Test
	public void messageNulledByTheLoaderMeanwhileIsLeft() throws Exception {
		GameHost.withoutGame();
		VMUIManager.message = new MessageBox("正在加载，请稍候...") {
			public void cycle() {
				VMUIManager.message = null; // the loader thread ends between the check and the use
			}
		};
		// Passes if cycle does not fail when the message it read becomes null during that
		// message's own cycle.
		VMUIManager.cycle();
		assertNull(VMUIManager.message);
	}

	@Test
	public void pagingKeyPagesAClosableMessageAndClosesItOnTheLastPage() throws Exception {
		GameHost.withoutGame();
		World.viewWidth = 240;
		World.viewHeight = 320;
		String text = "第0行";
		for (int i = 1; i < 60; i++)
			text += "\n第" + i + "行";
		MessageBox box = new MessageBox(text);
		box.setCloseOnAnyKey();
		// Key 9 is pressed; sixty lines at 240x320 need more than one page, so the first press
		// only turns the page.
		World.keyFlag = 3L << (2 * 9);
		box.cycle();
		assertFalse(box.isClosed());
		// Up to 60 more presses; the box closes on the press made while the last page is shown.
		for (int i = 0; i < 60 && !box.isClosed(); i++) {
			World.keyFlag = 3L << (2 * 9);
			box.cycle();
		}
		assertTrue(box.isClosed());
	}

	@Test
	public void hotKeyBelowTheFirstShownDigitSelectsNothing() throws Exception {
		GameHost.withoutGame();
		// hotStart 1: the rows show the digits 2 and 3
		Menu menu = new Menu("菜单", new String[] { "甲", "乙" }, null, -1, -1, 0, (byte) 1, (byte) 1, 1, true, 1, 0);
		// With hotStart 1, digit 1 matches no row and the menu stays open; digit 2 (key 13)
		// selects row 0.
		World.keyFlag = 3L << (2 * 12); // 1
		menu.cycle();
		assertFalse(menu.isClosed());
		World.keyFlag = 3L << (2 * 13); // 2
		menu.cycle();
		assertTrue(menu.menuSelected);
		assertEquals(0, menu.getFocusIndex());
	}

	@Test
	public void gradientColumnsStartAtTheRectangle() throws Exception {
		GameHost.withoutGame();
		final Vector columns = new Vector();
		Graphics g = new Graphics() {
			public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
				columns.addElement(new int[] { x, w });
			}
		};
		// Rectangle at x 30, 10 wide and 8 high: three drawRGB columns, the first at 30 and the
		// last at 38 and 2 wide, ending at 39.
		GameState.drawRGBRect(g, 0xff0000, 30, 5, 10, 8, true);
		assertEquals(3, columns.size());
		assertEquals(30, ((int[]) columns.elementAt(0))[0]);
		assertEquals(38, ((int[]) columns.elementAt(2))[0]);
		assertEquals(2, ((int[]) columns.elementAt(2))[1]);
	}
}
