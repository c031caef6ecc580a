/*
 * Drives PlayerSprite, PetSprite, NpcSprite, NetPlayerSprite and FrameSequence through their cycle
 * and draw calls. It checks the frame sequences, directions, positions and drawn frames they pick.
 * frames builds images whose frame i is base + i pixels wide, so each width recorded in drawn
 * tells which frame was drawn: player frames start at 10 and mount frames at 30. setUp rebuilds
 * World.player at (0, 32), with the view origin at 0, before each test.
 */
package pip.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.BufferGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.GameState;
import pip.World;
import pip.WuLin2MIDLet;
import pip.image.PipImage;

/** The frame tables as PlayerSprite, NetPlayerSprite, PetSprite and the loading screen use them. */
@RunWith(J2meTestRunner.class)
public class BaseSpriteTest {

	/** Drawn frames as {width, trans, x, y}; each test image's frame i is base + i pixels wide. */
	final Vector drawn = new Vector();
	/**
	 * Wraps an empty Graphics and records each drawRegion as {w, trans, x, y} without drawing
	 * anything.
	 */
	final Graphics g = new BufferGraphics(new Graphics() {
	}) {
		public void drawRegion(Image src, int xs, int ys, int w, int h, int trans, int x, int y, int anchor) {
			drawn.addElement(new int[] { w, trans, x, y });
		}
	};

