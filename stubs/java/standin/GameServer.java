package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import pip.io.UWAPSegment;

/**
 * Stand-in for the game server the client's UWAPSocketConnection talks to (the real one is not
 * rebuilt): listens on 127.0.0.1, speaks UWAPSegment's framing (read and write are UWAPSegment's
 * own), serves several clients, and answers the requests of the client's jobs from what they
 * carry. It knows the roles of ROLES and one area, STAGE_AREA, built by stage(). Answers (the
 * serial of the request is echoed, pushes use 0):
 *   8 login (user, password, role, ...) -> 8 (role, its map and place, player blob), then the
 *     pushes 90 (time), 141 (the role's options) and 333 (walk step); a wrong password or an
 *     unknown role -> -1 (short 8, cause)
 *   9 reconnect (same fields) -> 10 (byte 0 + role) or 10 (byte 1) when refused
 *   11 GET_FILE_STAGE of a known area -> 11 (short 1, short area, byte version, bytes stage);
 *     other areas -> -1 (11, cause); other file requests go unanswered
 *   12 position and shown state, 141 options: kept for the role (a later 8/10 places it there)
 *   72 chat -> 72 to the sender on its channel; -8 "/name text" -> 72 to the named player
 *     (channel = that player's id) and to the sender, -1 (72, cause) when not online
 *   87 friend (1) / blacklist (2) add -> 87 (id, list, name, op 1[, online, 0, level])
 *   81 rest "property rest <kind> <hp> <mp>" -> 3001 (what fills hp and mp to the role's limits)
 *   44 leave team (team, 0, 2) -> 44 (team, role id, 2)
 *   13 touch NPC (World.TOUCH_NPC, int npcId) -> 82 (the NPC greets the role, no timeout); 铁匠 -> 46 instead
 *     (a battle: int battle id, bytes of one monster, battleMonster())
 *   55 logout (map, x, y, task save, true): place and task save kept -> 56
 *   46 battle end (int battle id, byte 1 won / 0 not, int hp, int mp) -> 94 kind 1: exp (+10 for a win), hp
 *     (at least 1), mp
 *   after 8 also the push 19: the version of every script the server holds (SCRIPTS)
 *   103 (药师) touched: also 226 pushing ui_npctalk with the NPC's words
 *   101 description (byte sub-type, int id, int level, byte 2) -> 102 (sub-type, the text DESCS
 *     holds under "sub-type:id", "" when none): 3 items, 4/5 task steps (TASK_STEPS), 6 skill descriptions, 7 skill dialogues
 *   3000 script (name, e.g. ui_viewequip_Android3.0.etf.gz) -> 3000 (name, short version, gzip'd
 *     text) of a script SCRIPTS holds; others go unanswered
 *   3002 view player (int id) -> 3002 (String name, String worn equipment), as ui_viewequip asks
 *   after login, 55 (shorts the role's tasks: TASK_ID until it ended, bytes its last task save)
 *   11 GET_FILE_TASK TASK_ID -> 11 (short 2, short id, byte 1, bytes stubs/tasks/task_<id>.txt)
 *   88 task description (short id) -> 88 (id, TASK_DESC)
 *   108 end task (short id) -> 108 (id, 0, ended): ended once the role reported its place at
 *     TASK_WAY (request 12), then 153 (id) removes it
 * The roles carry ITEMS (worn, in the bag lists), SKILLS and PET in packet 8 (and 10, no pet).
 */
public class GameServer {

	/** user name, password, role name, sex */
	public static final String[][] ROLES = { { "user1", "123456", "逍遥子", "0" }, { "user2", "123456", "燕无双", "1" } };

	public static final short STAGE_AREA = 1;

	public static final byte STAGE_VERSION = 1;

	/** NPCs of the stage: id, name, tile x, tile y */
	public static final Object[][] NPCS = { { 101, "村长", 6, 4 }, { 102, "铁匠", 14, 9 }, { 103, "药师", 24, 6 } };

	/** map 0 of the area: 40x30 tiles of 16 pixels, walled round, a blocked block at tiles 10-12 x 5-6 */
	public static final int COLS = 40, ROWS = 30;

