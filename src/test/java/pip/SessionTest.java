package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	@After
	public void end() throws Exception {
		GameHost.endGame();
		// A failed relogin leaves this global set, and globals outlive the test.
		GlobalVar.deleteGlobalVar("menuMessage");
	}

	@Test
	public void loginRefusedThenPlacedFromPacket8OnTheStageOfRequest11() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.startServer();
		// Keys typed: account, a wrong password, then the role name; the server refuses and the
		// menu shows the error.
		host.hold(-5);
		host.type("user1", "完成");
		host.type("wrong", "完成");
		host.type("逍遥子", "完成");
		host.waitFor(() -> VMUIManager.getUI("ui_gamemenu1").message != null && "账号或密码错误".equals(GlobalVar.getGlobalString("loginError")));
		host.hold(-5);
		host.waitFor(() -> VMUIManager.getUI("ui_gamemenu1").isMenuShown());
		host.login();
		// the refused login's link was closed
		java.lang.reflect.Field clients = GameServer.class.getDeclaredField("clients");
		clients.setAccessible(true);
		host.waitFor(() -> ((Vector) clients.get(server)).size() == 1);
		GameServer.Role role = server.role("逍遥子");
		assertEquals("逍遥子", World.player.name);
		assertEquals(role.id, World.player.playerID);
		assertEquals(role.x, World.player.rx);
		assertEquals(role.y, World.player.ry);
		assertEquals(0x10, World.currMapId);
		assertEquals(GameServer.COLS, World.tileXCount);
		assertEquals(GameServer.NPCS.length, World.npcs.size());
		assertEquals("村长", ((NpcSprite) World.npcs.elementAt(0)).name);
	}

	@Test
	public void arrowKeyStepsTouchWalksUntilBlockedAndTheViewFollows() throws Exception {
		GameHost host = new GameHost();
		host.login();
		// the right key held turns the player and walks it
		int x0 = World.player.rx;
		World.instance.keyPressed(-4);
		host.waitFor(() -> World.player.rx > x0);
		World.instance.keyReleased(-4);
		// Direction 3 is what the right key gives.
		assertEquals(3, World.player.dir);
		// a touch held left of the player on row 10 walks it to the wall, column 0; the view follows
		World.player.rx = (20 << 4) + 8;
		World.player.ry = 11 << 4;
		// The view first settles centred on the player, capped at viewMaxX.
		host.waitFor(() -> World.viewX == Math.min(World.player.rx - World.viewWidth / 2, World.viewMaxX));
		int viewX0 = World.viewX;
		// Screen point 40 px left of and 8 px above the player, in view coordinates.
		int px = World.player.rx - World.viewX - 40, py = World.player.ry - World.viewY - 8;
		World.instance.pointerPressed(px, py);
		host.waitFor(() -> World.player.rx == 16);
		host.frames(5);
		World.instance.pointerReleased(px, py);
		// More frames with the touch still held must not move the player past 16.
		assertEquals(16, World.player.rx);
		assertEquals(11 << 4, World.player.ry);
		assertTrue(viewX0 > 0);
		// At the left edge the view stops at 0 instead of centring.
		assertEquals(0, World.viewX);
		// a way point set by the task attribute 15 ("x#y#") is walked to
		GameState.taskSetAttr(GameState.ATTR_TYPE_PLAYER_DATA, GameState.ATTR_INDEX_PLAYER_DATA_WAY_POINT, 2, "96#128#");
		host.waitFor(() -> World.player.wpList == null && World.player.rx == 96 && World.player.ry == 128);
	}

	@Test
	public void touchingAnNpcSendsTheTouchRequest() throws Exception {
		GameHost host = new GameHost();
		host.login();
		NpcSprite npc = (NpcSprite) World.npcs.elementAt(2); // 药师, who has no task
		host.touch(npc);
		host.waitFor(() -> GameEvent.events.size() > 0);
		assertEquals("药师：逍遥子，你好！", ((GameEvent) GameEvent.events.elementAt(0)).sdata[0]);
	}

	/** Runs the UI thread until cond holds, without the 5 s wait of each relogin state. */
	private static void waitRelogin(GameHost host, Vector messages, java.util.concurrent.Callable<Boolean> cond) throws Exception {
		host.waitFor(() -> {
			GameState s = World.gameState;
			if (s != null && s.type == GameState.STATE_RELOGIN && !s.reloginStarted) {
				// Backdated past 5000 ms so the state's 5 s wait is already over.
				s.reloginStartTime = System.currentTimeMillis() - 5001;
				if (!messages.contains(s._message))
					messages.addElement(s._message);
			}
			return cond.call();
		});
	}

	@Test
	public void droppedLinkInPlayReloginsWithPacket10() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.login();
		// a new tile and an open UI are reported
		World.player.rx += 16;
		host.waitFor(() -> server.role("逍遥子").x == World.player.rx);
		host.hold(-6);
		host.waitFor(() -> server.role("逍遥子").state == GameState.STATE_HASUI);
		VMUIManager.closeAllUI(null, 0);
		// a battle is on when the link drops: the relogin closes its screen and the battle is over
		host.touch((NpcSprite) World.npcs.elementAt(1));
		host.waitFor(() -> VMUIManager.hasUI("ui_battle2") && World.isInBattle);
		Vector messages = new Vector();
		server.dropClients();
		waitRelogin(host, messages, () -> messages.size() > 0 && World.gameState == null);
		assertEquals("与服务器失去联系，正在尝试重连......第1次", messages.elementAt(0));
		// A relogin that succeeds resets the attempt count.
		assertEquals(0, GameState.reloginTimes);
		assertTrue(World.isLogined);
		assertFalse(World.isInBattle || VMUIManager.hasUI("ui_battle2"));
		assertEquals(server.role("逍遥子").x, World.player.rx);
	}

	@Test
	public void threeFailedReloginsGoBackToTheGameMenu() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.login();
		Vector messages = new Vector();
		// A closed server makes every reconnect fail.
		server.close();
		waitRelogin(host, messages, () -> "重新连接失败".equals(GlobalVar.getGlobalString("menuMessage")));
		// Three attempts are made, never a fifth, before going back to the menu.
		assertTrue(messages.size() >= 3 && !messages.contains("与服务器失去联系，正在尝试重连......第5次"));
		assertEquals("与服务器失去联系，正在尝试重连......第3次", messages.elementAt(2));
		assertEquals("ui_gamemenu1", VMUIManager.getTopUIName());
		assertEquals(null, World.gameState);
	}
}