	static PipImage frames(int n, int base) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(1);
		out.writeInt(0xff3060ff);
		out.writeShort(n);
		for (int f = 0; f < n; f++) {
			out.writeShort(base + f);
			out.writeShort(20);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			// Pixels are written in runs of at most 255, each followed by 0; for base 40, frame 8
			// that is 48 * 20 = 960, written as 255, 255, 255 and 195.
			for (int left = (base + f) * 20; left > 0; left -= 255) {
				out.writeByte(Math.min(255, left));
				out.writeByte(0);
			}
		}
		return new PipImage(new ByteArrayInputStream(b.toByteArray()));
	}

	@Before
	public void setUp() throws Exception {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
		World.viewX = 0;
		World.viewY = 0;
		// The player starts at (0, 32), so the waypoint at (40, 32) lies straight to the right.
		World.initPlayer((short) 0, (short) 32);
		World.player.img = frames(8, 10);
		World.player.name = "me";
		World.stateIcon = frames(9, 40);
		// status is static, so it is reset for each test.
		PlayerSprite.status = 0;
	}

	@Test
	public void autoWalkFacesWalksMirroredAndStandsAtTheEnd() throws Exception {
		PlayerSprite p = World.player;
		PetSprite pet = new PetSprite(p, (byte) 4);
		p.petCurrent = pet;
		pet.rx = 0;
		pet.ry = 32;
		p.addWayPoint((short) 40, (short) 32);

		// One cycle starts the walk toward x 40: the walk table, direction 3, and the pet's walk
		// table for direction 3.
		p.cycle(0, null);
		assertSame(BaseSprite.FRAMESEQUENCE_PLAYER_WALK, p.frameSequence);
		assertEquals(3, p.dir);
		assertSame(BaseSprite.FRAMESEQUENCE_PET_WALK[3], pet.playerFrameSequence);
		p.draw(g, (short) 0, (short) 0, false);
		// The last drawRegion is the body; its width is 10 plus the frame number taken from the
		// walk table, and trans 2 mirrors it.
		int[] body = (int[]) drawn.elementAt(drawn.size() - 1);
		// facing right shows the side frame mirrored
		assertEquals(10 + BaseSprite.FRAMESEQUENCE_PLAYER_WALK[3][p.frameIndex][0], body[0]);
		assertEquals(2, body[1]);

		// Runs up to 50 cycles; the path ends when wpList becomes null, with the player standing
		// at x 40 and the pet stopped between the start and the player.
		for (int i = 0; i < 50 && p.wpList != null; i++)
			p.cycle(0, null);
		assertNull(p.wpList);
		assertEquals(40, p.rx);
		assertEquals(0, p.moveState);
		assertSame(BaseSprite.FRAMESEQUENCE_PLAYER_STAND, p.frameSequence);
		assertSame(BaseSprite.FRAMESEQUENCE_PET_STAND[3], pet.playerFrameSequence);
		assertTrue(pet.rx > 0 && pet.rx < p.rx);
	}

	@Test
	public void positionReportMarkerIsPassedAndThePathEnds() throws Exception {
		PlayerSprite p = World.player;
		p.addWayPoint((short) 40, (short) 32);
		p.addWayPoint((short) 0xc000, (short) 0); // 0xc0000000: report the position here
		p.addWayPoint((short) 40, (short) 60);
		// The marker entry is passed without moving there, so the player ends at the last point,
		// (40, 60).
		for (int i = 0; i < 100 && p.wpList != null; i++)
			p.cycle(0, null);
		assertNull(p.wpList);
		assertEquals(40, p.rx);
		assertEquals(60, p.ry);
	}

	@Test
	public void frameSequenceReadFromAStreamSteps() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.write(new byte[] { 6, 6, 7, 7 });
		out.writeInt(9);
		out.writeInt(11);
		out.write(new byte[] { 0, 1, 0, 1 });
		out.write(new byte[] { 2, 3, 2, 3 });
		FrameSequence seq = new FrameSequence(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		seq.setType(true);
		// World.tick is fixed at 0, so the index that setFrameIndex takes does not depend on
		// earlier tests.
		World.tick = 0;
		seq.setFrameIndex();
		assertEquals(3, seq.getFrame());
		assertEquals(6, seq.getPlayerFrame());
		assertEquals(0, seq.getFlyOffset());
		// The 11 read back by getOffy is the second int in the stream.
		assertEquals(11, seq.getOffy());
	}

	@Test
	public void npcKeepsItsPlaceholderWhenItsLocalImageIsBroken() throws Exception {
		World.defaultImageSet[0] = frames(8, 10);
		NpcSprite npc = new NpcSprite((byte) 2);
		npc.name = "村民";
		npc.id = 3;
		npc.alertRange = 99; // NpcImages/n99.pip is empty
		npc.img = World.defaultImageSet[0];
		// The cycle tries the image for alertRange 99, which fails, and must leave the placeholder
		// assigned above.
		npc.cycle();
		assertSame(World.defaultImageSet[0], npc.img);
	}

	@Test
	public void otherPlayerFollowsItsWayPointsThenStands() throws Exception {
		NetPlayerSprite np = new NetPlayerSprite((byte) 1);
		np.img = frames(8, 10);
		np.name = "他";
		np.rx = 100;
		np.ry = 100;
		np.wpList = new Vector();
		// Waypoints packed as x << 16 | y: (100, 80) is straight up from (100, 100), then (60, 80)
		// is to the left.
		np.wpList.addElement(new Integer(100 << 16 | 80));
		np.wpList.addElement(new Integer(60 << 16 | 80));

		np.cycle(0, null);
		assertSame(BaseSprite.FRAMESEQUENCE_PLAYER_WALK, np.frameSequence);
		// Moving up gives direction 0; the final leg to the left leaves it at 2, standing.
		assertEquals(0, np.dir);
		for (int i = 0; i < 50 && np.wpList != null; i++)
			np.cycle(0, null);
		assertEquals(60, np.rx);
		assertEquals(80, np.ry);
		assertEquals(2, np.dir);
		assertSame(BaseSprite.FRAMESEQUENCE_PLAYER_STAND, np.frameSequence);
	}

	@Test
	public void riderSitsOnTheMountAndTheLoadingScreenRunsBothTables() throws Exception {
		PlayerSprite p = World.player;
		p.flyIcon = 5;
		p.flyType = 1;
		p.flyImage = frames(4, 30);
		// Offset packed as x << 16 | y, here x 3 and y 12; the rider is drawn at x 3.
		p.calcFlyOffsetXY(3 << 16 | 12);
		p.setSequence((byte) 0, (byte) 2, true);
		assertSame(BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE, p.frameSequence);
		p.cycle();
		p.draw(g, (short) 0, (short) 0, false);
		// The mount is drawn first, then the rider; each width names its frame against the mount's
		// base of 30 and the player's base of 10.
		int[] mount = (int[]) drawn.elementAt(0);
		int[] rider = (int[]) drawn.elementAt(1);
		assertEquals(30 + BaseSprite.FRAMESEQUENCE_FLY_MOVE[1][2][p.frameIndex][0], mount[0]);
		assertEquals(10 + BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE[2][p.frameIndex][0], rider[0]);
		assertEquals(3, rider[2]);

		// the loading screen steps the tiger and the seated player with one index
		World.viewWidth = 240;
		World.viewHeight = 320;
		GameState loading = new GameState(GameState.STATE_LOADING, null);
		// 27 ticks (three times 9) of drawing with no assertion; the test passes as long as no
		// draw throws.
		for (World.tick = 0; World.tick < 3 * 9; World.tick++)
			loading.drawState(g);
	}
}
