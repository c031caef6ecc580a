package pip;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.playerdata.BaseData;
import pip.ui.GlobalVar;
import pip.ui.MessageBox;
import pip.ui.UIVM;
import pip.ui.VMUIManager;

/**
 * The modal event queue: messages, questions, team and PK invitations, pushed UIs and the
 * "gained items" and level-up tips. events.elementAt(0) is the event shown; each frame the game
 * loop calls its handleQuestion() and, when painting, its draw(g). An event leaves the queue when
 * it is answered, dismissed or timed out; its reply (request 41, 63/64, World.lastAnswer, the
 * listening VM) is sent once, also when the queue is cleared through eventRemove.
 */
public class GameEvent {

	public static final int TYPE_MESSAGE = 1;

	public static final int TYPE_QUESTION = 2;

	public static final int TYPE_PUSH_UI = 3;

	public static final int TYPE_GAIN = 4;

	public static final int TYPE_TASK_CONFIRM = 5;

	public static final int TYPE_PK = 10;

	public static final int TYPE_TEAM_INVITE = 11;

	public static final int TYPE_LEVEL_UP = 18;

	public static final int STATE_WAIT = 0;

	public static final int STATE_DOING = 1;

	public static final int STATE_DONE = 2;

	/** Tips let the game run on; the other events take the keys. */
	public static final int BLOCK_NONE = 0;

	public static final int BLOCK_KEYS = 1;

	public static Vector events = new Vector();

	/** The NPC and serial of the task request being waited for; -1 = none. */
	public static int waitingTaskNPC = -1;

	public static int waitingTaskSerial = -1;

	public int[] idata;

	public String[] sdata;

	public Object[] odata;

	/** The serial of the request this event waits on; -1 = none. */
	public int serial = -1;

	/** The answer given, -1 until answered. */
	public int tem = -1;

	public boolean isServerUI;

	private int type;

	private int state = STATE_WAIT;

	private boolean dealFlag;

	private long deadline;

	private int focus;

	private String[] title;

	private String[] options;

	private MessageBox box;

	private UIVM listenVM;

