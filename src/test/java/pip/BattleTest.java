package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.J2meTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.playerdata.BaseData;
import pip.playerdata.MonsterData;
import pip.playerdata.PlayerData;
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
		// Ends the game each test starts, also when the test fails.
		GameHost.endGame();
	}

	@Test
	public void touchingTheSmithStartsABattleFoughtToItsEndAndReported() throws Exception {
		GameHost host = new GameHost();
		host.login();
		// packet 19 lists ui_battle2 108, which the client fetches with 3000
		host.waitFor(() -> ScriptCache.getScript("ui_battle2_Android3.0.etf.gz") != null);
		PlayerData pd = World.player.pd;
		int exp = pd.exp;
		// The NPC at index 1 of World.npcs is the one touched to start the battle.
		NpcSprite npc = (NpcSprite) World.npcs.elementAt(1);
		host.touch(npc);
		host.waitFor(() -> VMUIManager.hasUI("ui_battle2") && VMUIManager.getUI("ui_battle2").isMenuShown());
		VMUI ui = VMUIManager.getUI("ui_battle2");
		MonsterData m = (MonsterData) GlobalVar.getGlobalValue("m");
		assertEquals("木人 1级", ui.menu.title);
		// 剑气斩 costs its MP, hurts the monster and gives the buff 剑意 (attack +10), then cools down for a round
		int mp = pd.getAttribute(24), hp = m.getAttribute(23), atk = pd.getAttribute(6);
		round(host, ui, "剑气斩");
		assertEquals(mp - 10, pd.getAttribute(24));
		assertTrue(m.getAttribute(23) < hp);
		assertEquals(atk + 10, pd.getAttribute(6));
		assertFalse(items(ui).contains("剑气斩"));
		// 金创药 (its skill 回春术 heals) is used up one by one
		round(host, ui, "金创药 x5");
		assertTrue(((int[]) ((Vector) GlobalVar.getGlobalValue("movie")).elementAt(0))[11] > 0);
		assertTrue(items(ui).contains("金创药 x4"));
		assertTrue(items(ui).contains("剑气斩"));
		// Plain attacks repeat until the battle's closing message shows; only each round's wait
		// bounds this loop.
		while (!ui.isMessageShown())
			round(host, ui, "攻击");
		assertTrue(m.getAttribute(23) <= 0);
		host.hold(-5);
		host.waitFor(() -> !VMUIManager.hasUI("ui_battle2") && !World.isInBattle);
		// the server's answer to the report (request 46): the exp of the win; the buff is gone
		host.waitFor(() -> pd.exp == exp + 10 && pd.getAttribute(6) == atk);
	}

	@Test
	public void aMonsterOfCareer3LoadsWithTheHitAvoidAndCritSent() throws Exception {
		GameHost.withoutGame();
		byte[] monster = standin.GameServer.battleMonster();
		monster[10] = 3 << 2; // the flag after the image id and the name: both career bits
		MonsterData m = new MonsterData();
		m.initMonster(new DataInputStream(new ByteArrayInputStream(monster)));
		assertEquals(3, m.career);
		assertEquals(0, m.getAttribute(BaseData.ATTR_PHIT));
		// A freshly loaded monster starts at full HP.
		assertEquals(m.getAttribute(BaseData.ATTR_HPMAX), m.getAttribute(BaseData.ATTR_HP));
	}

	/** Picks choice from the round's menu; the next round's menu or the end is shown. */
	private static void round(GameHost host, VMUI ui, String choice) throws Exception {
		// The menu is captured before the pick, so the wait can tell the next round's menu from
		// this one by identity.
		Menu menu = ui.menu;
		host.pick(menu, choice);
		host.waitFor(() -> ui.menu != menu && ui.isMenuShown() || ui.isMessageShown());
	}

	private static List<Object> items(VMUI ui) {
		return Arrays.asList(ui.menu.items);
	}
}
