/*
 * Moves and draws one player character. Each cycle advances the animation, then runs handleMove
 * for key-driven walking (moveState 1) or cycleWayPoint for auto-walking (moveState 5), then
 * places the pet and expires an old chat message. handleKey turns input into direction and
 * moveState, and addWayPoint builds the packed waypoint list that wpGoWithWayPoint consumes. When
 * the way ahead is blocked, handleMove uses World.collisionMap, newStep and side probes to slide
 * around the obstacle. The static status field is shared by every instance and decides whether
 * draw shows the auto-walk icon.
 */
package pip.sprite;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import pip.GameState;
import pip.World;
import pip.io.UWAPSegment;
import pip.playerdata.PlayerData;

public class PlayerSprite extends BaseSprite
{

	/**
	 * Source of the guild name and title that draw puts above the head.
	 */
	public PlayerData pd;

	public int paletteid;

	public int playerID;

	/**
	 * Cycles to skip before the next waypoint step. wpGoWithWayPoint sets it to 1 at each reached
	 * waypoint that is not the last, so the sprite pauses for one cycle there.
	 */
	public int autoWalkDelay = 0;

	/**
	 * Reset to 0 by handleKey whenever no direction is pressed.
	 */
	public long time;

	/**
	 * When set, the sprite is forced back to moveState 0 and the flag is cleared. This happens
	 * when a waypoint walk ends, or when cycleWayPoint runs with no list.
	 */
	public boolean leaveParty;

	public int lastMapId;

	public int lastPositionX;

	public int lastPositionY;

	/**
	 * Pet that follows this sprite; null when there is none. cycle repositions it, and the walking
	 * code keeps its sequence in step with this sprite.
	 */
	public PetSprite petCurrent;

	int autoWayFrame;

	/**
	 * Static, so one value is shared by all player sprites: 0 once a waypoint list is started, 1
	 * after a plain cycle or finished walk, 2 while wpGoWithWayPoint runs.
	 */
	public static byte status = 0;

	/**
	 * Position at the start of the latest cycle, before any movement. getCollisionBox returns the
	 * box at this point for any type other than 0.
	 */
	protected int lastX, lastY;

	public PlayerSprite(byte type)
	{
		super(type);
		// Player sprites always show their name.
		isShowName = true;
	}

	public void draw(Graphics g, short x1, short y1)
	{
		draw(g, x1, y1, false);
	}