	public GameEvent(int type, int nIdata, int nSdata) {
		this.type = type;
		idata = new int[nIdata];
		sdata = new String[nSdata];
		if (type == TYPE_TEAM_INVITE || type == TYPE_PK) {
			// Index 0 accepts and 1 refuses. Timeouts and eventRemove take the last option.
			options = new String[] { "接受", "拒绝" };
		}
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	/** Higher goes first in the queue: everything that asks the player comes before the tips. */
	public int getPriority() {
		return getBlockType() == BLOCK_NONE ? 0 : 1;
	}

	public int getBlockType() {
		return (type == TYPE_GAIN || type == TYPE_LEVEL_UP) ? BLOCK_NONE : BLOCK_KEYS;
	}

	/** True once the event has been answered. */
	public boolean getDealFlag() {
		return dealFlag;
	}

	/** Queues the event behind every event of its priority or higher; the one shown stays first. */
	public static void addEvent(GameEvent e) {
		synchronized (events) {
			int i = 0;
			while (i < events.size()) {
				GameEvent o = (GameEvent) events.elementAt(i);
				// Events already shown are passed over, so the one on screen stays first. Example:
				// a message added behind [shown question, gain] goes to index 1.
				if (o.state == STATE_WAIT && o.getPriority() < e.getPriority()) {
					break;
				}
				i++;
			}
			events.insertElementAt(e, i);
		}
	}

	public static GameEvent getEvent(int type) {
		for (int i = 0; i < events.size(); i++) {
			GameEvent e = (GameEvent) events.elementAt(i);
			if (e.type == type) {
				return e;
			}
		}
		return null;
	}

	/** True when an event of the same type is queued or shown. */
	public static boolean hasEventDoing(GameEvent e) {
		return getEvent(e.type) != null;
	}

	/** The event is dropped unanswered: it sends its refusal or cancel. Leaves events as it is. */
	public static void eventRemove(GameEvent e) {
		// The last option is the refusal or cancel; with no options it is 0. Taking the event out
		// of events is left to the caller.
		e.answer(e.options == null ? 0 : e.options.length - 1);
	}

	public static void showMessage(String msg, byte timeout) {
		GameEvent e = new GameEvent(TYPE_MESSAGE, 1, 1);
		e.sdata[0] = msg;
		// Seconds to milliseconds. 0 means the box has no timeout.
		e.idata[0] = timeout * 1000;
		addEvent(e);
	}

	/** Opens UI ui with GlobalVar "ui_parameter" = param when the event comes to the top. */
	public static void addPushUIEvent(String ui, String param) {
		GameEvent e = new GameEvent(TYPE_PUSH_UI, 0, 2);
		e.sdata[0] = ui;
		e.sdata[1] = param;
		e.isServerUI = true;
		addEvent(e);
	}

	/**
	 * A question not queued: the caller drives it with handleQuestion() and draw(). The last
	 * answers lines of text are the answers, the lines before them the question. listenVM, if
	 * set, is resumed with the answer.
	 */
	public static GameEvent createQuestionEvent(String text, int answers, UIVM listenVM) {
		GameEvent e = new GameEvent(TYPE_QUESTION, 0, 1);
		e.sdata[0] = text;
		e.listenVM = listenVM;
		Vector lines = new Vector();
		int from = 0;
		int to;
		while ((to = text.indexOf('\n', from)) >= 0) {
			lines.addElement(text.substring(from, to));
			from = to + 1;
		}
		lines.addElement(text.substring(from));
		// "Q\nA\nB" with 2 answers gives 1 question line and options A and B.
		int q = lines.size() - answers;
		StringBuffer question = new StringBuffer();
		for (int i = 0; i < q; i++) {
			question.append(i > 0 ? "\n" : "").append(lines.elementAt(i));
		}
		// Wrapped to the view width less 50.
		e.title = StaticUtils.formatText(question.toString(), World.viewWidth - 50, GameState.midFont);
		e.options = new String[answers];
		for (int i = 0; i < answers; i++) {
			e.options[i] = (String) lines.elementAt(q + i);
		}
		return e;
	}

	/** Asks to confirm task taskId (idata[0]); the answer goes to World.lastAnswer, 0 = yes. */
	public static void showTaskConfirm(short taskId) {
		GameEvent e = new GameEvent(TYPE_TASK_CONFIRM, 1, 0);
		e.idata[0] = taskId;
		e.title = StaticUtils.formatText("是否确认该任务？", World.viewWidth - 50, GameState.midFont);
		e.options = new String[] { "确定", "取消" };
		addEvent(e);
	}

	/** Moves the player to map (area << 4 | map) at x, y through the loading state. */
	public static void gotoMap(short map, short x, short y, boolean isMapXY) {
		GameState state = new GameState(GameState.STATE_LOADING, null);
		state.loadMapId = map;
		state.startX = x;
		state.startY = y;
		state.isMapXY = isMapXY;
		World.setGameState(state);
	}

	/** The first frame this event is handled: answers and the time it may stay. */
	private void begin() {
		state = STATE_DOING;
		long time = 0;
		switch (type) {
		case TYPE_MESSAGE:
			box = new MessageBox(sdata[0]);
			box.setCloseOnAnyKey();
			if (idata[0] > 0) {
				box.setTimeout(idata[0]);
			}
			break;
		case TYPE_TEAM_INVITE:
			time = idata[0];
			title = sdata;
			break;
		case TYPE_PK:
			time = idata[5];
			title = sdata;
			break;
		case TYPE_GAIN:
			time = idata[0];
			break;
		case TYPE_LEVEL_UP:
			time = 3000;
			break;
		}
		// With no positive time there is no deadline, and the event waits for an answer.
		if (time > 0) {
			deadline = System.currentTimeMillis() + time;
		}
	}

	/**
	 * Called every frame: returns -1 until the event is answered, then the answer (0 for a message,
	 * tip or pushed UI; the index of the chosen option for a question). An answered queued event
	 * leaves the queue.
	 */
	public int handleQuestion() {
		if (state == STATE_WAIT) {
			begin();
		}
		// An answered event keeps returning its answer.
		if (dealFlag) {
			return tem;
		}
		int a = -1;
		if (type == TYPE_PUSH_UI) {
			// A pushed UI opens in its first handled frame and is answered 0 at once.
			GlobalVar.setGlobalValue("ui_parameter", sdata[1]);
			VMUIManager.loadUI(sdata[0], true);
			a = 0;
		} else if (box != null) {
			box.cycle();
			if (box.isClosed()) {
				a = 0;
			}
		} else if (deadline != 0 && System.currentTimeMillis() > deadline) {
			// On timeout the last option (the refusal) is taken, or 0.
			a = options == null ? 0 : options.length - 1;
		} else if (options != null) {
			a = chooseOption();
			// Keys are cleared, so the press does not also reach the game.
			World.clearKeyStates();
		}
		if (a != -1) {
			answer(a);
			// For an unqueued question this does nothing.
			events.removeElement(this);
		}
		return a;
	}

	private int chooseOption() {
		int n = options.length;
		int button = StaticUtils.getPressedButton();
		// On-screen buttons are numbered 2000 upward, one per option.
		if (button >= 2000 && button < 2000 + n) {
			return button - 2000;
		}
		if (World.isKeyPressed(0, true) || World.isKeyPressed(2, true)) {
			// Focus wraps: from 0 with 3 options it goes to 2.
			focus = (focus + n - 1) % n;
		} else if (World.isKeyPressed(1, true) || World.isKeyPressed(3, true)) {
			focus = (focus + 1) % n;
		} else if (World.isKeyPressed(4, true) || World.isKeyPressed(9, true)) {
			return focus;
		} else if (World.isKeyPressed(18, true)) {
			return 0;
		} else if (World.isKeyPressed(20, true) || World.isKeyPressed(10, true)) {
			return n - 1;
		}
		return -1;
	}

	/** Sends the event's reply once. For invitations 0 accepts, any other answer refuses. */
	private void answer(int a) {
		// dealFlag makes the reply go out once, even when eventRemove and handleQuestion both
		// answer.
		if (dealFlag) {
			return;
		}
		dealFlag = true;
		tem = a;
		state = STATE_DONE;
		switch (type) {
		case TYPE_TEAM_INVITE:
			World.sendRequest((short) 41, new Object[] { new Integer(World.teamId),
					new Byte((byte) (a == 0 ? 0 : 1)), "" }, false, false);
			break;
		case TYPE_PK:
			// The invitation is accepted only when not in battle; otherwise the refusal is sent
			// even for answer 0.
			if (a == 0 && World.nowBattle < 0) {
				VMUIManager.closeAllUI(null, 0);
				World.sendRequest((short) 64, new Object[] { new Integer(idata[4]),
						new Short(World.player.pd.level) }, false, false);
				World.player_PKID = idata[4];
			} else {
				World.sendRequest((short) 63, new Object[] { new Byte((byte) 0), "对方拒绝了你的请求",
						new Integer(idata[4]) }, false, false);
			}
			break;
		case TYPE_TASK_CONFIRM:
			World.lastAnswer = a;
			break;
		}
		if (listenVM != null) {
			// The VM resumes after the reply has been sent.
			listenVM.continueProcess(a);
		}
	}

	public void draw(Graphics g) {
		if (state == STATE_DONE) {
			return;
		}
		if (box != null) {
			box.draw(g);
		} else if (options != null) {
			StaticUtils.beginButtonSetting();
			// Two options use the choice box. More are listed, with "> " marking the focus.
			if (options.length == 2) {
				StaticUtils.drawChoose(g, title, null, World.viewWidth - 50, focus, options[0], options[1]);
			} else {
				String[] lines = new String[title.length + options.length];
				System.arraycopy(title, 0, lines, 0, title.length);
				for (int i = 0; i < options.length; i++) {
					lines[title.length + i] = (i == focus ? "> " : "  ") + options[i];
				}
				StaticUtils.drawMsgTip(g, -1, -1, lines, null, null, 0);
			}
		} else if (type == TYPE_GAIN) {
			StaticUtils.drawMsgTip(g, -1, -1, gainLines(), null, null, 0);
		} else if (type == TYPE_LEVEL_UP) {
			StaticUtils.drawMsgTip(g, -1, -1,
					new String[] { "恭喜你升到" + World.player.pd.level + "级！" }, null, null, 0);
		}
	}

	/** odata: GameItem (name, count), String[] {text, key}, int[] {attribute, value}. */
	private String[] gainLines() {
		String[] lines = new String[odata.length];
		for (int i = 0; i < odata.length; i++) {
			Object o = odata[i];
			if (o instanceof GameItem) {
				GameItem item = (GameItem) o;
				lines[i] = "获得 " + item.name + " x" + item.count;
			} else if (o instanceof String[]) {
				lines[i] = ((String[]) o)[0];
			} else {
				int[] v = (int[]) o;
				// An attribute index past ATTR_TEXT shows no name. {3, 5} gives "+5" and {3, -5}
				// gives "-5".
				String name = v[0] < BaseData.ATTR_TEXT.length ? BaseData.ATTR_TEXT[v[0]] : "";
				lines[i] = name + (v[1] >= 0 ? " +" : " ") + v[1];
			}
		}
		return lines;
	}
}
