package pip.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import pip.DownLoadPackage;
import pip.GameItem;
import pip.GameState;
import pip.Skill;
import pip.StaticUtils;
import pip.World;
import pip.WuLin2MIDLet;
import pip.io.UWAPSegment;
import pip.playerdata.BaseData;
import pip.playerdata.MonsterData;
import pip.playerdata.PetData;
import pip.playerdata.PlayerData;

/**
 * Runs the script of one VMUI. A script is UTF-8 text: "@n" opens the part of entry n (0 init,
 * 1 cycle, 2 packet, 3 after input, 4 draw, 5 destroy), ":name" marks a label, "#" a comment,
 * and every other line is one command, "name args" with the args split at "|". In the args
 * ${key} is a GlobalVar string and %{model}, %{jvm}, %{server}, %{channel} the client's names.
 *
 * Entry 0 starts the script's one process, which runs until a wait: "wait" until
 * continueProcess, "input" until the input form ends. Entries 1 and 3 run their part and then
 * go on with a process whose wait is over; the other entries run their part to its end.
 * "close" closes the UI and rewinds the process, so a kept UI starts over when shown again.
 */
public class UIVM {

	public VMUI owner;

	private Vector[] parts = new Vector[6];
	private Hashtable[] labels = new Hashtable[6];

	/**
	 * NEW is also entered again by "close"; DONE after "end", running off the part, or destroy.
	 */
	private static final int NEW = 0, RUNNING = 1, WAIT_PROCESS = 2, WAIT_INPUT = 3, DONE = 4;
	private int state = NEW;
	private int pc;
	/**
	 * Volatile, so a continueProcess from another thread, such as the one connect starts with this
	 * VM, is seen by execute.
	 */
	private volatile boolean resumed;
	private volatile int result;
	private Menu lastMenu;

	public UIVM(VMUI owner) {
		this.owner = owner;
	}

	public void init(byte[] script) throws Exception {
		read(new String(script, "UTF-8"), parts, labels);
	}

