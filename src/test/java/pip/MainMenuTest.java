package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordetix.android.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.ui.GlobalVar;
import pip.ui.VMUIManager;
import standin.GameServer;

/** The commands of the in-game main menu (ui_mainmenu2) against the stand-in server. */
@RunWith(J2meTestRunner.class)
public class MainMenuTest {

	/**
	 * Each test builds its own GameHost and logs in; ending the game after each keeps one test's
	 * world out of the next.
	 */
	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void restMapSwitchUnstuckAndLeaveTeam() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.login();
		GameServer.Role role = server.role("逍遥子");
		// 休息: request 81 with HP and MP, the server's 3001 fills them up
		World.player.pd.addHp(-100);
		host.mainMenu("休息");
		// The refill comes back from the server asynchronously, so this polls instead of asserting
		// once.
		host.waitFor(() -> World.player.pd.getAttribute(23) == role.hpLimit);
		// 地图开关: option 1 goes to the server with 141
		boolean hidden = World.hideMiniMap;
		host.mainMenu("地图开关");
		// The flag flips locally at once; only the server's copy of option 1 has to be waited for.
		assertEquals(!hidden, World.hideMiniMap);
		host.waitFor(() -> role.options[1] == 1);
		// 脱离卡死: from the blocked tile (11,5) to the nearest free one, (10,4), reported with 12
		World.player.rx = (11 << 4) + 8;
		World.player.ry = 6 << 4;
		host.mainMenu("脱离卡死");
		// Expected 168 and 80: one tile left and one up, with the same offsets inside the tile.
		assertEquals((10 << 4) + 8, World.player.rx);
		assertEquals(5 << 4, World.player.ry);
		host.waitFor(() -> role.x == World.player.rx && role.y == World.player.ry);
		// 离队: request 44, the team is released at once and the message shown
		World.teamMode = true;
		World.teamId = 5;
		host.mainMenu("离队");
		assertFalse(World.teamMode);
		assertEquals(0, World.teamId);
		assertEquals("您已经离开队伍", ((GameEvent) GameEvent.events.elementAt(0)).sdata[0]);
	}

	@Test
	public void logoutSavesThePlaceAndReturnsToTheGameMenu() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.login();
		World.player.rx = 100;
		host.mainMenu("退出游戏");
		host.waitForGameMenu();
		assertFalse(World.isLogined);
		// the server takes the save on its own thread
		host.waitFor(() -> server.role("逍遥子").x == 100 && server.role("逍遥子").taskSave != null);
	}

	@Test
	public void changeRoleAsksForTheRoleOnly() throws Exception {
		GameHost host = new GameHost();
		host.login();
		host.mainMenu("更换角色");
		// the game menu asks for the role only, account and password are kept
		host.waitFor(() -> GameHost.find(host.activity.findViewById(android.R.id.content), "角色名") != null);
		// An empty list means the role is typed, not picked from a list.
		assertEquals("", GlobalVar.getGlobalString("enterRoleList"));
		host.type("逍遥子", "完成");
		host.waitFor(() -> World.isLogined && World.gameState == null && World.tileWidth > 0);
		assertEquals("逍遥子", World.player.name);
	}
}
