package pip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pip.sprite.NpcSprite;
import pip.ui.UIVM;

/**
 * The task VM. At login the server names the role's tasks and gives back what save() gave at its
 * last logout (packet 55, see start). Each task is one process running the task's script, which
 * World.requestDownloadTask asks for (request 11, GET_FILE_TASK) and World hands to loadScript.
 * A script is UIVM's text format, entry @0 only; it reaches the game through Correspondent and
 * GameState.taskSetAttr. Each frame on the map a process runs until a command waits; that command
 * is tried again the next frame. The commands:
 *   offer npc|state|title  the NPC offers the task in that NpcTaskInfo state (its list and hint)
 *   touched                waits until the player touches the NPC
 *   list label             the NPC's task list as a question; anything but this task goes to label
 *   desc                   the task's description (request 88), shown as a message
 *   confirm label          GameEvent.showTaskConfirm; refused, goes to label
 *   take                   World.addTaskAsUnFinish
 *   step type|id|total     a TaskStepInfo, its text from the server (101/102), shown through World.taskStep
 *   way x|y                a way point the player walks to (task attribute 15)
 *   reached x|y            waits for the player there and reports the place (request 12); the step is done
 *   endtask label          asks the server to end the task (request 108 {taskId}) and waits in the end-task
 *                          table for packet 108: ended, the process ends; else (or an error -1), goes to label
 * save() keeps each process's last label passed; after the next login the process starts there.
 */
public class GTVM {

	/** Short taskId -> Integer serial of its end-task request. */
	private static Hashtable endTaskWaiting = new Hashtable();

	/**
	 * Ids of tasks the server reported as ended; endtask checks it.
	 */
	private Vector endedTasks = new Vector();

	/** The processes, one Task each. */
	private Vector tasks = new Vector();

	/**
	 * Negative, so it never clashes with a command index.
	 */
	private static final int WAIT = -1;

	private static class Task {
		short id;
		Vector code;
		Hashtable labels;
		/** the command running, the last label passed */
		int pc, mark;
		int npc;
		/** the command's action is started; it waits for its result */
		boolean busy;
		NpcTaskInfo info;
		NpcTaskInfo[] list;
		GameEvent event;
		TaskStepInfo step;
	}

	public GTVM() {
	}

	public static boolean inEndTaskWaitingTable(short taskId) {
		return endTaskWaiting.containsKey(new Short(taskId));
	}

