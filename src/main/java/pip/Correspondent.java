/*
 * Gives other code integer-coded access to static state held in World, World.player, GameState and
 * GameEvent, and to a few of their operations. A caller passes a command constant to cor_Int_Get
 * or cor_Int_Set, which switch on it and route to a typed getter or setter; booleans cross this
 * boundary as 1 or 0, and byte and short fields are cast down from int. cor_exc_Fuction and
 * cor_excbyparm_Fuction run World, player or GameEvent operations, the latter unpacking Integer
 * and String arguments from an Object array. cor_TopEvent_GetFuction reads attributes of the
 * GameEvent at index 0 of GameEvent.events. A command value is unique only within the method that
 * switches on it.
 */
package pip;

import javax.microedition.lcdui.Image;

public class Correspondent {

	/**
	 * Each GET code has the same value as its SET partner, so one number names one field in both
	 * cor_Int_Get and cor_Int_Set; the two names only make the call site read as a read or a
	 * write.
	 */
	final static public int GETWORLD_RESOURCEGAME = 1;
	
	final public static int SETWORLD_RESOURCEGAME = 1;
	
	final static public int GETWORLD_HADSHOWTASKLIST = 2;
	
	final public static int SETWORLD_HADSHOWTASKLIST = 2;
	
	final static public int GETWORLD_PLAYER_LEAVEPARTY = 3;
	
	final public static int SETWORLD_PLAYER_LEAVEPARTY = 3;
	
	final static public int GETWORLD_DOORINDEX = 4;
	
	final public static int SETWORLD_DOORINDEX = 4;
	
	final static public int GETWORLD_VIEWX = 5;
	
	final public static int SETWORLD_VIEWX = 5;
	
	final static public int GETWORLD_VIEWY = 6;
	
	final public static int SETWORLD_VIEWY = 6;
	
	final static public int GETWORLD_VIEWMAXX = 7;
	
	final public static int SETWORLD_VIEWMAXX = 7;
	
	final static public int GETWORLD_VIEWMAXY = 8;
	
	final public static int SETWORLD_VIEWMAXY = 8;
	
	final static public int GETWORLD_CURRMAPID = 9;
	
	final public static int SETWORLD_CURRMAPID = 9;
	
	final static public int GETWORLD_PLAYER_RX = 10;
	
	final public static int SETWORLD_PLAYER_RX = 10;
	
	final static public int GETWORLD_PLAYER_RY = 11;
	
	final public static int SETWORLD_PLAYER_RY = 11;
	
	final static public int GETWORLD_TILEW = 12;
	
	final public static int SETWORLD_TILEW = 12;
	
	final static public int GETWORLD_TILEH = 13;
	
	final public static int SETWORLD_TILEH = 13;
	
	final static public int GETWORLD_COMMITTASKID = 14;
	
	final public static int SETWORLD_COMMITTASKID = 14;
	
	final static public int GETWORLD_LASTANSWER = 15;
	
	final public static int SETWORLD_LASTANSWER = 15;
	
	final static public int GETWORLD_QUESTIONTHREAD = 16;
	
	final public static int SETWORLD_QUESTIONTHREAD = 16;
	
	final static public int GETWORLD_TASKCHANGED = 17;
	
	final public static int SETWORLD_TASKCHANGED = 17;
	
	final static public int GETWORLD_TOUCHINGNPCID = 18;
	
	final public static int SETWORLD_TOUCHINGNPCID = 18;
	
	final static public int GETWORLD_RESOURCEINDEX = 19;
	
	final public static int SETWORLD_RESOURCEINDEX = 19;
	
	final static public int GETWORLD_RESOURCELOCKOK = 20;
	
	final public static int SETWORLD_RESOURCELOCKOK = 20;
	
	final static public int GETWORLD_TEAMID = 21;
	
	final public static int SETWORLD_TEAMID = 21;
	
	/**
	 * Codes 22 through 25 have no case in cor_Int_Get or cor_Int_Set, so those dispatchers return
	 * -1 or do nothing for them; the long and Image fields are reached only through their typed
	 * accessors further down.
	 */
	final static public int GETWORLD_ELAPSEDTIME = 22;
	
