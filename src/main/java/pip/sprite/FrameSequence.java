/*
 * Holds the frame tables for a floating object drawn with a player: which player frame, fly offset
 * and object frame to show at each step, plus the player's offset and an optional trail Light. The
 * step index advances every third World.tick and reads from moveLeft or standLeft depending on the
 * moving flag. The tables come from defaults, from a stream, or from a packed byte array in
 * World.spriteImageCache. When the cache lacks the light or the table, a request goes to the
 * server and the current data stays in place.
 */
package pip.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import pip.ASyncRequestThread;
import pip.GameState;
import pip.World;
import pip.image.PipImage;

public class FrameSequence {
	/** 动画序列数组 */
	private byte[] playerSeq;
	/** 浮游物的移动偏移量 */
	private byte[] flyOffset;
	/** 非移动浮游物的序列 */
	private byte[] standLeft;
	/** 移动浮游物的序列 */
	private byte[] moveLeft;
	/** 玩家头像在浮游物中的偏移 */
	private int offx;
	private int offy;
	/** 浮游光是否在浮游物上面：1：上面，0：下面 */
	private boolean playerUp;
	/** 浮游物帧序列 */
	private int frame;
	/** 浮游物序列状态：1：移动，0：非移动 */
	private boolean type;
	/** 浮游物方向 */
	private int dir;
	/** 浮游物光的资源 */
	public Light light;
	private byte seqId;
	/**
	 * This is 0 by default, -1 after the array constructor, 0 when addSeqId finds no light, and
	 * the light number otherwise.
	 */
	private int lightId;

	/** 使用默认序列 */
	public FrameSequence() {
		playerSeq = new byte[] { 4, 4, 5, 5 };
		flyOffset = new byte[] { 0, 0, 0, 0 };
		standLeft = new byte[] { 0, 0, 1, 1 };
		moveLeft = new byte[] { 2, 0, 3, 0 };
		offx = 13;
		offy = 17;
		playerUp = true;
	}

	public FrameSequence(byte[] playerSeq, byte[] flyOffest, byte[] standLeft, byte[] moveLeft, int offx, int offy,
			int playerUp, byte lightNO) {
		this.playerSeq = playerSeq;
		this.flyOffset = flyOffest;
		this.standLeft = standLeft;
		this.moveLeft = moveLeft;
		this.offx = offx;
		this.offy = offy;
		if (playerUp == 1)
			this.playerUp = true;
		else
			this.playerUp = false;
		this.lightId = -1;

	}

	/**
	 * Starts from the default sequence, whose four-frame arrays these reads fill; flyOffset and
	 * playerUp keep their defaults.
	 */
	public FrameSequence(DataInputStream dis) throws IOException {
		this();
		// 读取playerSeq
		dis.read(playerSeq);
		// 读取offx
		offx = dis.readInt();
		offy = dis.readInt();
		dis.read(standLeft);
		dis.read(moveLeft);
	}

	public byte getFrame() {
		// Both tables are indexed by the same frame, so they need equal lengths, because
		// setFrameIndex wraps only at moveLeft's length.
		return type ? moveLeft[frame] : standLeft[frame];
	}

	public byte getFlyOffset() {
		return flyOffset[frame];
	}

	public byte[] getFlyOffsetData() {
		return flyOffset;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;

	}

	public byte getPlayerFrame() {
		return playerSeq[frame];
	}

	public void setFrameIndex() {
		// The index advances one step every third tick and wraps to 0, so with four frames it runs
		// 0,1,2,3,0 across twelve ticks.
		if (World.tick % 3 == 0) {
			frame++;
		}
		if (this.frame >= this.moveLeft.length)
			this.frame = 0;
	}

	public void setFlyOffset(byte[] flyOffset) {
		this.flyOffset = flyOffset;

	}

	public int getFrameIndex() {
		return frame;
	}

	public int getLength() {
		return moveLeft.length;
	}

	public byte[] getPlayerSeq() {
		return playerSeq;
	}

	public void setPlayerSeq(byte[] playerSeq) {
		this.playerSeq = playerSeq;
	}

	public int getOffx() {
		return offx;
	}

	public void setOffx(int offx) {
		this.offx = offx;
	}

	public int getOffy() {
		return offy;
	}

	public void setOffy(int offy) {
		this.offy = offy;
	}

	public byte[] getStandLeft() {
		return standLeft;
	}

	public void setStandLeft(byte[] standLeft) {
		this.standLeft = standLeft;
	}

	public byte[] getMoveLeft() {
		return moveLeft;
	}

	public void setMoveLeft(byte[] moveLeft) {
		this.moveLeft = moveLeft;
	}

