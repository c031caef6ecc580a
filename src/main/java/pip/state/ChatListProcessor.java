/*
 * Shows the chat log as a tabbed list: draw paints the channel tabs and the messages of the chosen
 * tab, and registers touch buttons that cycle reads back on the next frame. Keys and presses move
 * the selection or switch tabs, and confirm builds a context menu for the selected message's
 * player. Draw records the selected message in currMsg, and fire and handleMenuCommand act on it
 * later. The chosen tab index is static, so it is kept across instances, while scroll and
 * selection belong to each instance.
 */
package pip.state;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.ChatMessage;
import pip.GameState;
import pip.StaticUtils;
import pip.World;
import pip.ui.GlobalVar;
import pip.ui.Menu;
import pip.ui.VMUIManager;

public class ChatListProcessor {
	private static final String CHATMENU_PRIVATE 		= "悄悄话";
	private static final String CHATMENU_CHANNELCHAT 	= "频道发言";
	private static final String CHATMENU_ADDFRIEND 		= "加为好友";
	private static final String CHATMENU_ADDBLACK 		= "屏蔽此人";
	private static final String CHATMENU_INVITETONG		= "邀请入帮";
	private static final String CHATMENU_SEE						= "观察";
	private static final String CHATMENU_INVITETEAM	= "邀请入队";
	private static final String CHATMENU_WATCHKEYWORD = "查看关键字信息";
	private static final String CHATMENU_CLOSECHANNEL = "关闭此频道";
	public static final int CHAT_CHANNEL_ALL = 0;
	public static final int CHAT_CHANNEL_PRIVATE = 1;
	public static final int CHAT_CHANNEL_TEAM = 2;
	public static final int CHAT_CHANNEL_UNION = 3;
	public static final int CHAT_CHANNEL_BANG = 4;
	public static final int CHAT_CHANNEL_SYSTEM = 5;

	public static final String[] CHAT_CHANNEL = { "综", "私", "队", "帮", "系"};
	/**
	 * Tab i is passed to ChatMessage as CHANNEL_IDX[i], so both arrays must stay the same length
	 * and order as CHAT_CHANNEL.
	 */
	public static final int[] CHANNEL_IDX={0, -8,-5,-3, -7};
	
	public static int channelSelect = 0;
 	private Menu menu;
 	/**
 	 * Set by draw to the message at _selectIndex, and reset to null whenever the tab changes,
 	 * until the next frame.
 	 */
 	public ChatMessage	currMsg = null;
 	/**
 	 * Used as the menu title and as the recipient of a private message; fire fills it in before
 	 * any menu command can run.
 	 */
 	String targetPlayerName = "菜单";
 	/**
 	 * Chat channel chosen by fire for the channel-chat menu item and read by handleMenuCommand.
 	 */
 	int toChannel = 0;
 	int topLimit = World.viewHeight - World.hw_map_uiImg.getHeight(36);
 	int keyNum = 0;
 	
 	public int _scroll;
 	public int _selectIndex;
 	
	/**
	 * ownerState opens the send-chat form and is stored in World.lastGameState so input can return
	 * to it.
	 */
	public ChatListProcessor(GameState ownerState){
 		this.ownerState = ownerState;
 	}
	private GameState ownerState;
 
	/**
	 * The first tab's value 0 clears the new-message flags of both -1 and -2; any other value
	 * clears only its own flag.
	 */
	private static void clearNewMsgState(int channel) {
		switch(channel) {
		case CHAT_CHANNEL_ALL:
			ChatMessage.setNewMsg(-1, false);
			ChatMessage.setNewMsg(-2, false);
			break;
		default:
			ChatMessage.setNewMsg(channel, false);
			break;
		}
	}
	
