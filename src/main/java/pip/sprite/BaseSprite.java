package pip.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import pip.GameState;
import pip.World;
import pip.image.PipImage;

/**
 * Common state of every map sprite (player, other players and carts, NPCs, pets): map position
 * (rx = left edge, ry = foot line, in map pixels), facing, animation tables, way points, mount
 * and firework. Not a MIDP Sprite; draws its own PipImage frames.
 *
 * Animation tables are byte[dir][step][field]: field 0 = image frame, 1 = pixels the frame is
 * raised by, 2 = mirrored (> 0). dir 0 up, 1 down, 2 left, 3 right (left frames mirrored).
 * Image frames they use: player 0/1 back stand/step, 2/3 front stand/step, 4/5 side stand/step,
 * 6 seated front, 7 seated side; mount (FRAMESEQUENCE_FLY_MOVE) 0 back, 1 front, 2/3 side;
 * cart and pet 0 back, 1 front, 2 side.
 */
public class BaseSprite {

	/** pixels per walking step; set by packet 333 */
	public static int PLAYERSTEP = 4;

	/**
	 * One step per direction, so cycle keeps frameIndex at 0 and only the facing changes the
	 * frame.
	 */
	public static final byte[][][] FRAMESEQUENCE_PLAYER_STAND = {
			{ { 0, 0, 0 } }, { { 2, 0, 0 } }, { { 4, 0, 0 } }, { { 4, 0, 1 } } };
	/**
	 * Each image frame fills two of the four steps, so at one step per cycle a frame shows for two
	 * cycles.
	 */
	public static final byte[][][] FRAMESEQUENCE_PLAYER_WALK = {
			{ { 1, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } },
			{ { 3, 0, 0 }, { 3, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 } },
			{ { 5, 0, 0 }, { 5, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 } },
			{ { 5, 0, 1 }, { 5, 0, 1 }, { 4, 0, 1 }, { 4, 0, 1 } } };
	/** standing on a mount (flyType 0) */
	public static final byte[][][] FRAMESEQUENCE_PLAYER_STAND_MOVE = {
			{ { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } },
			{ { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 } },
			{ { 4, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 } },
			{ { 4, 0, 1 }, { 4, 0, 1 }, { 4, 0, 1 }, { 4, 0, 1 } } };
	/** seated on a mount (flyType 1) */
	public static final byte[][][] FRAMESEQUENCE_PLAYER_SITDOWN_MOVE = {
			{ { 0, 0, 0 }, { 0, 1, 0 }, { 0, 0, 0 }, { 0, 1, 0 } },
			{ { 6, 0, 0 }, { 6, 1, 0 }, { 6, 0, 0 }, { 6, 1, 0 } },
			{ { 7, 0, 0 }, { 7, 1, 0 }, { 7, 0, 0 }, { 7, 1, 0 } },
			{ { 7, 0, 1 }, { 7, 1, 1 }, { 7, 0, 1 }, { 7, 1, 1 } } };
	/** the mount image, [flyType][dir][step][field]; steps run with the rider's table */
	public static final byte[][][][] FRAMESEQUENCE_FLY_MOVE = {
			{ { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 1, 0 } },
					{ { 1, 0, 0 }, { 1, 1, 0 }, { 1, 2, 0 }, { 1, 1, 0 } },
					{ { 2, 0, 0 }, { 2, 1, 0 }, { 2, 2, 0 }, { 2, 1, 0 } },
					{ { 2, 0, 1 }, { 2, 1, 1 }, { 2, 2, 1 }, { 2, 1, 1 } } },
			{ { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 0, 0 }, { 0, 1, 0 } },
					{ { 1, 0, 0 }, { 1, 1, 0 }, { 1, 0, 0 }, { 1, 1, 0 } },
					{ { 2, 0, 0 }, { 3, 1, 0 }, { 2, 0, 0 }, { 3, 1, 0 } },
					{ { 2, 0, 1 }, { 3, 1, 1 }, { 2, 0, 1 }, { 3, 1, 1 } } } };
	public static final byte[][][] FRAMESEQUENCE_CART = {
			{ { 0, 0, 0 } }, { { 1, 0, 0 } }, { { 2, 0, 0 } }, { { 2, 0, 1 } } };
	public static final byte[][][] FRAMESEQUENCE_CARTWALK = {
			{ { 0, 0, 0 }, { 0, 1, 0 } }, { { 1, 0, 0 }, { 1, 1, 0 } },
			{ { 2, 0, 0 }, { 2, 1, 0 } }, { { 2, 0, 1 }, { 2, 1, 1 } } };
	public static final byte[][][] FRAMESEQUENCE_PET_STAND = {
			{ { 0, 0, 0 } }, { { 1, 0, 0 } }, { { 2, 0, 0 } }, { { 2, 0, 1 } } };
	public static final byte[][][] FRAMESEQUENCE_PET_WALK = {
			{ { 0, 0, 0 }, { 0, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 } },
			{ { 1, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 0 } },
			{ { 2, 0, 0 }, { 2, 0, 0 }, { 2, 1, 0 }, { 2, 1, 0 } },
			{ { 2, 0, 1 }, { 2, 0, 1 }, { 2, 1, 1 }, { 2, 1, 1 } } };

	public int rx, ry;
	public byte dir = 1;
	/** 0 stand, 1 walk, 5 auto-walk */
	public byte moveState;
	public byte type;
	public PipImage img;
	public String name;
	public short iconID;
	public short alertRange;
	public byte politics;
	public int color = 0xFFFFFF;
	public boolean visible = true;
	public boolean isShowName;
	public boolean ring = true;
	public byte state = -1;
	/** screen position of the name (bottom-left) */
	public int tx, ty;
	public int frame;
	public int frameIndex;
	public int index;
	public int frame_Trans;
	public byte[][][] frameSequence;
	public byte[][] playerFrameSequence;
	/** way points, Integer (x << 16 | y); a negative value is a marker (see PlayerSprite) */
	public Vector wpList;
	public int wpPointer, wpDir;
	/** chat bubble, shown 10 s from msgTime */
	public String msg;
	public long msgTime;
	public PipImage splashImg;
	public short splashIcon;
	public byte flyType, flyFrameType;
	public short flyIcon;
	public PipImage flyImage;
	/** rider offset on a built-in mount (flyFrameType 0) */
	public int flyOffsetX, flyOffsetY;
	/** frame data of a floating mount (flyFrameType 1) */
	public FrameSequence flySequence = new FrameSequence();
	public int vipLevel;
	public boolean spriteChangeFigure;

	/**
	 * Pets (type 4) start on the pet stand table. NpcSprite starts with no table, so cycle and
	 * draw skip the animation lookup until one is set.
	 */
	public BaseSprite(byte type) {
		this.type = type;
		if (type == 4) {
			frameSequence = FRAMESEQUENCE_PET_STAND;
			playerFrameSequence = FRAMESEQUENCE_PET_STAND[dir];
		} else if (!(this instanceof NpcSprite)) {
			frameSequence = FRAMESEQUENCE_PLAYER_STAND;
			playerFrameSequence = FRAMESEQUENCE_PLAYER_STAND[dir];
		}
	}

	public int getWidth() {
		return img == null ? 0 : img.getWidth(0);
	}

	/** Advances the animation, the mount frames, and picks up mount and firework images. */
	public void cycle() {
		// A null or empty table leaves frame as it is.
		if (playerFrameSequence != null && playerFrameSequence.length > 0) {
			frameIndex++;
			if (frameIndex >= playerFrameSequence.length) {
				frameIndex = 0;
			}
			frame = playerFrameSequence[frameIndex][0];
		}
		if (flyIcon > 0) {
			// Asked for again every cycle while the cache gives null. Until then draw shows the
			// rider alone.
			if (flyImage == null) {
				flyImage = World.spriteImageCache.getImage(GameState.TYPE_FLY, flyIcon);
			}
			flySequence.setType(moveState != 0);
			flySequence.setFrameIndex();
		}
		// Icons 0 and 1 mean no firework. The lookup repeats each cycle until it returns an image.
		if (splashIcon > 1 && splashImg == null) {
			splashImg = World.getSpriteImageSet(GameState.TYPE_SPLASH, splashIcon);
		}
	}

	public void draw(Graphics g) {
		if (!visible || img == null) {
			return;
		}
		int sx = rx - World.viewX;
		int sy = ry - World.viewY;
		int raise = 0;
		// The length check covers a table swapped for a shorter one before cycle ran. With no
		// table, the last frame_Trans is kept.
		if (playerFrameSequence != null && frameIndex < playerFrameSequence.length) {
			raise = playerFrameSequence[frameIndex][1];
			frame_Trans = playerFrameSequence[frameIndex][2] > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
		int w = img.getWidth(frame);
		int h = img.getHeight(frame);
		if (splashImg != null) {
			// Centred on the sprite at the foot line, so it does not follow the step raise.
			splashImg.draw(g, 0, sx + (w >> 1), sy, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (flyIcon > 0 && flyImage != null) {
			drawMounted(g, sx, sy - raise);
		} else {
			img.draw(g, frame, sx, sy - raise, Graphics.BOTTOM | Graphics.LEFT, frame_Trans);
		}
		if (NetPlayerSprite.isChoosed) {
			g.setColor(0xFFFF00);
			// drawRect covers width + 1 pixels, so the box lies one pixel outside the frame on
			// every side.
			g.drawRect(sx - 1, sy - h - 1, w + 1, h + 1);
		}
		// NPCs draw their names in NpcSprite.drawNPCName, except arrows, which set tx/ty in cycle.
		if (isShowName && name != null
				&& (!(this instanceof NpcSprite) || politics == NpcSprite.NPC_TYPE_ARROWS)) {
			World.draw3DString(g, name, tx, ty, Graphics.BOTTOM | Graphics.LEFT, color);
		}
		if (msg != null) {
			// The bubble's bottom sits one LINE_HEIGHT above the top of the frame.
			World.draw3DString(g, msg, sx + (w >> 1), sy - h - GameState.LINE_HEIGHT,
					Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF);
		}
	}

	/** Rider and mount, x = rider's left edge and y = foot line on screen. */
	private void drawMounted(Graphics g, int x, int y) {
		// The mount is centred on the rider's current frame.
		int cx = x + (img.getWidth(frame) >> 1);
		boolean mirror = frame_Trans == Sprite.TRANS_MIRROR;
		if (flyFrameType == 1) {
			FrameSequence fs = flySequence;
			int my = y - fs.getFlyOffset();
			int mf = fs.getFrame();
			int mw = flyImage.getWidth(mf);
			int pf = fs.getPlayerFrame();
			int left = cx - (mw >> 1);
			// When mirrored, offx counts from the mount's right edge. Example: left 10, mount
			// width 40, offx 6, rider width 16 gives px 16, or 10 + 40 - 6 - 16 = 28 when
			// mirrored.
			int px = mirror ? left + mw - fs.getOffx() - img.getWidth(pf) : left + fs.getOffx();
			int trans = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			// The light is drawn first, so it lies under both mount and rider.
			if (fs.light != null) {
				fs.light.move(cx, y);
				fs.light.drawLocus(g);
				fs.light.drawFoot(g);
			}
			// isPlayerUp picks the order: the rider is drawn over the mount, or under it.
			if (!fs.isPlayerUp()) {
				img.draw(g, pf, px, my - fs.getOffy(), Graphics.BOTTOM | Graphics.LEFT, trans);
			}
			flyImage.draw(g, mf, cx, my, Graphics.BOTTOM | Graphics.HCENTER, trans);
			if (fs.isPlayerUp()) {
				img.draw(g, pf, px, my - fs.getOffy(), Graphics.BOTTOM | Graphics.LEFT, trans);
			}
		} else {
			byte[][] seq = FRAMESEQUENCE_FLY_MOVE[flyType & 1][dir];
			// The modulo keeps the 4-step mount table in range whatever the rider's table length.
			byte[] step = seq[frameIndex % seq.length];
			flyImage.draw(g, step[0], cx, y - step[1], Graphics.BOTTOM | Graphics.HCENTER,
					step[2] > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			// Facing left, the rider offset is mirrored by flipping its sign.
			img.draw(g, frame, x + (mirror ? -flyOffsetX : flyOffsetX), y - flyOffsetY,
					Graphics.BOTTOM | Graphics.LEFT, frame_Trans);
		}
	}

	/**
	 * Walking (state != 0) or standing sequence facing d; on a mount the seated or standing
	 * mount sequence. restart starts the sequence from its first step.
	 */
	public void setSequence(byte state, byte d, boolean restart) {
		byte[][][] seq;
		if (flyIcon > 0) {
			// On a mount, walking and standing share one rider table. Only flySequence.setType
			// tells them apart.
			seq = flyType == 1 ? FRAMESEQUENCE_PLAYER_SITDOWN_MOVE : FRAMESEQUENCE_PLAYER_STAND_MOVE;
		} else {
			seq = state == 0 ? FRAMESEQUENCE_PLAYER_STAND : FRAMESEQUENCE_PLAYER_WALK;
		}
		// The phase is kept when only the facing changes, so a turn while walking does not restart
		// the step.
		if (restart || seq != frameSequence) {
			frameIndex = 0;
			index = 0;
		}
		frameSequence = seq;
		flySequence.setType(state != 0);
		// turn must come after frameSequence is set, so it takes the row from the new table.
		turn(d);
	}

	/** Pet form: one direction's steps. */
	public void setSequence(byte[][] seq) {
		// Compared by identity; seq needs at least one step.
		if (playerFrameSequence != seq) {
			playerFrameSequence = seq;
			frameIndex = 0;
			frame = seq[0][0];
		}
	}

	public void setFrameSequence(byte[][][] seq) {
		frameSequence = seq;
		frameIndex = 0;
		// The current facing is kept if the table has it; otherwise the sprite faces up.
		turn(dir < seq.length ? dir : 0);
	}

	private void turn(byte d) {
		dir = d;
		flySequence.setDir(d);
		// If d is past the table, dir changes but the old row stays.
		if (frameSequence != null && d < frameSequence.length) {
			playerFrameSequence = frameSequence[d];
			if (frameIndex >= playerFrameSequence.length) {
				frameIndex = 0;
			}
			frame = playerFrameSequence[frameIndex][0];
		}
	}

	/** Faces the way point wpList[wpPointer]. */
	public void setAutoDir() {
		if (wpList == null || wpPointer < 0 || wpPointer >= wpList.size()) {
			return;
		}
		int dest = ((Integer) wpList.elementAt(wpPointer)).intValue();
		if (dest < 0) {
			return;
		}
		// The x in the point is a left edge, like rx. y is the low 16 bits, 0 to 65535.
		int dx = (dest >> 16) - rx;
		int dy = (dest & 0xFFFF) - ry;
		if (dx != 0 || dy != 0) {
			turn(dirTo(dx, dy));
		}
	}

	private static byte dirTo(int dx, int dy) {
		// Ties go horizontal; dx = dy = 0 gives 3.
		if (Math.abs(dx) >= Math.abs(dy)) {
			return (byte) (dx < 0 ? 2 : 3);
		}
		return (byte) (dy < 0 ? 0 : 1);
	}

	/**
	 * One step of at most PLAYERSTEP toward (x, y), where x is the sprite's centre: first along
	 * x, then along y. Returns true when there.
	 */
	public boolean wpMoveTo(int x, int y) {
		// Integer half: a width of 15 gives 7.
		int half = getWidth() / 2;
		int dx = x - (rx + half);
		int dy = y - ry;
		// Only one axis moves per call, x until it matches, so the path is L-shaped.
		if (dx != 0) {
			int s = Math.min(Math.abs(dx), PLAYERSTEP);
			rx += dx < 0 ? -s : s;
			if (dir != dirTo(dx, 0)) {
				turn(dirTo(dx, 0));
			}
		} else if (dy != 0) {
			int s = Math.min(Math.abs(dy), PLAYERSTEP);
			ry += dy < 0 ? -s : s;
			if (dir != dirTo(0, dy)) {
				turn(dirTo(0, dy));
			}
		}
		return rx + half == x && ry == y;
	}

	/**
	 * Follows wpList from wpPointer (other players and carts); at the end the list is dropped and
	 * the sprite stands. Marker points (negative) are skipped.
	 */
	public void goWithWayPoint() {
		if (wpList == null) {
			return;
		}
		if (wpPointer >= 0 && wpPointer < wpList.size()) {
			int dest = ((Integer) wpList.elementAt(wpPointer)).intValue();
			// A marker costs no movement; the pointer passes it in the same call. While not there,
			// the pointer stays.
			if (dest >= 0 && !wpMoveTo((dest >> 16) + getWidth() / 2, dest & 0xFFFF)) {
				return;
			}
			wpPointer++;
			if (wpPointer < wpList.size()) {
				// Faces the next point at once instead of waiting for the first step.
				setAutoDir();
				return;
			}
		}
		// Also reached when wpPointer was already out of range.
		wpList = null;
		wpPointer = 0;
		moveState = 0;
		// Carts go back to their stand table. Type 3 keeps its table; everything else stands.
		if (frameSequence == FRAMESEQUENCE_CARTWALK) {
			setFrameSequence(FRAMESEQUENCE_CART);
		} else if (type != 3) {
			setSequence((byte) 0, dir, true);
		}
	}

	/**
	 * Keeps the pet one sprite width behind its owner (opposite the facing), moving it at most
	 * PLAYERSTEP per axis a cycle; a pet far away is put there at once.
	 */
	public void setPetPosition(PetSprite pet) {
		// A sprite with no image (width 0) uses 16.
		int d = getWidth() > 0 ? getWidth() : 16;
		// Centres the pet under the owner: owner width 32 and pet width 16 give rx + 8.
		int x = rx + ((getWidth() - pet.getWidth()) >> 1);
		int y = ry;
		// Facing up puts the pet below; facing left puts it to the right.
		switch (dir) {
		case 0:
			y += d;
			break;
		case 1:
			y -= d;
			break;
		case 2:
			x += d;
			break;
		default:
			x -= d;
			break;
		}
		int dx = x - pet.rx;
		int dy = y - pet.ry;
		// Manhattan distance. With d = 32, a pet more than 256 pixels off jumps.
		if (Math.abs(dx) + Math.abs(dy) > d * 8) {
			pet.rx = x;
			pet.ry = y;
			return;
		}
		pet.rx += Math.max(-PLAYERSTEP, Math.min(PLAYERSTEP, dx));
		pet.ry += Math.max(-PLAYERSTEP, Math.min(PLAYERSTEP, dy));
	}

	/** Rider offset packed as x << 16 | y. */
	public void calcFlyOffsetXY(int packed) {
		// >> keeps the sign of x; y is taken unsigned. Example: 0x00050003 gives x 5, y 3.
		flyOffsetX = packed >> 16;
		flyOffsetY = packed & 0xFFFF;
	}

	/** Copies a team member's floating-mount frame data (the light is kept). */
	public void setTeamFlyFrameSequence(byte[] playerSeq, byte[] flyOffset, byte[] standLeft, byte[] moveLeft,
			int offx, int offy, boolean playerUp) {
		flySequence.setPlayerSeq(playerSeq);
		flySequence.setFlyOffset(flyOffset);
		flySequence.setStandLeft(standLeft);
		flySequence.setMoveLeft(moveLeft);
		flySequence.setOffx(offx);
		flySequence.setOffy(offy);
		flySequence.setPlayerUp(playerUp);
	}
}