	final public static int SETWORLD_ELAPSEDTIME = 22;
	
	final static public int GETWORLD_KEYFLAGBACK = 23;
	
	final public static int SETWORLD_KEYFLAGBACK = 23;
	
	final static public int GETWORLD_KEYFLAG = 24;
	
	final public static int SETWORLD_KEYFLAG = 24;
	
	final static public int GETWORLD_BGIMG = 25;
	
	final public static int SETWORLD_BGIMG = 25;

	/**
	 * The game-state and game-event codes continue the same numbering after the World codes, so
	 * they share one switch with them without colliding.
	 */
	final static public int ISGAMESTATE_LOGOUTING = 26;

	final public static int SETGAMESTATE_LOGOUTING = 26;
	
	final static public int ISGAMESTATE_ISMAPLOADOK = 27;
	
	final public static int SETGAMESTATE_ISMAPLOADOK = 27;
	
	final static public int GETGAMEEVENT_WAITINGTASKNPC = 28;
	
	final public static int SETGAMEEVENT_WAITINGTASKNPC = 28;
	
	final static public int GETGAMEEVENT_WAITINGTASKSERIAL = 29;
	
	final public static int SETGAMEEVENT_WAITINGTASKSERIAL = 29;
	
	/**
	 * These codes are switched on only by cor_TopEvent_GetFuction. The _FUC codes here reuse 5 and
	 * 6, and the WORLD codes below reuse 1 to 6, because each group is read by a different
	 * dispatcher; moving a code into another method's switch would make it clash.
	 */
	final static public int GAMEEVENT_GETTYPE = 1;
	
	final static public int GAMEEVENT_GETSTATE = 2;
	
	final static public int GAMEEVENT_GETPRIORITY = 3;
	
	final static public int GAMEEVENT_GETBLOCKTYPE = 4;
	
	final static public int GAMEEVENT_GETSERIAL = 5;
	
	final static public int GAMEEVENT_SHOWTASKCONFIRM_FUC = 5;
	
	final static public int GAMEEVENT_GOTOMAP_FUC = 6;
	
	final static public int GAMEEVENT_GETIDATA = 6;
	
	final static public int GAMEEVENT_GETSDATA = 7;
	
	final static public int GAMEEVENT_GETODATA = 8;
	
	final static public int GAMEEVENT_GETCOLLISIONBOX = 9;
	
	final static public int GAMEEVENT_GETTEM = 10;

	final static public int GAMEEVENT_GETISSERVERUI = 11;
	
	final static public int GAMEEVENT_GETDEALFLAG = 12;
	
	
	/**
	 * Codes 1 to 6 here are split between cor_exc_Fuction (move map, reset net player, save, set
	 * current, leave team, request position) and cor_excbyparm_Fuction (add task, download task,
	 * set player state, task step); values repeat across the two.
	 */
	final static public int WORLD_MOVEMAP_FUC = 1;
	
	final static public int WORLD_ADDTASKASUNFINISH_FUC = 1;

	final static public int WORLD_RESETNETPLAYER_FUC = 2;
	
	final static public int WORLD_REQUESTDOWNLOADTASK_FUC = 2;

	final static public int WORLD_SETPLAYERSTATE_FUC = 3;
	
	final static public int WORLD_GTVMSAVE_FUC = 3;

	final static public int WORLD_SETCURRENT_FUC = 4;
	
	final static public int WORLD_GETTASKSTEP_FUC = 4;
	
	final static public int WORLD_LEAVETEAM_FUC = 5;
	
	final static public int WORLD_REQUESTSENDPOSITION_FUC = 6;

