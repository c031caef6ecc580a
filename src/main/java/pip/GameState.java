/*
 * Runs the client's screen states and its handling of server packets, and holds the screen and
 * drawing helpers they share. Each instance is one screen state (loading, reconnecting, chat list
 * or text input), picked by type; cycle, drawState and run act on it, and World.setGameState swaps
 * instances. Packets from the connection wait in the static segments queue until cycleSegments
 * drains it on the main thread: each one goes to VMUIManager first, and only unhandled ones reach
 * cycleSegment. cycleSegment then updates World, the player data, the team, chat and events.
 * Static helpers also serve task attributes, item-gain notices, bordered boxes, digit glyphs and
 * translucent fills.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pip.image.PipImage;
import pip.io.UWAPConnection;
import pip.io.UWAPHttpConnection;
import pip.io.UWAPSegment;
import pip.io.UWAPSocketConnection;
import pip.playerdata.BaseData;
import pip.playerdata.PetData;
import pip.playerdata.PlayerData;
import pip.sprite.BaseSprite;
import pip.sprite.NetPlayerSprite;
import pip.sprite.NpcSprite;
import pip.state.ChatListProcessor;
import pip.ui.GlobalVar;
import pip.ui.VMUIManager;

/**
 * 专用于管理游戏的各种重要状态，如激战中，聊天中。
 */
public class GameState implements Runnable, CommandListener {

	/**
	 * Version the battle UI script is expected to have; packet 19 requests a fresh ui_battle2
	 * package when the server reports a different number and no script is cached.
	 */
	public static final int battleUIVersion = 107;

	// 区域状态下(提示信息、购买弹出式菜单等)
	static public final byte BTNTYPE_NONE = 0x00; // 无按钮
	static public final byte BTNTYPE_SOFT_LEFT = 0x01; // 左键
	static public final byte BTNTYPE_SOFT_RIGHT = 0x02; // 右键
	static public final byte BTNTYPE_SOFT_LEFTANDRIGHT = 0x03; // 左右键
	static public final byte BTNTYPE_FIRE = 0x04; // 中间键

	/**
	 * Not read by any code in this class.
	 */
	public static final boolean EMU_ALLOW = true;

	/**
	 * type value for the loading screen; cycle, drawState and run all branch on it, and the
	 * constructor resets the loading animation for it.
	 */
	public static final byte STATE_LOADING = 2;

	/**
	 * Resource kind sent in the file request that runLoading issues when the target area's stage
	 * data is not already loaded.
	 */
	public static final short GET_FILE_STAGE = 1;

	public static final short GET_FILE_TASK = 2;

	public static final short GET_FILE_MGROUP = 3;

	public static final short GET_FILE_NPC = 4;

	public static final short GET_FILE_MONSTER = 5;

	public static final short GET_FILE_TASKINFO = 6;

	public static final short GET_FILE_PALETTE = 7;

	public static final short GET_FILE_IMAGE = 8;

	public static final short GET_FILE_CARTIMG = 9;

	public static final short GET_FILE_NETPLAYERIMG = 10;

	public static final short GET_FILE_TASKUI = 11;

	public static final short GET_FILE_TASKUI2 = 12;

	public static final short GET_FILE_FORMULA = 13;

	public static final short GET_FILE_PLAYERIMG = 14;

	public static final short GET_FILE_SPLASH = 15;

	public static final short GET_FILE_PET = 16;

	public static final short GET_FILE_BATTLEIMG = 17;

	public static final short GET_FILE_FLY = 18;

	public static final short GET_FILE_FLY_LIGHT = 19;

	public static final short GET_FILE_FLY_SEQ = 20;

	/**
	 * TYPE_* codes sit in a different numbering from the GET_FILE_* request kinds above, so
	 * TYPE_STAGE (20) and GET_FILE_FLY_SEQ (20) share a value without being related.
	 */
	public static final byte TYPE_STAGE = 20;

	public static final byte TYPE_RESOURCE = 2;

	public static final byte TYPE_NPC = 0;

	public static final byte TYPE_MONSTER = 1;

	public static final byte TYPE_MONSTERICON = 3;

	public static final byte TYPE_ITEMNPC = 4;

	public static final byte TYPE_SPLASH = 7;

	public static final byte TYPE_PET = 8;

	public static final byte TYPE_FLY = 9;

	public static final byte TYPE_FLY_SEQ = 19;

	public static final byte TYPE_FLY_LIGHT = 21;

	public static final byte TYPE_FLY_LIGHT_FRAME = 22;

	public static final byte TYPE_FLY_SEQUENCE = 23;

	public static final byte TYPE_CARTIMG = 5;

	public static final byte TYPE_PLAYER = 6;

	// 按钮
	public static final byte BUTTON_LEFT = 0x01;

	public static final byte BUTTON_RIGHT = 0x02;

	/**
	 * Both bits set (0x03); drawButtons tests each bit on its own, so this value draws both corner
	 * buttons.
	 */
	public static final byte BUTTON_LEFT_RIGHT = BUTTON_LEFT | BUTTON_RIGHT;

	// 状态
	// 聊天窗口状态
	public static final byte STATE_CHATLIST = 11;

	public static final byte SS_LOADING_ERROR = 49;

	public static final byte SS_LOADING_BATTLE = 50;

	public static final byte SS_LOADING_LEAVEBATTLE = 51;

	public static final byte SS_LOADING_SERVERBATTLE = 52;

	/**
	 * Separator for the strings that splitTaskString cuts up; every field, including the last, has
	 * to end with it.
	 */
	public static final String TASK_DIVID = "#";

	public static final byte DESCTYPE_SKILL = 1;

	public static final byte DESCTYPE_BATTLESKILL = 2;

	public static final byte DESCTYPE_ITEM = 3;

	public static final byte DESCTYPE_ITEM_NAME = 4;

	public static final byte DESCTYPE_MONSTER_NAME = 5;

	public static final byte DESCTYPE_SKILL_DESC = 6;

	public static final byte DESCTYPE_SKILL_DIALOG = 7;

	public static final byte EDGEMODE_MAIN = 1;

	public static final byte EDGEMODE_SECOND = 2;

	public static final byte EDGEMODE_THIRD = 3;

	public static final byte EDGEMODE_THIRD_OLD = 4;

	public static final byte GETTYPE_LEARN = 1;

	public static final byte GETTYPE_VIEW = 2;

	public static final int BAN_LEN = 23;

	public static final int BGPICHEIGHT = 12;

	public static final int BGPICWIDTH = 24;

	public static final short NPC_SHOWNAME_SPACE = 50;

	public static final short NPC_SHOWTIP_SPACE = 200;

	/**
	 * Milliseconds; not read within this class.
	 */
	public static final int TIME_OUT = 30000;

	/**
	 * Static, so it names whichever chat form was built last; commandAction compares it to choose
	 * between the new-chat and reply branches.
	 */
	public static String _formTitle = null;// form的名字

	public static final byte STATE_RELOGIN = 5;

	public static final byte STATE_AUTOWAY = 20;

	public static final byte STATE_HASUI = 10;

	public static final byte STATE_SHIELDER = 19;

	public static final byte STATE_BATTLE = 18;

	public static final byte STATE_INPUT_FORM = 12;

	/**
	 * The chat form this state shows, or null; commandAction does nothing while it is null and
	 * clears it once a chat form is answered.
	 */
	public Form _form = null;

	public static int pageLines;

	/**
	 * Chat display mode that clear() restores when a battle-type state ends.
	 */
	public int chatModeBackup = 0;

	/**
	 * Loading-screen images created lazily by drawLoading; the constructor's default branch
	 * unregisters and nulls all three once any non-loading, non-relogin state is built.
	 */
	public static PipImage placard;

	public static PipImage zhu;

	public static PipImage tiger;

	public static boolean isBuyStorage;

	public static int itemSelected;

	public static boolean itemShowList;

	public static int minNpcDist;

	public static int showDescNpcId;

	public static boolean showNpcDesc;

	public static int storageSize;

	public static short storageTime;

	/**
	 * Only created for STATE_CHATLIST, which is also the only state that forwards cycle and
	 * drawing to it.
	 */
	public ChatListProcessor processor;

	/**
	 * Stays false during the five-second pause before a reconnect attempt; set once the attempt
	 * starts so cycleRelogin tries only once per instance.
	 */
	public boolean reloginStarted = false;

	public static final byte LSBS_REQUEST = 0x00;
	public static final byte LSBS_INIT = 0x01;
	public static final byte LSBS_JOIN = 0x02;
	public static final byte LSBS_JOIN_SUCCESS = 0x03;
	public static final byte LSBS_JOIN_FAILED = 0x04;
	public static final byte LSBS_FINISHED = 0x05;
	public static final byte LSBS_WAITING = (byte) 0xFF;

	public int pkid; // 被PK玩家编号

	public int teamid;

	public int param;

	/**
	 * Loading sub-phase; SS_LOADING_ERROR freezes the loading screen until a key is pressed.
	 */
	public int subState;

	/**
	 * Text shown on the loading and reconnect screens; loading errors replace it with the failure
	 * message.
	 */
	public String _message = "";

	public boolean paintBackGroud = false;

	public boolean paintMiniMap = false;

	/**
	 * Not read within this class.
	 */
	public int loadServerBattleState; // 服务器辅助下的战斗状态

	int gloMonsters;

	private int itemShowBegin;

	private int lodingIndex;

	private int lodingMoveX;

	/**
	 * oldMapId is never read here; loadMapId packs area and map into one short (area in bits 4 to
	 * 15, map in the low four bits), and -1 means no map is set.
	 */
	public short oldMapId = -1;

	public short loadMapId = -1;

	/**
	 * Entry point passed to World.loadMap; login packets fill it and set isMapXY false before the
	 * loading state is installed.
	 */
	public short startX = -1;

	public short startY = -1;

	public boolean isMapXY = true;

	/**
	 * Progress in pixels, not percent: drawLoading adds 10 each frame and shows it as a share of
	 * the view width.
	 */
	public int loadingProcess = 5;

	static {
		// Static initializers run in textual order, so these size values are set before the Font
		// fields below are created from them.
		Font.SIZE_MEDIUM = 20;
		Font.SIZE_SMALL = 14;
		Font.SIZE_LARGE = 20;
	}

	/**
	 * The main UI font; CHAR_HEIGHT, CHAR_WIDTH and the line-height constants below are all
	 * measured from it, so they take on whatever it ends up as.
	 */
	static public Font font = Font.getFont(0, 0, Font.SIZE_MEDIUM);

