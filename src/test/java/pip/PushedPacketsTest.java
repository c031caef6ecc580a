/*
 * Drives the running game on its test map from a LocalPeer at the other end of the socket link:
 * each test pushes packets as a type, then a serial, then the fields in order, and polls with
 * host.waitFor until the game reacts. Requests the game sends back are read with peer.next(type);
 * an answer reuses the request's serial, as r.serial, so the game can match it. start() gives
 * every test a fresh game with player 100 named "我" and a new peer, and stop() ends that game.
 * screen() paints one frame and returns the texts it drew, so tests can check what is on screen.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.BufferGraphics;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPSegment;
import pip.sprite.BaseSprite;
import pip.sprite.NetPlayerSprite;
import pip.sprite.NpcSprite;
import pip.ui.GlobalVar;
import pip.ui.VMUIManager;

/** Packets the server pushes, sent by a local peer over the socket link to the running game on its map. */
@RunWith(J2meTestRunner.class)
public class PushedPacketsTest {

	/**
	 * The running game for the current test, made fresh in start().
	 */
	GameHost host;

	/**
	 * The other end of the game's link: push sends a packet into the game and next returns the
	 * game's next request of the given type.
	 */
	LocalPeer peer;

	/** The game on the test map, player 100 "我", joined to the peer. */
	@Before
	public void start() throws Exception {
		host = GameHost.onTestMap();
		// The id and name are set after the map is loaded, so that packets naming 100 or "我", as
		// the team tests do, mean the local player.
		World.player.playerID = 100;
		World.player.name = "我";
		peer = new LocalPeer();
	}

	@After
	public void stop() throws Exception {
		GameHost.endGame();
	}

	/** The texts World draws in one frame, painted while its loop waits. */
	static String screen() throws Exception {
		final StringBuffer s = new StringBuffer();
		// betweenFrames runs the callable while World's loop waits and returns its result, so this
		// paint never overlaps a frame of the loop.
		return GameHost.betweenFrames(() -> {
			// Only drawString is overridden: each string is appended with a newline, so contains()
			// can match any single text drawn in the frame.
			World.instance.paint(new BufferGraphics(new Graphics() {
			}) {
				public void drawString(String t, int x, int y, int anchor) {
					s.append(t).append('\n');
				}
			});
			return s.toString();
		});
	}