	/**
	 * Returns the field named by commond as an int: booleans become 1 or 0, byte and short values
	 * widen without change, and a code with no case falls through to -1. For example
	 * GETWORLD_TASKCHANGED (17) returns 1 when World.taskChanged is true.
	 */
	static public int cor_Int_Get(int commond){
		switch(commond){
		case GETWORLD_RESOURCEGAME:
			return getWorld_resourceGame() ? 1 : 0;
		case GETWORLD_HADSHOWTASKLIST:
			return getWorld_hadShowTaskList() ? 1 : 0;
		case GETWORLD_PLAYER_LEAVEPARTY:
			return getWorld_player_leaveParty() ? 1 : 0;
		case GETWORLD_DOORINDEX:
			return getWorld_doorIndex();
		case GETWORLD_VIEWX:
			return getWorld_viewX();
		case GETWORLD_VIEWY:
			return getWorld_viewY();
		case GETWORLD_VIEWMAXX:
			return getWorld_viewMaxX();
		case GETWORLD_VIEWMAXY:
			return getWorld_viewMaxY();
		case GETWORLD_CURRMAPID:
			return getWorld_currMapId();
		case GETWORLD_PLAYER_RX:
			return getWorld_player_rx();
		case GETWORLD_PLAYER_RY:
			return getWorld_player_ry();
		case GETWORLD_TILEW:
			return getWorld_tileW();
		case GETWORLD_TILEH:
			return getWorld_tileH();
		case GETWORLD_COMMITTASKID:
			return getWorld_commitTaskId();
		case GETWORLD_LASTANSWER:
			return getWorld_lastAnswer();
		case GETWORLD_QUESTIONTHREAD:
			return getWorld_questionThread();
		case GETWORLD_TASKCHANGED:
			return getWorld_taskChanged() ? 1 : 0;
		case GETWORLD_TOUCHINGNPCID:
			return getWorld_touchingNpcId();
		case GETWORLD_RESOURCEINDEX:
			return getWorld_resourceIndex();
		case GETWORLD_RESOURCELOCKOK:
			return getWorld_resourceLockOk() ? 1 : 0;
		case GETWORLD_TEAMID:
			return getWorld_teamId();
		case ISGAMESTATE_LOGOUTING:
			return isGameState_logouting() ? 1 : 0;
		case ISGAMESTATE_ISMAPLOADOK:
			return isGameState_isMapLoadOk() ? 1 : 0;
		case GETGAMEEVENT_WAITINGTASKNPC:
			return getGameEvent_waitingTaskNPC();
		case GETGAMEEVENT_WAITINGTASKSERIAL:
			return getGameEvent_waitingTaskSerial();
		
		}
		return -1;
		
	}
	
	/**
	 * Writes parm into the field named by commond; a code with no case is ignored. Booleans are
	 * true only when parm is exactly 1, so 2 or -1 store false. Byte and short fields keep only
	 * the low bits: parm 300 stores door index 44, and parm 40000 stores view X -25536.
	 */
	static public void cor_Int_Set(int commond, int parm){
		switch(commond){
		case SETWORLD_RESOURCEGAME:
			setWorld_resourceGame(parm == 1 ? true : false);
			break;
		case SETWORLD_HADSHOWTASKLIST:
			setWorld_hadShowTaskList(parm == 1 ? true : false);
			break;
		case SETWORLD_PLAYER_LEAVEPARTY:
			setWorld_player_leaveParty(parm == 1 ? true : false);
			break;
		case SETWORLD_DOORINDEX:
			setWorld_doorIndex((byte)parm);
			break;
		case SETWORLD_VIEWX:
			setWorld_viewX((short)parm);
			break;
		case SETWORLD_VIEWY:
			setWorld_viewY((short)parm);
			break;
		case SETWORLD_VIEWMAXX:
			setWorld_viewMaxX((short)parm);
			break;
		case SETWORLD_VIEWMAXY:
			setWorld_viewMaxY((short)parm);
			break;
		case SETWORLD_CURRMAPID:
			setWorld_currMapId((short)parm);
			break;
		case SETWORLD_PLAYER_RX:
			setWorld_player_rx(parm);
			break;
		case SETWORLD_PLAYER_RY:
			setWorld_player_ry(parm);
			break;
		case SETWORLD_TILEW:
			setWorld_tileW(parm);
			break;
		case SETWORLD_TILEH:
			setWorld_tileH(parm);
			break;
		case SETWORLD_COMMITTASKID:
			setWorld_commitTaskId(parm);
			break;
		case SETWORLD_LASTANSWER:
			setWorld_lastAnswer(parm);
			break;
		case SETWORLD_QUESTIONTHREAD:
			setWorld_questionThread(parm);
			break;
		case SETWORLD_TASKCHANGED:
			setWorld_taskChanged(parm == 1 ? true : false);
			break;
		case SETWORLD_TOUCHINGNPCID:
			setWorld_touchingNpcId(parm);
			break;
		case SETWORLD_RESOURCEINDEX:
			setWorld_resourceIndex(parm);
			break;
		case SETWORLD_RESOURCELOCKOK:
			setWorld_resourceLockOk(parm == 1 ? true : false);
			break;
		case SETWORLD_TEAMID:
			setWorld_teamId(parm);
			break;
		case SETGAMESTATE_LOGOUTING:
			setGameState_logouting(parm == 1 ? true : false);
			break;
		case SETGAMESTATE_ISMAPLOADOK:
			setGameState_isMapLoadOk(parm == 1 ? true : false);
			break;
		case SETGAMEEVENT_WAITINGTASKNPC:
			setGameEvent_waitingTaskNPC(parm);
			break;
		case SETGAMEEVENT_WAITINGTASKSERIAL:
			setGameEvent_waitingTaskSerial(parm);
			break;
		
		}
	}
	