	/** items of every role: item id, name, type (0 usable, 1 task, 2 extended, 3 equipment), count, slot (worn equipment, -1 in the bag), description */
	public static final Object[][] ITEMS = { { 2001, "金创药", 0, 5, -1, "恢复100点体力" }, { 2002, "回气丹", 0, 3, -1, "恢复50点内力" },
			{ 3001, "村长的信", 1, 1, -1, "村长托你交给铁匠的信" }, { 5001, "藏宝图", 2, 1, -1, "标着一处宝藏的旧地图" },
			{ 4001, "铁剑", 3, 1, 7, "铁匠打的剑，攻击+15~20" }, { 4002, "布衣", 3, 1, -1, "粗布衣裳，护甲+10" } };

	/** skills of every role: id, name, level, description, dialogue */
	public static final Object[][] SKILLS = { { 1001, "剑气斩", 1, "以剑气伤敌，造成法术伤害", "看剑！" },
			{ 1002, "回春术", 1, "恢复自身体力", "运功疗伤。" } };

	/** the pet of every role: id, instance id, name, level */
	public static final Object[] PET = { 801, 1, "小白狐", 5 };

	/** descriptions the server answers 101 with, by "sub-type:id" */
	public static final Hashtable DESCS = new Hashtable();

	/** NPCs that push a UI when touched (226): id, UI, parameter */
	public static final Object[][] PUSH_UI = { { 103, "ui_npctalk", "药师：少侠受伤了吗？多备些金创药吧。" } };

	/** The scripts the server holds: stubs/scripts/<id>.txt, id -> version from stubs/scripts/versions.txt. */
	public static final String SCRIPT_DIR = "stubs/scripts";

	/** 村长's task: its id, description, way point (pixels) and step texts by step id */
	public static final short TASK_ID = 1;

	public static final String TASK_DESC = "村南来了生人，去看看是谁，回来告诉我。";

	public static final int[] TASK_WAY = { 88, 232 };

	public static final Object[][] TASK_STEPS = { { 1001, "到村南看看" } };

	static {
		for (int i = 0; i < ITEMS.length; i++)
			DESCS.put("3:" + ITEMS[i][0], ITEMS[i][5]);
		for (int i = 0; i < SKILLS.length; i++) {
			DESCS.put("6:" + SKILLS[i][0], SKILLS[i][3]);
			DESCS.put("7:" + SKILLS[i][0], SKILLS[i][4]);
		}
		for (int i = 0; i < TASK_STEPS.length; i++) {
			DESCS.put("4:" + TASK_STEPS[i][0], TASK_STEPS[i][1]);
			DESCS.put("5:" + TASK_STEPS[i][0], TASK_STEPS[i][1]);
		}
	}

	private final ServerSocket socket;

	private final Vector clients = new Vector();

	private final Hashtable roles = new Hashtable();

	/** id -> version of the scripts under SCRIPT_DIR */
	private final Hashtable scripts = new Hashtable();

	private int nextConnection = 1;

	private int battles;

