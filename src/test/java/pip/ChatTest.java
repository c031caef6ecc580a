/*
 * Tests chat between the logged-in client and a second role, 燕无双, that speaks the game protocol
 * over a raw socket via Other. Sent chat, the reply form, the chat list's menu actions, its tab
 * wrapping and the blacklist filter are each checked. whispered logs both roles in and waits until
 * the client has the whisper. World's friend list, blacklist, team fields and
 * ChatListProcessor.channelSelect are static, so tests set them explicitly, and end clears the
 * blacklist after each test.
 */
package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tordetix.android.J2meTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.io.UWAPSegment;
import pip.state.ChatListProcessor;
import pip.ui.GlobalVar;
import pip.ui.Menu;
import pip.ui.VMUIManager;
import standin.GameServer;

/** Chat: the chat form, the reply form, the chat list screen and the blacklist filter. */
@RunWith(J2meTestRunner.class)
public class ChatTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
		// The blacklist is static and would carry over into the next test.
		World.blackList.clear();
	}

	/** Packet 72 as the server pushes it: a world message from id. */
	static UWAPSegment chat(int id, String name, int channel, String text) throws Exception {
		// Fields go in the order read for packet 72: sender id, name, channel, text, an empty
		// string and two zero bytes.
		UWAPSegment s = new UWAPSegment((short) 72);
		s.writeInt(id);
		s.writeString(name);
		s.writeInt(channel);
		s.writeString(text);
		s.writeString("");
		s.writeByte((byte) 0);
		s.writeByte((byte) 0);
		// Flushed here so the segment is complete before it is queued or written.
		s.flush();
		return s;
	}

	/** The second role (燕无双) logged in on a plain socket. */
	static class Other {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Other(GameServer server) throws Exception {
			socket = new Socket("127.0.0.1", server.getPort());
			// Bounds each blocking read in next to 20 seconds, so a frame that never comes ends in
			// a SocketTimeoutException instead of a hung test.
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// Login packet 8 carries user, password and role name; the constructor returns only
			// after the server's packet 8 reply.
			UWAPSegment login = new UWAPSegment((short) 8);
			login.writeString("user2");
			login.writeString("123456");
			login.writeString("燕无双");
			send(login);
			next(8);
		}

		void send(UWAPSegment seg) throws Exception {
			// The segment must be flushed before its bytes are written to the socket.
			seg.flush();
			seg.write(out);
		}

		/** The next frame of this type. */
		UWAPSegment next(int type) throws Exception {
			UWAPSegment seg;
			// Frames of other types are read and dropped; the loop blocks until a matching frame
			// arrives or the read times out.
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
			// The target and text travel in one string as "/name text" on channel -8.
			seg.writeString("/" + to + " " + text);
			send(seg);
			next(72);
		}
	}

	/** 逍遥子 logged in, with a whisper (在吗) from 燕无双, who stays logged in (the returned Other). */
	static Other whispered(GameHost host) throws Exception {
		// host.login returns the server, so Other connects to the same one.
		Other other = new Other(host.login());
		other.whisper("逍遥子", "在吗");
		host.waitFor(() -> World.net_chat_lastMsgSource.contains("燕无双"));
		return other;
	}

	@Test
	public void chatFormSendsAndTheEchoIsShown() throws Exception {
		GameHost host = new GameHost();
		host.login();
		// Cleared first so the first message in the filter is the echo of this send.
		ChatMessage.clear();
		host.mainMenu("发起聊天");
		host.type("大家好", "发送");
		host.waitFor(() -> ChatMessage.msgFilter(0, false).size() > 0);
		ChatMessage m = (ChatMessage) ChatMessage.msgFilter(0, false).elementAt(0);
		assertEquals("大家好", m.msg);
		assertEquals("逍遥子", m.sourceName);
		// the bottom line of the map scrolls it
		host.waitFor(() -> ChatMessage.scrollingMsgList.contains(m));
		// After sending, the display returns to the map.
		assertSame(World.instance, host.activity.curDisplay);
	}

	@Test
	public void replyGoesToTheLastSender() throws Exception {
		GameHost host = new GameHost();
		Other other = whispered(host);
		host.mainMenu("回复密聊");
		// Typing waits until the reply form titled 回复密聊 is on screen.
		host.waitFor(() -> GameHost.find(host.activity.findViewById(android.R.id.content), "回复密聊") != null);
		host.type("在", "发送");
		UWAPSegment got = other.next(72);
		// The echo is read field by field in this order: sender id, sender name, target id, text.
		assertEquals(GameHost.server.role("逍遥子").id, got.readInt());
		assertEquals("逍遥子", got.readString());
		assertEquals(GameHost.server.role("燕无双").id, got.readInt());
		assertEquals("在", got.readString());
		other.socket.close();
	}

	@Test
	public void chatListMenuAsksFriendBlockGuildAndTeam() throws Exception {
		GameHost host = new GameHost();
		Other other = whispered(host);
		World.netFriends.clear();
		World.blackList.clear();
		// Guild duty 2 and team leadership with team 5 are set so the menu offers both
		// invitations.
		World.player.pd.tongDuty = 2;
		World.teamMode = World.teamLeader = true;
		World.teamId = 5;
		// Records every segment sent from here on, so the guild and team requests can be inspected
		// later.
		Vector sent = GameHost.recordSent(GameState.connection);
		ChatListProcessor.channelSelect = 0;
		host.mainMenu("聊天记录");
		assertEquals(GameState.STATE_CHATLIST, World.gameState.type);
		ChatListProcessor list = World.gameState.processor;
		host.hold(-4); // the 私 tab; drawing it selects the whisper
		host.waitFor(() -> list.currMsg != null && "燕无双".equals(list.currMsg.sourceName));
		// The menu field is private, so reflection reads it.
		Field menu = ChatListProcessor.class.getDeclaredField("menu");
		menu.setAccessible(true);
		String[] items = { "加为好友", "屏蔽此人", "邀请入帮", "邀请入队" };
		for (int i = 0; i < items.length; i++) {
			// Each pick closes the menu, so -5 reopens it before the next item.
			host.hold(-5);
			host.waitFor(() -> menu.get(list) != null);
			host.pick((Menu) menu.get(list), items[i]);
		}
		int id = GameHost.server.role("燕无双").id;
		host.waitFor(() -> World.netFriends.containsKey(new Integer(id)) && World.inBlackList(id));
		UWAPSegment guild = null, team = null;
		// Keeps the last segment of type 132 as the guild request and of type 40 as the team
		// request.
		for (int i = 0; i < sent.size(); i++) {
			UWAPSegment seg = (UWAPSegment) sent.elementAt(i);
			if (seg.type == 132)
				guild = seg;
			else if (seg.type == 40)
				team = seg;
		}
		assertEquals("燕无双", guild.readString());
		// The guild request is the target's name followed by the byte 4; the team request is team
		// id 5, 0, an empty string and the target's id.
		assertEquals(4, guild.readByte());
		assertEquals(5, team.readInt());
		assertEquals(0, team.readInt());
		assertEquals("", team.readString());
		assertEquals(id, team.readInt());
		// -7 leaves the chat list, after which gameState is null.
		host.hold(-7);
		host.waitFor(() -> World.gameState == null);
		other.socket.close();
	}

	@Test
	public void seeShowsTheEquipmentTheServerSent() throws Exception {
		GameHost host = new GameHost();
		Other other = whispered(host);
		host.mainMenu("聊天记录");
		ChatListProcessor list = World.gameState.processor;
		host.hold(-4);
		host.waitFor(() -> list.currMsg != null && "燕无双".equals(list.currMsg.sourceName));
		Field menu = ChatListProcessor.class.getDeclaredField("menu");
		menu.setAccessible(true);
		host.hold(-5);
		host.waitFor(() -> menu.get(list) != null);
		// ui_viewequip comes from the server (3000), then asks it for the player (3002)
		host.pick((Menu) menu.get(list), "观察");
		host.waitFor(() -> VMUIManager.getUI("ui_viewequip") != null && VMUIManager.getUI("ui_viewequip").isMessageShown()
				&& "燕无双".equals(GlobalVar.getGlobalString("viewName")));
		// The equipment name comes from the server's answer for 燕无双.
		assertEquals("铁剑", GlobalVar.getGlobalString("viewEquip"));
		other.socket.close();
	}

	@Test
	public void wrappingToAnotherTabStartsItsListAtTheTop() throws Exception {
		GameHost.onTestMap();
		// A null argument is enough here because only key handling is driven.
		ChatListProcessor list = new ChatListProcessor(null);
		int last = ChatListProcessor.CHAT_CHANNEL.length - 1;
		// scrolled down the first tab, left wraps to the last
		ChatListProcessor.channelSelect = 0;
		list._scroll = 5;
		list.currMsg = new ChatMessage(0, "旧消息");
		// From tab 0, left wraps to the last tab and resets scroll and the selected message.
		list.leftPressed();
		assertEquals(last, ChatListProcessor.channelSelect);
		assertEquals(0, list._scroll);
		assertNull(list.currMsg);
		// and on the last tab, right wraps to the first
		list._scroll = 5;
		list.currMsg = new ChatMessage(0, "旧消息");
		// From the last tab, right wraps back to 0 with the same reset.
		list.rightPressed();
		assertEquals(0, ChatListProcessor.channelSelect);
		assertEquals(0, list._scroll);
		assertNull(list.currMsg);
	}

	@Test
	public void messageOfABlockedSenderIsDropped() throws Exception {
		GameHost host = GameHost.onTestMap();
		ChatMessage.clear();
		// Sender 7 is blacklisted; sender 8 is not.
		World.blackList.put(new Integer(7), "乙");
		GameState.addSegment(chat(7, "乙", -1, "blocked"));
		GameState.addSegment(chat(8, "丙", -1, "shown"));
		// Waits until both queued segments are processed, so a dropped message cannot still arrive
		// after the check.
		host.waitFor(() -> GameState.segments.isEmpty() && ChatMessage.msgFilter(0, false).size() > 0);
		assertEquals(1, ChatMessage.msgFilter(0, false).size());
		assertEquals("shown", ((ChatMessage) ChatMessage.msgFilter(0, false).elementAt(0)).msg);
	}
}
