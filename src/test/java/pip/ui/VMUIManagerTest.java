package pip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordetix.android.J2meTestRunner;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.GameHost;
import pip.GameState;

/** The UI stack's rules that scripts and GameState's drawing rest on. */
@RunWith(J2meTestRunner.class)
public class VMUIManagerTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void aCachedUIIsInsertedOnce() throws Exception {
		GameHost.withoutGame();
		VMUIManager.loadUI("ui_mainmenu2", true);
		VMUIManager.getUI("ui_mainmenu2").close();
		VMUIManager.cycle();
		VMUIManager.insertUI("ui_mainmenu2", null);
		VMUIManager.getUI("ui_mainmenu2").close();
		VMUIManager.cycle();
		assertFalse(VMUIManager.hasUI());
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
		GameState.drawRGBRect(g, 0xff0000, 30, 5, 10, 8, true);
		assertEquals(3, columns.size());
		assertEquals(30, ((int[]) columns.elementAt(0))[0]);
		assertEquals(38, ((int[]) columns.elementAt(2))[0]);
		assertEquals(2, ((int[]) columns.elementAt(2))[1]);
	}
}
