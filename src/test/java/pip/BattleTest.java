package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.playerdata.MonsterData;
import pip.sprite.NpcSprite;
import pip.ui.GlobalVar;
import pip.ui.Menu;
import pip.ui.VMUI;
import pip.ui.VMUIManager;

/** A battle (packet 46, ui_battle2) against the stand-in server. */
@RunWith(J2meTestRunner.class)
public class BattleTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void touchingTheSmithStartsABattleFoughtToItsEndAndReported() throws Exception {
		GameHost host = new GameHost();
		host.login();
		int exp = World.player.pd.exp;
		NpcSprite npc = (NpcSprite) World.npcs.elementAt(1);
		World.player.rx = npc.rx + 40;
		World.player.ry = npc.ry;
		host.frames(2);
		int x = npc.rx - World.viewX + 2, y = npc.ry + World.tileHeight - World.viewY - 2;
		World.instance.pointerPressed(x, y);
		World.instance.pointerReleased(x, y);
		host.waitFor(() -> VMUIManager.hasUI("ui_battle2") && VMUIManager.getUI("ui_battle2").isMenuShown());
		VMUI ui = VMUIManager.getUI("ui_battle2");
		MonsterData m = (MonsterData) GlobalVar.getGlobalValue("m");
		assertEquals("木人", m.name);
		// attack until the monster falls; each round takes from its HP
		while (!ui.isMessageShown()) {
			int hp = m.getAttribute(23);
			Menu menu = ui.menu;
			host.pick(menu, "攻击");
			host.waitFor(() -> ui.menu != menu && ui.isMenuShown() || ui.isMessageShown());
			assertTrue(m.getAttribute(23) < hp);
		}
		assertTrue(m.getAttribute(23) <= 0);
		host.hold(-5);
		host.waitFor(() -> !VMUIManager.hasUI("ui_battle2"));
		assertFalse(World.isInBattle);
		// the server's answer to the report (request 46): the exp of the win
		host.waitFor(() -> World.player.pd.exp == exp + 10);
	}
}