	/**
	 * Each getter and setter below reads or writes one static field directly, with no checks and
	 * no other effect.
	 */
	public static boolean getWorld_resourceGame(){
		return World.resourceGame;
	}
	
	public static void setWorld_resourceGame(boolean world_resourceGame){
		World.resourceGame = world_resourceGame;
	}
	
	public static boolean getWorld_hadShowTaskList(){
		return World.hadShowTaskList;
	}
	
	public static void setWorld_hadShowTaskList(boolean world_hadShowTaskList){
		World.hadShowTaskList = world_hadShowTaskList;
	}
	
	/**
	 * The player accessors dereference World.player, so they need it to be set before use, or they
	 * throw NullPointerException.
	 */
	public static boolean getWorld_player_leaveParty(){
		return World.player.leaveParty;
	}
	
	public static void setWorld_player_leaveParty(boolean world_player_leaveParty){
		World.player.leaveParty = world_player_leaveParty;
	}
	
	/**
	 * The door index is held as a byte, so any value set through cor_Int_Set must fit -128 to 127
	 * to survive the cast.
	 */
	public static byte getWorld_doorIndex(){
		return World.doorIndex;
	}
	
	public static void setWorld_doorIndex(byte doorIndex){
		World.doorIndex = doorIndex;
	}
	
	public static short getWorld_viewX(){
		return World.viewX;
	}
	
	public static void setWorld_viewX(short world_viewX){
		World.viewX = world_viewX;
	}
	
	public static short getWorld_viewY(){
		return World.viewY;
	}
	
	public static void setWorld_viewY(short world_viewY){
		World.viewY = world_viewY;
	}
	
	public static short getWorld_viewMaxX(){
		return World.viewMaxX;
	}
	
	public static void setWorld_viewMaxX(short world_viewMaxX){
		World.viewMaxX = world_viewMaxX;
	}
	
	public static short getWorld_viewMaxY(){
		return World.viewMaxY;
	}
	
	public static void setWorld_viewMaxY(short world_viewMaxY){
		World.viewMaxY = world_viewMaxY;
	}
	
	public static short getWorld_currMapId(){
		return World.currMapId;
	}
	
	public static void setWorld_currMapId(short world_currMapId){
		World.currMapId = world_currMapId;
	}
	
	public static int getWorld_player_rx(){
		return World.player.rx;
	}
	
	public static void setWorld_player_rx(int player_rx){
		World.player.rx = player_rx;
	}
	
	public static int getWorld_player_ry(){
		return World.player.ry;
	}
	
	public static void setWorld_player_ry(int player_ry){
		World.player.ry = player_ry;
	}
	
	public static int getWorld_tileW(){
		return World.tileW;
	}
	
	public static void setWorld_tileW(int world_tileW){
		World.tileW = world_tileW;
	}
	
	public static int getWorld_tileH(){
		return World.tileH;
	}
	
	public static void setWorld_tileH(int world_tileH){
		World.tileH = world_tileH;
	}
	
	public static int getWorld_commitTaskId(){
		return World.commitTaskId;
	}
	
