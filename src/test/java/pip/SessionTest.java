package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.J2meTestRunner;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.sprite.NpcSprite;
import pip.ui.GlobalVar;
import pip.ui.VMUIManager;
import standin.GameServer;

/** The session against the stand-in server: login, walking, touching an NPC, relogin. */
@RunWith(J2meTestRunner.class)
public class SessionTest {

	/** Ends the World loop, so that nothing eats the segments of later tests. */
	@After
	public void stopWorld() {
		World.instance = null;
	}

	@Test
	public void loginRefusedThenPlacedFromPacket8OnTheStageOfRequest11() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			host.waitForGameMenu();
			javax.microedition.midlet.MIDlet.DEFAULT_APPLICATION_PROPERTIES.setProperty("ServerURL", "socket://127.0.0.1:" + server.getPort());
			ChatTest.key(-5);
			ChatTest.type(host, "user1", "完成");
			ChatTest.type(host, "wrong", "完成");
			ChatTest.type(host, "逍遥子", "完成");
			host.waitFor(() -> VMUIManager.getUI("ui_gamemenu1").message != null && "账号或密码错误".equals(GlobalVar.getGlobalString("loginError")));
			ChatTest.key(-5);
			host.waitFor(() -> VMUIManager.getUI("ui_gamemenu1").isMenuShown());
			ChatTest.login(host, server);
			GameServer.Role role = server.role("逍遥子");
			assertEquals("逍遥子", World.player.name);
			assertEquals(role.id, World.player.playerID);
			assertEquals(role.x, World.player.rx);
			assertEquals(role.y, World.player.ry);
			assertEquals(0x10, World.currMapId);
			assertEquals(GameServer.COLS, World.tileXCount);
			assertEquals(GameServer.NPCS.length, World.npcs.size());
			assertEquals("村长", ((NpcSprite) World.npcs.elementAt(0)).name);
		} finally {
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void arrowKeyStepsTouchWalksUntilBlockedAndTheViewFollows() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			ChatTest.login(host, server);
			// the right key held turns the player and walks it
			int x0 = World.player.rx;
			World.instance.keyPressed(-4);
			host.waitFor(() -> World.player.rx > x0);
			World.instance.keyReleased(-4);
			assertEquals(3, World.player.dir);
			// a touch held left of the player on row 10 walks it to the wall, column 0; the view follows
			World.player.rx = (20 << 4) + 8;
			World.player.ry = 11 << 4;
			host.waitFor(() -> World.viewX == Math.min(World.player.rx - World.viewWidth / 2, World.viewMaxX));
			int viewX0 = World.viewX;
			int px = World.player.rx - World.viewX - 40, py = World.player.ry - World.viewY - 8;
			World.instance.pointerPressed(px, py);
			host.waitFor(() -> World.player.rx == 16);
			Thread.sleep(300);
			World.instance.pointerReleased(px, py);
			assertEquals(16, World.player.rx);
			assertEquals(11 << 4, World.player.ry);
			assertTrue(viewX0 > 0);
			assertEquals(0, World.viewX);
			// a way point set by the task attribute 15 ("x#y#") is walked to
			GameState.taskSetAttr(GameState.ATTR_TYPE_PLAYER_DATA, GameState.ATTR_INDEX_PLAYER_DATA_WAY_POINT, 2, "96#128#");
			host.waitFor(() -> World.player.wpList == null && World.player.rx == 96 && World.player.ry == 128);
		} finally {
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void touchingAnNpcSendsTheTouchRequest() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			ChatTest.login(host, server);
			NpcSprite npc = (NpcSprite) World.npcs.elementAt(0);
			World.player.rx = npc.rx + 40;
			World.player.ry = npc.ry;
			Thread.sleep(300);
			int x = npc.rx - World.viewX + 2, y = npc.ry + World.tileHeight - World.viewY - 2;
			World.instance.pointerPressed(x, y);
			World.instance.pointerReleased(x, y);
			host.waitFor(() -> GameEvent.events.size() > 0);
			assertEquals("村长：逍遥子，你好！", ((GameEvent) GameEvent.events.elementAt(0)).sdata[0]);
		} finally {
			GameEvent.events.removeAllElements();
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	/** Runs the UI thread until cond holds, without the 5 s wait of each relogin state. */
	private static void waitRelogin(GameHost host, Vector messages, java.util.concurrent.Callable<Boolean> cond) throws Exception {
		host.waitFor(() -> {
			GameState s = World.gameState;
			if (s != null && s.type == GameState.STATE_RELOGIN && !s.reloginStarted) {
				s.reloginStartTime = System.currentTimeMillis() - 5001;
				if (!messages.contains(s._message))
					messages.addElement(s._message);
			}
			return cond.call();
		});
	}

	@Test
	public void droppedLinkInPlayReloginsWithPacket10() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			ChatTest.login(host, server);
			World.player.rx += 16;
			World.requestSendPosition();
			host.waitFor(() -> server.role("逍遥子").x == World.player.rx);
			Vector messages = new Vector();
			server.dropClients();
			waitRelogin(host, messages, () -> messages.size() > 0 && World.gameState == null);
			assertEquals("与服务器失去联系，正在尝试重连......第1次", messages.elementAt(0));
			assertEquals(0, GameState.reloginTimes);
			assertTrue(World.isLogined);
			assertEquals(server.role("逍遥子").x, World.player.rx);
		} finally {
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void threeFailedReloginsGoBackToTheGameMenu() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			ChatTest.login(host, server);
			Vector messages = new Vector();
			server.close();
			waitRelogin(host, messages, () -> "重新连接失败".equals(GlobalVar.getGlobalString("menuMessage")));
			assertTrue(messages.size() >= 3 && !messages.contains("与服务器失去联系，正在尝试重连......第5次"));
			assertEquals("与服务器失去联系，正在尝试重连......第3次", messages.elementAt(2));
			assertEquals("ui_gamemenu1", VMUIManager.getTopUIName());
			assertEquals(null, World.gameState);
		} finally {
			GlobalVar.deleteGlobalVar("menuMessage");
			server.close();
		}
	}
}
