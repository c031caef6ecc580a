package pip;

import static org.junit.Assert.*;
import com.tordetix.android.J2meTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import pip.io.UWAPSegment;
import pip.ui.VMUIManager;

@RunWith(J2meTestRunner.class)
public class ScratchTest {
	@Test
	public void stageReplyLoadsMap() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		VMUIManager.closeAllUI(null, 0);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		out.writeByte(2);
		for (int m = 0; m < 2; m++) {
			out.writeByte(4); out.writeByte(4); out.writeShort(30); out.writeShort(20);
			for (int i = 0; i < 600; i++) out.writeByte(i % 7 == 0 ? 0x81 : i % 3);
			out.writeByte(1); out.writeShort(5); out.writeShort(5); out.writeShort(0x31); out.writeShort(40); out.writeShort(40);
		}
		World.initPlayer((short) 100, (short) 100);
		GameState st = new GameState(GameState.STATE_LOADING, null);
		st.loadMapId = 0x31; st.startX = 40; st.startY = 48; st.isMapXY = false;
		World.setGameState(st);
		Thread.sleep(500);
		UWAPSegment seg = new UWAPSegment((short) 11);
		seg.writeShort((short) 1); seg.writeShort((short) 3); seg.writeByte((byte) 2); seg.writeBytes(b.toByteArray());
		seg.flush();
		GameState.addSegment(seg);
		host.waitFor(() -> World.gameState == null && World.tileWidth == 16);
		assertEquals(3, World.areaId);
		assertEquals(0x31, World.currMapId);
		assertEquals(40, World.player.rx);
		assertTrue(World.isLogined);
		World.instance.keyPressed(-2);
		Thread.sleep(500);
		World.instance.keyReleased(-2);
		Thread.sleep(300);
		System.out.println("player " + World.player.rx + "," + World.player.ry + " dir " + World.player.dir + " view " + World.viewX + "," + World.viewY);
		assertEquals(2, World.checkHasLocalStageData((short) 3));
	}
}