	/**
	 * Joins all of an event's texts with no separator, so a message built from several parts reads
	 * as one string, as in the PK test.
	 */
	static String text(GameEvent e) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < e.sdata.length; i++)
			s.append(e.sdata[i]);
		return s.toString();
	}

	/**
	 * The player0.pip resource from the classpath is sent as the image data in the figure answers,
	 * for net players and NPCs alike.
	 */
	static byte[] image() throws Exception {
		return World.class.getResourceAsStream("/player0.pip").readAllBytes();
	}

	@Test
	public void netPlayerMovedByPositionKeepsItsNameAndItsFigureIsAskedOnce() throws Exception {
		// Every segment the game sends over its connection is kept in sent, so the number of
		// type-11 requests can be counted at the end.
		Vector sent = GameHost.recordSent(GameState.connection);
		ASyncRequestThread.init(GameState.connection);
		// 张三 at (48,32) with palette -1: its figure 5 is asked for with 11 (8, 5)
		peer.push(12, 0, 300, (byte) 1, 1 << 16 | 0x10, 48 << 16 | 32, false, (byte) -1, (byte) -1, "张三", (byte) 0, (short) 1,
				(byte) 0, "", (byte) 0, (byte) 0, "", 0xffffff, (short) 5, (short) 0, 0, false, 0, 0, (byte) 0, (byte) 0);
		// The request's fields are read in order: a string and a short are skipped, then the 8 and
		// the 5 are checked.
		UWAPSegment r = peer.next(11);
		r.readString();
		r.readShort();
		assertEquals(8, r.readShort());
		assertEquals(5, r.readShort());
		NetPlayerSprite np = World.findInNetPlayers(300);
		// a position alone moves it and gives its state; its name stays on every frame
		peer.push(12, 0, 300, (byte) 1, 0x10, 80 << 16 | 40, false, (byte) 0, (byte) -1);
		// The y of the position, 40, is kept as it is, while the x is shifted: rx becomes 80 plus
		// half the sprite's width.
		host.waitFor(() -> np.ry == 40);
		assertEquals(0, np.state);
		assertEquals(80 + (np.getWidth() >> 1), np.rx);
		host.frames(2);
		assertTrue(screen().contains("张三"));
		// the answer is shown and the figure not asked for again
		peer.push(11, r.serial, (short) 8, (short) 5, (byte) 1, image());
		host.waitFor(() -> np.img != World.defaultImageSet[4]);
		// Three more frames pass after the image arrives, so a repeated request would already be
		// in sent when the type-11 requests are counted.
		host.frames(3);
		int asked = 0;
		for (int i = 0; i < sent.size(); i++)
			asked += ((UWAPSegment) sent.elementAt(i)).type == 11 ? 1 : 0;
		assertEquals(1, asked);
	}

	@Test
	public void npcImageSavedToTheCacheServesTheNextNpcWithIt() throws Exception {
		ASyncRequestThread.init(GameState.connection);
		peer.push(1000, 0, (byte) 1, 0x80000001, true, (byte) 3, (byte) 1, (byte) 5, (short) 60, "货郎", false, (short) 17);
		UWAPSegment r = peer.next(11);
		peer.push(11, r.serial, (short) 4, (short) 17, (byte) 1, image());
		// The NPC's image stays defaultImageSet[0] until the answer with image 17 is handled.
		host.waitFor(() -> ((NpcSprite) World.npcs.elementAt(0)).img != World.defaultImageSet[0]);
		// saved as a map load saves it
		World.saveNpcImgToRms();
		// The save is polled because the cache is not filled at once.
		host.waitFor(() -> World.spriteImageCache.getImage(0, 17) != null);
		peer.push(1000, 0, (byte) 1, 0x80000002, true, (byte) 4, (byte) 1, (byte) 5, (short) 60, "书生", false, (short) 17);
		host.waitFor(() -> World.npcs.size() == 2);
		// The second NPC asks for the same image 17 and is given the very object the cache holds.
		assertSame(World.spriteImageCache.getImage(0, 17), ((NpcSprite) World.npcs.elementAt(1)).img);
	}

	@Test
	public void messageOverTheMainMenuTakesTheKeysATipNone() throws Exception {
		// Holding key -6 opens ui_mainmenu2; the packet is pushed only once its menu is shown.
		host.hold(-6);
		host.waitFor(() -> VMUIManager.hasUI("ui_mainmenu2") && VMUIManager.getUI("ui_mainmenu2").isMenuShown());
		peer.push(82, 0, "欢迎来到武林", (byte) 0);
		// The key is held only after the message is STATE_DOING; the menu staying open afterwards
		// shows that the message took the key.
		host.waitFor(() -> GameEvent.events.size() > 0 && ((GameEvent) GameEvent.events.elementAt(0)).getState() == GameEvent.STATE_DOING);
		host.hold(-5);
		host.waitFor(() -> GameEvent.events.isEmpty());
		assertTrue(VMUIManager.getUI("ui_mainmenu2").isMenuShown());

		// a gain tip (exp +10) blocks nothing: on the map the arrows walk and the menu key opens the main menu
		VMUIManager.closeAllUI(null, 0);
		host.waitFor(() -> !VMUIManager.hasUI());
		// The gain tip comes from packet 94; the test then checks that it leaves both walking with
		// key -4 and the menu key working.
		peer.push(94, 0, (byte) 0, (byte) 1, new byte[] { 1, 1, 38, 0, 0, 0, 10 });
		host.waitFor(() -> GameEvent.getEvent(GameEvent.TYPE_GAIN) != null);
		int x0 = World.player.rx;
		World.instance.keyPressed(-4);
		host.waitFor(() -> World.player.rx > x0);
		World.instance.keyReleased(-4);
		host.hold(-6);
		host.waitFor(() -> VMUIManager.hasUI("ui_mainmenu2"));
		assertTrue(GameEvent.getEvent(GameEvent.TYPE_GAIN) != null);
	}

	@Test
	public void teamInvitationMemberListFollowAndLeave() throws Exception {
		// Team 7 invites me from 200 "张三"; the invitation shows as a TYPE_TEAM_INVITE event and as
		// text on screen.
		peer.push(40, 0, 7, 200, "张三", 0);
		host.waitFor(() -> GameEvent.getEvent(GameEvent.TYPE_TEAM_INVITE) != null);
		assertTrue(screen().contains("张三邀请你加入队伍。"));
		// Key -5 accepts, and the reply, type 41, carries team 7, a zero byte and an empty string.
		host.hold(-5);
		UWAPSegment accept = peer.next(41);
		assertEquals(7, accept.readInt());
		assertEquals(0, accept.readByte());
		assertEquals("", accept.readString());

		// leader first; I am listed not following
		peer.push(42, 0, 7, (byte) 2, 200, (byte) 1, "张三", 100, (byte) 0, "我");
		host.waitFor(() -> World.teamMode);
		assertEquals(2, World.findTeamMember(200).teamRole);
		assertTrue(World.findTeamMember(200).followMode);
		assertEquals(1, World.findTeamMember(100).teamRole);
		assertFalse(World.findTeamMember(100).followMode);
		assertFalse(World.teamLeader);
		assertEquals(0, World.teamStatus);

		// Packet 44 for member 100 with a byte of 1 sets following and teamStatus 1; with 0 it
		// clears both; with 2 for the leader 200 it dissolves the team.
		peer.push(44, 0, 0, 100, (byte) 1);
		host.waitFor(() -> World.teamStatus == 1);
		assertTrue(World.findTeamMember(100).followMode);
		peer.push(44, 0, 0, 100, (byte) 0);
		host.waitFor(() -> World.teamStatus == 0);
		assertFalse(World.findTeamMember(100).followMode);

		peer.push(44, 0, 0, 200, (byte) 2);
		host.waitFor(() -> !World.teamMode);
		assertEquals("张三已经离开队伍，你的队伍已解散", GameEvent.getEvent(GameEvent.TYPE_MESSAGE).sdata[0]);
		// The events are cleared so that the index checks below count from 0.
		GameEvent.events.removeAllElements();

		// my own team: I lead at my pixel place, a new member joins as a net player
		peer.push(39, 0, 8);
		peer.push(42, 0, 8, (byte) 2, 100, (byte) 1, "我", 300, (byte) 0, "李四");
		host.waitFor(() -> World.findTeamMember(300) != null);
		NetPlayerSprite me = World.findTeamMember(100);
		assertEquals(2, me.teamRole);
		// My own member entry takes the player's pixel place, not a tile-based one.
		assertEquals(World.player.rx, me.rx);
		assertEquals(World.player.ry, me.ry);
		assertTrue(World.teamLeader);
		assertEquals(1, World.teamStatus);
		assertFalse(World.findTeamMember(300).followMode);
		assertTrue(World.findInNetPlayers(300) != null);
		peer.push(44, 0, 0, 300, (byte) 2);
		host.waitFor(() -> World.findTeamMember(300) == null);
		assertTrue(World.teamMode);

		peer.push(41, 0, 0, (byte) 1, "正忙");
		peer.push(43, 0);
		// The refusal (41) and the failure (43) make two events: the failure text is the second,
		// and the refusal reason is joined onto its text on screen.
		host.waitFor(() -> GameEvent.events.size() == 2);
		assertEquals("加入队伍失败", ((GameEvent) GameEvent.events.elementAt(1)).sdata[0]);
		host.waitFor(() -> screen().contains("组队邀请被拒绝。正忙"));
	}

	@Test
	public void friendsBlacklistAndOnlineNotices() throws Exception {
		// Cleared first, so the wait below only ends once packet 134 sets it again.
		World.netFriendsNeedShowStatus = false;
		// Packet 87 with a list byte of 1 adds 300 as a friend, with 2 it adds 301 to the
		// blacklist; its last byte of 1 adds and, further down, 2 removes.
		peer.push(87, 0, 300, (byte) 1, "李四", (byte) 1, true, (short) 0, (short) 25);
		peer.push(87, 0, 301, (byte) 2, "坏人", (byte) 1);
		// An offline status for 300 with 10 makes the entry {"李四", "离线", "10"} and shows no event;
		// the online status that follows shows "李四上线了".
		peer.push(134, 0, (byte) 1, 300, false, (short) 10);
		host.waitFor(() -> World.netFriendsNeedShowStatus);
		assertArrayEquals(new String[] { "李四", "离线", "10" }, (String[]) World.netFriends.get(300));
		assertTrue(World.inBlackList(301));
		assertTrue(GameEvent.events.isEmpty());

		peer.push(134, 0, (byte) 1, 300, true, (short) 10);
		host.waitFor(() -> screen().contains("李四上线了"));

		peer.push(87, 0, 300, (byte) 1, "李四", (byte) 2);
		peer.push(87, 0, 301, (byte) 2, "坏人", (byte) 2);
		host.waitFor(() -> !World.inBlackList(301));
		assertNull(World.netFriends.get(300));
	}

	@Test
	public void guildCreatedAndDutyChanged() throws Exception {
		// Creating the guild with 300 in its last field takes 1000 down to 700.
		World.player.pd.money = 1000;
		peer.push(130, 0, "青龙帮", (byte) 1, 300);
		host.waitFor(() -> World.player.pd.money == 700);
		assertEquals("青龙帮", World.player.pd.tongName);
		assertTrue(text(GameEvent.getEvent(GameEvent.TYPE_MESSAGE)).startsWith("建立帮派成功：青龙帮"));
		// A duty change for player 999 does not touch my data; only the one for 100 sets duty 3,
		// and the guild name stays.
		peer.push(132, 0, 999, "白虎堂", (byte) 2);
		peer.push(132, 0, 100, "青龙帮", (byte) 3);
		host.waitFor(() -> World.player.pd.tongDuty == 3);
		assertEquals("青龙帮", World.player.pd.tongName);
	}

	@Test
	public void pkAcceptedAskedRefusedAndStarted() throws Exception {
		World.nowBattle = -1;
		// not asked and free: accepted at once
		peer.push(60, 0, 0, "王五", 0, (short) 30, 0, 300, false, false);
		UWAPSegment accept = peer.next(64);
		assertEquals(300, accept.readInt());
		assertEquals(World.player.pd.level, accept.readShort());
		host.waitFor(() -> World.player_PKID == 300);

		// With both flags true a TYPE_PK event asks me first; key -7 refuses it with 63, sending a
		// zero byte, a string and 301.
		peer.push(60, 0, 0, "王五", 0, (short) 30, 0, 301, true, true);
		host.waitFor(() -> GameEvent.getEvent(GameEvent.TYPE_PK) != null);
		assertEquals("王五 30级 挑战你的擂台!", text(GameEvent.getEvent(GameEvent.TYPE_PK)));
		host.hold(-7);
		UWAPSegment refuse = peer.next(63);
		assertEquals(0, refuse.readByte());
		refuse.readString();
		assertEquals(301, refuse.readInt());

		// Packet 61 sets player_PKID to 302, and a failure for it through 63 leaves 302 in place
		// while showing "请求失败：" with the reason.
		peer.push(61, 0, 302);
		peer.push(63, 0, (byte) 0, "对方不在线", 0);
		host.waitFor(() -> screen().contains("请求失败：对方不在线"));
		assertEquals(302, World.player_PKID);

		peer.push(65, 0);
		host.waitFor(() -> screen().contains("切磋进行中"));
		assertEquals("0|-1", GlobalVar.getGlobalString("ui_parameter"));
	}

	@Test
	public void taskAndSkillDescriptionsByRequestSerial() throws Exception {
		// requestDesc sends 88 with task 12, and the answer with the same serial fills taskDesc.
		NpcTaskInfo task = new NpcTaskInfo(5, (short) 12, (byte) 1, "送信");
		task.requestDesc();
		UWAPSegment r = peer.next(88);
		assertEquals(12, r.readShort());
		peer.push(88, r.serial, (short) 12, "把信送到城东。");
		host.waitFor(() -> "把信送到城东。".equals(task.taskDesc));

		// request_desc is reset so that getDesc sends a new request; until the answer arrives it
		// returns the loading text.
		Skill.request_desc = false;
		assertEquals("正在读取技能信息...", Skill.getDesc(1001, 2));
		r = peer.next(101);
		assertEquals(6, r.readByte());
		assertEquals(1001, r.readInt());
		assertEquals(2, r.readInt());
		assertEquals(2, r.readByte());
		peer.push(102, r.serial, (byte) 6, "造成伤害");
		host.waitFor(() -> "造成伤害".equals(Skill.searchDesc(1001, 2)));

		// The skill's dialog goes through the same 101/102 exchange with kind 7 in place of 6.
		Skill skill = new Skill();
		skill.id = 1001;
		skill.level = 2;
		assertEquals("正在读取技能对白...", skill.getDialog());
		r = peer.next(101);
		assertEquals(7, r.readByte());
		peer.push(102, r.serial, (byte) 7, "看招！");
		host.waitFor(() -> "看招！".equals(skill.getDialog()));
	}

	@Test
	public void taskEndResultAndRemoval() throws Exception {
		NpcSprite npc = new NpcSprite((byte) 2);
		npc.id = 5;
		npc.name = "信使";
		npc.addTaskInfo(new NpcTaskInfo(5, (short) 12, (byte) 1, "送信"));
		NpcSprite other = new NpcSprite((byte) 2);
		other.name = "路人";
		// An NPC without the task is added first, so the NPC with task 12 is not the first one in
		// the list.
		World.dynamicAddNpc(other);
		World.dynamicAddNpc(npc);
		// task 12's script (55 at login, its file 11) asks for its end: the NPC's list hides it meanwhile
		peer.push(55, 0, new short[] { 12 }, new byte[0]);
		peer.push(11, 0, (short) GameState.GET_FILE_TASK, (short) 12, (byte) 1, "endtask x\n:x".getBytes("UTF-8"));
		host.waitFor(() -> npc.getTaskInfos().length == 0);
		// A true result for task 12 puts the task back on the NPC's list, and the VM's save is
		// then 2 bytes long.
		peer.push(108, 0, (short) 12, (short) 0, true);
		host.waitFor(() -> npc.getTaskInfos().length == 1 && World._gtvm.save().length == 2);

		peer.push(153, 0, (short) 12);
		host.waitFor(() -> npc.getTaskInfo((short) 12) == null);
	}

	@Test
	public void mailHintCountdownAndMessageBoxOnTheMap() throws Exception {
		// Set to a non-null array so that its return to null shows the pushes below were handled.
		GameState.touchNpcInfo = new int[3];
		peer.push(29, 0, true);
		peer.push(260, 0, 30, "比武开始");
		peer.push(82, 0, "欢迎来到武林", (byte) 0);
		host.waitFor(() -> GameState.touchNpcInfo == null);
		String shown = screen();
		assertTrue(shown.contains("新邮件"));
		// The 30-second countdown may already have ticked to 29 when the frame is painted.
		assertTrue(shown.contains("比武开始 29") || shown.contains("比武开始 30"));
		assertTrue(shown.contains("欢迎来到武林"));
		peer.push(29, 0, false);
		host.waitFor(() -> !screen().contains("新邮件"));
	}

	@Test
	public void pushedUiOpensWithItsParameter() throws Exception {
		// Packet 226 opens the named UI and stores "3|1" as the global ui_parameter.
		peer.push(226, 0, "ui_mainmenu2", "3|1");
		host.waitFor(() -> VMUIManager.hasUI("ui_mainmenu2"));
		assertEquals("3|1", GlobalVar.getGlobalString("ui_parameter"));
	}

	@Test
	public void dynamicNpcsByTileAndByPixelStandOnTheSameTile() throws Exception {
		// tile (3,1), and pixel (56,24) inside it
		peer.push(1000, 0, (byte) 2, 0x80000001, true, (byte) 3, (byte) 1, (byte) 5, (short) 60, "货郎", false, (short) 0,
				0x80000002, false, (short) 56, (short) 24, (byte) 5, (short) 60, "书生", false, (short) 0);
		host.waitFor(() -> World.npcs.size() == 2);
		// Tile (3,1) gives rx 3 << 4 = 48 and ry 2 << 4 = 32; pixel (56,24) lies inside that tile
		// (x 48..63, y 16..31) and lands on the same place.
		NpcSprite a = (NpcSprite) World.npcs.elementAt(0), b = (NpcSprite) World.npcs.elementAt(1);
		// read between frames: drawing moves ry for a moment
		GameHost.betweenFrames(() -> {
			assertEquals(3 << 4, a.rx);
			assertEquals(2 << 4, a.ry);
			assertEquals(a.rx, b.rx);
			assertEquals(a.ry, b.ry);
			return null;
		});
		// both have an image to be drawn with
		screen();
	}

	@Test
	public void serverTimeWalkStepAndOptions() throws Exception {
		// PLAYERSTEP and systemOption are static, so they are saved here and restored in finally
		// for the tests that follow.
		int step = BaseSprite.PLAYERSTEP;
		short[] options = (short[]) World.systemOption.clone();
		try {
			World.addNetPlayerData(new NetPlayerSprite((byte) 1), true);
			// 3 days and 5 hours in seconds, 277200, leaves 18000 s into the day, which is hour 5.
			peer.push(90, 0, 86400 * 3 + 3600 * 5);
			peer.push(333, 0, 6);
			// Option 0 is 1 and all the others 0, boxed as Short so that push writes each of them
			// as a short.
			Object[] opt = new Object[World.systemOption.length];
			for (int i = 0; i < opt.length; i++)
				opt[i] = (short) (i == 0 ? 1 : 0);
			peer.push(141, 0, opt);
			host.waitFor(() -> World.systemOption[0] == 1);
			assertEquals(5, GameState.taskGetAttrI(GameState.ATTR_TYPE_PLAYER_DATA,
					GameState.ATTR_INDEX_PLAYER_DATA_GET_SERVER_TIME_HOUR, 0));
			assertEquals(6, BaseSprite.PLAYERSTEP);
			// The net player added beforehand is gone once the pushes have been handled.
			assertTrue(World.netPlayersVector.isEmpty());
		} finally {
			BaseSprite.PLAYERSTEP = step;
			System.arraycopy(options, 0, World.systemOption, 0, options.length);
		}
	}

	@Test
	public void newerScriptVersionIsRequestedAndCached() throws Exception {
		String name = "ui_person_Android3.0.etf.gz";
		// Asking with -2 makes the next version list that names the script's base name, here at
		// version 4, request the full platform name with 3000.
		ScriptCache.checkScriptVersion(name, -2);
		peer.push(19, 0, (byte) 1, (byte) 0, "ui_person.etf.gz", (short) 4);
		UWAPSegment r = peer.next(3000);
		assertEquals(name, r.readString());
		byte[] data = { 1, 2, 3 };
		peer.push(3000, r.serial, name, (short) 4, data);
		host.waitFor(() -> ScriptCache.getScript(name) != null);
		assertArrayEquals(data, ScriptCache.getScript(name));

		// the cached version and a built-in one at its own version ask nothing; a newer one drops the cache
		peer.push(19, 0, (byte) 2, (byte) 0, "ui_person.etf.gz", (short) 4, (byte) 0, "ui_gamemenu1.etf.gz", (short) 72);
		peer.push(19, 0, (byte) 1, (byte) 0, "ui_person.etf.gz", (short) 5);
		// The list with the same version 4 and the built-in ui_gamemenu1 sends nothing; this
		// request comes from version 5, which also drops the cached data.
		assertEquals(name, peer.next(3000).readString());
		assertNull(ScriptCache.getScript(name));
	}

	@Test
	public void errorsReachTheMessageBoxAndTheNews() throws Exception {
		// Errors for request 97 go to the message box; errors for 87 show on screen after "添加失败：".
		peer.push(-1, 0, (short) 97, "背包已满");
		peer.push(-1, 0, (short) 87, "对方已在名单中");
		host.waitFor(() -> GameEvent.getEvent(GameEvent.TYPE_MESSAGE) != null);
		assertEquals("背包已满", GameEvent.getEvent(GameEvent.TYPE_MESSAGE).sdata[0]);
		host.waitFor(() -> screen().contains("添加失败：对方已在名单中"));
	}
}
