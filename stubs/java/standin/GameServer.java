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
import java.util.Hashtable;
import java.util.Vector;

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
 *   12 position, 141 options: kept for the role (a later 8/10 places it there)
 *   72 chat -> 72 to the sender on its channel; -8 "/name text" -> 72 to the named player
 *     (channel = that player's id) and to the sender, -1 (72, cause) when not online
 *   87 friend (1) / blacklist (2) add -> 87 (id, list, name, op 1[, online, 0, level])
 *   81 rest "property rest <kind> <hp> <mp>" -> 3001 (what fills hp and mp to the role's limits)
 *   44 leave team (team, 0, 2) -> 44 (team, role id, 2)
 *   13 touch NPC (World.TOUCH_NPC, int npcId) -> 82 (the NPC greets the role, no timeout)
 *   55 logout (map, x, y, task save, true): place and task save kept -> 56
 *   after login, 55 (shorts the role's tasks: TASK_ID until it ended, bytes its last task save)
 *   11 GET_FILE_TASK TASK_ID -> 11 (short 2, short id, byte 1, bytes stubs/tasks/task_<id>.txt)
 *   88 task description (short id) -> 88 (id, TASK_DESC)
 *   101 step text (byte 4/5, int step id, int, byte) -> 102 (byte 4/5, text of TASK_STEPS)
 *   108 end task (short id) -> 108 (id, 0, ended): ended once the role reported its place at
 *     TASK_WAY (request 12), then 153 (id) removes it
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

	/** 村长's task: its id, description, way point (pixels) and step texts by step id */
	public static final short TASK_ID = 1;

	public static final String TASK_DESC = "村南来了生人，去看看是谁，回来告诉我。";

	public static final int[] TASK_WAY = { 88, 232 };

	public static final Object[][] TASK_STEPS = { { 1001, "到村南看看" } };

	private final ServerSocket socket;

	private final Vector clients = new Vector();

	private final Hashtable roles = new Hashtable();

	private int nextConnection = 1;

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
		public boolean taskReached, taskEnded;
		Client online;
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
					seg.writeBytes(null);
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
				for (int i = 0; i < NPCS.length; i++)
					if (((Integer) NPCS[i][0]).intValue() == id) {
						UWAPSegment seg = new UWAPSegment((short) 82);
						seg.writeString(NPCS[i][1] + "：" + (role == null ? "" : role.name) + "，你好！");
						seg.writeByte((byte) 0);
						send(seg, req.serial);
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
			case 88: {
				UWAPSegment seg = new UWAPSegment((short) 88);
				seg.writeShort(req.readShort());
				seg.writeString(TASK_DESC);
				send(seg, req.serial);
				break;
			}
			case 101: { // task step text (TaskStepInfo.requestDetail)
				byte sub = req.readByte();
				int id = req.readInt();
				for (int i = 0; (sub == 4 || sub == 5) && i < TASK_STEPS.length; i++)
					if (((Integer) TASK_STEPS[i][0]).intValue() == id) {
						UWAPSegment seg = new UWAPSegment((short) 102);
						seg.writeByte(sub);
						seg.writeString((String) TASK_STEPS[i][1]);
						send(seg, req.serial);
					}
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

	/** The player blob of packets 8 and 10 (PlayerData.initPlayerData): no items, no skills. */
	static byte[] playerData(Role r) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(0);
		out.writeByte(r.sex);
		out.writeShort(r.level);
		out.writeInt(r.level * 100);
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
		for (int i = 0; i < 5; i++)
			out.writeShort(0);
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeByte(0);
		return b.toByteArray();
	}
}