	public void setType(boolean b) {
		// Switching between moving and standing restarts at frame 0, so the new table begins at
		// its first entry.
		if (type != b) {
			frame = 0;
		}
		type = b;

	}

	public boolean isPlayerUp() {
		return playerUp;
	}

	public void setPlayerUp(boolean playerUp) {
		this.playerUp = playerUp;
	}

	public Light getLight() {
		return light;
	}

	public byte getSeqId() {
		return seqId;
	}

	public void setSeqId(byte seqId) {
		this.seqId = seqId;
	}

	public void setLight(Light light) {

		this.light = light;

	}

	public int getLightId() {
		return lightId;
	}

	public void setLightId(int lightId) {
		this.lightId = lightId;
	}

	public boolean isType() {
		return type;
	}

	public void setFrame(int frame) {
		this.frame = frame;

	}

	/**
	 * Expects at least five bytes: offx, offy, a playerUp flag where 1 means up, the light number
	 * where 0 means none, and the sequence id. lightId is set even while the light is still being
	 * requested, and addSeq then loads the tables for the new seqId.
	 */
	public void addSeqId(byte[] seqToClient) {
		// 第一个标示偏移X
		this.offx = seqToClient[0];
		this.offy = seqToClient[1];
		if (seqToClient[2] == 1)
			this.playerUp = true;
		else
			this.playerUp = false;
		byte lightNO = seqToClient[3];
		if (lightNO != 0) {

			PipImage flyLight = World.spriteImageCache.getImage(GameState.TYPE_FLY_LIGHT, lightNO);
			byte[] lightData = World.spriteImageCache.getflyLightData(GameState.TYPE_FLY_LIGHT_FRAME, lightNO);
			if (flyLight != null && lightData != null) {
				// A Light is built only when both the image and its frame data are cached;
				// otherwise light keeps its old value.
				this.light = World.bytesToLight(flyLight, lightData);
			} else {
				// 本地没有光资源时向服务器请求
				World.sendRequest(
						(short) 11,
						new Object[] { GameState.getModel(), new Short((short) -1),
								new Short(GameState.GET_FILE_FLY_LIGHT), new Short(lightNO),
								new Byte((byte) 6) }, true,
						ASyncRequestThread.makeASyncSign((short) 11, GameState.GET_FILE_FLY_LIGHT, lightNO), false);

			}
			this.lightId = lightNO;

		} else {
			this.light = null;
			lightId = 0;
		}
		this.seqId = seqToClient[4];
		addSeq();

	}

	public void addSeq() {
		byte[] seqToClient = World.spriteImageCache.getflySequenceData(GameState.TYPE_FLY_SEQUENCE, seqId);
		if (seqToClient != null) {
			// The array holds four equal blocks in a row: playerSeq, flyOffset, standLeft,
			// moveLeft. For a 17-byte array, size is (17-1)/4 = 4, which gives indices 0-3, 4-7,
			// 8-11 and 12-15, and the last byte is not read here.
			int size = (seqToClient.length - 1) / 4;
			this.playerSeq = new byte[size];
			this.flyOffset = new byte[size];
			this.standLeft = new byte[size];
			this.moveLeft = new byte[size];
			for (int i = 0; i < size; i++) {
				this.playerSeq[i] = seqToClient[i];
				this.flyOffset[i] = seqToClient[i + size];
				this.standLeft[i] = seqToClient[i + size * 2];
				this.moveLeft[i] = seqToClient[i + size * 3];
			}

		} else {
			// 本地没有序列数据时向服务器请求
			World.sendRequest(
					(short) 11,
					new Object[] { GameState.getModel(), new Short((short) -1),
							new Short(GameState.GET_FILE_FLY_SEQ), new Short(seqId),
							new Byte((byte) 7) }, true,
					ASyncRequestThread.makeASyncSign((short) 11, GameState.GET_FILE_FLY_SEQ, seqId), false);

		}

	}

	/**
	 * Performs the same unpacking as addSeq() on bytes the caller supplies, with no cache lookup
	 * and no request.
	 */
	public void addSeq(byte[] seqToClient) {
		int size = (seqToClient.length - 1) / 4;
		this.playerSeq = new byte[size];
		this.flyOffset = new byte[size];
		this.standLeft = new byte[size];
		this.moveLeft = new byte[size];
		for (int i = 0; i < size; i++) {
			this.playerSeq[i] = seqToClient[i];
			this.flyOffset[i] = seqToClient[i + size];
			this.standLeft[i] = seqToClient[i + size * 2];
			this.moveLeft[i] = seqToClient[i + size * 3];
		}

	}

}
