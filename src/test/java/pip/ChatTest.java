package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordetix.android.J2meTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import pip.io.UWAPConnection;
import pip.io.UWAPSegment;
import pip.state.ChatListProcessor;
import pip.ui.Menu;
import pip.ui.VMUIManager;
import standin.GameServer;

/** Chat: the chat form, the reply form, the chat list screen and the blacklist filter. */
@RunWith(J2meTestRunner.class)
public class ChatTest {

	/** Packet 72 as the server pushes it: a world message from id. */
	static UWAPSegment chat(int id, String name, int channel, String text) throws Exception {
		UWAPSegment s = new UWAPSegment((short) 72);
		s.writeInt(id);
		s.writeString(name);
		s.writeInt(channel);
		s.writeString(text);
		s.writeString("");
		s.writeByte((byte) 0);
		s.writeByte((byte) 0);
		s.flush();
		return s;
	}

	/** Logs in as user1 from the game menu against server, as a user does; back on the map. */
	static void login(GameHost host, GameServer server) throws Exception {
		host.waitForGameMenu();
		MIDlet.DEFAULT_APPLICATION_PROPERTIES.setProperty("ServerURL", "socket://127.0.0.1:" + server.getPort());
		hold(host, -5);
		type(host, "user1", "完成");
		type(host, "123456", "完成");
		type(host, "逍遥子", "完成");
		host.waitFor(() -> World.isLogined && World.gameState == null && World.tileWidth > 0 && !VMUIManager.hasUI());
	}

	/** Types text into the shown Form's first field and presses the command labelled command. */
	static void type(GameHost host, String text, String command) throws Exception {
		host.waitFor(() -> host.activity.curDisplay instanceof Form && field(host) != null);
		field(host).setText(text);
		GameHost.find(host.activity.findViewById(android.R.id.content), command).performClick();
	}

	static EditText field(GameHost host) {
		return field(host.activity.findViewById(android.R.id.content));
	}