	public static void setWorld_commitTaskId(int world_commitTaskId){
		World.commitTaskId = world_commitTaskId;
	}
	
	public static int getWorld_lastAnswer(){
		return World.lastAnswer;
	}
	
	public static void setWorld_lastAnswer(int world_lastAnswer){
		World.lastAnswer = world_lastAnswer;
	}
	
	public static int getWorld_questionThread(){
		return World.questionThread;
	}
	
	public static void setWorld_questionThread(int world_questionThread){
		World.questionThread = world_questionThread;
	}
	
	public static boolean getWorld_taskChanged(){
		return World.taskChanged;
	}
	
	public static void setWorld_taskChanged(boolean world_taskChanged){
		World.taskChanged = world_taskChanged;
	}
	
	public static int getWorld_touchingNpcId(){
		return World.touchingNpcId;
	}
	
	public static void setWorld_touchingNpcId(int world_touchingNpcId){
		World.touchingNpcId = world_touchingNpcId;
	}
	
	public static int getWorld_resourceIndex(){
		return World.resourceIndex;
	}
	
	public static void setWorld_resourceIndex(int world_resourceIndex){
		World.resourceIndex = world_resourceIndex;
	}
	
	public static boolean getWorld_resourceLockOk(){
		return World.resourceLockOk;
	}
	
	public static void setWorld_resourceLockOk(boolean world_resourceLockOk){
		World.resourceLockOk = world_resourceLockOk;
	}
	
	public static int getWorld_teamId(){
		return World.teamId;
	}
	
	public static void setWorld_teamId(int world_teamId){
		World.teamId = world_teamId;
	}
	
	/**
	 * The elapsed-time, key-flag and background-image pairs have no integer code routed to them,
	 * so callers must use them by name.
	 */
	public static long getWorld_elapsedTime(){
		return World._elapsedTime;
	}
	
	public static void setWorld_elapsedTime(long world_elapsedTime){
		World._elapsedTime = world_elapsedTime;
	}
	
	public static long getWorld_keyFlagBack(){
		return World.keyFlagBack;
	}
	
	public static void setWorld_keyFlagBack(long world_keyFlagBack){
		World.keyFlagBack = world_keyFlagBack;
	}
	
	public static long getWorld_keyFlag(){
		return World.keyFlag;
	}
	
	public static void setWorld_keyFlag(long world_keyFlag){
		World.keyFlag = world_keyFlag;
	}
	
	public static Image getWorld_bgImg(){
		return World.bgImg;
	}
	
	public static void setWorld_bgImg(Image world_bgImg){
		World.bgImg = world_bgImg;
	}
	
	public static boolean isGameState_logouting(){
		return GameState.logouting;
	}
	
	public static void setGameState_logouting(boolean logouting){
		GameState.logouting = logouting;
	}
	
	public static boolean isGameState_isMapLoadOk(){
		return GameState.isMapLoadOk;
	}
	
	public static void setGameState_isMapLoadOk(boolean isMapLoadOk){
		GameState.isMapLoadOk = isMapLoadOk;
	}
	
	/**
	 * The waiting-task NPC and serial live in GameEvent and are exposed here as plain ints through
	 * codes 28 and 29.
	 */
	public static int getGameEvent_waitingTaskNPC(){
		return GameEvent.waitingTaskNPC;
	}
	
	public static void setGameEvent_waitingTaskNPC(int waitingTaskNPC){
		GameEvent.waitingTaskNPC = waitingTaskNPC;
	}
	
	public static int getGameEvent_waitingTaskSerial(){
		return GameEvent.waitingTaskSerial;
	}
	
	public static void setGameEvent_waitingTaskSerial(int waitingTaskSerial){
		GameEvent.waitingTaskSerial = waitingTaskSerial;
	}
	