	public void draw(Graphics g) {
		StaticUtils.drawSkillNameBG(g, 0, 0, World.viewWidth, 11, false, "");
		g.setColor(0);
		g.drawString("查看消息", (World.viewWidth - GameState.font.stringWidth("查看消息")) / 2, (World.hw_map_uiImg.getHeight(2) - GameState.CHAR_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT);
		g.fillRect(0, World.hw_map_uiImg.getHeight(2), World.viewWidth, World.viewHeight - World.hw_map_uiImg.getHeight(2));
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		
		g.setClip(0, 0, World.viewWidth, World.viewHeight);
		
		int x = 0 + 5, y = 0 + GameState.TITLE_HEIGHT - 3, w;
		w = (World.viewWidth - 2) / CHAT_CHANNEL.length - 2;
		int csX=1,csY=y;

		// When the selected tab would end past the right edge, offset is negative and every tab
		// shifts left by that many pixels so the selected one stays visible.
		int offset = World.viewWidth -(channelSelect+1) * w - 7;
		if (offset <0)
			csX += offset;
		
		clearNewMsgState(CHANNEL_IDX[channelSelect]);
		
		//切换频道
		int boardH = World.hw_map_uiImg.getHeight(72);
		int i;
		for (i = 0; i < CHAT_CHANNEL.length; i++) {
			// Tabs are checked with their plain index i here, not the CHANNEL_IDX value. The blink
			// swaps drawing styles every 5 ticks.
			if (i != channelSelect && ChatMessage.hasNewChannelMsg(i) > 0) {
				// blink the tab of a channel with new messages
				if (World.tick / 5 % 2 == 0) {
					StaticUtils.drawSimpleBoard(g, csX + (w + 2) * i, csY, w, false, 0xffffff);
				} else {
					StaticUtils.drawSimpleBoard(g, csX + (w + 2) * i, csY, w, i == channelSelect);
				}
			} else {
				StaticUtils.drawSimpleBoard(g, csX + (w + 2) * i, csY, w, i == channelSelect);
			}
			g.setColor(0);
			if (i == channelSelect) {
				World.draw3DString(g, CHAT_CHANNEL[i], (w + 2) * i + csX
					+ w / 2 - GameState.CHAR_WIDTH / 2,
					csY + (boardH - GameState.CHAR_HEIGHT) / 2,
					Graphics.TOP | Graphics.LEFT, 0xfdea7e);
			} else {
				g.drawString(CHAT_CHANNEL[i], (w + 2) * i + csX
						+ w / 2 - GameState.CHAR_WIDTH / 2,
						(boardH - GameState.CHAR_HEIGHT) / 2 +  csY,
						Graphics.TOP | Graphics.LEFT);
			}
			// Tab buttons use ids 1000 + i, which cycle turns back into a tab index.
			StaticUtils.addButton(1000 + i, (w + 2) * i + csX, csY, w, World.hw_map_uiImg.getHeight(72));
		}

		y += World.hw_map_uiImg.getHeight(2) + 5;

		// draw information
		int bh, bky = y;
		Vector v = ChatMessage.msgFilter(ChatMessage
				.toRealChannel(CHANNEL_IDX[channelSelect]), true);
		int msgSize = v.size();
		// Clamps a selection that the down key or a shorter list pushed past the end; an empty
		// list leaves it unchanged.
		if(_selectIndex >= msgSize && msgSize > 0)
			_selectIndex = msgSize - 1;
		
		boolean drawDownArrow = false;
		g.setClip(0,bky, World.viewWidth, World.viewHeight - World.hw_map_uiImg.getHeight(36)-y);
		
		int topLimit = World.viewHeight - World.hw_map_uiImg.getHeight(36);
		// Messages are drawn from _scroll downward, each wrapped to the view width less 20 pixels,
		// until a line would start at or below topLimit.
		for(i=_scroll;i<msgSize;i++){
			ChatMessage msg = ((ChatMessage) v.elementAt(i));
			String []s = StaticUtils.splitString(msg.toString(),World.viewWidth-10-10,GameState.font);
			
			// draw border
			if (_selectIndex == i) {
				currMsg = msg;
				g.setColor(0x888888);
				g.drawRect(x , y, World.viewWidth - 10, GameState.LINE_HEIGHT * s.length);
			}
		
			// draw colour string
			g.setColor(msg.getClr()[1]);

			// 超过限制就不需要画了
				int drawLine=0;
				int upY=y;
				int j;
				for (j = 0; y<topLimit && j < s.length; j++) {
					g.drawString(s[j], 9, (GameState.LINE_HEIGHT - GameState.CHAR_HEIGHT)/2+y, Graphics.TOP | Graphics.LEFT);
					y += GameState.LINE_HEIGHT;
					drawLine++;
				}
				
				// The message's touch area is cut off at topLimit. For example, with LINE_HEIGHT
				// 14, upY 190, two lines drawn and topLimit 200, bh goes from 28 to 10.
				bh = drawLine*GameState.LINE_HEIGHT;
				if (upY + bh > topLimit)
					bh = topLimit - upY;
				StaticUtils.addButton(3000 + i, x, upY, World.viewWidth-10, bh);
				
				// An overflowing message shows the down arrow. If the selection is on or past it,
				// _scroll moves down by one, so the list scrolls one message per frame until the
				// selection fits.
				if(y <= topLimit){
					continue;
				}else{
					drawDownArrow = true;
					if(_selectIndex >= i)
						_scroll++;
					break;
				}
		}

		g.setClip(0, 0, World.viewWidth, World.viewHeight);
		
		int bw = World.hw_map_uiImg.getWidth(65);
		bh = World.hw_map_uiImg.getHeight(65);
		int ax, ay;
        // The up arrow appears only when earlier messages are scrolled out of view; it is button
        // id 0, and the down arrow is id 1.
        if (_scroll != 0) {
			ax = World.viewWidth / 2 + x - bw / 2;
			ay = bky - bh - 1;
			World.hw_map_uiImg.drawFrame(g, 65, ax, ay, Graphics.TOP | Graphics.LEFT);
			StaticUtils.addButton(0, ax - 4, ay - 4, bw + 8, bh + 8);
        }

        if (drawDownArrow) {
			ax = World.viewWidth / 2 + x - bw / 2;
			ay = World.viewHeight - bh - 6;
			World.hw_map_uiImg.drawFrame(g, 64, ax, ay, Graphics.TOP | Graphics.LEFT);
			StaticUtils.addButton(1, ax - 4, ay - 4, bw + 8, bh + 8);
        }
		
		StaticUtils.drawBottomSign(g, true, true);

		if (menu != null)
			menu.draw(g);
		
		// Restores the clip saved at the start so later drawing is not limited to this view.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Returns null unless the first '|' is at a position above 0 and the first '%' comes right
	 * after it. Otherwise the text after '%' is split on '&', and each part is split on '*' into
	 * one String[]. For example, "ab|%1*2&3*4" gives {"1","2"} and {"3","4"}.
	 */
	public static Vector getKeyArray(String msg){
		//|%<<行>*<首字>*<字>>&<<行>*<首字>*<字>
		int barIndex = msg.indexOf('|');
		int percentIndex = msg.indexOf('%');
		Vector keyArray = new Vector();
		if(barIndex > 0 && percentIndex > 0 && percentIndex -1 == barIndex){
			String temp[] = StaticUtils.splitString(msg.substring(percentIndex + 1, msg
					.length()), '&');
			for (int i = 0; i < temp.length; i++) {
				String[] temps=StaticUtils.splitString(temp[i], '*');
				keyArray.addElement(temps);
			}
		}else{
			keyArray = null;
		}
		return keyArray;
	}
	
	public void cycle() {
		// The chosen item's text is read before the menu is dropped, and the command runs only
		// after menu is null.
		if (menu != null) {
			menu.cycle();
			if (menu.isClosed()) {
				String cmd = null;
				if (menu.menuSelected) {
					cmd = (String) menu.items[menu.getFocusIndex()];
				}
				menu = null;
				if (cmd != null) {
					handleMenuCommand(cmd);
				}
			}
		}
		// Buttons were registered by the previous draw. Dragging over a message only moves the
		// selection, while pressing it also sets a bit in World.keyFlag.
		int button = StaticUtils.getDragOverButton();
		if(button >= 3000 && button < 4000)
			_selectIndex = button - 3000;
		button = StaticUtils.getPressedButton();
		if (button >= 3000 && button < 4000) {
			_selectIndex = button - 3000;
			World.keyFlag |= 0x40000L;
		} else if (button >= 1000 && button < 2000) {
			// Pressing a tab restarts its list at the top, as the left and right keys do.
			channelSelect = button - 1000;
			_selectIndex = 0;
			_scroll = 0;
			currMsg = null;
		}
		// key handler
		if (World.isKeyPressed(1,true)) {
			_selectIndex++;
		} else if (World.isKeyPressed(2, true)) {
			leftPressed();
		} else if (World.isKeyPressed(3, true)) {
			rightPressed();
		} else if (World.isKeyPressed(0, true)) {
			upPressed();
		} else if (World.isKeyPressed(4, true)
				|| World.isKeyPressed(9, true)) {
				fire();
		} else if (World.isKeyPressed(10, true)) {
			back();
		}else if (World.isKeyPressed(11, true)) {
			num0Pressed();
		}else if (World.isKeyPressed(22, true)) {
			starPressed();
		}
	}

	public boolean leftPressed() {
		// Wraps from the first tab to the last; the new tab's list starts at its top.
		channelSelect--;
		_selectIndex = 0;
		_scroll = 0;
		currMsg = null;
		if (channelSelect < 0)
			channelSelect = CHAT_CHANNEL.length - 1;
		return true;
	}

	public boolean num0Pressed(){
		// The chat_input_doing guard stops a second form opening while one is already in progress.
		if(!World.chat_input_doing) {
			World.lastGameState = ownerState;
			ownerState.showSendChatForm(false);
			World.chat_input_doing = true;
		}
		return true;
	}
	
	public boolean rightPressed() {
		// Wraps from the last tab to the first; the new tab's list starts at its top.
		channelSelect++;
		_selectIndex = 0;
		_scroll = 0;
		currMsg = null;
		if (channelSelect >= CHAT_CHANNEL.length)
			channelSelect = 0;
		return true;
	}

	/**
	 * Leaves the chat view with the show mode reset to 0; starPressed does the same.
	 */
	public boolean back() {
		// back
		World.clearMenuCounter();
		ChatMessage.setShowMode(0);
		World.setGameState(null);

		return true;
	}
	public boolean starPressed() {
		// star pressed
		World.clearMenuCounter();
		ChatMessage.setShowMode(0);
		World.setGameState(null);

		return true;
	}
	
	public boolean upPressed() {
		if(_selectIndex > 0)
			_selectIndex--;
		// Pulls the scroll back so the selected message is the first one drawn when it moves above
		// the visible top.
		if(_selectIndex < _scroll && _selectIndex >= 0)
			_scroll = _selectIndex;
		return true;
	}

	/* 玩家对话菜单：悄悄话、好友、黑名单 */
	public void handleMenuCommand(String cmd) {
		// Private chat goes to targetPlayerName as set by fire; channel chat goes to the toChannel
		// value chosen there.
		if (cmd.equals(CHATMENU_PRIVATE)) {
			World.lastGameState = ownerState;
			ownerState.showSendChatForm(true, targetPlayerName);
			World.chat_input_doing = true;
		} else if (cmd.equals(CHATMENU_CHANNELCHAT)) {
			World.lastGameState = ownerState;
			World.net_chat_current_channel = toChannel;
			ownerState.showSendChatForm(false);
			World.chat_input_doing = true;			
			
		} else if (cmd.equals(CHATMENU_ADDFRIEND)) {
			Object objs[] = new Object[3];
			objs[0] = new Byte((byte) 1); // 1 - 加为好友
			objs[1] = targetPlayerName; // 玩家名
			objs[2] = new Byte((byte) 1);
			World.sendRequest((short) 87, objs, false, false);
			ChatMessage.addNews("添加好友请求已发出");
		} else if (cmd.equals(CHATMENU_ADDBLACK)) {
			Object objs[] = new Object[3];
			objs[0] = new Byte((byte) 2); // 2 - 屏蔽
			objs[1] = targetPlayerName; // 玩家名
			objs[2] = new Byte((byte) 1);
			World.sendRequest((short) 87, objs, false, false);
			ChatMessage.addNews("屏蔽玩家请求已发出");
		} else if (cmd.equals(CHATMENU_INVITETONG)) {
			Object objs[] = new Object[2];
			objs[0] = targetPlayerName; // 玩家名
			objs[1] = new Byte((byte) 4); 
			World.sendRequest((short) 132, objs, false, false);
			ChatMessage.addNews("邀请玩家入帮请求已发出");
		} else if (cmd.equals(CHATMENU_SEE)){
			// Uses the same rule as fire: the message's source player, or its target player if the
			// source is the local player or negative. currMsg is non-null here because fire offers
			// this item only for a selected message.
			int target=this.currMsg.sourcePlayer;
			if (target==World.player.playerID || target<0)
				target=this.currMsg.targetPlayer;
			GlobalVar.setGlobalValue("ui_parameter", String.valueOf(target));
			VMUIManager.loadUI("ui_viewequip", true);
		}else if(cmd.equals(CHATMENU_INVITETEAM)){
			int target=this.currMsg.sourcePlayer;
			if (target==World.player.playerID || target<0)
				target=this.currMsg.targetPlayer;

			World.sendRequest((short) 40, new Object[] { new Integer(World.teamId), new Integer(0),"", new Integer(target) }, false, false);
			ChatMessage.addNews("邀请请求已发出");
		}
	}
	
	public void fire(){
		Vector vec=new Vector();
		// Picks the other party of the selected message, then offers player actions only if that
		// player has a positive id that differs from the local player's. Friend and block options
		// are left out when the player is already in the matching list.
		targetPlayerName = null;
		if(currMsg != null){
			int targetPlayer=currMsg.sourcePlayer;
			targetPlayerName =currMsg.sourceName;
			
			if (targetPlayer==World.player.playerID || targetPlayer<0){
				targetPlayer=currMsg.targetPlayer;
				targetPlayerName = currMsg.targetName;
			}
			
			if (targetPlayer!=World.player.playerID && targetPlayer>0) {
				vec.addElement(CHATMENU_PRIVATE);
				if (World.netFriends.get(new Integer(targetPlayer))==null)
					vec.addElement(CHATMENU_ADDFRIEND);
				if (World.blackList.get(new Integer(targetPlayer))==null)
					vec.addElement(CHATMENU_ADDBLACK);
				
				vec.addElement(CHATMENU_SEE);

				if (World.player.pd.tongDuty >= 2)
					vec.addElement(CHATMENU_INVITETONG);

				if (World.teamMode && World.teamLeader)
					vec.addElement(CHATMENU_INVITETEAM);
			}
		}
		
		
		// Channel chat is offered by tab: the value 0 uses the message's own channel choice, or 0
		// when none is selected. The tabs with values -3 and -5 are offered only when a gang name
		// or team mode is present, and set toChannel to 2 or 3.
		switch (CHANNEL_IDX[channelSelect]) {
		case 0:
			vec.addElement(CHATMENU_CHANNELCHAT);
			if(currMsg!=null)
				toChannel = currMsg.getChannelChoice();
			else
				toChannel =  0;
			break;
		case -3:
			if (!World.player.pd.tongName.equals("")) {
				vec.addElement(CHATMENU_CHANNELCHAT);
				toChannel = 2;
			}
			break;
		case -5:
			if (World.teamMode) {
				vec.addElement(CHATMENU_CHANNELCHAT);
				toChannel = 3;
			}
			break;
		default:
			break;
				
		}
		
		if (targetPlayerName==null)
			targetPlayerName = "菜单";
		
		
		String[] chatMenu = new String[vec.size()];
		vec.copyInto(chatMenu);
		// No menu opens when no item applies. Clearing key states stops the confirm press that
		// opened the menu from acting on it at once.
		if (chatMenu.length > 0) {
			menu = new Menu(targetPlayerName, chatMenu, null, -1,
					-1, 0, (byte) 1,
						   (byte) 1, 1, true, 0, 0);
			World.clearKeyStates();
		}
	}
	
}
