package pip;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.browser.Utilities;

import pip.image.PipImage;
import pip.io.UWAPConnection;

/**
 * Static helpers of the game: int packing for the RMS indexes, text wrapping, the shared drawing
 * pieces (message box, choice box, boards, number glyphs), the touch buttons of the current
 * frame, texture registration and closing the connection.
 *
 * Touch buttons: the drawing code calls beginButtonSetting() and addButton(id, rect) each frame;
 * World hands the pointer in with pointerPressed/pointerDragged/pointerReleased (the coordinates
 * the buttons were added in). getDragOverButton() is the button under a pointer that is down,
 * getPressedButton() the button a pointer was released on, reported once.
 */
public class StaticUtils {
	private static Vector buttons = new Vector();
	private static boolean pointerDown;
	private static int pointerX, pointerY;
	private static int pressedButton = -1;

	public static int getInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	public static void setInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/** Uploads img's frames to the GL texture pool under name (no-op outside GL mode). */
	public static void registerTexture(String pool, String name, PipImage img) {
		if (img != null)
			img.register(pool, name);
	}

	public static void unregisterTexture(String pool, PipImage img) {
		if (img != null)
			img.unregister(pool);
	}

	/** Closes the game connection and detaches the asynchronous request thread from it. */
	public static void closeConnection() {
		UWAPConnection c = GameState.connection;
		GameState.connection = null;
		if (c != null)
			c.close();
		ASyncRequestThread.init(null);
	}

	/** Wraps text to lines no wider than width pixels; '\n' breaks a line. */
	public static String[] formatText(String text, int width, Font font) {
		Vector lines = new Vector();
		if (text == null)
			text = "";
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.stringWidth(text.substring(start, i + 1)) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		lines.addElement(text.substring(start));
		String[] ret = new String[lines.size()];
		lines.copyInto(ret);
		return ret;
	}

	public static String[] splitString(String text, int width, Font font) {
		return formatText(text, width, font);
	}

	/** Splits at every sep; an empty string gives one empty part. */
	public static String[] splitString(String text, char sep) {
		String[] ret = Utilities.stringTokenize(text, sep);
		return ret == null ? new String[] { "" } : ret;
	}

	/** "1金23银45铜" for 12345 (100 copper to the silver, 100 silver to the gold). */
	public static String getMoneyString(int money) {
		String s = "";
		if (money < 0) {
			s = "-";
			money = -money;
		}
		if (money >= 10000)
			s += money / 10000 + "金";
		if (money % 10000 >= 100)
			s += money / 100 % 100 + "银";
		if (money % 100 != 0 || money == 0)
			s += money % 100 + "铜";
		return s;
	}

	public static Vector comVector(Vector a, Vector b) {
		if (a == null)
			return b;
		if (b != null)
			for (int i = 0; i < b.size(); i++)
				a.addElement(b.elementAt(i));
		return a;
	}

	/** Career 0 is the strongest in body, 2 the strongest in mind. */
	public static int calculateMaxHp(byte career, int vit, int agi, int str, int intel, int spi, short level) {
		int perLevel = career == 0 ? 12 : career == 1 ? 10 : 8;
		return 50 + level * perLevel + vit * 8 + str * 2 + agi;
	}

	public static int calculateMaxMp(byte career, int vit, int agi, int str, int intel, int spi, short level) {
		int perLevel = career == 2 ? 10 : career == 1 ? 6 : 4;
		return 30 + level * perLevel + intel * 6 + spi * 4;
	}

	/** An item counts while it is a real item, not worn out, and its level is reached. */
	public static boolean checkEquip(short level, GameItem item) {
		return item != null && item.type != -1 && item.currentDurability > 0 && level >= item.requiredLevel;
	}

	/** No item member names a career, so the career takes no part in the check. */
	public static boolean checkEquip(byte career, short level, GameItem item) {
		return checkEquip(level, item);
	}

	public static void beginButtonSetting() {
		buttons.removeAllElements();
	}

	public static void addButton(int id, int x, int y, int w, int h) {
		buttons.addElement(new int[] { id, x, y, w, h });
	}

	/** The last added button containing (x, y), since it was drawn on top; -1 if none. */
	private static int findButton(int x, int y) {
		synchronized (buttons) {
			for (int i = buttons.size() - 1; i >= 0; i--) {
				int[] b = (int[]) buttons.elementAt(i);
				if (x >= b[1] && y >= b[2] && x < b[1] + b[3] && y < b[2] + b[4])
					return b[0];
			}
		}
		return -1;
	}