	public void draw(Graphics g, short x1, short y1, boolean isSelfInParty)
	{
		g.setFont(GameState.smFont);
		// ty and tx centre the name over frame 0 of the image. For example, a 40-pixel-wide name
		// over a 24-pixel-wide image gives a tx 8 pixels left of the sprite's screen x.
		ty = ry - World.viewY - img.getHeight(0);
		int fw = GameState.smFont.stringWidth(name);
		tx = rx - World.viewX - (fw - img.getWidth(0)) / 2;
		// 绘制帮会名或称号
		String drawName = "";
		// titleFlag picks the line above the name: 0 shows the guild name in angle brackets when
		// one is set, 1 shows the title, and other values show nothing.
		if (World.titleFlag == 0) {
			if (pd.tongName != null && !pd.tongName.equals("")) {
				drawName = "<" + pd.tongName + ">";
			}
		} else if (World.titleFlag == 1) {
			drawName = pd.titleName;
		}

		// Only non-blank text is drawn. It sits one small-font line above the name and is centred
		// the same way.
		if (drawName != null && drawName.trim() != null && drawName.trim().length() > 0) {
			int titleY = ty - GameState.CHAR_HEIGHT_SM + 2;
			int titleX = rx - World.viewX - (GameState.smFont.stringWidth(drawName) - img.getWidth(0)) / 2;
			World.draw3DString(g, drawName, titleX, titleY, Graphics.BOTTOM | Graphics.LEFT, 0xFEEE);
		}

		// 绘制自动寻路图标
		if (status == 2) {
			int titleY = ty - GameState.LINE_HEIGHT - 2;
			int titleX = rx - World.viewX;
			// Shows stateIcon frames 8, 7 and 6 in turn, each for three ticks: ticks 0 to 2 show
			// 8, 3 to 5 show 7, 6 to 8 show 6, then the cycle repeats.
			int[] iconFrame = { 8, 7, 6 };
			if (iconFrame != null) {
				World.stateIcon.draw(g, iconFrame[(int) (World.tick / 3L % 3L)], titleX + 10, titleY - 20, Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			if (World.tick % 3L == 0) {
				autoWayFrame++;
			}
			if (autoWayFrame >= 3) {
				autoWayFrame = 0;
			}
		}

		// The bound check keeps frameIndex inside the sequence table. A positive third column
		// marks a frame that is drawn mirrored.
		if (frameIndex < playerFrameSequence.length) {
			frame_Trans = playerFrameSequence[frameIndex][2] > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
		super.draw(g);

		// The team-leader badge sits one font height plus 6 pixels above the name. It bobs down 2
		// pixels every other group of three ticks.
		if (World.teamLeader == true) {
			ty -= (GameState.smFont.getHeight() + 6);
			ty = (int) (ty + (World.tick / 3L % 2L) * 2L);
			int td = GameState.smFont.stringWidth(name);
			int i = fw > td ? fw : td;
			GameState.drawButtons(g, (byte) 3, tx + (i - 4) / 2, ty);
		}

	}

	public void cycle(long timeElapsed, World map)
	{
		// The animation index wraps to 0 past the end of playerFrameSequence, and setIndex loads
		// that row's first frame.
		super.cycle();
		// Saved before handleMove or cycleWayPoint changes rx and ry, so the previous position is
		// still available afterwards.
		lastX = rx;
		lastY = ry;
		index++;
		if (index >= playerFrameSequence.length) {
			index = 0;
		}
		setIndex((byte) index);
		// Reset on every cycle. wpGoWithWayPoint raises it to 2 again while an auto-walk is still
		// running, so the icon disappears as soon as walking stops.
		status = 1;

		switch (moveState) {
		case 1:
			handleMove(map);
			break;

		case 5:
			cycleWayPoint();
			break;
		}
		if (petCurrent != null) {
			setPetPosition(petCurrent);
		}
		// A chat message older than 10000 ms, that is 10 seconds, is dropped.
		if (msg != null && System.currentTimeMillis() - msgTime > 10000) {
			msg = null;
			msgTime = 0;
		}
	}

	/**
	 * 根据方向和移动状态更新动作索引
	 */
	public void getRealIndex()
	{
		// The index is dir when moveState is 0 and dir + 4 otherwise, so dir 2 while moving gives
		// 6. frame restarts at 0 only when the index changes, so an animation already running
		// isn't reset.
		int tmp = dir;
		if (moveState != 0) {
			tmp = dir + 4;
		}
		if (tmp != index) {
			index = (byte) tmp;
			frame = 0;
		}
	}

	public void setIndex(byte in)
	{
		// Uses the first column of the given row as the current frame.
		frame = playerFrameSequence[in][0];
	}

	private void handleMove(World map)
	{
		status = 1;
		// In a team, only the leader moves itself here; other members return without stepping.
		if (World.teamStatus == 1 && !World.teamLeader) {
			return;

		}
		int x1 = 0;
		int y1 = 0;
		// Direction codes used throughout: 0 is up (-y), 1 down (+y), 2 left (-x), 3 right (+x).
		switch (dir) {
		case 0:
			x1 = 0;
			y1 = -PLAYERSTEP;
			break;
		case 1:
			x1 = 0;
			y1 = PLAYERSTEP;
			break;
		case 2:
			x1 = -PLAYERSTEP;
			y1 = 0;
			break;
		case 3:
			x1 = PLAYERSTEP;
			y1 = 0;
			break;
		}
		int xx = x1 + rx;
		int yy = y1 + ry;
		// The box tested is sprite-wide and one tile tall, ending at ry (the feet). The returned
		// value is used as the distance actually allowed, and 0 means blocked.
		short realStep = (short) map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, dir, PLAYERSTEP, rx,
				ry - World.tileHeight);
		// 正前方受阻时尝试侧向绕行
		if (realStep == 0) {
			// Blocked ahead, so the sprite tries to slide sideways. First, newStep looks for an
			// open lane beside the obstacle. Its result is 1 to 4, meaning direction code plus
			// one, and one PLAYERSTEP is taken that way if that is free.
			x1 = 0;
			y1 = 0;
			int x2 = 0, y2 = 0, x3 = 0, y3 = 0, newDirect1 = 0, newDirect2 = 0, newDirect3 = 0;
			newDirect2 = dir;
			newDirect3 = dir;
			int newStep = PLAYERSTEP * 3;
			int stepCase = this.newStep(dir, newStep, map);
			if (stepCase > 0) {
				switch (stepCase) {
				case 1:
					x1 = 0;
					realStep = (short) map.collisionMap(rx, ry - PLAYERSTEP - World.tileHeight, this.getWidth(), World.tileHeight,
							0, PLAYERSTEP, rx, ry - World.tileHeight);
					if (realStep != 0) {
						y1 = -PLAYERSTEP;
					}
					break;

				case 2:
					x1 = 0;
					newDirect1 = 1;
					if (map.collisionMap(rx, ry + PLAYERSTEP - World.tileHeight, this.getWidth(), World.tileHeight,
							newDirect1, PLAYERSTEP, rx, ry - World.tileHeight) > 0) {
						y1 = PLAYERSTEP;
					}
					break;
				case 3:
					newDirect1 = 2;
					if (map.collisionMap(rx - PLAYERSTEP, ry - World.tileHeight, this.getWidth(), World.tileHeight,
							newDirect1, PLAYERSTEP, rx, ry - World.tileHeight) > 0) {
						x1 = -PLAYERSTEP;
					}
					y1 = 0;
					break;
				case 4:
					newDirect1 = 3;
					if (map.collisionMap(rx + PLAYERSTEP, ry - World.tileHeight, this.getWidth(), World.tileHeight,
							newDirect1, PLAYERSTEP, rx, ry - World.tileHeight) > 0) {
						x1 = PLAYERSTEP;
					}
					y1 = 0;
					break;
				}
			}
			// Next the two sides perpendicular to dir are probed 3 * PLAYERSTEP away: newDirect2
			// is left or up, and newDirect3 is right or down.
			switch (dir) {
			case 0:
				newDirect2 = 2;
				break;
			case 1:
				newDirect2 = 2;
				break;
			case 2:
				newDirect2 = 0;
				break;
			case 3:
				newDirect2 = 0;
				break;
			}

			switch (newDirect2) {
			case 0:
				x2 = 0;
				y2 = -newStep;
				break;
			case 1:
				x2 = 0;
				y2 = newStep;
				break;
			case 2:
				x2 = -newStep;
				y2 = 0;
				break;
			case 3:
				x2 = newStep;
				y2 = 0;
				break;
			}
			xx = x2 + rx;
			yy = y2 + ry;
			short newRealStep2 = (short) map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDirect2,
					newStep, rx, ry - World.tileHeight);

			switch (dir) {
			case 0:
				newDirect3 = 3;
				break;
			case 1:
				newDirect3 = 3;
				break;
			case 2:
				newDirect3 = 1;
				break;
			case 3:
				newDirect3 = 1;
				break;
			}

			switch (newDirect3) {
			case 0:
				x3 = 0;
				y3 = -newStep;
				break;
			case 1:
				x3 = 0;
				y3 = newStep;
				break;
			case 2:
				x3 = -newStep;
				y3 = 0;
				break;
			case 3:
				x3 = newStep;
				y3 = 0;
				break;
			}
			xx = x3 + rx;
			yy = y3 + ry;
			short newRealStep3 = (short) map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDirect3,
					newStep, rx, ry - World.tileHeight);

			// If the two probes differ, the side with more room wins and replaces the newStep
			// move, capped at PLAYERSTEP / 2. For example, facing up with left returning 6 and
			// right returning 0, the sprite moves left by min(6, PLAYERSTEP / 2). If they are
			// equal, the newStep result stands.
			if (newRealStep2 != newRealStep3) {
				if (newRealStep2 > newRealStep3) {
					newRealStep2 = (short) (Math.min(newRealStep2, PLAYERSTEP / 2));
					switch (newDirect2) {
					case 0:
						x1 = 0;
						y1 = -newRealStep2;
						break;
					case 1:
						x1 = 0;
						y1 = newRealStep2;
						break;
					case 2:
						x1 = -newRealStep2;
						y1 = 0;
						break;
					case 3:
						x1 = newRealStep2;
						y1 = 0;
						break;
					}
				} else {
					newRealStep3 = (short) (Math.min(newRealStep3, PLAYERSTEP / 2));
					switch (newDirect3) {
					case 0:
						x1 = 0;
						y1 = -newRealStep3;
						break;
					case 1:
						x1 = 0;
						y1 = newRealStep3;
						break;
					case 2:
						x1 = -newRealStep3;
						y1 = 0;
						break;
					case 3:
						x1 = newRealStep3;
						y1 = 0;
						break;
					}
				}
			}
		} else {
			// Clear ahead: the sprite moves by exactly the distance collisionMap returned.
			switch (dir) {
			case 0:
				x1 = 0;
				y1 = -realStep;
				break;
			case 1:
				x1 = 0;
				y1 = realStep;
				break;
			case 2:
				x1 = -realStep;
				y1 = 0;
				break;
			case 3:
				x1 = realStep;
				y1 = 0;
				break;
			}
		}

		rx += x1;
		ry += y1;

	}