	private static EditText field(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (field(((ViewGroup) v).getChildAt(i)) != null)
				return field(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Presses and releases a key of the game canvas. */
	static void key(int code) {
		World.instance.keyPressed(code);
		World.instance.keyReleased(code);
	}

	/** Presses a key and holds it until the game has read it (a key let go within a frame can pass unread). */
	static void hold(GameHost host, int code) throws Exception {
		World.instance.keyPressed(code);
		host.waitFor(() -> World.keyFlag == 0);
		World.instance.keyReleased(code);
	}

	/** Picks command from the main menu (soft key 1, down to it, fire). */
	static void mainMenu(GameHost host, String command) throws Exception {
		hold(host, -6);
		host.waitFor(() -> VMUIManager.hasUI("ui_mainmenu2") && VMUIManager.getUI("ui_mainmenu2").isMenuShown());
		pick(host, VMUIManager.getUI("ui_mainmenu2").menu, command);
		host.waitFor(() -> !VMUIManager.hasUI("ui_mainmenu2"));
	}

	/** Moves the focus of a shown menu down to item and fires. */
	static void pick(GameHost host, Menu menu, String item) throws Exception {
		while (!item.equals(menu.items[menu.getFocusIndex()])) {
			int at = menu.getFocusIndex();
			hold(host, -2);
			host.waitFor(() -> menu.getFocusIndex() != at);
		}
		hold(host, -5);
		host.waitFor(() -> menu.isClosed());
	}

	/** The second role (燕无双) logged in on a plain socket. */
	static class Other {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Other(GameServer server) throws Exception {
			socket = new Socket("127.0.0.1", server.getPort());
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			UWAPSegment login = new UWAPSegment((short) 8);
			login.writeString("user2");
			login.writeString("123456");
			login.writeString("燕无双");
			send(login);
			next(8);
		}

		void send(UWAPSegment seg) throws Exception {
			seg.flush();
			seg.write(out);
		}

		/** The next frame of this type. */
		UWAPSegment next(int type) throws Exception {
			UWAPSegment seg;
			while ((seg = UWAPSegment.read(in)).type != type)
				;
			return seg;
		}

		/** Whispers text to the role named to (request 72, channel -8); the server echoes it back. */
		void whisper(String to, String text) throws Exception {
			UWAPSegment seg = new UWAPSegment((short) 72);
			seg.writeInt(0);
			seg.writeString("");
			seg.writeInt(-8);
			seg.writeString("/" + to + " " + text);
			send(seg);
			next(72);
		}
	}

	@Test
	public void chatFormSendsAndTheEchoIsShown() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			login(host, server);
			ChatMessage.clear();
			mainMenu(host, "发起聊天");
			type(host, "大家好", "发送");
			host.waitFor(() -> ChatMessage.msgFilter(0, false).size() > 0);
			ChatMessage m = (ChatMessage) ChatMessage.msgFilter(0, false).elementAt(0);
			assertEquals("大家好", m.msg);
			assertEquals("逍遥子", m.sourceName);
			// the bottom line of the map scrolls it
			host.waitFor(() -> ChatMessage.scrollingMsgList.contains(m));
			assertSame(World.instance, host.activity.curDisplay);
		} finally {
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void replyGoesToTheLastSender() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			login(host, server);
			Other other = new Other(server);
			other.whisper("逍遥子", "在吗");
			host.waitFor(() -> World.net_chat_lastMsgSource.contains("燕无双"));
			mainMenu(host, "回复密聊");
			host.waitFor(() -> GameHost.find(host.activity.findViewById(android.R.id.content), "回复密聊") != null);
			type(host, "在", "发送");
			UWAPSegment got = other.next(72);
			assertEquals(server.role("逍遥子").id, got.readInt());
			assertEquals("逍遥子", got.readString());
			assertEquals(server.role("燕无双").id, got.readInt());
			assertEquals("在", got.readString());
			other.socket.close();
		} finally {
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void chatListMenuAsksFriendBlockGuildAndTeam() throws Exception {
		GameServer server = new GameServer(0).start();
		try {
			GameHost host = new GameHost();
			login(host, server);
			Other other = new Other(server);
			other.whisper("逍遥子", "在吗");
			host.waitFor(() -> World.net_chat_lastMsgSource.contains("燕无双"));
			World.netFriends.clear();
			World.blackList.clear();
			World.player.pd.tongDuty = 2;
			World.teamMode = World.teamLeader = true;
			World.teamId = 5;
			final Vector sent = new Vector();
			final UWAPConnection link = GameState.connection;
			GameState.connection = new UWAPConnection() {
				public int writeSegment(UWAPSegment seg) {
					sent.addElement(seg);
					return link.writeSegment(seg);
				}
				public void close() {
					link.close();
				}
				public void cut(boolean b) {
					link.cut(b);
				}
				public void start() {
				}
				public void cycleSegmentsDoingQueue() {
				}
			};
			ChatListProcessor.channelSelect = 0;
			mainMenu(host, "聊天记录");
			assertEquals(GameState.STATE_CHATLIST, World.gameState.type);
			ChatListProcessor list = World.gameState.processor;
			hold(host, -4); // the 私 tab; drawing it selects the whisper
			host.waitFor(() -> list.currMsg != null && "燕无双".equals(list.currMsg.sourceName));
			Field menu = ChatListProcessor.class.getDeclaredField("menu");
			menu.setAccessible(true);
			String[] items = { "加为好友", "屏蔽此人", "邀请入帮", "邀请入队" };
			for (int i = 0; i < items.length; i++) {
				hold(host, -5);
				host.waitFor(() -> menu.get(list) != null);
				pick(host, (Menu) menu.get(list), items[i]);
			}
			int id = server.role("燕无双").id;
			host.waitFor(() -> World.netFriends.containsKey(new Integer(id)) && World.inBlackList(id));
			UWAPSegment guild = null, team = null;
			for (int i = 0; i < sent.size(); i++) {
				UWAPSegment seg = (UWAPSegment) sent.elementAt(i);
				if (seg.type == 132)
					guild = seg;
				else if (seg.type == 40)
					team = seg;
			}
			assertEquals("燕无双", guild.readString());
			assertEquals(4, guild.readByte());
			assertEquals(5, team.readInt());
			assertEquals(0, team.readInt());
			assertEquals("", team.readString());
			assertEquals(id, team.readInt());
			hold(host, -7);
			host.waitFor(() -> World.gameState == null);
			other.socket.close();
		} finally {
			World.releaseTeam();
			GameState.exitToGameMenu(null);
			server.close();
		}
	}

	@Test
	public void messageOfABlockedSenderIsDropped() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		GameHost.loadTestMap();
		ChatMessage.clear();
		World.blackList.put(new Integer(7), "乙");
		try {
			GameState.addSegment(chat(7, "乙", -1, "blocked"));
			GameState.addSegment(chat(8, "丙", -1, "shown"));
			host.waitFor(() -> GameState.segments.isEmpty() && ChatMessage.msgFilter(0, false).size() > 0);
			assertEquals(1, ChatMessage.msgFilter(0, false).size());
			assertEquals("shown", ((ChatMessage) ChatMessage.msgFilter(0, false).elementAt(0)).msg);
		} finally {
			World.blackList.clear();
		}
	}
}