	/**
	 * Runs a no-argument World operation chosen by commond; an unknown code does nothing. The
	 * set-current case hands World.instance to the display so it becomes the shown screen, and the
	 * leave-team case calls an instance method, so World.instance must exist.
	 */
	public static void cor_exc_Fuction(int commond){
		switch(commond){
		case WORLD_MOVEMAP_FUC:
			World.moveMap();
			break;
		case WORLD_RESETNETPLAYER_FUC:
			World.resetNetPlayer();
			break;
		case WORLD_GTVMSAVE_FUC:
			World._gtvm.save();
			break;
		case WORLD_SETCURRENT_FUC:
			World.display.setCurrent(World.instance);
			break;
		case WORLD_LEAVETEAM_FUC:
			World.instance.leaveTeam();
			break;
		case WORLD_REQUESTSENDPOSITION_FUC:
			World.requestSendPosition();
			break;
		}
	}
	
	/**
	 * Runs an operation whose arguments arrive boxed in parm, and returns its result or null.
	 * Every numeric argument must be an Integer and booleans are encoded as 1 for true, so a wrong
	 * type throws ClassCastException and a short array throws ArrayIndexOutOfBoundsException.
	 * shortValue and byteValue keep only the low bits of larger numbers.
	 */
	public static Object cor_excbyparm_Fuction(int commond, Object[] parm){
		Object value = null;
		switch(commond){
		case GAMEEVENT_SHOWTASKCONFIRM_FUC:
			GameEvent.showTaskConfirm(((Integer)parm[0]).shortValue());
			break;
		case GAMEEVENT_GOTOMAP_FUC:
			GameEvent.gotoMap(((Integer)parm[0]).shortValue(), ((Integer) parm[1]).shortValue(), ((Integer)parm[2]).shortValue(), (((Integer)parm[3]).intValue() == 1) ? true : false);
			break;
		// parm[1] must be a String here. The boolean result is returned as Integer 1 or 0 so the
		// caller gets an Object like every other case.
		case WORLD_ADDTASKASUNFINISH_FUC:
			boolean result = World.addTaskAsUnFinish((Integer)parm[0], (String)parm[1], (((Integer)parm[2]).intValue() == 1) ? true : false);
			value = result ? new Integer(1) : new Integer(0);
			break;
		case WORLD_REQUESTDOWNLOADTASK_FUC:
			value = new Integer(World.requestDownloadTask(((Integer)parm[0]).shortValue()));
			break;
		case WORLD_SETPLAYERSTATE_FUC:
			World.player.setState(((Integer)parm[0]).byteValue(), (((Integer)parm[1]).intValue() == 1) ? true : false);
			break;
		// World.taskStep is returned as it is, with no boxing or copy, so the caller receives
		// whatever object World holds.
		case WORLD_GETTASKSTEP_FUC:
			value = World.taskStep;
			break;
		}
		return value;
	}
	
	/**
	 * Reads one attribute of the event at index 0 of GameEvent.events. That element is fetched
	 * before the switch, so even an unknown code needs the list to be non-empty. The data and
	 * collision-box codes (6 to 9) and unknown codes return null. Numbers come back boxed as
	 * Integer, and the two flags as Integer 1 or 0.
	 */
	public static Object cor_TopEvent_GetFuction(int commond){
		Object value = null;
		GameEvent event = (GameEvent)GameEvent.events.elementAt(0);
		switch(commond){
		case GAMEEVENT_GETTYPE:
			value = new Integer(event.getType());
			break;
		case GAMEEVENT_GETSTATE:
			value = new Integer(event.getState());
			break;
		case GAMEEVENT_GETPRIORITY:
			value = new Integer(event.getPriority());
			break;
		case GAMEEVENT_GETBLOCKTYPE:
			value = new Integer(event.getBlockType());
			break;
		case GAMEEVENT_GETSERIAL:
			value = new Integer(event.serial);
			break;
		case GAMEEVENT_GETIDATA:
			break;
		case GAMEEVENT_GETSDATA:
			break;
		case GAMEEVENT_GETODATA:
			break;
		case GAMEEVENT_GETCOLLISIONBOX:
			break;
		case GAMEEVENT_GETTEM:
			value = new Integer(event.tem);
			break;
		case GAMEEVENT_GETISSERVERUI:
			value = new Integer(event.isServerUI ? 1 : 0);
			break;
		case GAMEEVENT_GETDEALFLAG:
			value = new Integer(event.getDealFlag() ? 1 : 0);
			break;
		}
		return value;
	}
}