	/**
	 * The server's result for the request with this serial; taskId -1 is an error that ends every
	 * flow waiting on that serial. allEnd marks the task as ended.
	 */
	public void endTaskResult(int taskId, int serial, boolean allEnd) {
		// An error result (-1) removes every entry with this serial.
		Enumeration keys = endTaskWaiting.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (((Integer) endTaskWaiting.get(key)).intValue() == serial)
				endTaskWaiting.remove(key);
		}
		if (taskId != -1) {
			// An entry is also removed by task id, whatever its serial.
			endTaskWaiting.remove(new Short((short) taskId));
			Short id = new Short((short) taskId);
			if (allEnd && !endedTasks.contains(id))
				endedTasks.addElement(id);
		}
	}

	/** short count, then each process's task id and last label passed (a short each). */
	public byte[] save() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			// Two tasks, 5 at mark 3 and 9 at mark 0, give 00 02 00 05 00 03 00 09 00 00.
			out.writeShort(tasks.size());
			for (int i = 0; i < tasks.size(); i++) {
				Task t = (Task) tasks.elementAt(i);
				out.writeShort(t.id);
				// mark is saved, not pc. A process resumes at its last label, so the commands
				// after that label run again.
				out.writeShort(t.mark);
			}
		} catch (IOException e) {
		}
		return bout.toByteArray();
	}

	/** The role's tasks at login and the bytes of save() at its last logout (empty: none); asks for their scripts. */
	public void start(short[] ids, byte[] saved) {
		tasks.removeAllElements();
		endedTasks.removeAllElements();
		// The static table is reset along with this instance.
		endTaskWaiting.clear();
		Hashtable marks = new Hashtable();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			// Empty or short input ends at EOFException. The marks read so far are kept, and the
			// other tasks start at 0.
			for (int n = in.readShort(); n > 0; n--)
				marks.put(new Short(in.readShort()), new Integer(in.readShort()));
		} catch (IOException e) {
		}
		for (int i = 0; i < ids.length; i++) {
			Task t = new Task();
			t.id = ids[i];
			Integer mark = (Integer) marks.get(new Short(t.id));
			t.pc = t.mark = mark == null ? 0 : mark.intValue();
			tasks.addElement(t);
			// The process stays idle (code null) until loadScript gives it its script.
			Correspondent.cor_excbyparm_Fuction(Correspondent.WORLD_REQUESTDOWNLOADTASK_FUC, new Object[] { new Integer(t.id) });
		}
	}

	/** The script of task id (packet 11, GET_FILE_TASK): UTF-8 text. */
	public void loadScript(short id, byte[] data) {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			if (t.id == id) {
				Vector[] parts = new Vector[1];
				Hashtable[] labels = new Hashtable[1];
				try {
					// If reading fails, parts[0] stays null and the process stays idle.
					UIVM.read(new String(data, "UTF-8"), parts, labels);
				} catch (IOException e) {
				}
				t.code = parts[0];
				t.labels = labels[0];
			}
		}
	}

	/** Runs each process until it waits or ends (World's frame, while the player is on the map). */
	public void cycle() {
		// Runs backwards, so removeElementAt does not skip the next process.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task t = (Task) tasks.elementAt(i);
			if (t.code == null)
				continue;
			int next;
			while (t.pc < t.code.size()) {
				// Hashtable.contains checks values, so this asks whether a label points at pc.
				if (t.labels.contains(new Integer(t.pc)))
					t.mark = t.pc;
				// A waiting command is run again from its start next frame. busy keeps its action
				// from starting twice.
				if ((next = exec(t, (String) t.code.elementAt(t.pc))) == WAIT)
					break;
				t.pc = next;
			}
			// A finished process is dropped and no longer saved.
			if (t.pc >= t.code.size())
				tasks.removeElementAt(i);
		}
	}

	/** Runs t's command line; the command to run next, or WAIT. */
	private int exec(Task t, String line) {
		// "step 1|20|5" gives cmd "step" and the arguments after the first space.
		int sp = line.indexOf(' ');
		String cmd = sp < 0 ? line : line.substring(0, sp);
		String[] a = UIVM.split(sp < 0 ? "" : line.substring(sp + 1));
		int next = t.pc + 1;
		if (cmd.equals("offer")) {
			NpcSprite npc = npc(Integer.parseInt(a[0]));
			// The NPC is not on the map yet.
			if (npc == null)
				return WAIT;
			t.npc = npc.id;
			t.info = npc.addTaskInfo(t.id, Byte.parseByte(a[1]), a[2]);
			npc.setTaskHint(t.info.taskState);
		} else if (cmd.equals("touched")) {
			if (Correspondent.cor_Int_Get(Correspondent.GETWORLD_TOUCHINGNPCID) != t.npc)
				return WAIT;
			// The touch is consumed, so a later touched waits for a new touch.
			Correspondent.cor_Int_Set(Correspondent.SETWORLD_TOUCHINGNPCID, 0);
		} else if (cmd.equals("list")) {
			if (t.event == null) {
				NpcSprite npc = npc(t.npc);
				if (!npc.needShowList())
					return label(t, a[0]);
				t.list = npc.getTaskInfos();
				StringBuffer text = new StringBuffer(npc.name);
				for (int i = 0; i < t.list.length; i++)
					text.append('\n').append(t.list[i].taskTitle);
				// The extra last option has index list.length.
				t.event = GameEvent.createQuestionEvent(text.append("\n离开").toString(), t.list.length + 1, null);
				GameEvent.addEvent(t.event);
				return WAIT;
			}
			if (!t.event.getDealFlag())
				return WAIT;
			int answer = t.event.tem;
			t.event = null;
			// Choosing the extra option or another task's entry jumps to the label.
			if (answer >= t.list.length || t.list[answer].taskId != t.id)
				next = label(t, a[0]);
		} else if (cmd.equals("desc")) {
			if (!t.busy) {
				t.info.requestDesc();
				t.busy = true;
				return WAIT;
			}
			// The info stays in requestDescMap until its description arrives.
			if (NpcTaskInfo.requestDescMap.contains(t.info))
				return WAIT;
			t.busy = false;
			GameEvent.showMessage(t.info.taskTitle + "\n" + t.info.taskDesc, (byte) 0);
		} else if (cmd.equals("confirm")) {
			if (!t.busy) {
				// Reset before asking, so an earlier answer is not taken.
				Correspondent.cor_Int_Set(Correspondent.SETWORLD_LASTANSWER, -1);
				Correspondent.cor_Int_Set(Correspondent.SETWORLD_QUESTIONTHREAD, t.id);
				Correspondent.cor_excbyparm_Fuction(Correspondent.GAMEEVENT_SHOWTASKCONFIRM_FUC, new Object[] { new Integer(t.id) });
				t.busy = true;
				return WAIT;
			}
			int answer = Correspondent.cor_Int_Get(Correspondent.GETWORLD_LASTANSWER);
			if (answer == -1)
				return WAIT;
			t.busy = false;
			Correspondent.cor_Int_Set(Correspondent.SETWORLD_QUESTIONTHREAD, -1);
			// 0 is yes.
			if (answer != 0)
				next = label(t, a[0]);
		} else if (cmd.equals("take")) {
			Correspondent.cor_excbyparm_Fuction(Correspondent.WORLD_ADDTASKASUNFINISH_FUC, new Object[] { new Integer(t.id),
					t.info.taskTitle, new Integer(0) });
		} else if (cmd.equals("step")) {
			if (!t.busy) {
				// t.step is kept for a later reached, which needs an earlier step.
				t.step = new TaskStepInfo(Byte.parseByte(a[0]), Integer.parseInt(a[1]));
				t.step.reqCount = Integer.parseInt(a[2]);
				t.info.taskStepInfo.addElement(t.step);
				t.step.requestDetail();
				t.busy = true;
				return WAIT;
			}
			if (TaskStepInfo.requestDescMap.contains(t.step))
				return WAIT;
			t.busy = false;
			showStep(t);
		} else if (cmd.equals("way")) {
			// Written as "x#y#".
			GameState.taskSetAttr(GameState.ATTR_TYPE_PLAYER_DATA, GameState.ATTR_INDEX_PLAYER_DATA_WAY_POINT, 2, a[0] + "#" + a[1] + "#");
		} else if (cmd.equals("reached")) {
			if (Correspondent.cor_Int_Get(Correspondent.GETWORLD_PLAYER_RX) != Integer.parseInt(a[0])
					|| Correspondent.cor_Int_Get(Correspondent.GETWORLD_PLAYER_RY) != Integer.parseInt(a[1]))
				return WAIT;
			Correspondent.cor_exc_Fuction(Correspondent.WORLD_REQUESTSENDPOSITION_FUC);
			t.step.currCount = t.step.reqCount;
			t.step.finish = true;
			showStep(t);
		} else if (cmd.equals("endtask")) {
			Short id = new Short(t.id);
			if (!t.busy) {
				// The serial goes to the waiting table and to GameEvent, which matches packet 108
				// by it.
				int serial = World.sendRequest((short) 108, new Object[] { id }, false, false);
				endTaskWaiting.put(id, new Integer(serial));
				Correspondent.cor_Int_Set(Correspondent.SETGAMEEVENT_WAITINGTASKNPC, t.npc);
				Correspondent.cor_Int_Set(Correspondent.SETGAMEEVENT_WAITINGTASKSERIAL, serial);
				t.busy = true;
				return WAIT;
			}
			if (endTaskWaiting.containsKey(id))
				return WAIT;
			t.busy = false;
			// Jumping to code.size() ends the process.
			next = endedTasks.contains(id) ? t.code.size() : label(t, a[0]);
		} else {
			throw new IllegalArgumentException("unknown command " + line);
		}
		return next;
	}

	private static int label(Task t, String name) {
		// A name missing from labels throws NullPointerException.
		return ((Integer) t.labels.get(name)).intValue();
	}

	private static NpcSprite npc(int id) {
		for (int i = 0; i < World.npcs.size(); i++)
			if (((NpcSprite) World.npcs.elementAt(i)).id == id)
				return (NpcSprite) World.npcs.elementAt(i);
		return null;
	}

	/**
	 * The step's progress {task, step, text, done, total} goes to World.taskStep, which GameState
	 * merges into the gain tip shown (one is opened first when none is).
	 */
	private static void showStep(Task t) {
		Vector steps = (Vector) Correspondent.cor_excbyparm_Fuction(Correspondent.WORLD_GETTASKSTEP_FUC, null);
		steps.addElement(new String[] { String.valueOf(t.id), String.valueOf(t.step.id), t.step.info,
				String.valueOf(t.step.currCount), String.valueOf(t.step.reqCount) });
		// When no gain tip is queued, the first call opens one and the second merges the step into
		// it.
		if (GameEvent.getEvent(GameEvent.TYPE_GAIN) == null)
			GameState.addGainMsg(new Object[0]);
		GameState.addGainMsg(new Object[0]);
	}
}
