/*
 * Runs the game on a test map and pushes server packets from a LocalPeer, then waits on the game
 * loop for each effect. start loads the player from PlayerDataTest.playerBlob before making the
 * peer, and stop ends the game after each test.
 */
package pip.playerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.GameHost;
import pip.GameState;
import pip.LocalPeer;
import pip.World;
import pip.ui.VMUIManager;

/** HP/MP changes (3001) and skill lists (144, 222) pushed by a local peer to the running game. */
@RunWith(J2meTestRunner.class)
public class PushedPlayerDataTest {

	GameHost host;

	LocalPeer peer;

	PlayerData pd;

	@Before
	public void start() throws Exception {
		host = GameHost.onTestMap();
		pd = World.player.pd;
		pd.initPlayerData("李逍遥", PlayerDataTest.playerBlob(), false);
		peer = new LocalPeer();
	}

	@After
	public void stop() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void hpMpChangeOutsideBattleOnlyAndStopAtTheMaximum() throws Exception {
		int hp = pd.getAttribute(BaseData.ATTR_HP), mp = pd.getAttribute(BaseData.ATTR_MP);
		// Packet 3001 outside battle: HP -20 and MP +5 are applied.
		peer.push(3001, 0, new int[] { -20, 5 }, false);
		host.waitFor(() -> pd.getAttribute(BaseData.ATTR_HP) == hp - 20);
		assertEquals(mp + 5, pd.getAttribute(BaseData.ATTR_MP));

		// In battle the -7 is ignored; the packet 90 sent after it sets serverTime, and once
		// serverTime reads 4321 the earlier 3001 has been handled, so HP can be checked as
		// unchanged.
		World.nowBattle = 0;
		peer.push(3001, 0, new int[] { -7, 0 }, false);
		peer.push(90, 0, 4321);
		host.waitFor(() -> GameState.serverTime == 4321);
		assertEquals(hp - 20, pd.getAttribute(BaseData.ATTR_HP));

		World.nowBattle = -1;
		// Out of battle again, a huge gain stops at HPMAX.
		peer.push(3001, 0, new int[] { 100000, 0 }, false);
		host.waitFor(() -> pd.getAttribute(BaseData.ATTR_HP) > hp);
		assertEquals(pd.getAttribute(BaseData.ATTR_HPMAX), pd.getAttribute(BaseData.ATTR_HP));
	}

	@Test
	public void theBattleScreenPaysMissingHpFromRestFirst() throws Exception {
		// Battle packet 46 opens ui_battle2; with option 8 set and 1000 rest available, the 50
		// missing HP are refilled and request 81 is sent to the peer.
		World.systemOption[8] = 1;
		pd.restValue = 1000;
		pd.addHp(-50);
		peer.push(46, 0, 1, standin.GameServer.battleMonster());
		host.waitFor(() -> VMUIManager.getUI("ui_battle2") != null);
		assertEquals(pd.getAttribute(BaseData.ATTR_HPMAX), pd.getAttribute(BaseData.ATTR_HP));
		assertTrue(peer.next(81).readString().startsWith("property rest battle "));
	}

	/** Skill block without a table: the learned list (id, level) and no skill infos. */
	static byte[] skills(int id, int level) throws Exception {
		// Layout: the no-table flag, a learned count of 1, the id and level, then 0 skill infos.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBoolean(false);
		o.writeShort(1);
		o.writeShort(id);
		o.writeShort(level);
		o.writeByte(0);
		return b.toByteArray();
	}

	@Test
	public void skillListsReplaceTheLearnedSkills() throws Exception {
		assertEquals(3, GameState.getSkillLevel(1001));
		// Packet 144 with true replaces the learned list, so 1002 appears and 1001 is gone.
		peer.push(144, 0, true, skills(1002, 4));
		host.waitFor(() -> GameState.getSkillLevel(1002) == 4);
		assertEquals(0, GameState.getSkillLevel(1001));
		peer.push(144, 0, false, (byte) 0, 0, 0, (byte) 0, 0, 0);
		// Packet 222 also replaces the whole list, which drops 1002.
		peer.push(222, 0, skills(1003, 1));
		host.waitFor(() -> GameState.getSkillLevel(1003) == 1);
		assertEquals(0, GameState.getSkillLevel(1002));
	}
}