	/** Listens on 127.0.0.1 at port (0: a free port); start() takes clients. */
	public GameServer(int port) throws IOException {
		socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		for (int i = 0; i < ROLES.length; i++) {
			Role r = new Role();
			r.user = ROLES[i][0];
			r.password = ROLES[i][1];
			r.name = ROLES[i][2];
			r.sex = Byte.parseByte(ROLES[i][3]);
			r.id = 10001 + i;
			r.mapId = (short) (STAGE_AREA << 4);
			r.x = (short) ((3 + i << 4) + 8);
			r.y = (short) (3 + 1 << 4);
			roles.put(r.name, r);
		}
		String[] lines = new String(Files.readAllBytes(Paths.get(SCRIPT_DIR, "versions.txt")), "UTF-8").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] w = lines[i].trim().split("\\s+");
			if (w.length == 2 && !w[0].startsWith("#"))
				scripts.put(w[0], Short.valueOf(w[1]));
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public GameServer start() {
		Thread t = new Thread("GameServer") {
			public void run() {
				try {
					while (true) {
						final Client c = new Client(socket.accept());
						clients.addElement(c);
						new Thread("GameServer client") {
							public void run() {
								c.serve();
							}
						}.start();
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Cuts every client's link (a lost connection as the client sees it). */
	public void dropClients() {
		Object[] all = clients.toArray();
		for (int i = 0; i < all.length; i++)
			((Client) all[i]).close();
	}

	/** Stops listening and cuts every client. */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		dropClients();
	}

	/** The role named name (its place is where the client last reported it). */
	public Role role(String name) {
		return (Role) roles.get(name);
	}

	/** The stage data of area 1 in the format World.loadMap reads: one map, no doors, NPCS. */
	public static byte[] stage() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(1);
		out.writeByte(4);
		out.writeByte(4);
		out.writeShort(COLS);
		out.writeShort(ROWS);
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++) {
				boolean wall = r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1 || (c >= 10 && c <= 12 && r >= 5 && r <= 6);
				out.writeByte((wall ? 0x80 : 0) | (wall ? 2 : (r / 5 + c / 8) % 2 == 0 ? 0 : 5));
			}
		out.writeByte(0);
		out.writeByte(NPCS.length);
		for (int i = 0; i < NPCS.length; i++) {
			out.writeInt(((Integer) NPCS[i][0]).intValue());
			out.writeUTF((String) NPCS[i][1]);
			out.writeShort(((Integer) NPCS[i][2]).intValue());
			out.writeShort(((Integer) NPCS[i][3]).intValue());
		}
		return b.toByteArray();
	}

	/** A role as the server keeps it. */
	public static class Role {
		public String user, password, name;
		public byte sex;
		public int id;
		public short level = 10, mapId, x, y;
		public int hpLimit = 300, mpLimit = 120;
		public short[] options = new short[16];
		public byte[] taskSave;
		public int exp = 1000;
		public boolean taskReached, taskEnded;
		Client online;
		/** the shown state request 12 reported (GameState.getUploadState) */
		public byte state;
	}

	private class Client {
		private final Socket s;
		private final DataOutputStream out;
		private Role role;
		private int connectionId;

		Client(Socket s) throws IOException {
			this.s = s;
			out = new DataOutputStream(s.getOutputStream());
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true)
					handle(UWAPSegment.read(in));
			} catch (IOException e) {
			}
			close();
		}

		void close() {
			clients.removeElement(this);
			if (role != null && role.online == this)
				role.online = null;
			try {
				s.close();
			} catch (IOException e) {
			}
		}

		/** Writes one frame; a request's answer carries its serial. */
		void send(UWAPSegment seg, int serial) throws IOException {
			seg.flush();
			seg.serial = serial;
			seg.needResponse = false;
			synchronized (out) {
				seg.write(out);
				out.flush();
			}
		}

		void error(int serial, int type, String cause) throws IOException {
			UWAPSegment seg = new UWAPSegment((short) -1);
			seg.writeShort((short) type);
			seg.writeString(cause);
			send(seg, serial);
		}

		void handle(UWAPSegment req) throws IOException {
			switch (req.type) {
			case 8:
			case 9: {
				String user = req.readString(), password = req.readString(), name = req.readString();
				Role r = role(name);
				String cause = r == null ? "角色不存在" : !r.user.equals(user) || !r.password.equals(password) ? "账号或密码错误" : null;
				if (req.type == 8 && cause != null) {
					error(req.serial, 8, cause);
					break;
				}
				UWAPSegment seg = new UWAPSegment((short) (req.type == 8 ? 8 : 10));
				if (req.type == 9) {
					seg.writeByte((byte) (cause == null ? 0 : 1));
					if (cause != null) {
						send(seg, req.serial);
						break;
					}
				}
				role = r;
				r.online = this;
				connectionId = nextConnection++;
				seg.writeInt(r.id);
				seg.writeString(r.name);
				seg.writeInt(0);
				seg.writeShort(r.mapId);
				seg.writeShort(r.x);
				seg.writeShort(r.y);
				seg.writeBytes(playerData(r));
				seg.writeInt(connectionId);
				seg.writeInt(100);
				if (req.type == 8) {
					seg.writeString("");
					seg.writeBytes(pets());
					seg.writeInt(0);
					seg.writeInt(0);
					seg.writeByte((byte) 0);
					seg.writeInt(0);
				}
				send(seg, req.serial);
				if (req.type == 8) {
					seg = new UWAPSegment((short) 90);
					seg.writeInt((int) (System.currentTimeMillis() / 1000));
					send(seg, 0);
					seg = new UWAPSegment((short) 141);
					for (int i = 0; i < r.options.length; i++)
						seg.writeShort(r.options[i]);
					send(seg, 0);
					seg = new UWAPSegment((short) 333);
					seg.writeInt(4);
					send(seg, 0);
					seg = new UWAPSegment((short) 19);
					seg.writeByte((byte) scripts.size());
					for (Enumeration e = scripts.keys(); e.hasMoreElements();) {
						String id = (String) e.nextElement();
						seg.writeByte((byte) 0);
						seg.writeString(id + ".etf.gz");
						seg.writeShort(((Short) scripts.get(id)).shortValue());
					}
					send(seg, 0);
					seg = new UWAPSegment((short) 55);
					seg.writeShorts(r.taskEnded ? new short[0] : new short[] { TASK_ID });
					seg.writeBytes(r.taskSave);
					send(seg, 0);
				}
				break;
			}
			case 11: {
				req.readString();
				req.readShort();
				short fileType = req.readShort(), id = req.readShort();
				if (fileType == 2 && id == TASK_ID) {
					UWAPSegment seg = new UWAPSegment((short) 11);
					seg.writeShort(fileType);
					seg.writeShort(id);
					seg.writeByte((byte) 1);
					seg.writeBytes(Files.readAllBytes(Paths.get("stubs/tasks/task_" + id + ".txt")));
					send(seg, req.serial);
				}
				if (fileType != 1)
					break;
				if (id != STAGE_AREA) {
					error(req.serial, 11, "地图不存在");
					break;
				}
				UWAPSegment seg = new UWAPSegment((short) 11);
				seg.writeShort(fileType);
				seg.writeShort(id);
				seg.writeByte(STAGE_VERSION);
				seg.writeBytes(stage());
				send(seg, req.serial);
				break;
			}
			case 12:
				if (role != null) {
					role.mapId = req.readShort();
					role.x = req.readShort();
					role.y = req.readShort();
					role.state = req.readByte();
					role.taskReached |= role.x == TASK_WAY[0] && role.y == TASK_WAY[1];
				}
				break;
			case 141:
				if (role != null) {
					short[] o = req.readShorts();
					System.arraycopy(o, 0, role.options, 0, Math.min(o.length, role.options.length));
				}
				break;
			case 72: {
				if (role == null)
					break;
				req.readInt();
				req.readString();
				int channel = req.readInt();
				String text = req.readString();
				if (channel != -8) {
					send(chat(channel, text, ""), req.serial);
					break;
				}
				int space = text.indexOf(' ');
				Role to = space > 1 && text.startsWith("/") ? role(text.substring(1, space)) : null;
				if (to == null || to.online == null) {
					error(req.serial, 72, "对方不在线");
					break;
				}
				UWAPSegment seg = chat(to.id, text.substring(space + 1), to.name);
				to.online.send(seg, 0);
				if (to.online != this)
					send(seg, req.serial);
				break;
			}
			case 87: {
				byte list = req.readByte();
				String name = req.readString();
				byte op = req.readByte();
				Role r = role(name);
				if (r == null) {
					error(req.serial, 87, "玩家不存在");
					break;
				}
				UWAPSegment seg = new UWAPSegment((short) 87);
				seg.writeInt(r.id);
				seg.writeByte(list);
				seg.writeString(r.name);
				seg.writeByte(op);
				if (list == 1 && op == 1) {
					seg.writeBoolean(r.online != null);
					seg.writeShort((short) 0);
					if (r.online != null)
						seg.writeShort(r.level);
				}
				send(seg, req.serial);
				break;
			}
			case 81: {
				if (role == null)
					break;
				String[] w = req.readString().split(" ");
				int hp = Integer.parseInt(w[3]), mp = Integer.parseInt(w[4]);
				UWAPSegment seg = new UWAPSegment((short) 3001);
				seg.writeInt(2);
				seg.writeInt(Math.max(0, role.hpLimit - hp));
				seg.writeInt(Math.max(0, role.mpLimit - mp));
				seg.writeBoolean(false);
				send(seg, req.serial);
				break;
			}
			case 44: {
				if (role == null)
					break;
				int team = req.readInt();
				UWAPSegment seg = new UWAPSegment((short) 44);
				seg.writeInt(team);
				seg.writeInt(role.id);
				seg.writeByte((byte) 2);
				send(seg, req.serial);
				break;
			}
			case 13: { // touch NPC (World.TOUCH_NPC): int npcId
				int id = req.readInt();
				if (id == ((Integer) NPCS[1][0]).intValue()) { // 铁匠
					UWAPSegment seg = new UWAPSegment((short) 46);
					seg.writeInt(++battles);
					seg.writeBytes(battleMonster());
					send(seg, req.serial);
					break;
				}
				for (int i = 0; i < NPCS.length; i++)
					if (((Integer) NPCS[i][0]).intValue() == id) {
						UWAPSegment seg = new UWAPSegment((short) 82);
						seg.writeString(NPCS[i][1] + "：" + (role == null ? "" : role.name) + "，你好！");
						seg.writeByte((byte) 0);
						send(seg, req.serial);
					}
				for (int i = 0; i < PUSH_UI.length; i++)
					if (((Integer) PUSH_UI[i][0]).intValue() == id) {
						UWAPSegment seg = new UWAPSegment((short) 226);
						seg.writeString((String) PUSH_UI[i][1]);
						seg.writeString((String) PUSH_UI[i][2]);
						send(seg, 0);
					}
				break;
			}
			case 55:
				if (role != null) {
					role.mapId = req.readShort();
					role.x = req.readShort();
					role.y = req.readShort();
					role.taskSave = req.readBytes();
				}
				send(new UWAPSegment((short) 56), req.serial);
				break;
			case 46: {
				if (role == null)
					break;
				req.readInt();
				if (req.readByte() == 1)
					role.exp += 10;
				int hp = Math.max(1, req.readInt()), mp = req.readInt();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				d.writeByte(1);
				d.writeByte(3);
				d.writeByte(38);
				d.writeInt(role.exp);
				d.writeByte(23);
				d.writeInt(hp);
				d.writeByte(24);
				d.writeInt(mp);
				UWAPSegment seg = new UWAPSegment((short) 94);
				seg.writeByte((byte) 0);
				seg.writeByte((byte) 1);
				seg.writeBytes(b.toByteArray());
				send(seg, req.serial);
				break;
			}
			case 101: { // description: byte sub-type, int id, int level, byte 2
				byte sub = req.readByte();
				int id = req.readInt();
				String desc = (String) DESCS.get(sub + ":" + id);
				UWAPSegment seg = new UWAPSegment((short) 102);
				seg.writeByte(sub);
				seg.writeString(desc == null ? "" : desc);
				send(seg, req.serial);
				break;
			}
			case 3000: { // a script: <id>_<model>.etf.gz
				String name = req.readString();
				String id = name.substring(0, Math.max(0, name.lastIndexOf('_')));
				Short version = (Short) scripts.get(id);
				if (version == null)
					break;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				GZIPOutputStream z = new GZIPOutputStream(b);
				z.write(Files.readAllBytes(Paths.get(SCRIPT_DIR, id + ".txt")));
				z.close();
				UWAPSegment seg = new UWAPSegment((short) 3000);
				seg.writeString(name);
				seg.writeShort(version.shortValue());
				seg.writeBytes(b.toByteArray());
				send(seg, req.serial);
				break;
			}
			case 3002: { // view player (ui_viewequip): int id -> name, worn equipment
				int id = req.readInt();
				for (Enumeration e = roles.elements(); e.hasMoreElements();) {
					Role r = (Role) e.nextElement();
					if (r.id != id)
						continue;
					StringBuffer worn = new StringBuffer();
					for (int i = 0; i < ITEMS.length; i++)
						if (((Integer) ITEMS[i][4]).intValue() >= 0)
							worn.append(worn.length() > 0 ? " " : "").append(ITEMS[i][1]);
					UWAPSegment seg = new UWAPSegment((short) 3002);
					seg.writeString(r.name);
					seg.writeString(worn.toString());
					send(seg, req.serial);
				}
				break;
			}
			case 88: {
				UWAPSegment seg = new UWAPSegment((short) 88);
				seg.writeShort(req.readShort());
				seg.writeString(TASK_DESC);
				send(seg, req.serial);
				break;
			}
			case 108: {
				if (role == null)
					break;
				short id = req.readShort();
				UWAPSegment seg = new UWAPSegment((short) 108);
				seg.writeShort(id);
				seg.writeShort((short) 0);
				seg.writeBoolean(role.taskReached);
				send(seg, req.serial);
				if (role.taskReached) {
					role.taskEnded = true;
					seg = new UWAPSegment((short) 153);
					seg.writeShort(id);
					send(seg, 0);
				}
				break;
			}
			}
		}

		/** Packet 72 from this client's role. */
		UWAPSegment chat(int channel, String text, String target) throws IOException {
			UWAPSegment seg = new UWAPSegment((short) 72);
			seg.writeInt(role.id);
			seg.writeString(role.name);
			seg.writeInt(channel);
			seg.writeString(text);
			seg.writeString(target);
			seg.writeByte((byte) 0);
			seg.writeByte((byte) 0);
			return seg;
		}
	}

