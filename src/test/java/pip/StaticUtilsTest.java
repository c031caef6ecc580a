/*
 * Tests static game code without a running game: wrapping of page text, a touch on a choice menu,
 * key-list parsing and equipment bonuses. Before each test, midlet() sets empty application
 * properties and a new WuLin2MIDLet, so that GameState's class initialisation can run.
 * TextGraphics records each string drawn with its position and draws nothing. solid() builds a
 * PipImage in memory for the menu's drawing to use.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.image.PipImage;
import pip.playerdata.BaseData;
import pip.state.ChatListProcessor;
import pip.ui.Menu;

@RunWith(J2meTestRunner.class)
public class StaticUtilsTest {

	/** Keeps the strings drawn and their positions; draws nothing. */
	static class TextGraphics extends Graphics {
		/**
		 * Each entry is {string, x, y}, with x and y boxed as Integer.
		 */
		Vector texts = new Vector();

		public void drawString(String s, int x, int y, int anchor) {
			texts.addElement(new Object[] { s, x, y });
		}

		/**
		 * The drawing calls are empty so that menu drawing runs without a surface.
		 */
		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int x, int y, int anchor) {
		}
	}

	/**
	 * Writes a short 1, an int 0xffffffff and the frame count; then, for each frame, its width,
	 * its height, a long 0 and pairs of a count (at most 255) and a zero byte covering w*h, so
	 * 12×40 = 480 gives 255 and 225.
	 */
	static PipImage solid(int frames, int w, int h) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		out.writeShort(1);
		out.writeInt(0xffffffff);
		out.writeShort(frames);
		for (int f = 0; f < frames; f++) {
			out.writeShort(w);
			out.writeShort(h);
			out.writeLong(0);
			for (int left = w * h; left > 0; left -= 255) {
				out.writeByte(Math.min(255, left));
				out.writeByte(0);
			}
		}
		return new PipImage(new ByteArrayInputStream(b.toByteArray()));
	}

	@Before
	public void midlet() {
		// GameState's class initialisation reads the application properties
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		// Made after the properties are set.
		WuLin2MIDLet.instance = new WuLin2MIDLet();
	}

	@Test
	public void pageTextIsWrappedToTheCallersWidth() {
		TextGraphics g = new TextGraphics();
		String text = "江湖路远，侠客行。\n刀光剑影中谁与争锋";
		GameState.drawPageString(g, text, 20, 4, 0, 0, 0xffffff, 1, 0, 0);
		int width = GameState.CHAR_WIDTH * 4 + 1;
		String joined = "";
		for (int i = 0; i < g.texts.size(); i++) {
			String line = (String) ((Object[]) g.texts.elementAt(i))[0];
			// Each line drawn fits within four character widths plus one pixel.
			assertTrue(line, GameState.font.stringWidth(line) <= width);
			joined += line;
		}
		// each 9-character paragraph is wider than 4 characters: at least two lines each
		assertTrue(g.texts.size() >= 4);
		// The lines joined give the text without its newline, so wrapping neither drops nor adds a
		// character.
		assertEquals(text.replace("\n", ""), joined);
	}

	@Test
	public void touchedAnswerOfAChoiceMenuIsSelected() throws Exception {
		World.viewWidth = 240;
		World.viewHeight = 320;
		World.hw_map_uiImg = solid(80, 12, 40);
		World.ui1 = solid(11, 10, 10);
		Menu menu = new Menu("去不去？", new Object[] { "去", "不去" }, null, 0, 0, 0, (byte) 0, (byte) 0, 3, false, 0, 0);
		TextGraphics g = new TextGraphics();
		menu.draw(g);
		Object[] no = null;
		for (int i = 0; i < g.texts.size(); i++)
			if ("不去".equals(((Object[]) g.texts.elementAt(i))[0]))
				no = (Object[]) g.texts.elementAt(i);
		// The point is 2 pixels below the y at which "不去" was drawn, so the touch falls on that
		// answer.
		int x = (Integer) no[1], y = (Integer) no[2] + 2;
		StaticUtils.pointerPressed(x, y);
		StaticUtils.pointerReleased(x, y);
		// cycle handles the touch: the menu closes with answer 1 selected, and the pressed button
		// is reset to -1.
		menu.cycle();
		assertTrue(menu.isClosed() && menu.menuSelected);
		assertEquals(1, menu.getFocusIndex());
		assertEquals(-1, StaticUtils.getPressedButton());
	}

	@Test
	public void keyListWithAnEmptyPartKeepsIt() {
		// "x|%a*b&&c" gives three entries: {"a","b"}, then {""} for the empty part between "&&",
		// then one more.
		Vector keys = ChatListProcessor.getKeyArray("x|%a*b&&c");
		assertEquals(3, keys.size());
		assertArrayEquals(new String[] { "a", "b" }, (String[]) keys.elementAt(0));
		assertArrayEquals(new String[] { "" }, (String[]) keys.elementAt(1));
	}

	@Test
	public void wornOutOrTooHighEquipmentAddsNothing() {
		BaseData d = new BaseData();
		d.level = 10;
		// Each row is {durability, required level, prop id}, each adding 7. At level 10, the
		// worn-out item adds nothing to attribute 1, the usable one adds 7 to attribute 2, and the
		// one needing level 11 adds nothing to attribute 3.
		int[][] items = { { 0, 10, 1 }, { 5, 10, 2 }, { 5, 11, 3 } };
		for (int i = 0; i < items.length; i++) {
			GameItem it = new GameItem((byte) 3);
			it.currentDurability = (short) items[i][0];
			it.requiredLevel = (short) items[i][1];
			it.propIds = new byte[] { (byte) items[i][2] };
			it.propValues = new int[] { 7 };
			d.playerEquips[i] = it;
		}
		d.initEquipData(false);
		assertEquals(0, d.attrAddValue[1]);
		assertEquals(7, d.attrAddValue[2]);
		assertEquals(0, d.attrAddValue[3]);
	}
}