	public void cycleWayPoint()
	{
		if (wpList != null) {
			// The walk sequence is set only when it isn't already one of the three walking
			// sequences, so the animation isn't restarted on every cycle.
			if (frameSequence != FRAMESEQUENCE_PLAYER_WALK && frameSequence != FRAMESEQUENCE_PLAYER_SITDOWN_MOVE
					&& frameSequence != FRAMESEQUENCE_PLAYER_STAND_MOVE) {
				setAutoDir();
				setSequence(moveState, dir, true);
			}
			// 让宠物与主角保持同步行走
			if (petCurrent != null && petCurrent.playerFrameSequence != FRAMESEQUENCE_PET_WALK[dir]) {
				petCurrent.setPetSequence((byte) 1, dir);
			}
			// wpPointer is checked against the list bounds before the step logic reads the
			// element.
			if (wpPointer >= 0 && wpPointer < wpList.size()) {
				wpGoWithWayPoint();
			}
		} else {
			// With no list left, a pending leaveParty forces the sprite back to state 0.
			if (leaveParty) {
				setState((byte) 0, true);
				leaveParty = false;
			}
		}
	}

	private byte wpGoWithWayPoint()
	{
		// Marks auto-walking for draw. It is returned unchanged when the step is skipped.
		status = 2;

		// Other players always step. The local player steps only while World.doorIndex is -1.
		if (this.playerID != World.player.playerID || World.doorIndex == -1) {
			if (autoWalkDelay > 0) {
				autoWalkDelay--;
				return status;
			}

			int spriteX = rx + this.getWidth() / 2;
			int spriteY = ry;

			int dest = ((Integer) wpList.elementAt(wpPointer)).intValue();

			// Waypoints are packed as (x << 16) | y, so the high half is x and the low 16 bits are
			// y; a y of 300 at x 40 is 0x0028012C. The sprite width is half-added so x compares
			// against the sprite's centre, matching spriteX.
			int destx = (dest >> 16) + this.getWidth() / 2;
			int desty = dest & 0xFFFF;
			int diffx = destx - spriteX;
			int diffy = desty - spriteY;
			// 到达当前路点
			if (diffx == 0 && diffy == 0)
			{
				// Target reached: the pointer advances by wpDir to the next entry.
				wpPointer += wpDir;
				if (wpPointer != wpList.size()) {
					dest = ((Integer) wpList.elementAt(wpPointer)).intValue();
					// For the local player, an entry with the sign bit set is a marker, not a
					// position. The exact value 0xc0000000 sends a position report (segment 258
					// with rx and ry). Any other marker ends the walk and stores the entry with
					// the sign bit cleared as navigationTarget.
					if (this.playerID == World.player.playerID && (dest & Integer.MIN_VALUE) != 0) {
						if (dest == 0xc0000000) {
							try {
								World.requestSendPosition();
								UWAPSegment seg = new UWAPSegment((short) 258);
								seg.writeInt(0x40000000);
								seg.writeShort((short) this.rx);
								seg.writeShort((short) this.ry);
								seg.flush();
								GameState.sendRequest(seg);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The marker is done with: dropped, and the pointer set back on the
							// reached waypoint, so the next cycle steps on from there.
							wpList.removeElementAt(wpPointer);
							// With wpDir 1, the pointer goes back to the reached waypoint. Because
							// diff is 0 there, the next cycle advances again onto the entry that
							// moved into the removed slot.
							wpPointer -= wpDir;
						} else {
							World.navigationTarget = dest & Integer.MAX_VALUE;
							wpList = null;
							setSequence((byte) 0, dir, true);
							if (petCurrent != null) {
								petCurrent.setPetSequence(moveState, dir);
							}
						}

						return moveState;
					}
					// Normal waypoint: wait one cycle before heading to the next one.
					autoWalkDelay = 1;
				}
				// End of the list: auto-walk stops, the stopping-point display is cleared, and the
				// sprite stands. Only the local player's moveState is reset to 0 here; a sprite
				// with leaveParty set is also forced to 0 through setState.
				if (wpPointer == wpList.size()) {
					wpList = null;
					status = 1;
					// 客户端自动寻路到达目的地，检测断点
					World.checkEndNPC();
					// 寻路到达目标点取消停靠点
					World.posFrame = -1;
					World.showPos = false;

					setSequence((byte) 0, dir, true);
					if (leaveParty) {
						setState((byte) 0, true);
						leaveParty = false;
						if (petCurrent != null)
							petCurrent.setPetSequence((byte) 0, dir);
					}
					if (this.playerID == World.player.playerID) {
						moveState = 0;
						if (petCurrent != null)
							petCurrent.setPetSequence((byte) 0, dir);
					}
				}

				return status;
			}

			// While showPos is on, a true result from wpMoveTo drops the list's first element.
			if (World.showPos) {
				if (wpMoveTo(destx, desty)) {
					wpList.removeElementAt(0);
				}
			} else {
				wpMoveTo(destx, desty);
			}
		}
		return status;
	}

	public void setState(byte state)
	{
		setState(state, false);
	}

	public void setState(byte state, boolean focus)
	{
		// While auto-walking (moveState 5), only a call with focus true can change the state.
		// Entering state 0 also switches to the standing sequence.
		if (moveState != 5 || focus) {
			moveState = state;
			if (state == 0) {
				setSequence(state, dir, false);
			}
		}
	}

	public void handleKey()
	{
		// World.direction is the default. Pressed keys 0 to 3 override it, and the first pressed
		// key in that order wins.
		byte direct = World.direction;
		if (World.isKeyPressed(0, false)) {
			direct = 0;
		} else if (World.isKeyPressed(1, false)) {
			direct = 1;
		} else if (World.isKeyPressed(2, false)) {
			direct = 2;
		} else if (World.isKeyPressed(3, false)) {
			direct = 3;
		}

		// No direction (-1) stops a manual walk and shows frame 0. An auto-walk keeps running.
		if (direct == -1) {
			if (moveState != 5) {
				moveState = 0;
				setSequence(moveState, dir, false);
				time = 0;
				setIndex((byte) 0);
			}
			return;
		} else {
			// Turning clears the nearest-NPC tracking, so it is measured again from the new
			// facing.
			if (dir != direct) {
				GameState.minNpcDist = 999999;
				GameState.showDescNpcId = -1;
			}
			World.navigationTarget = 0;
			// Any direction input cancels an auto-walk: the local player is forced into state 1
			// and the waypoint list is dropped.
			if (moveState == 5) {
				World.player.setState((byte) 1, true);
				if (petCurrent != null)
					petCurrent.setPetSequence(moveState, direct);
				wpList = null;
			}

			if (moveState == 1) {
				if (dir != direct) {
				}
			} else if (moveState == 0) {
				// From standing, the first press in a new direction only turns the sprite. Walking
				// starts on a later call while it already faces that way. For example, facing up
				// and holding right: the first call turns to dir 3, and the next call sets
				// moveState 1.
				if (dir == direct) {
					moveState = 1;
					setSequence(moveState, dir, true);
					if (petCurrent != null)
						petCurrent.setPetSequence(moveState, direct);
				}
			}
			if (dir != direct) {
				setSequence(moveState, direct, false);
			}
			dir = direct;

			// 玩家离开清除停靠点
			World.posFrame = -1;
			World.showPos = false;

			// Manual input also discards the local player's waypoints and stopping point, and
			// turns the pet to match.
			World.player.wpList = null;
			if (petCurrent != null)
				petCurrent.dir = direct;
		}
	}

	public void addWayPoint(short x, short y)
	{
		// Waypoints are appended to any existing list. A new list is seeded with the current
		// position so the walk starts where the sprite stands.
		Vector lst = wpList;
		if (lst == null) {
			lst = new Vector();
			lst.addElement(new Integer((rx << 16) | ry));
			// Index 0 is the start point, so the first target is index 1.
			wpPointer = 1;
			wpDir = 1;
			// Only a standing or walking sprite is switched to auto-walk.
			if (moveState == 0 || moveState == 1) {
				moveState = 5;
			}

			status = 0;
		}
		// Packed as (x << 16) | y, the same form wpGoWithWayPoint unpacks.
		lst.addElement(new Integer((x << 16) | y));
		wpList = lst;
	}

	public short getXPoint()
	{
		// Tile column of the sprite's centre, found by shifting by World.tileW. For example, rx
		// 100, width 16 and tileW 4 give (100 + 8) >> 4 = 6.
		return ((short) ((rx + this.getWidth() / 2) >> World.tileW));
	}

	public short getYPoint()
	{
		// Tile row of the feet, found by shifting ry by World.tileH.
		return ((short) (ry >> World.tileH));
	}

	public int[] getCollisionBox(int type)
	{
		int x1 = 0, y1 = 0, w1 = 0, h1 = 0;
		// Type 0 gives the box at the current position. Any other type gives the box where the
		// sprite stood when the latest cycle began.
		if (type == 0) {
			x1 = rx;
			y1 = ry - World.tileHeight;
		} else {
			x1 = lastX;
			y1 = lastY - World.tileHeight;
		}
		w1 = this.getWidth();

		// While flying with an image, the box is taller by half the fly sequence's y offset. For
		// example, tileHeight 16 and offy 10 give a height of 21.
		if (flyIcon > 0 && flyImage != null) {
			h1 = World.tileHeight + (flySequence.getOffy() >> 1);
		} else {
			h1 = World.tileHeight;
		}
		return new int[] { x1, y1, w1, h1 };
	}

	public int getOriginX()
	{
		// Horizontal centre and feet: the same point wpGoWithWayPoint compares waypoints against.
		return (rx + this.getWidth() / 2);
	}

	public int getOriginY()
	{
		return ry;
	}

	public int newStep(int newDir, int newStep, World map)
	{
		int x1 = 0;
		int y1 = 0;
		// The forward point comes from the field dir, not from newDir. handleMove passes dir for
		// both, so they match there.
		switch (dir) {
		case 0:
			x1 = 0;
			y1 = -PLAYERSTEP;
			break;
		case 1:
			x1 = 0;
			y1 = PLAYERSTEP;
			break;
		case 2:
			x1 = -PLAYERSTEP;
			y1 = 0;
			break;
		case 3:
			x1 = PLAYERSTEP;
			y1 = 0;
			break;
		}
		int xx = x1 + rx;
		int yy = y1 + ry;
		int SA1, SA2, SA3, SA4, SB1, SB2, SB3, SB4, C;
		// For up or down, lanes are probed at 2, 4, 6 and 8 times PLAYERSTEP to the left (SA) and
		// right (SB) of the forward point, using the same one-tile box as handleMove.
		if (newDir == 0) {
			SA1 = goDir(xx, 2);
			SA2 = goDir(SA1, 2);
			SA3 = goDir(SA2, 2);
			SA4 = goDir(SA3, 2);
			SB1 = goDir(xx, 3);
			SB2 = goDir(SB1, 3);
			SB3 = goDir(SB2, 3);
			SB4 = goDir(SB3, 3);
			SA1 = map.collisionMap(SA1, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA2 = map.collisionMap(SA2, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA3 = map.collisionMap(SA3, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA4 = map.collisionMap(SA4, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB1 = map.collisionMap(SB1, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB2 = map.collisionMap(SB2, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB3 = map.collisionMap(SB3, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB4 = map.collisionMap(SB4, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			C = map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			// If all nine probes return the same value, there is no side to prefer, so the result
			// is 0.
			if (C == SA1 && SA1 == SA2 && SA2 == SA3 && SA3 == SB1 && SB1 == SB2 && SB2 == SB3 && SB3 == SB4 && SA3 == SA4) {
				return 0;
			}
			// Nearest open lane wins, checking left before right at each distance. The result is 3
			// for left and 4 for right, the codes handleMove maps to directions 2 and 3. For
			// example, if SA1 and SB1 are blocked but SA2 is open, the result is 3.
			if (SA1 > 0) {
				return 3;
			}
			if (SB1 > 0) {
				return 4;
			}
			if (SA2 > 0) {
				return 3;
			}
			if (SB2 > 0) {
				return 4;
			}
			if (SA3 > 0) {
				return 3;
			}
			if (SB3 > 0) {
				return 4;
			}
			if (SA4 > 0) {
				return 3;
			}
			if (SB4 > 0) {
				return 4;
			}
		}
		if (newDir == 1) {
			SA1 = goDir(xx, 2);
			SA2 = goDir(SA1, 2);
			SA3 = goDir(SA2, 2);
			SA4 = goDir(SA3, 2);
			SB1 = goDir(xx, 3);
			SB2 = goDir(SB1, 3);
			SB3 = goDir(SB2, 3);
			SB4 = goDir(SB3, 3);
			SA1 = map.collisionMap(SA1, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA2 = map.collisionMap(SA2, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA3 = map.collisionMap(SA3, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA4 = map.collisionMap(SA4, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB1 = map.collisionMap(SB1, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB2 = map.collisionMap(SB2, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB3 = map.collisionMap(SB3, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB4 = map.collisionMap(SB4, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			C = map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			if (C == SA1 && SA1 == SA2 && SA2 == SA3 && SA3 == SB1 && SB1 == SB2 && SB2 == SB3 && SB3 == SB4 && SA3 == SA4) {
				return 0;
			}
			if (SA1 > 0) {
				return 3;
			}
			if (SB1 > 0) {
				return 4;
			}
			if (SA2 > 0) {
				return 3;
			}
			if (SB2 > 0) {
				return 4;
			}
			if (SA3 > 0) {
				return 3;
			}
			if (SB3 > 0) {
				return 4;
			}
			if (SA4 > 0) {
				return 3;
			}
			if (SB4 > 0) {
				return 4;
			}
		}
		// For left or right, the lanes are shifted up (SA, result 1) and down (SB, result 2)
		// instead.
		if (newDir == 2) {
			SA1 = goDir(yy, 0);
			SA2 = goDir(SA1, 0);
			SA3 = goDir(SA2, 0);
			SA4 = goDir(SA3, 0);
			SB1 = goDir(yy, 1);
			SB2 = goDir(SB1, 1);
			SB3 = goDir(SB2, 1);
			SB4 = goDir(SB3, 1);
			SA1 = map.collisionMap(xx, SA1 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA2 = map.collisionMap(xx, SA2 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA3 = map.collisionMap(xx, SA3 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA4 = map.collisionMap(xx, SA4 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB1 = map.collisionMap(xx, SB1 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB2 = map.collisionMap(xx, SB2 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB3 = map.collisionMap(xx, SB3 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB4 = map.collisionMap(xx, SB4 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			C = map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			if (C == SA1 && SA1 == SA2 && SA2 == SA3 && SA3 == SB1 && SB1 == SB2 && SB2 == SB3 && SB3 == SB4 && SA3 == SA4) {
				return 0;
			}
			if (SA1 > 0) {
				return 1;
			}
			if (SB1 > 0) {
				return 2;
			}
			if (SA2 > 0) {
				return 1;
			}
			if (SB2 > 0) {
				return 2;
			}
			if (SA3 > 0) {
				return 1;
			}
			if (SB3 > 0) {
				return 2;
			}
			if (SA4 > 0) {
				return 1;
			}
			if (SB4 > 0) {
				return 2;
			}
		}
		if (newDir == 3) {
			SA1 = goDir(yy, 0);
			SA2 = goDir(SA1, 0);
			SA3 = goDir(SA2, 0);
			SA4 = goDir(SA3, 0);
			SB1 = goDir(yy, 1);
			SB2 = goDir(SB1, 1);
			SB3 = goDir(SB2, 1);
			SB4 = goDir(SB3, 1);
			SA1 = map.collisionMap(xx, SA1 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA2 = map.collisionMap(xx, SA2 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA3 = map.collisionMap(xx, SA3 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SA4 = map.collisionMap(xx, SA4 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB1 = map.collisionMap(xx, SB1 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB2 = map.collisionMap(xx, SB2 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB3 = map.collisionMap(xx, SB3 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			SB4 = map.collisionMap(xx, SB4 - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			C = map.collisionMap(xx, yy - World.tileHeight, this.getWidth(), World.tileHeight, newDir, newStep, rx, ry - World.tileHeight);
			if (C == SA1 && SA1 == SA2 && SA2 == SA3 && SA3 == SB1 && SB1 == SB2 && SB2 == SB3 && SB3 == SB4 && SA3 == SA4) {
				return 0;
			}
			if (SA1 > 0) {
				return 1;
			}
			if (SB1 > 0) {
				return 2;
			}
			if (SA2 > 0) {
				return 1;
			}
			if (SB2 > 0) {
				return 2;
			}
			if (SA3 > 0) {
				return 1;
			}
			if (SB3 > 0) {
				return 2;
			}
			if (SA4 > 0) {
				return 1;
			}
			if (SB4 > 0) {
				return 2;
			}
		}
		// No open lane found in any probe.
		return 0;
	}

	/**
	 * Steps the coordinate x along dir's axis: dirs 0 and 2 subtract 2*PLAYERSTEP, and 1 and 3 add
	 * it; any other dir returns x unchanged.
	 */
	public int goDir(int x, int dir)
	{
		// The caller picks the axis by passing x or y. Decreasing codes 0 and 2 match handleMove's
		// up and left.
		if ((dir == 2)) {
			x = x - PLAYERSTEP * 2;
		} else if ((dir == 3)) {
			x = x + PLAYERSTEP * 2;
		} else if ((dir == 0)) {
			x = x - PLAYERSTEP * 2;
		} else if ((dir == 1)) {
			x = x + PLAYERSTEP * 2;
		}
		return x;
	}

}
