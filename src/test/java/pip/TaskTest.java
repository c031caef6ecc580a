package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.J2meTestRunner;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.sprite.NpcSprite;
import standin.GameServer;

/** 村长's task through GTVM and its script, against the stand-in server. */
@RunWith(J2meTestRunner.class)
public class TaskTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	/** Fires on the events shown (their first texts go to shown) until one of this type is on top, then on it. */
	private static GameEvent fireUntil(GameHost host, int type, Vector shown) throws Exception {
		while (true) {
			host.waitFor(() -> GameEvent.events.size() > 0);
			GameEvent e = (GameEvent) GameEvent.events.elementAt(0);
			if (e.sdata.length > 0)
				shown.addElement(e.sdata[0]);
			host.hold(-5);
			host.waitFor(() -> e.getDealFlag());
			if (e.getType() == type)
				return e;
		}
	}

	private static String state(NpcSprite npc) {
		NpcTaskInfo info = npc.getTaskInfo(GameServer.TASK_ID);
		// "none" once the NPC has no such task, otherwise its state number as text.
		return info == null ? "none" : "" + info.taskState;
	}

	@Test
	public void taskTakenSavedAtLogoutAndFinished() throws Exception {
		GameHost host = new GameHost();
		GameServer server = host.login();
		NpcSprite npc = (NpcSprite) World.npcs.elementAt(0);
		// the script (request 11) offers the task: 村长's hint and list
		host.waitFor(() -> state(npc).equals("2"));
		assertEquals(2, npc.getTaskState());
		host.touch(npc);
		Vector shown = new Vector();
		fireUntil(host, GameEvent.TYPE_QUESTION, shown);
		assertEquals("村长\n村长的委托\n离开", shown.lastElement());
		// its description (88) is shown before the confirmation; 确定 takes it
		fireUntil(host, GameEvent.TYPE_TASK_CONFIRM, shown);
		assertTrue(shown.contains("村长的委托\n" + GameServer.TASK_DESC));
		// the step's text (101/102) shows as task progress; the way point is walked, the step done
		host.waitFor(() -> state(npc).equals("3"));
		assertEquals("到村南看看(1/1)", ((String[]) GameEvent.getEvent(GameEvent.TYPE_GAIN).odata[0])[0]);
		// 88 is where the way point left the player.
		assertEquals(88, World.player.rx);
		// a message still shown (村长's greeting, 82, may come after the list) is closed first
		while (GameEvent.events.size() > 0 && ((GameEvent) GameEvent.events.elementAt(0)).getBlockType() != GameEvent.BLOCK_NONE)
			host.hold(-5);
		// logged out and in again, the task goes on where it was
		host.mainMenu("退出游戏");
		host.waitForGameMenu();
		host.waitFor(() -> server.role("逍遥子").taskSave != null);
		host.login();
		NpcSprite again = (NpcSprite) World.npcs.elementAt(0);
		host.waitFor(() -> state(again).equals("3"));
		// back at 村长 (once the step's tip, left from before the logout, is gone: no NPC is touched under an event)
		// the end is asked (108) and the task removed (153)
		host.waitFor(() -> GameEvent.events.isEmpty());
		host.touch(again);
		host.waitFor(() -> state(again).equals("none"));
		// 153 may come before GTVM's next cycle, which ends the process
		host.frames(2);
		// Two zero bytes mean no task process is left in GTVM.
		assertArrayEquals(new byte[] { 0, 0 }, World._gtvm.save());
	}

	@Test
	public void anErrorForTheEndRequestLetsTheScriptAskAgain() throws Exception {
		GameHost.withoutGame();
		GTVM vm = new GTVM();
		vm.start(new short[] { 7 }, new byte[0]);
		// One task script whose endtask jumps back to its own label, so a failed end asks again.
		vm.loadScript((short) 7, "@0\n:back\nendtask back\n".getBytes("UTF-8"));
		vm.cycle();
		assertTrue(GTVM.inEndTaskWaitingTable((short) 7));
		// no link: the request's serial is -1; an error (-1) for it ends the wait, the script asks again
		vm.endTaskResult(-1, -1, false);
		assertFalse(GTVM.inEndTaskWaitingTable((short) 7));
		vm.cycle();
		assertTrue(GTVM.inEndTaskWaitingTable((short) 7));
		// Success for serial -1 ends the process on the next cycle.
		vm.endTaskResult(7, -1, true);
		vm.cycle();
		assertArrayEquals(new byte[] { 0, 0 }, vm.save());
	}
}