	/** Reads script text into parts[n], the commands of entry n, and labels[n], their labels; GTVM reads task scripts with it. */
	public static void read(String text, Vector[] parts, Hashtable[] labels) {
		// Lines before any "@" belong to part 0.
		int part = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i] = new Vector();
			labels[i] = new Hashtable();
		}
		int from = 0;
		// <= also reads a last line with no newline; the empty tail at the very end is skipped.
		while (from <= text.length()) {
			int to = text.indexOf('\n', from);
			if (to < 0)
				to = text.length();
			String line = text.substring(from, to).trim();
			from = to + 1;
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			// A part number outside 0 to 5 throws. A label maps to the index of the next command,
			// so one at the end of a part ends it when jumped to. A repeated label keeps its last
			// place.
			if (line.startsWith("@"))
				part = Integer.parseInt(line.substring(1));
			else if (line.startsWith(":"))
				labels[part].put(line.substring(1), new Integer(parts[part].size()));
			else
				parts[part].addElement(line);
		}
	}

	public void execute(int entry) {
		if (entry == 0) {
			// Entry 0 always starts over from the top, even while waiting.
			pc = 0;
			state = RUNNING;
			runProcess();
			return;
		}
		// Non-process parts never stop at "wait" or "input". Their return value is dropped.
		run(entry, 0, false);
		if (entry == 1 || entry == 3) {
			if (state == NEW) {
				pc = 0;
				state = RUNNING;
				runProcess();
			} else if ((state == WAIT_PROCESS && resumed) || (state == WAIT_INPUT && World.formInputOver)) {
				if (state == WAIT_INPUT)
					GlobalVar.setGlobalValue(waitKey, World.lastInput);
				state = RUNNING;
				runProcess();
			}
		}
	}

	public void destroy() {
		// Later runs see a null part and do nothing. DONE keeps entries 1 and 3 from resuming.
		parts = new Vector[6];
		owner.imageList.removeAllElements();
		state = DONE;
	}

	/** Records the result of what the process waits on; the process goes on at its next execute. */
	public void continueProcess(int result) {
		// result is written before resumed, so a process that sees resumed also sees the result.
		this.result = result;
		resumed = true;
	}

	private void runProcess() {
		pc = run(0, pc, true);
	}

	private String waitKey;

	/** Runs part entry from command at; returns where a wait stopped the process. */
	private int run(int entry, int at, boolean process) {
		Vector code = parts[entry];
		while (code != null && at < code.size()) {
			String line = (String) code.elementAt(at++);
			int sp = line.indexOf(' ');
			String cmd = sp < 0 ? line : line.substring(0, sp);
			// A command with no args still gets one empty arg.
			String[] a = split(sp < 0 ? "" : line.substring(sp + 1));
			String jump = null;

			if (cmd.equals("goto")) {
				jump = a[0];
			} else if (cmd.equals("end")) {
				if (process)
					state = DONE;
				// Returning the size makes a later runProcess end at once.
				return code.size();
			} else if (cmd.equals("wait")) {
				if (process && !resumed) {
					state = WAIT_PROCESS;
					// Stops on the wait itself, so on resume it runs again, sees resumed and
					// clears it.
					return at - 1;
				}
				// Outside the process, a wait only clears a pending resume.
				resumed = false;
			} else if (cmd.equals("resume")) {
				continueProcess(Integer.parseInt(a[0]));
			} else if (cmd.equals("ifresult")) {
				if (result == Integer.parseInt(a[0]))
					jump = a[1];
			} else if (cmd.equals("ifempty")) {
				if (GlobalVar.getGlobalString(a[0]).length() == 0)
					jump = a[1];
			} else if (cmd.equals("ifpacket")) {
				if (World.nextPacket != null && World.nextPacket.type == Short.parseShort(a[0]))
					jump = a[1];
			} else if (cmd.equals("set")) {
				GlobalVar.setGlobalValue(a[0], expand(a[1]));
			} else if (cmd.equals("setprop")) {
				GlobalVar.setGlobalValue(a[0], WuLin2MIDLet.instance.getAppProperty(a[1]));
			} else if (cmd.equals("delete")) {
				GlobalVar.deleteGlobalVar(a[0]);
			} else if (cmd.equals("menu")) {
				// Clears any earlier resume, so a following wait holds for a new continueProcess.
				// The same goes for message, connect, send, list and battlemenu.
				resumed = false;
				Object[] items = new Object[a.length - 1];
				System.arraycopy(a, 1, items, 0, items.length);
				owner.createMenu(expand(a[0]), items, -1, -1, 1, true);
				lastMenu = owner.menu;
			} else if (cmd.equals("selected")) {
				// Needs an earlier menu, list or battlemenu.
				GlobalVar.setGlobalValue(a[0], lastMenu.items[lastMenu.getFocusIndex()]);
			} else if (cmd.equals("message")) {
				resumed = false;
				owner.showMessage(expand(a[0]), true, false, true);
			} else if (cmd.equals("tip")) {
				owner.showMessage(expand(a[0]), true, false, false);
			} else if (cmd.equals("note")) {
				owner.showMessage(expand(a[0]), false, false, false);
			} else if (cmd.equals("closemessage")) {
				owner.closeMessage();
			} else if (cmd.equals("input")) {
				if (process) {
					showInputForm(expand(a[1]));
					waitKey = a[0];
					state = WAIT_INPUT;
					// Returns the next line, so resuming does not show the form again.
					return at;
				}
			} else if (cmd.equals("connect")) {
				resumed = false;
				StaticUtils.closeConnection();
				new Thread(new DownLoadPackage(GlobalVar.getGlobalString(a[0]), DownLoadPackage.THREAD_UWAP, this, false)).start();
			} else if (cmd.equals("send")) {
				resumed = false;
				World.sendRequest(Short.parseShort(a[0]), args(a), false, false);
			} else if (cmd.equals("read")) {
				// A third arg names a segment in GlobalVar; otherwise World.nextPacket is read.
				// Type "s", "h" or "i", and anything else reads a byte.
				UWAPSegment p = a.length > 2 ? (UWAPSegment) GlobalVar.getGlobalValue(a[2]) : World.nextPacket;
				Object v = a[1].equals("s") ? (Object) p.readString() : a[1].equals("h") ? (Object) new Short(p.readShort())
						: a[1].equals("i") ? (Object) new Integer(p.readInt()) : (Object) new Byte(p.readByte());
				GlobalVar.setGlobalValue(a[0], v);
			} else if (cmd.equals("handled")) {
				World.nextPacket.handled = true;
			} else if (cmd.equals("mainmenu")) {
				GameState.handleMainMenuCommand(GlobalVar.getGlobalString(a[0]));
			} else if (cmd.equals("text")) {
				Graphics g = World.graphics;
				// Positions are percent of the view: "50|10" on 240 x 320 gives (120, 32). The
				// colour is hex.
				World.draw3DString(g, expand(a[2]), World.viewWidth * Integer.parseInt(a[0]) / 100,
						World.viewHeight * Integer.parseInt(a[1]) / 100, Graphics.TOP | Graphics.HCENTER, Integer.parseInt(a[3], 16));
			} else if (cmd.equals("loadbattle")) {
				World.nowBattle = 0;
				// Each battle starts with a fresh cooldown table.
				Skill.skillCyc = new short[BaseData.skillCdcaseNum];
				GameState.runLoadBattle();
			} else if (cmd.equals("endbattle")) {
				World.isInBattle = false;
				World.nowBattle = -1;
			} else if (cmd.equals("close")) {
				owner.close();
				if (process) {
					state = NEW;
					// Rewinds to NEW, so the next entry 1 or 3 starts the process from the top.
					// Outside the process, the part goes on.
					return 0;
				}
			} else if (cmd.equals("money")) {
				GlobalVar.setGlobalValue(a[0], StaticUtils.getMoneyString(World.player.pd.money));
			} else if (cmd.equals("list")) {
				resumed = false;
				Vector v = list(Integer.parseInt(expand(a[1])));
				// An empty list shows no menu and resumes with 0 at once; lastMenu then stays the
				// menu shown before.
				if (v.size() == 0)
					continueProcess(0);
				else
					owner.createMenu(expand(a[0]), labels(v), -1, -1, 1, true);
				lastMenu = owner.menu;
			} else if (cmd.equals("itemdesc")) {
				((GameItem) list(Integer.parseInt(expand(a[0]))).elementAt(lastMenu.getFocusIndex())).requestDesc();
			} else if (cmd.equals("skilldesc")) {
				// The focus index is a row of playerSkills, so the last menu must be list 4.
				short[] s = World.player.pd.playerSkills[lastMenu.getFocusIndex()];
				GlobalVar.setGlobalValue(a[0], Skill.getDesc(s[0], s[1]));
			} else if (cmd.equals("skilldialog")) {
				GlobalVar.setGlobalValue(a[0], Skill.getSkill(World.player.pd.playerSkills[lastMenu.getFocusIndex()][0]).getDialog());
			} else if (cmd.equals("monster")) {
				try {
					MonsterData m = new MonsterData();
					m.initMonster(new DataInputStream(new ByteArrayInputStream(((UWAPSegment) GlobalVar.getGlobalValue(a[1])).readBytes())));
					GlobalVar.setGlobalValue(a[0], m);
				} catch (IOException e) {
					// Rethrown unchecked, since run declares no exceptions.
					throw new IllegalArgumentException(line + ": " + e);
				}
			} else if (cmd.equals("name")) {
				GlobalVar.setGlobalValue(a[0], data(a[1]).name);
			} else if (cmd.equals("stat")) {
				GlobalVar.setGlobalValue(a[0], new Integer(data(a[1]).getAttribute(Integer.parseInt(a[2]))));
			} else if (cmd.equals("ifis")) {
				if (GlobalVar.getGlobalString(a[0]).equals(a[1]))
					jump = a[2];
			} else if (cmd.equals("ifdead")) {
				if (data(a[0]).getAttribute(BaseData.ATTR_HP) <= 0)
					jump = a[1];
			} else if (cmd.equals("battlemenu")) {
				resumed = false;
				battleMenu(expand(a[0]));
			} else if (cmd.equals("hit")) {
				// A third arg gives the choice directly; otherwise the choice at the focused entry
				// of the last battle menu is used.
				hit(data(a[0]), data(a[1]), a.length > 2 ? Integer.valueOf(a[2]) : choices[lastMenu.getFocusIndex()]);
			} else if (cmd.equals("skillcyc")) {
				Skill.skillCyc();
			} else if (cmd.equals("num")) {
				GameState.drawStatusNum(expand(a[3]), World.graphics, World.viewWidth * Integer.parseInt(a[0]) / 100,
						World.viewHeight * Integer.parseInt(a[1]) / 100, Integer.parseInt(a[2]), Graphics.TOP | Graphics.LEFT, Integer.parseInt(a[4], 16));
			} else if (cmd.equals("movie")) {
				Vector movie = (Vector) GlobalVar.getGlobalValue("movie");
				for (int i = 0; movie != null && i < movie.size(); i++) {
					int[] step = (int[]) movie.elementAt(i);
					// Monster numbers are placed by args 0 and 1, everything else by args 2 and 3.
					// Index 11 is the HP change.
					int k = step[2] == BaseData.TYPE_MONSTER ? 0 : 2;
					if (step[11] != 0)
						GameState.drawStatusNum((step[11] > 0 ? "+" : "") + step[11], World.graphics, World.viewWidth * Integer.parseInt(a[k]) / 100,
								World.viewHeight * Integer.parseInt(a[k + 1]) / 100, 3, Graphics.TOP | Graphics.LEFT, 0xFF0000);
				}
			} else {
				// Unknown commands throw rather than being skipped.
				throw new IllegalArgumentException("unknown command " + line);
			}
			if (jump != null)
				at = ((Integer) labels[entry].get(jump)).intValue();
		}
		// Running off the end of the part ends the process.
		if (process)
			state = DONE;
		return at;
	}

	/** The player's list n: 0-3 the bag lists (usable, task, extended, equipment), 4 skills (playerSkills), 5 pets. */
	private static Vector list(int n) {
		PlayerData pd = World.player.pd;
		// Slot 4 is a new Vector each call and is filled only when n is 4. An n outside 0 to 5
		// throws.
		Vector[] lists = { pd.basicItems, pd.taskItems, pd.extendItems, pd.equipsInBag, new Vector(), pd.petItems };
		for (int i = 0; n == 4 && i < pd.playerSkills.length; i++)
			lists[4].addElement(pd.playerSkills[i]);
		return lists[n];
	}

	/** Menu labels: an item's name and count, a skill's or pet's name and level. */
	private static Object[] labels(Vector v) {
		Object[] o = new Object[v.size()];
		for (int i = 0; i < o.length; i++) {
			Object e = v.elementAt(i);
			if (e instanceof GameItem)
				o[i] = ((GameItem) e).name + " x" + ((GameItem) e).count;
			else if (e instanceof short[])
				o[i] = Skill.getSkill(((short[]) e)[0]).title + " " + ((short[]) e)[1] + "级";
			else
				o[i] = ((PetData) e).name + " " + ((PetData) e).level + "级";
		}
		return o;
	}

	/** What each entry of the last battle menu stands for: SKILL_ATTACK, a skill row of PlayerData.skillInfos, a GameItem, null to leave. */
	private Object[] choices;

	/** The round's menu: 攻击, the skills ready now (cooldown over, MP enough), the battle items ready now, 离开战斗. */
	private void battleMenu(String title) {
		PlayerData pd = World.player.pd;
		Vector names = new Vector(), what = new Vector();
		names.addElement("攻击");
		what.addElement(new Integer(Skill.SKILL_ATTACK));
		for (int i = 0; pd.skillInfos != null && i < pd.skillInfos.length; i++) {
			Skill s = Skill.getSkill(pd.skillInfos[i][0]);
			if (s != null && s.type == Skill.SKILL_TYPE_ACTIVE && Skill.checkSkillCyc(s.cdcase)
					&& pd.getSkillInfo(pd.getAttribute(BaseData.ATTR_MP), s.id, pd.skillInfos[i][1])[1] == 0) {
				names.addElement(s.title);
				what.addElement(pd.skillInfos[i]);
			}
		}
		for (int i = 0; Skill.getBattleItemCount(true) > 0 && i < pd.basicItems.size(); i++) {
			GameItem it = (GameItem) pd.basicItems.elementAt(i);
			if (it.type == 0 && (it.useBound & 8) > 0 && pd.level >= it.requiredLevel && Skill.checkSkillCyc(it.cdcase)) {
				names.addElement(it.name + " x" + it.count);
				what.addElement(it);
			}
		}
		names.addElement("离开战斗");
		what.addElement(null);
		// choices[i] belongs to menu entry i.
		choices = new Object[what.size()];
		what.copyInto(choices);
		Object[] items = new Object[names.size()];
		names.copyInto(items);
		owner.createMenu(title, items, -1, -1, 1, true);
		lastMenu = owner.menu;
	}

	/**
	 * One action of a round: src attacks, casts a skill (a skillInfos row) or uses a battle item (its effect's
	 * skill), on dst or on itself as BaseData.getSkillInfo picks the side. The skill's value is its added attack
	 * (SKILL_INFO_ADDATK) plus calcSkillValue. Damage to dst is Skill.getFloatingNum of the mean attack (the
	 * min/max spread initBattleData gives, ±5%) plus that value; a restoring skill (ATKTYPE_REVERT) on itself
	 * gives Skill.getFloatingNum of the value in HP. The step (Skill.makeMovieSub) joins the
	 * round's movie, GlobalVar "movie", and its HP/MP changes are applied. Attached buffs (Skill.getAttachBuff, an
	 * item's buff) that pass their chance take effect through BaseData.addBuffEffect; GlobalVar "buff" tells the last.
	 */
	private static void hit(BaseData src, BaseData dst, Object what) {
		int id = Skill.SKILL_ATTACK, lv = 1;
		GameItem item = what instanceof GameItem ? (GameItem) what : null;
		int[] effect = item != null && item.bii.itemEffect.size() > 0 ? (int[]) item.bii.itemEffect.elementAt(0) : null;
		if (what instanceof short[]) {
			id = ((short[]) what)[0];
			lv = ((short[]) what)[1];
		} else if (item != null) {
			World.player.pd.useItem = item;
			id = Skill.SKILL_USEITEM;
		}
		int[] info = src.getSkillInfo(src.getAttribute(BaseData.ATTR_MP), id, lv);
		Skill skill = Skill.getSkill(effect != null ? effect[0] : id);
		if (effect != null)
			lv = effect[1];
		boolean enemy = info[2] == Skill.SKILLINFO_CHOOSEIDX_ENEMY || info[3] == Skill.SKILLINFO_CHOOSEIDX_ENEMY_ALL
				|| info[3] == Skill.SKILLINFO_CHOOSEIDX_RANDOM;
		BaseData target = enemy ? dst : src;
		// lv counts from 1.
		int value = skill == null ? 0 : skill.skillInfo[lv - 1][Skill.SKILL_INFO_ADDATK] + Skill.calcSkillValue(skill, lv);
		int hp = 0;
		// An item with no effect skill does no damage. Example: attack 20 to 30 gives a mean of
		// 25. With value 10, getFloatingNum gets 35 and hp is its negative.
		if (enemy && (item == null || skill != null))
			hp = -Skill.getFloatingNum((src.getAttribute(BaseData.ATTR_PATK_MIN) + src.getAttribute(BaseData.ATTR_PATK_MAX)) / 2 + value, 5);
		else if (!enemy && skill != null && skill.active_Info != null && skill.active_Info[Skill.SKILL_ACTIVE_ATKTYPE] == Skill.ATKTYPE_REVERT)
			hp = Skill.getFloatingNum(value, 5);
		// MP is spent on skills only, never on items.
		int mp = item == null && skill != null ? skill.skillInfo[lv - 1][Skill.SKILL_INFO_MPUSE] : 0;
		Vector step = new Vector();
		step.addElement(Skill.makeMovieSub(src.type, 0, target.type, 0, id, Skill.ANIMATE_ATTACK, enemy ? Skill.POSITION_MOVETOTARGET
				: Skill.POSITION_STAY, enemy ? Skill.POSITION_GOBACK : Skill.POSITION_STAY, 0, Skill.HIT_YES, Skill.CRI_NO, hp, 0, 0, -mp, 0));
		Vector movie = (Vector) GlobalVar.getGlobalValue("movie");
		if (movie == null)
			GlobalVar.setGlobalValue("movie", movie = new Vector());
		Skill.mergeMovie(movie, step);
		int[] s = (int[]) step.elementAt(0);
		// The changes are read back from the built step, at indexes 11 and 14.
		target.addHp(s[11]);
		src.addMp(s[14]);
		Vector buffs = skill == null ? new Vector() : Skill.getAttachBuff(skill, lv, -1);
		// effect[3] nonzero adds the item's buff. Its target field is effect[7] only against an
		// enemy.
		if (effect != null && effect[3] != 0)
			buffs.addElement(new short[] { (short) effect[4], (short) effect[5], (short) effect[6], 0, (short) (enemy ? effect[7] : 0) });
		for (int i = 0; i < buffs.size(); i++) {
			short[] b = (short[]) buffs.elementAt(i);
			if (!Skill.testNumber(b[Skill.ATTACH_BUFF_IDX_PROB], 1, 100))
				continue;
			(b[Skill.ATTACH_BUFF_IDX_TARGET] == Skill.SKILLINFO_CHOOSEIDX_SELF ? src : target).addBuffEffect(b[0], b[1], 1);
			String note = Skill.getSkill(b[0]).title;
			Object[] e = Skill.getBuffEffect_forScrip(b[0], b[1]);
			for (int j = 0; j < e.length; j++) {
				short[] f = (short[]) e[j];
				if (f[Skill.EFF_PARAM_TYPE] == Skill.BUFF_EFFECTTYPE_CHANGEATTR)
					note += " " + BaseData.ATTR_TEXT[f[Skill.EFF_PARAM_ATTR]] + (f[Skill.EFF_PARAM_ATTRVALUE] < 0 ? "" : "+")
							+ f[Skill.EFF_PARAM_ATTRVALUE] + (f[Skill.EFF_PARAM_ATTRUNIT] == Skill.BUFF_EFFECT_UNIT_PERCENT ? "%" : "");
			}
			// Each passing buff overwrites the note, so only the last one stays.
			GlobalVar.setGlobalValue("buff", note);
		}
		if (item != null) {
			Skill.addSkillCyc(item.cdcase, skill == null ? null : skill.cd, 0);
			// At zero the item goes to hasItem with both flags set.
			if (--item.count <= 0)
				World.player.pd.hasItem(item, true, true);
		} else if (skill != null) {
			Skill.addSkillCyc(skill.cdcase, skill.cd, 0);
		}
	}

	/** "player" is the player's data, another key a GlobalVar holding a BaseData (a monster of "monster"). */
	private static BaseData data(String key) {
		// Any other key must hold a BaseData, or the cast throws.
		return key.equals("player") ? World.player.pd : (BaseData) GlobalVar.getGlobalValue(key);
	}

	/** GameState's input form (STATE_INPUT_FORM): one text field, "完成" and "返回". */
	private static void showInputForm(String title) {
		GameState form = new GameState(GameState.STATE_INPUT_FORM, null);
		form._form = new Form(title);
		form._form.append(new TextField(title, "", 32, TextField.ANY));
		form._form.addCommand(new Command("完成", 4, 1));
		form._form.addCommand(new Command("返回", 2, 1));
		form._form.setCommandListener(form);
		// Cleared here, so the process waits for this form rather than an earlier one.
		World.formInputOver = false;
		World.lastInput = "";
		World.display.setCurrent(form._form);
	}

	/** The typed request arguments after the type: s: String, i: int, h: short, b: byte, z: boolean. */
	private static Object[] args(String[] a) {
		Object[] o = new Object[a.length - 1];
		for (int i = 1; i < a.length; i++) {
			// Each arg is a type letter, one separator character, then the value: "i:5" gives
			// Integer 5. Unknown letters keep the String. "z" is true only for "true" in any case.
			String v = expand(a[i].substring(2));
			switch (a[i].charAt(0)) {
			case 'i':
				o[i - 1] = new Integer(v);
				break;
			case 'h':
				o[i - 1] = new Short(v);
				break;
			case 'b':
				o[i - 1] = new Byte(v);
				break;
			case 'z':
				o[i - 1] = new Boolean(v);
				break;
			default:
				o[i - 1] = v;
			}
		}
		return o;
	}

	private static String expand(String s) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = s.indexOf('}', i);
			// A "${" or "%{" with no "}" after it stays as text. An unknown %{name} expands to
			// nothing. Example: with k holding "7", "x${k}" gives "x7".
			if ((c == '$' || c == '%') && i + 1 < s.length() && s.charAt(i + 1) == '{' && end > 0) {
				String name = s.substring(i + 2, end);
				if (c == '$')
					out.append(GlobalVar.getGlobalString(name));
				else if (name.equals("model"))
					out.append(GameState.getModel());
				else if (name.equals("jvm"))
					out.append(GameState.jvmCode);
				else if (name.equals("server"))
					out.append(GameState.serverVersion);
				else if (name.equals("channel"))
					out.append(GameState.channelCode);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	public static String[] split(String s) {
		Vector v = new Vector();
		int from = 0;
		int to;
		// "a||b" gives "a", "", "b"; an empty string gives one empty element.
		while ((to = s.indexOf('|', from)) >= 0) {
			v.addElement(s.substring(from, to));
			from = to + 1;
		}
		v.addElement(s.substring(from));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
