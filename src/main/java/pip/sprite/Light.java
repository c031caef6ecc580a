/*
 * Draws a light trail and a glow under a moving sprite. x and y hold the last SIZE screen
 * positions, with index 0 the newest. move shifts them and corrects the older points for camera
 * scroll. drawLocus draws the older points and cycles their transparency or frame, and drawFoot
 * draws at the newest point. Loading parks every point at -100,-100.
 */
package pip.sprite;

import javax.microedition.lcdui.Graphics;

import pip.World;
import pip.image.PipImage;

public class Light {
	/** 存储点的数组大小 */
	private int SIZE;
	/** 每个像素单元的坐标 */
	private int[] x, y;
	/** 保存视图的坐标 */
	private int viewX, viewY;
	/** 偏移量 */
	private byte offx, offy;
	/**
	 * 运动轨迹方式：1：表示普通，可看成一点在移动<br>
	 * 2：是靠几画图片在播放
	 */
	private byte locus;
	/**
	 * 脚下轨迹方式：1：表示 影子跟着角色在移动<br>
	 * 0：表示不移动光影找不到
	 */
	private byte foot;
	/** 轨迹透明栈 */
	private byte[] trans;
	/** 脚下帧 */
	private byte footFrame;
	/** 运动帧 */
	private byte[] locusFrame;
	private PipImage img;

	/**
	 * The defaults are ten points, offsets of 10, locus 1 and foot 1, so trans alternates 0,1; img
	 * stays null until setImg is called.
	 */
	public Light() {
		SIZE = 10;
		x = new int[SIZE];
		y = new int[SIZE];
		viewX = World.viewX;
		viewY = World.viewY;
		offx = 10;
		offy = 10;
		locus = 1;
		foot = 1;
		if (foot == 0) {
			trans = new byte[SIZE];
		}
		// 脚下一画图不用轨迹跟随 用画图来区分
		if (foot == 1) {
			footFrame = 0;
		}
		if (locus == 1) {
			trans = new byte[SIZE];
			for (int i = 0; i < SIZE; i++) {
				if (i % 2 == 0) {
					trans[i] = 0;
				} else {
					trans[i] = 1;
				}
			}
		}
		if (locus == 2) {
			locusFrame = new byte[SIZE];
			for (int i = 0; i < SIZE; i++) {
				if (i % 2 == 0) {
					locusFrame[i] = 2;
				} else {
					locusFrame[i] = 3;
				}
			}

		}

	}

	public Light(PipImage img, byte offx, byte offy, int size, byte locus, byte foot) {
		this.SIZE = size;
		x = new int[SIZE];
		y = new int[SIZE];
		viewX = World.viewX;
		viewY = World.viewY;
		this.img = img;
		this.offx = offx;
		this.offy = offy;
		this.locus = locus;
		this.foot = foot;
		// drawFoot with foot 0 reads trans[0], so trans is allocated here; the locus 1 branch then
		// replaces it with the alternating pattern.
		if (this.foot == 0) {
			trans = new byte[SIZE];
		}
		// 脚下一画图不用轨迹跟随 用画图来区分
		if (foot == 1) {
			footFrame = 0;
		}
		if (locus == 1) {
			trans = new byte[SIZE];
			for (int i = 0; i < SIZE; i++) {
				if (i % 2 == 0) {
					trans[i] = 0;
				} else {
					trans[i] = 1;
				}
			}
		}
		if (this.locus == 2) {
			locusFrame = new byte[SIZE];
			for (int i = 0; i < SIZE; i++) {
				if (i % 2 == 0) {
					locusFrame[i] = 2;
				} else {
					locusFrame[i] = 3;
				}
			}

		}

	}

	/**
	 * 移动对象
	 * 
	 * @param rx
	 *            实体X坐标
	 * @param ry
	 *            实体Y坐标
	 */
	public void move(int rx, int ry) {
		// Camera movement since the last call is added to every older point so that it stays on
		// the same map spot. If World.viewX went from 100 to 108, tempX is -8 and each shifted
		// point moves 8 pixels left.
		int tempX = viewX - World.viewX;
		int tempY = viewY - World.viewY;
		for (int i = SIZE - 1; i > 0; i--) {
			x[i] = x[i - 1] + tempX;
			y[i] = y[i - 1] + tempY;
		}
		x[0] = offx + rx;
		y[0] = offy + ry;
		viewX = World.viewX;
		viewY = World.viewY;

	}

