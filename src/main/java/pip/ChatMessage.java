/*
 * Keeps chat history in static queues and renders single messages as prefixed text. toRealChannel
 * turns a negative chat type into a channel index that picks the prefix, colour pair and message
 * list. addMsg sends news to a separate FIFO read by getNextSysMsg. Every other message goes to a
 * capped FIFO that allocateScrollingMsg drains, and to the front of its per-list history, and
 * raises that list's new-message counter. cycle counts the counters down, while msgFilter,
 * setShowMode and resetNewMsgState clear them.
 */
package pip;

import java.util.Vector;

public class ChatMessage {

    public static final short NET_CHAT_REFRESH_DELAY = 3000;// 系統訊息3秒
    public static final short NET_CHAT_REFRESH_DELAY_WITH_FOLLOWINGS = 1000;
    public static final short NET_CHAT_REFRESH_DELAY_LINE = 600;
    public static final byte NET_CHAT_TYPE_WORLD = -1;
    public static final byte NET_CHAT_TYPE_STAGE = -2;
    public static final byte NET_CHAT_TYPE_GUILD = -3;
    public static final byte NET_CHAT_TYPE_UNION = -4;
    public static final byte NET_CHAT_TYPE_TEAM = -5;
    public static final byte NET_CHAT_TYPE_SYSTEM = -7;
    public static final byte NET_CHAT_TYPE_PRIVATE = -8;
    public static final byte NET_CHAT_TYPE_NEWS = -9;
    public static final byte[] CHOICE_IDX = {4, 0, 2, 1, 3};
    public static final int[][] CLRTABLE = {{0x844B00, 0xF6FF00},
        {0x4F2811, 0xD59D7C},
        {0x034700, 0x00FF12},
        {0x3D3E4D, 0xFFFFFF},
        {0x840F00, 0xFF9400},
        {0, 0},
        {0x4A0020, 0xFF0900},
        {0x55004D, 0xFF0072},
        {0xCD1415, 0xFEF994},
        {0x844B00, 0xF6FF00}};
    public static final String[] NET_CHAT_NAME = {
        "[世] ",
        "[区] ",
        "[帮] ",
        "[门] ",
        "[队] ",
        "[]",
        "[系] ",
        "[密] ",
        "",
        "[情] "
    };
    public static final int GENERAL_LIST = 0; // 世界
    public static final int PRIVATE_LIST = 1; // 私聊
    public static final int PARTY_LIST = 2; // 组队
    public static final int GUILD_LIST = 3; // 帮会
    public static final int SYSTEM_LIST = 4; // 系统公告
    public static final int SHOWMODE_SHOW = 0;//显示模式
    public static final int SHOWMODE_HIDE = 1;
    public static final int SHOWMODE_EDIT = 2;
    public static ChatMessage currSysNews;
    public static final int MSGLIST_MAX = 30;
    private static int msgShowMode = SHOWMODE_SHOW;
    public static Vector[] msgList = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    /**
     * Per-list new-message counters: 16 when a message arrives, lowered by cycle but never below
     * 1, and 0 once read or reset.
     */
    public static int[] channelHasNewMsg = new int[msgList.length];
    /**
     * Messages already wrapped into lines by allocateScrollingMsg; clear leaves this list
     * untouched.
     */
    public static Vector scrollingMsgList = new Vector();
    /**
     * Oldest-first queue of non-news messages waiting to scroll, capped at MSGLIST_MAX by dropping
     * its head.
     */
    public static Vector genMsgChannel = new Vector();
    public static Vector newsMsgChannel = new Vector();
    public String sourceName;
    public String targetName;
    public int sourcePlayer;
    public byte sourceUnionId;
    public byte sourceVipLevel;
    public int vipX; //for display Vip icon
    public int targetPlayer;
    public int msgType;
    public static final byte TYPE_MSG = 0;
    public static final byte TYPE_DRAW = 1;
    public int msgShowLine = 0;
    public byte type = TYPE_MSG;
    public String msg;
    public String[] msgDraw;
    private Vector keyWord;