	static public Font midFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);

	static public Font smFont = Font.getFont(0, 0, Font.SIZE_SMALL);

	static {
		// Any font shorter than 12 pixels is swapped for one requested at size 20 before the
		// metrics below are taken.
		if (font.getHeight() < 12) {
			font = Font.getFont(0, 0, 20);
			if (font.getHeight() < 12) {
				font = Font.getFont(0, 0, 20);
			}
		}
	}
	
	public static final int CHAR_HEIGHT = font.getHeight();

	public static final int CHAR_HEIGHT_SM = smFont.getHeight();

	/**
	 * Line spacing is font height plus 4, so a 20-pixel font gives 24-pixel lines; BBS_PAGE_COUNT
	 * and the loading text use it.
	 */
	public static final int LINE_HEIGHT = CHAR_HEIGHT + 4;

	public static final int LINE_HEIGHT_SM = CHAR_HEIGHT_SM + 4;

	public static int CHAR_OFFSET = 0;

	public static final int CHAR_WIDTH = font.charWidth('白');

	public static final int MENU_CHAR_HEIGHT = font.getHeight();

	public static final int MENU_LINE_HEIGHT = MENU_CHAR_HEIGHT + 2;

	public static final int MENU_CHAR_WIDTH = font.stringWidth("属");

	/**
	 * Font height plus 8 in total, e.g. 28 for a 20-pixel font.
	 */
	public static final int TITLE_HEIGHT = CHAR_HEIGHT + 2 + 6;

	public static final int BOX_MARGIN_TOTAL = 8;

	public static final int BOX_MARGIN = 1;

	public static final int EDGE_WIDTH = 3;

	public static final int SCREEN_MARGIN = 5;

	/**
	 * Packet queue shared between the network side and the main thread; cycleSegments removes from
	 * the front, so packets are processed in arrival order. exitToGameMenu also queues a local
	 * packet here.
	 */
	public static Vector segments = new Vector();

	public static byte lastState;

	/**
	 * Counts reconnect attempts: each STATE_RELOGIN construction adds one, and a successful
	 * reconnect or a return to the menu resets it to 0.
	 */
	public static int reloginTimes = 0;

	/**
	 * Set once a reconnect succeeds; cycleRelogin uses it to choose between retrying and quitting
	 * to the menu after a connection error.
	 */
	public static boolean gameIsOk = false;

	/**
	 * Server notice appended to the loading message when runLoading has to request stage data.
	 */
	public static String serverTip = "";

	public static final String clientSerial = "                    ";

	/**
	 * Kept only for guest accounts (user names starting with the guest prefix), so drawLoading can
	 * show their credentials; exitToGameMenu clears both.
	 */
	public static String lastLoginName, lastLoginPassword;

	/**
	 * emuFlag is set by the probe thread that tryConnect starts once; emuTestStart ensures that
	 * probe is started only once.
	 */
	public static boolean emuFlag = false, emuTestStart = false;

	/**
	 * The current connection; tryConnect replaces it and sendRequest silently does nothing while
	 * it is null.
	 */
	public static UWAPConnection connection = null;

	private int rndX;

	private int rndY;

	private int placardIndex;

	/**
	 * Id given by the server in the login and reconnect replies.
	 */
	public static int connectionId = -1;

	/**
	 * Server clock in whole seconds; packet 90 resets it and records the local time of that sync
	 * in lastSyncTime (milliseconds).
	 */
	public static long serverTime = System.currentTimeMillis() / 1000;

	public static long lastSyncTime = System.currentTimeMillis();

	/**
	 * True while a logout is in progress; packet 56 only returns to the menu when it is set.
	 */
	public static boolean logouting = false;

	public static int actorMaxLevel;

	public static boolean isMapLoadOk = false;

	public static boolean repaintNextTime = true;

	/**
	 * Falls back to a default when the app descriptor has no MIDlet-Version property.
	 */
	public static final String versionString = WuLin2MIDLet.instance
			.getAppProperty("MIDlet-Version") == null ? "2.0"
			: WuLin2MIDLet.instance.getAppProperty("MIDlet-Version");

	/**
	 * Sent with the reconnect request, combined with the channel code and the client serial.
	 */
	public static final String serverVersion = WuLin2MIDLet.instance
			.getAppProperty("Server-Version") == null ? "205.4"
			: WuLin2MIDLet.instance.getAppProperty("Server-Version");

	/**
	 * 内置界面最新的版本，与 builtInUIs 一一对应
	 */
	public static final int[] builtInUIVersion = { 72, 119, 10, 3, 71, 70 };

	/**
	 * Matched by prefix, so a model-suffixed script name still finds its entry; the index found
	 * also selects the version in builtInUIVersion.
	 */
	public static final String[] builtInUIs = { "ui_gamemenu1", "ui_mainmenu2",
			"ui_ItemBag_Android", "ui_person", "ui_showmessage", "GameEvent" };

	/**
	 * UI name prefixes that isDaemonUI reports as daemon screens.
	 */
	public static final String[] daemonUIs = { "ui_mainmenu2" };

	/**
	 * Null if the descriptor lacks ChannelCode; the reconnect request then carries the word "null"
	 * in its place.
	 */
	public static final String channelCode = WuLin2MIDLet.instance
			.getAppProperty("ChannelCode");

	/**
	 * Appended to getModel() in the reconnect request; starts with "/" so the two parts stay
	 * apart.
	 */
	public static final String jvmCode = "/"
			+ System.getProperty("microedition.platform");

	// 光框处理
	static private PipImage buttonImg = null;

	/**
	 * Lines per page, recomputed by initLocation from the view height.
	 */
	public static int BBS_PAGE_COUNT = 8;

	// 聊天频道序号对应的服务器频道编号
	public static final int[] channelID = { ChatMessage.NET_CHAT_TYPE_STAGE,
			ChatMessage.NET_CHAT_TYPE_UNION, ChatMessage.NET_CHAT_TYPE_GUILD,
			ChatMessage.NET_CHAT_TYPE_TEAM, ChatMessage.NET_CHAT_TYPE_WORLD };

	/**
	 * When true, drawEdge in third mode adds a curPage/totalPage marker to the box it draws.
	 */
	public static boolean showPage = false;

	public static int curPage = 1;

	public static int totalPage = 1;

	/**
	 * Pending NPC interaction as {request serial, npc id, 60000}, or null; error replies and
	 * packets 82, 94 and 226 clear it, as does the matching task attribute.
	 */
	public static int[] touchNpcInfo = null;

	/**
	 * Colour tables as 0xRRGGBB ints; drawBoxWithString uses EDGE_COLOR[4].
	 */
	public static final int[] EDGE_COLOR = { 0, 12776958, 5531747, 6002903,
			7573119, 12905907 };

	public static final int[] bloodBar = { 0, 11887501, 14261956, 14998771,
			16068107, 5185575, 0 };

	public static final int[] magicBar = { 0, 7381160, 11063504, 14741728,
			3166416, 3160136, 0 };

	/**
	 * Not used within this class.
	 */
	public static Vector battleUWAP = new Vector();

	public static int itemBagSelected = 0;

	public static boolean DIRECT_CONNECT = false;

	/**
	 * Scratch holder for the image drawAlphaBox is using; the cache beside it maps each ARGB
	 * colour to a one-row image as wide as the view was when that colour was first drawn.
	 */
	private static Image alphaImage = null;

	private static Hashtable alphaImageMap = new Hashtable();

	public int serial;

	/**
	 * Returns the index of the first built-in UI that is a prefix of ui, or -1; for example
	 * "ui_person_x" gives 3. A null ui throws.
	 */
	public static int isBuiltInUI(String ui) {
		for (int i = 0; i < builtInUIs.length; i++) {
			if (ui.startsWith(builtInUIs[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when currentUI starts with any daemon UI prefix.
	 */
	public static boolean isDaemonUI(String currentUI) {
		for (int i = 0; i < daemonUIs.length; i++) {
			if (currentUI.startsWith(daemonUIs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Which screen this instance is; cycle, drawState, getUploadState and clear all branch on it.
	 */
	public byte type;

	/**
	 * 由服务器发送过来的任务设置不通过虚拟机设置参数处理
	 */
	public static void taskSetAttr(byte type, byte index, int valueI, String valueS) {
		// Only the player-data type is handled; other types only trigger a repaint. Each branch
		// swallows every Throwable, so a bad string or a missing player does nothing.
		switch (type) {
		case ATTR_TYPE_PLAYER_DATA:
			switch (index) {
			case ATTR_INDEX_PLAYER_DATA_CLEAR_TOUCH_NPC:
				try {
					touchNpcInfo = null;
				} catch (Throwable e) {
				}
				break;
			case ATTR_INDEX_PLAYER_DATA_WAY_POINT: // 设置寻路点：x,y
				try {
					// valueI is the number of fields; for example valueI 2 with "12#34#" gives x
					// 12 and y 34 as a waypoint.
					String[] tempStr = splitTaskString(valueI, valueS);
					short x = Short.parseShort(tempStr[0]), y = Short
							.parseShort(tempStr[1]);
					World.player.addWayPoint(x, y); // 添加经过点
				} catch (Throwable e) {
				}
				break;
			case ATTR_INDEX_PLAYER_DATA_OPEN_URL:
				try {
					String url = splitTaskString(valueI, valueS)[0];
					// When the global httpproxy value is 2, "p" is put in front of the URL before
					// the download thread starts.
					if (GlobalVar.getGlobalInt("httpproxy") == 2)
						url = "p" + url;
					// The download runs on its own new thread so the caller is not blocked.
					DownLoadPackage newObj = new DownLoadPackage(url, DownLoadPackage.THREAD_HTTP, null,
							false);
					new Thread(newObj).start();
				} catch (Throwable e) {
				}
				break;
			case ATTR_INDEX_PLAYER_DATA_OPEN_UI:
				try {
					String[] tempStr = splitTaskString(valueI, valueS);
					GameEvent.addPushUIEvent(tempStr[0], tempStr[1]);
				} catch (Throwable e) {
				}
				break;
			case ATTR_INDEX_PLAYER_DATA_SHOW_DEBUG_MSG:
				try {
					// The fields are split but not used; this only checks that the string can be
					// split.
					splitTaskString(valueI, valueS);
				} catch (Throwable e) {
				}
				break;
			}
		}
		// Set on every call, whatever branch ran, so the next frame is drawn again.
		repaintNextTime = true;
	}

	/**
	 * 读取任务所需的玩家整数属性，未知属性返回 -1
	 */
	public static int taskGetAttrI(byte type, byte subType, int index) {
		// Unknown type or subType leaves -1.
		int result = -1;
		switch (type) {
		case ATTR_TYPE_PLAYER_DATA:
			switch (subType) {
			case ATTR_INDEX_PLAYER_DATA_GET_GROWUPTYPE:
				result = World.player.pd.career;
				break;
			case ATTR_INDEX_PLAYER_DATA_LEVEL:
				result = World.player.pd.level;
				break;
			case ATTR_INDEX_PLAYER_DATA_EXP:
				result = World.player.pd.exp;
				break;
			// Money is a yes/no check rather than a value: with 500 money and index 300 the result
			// is 1, with index 800 it is 0.
			case ATTR_INDEX_PLAYER_DATA_MONEY:
				// 金钱是否足够 index
				if (World.player.pd.money >= index) {
					result = 1;
				} else {
					result = 0;
				}
				break;
			case ATTR_INDEX_PLAYER_DATA_SEX:
				result = World.player.pd.sex;
				break;
			case ATTR_INDEX_PLAYER_DATA_HP:
				result = World.player.pd.attributes[BaseData.ATTR_HP];
				break;
			case ATTR_INDEX_PLAYER_DATA_MP:
				result = World.player.pd.attributes[BaseData.ATTR_MP];
				break;
			case ATTR_INDEX_PLAYER_DATA_HPLIMIT:
				result = World.player.pd.getAttribute(BaseData.ATTR_HPMAX);
				break;
			case ATTR_INDEX_PLAYER_DATA_MPLIMIT:
				result = World.player.pd.getAttribute(BaseData.ATTR_MPMAX);
				break;
			case ATTR_INDEX_PLAYER_DATA_TONG_DUTY:
				result = World.player.pd.tongDuty;
				break;
			case ATTR_INDEX_PLAYER_DATA_GET_SERVER_TIME_HOUR:
				// Hour of day from epoch seconds with no time-zone shift: serverTime 90000 gives
				// 90000 % 86400 = 3600, so hour 1.
				result = (int) ((serverTime % 86400) / 3600);
				break;
			case ATTR_INDEX_PLAYER_DATA_GET_SERVER_TIME_DAY:
				// Day of week in the GMT+8 zone, using Calendar's numbering where 1 is Sunday and
				// 7 is Saturday.
				Calendar rightNow = Calendar.getInstance(TimeZone
						.getTimeZone("GMT+8"));
				rightNow.setTime(new Date(serverTime * 1000L));
				result = rightNow.get(Calendar.DAY_OF_WEEK);
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * Returns null for any type or subType it does not know; the duty-name case looks up index
	 * rather than the player's own duty.
	 */
	public static String taskGetAttrS(byte type, byte subType, int index) {
		String result = null;
		switch (type) {
		case ATTR_TYPE_PLAYER_DATA:
			switch (subType) {
			case ATTR_INDEX_PLAYER_DATA_MONEY_STRING:
				result = Long.toString(World.player.pd.money);
				break;
			case ATTR_INDEX_PLAYER_DATA_TONG_NAME:
				result = World.player.pd.tongName;
				break;
			case ATTR_INDEX_PLAYER_DATA_GET_TONG_DUTY_NAME:
				result = PlayerData.getTongDutyName(index);
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * 按 TASK_DIVID 依次切出 count 段
	 */
	public static String[] splitTaskString(int count, String value) {
		// Takes count fields from the front, each ending with TASK_DIVID: count 2 with "a#b#c"
		// gives {"a","b"}. If a separator is missing, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			int idx = value.indexOf(TASK_DIVID);
			result[i] = value.substring(0, idx);
			value = value.substring(idx + 1);
		}
		return result;
	}

	/**
	 * Attribute codes shared by taskSetAttr, taskGetAttrI and taskGetAttrS; which method reads a
	 * code depends on whether it sets, reads a number or reads text.
	 */
	public static final byte ATTR_INDEX_PLAYER_DATA_LEVEL = 0;

	public static final byte ATTR_INDEX_PLAYER_DATA_EXP = 1;

	public static final byte ATTR_INDEX_PLAYER_DATA_MONEY = 2;

	public static final byte ATTR_INDEX_PLAYER_DATA_SEX = 3;

	public static final byte ATTR_INDEX_PLAYER_DATA_HP = 4;

	public static final byte ATTR_INDEX_PLAYER_DATA_MP = 5;

	public static final byte ATTR_INDEX_PLAYER_DATA_HPLIMIT = 6;

	public static final byte ATTR_INDEX_PLAYER_DATA_MPLIMIT = 7;

	public static final byte ATTR_INDEX_PLAYER_DATA_TONG_NAME = 9;

	public static final byte ATTR_INDEX_PLAYER_DATA_TONG_DUTY = 10;

	public static final byte ATTR_INDEX_PLAYER_DATA_GET_TONG_DUTY_NAME = 11;

	public static final byte ATTR_INDEX_PLAYER_DATA_GET_SERVER_TIME_HOUR = 13;

	public static final byte ATTR_INDEX_PLAYER_DATA_WAY_POINT = 15;

	public static final byte ATTR_INDEX_PLAYER_DATA_CLEAR_TOUCH_NPC = 8;

	/**
	 * Negative because these are bytes; -56 and -44 are matched as written.
	 */
	public static final byte ATTR_INDEX_PLAYER_DATA_GET_GROWUPTYPE = -56;

	public static final byte ATTR_INDEX_PLAYER_DATA_GET_SERVER_TIME_DAY = 100;

	public static final byte ATTR_INDEX_PLAYER_DATA_OPEN_URL = 90;

	public static final byte ATTR_INDEX_PLAYER_DATA_OPEN_UI = 91;

	public static final byte ATTR_INDEX_PLAYER_DATA_SHOW_DEBUG_MSG = 99;

	/**
	 * Same value as SHOW_DEBUG_MSG, but one is an attribute type and the other an index, so they
	 * are never compared.
	 */
	public static final byte ATTR_TYPE_PLAYER_DATA = 99;

	public static final byte ATTR_INDEX_PLAYER_DATA_MONEY_STRING = -44;

	/**
	 * 把游戏从其他状态退回到游戏菜单
	 * 
	 * @param msg
	 *            如果不是空值，则在退回后弹出信息提示。
	 */
	public static void exitToGameMenu(String msg) {
		// Flags go down first so other code sees the session as ended while the connection is
		// closed.
		World.isLogined = false;
		logouting = true;
		gameIsOk = false;
		// The half-second pause after closing lets the network side settle before World.release
		// frees the world data.
		StaticUtils.closeConnection();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		World.release();
		World.setGameState(null);
		// The game menu is only reloaded when it is missing, which avoids closing and reloading a
		// menu that is already open.
		if (!VMUIManager.hasUI("ui_gamemenu1")) {
			VMUIManager.closeAllUI(null, 0);
			VMUIManager.loadUI("ui_gamemenu1", true);
		}

		// The message travels as a local packet of type -2 put on the segments queue, so the UI
		// packet handlers see it on the next cycleSegments pass on the main thread.
		if (msg != null) {
			UWAPSegment segment = new UWAPSegment((short) -2);
			try {
				segment.writeString(msg);
			} catch (Exception e) {
			}
			segment.flush();
			segments.addElement(segment);
		}

		// Clears world-map data and login state so the next login starts fresh; the saved guest
		// credentials go too.
		GlobalVar.deleteGlobalVar("worldMap");

		logouting = false;
		reloginTimes = 0;
		World.isLogined = false;
		World.addBuff.removeAllElements();
		lastLoginName = null;
		lastLoginPassword = null;

		// Stops and drops the music player when one exists, and turns music off.
		if (World.mainPlayer != null) {
			World.mainPlayer.close();
			World.openMusic = false;
			World.mainPlayer = null;
		}
	}

	/**
	 * 每一个状态都拥有频率和绘画更新
	 */
	public void cycle() {

		// Only loading, reconnect and chat-list states do per-frame work; other types do nothing
		// here.
		switch (type) {
		case STATE_LOADING:
			cycleLoading();
			break;
		case STATE_RELOGIN:
			cycleRelogin();
			break;
		case STATE_CHATLIST:
			processor.cycle();
			break;
		}
	}

	/**
	 * Time this reconnect state was created; the five-second pause and 65-second timeout in
	 * cycleRelogin are measured from it.
	 */
	public long reloginStartTime;

	/**
	 * Waits five seconds, then sends one reconnect request. If no reply replaces this state within
	 * 65 seconds, the connection is closed and a new reconnect state, counting one more attempt,
	 * takes over. A new state whose count has reached 4 returns to the menu, so at most three
	 * attempts are made.
	 */
	private void cycleRelogin() {

		// A fresh state with reloginTimes above 3 gives up; reloginStarted is set first so
		// exitToGameMenu runs only once.
		if (!reloginStarted && reloginTimes > 3) {
			reloginStarted = true;
			exitToGameMenu("重新连接失败");
		} else {
			// 重连已开始但超过65秒仍无结果，关闭连接，用新的重连状态继续尝试
			if (reloginStarted
					&& (System.currentTimeMillis() - reloginStartTime) > (60 + 5) * 1000) {
				// Closing before the new state is installed means the next attempt does not reuse
				// the stuck connection.
				StaticUtils.closeConnection();

				World.setGameState(new GameState(STATE_RELOGIN, null));
			}
			if (!reloginStarted
					&& (System.currentTimeMillis() - reloginStartTime) > 5 * 1000) {
				reloginStarted = true;
				try {
					// Opens a fresh connection to the stored server URL before the request is
					// written.
					tryConnect(GlobalVar.getGlobalString("serverURL"));

					// The request carries the saved user name, password and role, the device model
					// and platform, and a version string of server version, channel code and
					// client serial joined with "-".
					World.sendRequest((short) 9, new Object[] {
							GlobalVar.getGlobalString("userName"),
							GlobalVar.getGlobalString("password"),
							GlobalVar.getGlobalString("roleName"),
							GameState.getModel() + jvmCode,
							serverVersion + "-" + channelCode + "-"
									+ GlobalVar.getGlobalString("varClientSerial"),
							new Byte((byte) 0),
							GlobalVar.getGlobalString("cmccUserID"),
							GlobalVar.getGlobalString("cmccKey") }, false,
							false);

					// The async request thread is set up again on the connection that tryConnect
					// just created.
					ASyncRequestThread.init(connection);
				} catch (Exception e) {
					// Before the game has ever worked, a failure returns to the menu; once it has,
					// a new reconnect state tries again.
					if (!gameIsOk) {
						exitToGameMenu("与服务器失去联系");
					} else {
						World.setGameState(new GameState(STATE_RELOGIN, null));
					}
				} finally {
					// Short sleep after each attempt, run in the finally block, whether it
					// succeeded or not.
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Once the loading thread fails (SS_LOADING_ERROR), any key press returns to the menu; no
	 * other work is done in that state.
	 */
	private void cycleLoading() {
		if (subState == SS_LOADING_ERROR) {
			if (World.isAnyKeyPressed()) {
				exitToGameMenu(null);
			}
			return;
		}

		// The loading thread is started only once per state, on the first cycle, and the message
		// is chosen by whether a battle or a map is loading.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();

			if (subState == SS_LOADING_BATTLE
					|| subState == SS_LOADING_SERVERBATTLE) {
				_message = "正在载入战斗...";
			} else {
				_message = "正在载入地图...";

				// Assumes a userName global exists; guest credentials are kept for the hint
				// drawLoading shows.
				String name = GlobalVar.getGlobalString("userName");
				if (name.startsWith("游客")) {
					lastLoginName = name;
					lastLoginPassword = GlobalVar.getGlobalString("password");
				}
			}
		}
	}

	/**
	 * 加入一个聊天消息源
	 * 
	 * @param msgSource
	 */
	public static void addChatMsgSource(String msgSource, int idn) {
		// Keeps up to five recent chat partners, newest last, leaving out the player, system
		// messages and ids of 0 or below. A name already present is moved to the end.
		if (!msgSource.equals(World.player.name) && !msgSource.equals("系统")
				&& idn > 0) {
			if (World.net_chat_lastMsgSource.contains(msgSource)) {
				World.net_chat_lastMsgSource.removeElement(msgSource);
			} else if (World.net_chat_lastMsgSource.size() == 5) {
				// At five entries the oldest is dropped first: with [a,b,c,d,e] and new name f the
				// list becomes [b,c,d,e,f].
				World.net_chat_lastMsgSource.removeElementAt(0);
			}
			World.net_chat_lastMsgSource.addElement(msgSource);
		}
	}

	public static void requestHavearest(String from) {
		// Sends a rest request with a mode word ("normal", "battle" or "auto") and the player's
		// current HP and MP.
		World.sendRequest((short) 81, new Object[] { "property rest " + from
				+ " " + World.player.pd.getAttribute(BaseData.ATTR_HP) + " "
				+ World.player.pd.getAttribute(BaseData.ATTR_MP) }, false, false);
	}

	public static void openMainMenu(String command) {
		// Any command other than the plain open-menu label is stored as hotkeyCommand for the menu
		// UI to read.
		if (command != null && !command.equals("打开菜单")) {
			GlobalVar.setGlobalValue("hotkeyCommand", command);
		}
		VMUIManager.loadUI("ui_mainmenu2", true);
		// Pending task step notes are dropped when the menu opens.
		World.taskStep.removeAllElements();
	}

	public static void handleMainMenuCommand(String command) {
		// The current state is remembered so the chat commands can return to the chat list
		// afterwards.
		World.lastGameState = World.gameState;
		if (command.equals("改变称号")) {
			// Cycles the title display: from 1 it goes to 2 and jumps to -30, then counts back up
			// through -29, -28 and so on to 1.
			World.titleFlag++;
			if (World.titleFlag == 2) {
				World.titleFlag = -30;
			}
		} else if (command.equals("休息")) {
			requestHavearest("normal");
		} else if (command.equals("地图开关")) {
			// Toggles the minimap and flips systemOption[1] between 0 and 1, then sends all the
			// options to the server without waiting for a reply.
			World.hideMiniMap = !World.hideMiniMap;
			UWAPSegment segment = new UWAPSegment((short) 141);
			short[] opt = World.systemOption;
			opt[1]++;
			if (opt[1] > 1) {
				opt[1] = 0;
			}
			try {
				segment.writeShorts(opt);
			} catch (Exception e) {
			}
			segment.needResponse = false;
			segment.flush();
			sendRequest(segment);
		} else if (command.equals("退出游戏")) {
			// Saves the task VM state and sends it with the current map and position before
			// logging out; the one-second sleep gives that request time to go out before the
			// connection is closed.
			byte[] taskSave = World._gtvm.save();
			ChatMessage.currSysNews = null;
			logouting = true;
			World.sendRequest((short) 55, new Object[] {
					new Short(World.currMapId),
					new Short((short) World.player.rx),
					new Short((short) World.player.ry), taskSave,
					new Boolean(true) }, false, false);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			exitToGameMenu(null);
		} else if (command.equals("发起聊天")) {
			// chat_input_doing stops a second chat form opening; commandAction clears it when the
			// form is answered.
			if (!World.chat_input_doing) {
				// A throwaway loading-type instance builds the form and becomes its command
				// listener; no loading work runs for it.
				new GameState(STATE_LOADING, null).showSendChatForm(false);
				World.chat_input_doing = true;
			}
		} else if (command.equals("回复密聊")) {
			if (!World.chat_input_doing) {
				new GameState(STATE_LOADING, null).showSendChatForm(true);
				World.chat_input_doing = true;
			}
		} else if (command.equals("背包")) {
			VMUIManager.loadUI("ui_ItemBag_Android", true);
		} else if (command.equals("人物")) {
			VMUIManager.loadUI("ui_person", true);
		} else if (command.equals("聊天记录")) {
			World.setGameState(new GameState(STATE_CHATLIST, null));
		} else if (command.equals("离队")) {
			String msg = "您已经离开队伍";
			if (World.teamLeader) {
				msg = "您的队伍已解散";
			}
			World.sendRequest((short) 44, new Object[] {
					new Integer(World.teamId), new Integer(0),
					new Byte((byte) 2) }, false, false);
			World.releaseTeam();
			GameEvent.showMessage(msg, (byte) 0);
			World.setGameState(null);
		} else if (command.equals("脱离卡死")) {
			World.setGameState(null);
			World.moveToEffectPosition();
		} else if (command.equals("更换角色")) {
			// Same logout as quitting, but enterRoleList is set so the menu opens the role list,
			// and World.init resets the world after returning.
			byte[] taskSave = World._gtvm.save();
			logouting = true;
			World.sendRequest((short) 55, new Object[] {
					new Short(World.currMapId),
					new Short((short) World.player.rx),
					new Short((short) World.player.ry), taskSave,
					new Boolean(true) }, false, false);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			GlobalVar.setGlobalValue("enterRoleList", 1);
			exitToGameMenu(null);
			World.init();
		}
	}

	/**
	 * Draws a third-mode bordered box with a translucent background and writes s in white, inset
	 * by EDGE_WIDTH + BOX_MARGIN = 4 pixels.
	 */
	public static void drawBoxWithString(Graphics g, int x, int y, int w,
			int h, String s) {
		drawEdge(g, 0, x, y, w, h, true, EDGE_COLOR[4], EDGEMODE_THIRD);
		g.setColor(0xFFFFFF);
		g.drawString(s, x + EDGE_WIDTH + BOX_MARGIN, y + EDGE_WIDTH
				+ BOX_MARGIN, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Wraps the reconnect message to the view width less 28 pixels and shows it as a centred tip.
	 */
	private void drawReconnect(Graphics g) {
		String[] lines = StaticUtils.formatText(_message, World.viewWidth
				- BOX_MARGIN_TOTAL - 20, font);
		StaticUtils.drawMsgTip(g, -1, -1, lines, null, null, 0);
	}

	/**
	 * Builds a state of the given type. data is not used, and the shared paging counters and menu
	 * background flag are reset for every type.
	 */
	public GameState(byte type, Object[] data) {
		this.type = type;
		World.menuBackgroundInitOver = false;
		curPage = 1;
		totalPage = 1;

		switch (type) {
		case STATE_LOADING:
			_message = "正在载入数据...";
			if (subState >= SS_LOADING_BATTLE) {
				serial = 0;
			}

			// Fresh two-slot attack image array and no fixed random position for the loading
			// screen.
			World.attackPipImage = new PipImage[2];
			rndX = -1;
			rndY = -1;
			placardIndex = 0;
			break;
		case STATE_RELOGIN:
			// Every reconnect state counts as one attempt; cycleRelogin uses this count to give
			// up.
			reloginTimes++;
			_message = "与服务器失去联系，正在尝试重连......" + "第" + reloginTimes + "次";
			reloginStarted = false;
			// The start time is taken here, so the five-second pause in cycleRelogin begins at
			// construction.
			reloginStartTime = System.currentTimeMillis();
			paintBackGroud = true;
			repaintNextTime = true;
			// All open UIs are closed and every pending event is removed before the reconnect
			// message is shown; the list is then emptied outright.
			VMUIManager.closeAllUI(null, 0);

			for (int i = 0; i < GameEvent.events.size(); i++) {
				GameEvent e = ((GameEvent) GameEvent.events.elementAt(i));
				GameEvent.eventRemove(e);
			}
			GameEvent.events.removeAllElements();
			break;

		case STATE_CHATLIST:
			// The processor gets this instance, and new-message markers are cleared because the
			// history is being opened.
			processor = new ChatListProcessor(this);
			ChatMessage.resetNewMsgState();
			break;
		default:
			// Any other state frees the three loading-screen images if any is held, so drawLoading
			// will reload them next time.
			if (placard != null || zhu != null || tiger != null) {
				StaticUtils.unregisterTexture("pipImage", GameState.placard);
				StaticUtils.unregisterTexture("pipImage", GameState.zhu);
				StaticUtils.unregisterTexture("pipImage", GameState.tiger);
				placard = null;
				zhu = null;
				tiger = null;
				World.gc();
			}
		}
	}

	/**
	 * 线程循环运行的方法
	 */
	public Thread thread = null;

	/**
	 * Set only by tryConnect, which makes run() do the socket probe instead of loading.
	 */
	public boolean emuTestThread = false;

	/**
	 * Either probes a local socket and sets emuFlag to whether it opened, or runs the loading work
	 * for STATE_LOADING; any exception in the loading path switches the screen to the error
	 * sub-state.
	 */
	public void run() {
		if (emuTestThread) {
			Connection conn = null;
			try {
				conn = Connector.open("socket://127.0.0.1:135");
				emuFlag = true;
			} catch (Exception e) {
				emuFlag = false;
				return;
			}

			try {
				conn.close();
			} catch (Exception e) {
			}
		} else {
			try {
				switch (type) {

				// Task steps left over from earlier are cleared before the map or stage load
				// begins.
				case STATE_LOADING:
					// 进入载入状态时，把上一次可能没有处理完的任务清理掉。
					World.taskStep.removeAllElements();

					runLoading();

					break;
				}
			} catch (Exception e) {
				subState = SS_LOADING_ERROR;
			}
		}
	}

	/**
	 * Splits loadMapId into area and map: 0x0123 gives area 0x12 (18) and map 3. A map in the area
	 * already loaded is loaded at once and the state ends; any other area needs stage data from
	 * the server first.
	 */
	public void runLoading() {
		try {
			short areaId = -1;
			if (loadMapId != -1)
				areaId = (short) ((loadMapId >> 4) & 0xFFF);

			// 缓存NPC动画到RMS
			World.saveNpcImgToRms();

			// Same area: the map loads from data already held and the screen goes back to normal
			// play.
			if (loadMapId != -1 && areaId == World.areaId) {
				World.areaId = areaId;

				World.currMapId = loadMapId;
				World.loadMap(loadMapId & 0x0f, startX, startY, isMapXY, true);

				World.setGameState(null);

				// 这里要同步组队位置
				if (World.teamLeader) {
					// A team leader moves the followers to the new map; a plain member only
					// updates its own entry when its recorded map differs.
					World.moveTeamFollowToMap(World.currMapId, World.player.rx,
							World.player.ry, (byte) -1);
				} else if (World.teamMode) {
					NetPlayerSprite me = World.findTeamMember(World.player.playerID);
					// alertRange holds the member's map id for team sprites, which is why it is
					// compared with currMapId.
					if (me.alertRange != World.currMapId)
						World.updateTeamMemberInfo(me, World.currMapId,
								World.player.rx, World.player.ry, (byte) -1);
				}
			} else {
				// Different area: the game is marked not ready and stage data is requested, with
				// the local version sent so the server can tell what is already cached.
				gameIsOk = false;

				byte version = World.checkHasLocalStageData(areaId);
				World.sendRequest((short) 11, new Object[] {
						getModel(), new Short((short) -1),
						new Short(GET_FILE_STAGE), new Short(areaId),
						new Boolean(false), new Byte(version) }, false, false);

				// Clears the player's waypoints and resets its state while waiting for the stage
				// data.
				World.player.wpList = null;
				World.player.setState((byte) 0, true);

				_message = _message + "\n" + serverTip;
			}
		} catch (IOException ex) {
			// An IOException from loading puts its message on screen in the error sub-state.
			_message = ex.getMessage();
			subState = SS_LOADING_ERROR;
		}

	}

	/**
	 * Before a battle, asks the server to rest and heals the player locally using rest points. The
	 * HP and MP missing are converted to rest cost by level; if rest runs short, only what it can
	 * pay for is healed. Any failure cancels the battle and shows the error.
	 */
	public static void runLoadBattle() {
		try {
			// da is level + 1, so it is always positive for a non-negative level and a rest
			// request is always sent in one form or another.
			int da = World.player.pd.level + 1; // 战前需要恢复的量
			int dh = 0; // 需要恢复的血量
			int dm = 0; // 需要恢复的魔法

			// With systemOption[8] equal to 1, rest points pay for healing; otherwise only the
			// "auto" rest request is sent and nothing is healed here.
			if (World.systemOption[8] == 1) {
				int rest = World.player.pd.restValue; // 角色身上的元气用于战斗回血
				int restBegin = rest;
				dh = World.player.pd.getAttribute(BaseData.ATTR_HPMAX)
						- World.player.pd.getAttribute(BaseData.ATTR_HP);
				dm = World.player.pd.getAttribute(BaseData.ATTR_MPMAX)
						- World.player.pd.getAttribute(BaseData.ATTR_MP);

				// The "battle" rest request goes out whenever rest is positive or da is positive;
				// the news line about low rest only appears when both are not.
				if (dh > 0 || dm > 0 || da > 0) {
					if (rest > 0 || da > 0) {
						requestHavearest("battle");
					} else {
						ChatMessage.addNews("元气不够无法自动补血！");
					}
				}

				if (rest < 0) {
					rest = 0;
				}

				// 按等级折算恢复所消耗的元气，元气不足时按剩余元气恢复
				int rdh = (dh * 100) / (World.player.pd.level + 100);
				// Cost is missing HP × 100 / (level + 100). At level 20 with 240 HP missing and
				// 100 rest, the cost is 200, which is over 100, so only 120 × 100 / 100 = 120 HP
				// is restored and rest drops to 0.
				if (rdh <= rest) {
					rest -= rdh;
				} else {
					dh = ((World.player.pd.level + 100) * rest) / 100;
					rest = 0;
				}

				// MP is costed the same way from whatever rest is left after HP.
				int rdm = (dm * 100) / (World.player.pd.level + 100);
				if (rdm <= rest) {
					rest -= rdm;
				} else {
					dm = ((World.player.pd.level + 100) * rest) / 100;
				}

				// The debug line prints the rest before and after and how much was spent.
				int restEnd = rest;
				System.out.println("玩家身上的元气，进入战斗："
						+ restBegin
						+ " 战前恢复 ："
						+ restEnd
						+ " 战前消耗 "
						+ (restBegin - restEnd));
			} else if (da > 0) {
				requestHavearest("auto");
			}

			// The local heal is applied only when something was computed; the server-side rest
			// request is separate.
			if (dh != 0 || dm != 0) {
				World.player.pd.addHp(dh);
				World.player.pd.addMp(dm);
			}
		} catch (Throwable e) {
			// Marks no battle, runs away after 3000 and shows the error with the exception text.
			World.nowBattle = -1;
			World.setGameState(null);
			GameEvent.showMessage("载入战斗异常\n" + e.toString(), (byte) 10);
			World.player.pd.runAwayTime = 3000;

		}
	}

	/**
	 * CommandListener接口执行处理
	 */
	public void commandAction(Command cmd, Displayable d) {
		// Assumes d is a Form whose item 0 is a TextField and item 1, for chat, a ChoiceGroup, as
		// showSendChatForm builds it.
		Form form = (Form) d;
		if (_form != null) {
			String title = _formTitle;
			String choice = cmd.getLabel();
			// Input form: "返回" sets an empty result, "完成" takes the field text; both mark input
			// finished and return to the game canvas.
			if (type == STATE_INPUT_FORM) {
				if (choice.equals("返回")) {
					_form = null;
					World.formInputOver = true;
					World.lastInput = "";

					World.display.setCurrent(World.instance);
				} else if (choice.equals("完成")) {
					TextField t = (TextField) form.get(0);
					World.lastInput = t.getString();
					World.formInputOver = true;
					World.display.setCurrent(World.instance);
				}
			} else if (title.equals("发起聊天")) {
				// New chat: a message is sent only if it has non-blank text. Cancelling instead
				// keeps the trimmed text and channel so the next form opens with them.
				_form = null;
				String info = ((TextField) form.get(0)).getString();
				String infoBK = "";
				if (info != null) {
					infoBK = info.trim();
				}
				// Index 0 to 4 are the five channels; index 5 exists only when showSendChatForm
				// appended a target player's name.
				int channel = ((ChoiceGroup) (form.get(1))).getSelectedIndex();
				if (choice.equals("发送")) {
					if (info != null && info.trim().length() > 0) {
						World.chat_input_uncompelte_message = null;
						if (channel == 5) {
							// 私聊
							String toPlayer = ((ChoiceGroup) form.get(1))
									.getString(channel);
							// A private message becomes "/name text" and is sent on the private
							// channel type.
							channel = ChatMessage.NET_CHAT_TYPE_PRIVATE;
							info = "/" + toPlayer + " " + info;
						} else {
							// Remembers the channel picked and maps the form index to the server
							// channel id through channelID.
							World.net_chat_current_channel = channel;
							channel = GameState.channelID[channel];
						}
						// Chat request 72: zero, an empty string, the channel and the text.
						World.sendRequest((short) 72,
								new Object[] { new Integer(0), "",
										new Integer(channel), info }, false,
								false);
					}
				} else {
					World.chat_input_uncompelte_message = infoBK;
					World.net_chat_current_channel = channel;
				}
				// Returns to the chat list if that is where the form was opened from, otherwise to
				// normal play.
				if ((World.lastGameState != null)
						&& (World.lastGameState.type == STATE_CHATLIST)) {
					World.setGameState(World.lastGameState);
					World.chat_input_doing = false;
					World.display.setCurrent(World.instance);
				} else {
					World.chat_input_doing = false;
					_form = null;
					World.setGameState(null);
					World.display.setCurrent(World.instance);
				}

			} else if (title.equals("回复密聊")) {
				// Reply: the text goes to the selected recent partner as "/name text" on the
				// private channel; cancelling keeps the text for next time.
				_form = null;
				String info = null;
				if (((TextField) form.get(0)).getString() != null) {
					info = ((TextField) form.get(0)).getString().trim();
				}
				ChoiceGroup cg = ((ChoiceGroup) (form.get(1)));
				// The selected index is read before the command is checked, so an empty list would
				// throw here.
				String target = cg.getString(cg.getSelectedIndex());
				if (choice.equals("发送")) {
					World.chat_input_uncompelte_message = null;
					if (info != null && info.trim().length() > 0) {
						info = "/" + target + " " + info;
						World.sendRequest((short) 72, new Object[] {
								new Integer(0), "", new Integer(ChatMessage.NET_CHAT_TYPE_PRIVATE), info }, false,
								false);
					}
				} else {
					// Cancel keeps the trimmed text so it is filled in the next time the form
					// opens.
					World.chat_input_uncompelte_message = info;
				}
				World.chat_input_doing = false;
				_form = null;
				if ((World.lastGameState != null)
						&& (World.lastGameState.type == STATE_CHATLIST)) {
					World.setGameState(World.lastGameState);
				} else {
					World.setGameState(null);
				}
				World.display.setCurrent(World.instance);
			}
		}
	}

	/**
	 * 添加聊天记录
	 */
	public static void addChat(String str) {
		// Builds a chat-style event like a received chat message, with source -1 and channel -1.
		GameEvent msg = new GameEvent(1000, 5, 4);
		msg.idata[0] = -1;
		msg.sdata[0] = "任务";
		msg.idata[1] = -1;
		msg.sdata[1] = str;
		msg.sdata[3] = "";
		// Channel -1 gives index 0 (−1 × −1 − 1), so the first priority setting is used.
		int idx = msg.idata[1] * (-1) - 1;
		msg.idata[2] = World.net_chat_priority_option[idx]; // 优先级
		msg.idata[3] = 4;
		msg.idata[4] = 0;
		World.addNetChatMessage(World.net_chat_high_priority_message, msg);
	}

	/**
	 * Draws the current state with the main font; the loading screen also updates the light effect
	 * of the player and of each net player.
	 */
	public void drawState(Graphics g) {
		g.setFont(GameState.font);

		switch (type) {
		case STATE_LOADING:
			drawLoading(g);
			if (World.player.flySequence.light != null)
				World.player.flySequence.light.Loading();
			for (int i = 0; i < World.netPlayersVector.size(); i++) {
				NetPlayerSprite np = (NetPlayerSprite) World.netPlayersVector
						.elementAt(i);
				if (np.flySequence.light != null)
					np.flySequence.light.Loading();
			}
			break;
		case STATE_RELOGIN:
			drawReconnect(g);
			break;
		case STATE_CHATLIST:
			processor.draw(g);
			break;

		}

	}

	/**
	 * Draws a bar filled in proportion to valueExp / maxExp and split into numUnit equal cells.
	 * Nothing is filled when either value is 0 or below.
	 */
	public static void drawExpDispBar(Graphics g, int x, int y, int width,
			int numUnit, int maxExp, int valueExp, int height) {

		g.setColor(0x5C2100);
		g.fillRect(x, y, width, height);
		g.setColor(0xA84C00);
		g.fillRect(x + 1, y, width - 2, height - 1);
		int bottom = y + height - 2;
		// The fill width is (width − 2) × valueExp / maxExp: width 102, max 1000, value 250 gives
		// 25 pixels. Values over 100000 are first divided by 1000 (150000 of 300000 becomes 150 of
		// 300) so the product stays within int range.
		if (maxExp > 0 && valueExp > 0) {
			// 数值较大时缩小比例，避免乘法溢出
			if (valueExp > 100000) {
				maxExp /= 1000;
				valueExp /= 1000;
			}
			int xx = (width - 2) * valueExp / maxExp;
			g.setColor(0xFFF500);
			g.fillRect(x + 1, y, xx, bottom - y);
			g.setColor(0xDEA348);
			g.drawLine(x + 1, bottom, x + 1 + xx - 1, bottom);
		}
		g.setColor(0x5C2100);

		// numUnit − 1 divider lines, at width × i / numUnit past x + 1.
		for (int i = 1; i < numUnit; i++) {
			g.drawLine(x + 1 + width * i / numUnit, y,
					x + 1 + width * i / numUnit, bottom);
		}
	}

	/**
	 * Must run after the view size is known; with a 480-pixel view and 24-pixel lines,
	 * BBS_PAGE_COUNT is 480 / 24 − 3 = 17.
	 */
	public static void initLocation() {
		World.BATTLEICON_FRAME_WIDTH = World.viewWidth;
		BBS_PAGE_COUNT = World.viewHeight / LINE_HEIGHT - 3;
	}

	/**
	 * Wraps content to charCount wide characters, draws the showLine lines of page curPage, and
	 * stores the page count in the static totalPage. A page marker appears only when there is more
	 * than one page.
	 */
	public static void drawPageString(Graphics g, String content, int showLine,
			int charCount, int x, int y, int color, int curPage, int anchor,
			int layoutWidth) {
		int size = LINE_HEIGHT;

		// The wrap width is CHAR_WIDTH × charCount + 1, so each line holds about charCount wide
		// characters.
		int ww = CHAR_WIDTH * charCount + 1;
		String[] strObj = StaticUtils.formatText(content, ww, font);

		int totalLine = strObj.length;
		int totalP = totalLine / showLine + ((totalLine % showLine == 0) ? 0 : 1);
		GameState.totalPage = totalP;
		int stline = (curPage - 1) * showLine;
		int size2 = strObj.length - stline;
		if (size2 > showLine) {
			size2 = showLine;
		}
		String[] msg = new String[size2];
		System.arraycopy(strObj, stline, msg, 0, size2);
		StaticUtils.drawMixedText(g, msg, x, y, color, false);

		if (totalP > 1) {
			String page = String.valueOf(curPage) + '/'
					+ String.valueOf(totalP);
			// The marker's y is y + showLine × (LINE_HEIGHT − 4), which is one CHAR_HEIGHT per
			// line.
			drawPage(g, layoutWidth, y + size * showLine - 4 * showLine, page);
		}
	}

	/**
	 * Scans the whole skill table, so the last matching entry wins; 0 means the skill is not
	 * learned.
	 */
	public static int getSkillLevel(int sid) {
		int level = 0;
		short[][] levels = World.player.pd.playerSkills;
		for (int i = 0; i < levels.length; i++) {
			if (levels[i][0] == sid) {
				level = levels[i][1];
			}
		}
		return level;
	}

	public static void drawStatusNum(String str, Graphics g, int x, int y,
			int type, int anchor) {
		drawStatusNum(str, g, x, y, type, anchor, -1);
	}

	/**
	 * Draws a number string one character at a time from image frames, moving offsetx after each
	 * glyph. type picks the glyph set: 1 and 4 use map UI and battle frames, 2 hands off to
	 * StaticUtils, 3 uses battle frames. For types 3 and 4, some colours switch to the ui_number
	 * image.
	 */
	public static void drawStatusNum(String str, Graphics g, int x, int y,
			int type, int anchor, int clr) {
		// type 1：玩家状态数字
		// 2：属性数字
		// 3、4：战斗中状态数字
		int offsetx = 0;
		int num = 0;
		String sn = null;
		// Type 1: digits 0 to 9 are frames 14 to 23 and "/" is 24, so "12/30" draws frames 15, 16,
		// 24, 17, 14. A space moves by the width of frame 14; any other character moves by the
		// width of frame 1 and draws nothing.
		if (type == 1) {
			for (int i = 0; i < str.length(); i++) {
				sn = str.substring(i, i + 1);
				if (sn.equals(" ")) {
					offsetx += World.hw_map_uiImg.getWidth(14);
				} else {
					if (sn.equals("/")) {
						num = 24;
					} else {
						try {
							num = Integer.parseInt(sn);
							num += 14;
						} catch (NumberFormatException e) {
							offsetx += World.hw_map_uiImg.getWidth(1);
							continue;
						}
					}
					// Left-aligned by anchor, with one extra pixel between glyphs.
					World.hw_map_uiImg.drawFrame(g, num,
							(x + offsetx), (y), (anchor));
					offsetx += World.hw_map_uiImg.getWidth(num) + 1;
				}
			}
		}

		else if (type == 2) {
			StaticUtils.drawAttrNum(str, g, x, y, anchor);
		}

		else if (type == 3) {
			// Type 3: digits are battle frames 33 to 42, "+" is 43 and "-" is 44; glyphs are
			// centred on x + offsetx, not left-aligned.
			for (int i = 0; i < str.length(); i++) {
				sn = str.substring(i, i + 1);
				if (sn.equals(" ")) {
					offsetx += World.battleUI.getWidth(33);
				} else {
					if (sn.equals("+")) {
						num = 43;
					} else if (sn.equals("-")) {
						num = 44;
					} else {
						try {
							num = Integer.parseInt(sn);
							num += 33;
						} catch (NumberFormatException e) {
							offsetx += World.battleUI.getWidth(33);
							continue;
						}
					}
					// The battle image is recoloured whenever a colour is given, even when the
					// glyph then comes from ui_number.
					if (clr != -1)
						World.battleUI.changeColor(0xffffff, clr);
					// Red adds 75, so digit d becomes ui_number frame 108 + d, "+" 118 and "-"
					// 119.
					if (clr == 0xFF0000) {
						num += 75;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else if (clr == 0x00FF00) {
						// Green moves digit d to ui_number frame 124 + d; yellow below uses 12 + d
						// and cyan 140 + d.
						num = num - 33 + 124;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}

					else if (clr == 0xFFFF00) {
						num = num - 33 + 12;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else if (clr == 0x00EEFF)
					{
						num = num - 33 + 140;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else {
						// Any other colour draws the battle frame itself.
						World.battleUI.draw(g, num, (x + offsetx)
								- World.battleUI.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.battleUI.getWidth(num);
					}
				}
			}
		} else if (type == 4) {
			// Type 4 uses digits at 21 to 30 with "+" 31 and "-" 32, but its coloured cases remove
			// 21 and add the same bases as type 3, so both types draw the same ui_number frames
			// for yellow, red, green and cyan.
			for (int i = 0; i < str.length(); i++) {
				sn = str.substring(i, i + 1);
				if (sn.equals(" ")) {
					offsetx += World.hw_map_uiImg.getWidth(21);
				} else {
					if (sn.equals("+")) {
						num = 31;
					} else if (sn.equals("-")) {
						num = 32;
					} else {
						try {
							num = Integer.parseInt(sn);
							num += 21;
						} catch (NumberFormatException e) {
							offsetx += World.battleUI.getWidth(21);
							continue;
						}
					}
					if (clr != -1)
						World.battleUI.changeColor(0xffffff, clr);
					// Yellow: digit d becomes frame 12 + d, the same frame type 3 draws.
					if (clr == 0xFFFF00) {
						num = num - 21 + 12;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else if (clr == 0xFF0000) {
						num = num - 21 + 108;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}

					else if (clr == 0x00FF00) {
						num = num - 21 + 124;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else if (clr == 0x00EEFF)
					{
						num = num - 21 + 140;
						World.ui_number.draw(g, num, (x + offsetx)
								- World.ui_number.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.ui_number.getWidth(num);
					}
					else {
						World.battleUI.draw(g, num, (x + offsetx)
								- World.battleUI.getWidth(num) / 2, (y),
								(anchor));
						offsetx += World.battleUI.getWidth(num);
					}
				}
			}
		}
	}

	/**
	 * Draws the loading screen: the placard revealed from the left up to loadingProcess, a
	 * percentage, a mount with the seated player animation, the hint text and, for guests, their
	 * credentials. Each call moves the reveal 10 pixels further.
	 */
	private void drawLoading(Graphics g) {
		// Images load on first draw; a failed load leaves the field null.
		if (tiger == null) {
			try {
				tiger = new PipImage("fly13");
			} catch (IOException ex) {
			}
		}
		if (zhu == null) {
			try {
				zhu = new PipImage("zhu");
			} catch (IOException ex) {
			}
		}
		if (placard == null) {
			try {
				placard = new PipImage("loading");
			} catch (IOException ex1) {
			}
		}

		// Clears the screen, then covers the placard to the right of loadingProcess, so the
		// picture is revealed from the left as progress grows.
		g.setColor(0x000000);
		g.fillRect(0, 0, World.viewWidth, World.viewHeight);
		placard.draw(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.fillRect(loadingProcess, 0, World.viewWidth - loadingProcess,
				World.viewHeight);
		g.setColor(0x00FFFF);
		g.setFont(Font.getFont(0, 0, Font.SIZE_LARGE));
		// Percent is loadingProcess × 100 / viewWidth, capped at 97: at 245 pixels of a 480-pixel
		// view it shows 51%.
		g.drawString(
				(loadingProcess * 100 / World.viewWidth > 97 ? 97
						: loadingProcess * 100 / World.viewWidth) + "%",
				World.viewWidth - 20, 10, Graphics.TOP | Graphics.RIGHT);
		g.setFont(GameState.font);
		// Mount and seated-player frames share placardIndex, so they animate in step.
		tiger.draw(g, BaseSprite.FRAMESEQUENCE_FLY_MOVE[1][0][placardIndex][0],
				World.viewWidth - 20, World.viewHeight - 25, Graphics.BOTTOM
						| Graphics.RIGHT, 2);
		World.player.img.draw(g,
				BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE[0][placardIndex][0],
				World.viewWidth - (tiger.getWidth(0) >> 1) - 7,
				World.viewHeight - tiger.getHeight(0) - 8,
				Graphics.BOTTOM | Graphics.RIGHT, 2);
		// The frame moves on every third tick and wraps at the length of the sitting sequence.
		if (World.tick % 3 == 0) {
			if (placardIndex + 1 >= BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE[0].length) {
				placardIndex = 0;
			} else {
				placardIndex++;
			}
		}
		zhu.draw(g, 0, World.viewWidth >> 1, World.viewHeight
				- GameState.font.getHeight(), Graphics.HCENTER
				| Graphics.BOTTOM);
		String[] msg;
		// Wraps "提示：" plus the message to the message box width and stacks the lines from y = 10.
		msg = StaticUtils.splitString("提示：" + _message,
				World.MESSAGEBOX_WIDTH, GameState.font);

		int y = 10;
		for (int i = 0; i < msg.length; i++) {
			World.draw3DString(g, msg[i], 10, y, Graphics.TOP | Graphics.LEFT,
					0xFFFFB6);
			y += GameState.LINE_HEIGHT;
		}

		if (lastLoginName != null && lastLoginName.startsWith("游客")) {
			msg = StaticUtils.splitString(lastLoginName + "您好，您的密码是"
					+ lastLoginPassword + "，建议您到临安府找账号管理员对您的角色名或密码进行修改！",
					World.MESSAGEBOX_WIDTH, GameState.font);
			for (int i = 0; i < msg.length; i++) {
				World.draw3DString(g, msg[i], 10, y, Graphics.TOP
						| Graphics.LEFT, 0xFFFFB6);
				y += GameState.LINE_HEIGHT;
			}
		}
		// Progress grows by 10 on each draw, whatever the real loading stage is.
		loadingProcess += 10;
	}

	/**
	 * Creates and starts a new connection and sets up the async request thread on it. A URL
	 * starting with "socket" gets a socket connection; anything else gets HTTP. The first call
	 * also starts the one-off socket probe thread.
	 */
	public static void tryConnect(String inUrl) throws Exception {
		// The probe runs once per process; a throwaway loading instance with emuTestThread set
		// runs it on its own thread.
		if (emuTestStart == false) {
			GameState state = new GameState(STATE_LOADING, null);
			state.emuTestThread = true;
			new Thread(state).start();
			emuTestStart = true;
		}

		if (inUrl.startsWith("socket")) {
			connection = new UWAPSocketConnection(inUrl);
		} else {
			connection = new UWAPHttpConnection(inUrl);
		}
		connection.start();

		ASyncRequestThread.init(connection);
	}

	/**
	 * Queues a packet for cycleSegments to process on the main thread.
	 */
	public static void addSegment(UWAPSegment segment) {
		segments.addElement(segment);
	}

	/**
	 * Writes straight to the current connection, or drops the packet if there is none; the
	 * packet's serial is returned either way.
	 */
	public static int sendRequest(UWAPSegment segment) {
		if (connection != null) {
			connection.writeSegment(segment);
		}
		return segment.serial;
	}

	public static void touchNpc(int id, short type) {
		// Replaces any earlier pending interaction; the request serial is kept so replies can be
		// matched to it.
		touchNpcInfo = new int[3];
		touchNpcInfo[0] = World.sendRequest(type, new Object[] { new Integer(
				id) }, false, false);
		touchNpcInfo[1] = id;
		touchNpcInfo[2] = 60000;
	}

	/**
	 * 在主线程中处理所有已接收到的数据包
	 */
	public static void cycleSegments() {
		// Takes packets from the front until the queue is empty, including any added while this
		// loop is running.
		while (segments.size() > 0) {
			UWAPSegment segment = (UWAPSegment) segments.elementAt(0);
			segments.removeElementAt(0);

			// World.nextPacket exposes the packet to the handlers during its processing; the
			// finally block clears it even if a handler throws.
			World.nextPacket = segment;
			// The reply is taken off the async sent list before handling.
			ASyncRequestThread.removeFromSendedList(segment);
			try {
				// 先交给界面处理，未处理的再由本类处理
				VMUIManager.handleSegment_Event(segment);
				// UI handlers get the packet first; only when neither marks it handled is it reset
				// and passed to cycleSegment.
				if (!segment.handled) {
					VMUIManager.handleSegment(segment);
					if (!segment.handled) {
						segment.reset();
						cycleSegment(segment);
					}
				}
			} finally {
				World.nextPacket = null;
			}
			// Empty check with no effect.
			if (emuFlag) {
			}
		}
	}

	/**
	 * Handles one packet by its type code, reading its fields in the order the server sent them;
	 * unknown types are ignored. World.gameState is read once at the start, so state switches made
	 * while handling do not change the state used inside this call.
	 */
	public static void cycleSegment(UWAPSegment segment) {
		GameState gameState = World.gameState;

		// 保证了请求和返回数据包不在同一帧处理。
		if (segment.serial == GameEvent.waitingTaskSerial) {
			// A reply to the task request being waited on releases the waiting NPC and serial.
			GameEvent.waitingTaskNPC = -1;
			GameEvent.waitingTaskSerial = -1;
		}

		switch (segment.type) {

		// Error reply: reads the code of the request that failed and a cause, flags any pending
		// type-9 event with the same serial, shows the cause in a way that depends on that code,
		// then fails every task waiting on this serial.
		case -1: { // 错误信息
			short apptype = segment.readShort();
			String cause = segment.readString();
			for (int i = 0; i < GameEvent.events.size(); i++) {
				GameEvent event = (GameEvent) GameEvent.events.elementAt(i);
				if (event.serial == segment.serial) {
					switch (event.getType()) {
					case 9:
						event.sdata[1] = cause;
						event.idata[1] = 1;
						break;
					}
				}
			}
			String errmsg = cause;
			switch (apptype) {
			// Code 87 adds a prefix and falls through to the news line, like the other codes
			// listed after it.
			case 87:
				errmsg = "添加失败：" + cause;
			case 23:
			case 38:
			case 40:
			case 72:
			case 132:
			case 2000:
				ChatMessage.addNews(errmsg);
				break;
			case 97:
				GameEvent.showMessage(errmsg, (byte) 0);
				break;
			case 11: // stage data refused: said on the loading screen, a key leads back to the menu
				if (gameState != null && gameState.type == STATE_LOADING) {
					gameState._message = cause;
					gameState.subState = SS_LOADING_ERROR;
				}
				break;
			}
			// 通知所有流程出错
			if (World._gtvm != null) {
				// endTaskResult with -1 reports the failure to the task VM.
				World._gtvm.endTaskResult(-1, segment.serial, false);
			}
			// Any pending NPC interaction is dropped on error.
			touchNpcInfo = null;
			break;
		}

		case 8: { // 登录角色
			// Login reply: builds the loading state from the start map and position, sets up the
			// player, pets, mount and union data, and installs the state, which then loads the
			// map.
			GameState state = new GameState(STATE_LOADING, null);
			int pid = segment.readInt();

			String actorName = segment.readString();

			// Unnamed fields are read and dropped only to stay aligned with the packet layout.
			segment.readInt();
			state.loadMapId = segment.readShort();
			state.isMapXY = false;
			state.startX = segment.readShort();
			state.startY = segment.readShort();

			// The player must be set up at the start position before initPlayerData fills it.
			World.initPlayer(state.startX, state.startY);

			byte[] playerData = segment.readBytes();
			World.player.pd.initPlayerData(actorName, playerData, false);

			// Connection id and maximum level come after the player data block.
			connectionId = segment.readInt();
			actorMaxLevel = segment.readInt();

			segment.readString();

			byte[] pets = segment.readBytes();
			try {
				World.player.pd.readPetData(pets);
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}

			// 低24位为坐骑图标，第16、24位为类型标志
			int flyItemID = segment.readInt();
			// Bit 16 is flyType and bit 24 flyFrameType; the icon is the low 24 bits, and the
			// short cast keeps only the low 16. 0x00010023 gives flyType 1, flyFrameType 0 and
			// icon 35. Zero or a negative value clears the mount.
			if (flyItemID > 0) {
				World.player.flyType = (byte) (flyItemID >> 16 & 0x01);
				World.player.flyFrameType = (byte) (flyItemID >> 24 & 0x01);
				World.player.flyIcon = (short) (flyItemID & 0xFFFFFF);
				World.player.flyImage = null;
			} else {
				World.player.flyType = 0;
				World.player.flyFrameType = 0;
				World.player.flyIcon = 0;
				World.player.flyImage = null;
			}
			// Offset packed as x in the high 16 bits and y in the low 16, unpacked by
			// calcFlyOffsetXY.
			int flyOffSetXY = segment.readInt();// offx<<16|offy
			World.player.calcFlyOffsetXY(flyOffSetXY);
			World.player.pd.union = segment.readByte();
			World.player.pd.unionCredit = segment.readInt();

			if (World.player.petCurrent != null) {
				World.player.petCurrent.synData();
			}
			// 每次登录的时候将人物新获得的物品情况全部初始化
			World.player.pd.initAllBagItem();

			// The id is stored on both the sprite and the player data.
			World.player.playerID = pid;
			World.player.pd.id = pid;

			state._message = "登录角色成功";
			World.setGameState(state);
			break;
		}

		case 10: // 重连登录
			// Reconnect reply: a leading 0 means success. It reloads the player data, resets the
			// retry count, marks the game as working and leaves the current team. Any other value
			// closes the connection and starts a new attempt.
			if (segment.readByte() == 0) {
				GameState state = new GameState(STATE_LOADING, null);

				int id = segment.readInt();

				String actorName = segment.readString();

				segment.readInt();

				state.loadMapId = segment.readShort();
				state.isMapXY = false;
				state.startX = segment.readShort();
				state.startY = segment.readShort();

				byte[] playerData = segment.readBytes();

				World.player.pd.initPlayerData(actorName, playerData, true);

				connectionId = segment.readInt();
				actorMaxLevel = segment.readInt();

				World.player.playerID = id;

				state._message = "重连成功";
				reloginTimes = 0;
				gameIsOk = true;
				// Position is reported again after reconnecting.
				World.requestSendPosition();

				// 重连后离开原队伍，让客户端队伍状态回到初始状态
				World.sendRequest((short) 44, new Object[] {
						new Integer(World.teamId), new Integer(0),
						new Byte((byte) 2) }, false, false);
				// The team is left on the server and released locally so team state starts clean.
				World.releaseTeam();

				World.setGameState(state);
				// questionThread is reset to -1.
				World.questionThread = -1;
			} else {
				StaticUtils.closeConnection();
				World.setGameState(new GameState(STATE_RELOGIN, null));
			}
			break;

		// These codes are handled entirely by World.cycleSegment.
		case 11:
		case 12:
		case 20:
		case 50:
		case 52:
		case 55:
		case 67:
		case 80:
		case 230:
		case 3000:
			World.cycleSegment(segment);
			break;

		case 19: { // 界面脚本版本检查
			// UI script version list: each name is checked against the cache. A built-in or battle
			// UI is requested again when its version differs from the built-in number and no
			// script is cached.
			int tcount = segment.readByte();
			for (int i = 0; i < tcount; i++) {
				segment.readByte();
				String uiVersion = segment.readString();
				short uiVersionNumber = segment.readShort();
				// Names ending in ".etf.gz" get the UI model inserted: "ui_x.etf.gz" becomes
				// "ui_x_Android3.0.etf.gz".
				if (uiVersion.endsWith(".etf.gz")) {
					uiVersion = uiVersion.substring(0, uiVersion.length() - 7)
							+ "_" + getUIModel() + ".etf.gz";
				}
				ScriptCache.checkScriptVersion(uiVersion, uiVersionNumber);
				// isBuiltInUI matches by prefix, so the model-suffixed name still finds its
				// built-in entry.
				int vindex = isBuiltInUI(uiVersion);
				if (vindex >= 0 && uiVersionNumber != builtInUIVersion[vindex]
						&& ScriptCache.getScript(uiVersion) == null) {
					World.requestPackage(uiVersion);
				}
				if (uiVersion.startsWith("ui_battle2")
						&& uiVersionNumber != battleUIVersion
						&& ScriptCache.getScript(uiVersion) == null) {
					World.requestPackage(uiVersion);
				}
			}
			break;
		}

		case 29: // 新邮件提示
			// A boolean shows or hides the new-mail hint.
			if (segment.readBoolean()) {
				World.addHint("新邮件");
			} else {
				World.hideHint("新邮件");
			}
			break;

		case 39: { // 创建队伍，自己为队长
			// Team created with this player as leader and following; a team sprite for the player
			// is built from the player's own map, position, image and pet.
			World.teamId = segment.readInt();
			World.teamMode = true;
			World.teamLeader = true;
			World.teamStatus = 1;
			World.teamLeaderId = World.player.playerID;
			NetPlayerSprite me = new NetPlayerSprite((byte) 1);
			me.spriteType = 1;
			me.id = World.teamLeaderId;
			me.followMode = true;
			// teamRole 2 marks the leader and 1 a member, the same values packet 42 assigns.
			me.teamRole = 2;
			me.alertRange = World.currMapId;
			me.rx = World.player.rx;
			me.ry = World.player.ry;
			me.name = World.player.name;
			me.img = World.player.img;
			me.iconID = World.player.iconID;
			me.petCurrent = World.player.petCurrent;
			me.setSequence((byte) 0, World.player.dir, true);
			World.addTeamMember(me);
			break;
		}

		// Team invite: shown as a 60000-count event with wrapped text, or declined at once when
		// the player is in battle and a matching event is already running.
		case 40: { // 组队邀请
			World.teamId = segment.readInt();
			World.teamLeaderId = segment.readInt();
			String teamLeaderName = segment.readString();
			segment.readInt();
			GameEvent tmpEvent = new GameEvent(GameEvent.TYPE_TEAM_INVITE, 2, 1);
			tmpEvent.sdata[0] = teamLeaderName + "邀请你加入队伍。";
			tmpEvent.idata[0] = 60000;
			tmpEvent.idata[1] = 0;
			String[] msgs = StaticUtils.formatText(tmpEvent.sdata[0],
					World.viewWidth - 50, font);
			tmpEvent.sdata = msgs;
			// The auto-decline sends request 41 with team id, 1 and an empty reason, then skips
			// adding the event.
			if (World.nowBattle >= 0 && GameEvent.hasEventDoing(tmpEvent)) {
				// 自动拒绝
				World.sendRequest((short) 41, new Object[] {
						new Integer(World.teamId), new Byte((byte) 1), "" },
						false, false);
				break;
			}
			GameEvent.addEvent(tmpEvent);
			break;
		}

		case 41: {
			segment.readInt();
			byte type = segment.readByte();
			String reason = segment.readString();
			// Any non-zero result means the invite was refused; the reason is appended to the news
			// line.
			if (type != 0) {
				ChatMessage.addNews("组队邀请被拒绝。" + reason);
			}
			break;
		}

		case 42: { // 队伍成员列表
			// Team list: the first entry is the leader. A leader skips its own entry, which packet
			// 39 already added. Members known as net players are copied from them; the player's
			// own entry uses the player's data; anyone else starts with no map and default looks.
			World.teamId = segment.readInt();
			int count = segment.readByte();
			for (int i = 0; i < count; i++) {
				int id = segment.readInt();
				byte status = segment.readByte();
				String name = segment.readString();
				NetPlayerSprite netPlayer = World.findInNetPlayers(id);
				NetPlayerSprite teamMember = new NetPlayerSprite((byte) 1);
				teamMember.spriteType = 1;
				// Entries are built for others, or for this player only when not the leader.
				if (id != World.player.playerID || !World.teamLeader) {
					if (netPlayer != null) {
						try {
							teamMember.loadNetTeamPlayer(netPlayer);
						} catch (Exception e) {
						}
					} else {
						teamMember.id = id;
						if (id == World.player.playerID) {
							teamMember.alertRange = World.currMapId;
							teamMember.rx = World.player.rx;
							teamMember.ry = World.player.ry;
							teamMember.img = World.player.img;
							teamMember.iconID = World.player.iconID;
							teamMember.petCurrent = World.player.petCurrent;
						} else {
							// alertRange -1 marks an unknown map for a member not yet seen.
							teamMember.alertRange = -1;
							teamMember.rx = 0;
							teamMember.ry = 0;
							teamMember.img = World.playerImage[0];
							teamMember.iconID = 0;
						}
					}
					// 第一个成员为队长
					if (i == 0) {
						// The first entry also sets teamLeaderId.
						World.teamLeaderId = id;
						teamMember.teamRole = 2;
					} else {
						teamMember.teamRole = 1;
					}
					// Status 0 means not following; any other value means following.
					if (status == 0) {
						teamMember.followMode = false;
					} else {
						teamMember.followMode = true;
					}
					teamMember.name = name;
					teamMember.setSequence((byte) 0, teamMember.dir, true);
					World.addTeamMember(teamMember);
					// New members who are not this player are also added as net players; known net
					// players have their role and follow mode copied back.
					if (netPlayer == null) {
						if (id != World.player.playerID) {
							World.addNetPlayerData(teamMember, true);
						}
					} else {
						netPlayer.teamRole = teamMember.teamRole;
						netPlayer.followMode = teamMember.followMode;
					}
				}
			}
			// Joining through this list makes the player a non-leader, non-following member if not
			// already in team mode.
			World.reGroupTeam();
			if (!World.teamMode) {
				World.teamMode = true;
				World.teamLeader = false;
				World.teamStatus = 0;
			}
			break;
		}

		case 43:
			GameEvent.showMessage("加入队伍失败", (byte) 0);
			break;

		case 44: { // 队伍成员状态变化
			// Member status change: 2 is leaving, 1 starts following, anything else stops
			// following.
			segment.readInt();
			int userId = segment.readInt();
			byte status = segment.readByte();
			if (status == 2) {
				// 离开队伍
				NetPlayerSprite teamMember = World.findTeamMember(userId);
				// A leader leaving dissolves the team; if the leader was on this map and the
				// player was following, the player walks to the leader's last spot first. The
				// player leaving releases the team; anyone else leaving is just removed.
				if (teamMember != null) {
					String message = ""
							+ (teamMember.id == World.player.playerID ? "你"
									: teamMember.name) + "已经离开队伍";
					if (teamMember.id == World.teamLeaderId) {
						message = message + "，你的队伍已解散";
						if (teamMember.alertRange == World.currMapId
								&& World.teamStatus == 1) {
							World.player.addWayPoint((short) teamMember.rx,
									(short) teamMember.ry);
						}
						World.releaseTeam();
					} else if (teamMember.id == World.player.playerID) {
						World.releaseTeam();
					} else {
						World.removeTeamMember(teamMember.id);
					}
					GameEvent.showMessage(message, (byte) 0);
				}
			} else {
				NetPlayerSprite teamMember = World.findTeamMember(userId);
				if (teamMember != null) {
					// Following clears the member's own waypoints.
					if (status == 1) {
						teamMember.followMode = true;
						teamMember.wpList = null;
					} else {
						teamMember.followMode = false;
						NetPlayerSprite leader = World
								.findTeamMember(World.teamLeaderId);
						// When this player stops following while the leader is on the same map,
						// the path is replaced by a single waypoint at the leader's position.
						if (leader != null
								&& leader.alertRange == World.currMapId
								&& userId == World.player.playerID) {
							World.player.wpList = null;
							World.player.addWayPoint((short) leader.rx,
									(short) leader.ry);
							World.showPos = false;
						}
					}
					// The player's own status also sets teamStatus, and starting to follow sets
					// the sprite state to 5.
					if (userId == World.player.playerID) {
						if (status == 1) {
							World.teamStatus = 1;
							World.player.setState((byte) 5);
						} else {
							World.teamStatus = 0;
						}
					}
				}
			}
			World.reGroupTeam();
			break;
		}

		case 46: // 进入战斗
			// Battle start is ignored while a battle is already running. The packet itself is
			// stored as ui_battleinit for the battle UI to read, and every other UI is closed
			// before it loads.
			if (!World.isInBattle) {
				GlobalVar.setGlobalValue("ui_battleinit", segment);
				GlobalVar.setGlobalValue("ui_parameter", "0|");
				if (World.gameState != null) {
					World.setGameState(null);
				}
				VMUIManager.closeAllUI(null, 0);
				VMUIManager.loadUI("ui_battle2", true);
				World.isInBattle = true;
			}
			break;

		// Only returns to the menu when a logout started it; otherwise the packet is ignored.
		case 56:
			if (logouting) {
				exitToGameMenu(null);
			}
			break;

		case 60: { // PK请求
			// PK request. The final boolean chooses between asking the player with an event and
			// accepting directly with request 64. Either way, the player must be out of battle,
			// with no similar event running, leading or not following, and with no UI open;
			// otherwise request 63 declines with a busy message.
			GameEvent msg3 = new GameEvent(GameEvent.TYPE_PK, 6, 1);
			msg3.idata[0] = segment.readInt();
			msg3.sdata[0] = segment.readString();
			msg3.idata[1] = segment.readInt();
			msg3.idata[2] = segment.readShort(); // 玩家等级
			msg3.idata[3] = segment.readInt(); // 赌注
			msg3.idata[4] = segment.readInt(); // pk者ID
			msg3.idata[5] = 60000;// 倒计时时间
			// The arena flag only changes the wording of the prompt.
			boolean arena = segment.readBoolean(); // 是否擂台
			if (segment.readBoolean()) {
				if (World.nowBattle < 0
						&& !GameEvent.hasEventDoing(msg3)
						&& (World.teamStatus != 1 || World.teamLeader)
						&& !VMUIManager.hasUI()) {
					if (arena) {
						msg3.sdata[0] += " " + msg3.idata[2] + "级 挑战你的擂台!";
					} else {
						msg3.sdata[0] += " " + msg3.idata[2] + "级 向你发出决斗请求";
						if (msg3.idata[3] > 0) {
							msg3.sdata[0] += "，赌注 "
									+ StaticUtils.getMoneyString(msg3.idata[3])
									+ "。";
						}
					}
					String[] msgs = StaticUtils.formatText(msg3.sdata[0],
							World.viewWidth - 50, font);
					msg3.sdata = msgs;

					GameEvent.addEvent(msg3);
					break;
				}
				World.sendRequest((short) 63, new Object[] {
						new Byte((byte) 0), "我正忙,等会再打",
						new Integer(msg3.idata[4]) }, false, false);
				break;
			}
			if (World.nowBattle < 0
					&& !GameEvent.hasEventDoing(msg3)
					&& (World.teamStatus != 1 || World.teamLeader)
					&& !VMUIManager.hasUI()) {
				VMUIManager.closeAllUI(null, 0);
				// Direct accept: request 64 carries the challenger's id and the player's level,
				// and the challenger is remembered as player_PKID.
				World.sendRequest((short) 64, new Object[] {
						new Integer(msg3.idata[4]),
						new Short(World.player.pd.level) }, false, false);
				World.player_PKID = msg3.idata[4];
				break;
			}
			World.sendRequest((short) 63, new Object[] {
					new Byte((byte) 0), "我正忙,等会再打",
					new Integer(msg3.idata[4]) }, false, false);
			break;
		}

		// Stores the PK opponent id sent by the server.
		case 61:
			World.player_PKID = segment.readInt();
			break;

		// Request failure: the middle string is shown as news and the other fields are dropped.
		case 63: {
			segment.readByte();
			String errorMsg = segment.readString();
			segment.readInt();
			ChatMessage.addNews("请求失败：" + errorMsg);
			break;
		}

		case 65: // PK开始
			// PK start: like battle start, but the packet is stored as ui_pkstart and the
			// parameter ends in -1; it is not skipped when a battle is already marked running.
			if (World.gameState != null) {
				World.setGameState(null);
			}
			GlobalVar.setGlobalValue("ui_pkstart", segment);
			GlobalVar.setGlobalValue("ui_parameter", "0|-1");
			VMUIManager.closeAllUI(null, 0);
			VMUIManager.loadUI("ui_battle2", true);
			World.isInBattle = true;
			break;

		case 72: { // 聊天消息
			// Chat message: sender id and name, channel and text. Blacklisted senders are dropped
			// before the rest of the packet is read.
			GameEvent msg = new GameEvent(1000, 5, 4);
			msg.idata[0] = segment.readInt();
			msg.sdata[0] = segment.readString();
			msg.idata[1] = segment.readInt();
			msg.sdata[1] = segment.readString();
			if (!World.inBlackList(msg.idata[0])) {
				// The target name may be missing; a read failure leaves it null and carries on.
				try {
					msg.sdata[2] = segment.readString();
				} catch (Exception e) {
				}
				byte sourceUnionId = segment.readByte();
				byte sourceVipLevel = segment.readByte();
				ChatMessage msgObj = new ChatMessage(msg.idata[1], msg.sdata[1]);
				msgObj.setSource(msg.idata[0], msg.sdata[0], sourceUnionId,
						sourceVipLevel);
				msgObj.setTarget(msg.sdata[2]);
				msgObj.addKeyWord(ChatListProcessor.getKeyArray(msg.sdata[1]));
				ChatMessage.addMsg(msgObj);
				// Private messages also record the sender as a recent chat partner for replies.
				if (msgObj.msgType == ChatMessage.toRealChannel(ChatMessage.NET_CHAT_TYPE_PRIVATE)) {
					addChatMsgSource(msg.sdata[0], msgObj.sourcePlayer);
				}
			}
			break;
		}

		// Server tip: the byte is passed on as the display timeout, and any pending NPC
		// interaction ends.
		case 82: {
			String message = segment.readString();
			byte timeout = segment.readByte();
			GameEvent.showMessage(message, timeout);
			touchNpcInfo = null;
			break;
		}

		case 87: { // 好友、黑名单变化
			// Friend and blacklist changes: type 1 is friends and 2 is the blacklist; op 1 adds
			// and op 2 removes.
			Integer pid = new Integer(segment.readInt());
			byte type = segment.readByte();
			String name = segment.readString();
			byte op = segment.readByte();
			if (type == 1) {
				if (op == 1) {
					// Friend entries are {name, online label, level}; offline friends store level
					// -1, and the short read before the level is dropped.
					boolean online = segment.readBoolean();
					segment.readShort();
					short level = -1;
					if (online) {
						level = segment.readShort();
					}
					String[] info = new String[3];
					info[0] = name;
					info[1] = online ? "在线" : "离线";
					info[2] = String.valueOf(level);
					World.netFriends.put(pid, info);
				} else if (op == 2) {
					World.netFriends.remove(pid);
				}
			} else if (type == 2) {
				if (op == 1) {
					World.blackList.put(pid, name);
				} else if (op == 2) {
					World.blackList.remove(pid);
				}
			}
			break;
		}

		// Task description reply: stored only if the request matched by serial is for the same
		// task id.
		case 88: {
			short taskid = segment.readShort();
			String taskDesc = segment.readString();
			NpcTaskInfo nti = NpcTaskInfo.getItemFromRequestMap(segment.serial);
			if (nti != null && nti.taskId == taskid) {
				nti.taskDesc = taskDesc;
			}
			break;
		}

		case 90: // 服务器时间
			// Server time in seconds, paired with the local millisecond time of the sync.
			serverTime = segment.readInt();
			lastSyncTime = System.currentTimeMillis();
			break;

		// Item and attribute update, decoded by getItem; it also ends any pending NPC interaction
		// and resets the door index.
		case 94:
			getItem(segment);
			touchNpcInfo = null;
			World.doorIndex = -1;
			break;

		case 96:
			World.resourceLockOk = true;
			break;

		// Description reply, split by a leading kind byte; the request that asked is found through
		// the packet serial.
		case 102: // 描述信息
			switch (segment.readByte()) {
			case DESCTYPE_ITEM_NAME:
			case DESCTYPE_MONSTER_NAME: {
				String desc = segment.readString();
				TaskStepInfo tsi = TaskStepInfo
						.getInfoFromRequestMap(segment.serial);
				if (tsi != null) {
					tsi.info = desc;
				}
				break;
			}
			case DESCTYPE_SKILL_DESC:
				// Skill descriptions are taken only while isTaskSkillRequest is false, and the
				// flag is set after one is stored.
				if (!World.isTaskSkillRequest) {
					String desc = segment.readString();
					int skillid = Skill.getSkillFromDescRequest(segment.serial);
					// The request key packs level in the low 8 bits and skill id above: 0x00012C03
					// gives level 3 and skill 300.
					int level = skillid & 0xff;
					skillid = skillid >> 8 & 0xffffff;
					Skill.addDesc(skillid, level, desc);
					Skill.request_desc = false;
					World.isTaskSkillRequest = true;
				}
				break;
			case DESCTYPE_SKILL_DIALOG: {
				Skill skill = Skill.getSkillFromDialogueRequest(segment.serial);
				if (skill != null) {
					skill.dialogue = segment.readString();
				}
				break;
			}
			// Item description: an empty string is replaced by a placeholder, and the item is
			// marked as downloaded.
			default: {
				String desc = segment.readString();
				GameItem item = GameItem.getItemFromRequestMap(segment.serial);
				if (item != null) {
					item.desc = desc;
					if (desc.equals("")) {
						item.desc = "暂无说明信息";
					}
					item.download_desc_state = 1;
				}
				segment.reset();
				break;
			}
			}
			break;

		case 108: {
			short taskId = segment.readShort();
			segment.readShort();
			boolean allEnd = segment.readBoolean();
			// Task result passed to the VM with the serial and the all-ended flag.
			World._gtvm.endTaskResult(taskId, segment.serial, allEnd);
			break;
		}

		case 130: { // 建立帮派成功
			String tongname = segment.readString();
			byte tongduty = segment.readByte();
			int ussMoney = segment.readInt();
			World.player.pd.tongName = tongname;
			World.player.pd.tongDuty = tongduty;
			// The founding cost is taken from the local money total at once.
			World.player.pd.money -= ussMoney;
			String msg = "建立帮派成功：" + tongname + " , " + "费用"
					+ StaticUtils.getMoneyString(ussMoney);
			GameEvent.showMessage(msg, (byte) 0);
			break;
		}

		case 132: { // 修改帮派职务
			int tempPlayerId = segment.readInt();
			String tongName = segment.readString();
			byte tongDuty = segment.readByte();
			// Duty changes for other players are read but not applied.
			if (tempPlayerId == World.player.playerID) {
				World.player.pd.tongName = tongName;
				World.player.pd.tongDuty = tongDuty;
			}
			break;
		}

		case 134: { // 好友上下线
			// Friend online changes: each known friend's label and degree are updated. Notices
			// only appear when netFriendsNeedShowStatus was already true, so a batch that arrives
			// while it is false updates silently, and later batches are announced.
			int count = segment.readByte();
			for (int i = 0; i < count; i++) {
				Integer pid = new Integer(segment.readInt());
				boolean online = segment.readBoolean();
				short friendDegree = segment.readShort();
				String[] info = (String[]) World.netFriends.get(pid);
				if (info != null) {
					info[1] = online ? "在线" : "离线";
					info[2] = String.valueOf(friendDegree);
				}
				if (World.netFriendsNeedShowStatus && info != null) {
					String friendMessage;
					if (online) {
						friendMessage = info[0] + "上线了";
					} else {
						friendMessage = info[0] + "下线了";
					}
					GameEvent.showMessage(friendMessage, (byte) 3);
				}
			}
			World.netFriendsNeedShowStatus = true;
			break;
		}

		case 141: // 系统设置
			// Reads one short for every slot in systemOption; the packet has to carry exactly that
			// many.
			for (int i = 0; i < World.systemOption.length; i++) {
				World.systemOption[i] = segment.readShort();
			}
			// Option 0 equal to 1 leaves any team and clears all visible net players.
			if (World.systemOption[0] == 1) {
				if (World.teamMode) {
					World.releaseTeam();
				}
				World.netPlayers.clear();
				World.netPlayersVector.removeAllElements();
			}
			break;

		case 144:
			// With the flag set, a skill block replaces the player's skills and attributes are
			// recalculated; without it, six fixed fields are read and dropped.
			if (segment.readBoolean()) {
				byte[] skillData = segment.readBytes();
				try {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(skillData));
					World.player.pd.recieveSkill(dis);
					World.player.pd.reCalculateAttributes(false);
				} catch (Exception ex) {
				}
				break;
			}
			segment.readByte();
			segment.readInt();
			segment.readInt();
			segment.readByte();
			segment.readInt();
			segment.readInt();
			break;

		// Removes the task with kind 1.
		case 153: {
			short taskid = segment.readShort();
			World.removeTask(taskid, (byte) 1);
			break;
		}

		// Skill block without a flag: replaces skills and recalculates attributes, ignoring read
		// errors.
		case 222: {
			byte[] skillData = segment.readBytes();
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(skillData));
				World.player.pd.recieveSkill(dis);
				World.player.pd.reCalculateAttributes(false);
			} catch (Exception ex) {
			}
			break;
		}

		// Server request to open a UI with a parameter string, queued as a push event; any pending
		// NPC interaction ends.
		case 226: {
			String uiName = segment.readString();
			String parament = segment.readString();
			GameEvent.addPushUIEvent(uiName, parament);
			touchNpcInfo = null;
			break;
		}

		case 260: // 倒计时
			// Countdown: seconds from now turned into an absolute millisecond deadline.
			World.counterTime = System.currentTimeMillis() + segment.readInt()
					* 1000L;
			World.counterMsg = segment.readString();
			break;

		// Fields read and dropped.
		case 265:
			segment.readByte();
			segment.readShort();
			break;

		// Sets the global player step size.
		case 333:
			BaseSprite.PLAYERSTEP = segment.readInt();
			break;

		case 343: { // 宠物技能
			// Pet skills: the skill block is read only when the pet is found, so for an unknown
			// pet the rest of the packet is left unread.
			segment.readBoolean();
			int petid = segment.readInt();
			int petInstanceId = segment.readInt();
			PetData pet = World.player.pd.getPet(petid, petInstanceId);
			if (pet != null) {
				byte[] bytes = segment.readBytes();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(bytes));
				try {
					pet.recieveSkill(dis);
					pet.reCalculateAttributes(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

		case 347: { // 私聊信息也放在聊天框中
			// Private message echo: read errors leave defaults, and the text is also put above the
			// player's head with the time it arrived.
			GameEvent msg2 = new GameEvent(1001, 2, 3);
			try {
				msg2.idata[0] = segment.readInt();
				msg2.idata[1] = segment.readInt();
				msg2.sdata[0] = segment.readString();
				msg2.sdata[1] = segment.readString();
				msg2.sdata[2] = segment.readString();
			} catch (Exception e) {
			}
			ChatMessage msg = new ChatMessage(msg2.idata[1], msg2.sdata[1]);
			msg.setSource(msg2.idata[0], msg2.sdata[0], (byte) 0, (byte) -1);
			msg.setTarget(msg2.sdata[2]);
			ChatMessage.addMsg(msg);
			World.player.msg = msg2.sdata[1];
			World.player.msgTime = System.currentTimeMillis();
			break;
		}

		case 1000: { // 动态添加NPC
			// Adds NPCs sent by the server. Each has either tile coordinates or pixel coordinates,
			// the latter shifted down to tiles.
			byte count = segment.readByte();
			for (int i = 0; i < count; i++) {
				int id = segment.readInt();

				byte x, y;

				if (segment.readBoolean()) // 以格子为单位
				{
					// Tile coordinates are bytes, so they cover at most 127 tiles each way.
					x = (segment.readByte());
					y = (segment.readByte());
				} else {
					short init_x = segment.readShort(); // 象素坐标
					short init_y = segment.readShort(); // 象素坐标

					// Pixel coordinates are converted to the tile they lie in.
					x = (byte) (init_x >> World.tileW);
					y = (byte) (init_y >> World.tileH);
				}

				// The type byte becomes the NPC's politics value; type 80 carries extra firework
				// data.
				byte type = segment.readByte();
				short refreshtime = segment.readShort();
				String npcname = segment.readString();

				NpcSprite npc = new NpcSprite((byte) 2);
				// Back to pixels: x at the tile's left edge, y at the bottom edge of the tile (y +
				// 1).
				npc.rx = x << World.tileW;
				npc.ry = (y + 1) << World.tileH;
				npc.politics = type;
				npc.name = npcname;
				npc.id = id;
				// Refresh time arrives in seconds and is stored in milliseconds.
				npc.refreshTime = refreshtime * 1000;
				npc.serverRefresh = segment.readBoolean();

				// 添加NPC的警戒范围
				npc.alertRange = segment.readShort();
				// Firework NPCs read n short arrays and then an optional colour; a missing colour
				// leaves -1.
				if (type == 80) { // 烟花
					npc.color = -1;
					int n = segment.readByte();
					npc.fireworkBits = new short[n][];
					for (int fi = 0; fi < n; fi++) {
						npc.fireworkBits[fi] = segment.readShorts();
					}
					try {
						npc.color = segment.readInt();
					} catch (Exception e) {
					}
				}

				World.dynamicAddNpc(npc);
			}
			break;
		}

		case 3001: // 非战斗时的血量魔法变化
			// HP and MP changes outside battle, plus the current pet's when flagged; during a
			// battle the whole packet is ignored.
			if (World.nowBattle < 0) {
				int[] hmp = segment.readInts();
				World.player.pd.addHp(hmp[0]);
				World.player.pd.addMp(hmp[1]);
				if (segment.readBoolean()) {
					int[] pethmp = segment.readInts();
					if (World.player.petCurrent != null) {
						World.player.petCurrent.pd.addHp(pethmp[0]);
						World.player.petCurrent.pd.addMp(pethmp[1]);
					}
				}
			}
			break;

		default:
			break;

		}
	}

	public static String getModel() {
		return "AndroidGeneral";
	}

	/**
	 * 获得UI的版本需要的模式
	 * 
	 * @return
	 */
	public static String getUIModel() {
		// Model name used in UI script file names, as packet 19 does.
		return "Android3.0";
	}

	/**
	 * Draws the corner buttons for each bit set in btnType; btnType is also passed on as the frame
	 * index.
	 */
	public void drawButtons(Graphics g, byte btnType, boolean showClosed) {
		buttonImg = getBtnImg();

		// 先左后右的按钮显示
		if ((btnType & BUTTON_LEFT) != 0) {
			// Left button at the bottom-left corner, 9 pixels up; the right button at the
			// bottom-right corner, 9 pixels in.
			drawButtons(g, btnType, 0, World.viewHeight - 9);
		}

		if ((btnType & BUTTON_RIGHT) != 0) {
			drawButtons(g, btnType, World.viewWidth - 9, World.viewHeight - 9);
		}
	}

	/**
	 * Draws one frame of the button image, anchored at its top-left corner.
	 */
	public static void drawButtons(Graphics g, byte frame, int x, int y) {
		buttonImg = getBtnImg();
		buttonImg.draw(g, frame, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Takes World.btn the first time it is needed and keeps it from then on.
	 */
	public static PipImage getBtnImg() {
		if (buttonImg == null) {
			buttonImg = World.btn;
		}
		return buttonImg;
	}

	// 画功能框等一总边框
	public static void drawEdge(Graphics g, int index, int top, int left,
			int width, int height, boolean needbg, int bgcolor, byte type) {
		// Draws a bordered box. top is the horizontal coordinate and left the vertical one, as
		// setClip(top, left, …) shows. Modes 1 and 2 draw a scroll-style frame; mode 3 draws an
		// optional translucent background, a tiled border and the page marker. Mode 3 leaves the
		// clip at the full view, and the other modes restore the clip the caller had.
		int x1 = g.getClipX();
		int y1 = g.getClipY();
		int w2 = g.getClipWidth();
		int h2 = g.getClipHeight();

		// 宽高向上取整到10的倍数
		if (width % 10 != 0) {
			// Sizes not already a multiple of 10 round up: 37 becomes 40, while 40 stays 40.
			width = ((width + 10) / 10) * 10;
		}

		if (height % 10 != 0) {
			height = ((height + 10) / 10) * 10;
		}

		if (type == EDGEMODE_SECOND || type == EDGEMODE_MAIN) {
			g.setClip(top, left, width, height);
			StaticUtils.drawJuanY(g, top, left, width, height);
		}

		if (type == EDGEMODE_THIRD) {
			g.setClip(top, left, width, height);

			if (needbg) {
				drawAlphaBox(g, 0xBF000000, top + 2, left + 2, width - 4,
						height - 4);
			}

			// Border uses corner frame 9 and edge frame 10 of ui1.
			drawBiankuang(g, top, left, width, height, 9, 10);

			// The page marker sits at the bottom-right inside the box, from the static curPage and
			// totalPage.
			if (showPage) {
				String pageInfo = String.valueOf(curPage) + '/'
						+ String.valueOf(totalPage);
				drawPage(g, top + width - 2, left + height - 11, pageInfo);
			}

			g.setClip(0, 0, World.viewWidth, World.viewHeight - 1);
		} else {
			g.setClip(x1, y1, w2, h2);
		}

	}

	// 画边框
	public static void drawBiankuang(Graphics g, int top, int left, int width,
			int height, int corner_index, int frame_index) {
		// Draws a border of 10-pixel tiles: the corner frame in the four corners, each with a
		// different final argument, and edge tiles between them.
		int bwidth = World.ui1.getWidth(frame_index);

		// For multiples of 10, (width − 20) / 10 tiles fill each edge: width 40 places two tiles
		// at top + 10 and top + 20.
		if (width % 10 == 0 && height % 10 == 0) {

			// 四个角
			World.ui1.draw(g, corner_index, top, left, 0, 0);
			World.ui1.draw(g, corner_index, top + width - 10, left, 0, 5);
			World.ui1.draw(g, corner_index, top, left + height - 10, 0, 6);
			World.ui1.draw(g, corner_index, top + width - 10, left + height
					- 10, 0, 3);

			// 四条边
			for (int bordernum = 0; bordernum < (width - 20) / 10; bordernum++) {
				World.ui1.draw(g, frame_index, top + 10 + bordernum * 10, left,
						0, 5);

				World.ui1.draw(g, frame_index, top + 10 + bordernum * 10, left
						+ height - bwidth, 0, 6);
			}

			for (int bordernum = 0; bordernum < (height - 20) / 10; bordernum++) {
				World.ui1.draw(g, frame_index, top, left + 10 + bordernum * 10,
						0);

				World.ui1.draw(g, frame_index, top + width - bwidth, left + 10
						+ bordernum * 10, 0, 3);

			}

		} else {
			// Other sizes draw edges from both ends toward the middle, overlapping at the centre,
			// so no gap remains.
			World.ui1.draw(g, corner_index, top, left, 0, 0);
			World.ui1.draw(g, corner_index, top + width - 10, left, 0, 5);
			World.ui1.draw(g, corner_index, top, left + height - 10, 0, 6);
			World.ui1.draw(g, corner_index, top + width - 10, left + height
					- 10, 0, 3);

			// 四条边从两端向中间画
			for (int bordernum = 0; bordernum < (width - 20) / 10 / 2 + 1; bordernum++) {
				World.ui1.draw(g, frame_index, top + 10 + bordernum * 10, left,
						0, 5);

				World.ui1.draw(g, frame_index, top + 10 + bordernum * 10, left
						+ height - bwidth, 0, 6);
			}
			for (int bordernum = 0; bordernum < (width - 20) / 10 / 2 + 1; bordernum++) {
				World.ui1.draw(g, frame_index, top + width - 20 - bordernum
						* 10, left, 0, 5);

				World.ui1.draw(g, frame_index, top + width - 20 - bordernum
						* 10, left + height - bwidth, 0, 6);
			}
			for (int bordernum = 0; bordernum < (height - 20) / 10 / 2 + 1; bordernum++) {
				World.ui1.draw(g, frame_index, top, left + 10 + bordernum * 10,
						0);

				World.ui1.draw(g, frame_index, top + width - bwidth, left + 10
						+ bordernum * 10, 0, 3);

			}

			for (int bordernum = 0; bordernum < (height - 20) / 10 / 2 + 1; bordernum++) {
				World.ui1.draw(g, frame_index, top, left + height - 20
						- bordernum * 10, 0);

				World.ui1.draw(g, frame_index, top + width - bwidth, left
						+ height - 20 - bordernum * 10, 0, 3);

			}
		}

	}

	/**
	 * Draws a blinking marker followed by the page text in attribute digits, ending at x; the
	 * marker swaps frames every two ticks (tick % 4 of 0 or 1 shows frame 0).
	 */
	public static void drawPage(Graphics g, int x, int y, String pageInfo) {
		PipImage p = World.pound;
		int i = 0;

		if (World.tick % 4 < 2) {
			i = 0;
		} else {
			i = 1;
		}

		int j = pageInfo.length();
		p.draw(g, i, x - World.pound.getWidth(0) * j, y,
				Graphics.RIGHT | Graphics.TOP);
		drawStatusNum(pageInfo, g, x - pageInfo.length()
				* World.pound.getWidth(1), y, 2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Fills a rectangle with an ARGB colour. In OpenGL mode it fills directly, skipping alpha 0
	 * and dropping the alpha byte when it is 0xFF. Otherwise it stamps a cached one-row
	 * translucent image down each row.
	 */
	public static void drawAlphaBox(Graphics g, int color, int x, int y,
			int w, int h) {
		if (Canvas.openglMode) {
			int alpha = color & 0xFF000000;

			if (alpha != 0) {
				// 不透明
				if (alpha == 0xFF000000) {
					g.setColor(color & 0xFFFFFF);
					g.fillRect(x, y, w, h);
				}
				// 直接设进color
				else {
					g.setColor(color);
					g.fillRect(x, y, w, h);
				}
			}
		} else {

			// 用缓存的单行半透明图片逐行铺满
			alphaImage = (Image)alphaImageMap.get(new Integer(color));
			// One image per colour, as wide as the view when first made, so later calls with that
			// colour reuse it.
			if (alphaImage == null) {
				int[] tmp = new int[World.viewWidth];
				for (int i = 0; i < World.viewWidth; i++) {
					tmp[i] = color;
				}
				alphaImage = Image.createRGBImage(tmp, World.viewWidth,
						1, true);
				alphaImageMap.put(new Integer(color), alphaImage);
			}
			// Clipping to the box trims the full-width row image to w. The clip is then reset to
			// the whole view rather than to the caller's clip.
			g.setClip(x, y, w, h);
			for (int i = 0; i < h; i++) {
				g.drawImage(alphaImage, x, y + i, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, World.viewWidth, World.viewHeight);
		}
	}

	/**
	 * Draws a black outline, a pale yellow fill inside it and, if asked, a grey line just above
	 * the height of the button image.
	 */
	public static void drawBackGround(Graphics g, int startx, int starty,
			int width, int height, boolean needLine) {
		g.setColor(0x000000);
		g.drawRect(startx, starty, width, height);

		g.setColor(0xFFFFE1);
		g.setColor(0xFFFFB6);
		g.fillRect(startx + 1, starty + 1, width - 1, height - 1);

		if (needLine) {
			g.setColor(0x888888);
			g.drawLine(startx + 1, starty + height - getBtnImg().getHeight(0)
					- 3, startx + width - 1,
					starty + height - getBtnImg().getHeight(0) - 3);
		}

	}

	/**
	 * Only the battle state restores the chat display mode saved in chatModeBackup.
	 */
	public void clear() {
		switch (type) {
		case STATE_BATTLE:
			ChatMessage.setShowMode(chatModeBackup);
			break;
		}
	}

	/**
	 * Reports STATE_HASUI whenever any UI is open; otherwise the chat list reports its own type
	 * and every other state -2.
	 */
	public byte getUploadState() {
		int state = 0;

		if (VMUIManager.hasUI()) {
			state = GameState.STATE_HASUI;

		} else {
			switch (type) {
			case STATE_CHATLIST:
				state = STATE_CHATLIST;
				break;
			default:
				state = -2;
				break;
			}
		}

		return (byte) state;
	}

	/**
	 * Frame indices shown for a reported state; unknown states give null.
	 */
	public static int[] getStateFrame(byte state) {
		int[] frames = null;
		switch (state) {
		case STATE_BATTLE:
			frames = new int[] { 0, 1 };
			return frames;

		case STATE_CHATLIST:
			frames = new int[] { 2, 3 };
			return frames;

		case STATE_AUTOWAY:
			frames = new int[] { 8, 7, 6 };
			return frames;
			
		case STATE_HASUI:
			frames = new int[] { 4, 5 };
			return frames;
		}
		return frames;
	}

	/**
	 * 发起聊天界面
	 */
	public void showSendChatForm(boolean reply) {
		// Opens the chat form with no preset target.
		showSendChatForm(reply, null);
	}

	/**
	 * Builds and shows the chat form. A reply with recent partners lists them newest first;
	 * otherwise the five channels are listed in channelID order. A non-empty toPlayer is added
	 * last and selected, and this instance becomes the listener.
	 */
	public void showSendChatForm(boolean reply, String toPlayer) {
		_formTitle = "发起聊天";
		// Reply mode only applies when there are recent partners; otherwise it falls back to a new
		// chat.
		if (reply && World.net_chat_lastMsgSource.size() != 0) {
			_formTitle = "回复密聊";
		}
		_form = new Form(_formTitle);

		// The field starts with any unsent text kept from last time and allows up to 200
		// characters.
		_form.append(new TextField("内容:(少于30字)",
				World.chat_input_uncompelte_message, 200, TextField.ANY));

		ChoiceGroup choice = null;
		if (reply && World.net_chat_lastMsgSource.size() != 0) {
			choice = new ChoiceGroup("最近联系人", ChoiceGroup.EXCLUSIVE);
			for (int i = World.net_chat_lastMsgSource.size() - 1; i >= 0; i--) {
				String name = (String) World.net_chat_lastMsgSource
						.elementAt(i);
				// toPlayer is skipped here so that it appears once, as the selected last entry.
				if (!name.equals(toPlayer))
					choice.append((String) World.net_chat_lastMsgSource
							.elementAt(i), null);
			}
		} else {
			choice = new ChoiceGroup("频道", ChoiceGroup.EXCLUSIVE);
			choice.append("地区", null);
			choice.append("门派", null);
			choice.append("帮派", null);
			choice.append("小队", null);
			choice.append("世界", null);
			// A saved channel out of range is reset to 0 before it is selected.
			if (World.net_chat_current_channel >= choice.size())
				World.net_chat_current_channel = 0;
			choice.setSelectedIndex(World.net_chat_current_channel, true);
		}
		if (toPlayer != null && !toPlayer.equals("")) {
			choice.append(toPlayer, null);
			choice.setSelectedIndex(choice.size() - 1, true);
		}
		_form.append(choice);

		// commandAction compares labels, so the labels rather than these command types decide the
		// action.
		_form.addCommand(new Command("发送", 5, 0));
		_form.addCommand(new Command("返回", 1, 0));
		_form.setCommandListener(this);// 添加事件监听

		// The form replaces the game canvas until commandAction switches back.
		World.display.setCurrent(_form);
	}

	/**
	 * 获取收到的物品
	 */
	public static void getItem(UWAPSegment segment) {
		// Reads a list of byte blocks from the packet, each starting with a kind byte, and applies
		// them to player data. Changes that should be announced are gathered into itemsVec, sorted
		// and passed to addGainMsg. An IOException anywhere ends processing and skips the
		// announcement.
		segment.readByte();
		// 物品列表
		byte count = segment.readByte();
		Vector itemsVec = new Vector();
		int i;
		try {
			for (i = 0; i < count; i++) {
				// Each entry is read from its own stream, so a short entry stops inside that
				// entry's data.
				byte[] d = segment.readBytes();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(d));
				switch (dis.readByte()) {
				case 1: // 属性
					// Kinds 1 to 5 return the changed entries, which are merged into itemsVec.
					itemsVec = StaticUtils.comVector(itemsVec, World.player.pd
							.updateAttributes(dis));
					break;

				case 2:
					itemsVec = StaticUtils.comVector(itemsVec, World.player.pd
							.readBasicItems(dis, true, 2));
					break;

				case 3:
					itemsVec = StaticUtils.comVector(itemsVec, World.player.pd
							.readTaskItems(dis, true, 2));
					break;

				case 4:
					itemsVec = StaticUtils.comVector(itemsVec, World.player.pd
							.readExtendItems(dis, true, 2));
					break;

				case 5:
					itemsVec = StaticUtils.comVector(itemsVec, World.player.pd
							.readEquItems(dis, true, 2));
					break;

				case 7: { // 移除装备
					// Removes each listed bag equipment matched by item id and instance id, from
					// the bag and from the new-items list.
					int equiCount = dis.readByte();
					GameItem tmpGameItem = null;
					for (int ni = 0; ni < equiCount; ni++) {
						int itemId = dis.readInt();
						int uuidId = dis.readInt();
						for (int j = 0; j < World.player.pd.equipsInBag.size(); j++) {
							GameItem tmpItemb = (GameItem) World.player.pd.equipsInBag
									.elementAt(j);
							if (tmpItemb.itemId == itemId
									&& tmpItemb.id == uuidId) {
								tmpGameItem = tmpItemb;
								break;
							}
						}

						if (tmpGameItem != null) {
							World.player.pd.equipsInBag.removeElement(tmpGameItem);
							World.player.pd.newItems.removeElement(tmpGameItem);
						}

					}
					break;
				}

				// Durability updates: worn and bag copies are found through hasItem. Dropping from
				// above zero to zero or below recalculates attributes and, if systemOption[10] is
				// 0, posts a broken-item notice.
				case 8: { // 耐久
					int count8 = dis.readByte();
					for (int ni = 0; ni < count8; ni++) {
						GameItem item = new GameItem((byte) 3);
						item.itemId = dis.readInt();
						item.id = dis.readInt();
						item.currentDurability = dis.readShort();
						// 装备耐久应和背包中物品同时更新
						GameItem itemTmp = World.player.pd
								.hasItem(item, false, false);
						if (itemTmp != null) {
							if (itemTmp.currentDurability > 0
									&& item.currentDurability <= 0) {
								// 耐久扣完以后装备失效，重新计算属性
								itemTmp.currentDurability = item.currentDurability;
								World.player.pd.reCalculateAttributes(false);
								if (World.systemOption[10] == 0) {
									ChatMessage
											.addNews(itemTmp.name + "已损坏失效，快去找修理师修理");
								}
							} else {
								itemTmp.currentDurability = item.currentDurability;
							}
							// Any durability update clears the repair fee.
							itemTmp.repairFee = 0;
						}
					}
					break;
				}

				// Marks the listed item as bound wherever it is found: bag equipment, worn
				// equipment and each pet's equipment.
				case 9: { // 绑定
					int count9 = dis.readByte();
					for (int ni = 0; ni < count9; ni++) {
						int itemid = dis.readInt();
						int itemUuid = dis.readInt();
						for (int i2 = 0; i2 < World.player.pd.equipsInBag
								.size(); i2++) {
							GameItem tmpItemB = (GameItem) World.player.pd.equipsInBag
									.elementAt(i2);
							if (tmpItemB != null
									&& tmpItemB.itemId == itemid
									&& tmpItemB.id == itemUuid) {
								tmpItemB.bind = true;
							}
						}

						// 身上穿着的装备
						for (int i2 = 0; i2 < World.player.pd.playerEquips.length; i2++) {
							if (World.player.pd.playerEquips[i2] != null) {
								if (World.player.pd.playerEquips[i2].type != -1
										&& World.player.pd.playerEquips[i2].itemId == itemid
										&& World.player.pd.playerEquips[i2].id == itemUuid) {
									World.player.pd.playerEquips[i2].bind = true;
								}
							}
						}
						// 宠物的装备
						int petSize = World.player.pd.petItems.size();
						// petItems is read for its size before the null check, so the list must
						// exist here.
						if (World.player.pd.petItems != null && petSize > 0) {
							for (int i2 = 0; i2 < petSize; i2++) {
								PetData petTmp = (PetData) World.player.pd.petItems
										.elementAt(i2);
								for (int i3 = 0; i3 < petTmp.playerEquips.length; i3++) {
									if (petTmp.playerEquips[i3] != null) {
										if (petTmp.playerEquips[i3].type != -1
												&& petTmp.playerEquips[i3].itemId == itemid
												&& petTmp.playerEquips[i3].id == itemUuid) {
											petTmp.playerEquips[i3].bind = true;
										}

									}
								}
							}
						}
					}
					break;
				}

				// Adds or updates learned skills from id and level pairs.
				case 10: { // 掌握技能
					int count10 = dis.readByte();
					for (int ni = 0; ni < count10; ni++) {
						int skillId = dis.readInt();
						short level = dis.readByte();
						World.player.pd.addSkill((short) skillId, level);
					}
					break;
				}

				// Storage items are added through addItemToBag with true, then the storage list is
				// sorted.
				case 11: { // 仓库
					short sCount = dis.readShort();
					for (int x = 0; x < sCount; x++) {
						byte itemtype = dis.readByte();
						GameItem item = PlayerData.readItemsData(dis, itemtype);
						World.player.pd.addItemToBag(item, 1, true);
					}
					World.player.pd.orderBag(World.player.pd.storageItems);
					break;
				}

				// Reads up to imax option shorts into systemOption from index 0.
				case 12: { // 系统设置数据
					byte imax = dis.readByte();
					for (int ni = 0; ni < imax; ni++) {
						World.systemOption[ni] = dis.readShort();
					}
					break;
				}

				// A changed icon id is stored; ids 0 to 2 also switch the player image by sex and
				// set the palette to that id.
				case 13: { // 玩家头像ID 修改
					short iconID = dis.readShort();
					if (iconID != World.player.iconID) {
						World.player.iconID = iconID;
						if (iconID >= 0 && iconID <= 2) {
							World.player.img = World.playerImage[World.player.pd.sex];
							World.player.paletteid = iconID;
						}
					}
					break;
				}

				// Kinds 14 to 18 each update one added-value group, 0 to 4.
				case 14:
					World.player.pd.updateAddValue(dis, 0);
					break;

				case 15:
					World.player.pd.updateAddValue(dis, 1);
					break;

				case 16:
					World.player.pd.updateAddValue(dis, 2);
					break;

				case 17:
					World.player.pd.updateAddValue(dis, 3);
					break;

				case 18:
					World.player.pd.updateAddValue(dis, 4);
					break;

				case 19: { // 状态-BUFF数据
					// The buff list is replaced, not merged.
					World.addBuff.removeAllElements();

					int buffCount = dis.readInt(); // buff个数
					for (int km = 0; km < buffCount; km++) {
						World.addBuff(dis.readInt()); // buff ID
					}
					break;
				}

				// Firework type 1 uses default image 7; a different type clears the image so it is
				// loaded again. An unchanged type keeps the current one.
				case 20: { // 烟花信息
					short fireworkType = dis.readShort();
					dis.readInt();

					if (fireworkType == 1) {
						World.player.splashImg = World.defaultImageSet[7];
					} else if (fireworkType != World.player.splashIcon) {
						World.player.splashImg = null;
					}
					World.player.splashIcon = fireworkType;
					break;
				}

				// Adds each pet read; a failure on one pet is printed and the loop goes on, though
				// the stream may then be misaligned for the rest.
				case 21: { // 宠物数据
					int petSize = dis.readInt();
					for (int ni = 0; ni < petSize; ni++) {
						PetData pet = new PetData();
						try {
							pet.readPetData(dis);
							World.player.pd.addPet(pet);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				}

				// Removes the first pet matching each id and instance pair.
				case 23: { // 删除宠物
					int petSizeI = dis.readInt();
					for (int kc = 0; kc < petSizeI; kc++) {

						int petid = dis.readInt();
						int petinstanceid = dis.readInt();

						for (int kc2 = 0; kc2 < World.player.pd.petItems.size(); kc2++) {
							PetData pett = (PetData) World.player.pd.petItems.elementAt(kc2);
							if (pett.id == petid && pett.instanceId == petinstanceid) {
								World.player.pd.petItems.removeElementAt(kc2);
								break;
							}
						}
					}
					break;
				}

				// Same rule as the player firework, applied to the current pet if there is one.
				case 24: { // 宠物的显示烟花
					short petSplashIcon = dis.readShort();
					if (World.player.petCurrent != null) {
						if (petSplashIcon == 1) {
							World.player.petCurrent.splashImg = World.defaultImageSet[7];
						} else if (petSplashIcon != World.player.petCurrent.splashIcon) {
							World.player.petCurrent.splashImg = null;
						}
						World.player.petCurrent.splashIcon = petSplashIcon;
					}
					break;
				}

				// Adds the pair {25, 42} to the gain list and stores the name read after it.
				case 25: {
					int[] arrname = new int[2];
					arrname[0] = 25;
					arrname[1] = 42;
					itemsVec.addElement(arrname);
					PlayerData.upCountName = dis.readUTF();
					break;
				}

				// Mount change with the same bit layout as at login. The offset is x from the high
				// 16 bits, shifted with sign, and y from the low 16 bits without sign: 0x00050008
				// gives 5 and 8. Clearing the mount keeps the old image and offsets.
				case 26: { // 角色飞行坐骑
					int flyitemid = dis.readInt();
					int flyOffSetXYI = dis.readInt();
					if (flyitemid > 0) {
						World.player.flyType = (byte) (flyitemid >> 16 & 0x01);
						World.player.flyFrameType = (byte) (flyitemid >> 24 & 0x01);
						World.player.flyIcon = (short) (flyitemid & 0xFFFFFF);
						World.player.flyImage = null;
						World.player.flyOffsetX = flyOffSetXYI >> 16;
						World.player.flyOffsetY = flyOffSetXYI & 0xFFFF;
					} else {
						World.player.flyType = 0;
						World.player.flyFrameType = 0;
						World.player.flyIcon = 0;
					}
					break;
				}

				// Updates the player's VIP level.
				case 27: {
					World.player.vipLevel = dis.readInt();
					break;
				}

				default:
					break;
				}
			}

			// Task step info is marked for refresh after every item packet.
			World.refreshTaskStepInfo = true;

			boolean showGetItem = true;

			if (itemsVec.size() != 0 && showGetItem) {
				Object[] tmp = new Object[itemsVec.size()];
				itemsVec.copyInto(tmp);

				// int[] 排在前面，道具按类型排序
				for (i = 0; i < tmp.length; i++) {
					// Exchange sort: int[] entries move ahead of anything else, and GameItems move
					// into ascending type order; String[] entries are not ordered among
					// themselves.
					for (int j = i + 1; j < tmp.length; j++) {
						if (tmp[j] instanceof int[]
								&& !(tmp[i] instanceof int[])) {
							Object tp = tmp[i];
							tmp[i] = tmp[j];
							tmp[j] = tp;
						} else if (tmp[j] instanceof GameItem
								&& tmp[i] instanceof GameItem) {
							GameItem itemi = (GameItem) tmp[i];
							GameItem itemj = (GameItem) tmp[j];
							if (itemj.type < itemi.type) {
								Object tp = tmp[i];
								tmp[i] = tmp[j];
								tmp[j] = tp;
							}
						}
					}
				}

				addGainMsg(tmp);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * 添加提示信息到事件中
	 * 
	 * @param items
	 */
	public static void addGainMsg(Object[] items) {
		// Shows gained items and changes as one gain event. When one already exists, the new
		// entries are merged into it, its timer goes back to 10000, and pending task progress is
		// merged in. A pending level-up also adds its own event.
		GameEvent e = new GameEvent(GameEvent.TYPE_GAIN, 1, 0);
		e.idata[0] = 10000;
		e.odata = items;

		// 已存在同类事件就合并进去
		GameEvent event = GameEvent.getEvent(GameEvent.TYPE_GAIN);
		// With no existing event the new one is added as is, and task steps stay queued for a
		// later merge.
		if (event == null) {
			GameEvent.addEvent(e);
		} else {
			event.idata[0] = 10000;
			for (int i = 0; i < items.length; i++) {
				boolean find = false;
				for (int j = 0; j < event.odata.length; j++) {
					// GameItems match by itemId and add their counts: 2 more of an item already
					// showing 3 makes it show 5.
					if (items[i] instanceof GameItem) {
						GameItem item = (GameItem) items[i];
						if (event.odata[j] instanceof GameItem) {
							GameItem oldItem = (GameItem) event.odata[j];
							if (item.itemId == oldItem.itemId) {
								oldItem.count += item.count;
								find = true;
								break;
							}
						}
					} else if (items[i] instanceof String[]) {
						// String[] entries match on element 1 and replace element 0.
						String[] ss = (String[]) items[i];
						if (event.odata[j] instanceof String[]) {
							String[] es = (String[]) event.odata[j];
							if (es[1].equals(ss[1])) {
								es[0] = ss[0];
								find = true;
								break;
							}
						}
					} else if (items[i] instanceof int[]) {
						int[] ii = (int[]) items[i];
						if (event.odata[j] instanceof int[]) {
							int[] ei = (int[]) event.odata[j];
							// int[] entries match on element 0; codes 15, 20, 26, 27 and 31 take
							// the new value, codes 16, 19, 21 to 25 and 30 add to it, and other
							// codes are matched but left unchanged.
							if (ii[0] == ei[0]) {
								switch (ii[0]) {
								case 15:
								case 20:
								case 26:
								case 27:
								case 31:
									ei[1] = ii[1];// 覆盖
									break;
								case 16:
								case 19:
								case 21:
								case 22:
								case 23:
								case 24:
								case 25:
								case 30:
									ei[1] += ii[1];// 累加
									break;
								default:
									break;
								}

								find = true;
								break;
							}
						}
					}
				}
				// Unmatched int[] entries go to the front and anything else to the end, so code
				// entries stay first.
				if (!find) {
					Object[] oldObjs = event.odata;
					event.odata = new Object[event.odata.length + 1];
					if (items[i] instanceof int[]) {
						System.arraycopy(oldObjs, 0, event.odata, 1,
								oldObjs.length);
						event.odata[0] = items[i];
					} else {
						System.arraycopy(oldObjs, 0, event.odata, 0,
								oldObjs.length);
						event.odata[event.odata.length - 1] = items[i];
					}
				}
			}
			// 添加任务的道具进度
			if (World.taskStep.size() > 0) {
				// Each task step {a, b, name, have, need} becomes text "name(have/need)" keyed by
				// a + b: an existing entry with that key is updated, otherwise a new one is
				// appended. The steps are then cleared.
				Vector vec = new Vector();
				for (int i = 0; i < World.taskStep.size(); i++) {
					String[] s = (String[]) World.taskStep.elementAt(i);
					boolean find = false;
					for (int j = 0; j < event.odata.length; j++) {
						if (event.odata[j] instanceof String[]) {
							String[] es = (String[]) event.odata[j];
							if (es[1].equals(s[0] + s[1])) {
								es[0] = s[2] + "(" + s[3] + "/" + s[4] + ")";
								find = true;
								break;
							}
						}
					}
					if (!find) {
						vec.addElement(new String[] {
								s[2] + "(" + s[3] + "/" + s[4] + ")",
								s[0] + s[1] });
					}
				}
				Object[] oldObjs = event.odata;
				event.odata = new Object[event.odata.length + vec.size()];
				System.arraycopy(oldObjs, 0, event.odata, 0, oldObjs.length);
				for (int i = 0; i < vec.size(); i++) {
					event.odata[oldObjs.length + i] = vec.elementAt(i);
				}
				World.taskStep.removeAllElements();
			}
		}

		// isLevel is cleared before the level-up event is added, so each level-up produces one
		// event.
		if (World.player.pd.isLevel) {
			World.player.pd.isLevel = false;
			GameEvent e0 = new GameEvent(GameEvent.TYPE_LEVEL_UP, 1, 0);
			e0.idata[0] = 0;
			GameEvent.addEvent(e0);
		}
	}

	/**
	 * Fills w × h with a vertical alpha ramp by tiling a 4-pixel-wide column block; the last block
	 * is narrowed when w is not a multiple of 4.
	 */
	public static final void drawRGBRect(Graphics g, int color, int x, int y,
			int w, int h, boolean leftToRight) {
		int RGB_L;
		RGB_L = 4;
		int[] rgb = getRGBColor(color, h, leftToRight);

		for (int i = 0; i < w; i = i + RGB_L) {
			int nextW = w - i;
			if (nextW > RGB_L) {
				nextW = RGB_L;
			}
			// The scan length stays 4, which matches the 4 ints per row in the column block.
			g.drawRGB(rgb, 0, RGB_L, x + i, y, nextW, h, true);
		}

	}

	/**
	 * 生成宽4像素、高h的渐变透明色块
	 */
	public static final int[] getRGBColor(int color, int h, boolean leftToRight) {

		// Builds h rows of 4 pixels. Alpha follows the row index, not the x position: with
		// leftToRight true, rows 0, 1, 2 get alpha 0, 1, 2, capped at 255; otherwise 255 − i,
		// floored at 0. The colour is combined with OR, so alpha bits already in color remain set.
		int RGB_L = h;

		int nRgbData = RGB_L * 4;
		int[] rgb = new int[nRgbData];

		for (int i = 0; i < RGB_L; i++) {
			if (leftToRight) {
				int a = i;
				if (a > 0xFF)
					a = 0xFF;
				int col = color | (a) << 24;
				rgb[i * 4] = col;
				rgb[i * 4 + 1] = col;
				rgb[i * 4 + 2] = col;
				rgb[i * 4 + 3] = col;
			} else {
				int a = 0xFF - i;
				if (a < 0)
					a = 0x00;
				int col = color | (a) << 24;
				rgb[i * 4] = col;
				rgb[i * 4 + 1] = col;
				rgb[i * 4 + 2] = col;
				rgb[i * 4 + 3] = col;
			}

		}

		return rgb;
	}
}