	/** The player blob of packets 8 and 10 (PlayerData.initPlayerData): ITEMS worn and in the bags, SKILLS. */
	static byte[] playerData(Role r) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(0);
		out.writeByte(r.sex);
		out.writeShort(r.level);
		out.writeInt(r.exp);
		out.writeInt((r.level + 1) * 100);
		out.writeShort(0);
		for (int i = 0; i < 5; i++)
			out.writeInt(r.level + 5);
		out.writeInt(r.hpLimit);
		out.writeInt(r.mpLimit);
		out.writeInt(r.level * 50);
		out.writeUTF("");
		out.writeByte(0);
		out.writeUTF("");
		out.writeInt(0);
		items(out, 3, true);
		for (int type = 0; type < 4; type++)
			items(out, type, false);
		out.writeBoolean(true);
		out.writeByte(1);
		out.writeInt(1);
		byte[] skills = skills();
		out.writeInt(skills.length);
		out.write(skills);
		out.writeShort(SKILLS.length);
		for (int i = 0; i < SKILLS.length; i++) {
			out.writeShort(((Integer) SKILLS[i][0]).intValue());
			out.writeShort(((Integer) SKILLS[i][2]).intValue());
		}
		out.writeByte(SKILLS.length);
		for (int i = 0; i < SKILLS.length; i++) {
			out.writeShort(((Integer) SKILLS[i][0]).intValue());
			out.writeByte(((Integer) SKILLS[i][2]).intValue());
			out.writeByte(5);
			out.writeByte(5);
		}
		return b.toByteArray();
	}

	/** short n + the item records (PlayerData.readItemsData) of ITEMS of type, the worn ones or those in the bag. */
	static void items(DataOutputStream out, int type, boolean worn) throws IOException {
		Vector v = new Vector();
		for (int i = 0; i < ITEMS.length; i++)
			if (((Integer) ITEMS[i][2]).intValue() == type && ((Integer) ITEMS[i][4]).intValue() >= 0 == worn)
				v.addElement(ITEMS[i]);
		out.writeShort(v.size());
		for (int i = 0; i < v.size(); i++) {
			Object[] it = (Object[]) v.elementAt(i);
			int id = ((Integer) it[0]).intValue();
			out.writeInt(id);
			out.writeInt(id * 10 + 1);
			out.writeUTF((String) it[1]);
			out.writeInt(((Integer) it[3]).intValue());
			out.writeBoolean(false);
			out.writeShort(1);
			out.writeInt(type == 0 ? 8 : 0);
			out.writeByte(0);
			if (type == 0) { // one effect: skill 1002 (回春术) level 1 on oneself
				out.writeByte(1);
				out.writeInt(1002);
				out.writeShort(1);
				out.writeByte(100);
				out.writeByte(0);
				out.writeInt(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
			} else if (type == 3) { // 铁剑: patk max/min 20/15 (121/122); others: pdef 10 (120)
				boolean weapon = ((Integer) it[4]).intValue() == 7;
				out.writeByte(weapon ? 7 : 1);
				out.writeShort(100);
				out.writeInt(10);
				out.writeByte(weapon ? 2 : 1);
				out.writeByte(weapon ? 121 : 120);
				out.writeInt(weapon ? 20 : 10);
				if (weapon) {
					out.writeByte(122);
					out.writeInt(15);
				}
			}
		}
	}

	/**
	 * The skill definitions of SKILLS (Skill.readSkill): active skills of one level, 10 parameters
	 * (Skill.SKILL_INFO_*: mp 10, attack 30), no frames; 剑气斩 hits one enemy (cooldown group 0 of
	 * the one group, 1 round) and gives its caster the buff 剑意, 回春术 heals oneself. Descriptions and
	 * dialogues come with 101.
	 */
	static byte[] skills() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(SKILLS.length + 1);
		for (int i = 0; i < SKILLS.length; i++) {
			boolean heal = i == 1;
			out.writeShort(0);
			out.writeInt(((Integer) SKILLS[i][0]).intValue());
			out.writeUTF((String) SKILLS[i][1]);
			out.writeUTF("");
			out.writeByte(1);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeUTF("");
			out.writeByte(10);
			short[] info = { 1, 0, 100, 0, 0, 10, 30, 0, 0, 0 };
			for (int j = 0; j < info.length; j++)
				out.writeShort(info[j]);
			out.writeByte(heal ? 0 : 1);
			if (!heal) // 剑气斩 gives its caster the buff 剑意 (1101, level 1, 100%, after the attack, on oneself)
				for (int j = 0; j < 5; j++)
					out.writeShort(new short[] { 1101, 1, 100, 1, 0 }[j]);
			for (int slot = 0; slot < 4; slot++) {
				out.writeByte(slot);
				out.writeByte(0);
			}
			out.write(new byte[] { (byte) (heal ? 2 : 1), (byte) (heal ? 0 : 4), 1, 0, 0, 0, 0, 0 });
			out.write(heal ? new byte[] { 0 } : new byte[] { 1, 0, 1 }); // 剑气斩: cooldown group 0, 1 round
		}
		// 剑意: a buff (Skill.SKILL_TYPE_BUFF) of one level, attack +10 (effect: change attribute 6, value 10, unit 0)
		out.writeShort(0);
		out.writeInt(1101);
		out.writeUTF("剑意");
		out.writeUTF("");
		out.write(new byte[] { 1, 0, 0, 5 });
		out.writeUTF("");
		out.write(new byte[] { 0, 0, 0, 0, 1, 0, 2, 0, 3, 0 });
		out.write(new byte[] { 0, 1, 0, 4, 0 });
		out.writeInt(0);
		out.writeByte(1);
		for (int j = 0; j < 5; j++)
			out.writeShort(new short[] { 0, 6, 10, 0, 0 }[j]);
		return b.toByteArray();
	}

	/** The pet blob of packet 8 (PlayerData.readPetData): PET, none out. */
	static byte[] pets() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(1);
		out.writeInt(((Integer) PET[0]).intValue());
		out.writeInt(((Integer) PET[1]).intValue());
		out.writeUTF((String) PET[2]);
		int level = ((Integer) PET[3]).intValue();
		out.writeShort(level);
		for (int i = 0; i < 5; i++)
			out.writeInt(level + 3);
		out.writeInt(0);
		out.writeInt(level * 100);
		out.writeInt((level + 1) * 100);
		out.writeInt(150);
		out.writeInt(60);
		out.writeShort(0);
		out.writeBoolean(false);
		out.writeByte(0);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(0);
		out.writeByte(0);
		return b.toByteArray();
	}

	/**
	 * The monster of 铁匠's battle in MonsterData.initMonster's layout: a level 1 木人 of career 0, 10 in each
	 * primary stat, 140 more HP, no other bonuses, no skills.
	 */
	public static byte[] battleMonster() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(0);
		out.writeUTF("木人");
		out.writeByte(0);
		out.writeShort(1);
		for (int i = 0; i < 5; i++)
			out.writeShort(10);
		for (int i = 0; i < 11; i++)
			out.writeShort(0);
		out.writeInt(140);
		out.writeInt(0);
		for (int i = 0; i < 3; i++)
			out.writeShort(0);
		out.writeByte(0);
		out.writeByte(0);
		return b.toByteArray();
	}
}
