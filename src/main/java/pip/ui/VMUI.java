/*
 * Hosts a UI script VM loaded from gzipped data and owns at most one Menu and one MessageBox. The
 * VM runs in phases through execute: 0 on init, 1 in cycle, 2 in processPacket, 3 at the end of
 * cycleUI, 4 while drawing, and 5 before it is destroyed. cycleUI steps the message and then the
 * menu before phase 3, so the script sees a just-closed menu's index in the same call. The
 * constructor sets World.isBattle from the id, and destroy clears it.
 */
package pip.ui;

import com.tordetix.android.media.SoundPlayer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.GameState;
import pip.ScriptCache;
import pip.StaticUtils;
import pip.World;
import pip.image.ImageSet;
import pip.io.GZIP;

public class VMUI {
	
private UIVM vm;

public static boolean New;

public static final byte VM_TYPE_UI=0;
public static final byte VM_TYPE_GAME=1;

public boolean closed;
public Menu menu;
public MessageBox message;

public int selectedMenuIndex=-1;

private boolean transparent;
public String ID;

public Vector imageList;

public VMUI(String id, byte[] data, byte[] etdData) throws Exception{
if(id.equals("ui_battle2"))
	World.isBattle=true;
else
	World.isBattle=false;
if(id.equals("ui_gamemenu1"))
	SoundPlayer.playerMrg.clear();
GlobalVar.setGlobalValue("newUI", 0);
ID = id;

imageList = new Vector();

vm = new UIVM(this);

byte[] ifdata = GZIP.inflate(data);

vm.init(ifdata);
}

/**
 * 创建UI虚拟机。
 * @param etf 直接执行的UI虚拟机的ETF数据。为null时从脚本缓存或资源中加载。
 */
public static VMUI createUI(String uiID, byte[] etf) throws Exception {
	String etfFile;
	// A bare id gets the UI model and suffix appended, so "ui_x" with model M becomes
	// "ui_x_M.etf.gz". Passed bytes take priority over the script cache, which takes priority over
	// resources.
	if(uiID.endsWith(".etf.gz"))
		etfFile = uiID;
	else
		etfFile = uiID + "_" + GameState.getUIModel() + ".etf.gz";
	byte[] etfData = etf;
	if(etfData==null){
		etfData = ScriptCache.getScript(etfFile);
		if(etfData==null)
			etfData = World.findResource(etfFile, true);
	}

	VMUI ui = new VMUI(uiID, etfData, null);
	ui.init();
	
	return ui;
}

public void createMenu(String title, Object [] cmds, int x, int y, int type, boolean notify){
menu = new Menu(title, cmds, null, x, y, 0, (byte) 1, (byte) 1, type, true, 0, 0);

// Only a notified menu continues the VM and writes its index when it closes.
if(notify)
	menu.setNotifyVM(vm);
selectedMenuIndex=-1;
World.clearKeyStates();
}

public void showMessage(String msg, boolean bClosable, boolean bAutoClose, boolean needNotify){
	message=new MessageBox(msg);
	if(bClosable)
		message.setCloseOnAnyKey();
	if(bAutoClose)
		message.setTimeout(5000);
	if(needNotify)
	    message.setListenVM(vm);
}

public void processPacket(){
if(vm==null || closed)
	return;

vm.execute(2);
}

public void cycleUI(){
if(closed)
	return;

if(message!=null){
	message.cycle();
	if(message.isClosed())
		message=null;
}
if(menu!=null){
	menu.cycle();
	if(menu.isClosed()){
		// The focus index is copied even when the menu was cancelled; on the next call with no
		// menu it resets to -1.
		selectedMenuIndex=menu.getFocusIndex();
		menu=null;
	}
}
else{
	selectedMenuIndex=-1;
}

if(vm!=null)
	vm.execute(3);
}

public void cycle(){
if(closed || vm==null)
	return;

vm.execute(1);
}

public void destroy(){
if(vm!=null){
	vm.execute(5);
	vm.destroy();
	vm = null;
}
if(ID.equals("ui_battle2"))
	World.isBattle=false;
}

public void init(){
vm.execute(0);
}

public static void drawDefaultBackground(Graphics g){
	StaticUtils.drawBack(g, 0, 0, World.viewWidth, World.viewHeight);
}

public void draw(Graphics g){
if(closed)
	return;

if(!transparent)
	drawDefaultBackground(g);

if(vm!=null)
	vm.execute(4);

if(menu!=null)
	menu.draw(g);

if(message!=null) //画提示
	message.draw(g);
}

public void close(){
	closed = true;
}

public boolean isClosed(){
return closed;
}

/**
 * Dropping the menu here calls no innerClose, so no VM is notified.
 */
public void closeMenu(){
	menu = null;
}

public boolean isMenuShown(){
	return menu!=null;
}

public int getSelectedMenuIndex(){
	return selectedMenuIndex;
}

public void setSelectedMenuIndex(int index){
	// Moves only the open menu's focus; selectedMenuIndex is left as is.
	if(menu!=null)
		menu.focusIndex = index;
}

public boolean isMessageShown(){
	return message != null;
}

public void closeMessage(){
	message = null;
}

public boolean isTransparent() {
	return transparent;
}

public void setTransparent(boolean transparent) {
	this.transparent = transparent;
}

public void regesterImage(ImageSet tem){
  imageList.addElement(tem);
}

}