	public static synchronized void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerX = x;
		pointerY = y;
	}

	public static synchronized void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	public static synchronized void pointerReleased(int x, int y) {
		pointerDown = false;
		pressedButton = findButton(x, y);
	}

	public static synchronized int getDragOverButton() {
		return pointerDown ? findButton(pointerX, pointerY) : -1;
	}

	public static synchronized int getPressedButton() {
		int b = pressedButton;
		pressedButton = -1;
		return b;
	}

	/**
	 * A framed box with lines of text, centred when x and y are -1; btnType bit 1 / bit 2 show the
	 * left / right soft-key signs. The two middle arguments are null at every call.
	 */
	public static void drawMsgTip(Graphics g, int x, int y, String[] lines, Object unused1, Object unused2, int btnType) {
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, GameState.font.stringWidth(lines[i]));
		w += 20;
		int h = lines.length * GameState.LINE_HEIGHT + 20;
		if (x == -1)
			x = (World.viewWidth - w) / 2;
		if (y == -1)
			y = (World.viewHeight - h) / 2;
		GameState.drawEdge(g, 0, x, y, w, h, true, GameState.EDGE_COLOR[4], GameState.EDGEMODE_THIRD);
		g.setFont(GameState.font);
		drawMixedText(g, lines, x + 10, y + 10, 0xffffff, false);
		drawBottomSign(g, (btnType & GameState.BUTTON_LEFT) != 0, (btnType & GameState.BUTTON_RIGHT) != 0);
	}

	/** Lines one LINE_HEIGHT apart from (x, y), left-aligned or centred on x. */
	public static void drawMixedText(Graphics g, String[] lines, int x, int y, int color, boolean center) {
		g.setColor(color);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], x, y + i * GameState.LINE_HEIGHT + (GameState.LINE_HEIGHT - GameState.CHAR_HEIGHT) / 2,
					Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));
	}

	/** Digits from World.ui_number frames 0-9, '+' 10, '-' 11; other characters as text. */
	public static void drawAttrNum(String str, Graphics g, int x, int y, int anchor) {
		PipImage img = World.ui_number;
		int w = 0, h = img.getHeight(0);
		for (int i = 0; i < str.length(); i++) {
			int f = numFrame(str.charAt(i));
			w += f < 0 ? g.getFont().charWidth(str.charAt(i)) : img.getWidth(f);
		}
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int f = numFrame(c);
			if (f < 0) {
				g.drawString(String.valueOf(c), x, y, Graphics.TOP | Graphics.LEFT);
				x += g.getFont().charWidth(c);
			} else {
				img.draw(g, f, x, y, Graphics.TOP | Graphics.LEFT);
				x += img.getWidth(f);
			}
		}
	}

	private static int numFrame(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		return c == '+' ? 10 : c == '-' ? 11 : -1;
	}

	/** A scroll ("卷轴"): parchment with a dark rod along the top and the bottom. */
	public static void drawJuanY(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xe8d5a0);
		g.fillRect(x, y, w, h);
		g.setColor(0x6b4226);
		g.fillRect(x, y, w, 6);
		g.fillRect(x, y + h - 6, w, 6);
	}

	/** The default UI background: a dark panel with the ui1 border. */
	public static void drawBack(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x1a2a3a);
		g.fillRect(x, y, w, h);
		GameState.drawBiankuang(g, x, y, w, h, 9, 10);
	}

	/** A title bar of hw_map_uiImg frame 2 tiles, at least h high, with name centred on it. */
	public static void drawSkillNameBG(Graphics g, int x, int y, int w, int h, boolean selected, String name) {
		PipImage img = World.hw_map_uiImg;
		int bh = Math.max(h, img.getHeight(2));
		g.setColor(0x5a3c1e);
		g.fillRect(x, y, w, bh);
		for (int xx = x; xx < x + w; xx += Math.max(1, img.getWidth(2)))
			img.drawFrame(g, 2, xx, y, Graphics.TOP | Graphics.LEFT);
		if (name != null && name.length() > 0) {
			g.setColor(selected ? 0xfdea7e : 0xffffff);
			g.drawString(name, x + w / 2, y + (bh - GameState.CHAR_HEIGHT) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A tab board as high as hw_map_uiImg frame 72. */
	public static void drawSimpleBoard(Graphics g, int x, int y, int w, boolean selected) {
		drawSimpleBoard(g, x, y, w, selected, selected ? 0xfdea7e : 0xb08850);
	}

	public static void drawSimpleBoard(Graphics g, int x, int y, int w, boolean selected, int color) {
		int h = World.hw_map_uiImg.getHeight(72);
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(selected ? 0xffffff : 0x5a3c1e);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The soft-key signs: btn frame 0 in the bottom-left corner, frame 1 in the bottom-right. */
	public static void drawBottomSign(Graphics g, boolean left, boolean right) {
		PipImage btn = GameState.getBtnImg();
		if (left)
			GameState.drawButtons(g, (byte) 0, 0, World.viewHeight - btn.getHeight(0));
		if (right)
			GameState.drawButtons(g, (byte) 1, World.viewWidth - btn.getWidth(1), World.viewHeight - btn.getHeight(1));
	}

	/**
	 * A question box w wide with the two answers below it; the focused answer (0/1, -1 none) is
	 * highlighted, and the answers are touch buttons 2000 and 2001 (the menu item ids).
	 */
	public static void drawChoose(Graphics g, String[] msgs, Object unused, int w, int focus, String left, String right) {
		int bh = World.hw_map_uiImg.getHeight(72);
		int h = msgs.length * GameState.LINE_HEIGHT + bh + 30;
		int x = (World.viewWidth - w - 20) / 2;
		int y = (World.viewHeight - h) / 2;
		GameState.drawEdge(g, 0, x, y, w + 20, h, true, GameState.EDGE_COLOR[4], GameState.EDGEMODE_THIRD);
		g.setFont(GameState.midFont);
		drawMixedText(g, msgs, x + 10, y + 10, 0xffffff, false);
		int by = y + 20 + msgs.length * GameState.LINE_HEIGHT;
		String[] answers = { left, right };
		for (int i = 0; i < 2; i++) {
			int bx = x + 10 + i * (w / 2) + 4;
			drawSimpleBoard(g, bx, by, w / 2 - 8, i == focus);
			g.setColor(0);
			g.drawString(answers[i], bx + (w / 2 - 8) / 2, by + (bh - GameState.CHAR_HEIGHT) / 2, Graphics.TOP | Graphics.HCENTER);
			addButton(2000 + i, bx, by, w / 2 - 8, bh);
		}
	}

	/** Menu's name for the same box when its useByS flag is set; drawn the same. */
	public static void drawChoose_ForS(Graphics g, String[] msgs, Object unused, int w, int focus, String left, String right) {
		drawChoose(g, msgs, unused, w, focus, left, right);
	}
}