	/**
	 * 运动轨迹的绘制
	 * */
	public void drawLocus(Graphics g) {
		if (locus == 1) {
			for (int i = 1; i < SIZE; i++) {
				// Points equal to the newest or the oldest point are skipped, so a stationary
				// sprite draws no stacked trail and the tail is drawn only once, below.
				if ((x[i] != x[0] || y[i] != y[0]) && (x[i] != x[SIZE - 1] || y[i] != y[SIZE - 1])) {
					img.draw(g, 1, x[i], y[i], Graphics.HCENTER | Graphics.BOTTOM, trans[i]);
				}
			}
			img.draw(g, 1, x[SIZE - 1], y[SIZE - 1], Graphics.HCENTER | Graphics.BOTTOM, trans[SIZE - 1]);
			// Every third tick each point's transparency flips between 0 and 1, which makes the
			// trail flicker.
			if (World.tick % 3 == 0) {
				for (int i = 0; i < SIZE; i++) {
					trans[i]++;
					if (trans[i] > 1)
						trans[i] = 0;
				}
			}
		}

		else if (locus == 2) {
			for (int i = 1; i < SIZE; i++) {
				if ((x[i] != x[0] || y[i] != y[0]) && (x[i] != x[SIZE - 1] || y[i] != y[SIZE - 1])) {
					img.draw(g, locusFrame[i], x[i], y[i], Graphics.HCENTER | Graphics.BOTTOM, 0);
				}
			}
			img.draw(g, locusFrame[SIZE - 1], x[SIZE - 1], y[SIZE - 1], Graphics.HCENTER | Graphics.BOTTOM, 0);
			// Every third tick the frames cycle between 2 and 3.
			if (World.tick % 3 == 0) {
				for (int i = 0; i < SIZE; i++) {
					locusFrame[i]++;
					if (locusFrame[i] > 3)
						locusFrame[i] = 2;
				}
			}
		}
	}

	/**
	 * 脚下光影的绘制
	 */
	public void drawFoot(Graphics g) {
		// Foot 0 draws frame 0 with the newest point's transparency, while foot 1 alternates
		// frames 0 and 1 every third tick.
		if (foot == 0) {
			img.draw(g, 0, x[0], y[0], Graphics.HCENTER | Graphics.BOTTOM, trans[0]);
		} else if (foot == 1) {

			img.draw(g, footFrame, x[0], y[0], Graphics.HCENTER | Graphics.BOTTOM, 0);
			if (World.tick % 3 == 0) {
				footFrame++;
				if (footFrame > 1)
					footFrame = 0;
			}
		}
	}

	/**
	 * 初始化数据
	 * */
	public void Loading() {
		// Puts every point at -100,-100, to the left of and above the screen origin.
		for (int i = 0; i < SIZE; i++) {
			x[i] = -100;
			y[i] = -100;
		}

	}

	/*********************************************************** 非业务函数 ************************************************************************************/
	public int[] getX() {
		return x;
	}

	public void setX(int[] x) {
		this.x = x;
	}

	public int[] getY() {
		return y;
	}

	public void setY(int[] y) {
		this.y = y;
	}

	public byte getFootFrame() {
		return footFrame;
	}

	public void setFootFrame(byte footFrame) {
		this.footFrame = footFrame;
	}

	public byte[] getLocusFrame() {
		return locusFrame;
	}

	public void setLocusFrame(byte[] locusFrame) {
		this.locusFrame = locusFrame;
	}

	public byte getOffx() {
		return offx;
	}

	public void setOffx(byte offx) {
		this.offx = offx;
	}

	public byte getOffy() {
		return offy;
	}

	public void setOffy(byte offy) {
		this.offy = offy;
	}

	public int getSIZE() {
		return SIZE;
	}

	public void setSIZE(int size) {
		SIZE = size;
	}

	public int getViewX() {
		return viewX;
	}

	public void setViewX(int viewX) {
		this.viewX = viewX;
	}

	public int getViewY() {
		return viewY;
	}

	public void setViewY(int viewY) {
		this.viewY = viewY;
	}

	public byte[] getTrans() {
		return trans;
	}

	public void setTrans(byte[] trans) {
		this.trans = trans;
	}

	public PipImage getImg() {
		return img;
	}

	public void setImg(PipImage img) {
		this.img = img;
	}

	public byte getLocus() {
		return locus;
	}

	public void setLocus(byte locus) {
		this.locus = locus;
	}

	public byte getFoot() {
		return foot;
	}

	public void setFoot(byte foot) {
		this.foot = foot;
	}

}