    public Vector getKeyWord() {
        return keyWord;
    }

    public void addKeyWord(Vector kw) {
        keyWord = kw;
    }

    public static void addNews(String news) {
        ChatMessage msg = new ChatMessage(NET_CHAT_TYPE_NEWS, news);
        addMsg(msg);
    }

    public static void addMsg(ChatMessage msg) {
        // News is queued only for getNextSysMsg and does not touch any message list or counter.
        if (msg.msgType == toRealChannel(NET_CHAT_TYPE_NEWS)) {
            newsMsgChannel.addElement(msg);
        } else {
            genMsgChannel.addElement(msg);
            if (genMsgChannel.size() > MSGLIST_MAX) {
                genMsgChannel.removeElementAt(0);
            }


            Vector msgs = msgFilter(msg.msgType, false);
            // Each per-list history is newest first, so the overflow dropped is the last, oldest
            // element.
            msgs.insertElementAt(msg, 0);
            if (msgs.size() > MSGLIST_MAX) {
                msgs.removeElementAt(msgs.size() - 1);
            }

            setNewMsg(msg.msgType, true);
        }
    }

    public static void clear() {
        for (int i = msgList.length; i-- > 0;) {
            msgList[i].setSize(0);
        }

        genMsgChannel.setSize(0);
        newsMsgChannel.setSize(0);
    }

    public static void resetNewMsgState() {
        for (int i = channelHasNewMsg.length; i-- > 0;) {
            channelHasNewMsg[i] = 0;
        }
    }

    public static void cycle() {
        for (int i = channelHasNewMsg.length; i-- > 0;) {
            // Stopping at 1 keeps an unread flag set after the countdown; e.g. 16 reaches 1 after
            // 15 calls and stays there.
            if (channelHasNewMsg[i] > 1) {
                channelHasNewMsg[i]--;
            }
        }
   }

    public static void setNewMsg(int channel, boolean newMsg) {
        // Already-converted channels such as msgType are nonnegative and pass through unchanged;
        // e.g. -5 (team) becomes 4 and maps to PARTY_LIST.
        if (channel < 0) {
            channel = toRealChannel(channel);
        }
        
         channelHasNewMsg[typeToChannelIndex(channel)] = newMsg ? 16 : 0;

    }

    public static int hasNewChannelMsg(int channel) {
        return (channel >= 0 && channel < channelHasNewMsg.length) ? channelHasNewMsg[channel] : 0;
    }

    // maps a real channel (see toRealChannel) to its message list index
    public static int typeToChannelIndex(int type) {
        // Unlisted channels, such as world 0, stage 1, union 3 and news 8, fall back to
        // GENERAL_LIST.
        int idx = 0;
        switch (type) {
            case 7:
                idx = PRIVATE_LIST;
                break;
            case 4:
                idx = PARTY_LIST;
                break;
            case 2:
                idx = GUILD_LIST;
                break;
            case 6:
                idx = SYSTEM_LIST;
                break;
            default:
                break;
        }
        return idx;
    }

    public static Vector msgFilter(int channel, boolean readState) {
        int idx = typeToChannelIndex(channel);
        // Passing readState true marks that list as read by zeroing its counter.
        if (readState) {
            channelHasNewMsg[idx] = 0;
        }

        return msgList[idx];
    }

    public static int getShowMode() {
        return msgShowMode;
    }

    public static void setShowMode(int showMode) {
        msgShowMode = showMode;
        if (msgShowMode == SHOWMODE_HIDE) {
            resetNewMsgState();
        }
    }

    /**
     * A nonnegative type is read as a target player id and makes the message private; a negative
     * type is a chat type constant.
     */
    public ChatMessage(int type, String msg) {

        if (type >= 0) {
            targetPlayer = type;
            msgType = toRealChannel(NET_CHAT_TYPE_PRIVATE);
        } else {
            msgType = toRealChannel(type);
        }

        this.msg = msg;
    }

