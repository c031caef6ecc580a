/*
 * Updates and draws one map NPC each frame and keeps its list of quest entries. cycle() runs
 * before draw(): it sets name visibility, the ring highlight, the quest-hint row and frame, and
 * the expiry of dynamic NPCs, and it starts image loading. draw() then paints the ring, the body,
 * the quest hint and a touch button, and drawNPCName() paints the label and clears isShowName. A
 * firework-type NPC skips all of this and plays its glyph animation from fireworkBits instead. The
 * quest entries live in the taskInfo Vector, and getTaskState() reduces them to the highest
 * visible state, which becomes the hint row.
 */
package pip.sprite;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import pip.ASyncRequestThread;
import pip.GTVM;
import pip.GameEvent;
import pip.GameState;
import pip.NpcTaskInfo;
import pip.StaticUtils;
import pip.World;
import pip.image.PipImage;

// NPC Sprite
public class NpcSprite extends BaseSprite {

	/** NPC状态 **/
	public static final byte NPC_NORMAL = 0;

	public static final byte NPC_TYPE_BBS = 1; //留言板

	public static final byte NPC_TYPE_PRODUCT_TEACHER = 2; //采集技能传授

	public static final byte NPC_TYPE_BATTLE_TEACHER = 3; //战斗技能传授

	public static final byte NPC_TYPE_BUSINESS = 4; //交易商

	public static final byte NPC_TYPE_STORE = 5; //元宝店铺

	public static final byte NPC_TYPE_ITEMNPC = 6; //物品店铺

	public static final byte NPC_TYPE_TONG = 7; //三大国氏族NPC管理者

	public static final byte NPC_TYPE_PET = 8; //精灵NPC管理者

	public static final byte NPC_TYPE_INSTANCE = 9; //传送NPC

	public static final byte NPC_TYPE_REPAIR = 10; //修理NPC

	public static final byte NPC_TYPE_ARROWS = 11; //箭头npc

	public static final byte NPC_TYPE_EDUCATION = 12; //元石技能教师

	public static final byte NPC_TYPE_DOOR = 88; //门

	public static final byte NPC_TYPE_FIREWORKS = 80; //烟花类型的动态NPC

	/**
	 * One row per quest state (none, can accept, end, mixed), indexed by arrayIndex; each row
	 * holds six frame numbers for World.taskHint, and taskHintFrame steps through them once per
	 * cycle.
	 */
	public static final byte[][] TASK_HINT_FRAME = {{0, 0, 0, 0, 0, 0}, // NORMAL
			{6, 6, 0, 0, 5, 5}, // 可接
			{7, 7, 2, 2, 1, 1}, // END
			{3, 3, 2, 2, 4, 4} }; // 可能接可能交

	public static final int CLR_NPCNAME = 0xff0000;

	/**
	 * Bit field decoded by parseFlag.
	 */
	public byte flag;
	public int pos;

	/** 播报状态 */
	public boolean showDesc;
	public String questionName = null;

	/**
	 * A set high bit marks a dynamic NPC, which checks in cycle() and isDynamicNpc() rely on;
	 * parseID splits the rest.
	 */
	public int id;

	/**
	 * Current row of TASK_HINT_FRAME, or -1 for no hint; cycle() overwrites it from
	 * getTaskState().
	 */
	public int arrayIndex;
	public byte taskHintFrame;
	public short iconID;
	/**
	 * Also used as the NPC image id in the NpcImages resource path and in the download request;
	 * zero together with the id high bit makes isDynamicNpc() true.
	 */
	public short alertRange;
	/** 是否需要刷新 */
	public boolean serverRefresh;
	public boolean hide;
	/** 超过这个时间刷新 */
	public int refreshTime;

	/**
	 * Handed along with the loaded image to World.replaceNpcImageSet.
	 */
	public byte[] imgData;

	public Vector taskInfo;
	public boolean isDrawNpcRing = false;
	public int npcRingFrame = 0;
	public boolean hightLightName;

