/*
 * Shows a loading screen with a progress bar while the game's main objects are built. The
 * constructor makes the canvas current and starts a thread on run(), which constructs each object
 * in turn, raising progress before each step and ignoring any exception. At the end it creates
 * World, makes it current and starts its thread.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import pip.image.PipImage;

public class LoadingCanvas extends GameCanvas implements Runnable {
	int progress;
	int firstLoad = 1;
	PipImage zhu = null;
	int screenWidth;
	int screenHeight;

	public LoadingCanvas() {

		super(false);
		setFullScreenMode(true);

		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		try 
		{
			zhu = new PipImage("zhu");
		} 
		catch (Exception e) 
		{
		}

		// Raise too small reported heights to the usual height for the width
		if (screenWidth == 320) {
			if (screenHeight < 220) {
				screenHeight = 240;
			}
		} else {
			if (screenWidth == 240) {
				if (screenHeight < 300) {
					screenHeight = 320;
				}
			} else {
				if (screenWidth == 176) {
					if (screenHeight < 200) {
						screenHeight = 208;
					}
				}
			}
		}

		Display.getDisplay(WuLin2MIDLet.instance).setCurrent(this);
		new Thread(this).start();
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		zhu.draw(g, 0, screenWidth >> 1, screenHeight / 3, 3);
		Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
		g.setFont(font);
		// For a 320-pixel-high screen the bar top is 160 - 22 = 138 and the text sits at 161, just
		// below the 17-pixel bar.
		int textY = screenHeight / 2 - 5 - 17 - 2 + 25;
		int barY = screenHeight / 2 - 5 - 17;
		
		g.setColor(0xffffff);
		// Anchor 17 is HCENTER | TOP, so the text is centred on screenWidth / 2.
		g.drawString("正在载入，请稍候...", screenWidth / 2, textY, 17);
		int barW = screenWidth - 30;
		int barX = 15;
		g.drawRect(barX, barY, barW - 1, 16);

		barX += 1;
		barY += 1;
		barW -= 2;
		// The fill scales the inner width by percent: a screen 240 wide gives an inner width of
		// 208, and progress 45 fills 93 pixels.
		int barW1 = progress * barW / 100;

		g.setColor(0xff6600);
		g.fillRect(barX, barY, barW, 15);

		g.setColor(0x3300ff);
		g.fillRect(barX, barY, barW1, 15);
	}

	private void setProgress(int p) {
		progress = p;
		repaint();
		// serviceRepaints blocks until paint has run, so each value shows before the next slow
		// constructor starts.
		serviceRepaints();
	}

	public void run() {
		setProgress(5);
		try {
			new DownLoadPackage("", DownLoadPackage.THREAD_UWAP, null, false);
		} catch (Exception e) {
		}

		setProgress(15);
		try {
			new Skill();
		} catch (Exception e) {
		}

		setProgress(35);

		setProgress(45);
		try {
			new GTVM();
		} catch (Exception e) {
		}

		setProgress(75);
		try {
			new GameState((byte) -1, null);
		} catch (Exception e) {
		}

		setProgress(85);

		World w = new World();

		setProgress(100);
		World.display = WuLin2MIDLet.display;
		World.display.setCurrent(w);
		new Thread(w).start();
		zhu = null;// 释放内存
	}
}