    public static int toRealChannel(int channel) {
        // Maps -1 to 0, -2 to 1 and so on, e.g. -8 gives 7; applied to 7 it returns -8 again.
        return (channel * -1) - 1;
    }

    public static boolean allocateScrollingMsg(int width) {
        boolean hasNewMsg = false;

        // Moves only the oldest queued message per call, wrapping it to the given width before it
        // joins the scrolling list.
        if (genMsgChannel.size() > 0) {
            ChatMessage newLine = (ChatMessage) genMsgChannel.elementAt(0);
            genMsgChannel.removeElementAt(0);

            newLine.toDrawType(width);
            scrollingMsgList.addElement(newLine);

            hasNewMsg = true;
        }

        return hasNewMsg;
    }

    public static ChatMessage getNextSysMsg() {
        if (newsMsgChannel.size() == 0) {
            return null;
        }
        ChatMessage next = (ChatMessage) newsMsgChannel.elementAt(0);
        newsMsgChannel.removeElementAt(0);
        return next;
    }

    public int getChannelChoice() {
        // Channel indices 5 and above, such as system and private, fall back to 0.
        return msgType >= CHOICE_IDX.length ? 0 : CHOICE_IDX[msgType];
    }

    public void setSource(int source, String name, byte unionId) {
         setSource(source, name, unionId, (byte) -1);
    }
    
     public void setSource(int source, String name, byte unionId, byte vipLvl) {
        sourcePlayer = source;
        sourceName = name;
        sourceUnionId = unionId;
        sourceVipLevel = vipLvl;
    }
    
    public void setTarget(String target) {
        targetName = target;
    }

    public String getMsg() {
        return msg;
    }

    public int getHeight(int w) {
        String[] strs = StaticUtils.splitString(this.toString(), w, GameState.font);
        // Measures with GameState.font at full width, while toDrawType wraps with smFont at w - 2,
        // so the line count can differ from msgDraw's.
        return strs.length * GameState.LINE_HEIGHT;

    }

    public void toDrawType(int w) {
        // This first call is needed: for a negative sourcePlayer it rewrites msgType to the system
        // channel, so the second call builds the text with the system prefix.
        toString();
        msgDraw = StaticUtils.splitString(this.toString(), w - 2, GameState.smFont);
    }

    public String[] getMsgs() {
        return msgDraw;
    }

    public int[] getClr() {
        return CLRTABLE[msgType];
    }

    public static boolean hasNewMessage() {
        return genMsgChannel.size() != 0;
    }


    @Override
    public String toString() {
        if (type == TYPE_MSG) {
            String showStr = NET_CHAT_NAME[msgType];
            if (sourcePlayer < 0) {
                // The prefix was already taken from the old msgType, so only a later call shows
                // the system prefix; this also changes the colours getClr returns.
                msgType = toRealChannel(NET_CHAT_TYPE_SYSTEM);
                // Any sender other than the literal name compared here is appended after the
                // prefix.
                if (!sourceName.equals("系统")) {
                    showStr += sourceName;
                }
            } else if (msgType == toRealChannel(NET_CHAT_TYPE_PRIVATE)) {
                // The local player's own private messages name the target; incoming ones name the
                // sender.
                if (sourcePlayer == World.player.playerID) {
                    showStr += "你对" + targetName + "说";
                } else {
                    if (sourceVipLevel > 0) {
                        // vipX records the pixel width of the prefix and two spaces are inserted
                        // after it, where the VIP icon is drawn.
                        vipX = GameState.font.stringWidth(showStr);
                        showStr += "  " + sourceName;
                    } else {
                        showStr += sourceName;
                    }

                    if (!sourceName.equals("系统")) {
                        showStr += "对你说";
                    }
                }
            } else {
                if (sourceVipLevel > 0) {
                    vipX = GameState.font.stringWidth(showStr);
                    showStr += "  " + sourceName + (targetName == null ? "" : targetName);
                } else {
                    showStr += sourceName + (targetName == null ? "" : targetName);
                }
            }

            return showStr + "：" + msg;
        } else {
            return "";
        }
    }
}