	//--------------烟花相关的内容
	public static final int FW_FALL = 5;
	public static final int FW_UPTICK = 5;
	public static final int FW_BOMBTICK = 20;
	/**
	 * Each glyph lasts FW_TOTAL ticks: FW_FALL ticks rising, FW_BOMBTICK ticks spreading, and the
	 * remaining 5 ticks fading; FW_H is the rise height and FW_D the spacing of the glyph cells.
	 */
	public static final int FW_TOTAL = 30;
	public static final int FW_H = 60;
	public static final int FW_D = 6;
	/**
	 * One entry of 16 row masks per character shown in turn; bit j of row i lights one cell of a
	 * 16x16 grid.
	 */
	public short[][] fireworkBits;
	public long startTick;
	public char lstFireworksChar = '\0';
	//--------------------

	// Constructor
	public NpcSprite(byte Type) {
		super(Type);
	}

	/**
	 * True only when the name is shown, cycle() asked for the ring, the shared ring image exists
	 * and the inherited ring flag is set.
	 */
	public boolean lighter() {
		return isShowName && isDrawNpcRing && World.npcRing != null && ring;
	}

	public void draw(Graphics g) {
		if (politics == NPC_TYPE_FIREWORKS) {
			drawFireworks(g);
		} else {
			// The ring and super.draw work with ry moved down one tile; it is moved back right
			// after, so the stored position does not change.
			ry += World.tileHeight;
			if (lighter()) {
				World.npcRing.draw(g, npcRingFrame, rx - World.viewX
						- (img.getWidth(0) >> 1) + (img.getWidth(frame) /2) + 2, ry - World.viewY
						- img.getHeight(frame) - 16, Graphics.LEFT
						| Graphics.BOTTOM);
				// The ring advances one frame every third world tick and wraps after frame 3.
				if (World.tick % 3 == 0) {
					npcRingFrame++;
				}
				if (npcRingFrame >= 4) {
					npcRingFrame = 0;
				}
			}
			super.draw(g);
			ry -= World.tileHeight;

			if (politics == NPC_TYPE_EDUCATION) {

			} else {
				if (arrayIndex != -1) {
					// arrayIndex comes from taskState values, so states outside 0 to 3 would fall
					// outside the table.
					int hf = TASK_HINT_FRAME[arrayIndex][taskHintFrame];
					int hx = rx + (img.getWidth(0) >> 1) - World.viewX;
					// The hint sits above the sprite and is raised by a text line when the name is
					// drawn, so it does not overlap the label.
					int hy = ry + World.tileHeight - World.viewY
							- img.getHeight(0)
							- (isShowName ? GameState.CHAR_HEIGHT : 0) - 2;
					World.taskHint.draw(g, hf,
							hx - 23, hy,
							Graphics.RIGHT | Graphics.BOTTOM);
					// The help icon appears only for non-zero states, and only while the ring
					// highlight is off.
					if (arrayIndex > 0 && !lighter()) {
						World.taskHelp.draw(g, arrayIndex - 1, hx, hy,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
				}

				// 如果有对话事件则Npc头顶的任务标识不可点，避免不能再交对话时点帮助
				if (GameEvent.events.size() == 0) {
					int nx = rx - World.viewX;
					int ny = ry + World.tileHeight - World.viewY
							- img.getHeight(0);
					//                display name
					int fw = GameState.smFont.stringWidth(name);
					// 按钮ID由NPC的地图坐标生成
					if (Canvas.openglMode) {
						// The id works out to (rx << 16 | ry + tileHeight) + 20000, because +
						// binds tighter than <<; in OpenGL mode the hit rectangle is multiplied by
						// World.scale.
						StaticUtils.addButton((World.viewX + nx << 16 | World.viewY + ny + img.getHeight(0)) + 20000,
								(int)(nx * World.scale), (int)(ny * World.scale),
								(int)(img.getWidth(0) * World.scale), (int)(img.getHeight(0) * World.scale));
					} else {
						StaticUtils.addButton((World.viewX + nx << 16 | World.viewY + ny + img.getHeight(0)) + 20000,
								nx, ny, img.getWidth(0),
								img.getHeight(0));
					}
				}
			}
		}

	}

	//Cycle
	public void cycle() {
		// Arrow NPCs, and education NPCs whose real image has loaded, only get a label near the
		// player and no ring or facing check.
		if (politics == NPC_TYPE_ARROWS
				|| (politics == NPC_TYPE_EDUCATION && !this.img
						.equals(World.defaultImageSet[0]))) {
			//传送箭头npc
			int px = World.player.rx + (World.player.getWidth() >> 1);
			int py = World.player.ry;
			int dx = px - (rx + (img.getWidth(0) >> 1));
			int dy = py - (ry + World.tileHeight);
			int d = dx * dx + dy * dy;
			// This is squared distance from the player's foot point to the NPC's base centre, so
			// the test means within 50 units; dx=30, dy=40 gives 2500 and fails.
			if (d < 2500) { // 画面附近
				isShowName = true;
				// The label is placed by the arrow image's size and is centred over it by half the
				// difference between the text width and the arrow width.
				ty = ry + World.tileHeight - World.viewY
						- World.arrawImg.getHeight(0);
				tx = rx - World.viewX;

				int fw = GameState.smFont.stringWidth(name);
				tx -= (fw - World.arrawImg.getWidth(0)) >> 1;

				color = hightLightName ? CLR_NPCNAME : 0xff00;//被选中的名字为红色
			}
		} else if (politics != NPC_TYPE_EDUCATION) {

			int px = World.player.rx + (World.player.getWidth() >> 1);
			int py = World.player.ry;
			int dx = px - (rx + (img.getWidth(0) >> 1));
			int dy = py - (ry + World.tileHeight);
			int i = rx >> World.tileW;
			int j = ry >> World.tileH;
			// Visible tile range, clamped to 0 and to the map tile counts, used to test whether
			// the NPC's tile is on screen.
			int m = 0 > World.getTileX(World.viewX) ? 0 : World
					.getTileX(World.viewX);
			int m1 = 0 > World.getTileY(World.viewY) ? 0 : World
					.getTileY(World.viewY);
			int n = World.tileXCount < World.getTileX((short) (World.viewX + World.viewWidth)) + 1 ? World.tileXCount
					: World.getTileX((short) (World.viewX + World.viewWidth)) + 1;
			int n1 = World.tileYCount < World.getTileY((short) (World.viewY + World.viewHeight)) + 1 ? World.tileYCount
					: World.getTileY((short) (World.viewY + World.viewHeight)) + 1;
			int d = dx * dx + dy * dy;
			// 是否在视野中
			if (i >= m && i < n && j >= m1 && j < n1 && visible) {
				isDrawNpcRing = true;
			} else {
				isDrawNpcRing = false;
			}
			// Inside 50 units the name shows; the ring needs d below 1000, roughly 31 units.
			if (d < 2500) { // 画面附近
				isShowName = true;
				if (d < 1000) {
					isDrawNpcRing = true;
				} else {
					isDrawNpcRing = false;
				}

			} else {
				isShowName = false;
				isDrawNpcRing = false;
			}
			// Across all NPCs cycled, each one that the player faces lowers GameState.minNpcDist,
			// so the closest one ends up in showDescNpcId; facing means dir 2 needs dx >= 0, 3
			// needs dx <= 0, 0 needs dy >= 0 and 1 needs dy <= 0.
			if (questionName != null && showDesc) { // npc可转向
				if (((World.player.dir == 2 && dx >= 0)
						|| (World.player.dir == 3 && dx <= 0)
						|| (World.player.dir == 0 && dy >= 0) || (World.player.dir == 1
						&& dy <= 0))
						&& GameState.minNpcDist > d) {
					GameState.minNpcDist = d;
					GameState.showDescNpcId = id;
				}
			}
		}
		if (politics != NPC_TYPE_ARROWS)
			super.cycle();
		// The state is recomputed every cycle, so hints set by setTaskHint last only until the
		// next cycle.
		arrayIndex = this.getTaskState();
		if (arrayIndex != -1) {
			taskHintFrame++;
			if (taskHintFrame >= TASK_HINT_FRAME[arrayIndex].length) {
				taskHintFrame = 0;
			}
		}

		if (0 != (id & 0x80000000)) { // 是动态NPC
			if (politics != NPC_TYPE_FIREWORKS) { // 不是烟花
				// At least 60 is taken off per cycle; an elapsed time of 16 subtracts 60 and an
				// elapsed time of 100 subtracts 100.
				refreshTime -= (World._elapsedTime < 60 ? 60 : World._elapsedTime);
				if (refreshTime < 0) {
					visible = false;
				}
			}
		}

		// Runs only while the NPC still shows a placeholder from default image sets 0 or 4.
		if (politics != NPC_TYPE_ARROWS && politics != NPC_TYPE_FIREWORKS
				&& (img.equals(World.defaultImageSet[0]) || img
						.equals(World.defaultImageSet[4]))
				&& (!World.closeNpcImgDownload || politics == NPC_TYPE_EDUCATION)) {
			if (!this.isDynamicNpc()) {
				PipImage ptemp = img;
				try {
					img = null;
					// img is cleared first so a failed load cannot leave a partial image; ptemp
					// restores the placeholder on either exception.
					img = new PipImage("NpcImages/n" + alertRange, 2);
					World.replaceNpcImageSet(alertRange, img, imgData);
				} catch (NullPointerException e) {
					// A NullPointerException from the local load is taken as the resource being
					// absent, so the file is requested asynchronously by its alertRange id and the
					// placeholder stays until it arrives.
					World.sendRequest(
							(short) 11,
							new Object[] {
									GameState.getModel(),
									new Short((short) -1),
									new Short(GameState.GET_FILE_NPC),
									new Short(alertRange), new Byte((byte) 1) },
							true,// 异步
							ASyncRequestThread.makeASyncSign(
									(short) 11,
									GameState.GET_FILE_NPC, alertRange), false);
					img = ptemp;
				} catch (IOException e) {
					e.printStackTrace();
					img = ptemp;
				}
			}
		}
	}

	public boolean drawFireworks(Graphics g) {
		int x;
		int y;

		// Each FW_TOTAL-tick slice shows the next glyph; a tick before startTick returns false
		// without drawing, and passing the last glyph hides the NPC and returns true.
		long tick = World.tick - startTick;
		int charIndex = (int) (tick / FW_TOTAL);
		int k = (int) (tick % FW_TOTAL);
		if (k < 0 || charIndex < 0) {
			return false;
		} else if (charIndex >= fireworkBits.length) {
			visible = false;
			return true;
		}
		x = rx - 2;
		y = ry;

		x -= World.viewX;
		y -= World.viewY;
		// The launcher, a black box with a red inner box, is drawn at the base in every phase.
		g.setColor(0);
		g.fillRect(x, y, FW_D - 1, 11);

		g.setColor(0xff0000);
		g.fillRect(x, y + 1, FW_D - 1, 8);

		if (k < FW_FALL) { // 上升
			x = rx - FW_D / 4;
			// getPos eases from ry up to ry - FW_H; with ry=100 and k=1 it gives 100 - 60 +
			// 16*60/25 = 78.
			y = getPos(ry, FW_H, k, FW_FALL) - 1;
			g.setColor(0xff0000);
			g.fillRect(x - World.viewX, y - World.viewY, FW_D / 2, FW_D / 2);

		} else { // 炸开
			k -= FW_FALL;
			if (k < FW_BOMBTICK) { // 收缩爆炸
				int offX;
				x = rx;
				y = ry - FW_H;
				// pos/dist runs from 400/400 at k=0 to 1/400, so every lit cell starts at the
				// burst centre and moves out to its full grid offset.
				long pos = FW_BOMBTICK - k;
				pos *= pos;
				long dist = FW_BOMBTICK * FW_BOMBTICK;

				g.setColor(color);
				for (int i = 0; i < 16; i++) {
					int index = 1;
					for (int j = 0; j < 16; j++) {
						if ((fireworkBits[charIndex][i] & index) != 0) {
							// Bit 0 lands 8 cells to the right and bit 15 lands 7 to the left;
							// rows 0 to 15 go from 8 cells above the burst centre to 7 below.
							offX = (8 - j) * FW_D;
							x = rx + offX;
							x -= (int) (offX * pos / dist);
							y = ry - FW_H + (i - 8) * FW_D;
							y -= (int) ((i - 8) * FW_D * pos / dist);

							g.fillRect(x - World.viewX, y - World.viewY,
									FW_D / 2, FW_D / 2);
						}
						index <<= 1;
					}
				}

			} else { // 燃烧
				k -= FW_BOMBTICK;
				x = rx;
				y = ry - FW_H;
				int color = 0x777777;
				// Here k runs 0 to 4, so the colour goes from the NPC colour toward grey: with
				// scale 0 it is pure NPC colour, and with k=2 each channel is (grey*4 + own*21) /
				// 25 while the cells drift down k pixels.
				color = getMergeColor(color, this.color, k * k, 5 * 5);

				g.setColor(color);
				for (int i = 0; i < 16; i++) {
					int offY = (i - 8) * FW_D;
					int index = 1;
					for (int j = 0; j < 16; j++) {
						if ((fireworkBits[charIndex][i] & index) != 0) {
							int offX = (8 - j) * FW_D;
							x = rx + offX;
							y = ry - FW_H + offY + k;

							g.fillRect(x - World.viewX, y - World.viewY,
									FW_D / 2, FW_D / 2);
						}
						index <<= 1;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Quadratic ease: pos=0 returns pos0 and pos=full returns pos0 - distance, moving fastest at
	 * the start.
	 */
	private int getPos(long pos0, long distance, long pos, long full) {
		long l = (full - pos) * (full - pos);
		return (int) (pos0 - distance + l * distance / (full * full));
	}

	/**
	 * Blends per channel as (c1*scale1 + c2*(scale2 - scale1)) / scale2; a scale1 of zero or less
	 * returns color2, and a scale1 at or above scale2 returns color1.
	 */
	private int getMergeColor(int color1, int color2, int scale1, int scale2) {
		if (scale1 <= 0) {
			return color2;
		}
		if (scale2 <= scale1) { //完全合成
			return color1;
		}
		int[] i = new int[] { (color1 >> 16) & 0xff, (color1 >> 8) & 0xff,
				color1 & 0xff };
		int[] j = new int[] { (color2 >> 16) & 0xff, (color2 >> 8) & 0xff,
				color2 & 0xff };

		for (int m = 0; m < 3; m++) {
			i[m] *= scale1;
			j[m] *= (scale2 - scale1);
			j[m] = ((j[m] + i[m]) / scale2) & 0xff;
		}
		return (j[0] << 16) | (j[1] << 8) | j[2];
	}

	/**
	 * 得到任务状态
	 */
	public int getTaskState() {
		// Returns -1 when the list is null or empty; state-2 entries are skipped when their
		// non-zero level is more than 15 above the player's level.
		int ret = -1;
		int tp = 0;
		for (int i = 0; taskInfo != null && i < taskInfo.size(); i++) {
			NpcTaskInfo ti = (NpcTaskInfo) taskInfo.elementAt(i);
			if (ti.level == 0 || ti.level <= World.player.pd.level + 15
					|| ti.taskState != 2) {
				if ((tp = ti.taskState) > ret)
					ret = tp;
			}
		}
		return ret;
	}

	public void clearHint() {
		arrayIndex = -1;
		taskHintFrame = 0;
	}

	public int[] getCollisionBox() {
		int x, y, w, h;
		x = rx;
		y = ry;
		// A non-zero height in the frame's collision data gives a box measured from the frame's
		// top-left; otherwise the box is the sprite width by one tile high at rx, ry.
		if (img.getCollision(frame)[3] != 0) {
			short[] c = img.getCollision(frame);
			x += c[0];
			y = y - img.getHeight(frame) + c[1];
			w = c[2];
			h = c[3];
		} else {
			w = getWidth();
			h = World.tileHeight;
		}
		return new int[] {x, y, w, h};
	}

	public short[] parseID() {
		// Splits id into its low 13 bits, bits 13 to 15 and the upper 16 bits; 0x00052005 gives
		// {5, 1, 5}, and a set high bit makes the last value negative.
		return new short[] {
				(short) ((id & 0x1fff)),
				(short) ((id & 0xffff) >> 13),
				(short) (id >> 16) };
	}

	public void parseFlag() {
		serverRefresh = (flag & 0x01) != 0;
		visible = (flag & 0x80) != 0;
		hide = (flag & 0x02) != 0;
		// The frame is reset so the sprite restarts its sequence after the server flags change.
		frame = 0;
	}

	public void addTaskInfo(NpcTaskInfo nti) {
		if (taskInfo == null) {
			taskInfo = new Vector();
		}
		// Matches by NpcTaskInfo.indexOf equality, so an equal entry is replaced in place rather
		// than added again.
		int l = taskInfo.indexOf(nti);
		if (l != -1) {
			taskInfo.setElementAt(nti, l);
		} else {
			taskInfo.addElement(nti);
		}
	}
	
	/**
	 * True when any entry has state 2 or 3, whatever its level.
	 */
	public boolean needShowList() {
		if (taskInfo != null) {
			for (int i = 0; i < taskInfo.size(); i++) {
				NpcTaskInfo ti = (NpcTaskInfo) taskInfo.elementAt(i);
				switch (ti.taskState) {
				case 2:
				case 3:
					return true;
				}
			}
		}
		return false;
	}

	public void removeTaskInfo(short taskid) {
		// Removes the first entry whose taskId matches; taskInfo must already exist.
		taskInfo.removeElement(getTaskInfo(taskid));
	}

	public NpcTaskInfo getTaskInfo(short taskid) {
		NpcTaskInfo info;
		for (int i = 0; taskInfo != null && i < taskInfo.size(); i++) {
			info = (NpcTaskInfo) taskInfo.elementAt(i);
			if (info.taskId == taskid)
				return info;
		}
		return null;
	}

	public NpcTaskInfo addTaskInfo(short taskid, byte taskState,
			String taskTitle) {
		// The local name hides the field, so this.taskInfo is the list; a matching taskId is
		// replaced in place and the new object is returned either way.
		NpcTaskInfo taskInfo = new NpcTaskInfo(id, taskid, taskState, taskTitle);
		if (this.taskInfo == null) {
			this.taskInfo = new Vector();
		}
		boolean find = false;
		for (int i = 0; i < this.taskInfo.size(); i++) {
			NpcTaskInfo nti = (NpcTaskInfo) this.taskInfo.elementAt(i);
			if (nti.taskId == taskInfo.taskId) {
				this.taskInfo.setElementAt(taskInfo, i);
				find = true;
				break;
			}
		}
		if (!find) {
			this.taskInfo.addElement(taskInfo);
		}
		return taskInfo;
	}

	public void setTaskHint(byte hint) {
		// Only raises the hint row, and then restarts its animation; a lower or equal hint is
		// ignored.
		if (arrayIndex < hint) {
			arrayIndex = hint;
			taskHintFrame = 0;
		}
	}

	public boolean isDynamicNpc() {
		return 0 != (id & 0x80000000) && 0 == alertRange;
	}

	public NpcTaskInfo[] getTaskInfos() {
		if (this.taskInfo == null) {
			taskInfo = new Vector();
		}
		Vector v = new Vector();
		int i;
		for (i = 0; i < taskInfo.size(); i++) {
			NpcTaskInfo nti = (NpcTaskInfo) taskInfo.elementAt(i);
			// Entries waiting to be ended in GTVM are left out, and then the same level filter as
			// getTaskState applies.
			if (GTVM.inEndTaskWaitingTable(nti.taskId)) {
				continue;
			}
			if (nti.level == 0 || nti.level <= World.player.pd.level + 15
					|| nti.taskState != 2) {
				v.addElement(nti);
			}
		}
		NpcTaskInfo[] info = new NpcTaskInfo[v.size()];
		v.copyInto(info);
		// Each position takes the smallest remaining entry by compareTo, giving ascending order.
		for (i = 0; i < info.length; i++) {
			for (int j = i; j < info.length; j++) {
				if (info[i].compareTo(info[j]) > 0) {
					NpcTaskInfo tmp;
					tmp = info[i];
					info[i] = info[j];
					info[j] = tmp;
				}
			}
		}
		return info;
	}

	public void drawNPCName(Graphics g) {
		if (isShowName) {
			int nx = rx - World.viewX;
			// The label is centred over the first frame's width and rests on the sprite's top
			// edge; a colour of 0 is drawn as green.
			int ny = ry + World.tileHeight - World.viewY - img.getHeight(0);
			//                display name
			int fw = GameState.smFont.stringWidth(name);
			nx -= (fw - img.getWidth(0)) >> 1;
			World.draw3DString(g, name, nx, ny, Graphics.LEFT
					| Graphics.BOTTOM, color == 0 ? 0xff00 : color, 0);

		}
		// The flag is cleared every call, so cycle() must set it again each frame; reads later in
		// the same frame, such as lighter() and the hint offset in draw, see false.
		isShowName = false;
	}

}
