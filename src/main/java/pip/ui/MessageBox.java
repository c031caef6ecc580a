/*
 * Shows a text box that wraps its text, pages through a window of lines, and closes on a deadline,
 * after 65 seconds, or on the keys chosen by closeMode. It reports 1 or 0 to an optional listener
 * UIVM when it closes. For a modal box, the finally block clears key states after every cycle,
 * including early returns.
 */
package pip.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pip.GameState;
import pip.StaticUtils;
import pip.World;

public class MessageBox {
	private boolean closed;
	private long timeout;
	private Font font = null;
	private boolean modal=true;
	private static int CLOSE_DISABLE=0;
	private static int CLOSE_ON_ANY_KEY=1;
	private static int CLOSE_ON_BACK_KEY=2;
	private int closeMode = CLOSE_DISABLE;
	public boolean autoTimeout = true;
	private int width, lineHeight;
	private int lineShowFirst;
	private String [] content;
	private int lineCount;
	private int lineShowNum;
	private int x, y;
	private long startTime;
	
	private UIVM listenVM;
	
	public MessageBox(String text){
		this.font=GameState.font;
		if(text==null)
			text = "";
		
		width = World.viewWidth*9/10;
		lineHeight = GameState.LINE_HEIGHT;
		lineShowFirst = 0;
		
		content = StaticUtils.formatText(text, width - 8, font);
		lineCount = content.length;
		if(lineCount == 1)
			lineShowNum = 1;
		else{
			// Up to 80% of the view height is filled with lines: a view height of 320 and a line
			// height of 20 give 2560/200 = 12 lines.
			int maxLine = World.viewHeight * 8/(lineHeight*10);
			if(lineCount < maxLine){
				lineShowNum = lineCount;
			}
			else
				lineShowNum = maxLine;
		}
		x=-1;
		y=-1;
		startTime = System.currentTimeMillis();
	}
	
	public void cycle(){
		if(closed)
			return;
		
		try{
			// A timeout of 0 means no deadline; setTimeout stores an absolute deadline, and
			// reaching it counts as a confirm.
			if(timeout!=0){
				//如果时间超时,那么就消失
				if(System.currentTimeMillis()>timeout){
					innerClose(true);
					return;
				}
			}
			// Only a modal box with no close keys auto-closes, as a cancel, 65000 ms after
			// construction.
			if(autoTimeout && closeMode == CLOSE_DISABLE && modal && System.currentTimeMillis()>startTime + 1000 * 60 + 5000){//已经显示65秒钟了
				innerClose(false);
				return;
			}
			//检测按键，上翻也有
			
			if(World.isKeyPressed(0, false) || World.isKeyPressed(2, false)){
				// Paging moves a whole window: with 30 lines and 12 shown, the first line goes 0,
				// 12, 24 and back, and draw clamps the last page to 6 lines.
				if(lineShowFirst >= lineShowNum){
					lineShowFirst -= lineShowNum;
				}
			}
			else if(World.isKeyPressed(1, false) || World.isKeyPressed(3, false)){
				if(lineShowFirst < lineCount-lineShowNum)
					lineShowFirst += lineShowNum;
			}
			else if(lineShowFirst < lineCount-lineShowNum){
				if(World.isKeyPressed(16, true) || World.isKeyPressed(9, true))
					lineShowFirst += lineShowNum;
				else if(World.isKeyPressed(4, false)){
					lineShowFirst += lineShowNum;
					World.clearKeyStates();
				}
			}
			
			if(closeMode == CLOSE_ON_ANY_KEY){
				if( World.isKeyPressed(10, false) || World.isKeyPressed(9, false)
					|| World.isKeyPressed(4, false) || World.isKeyPressed(16, false)
					){
					innerClose(true);
					return;
				}
			}
			else if(closeMode == CLOSE_ON_BACK_KEY){
				if(World.isKeyPressed(9, false) || World.isKeyPressed(4, false)
					|| World.isKeyPressed(16, false)){
					innerClose(true);
					return;
				}
				if(World.isKeyPressed(10, false))
					innerClose(false);
			}
		}
		finally{
			if(modal)
				World.clearKeyStates();
		}
	}
	
	public void draw(Graphics g){
		int startLine = lineShowFirst;
		int endLine = lineShowFirst + lineShowNum;
		if(endLine > lineCount)
			endLine = lineCount;
		String [] content = new String[endLine - startLine];
		for(int i=startLine;i<endLine;i++)
			content[i - startLine] = this.content[i];
		
		int bType = 0;
		if(closeMode == CLOSE_ON_ANY_KEY)
			bType = 1;
		else if(closeMode == CLOSE_ON_BACK_KEY)
			bType = 3;
		
		StaticUtils.beginButtonSetting();
		StaticUtils.drawMsgTip(g, x, y, content, null, null, bType);
	}
	
	public void setCloseOnAnyKey(){
		closeMode = CLOSE_ON_ANY_KEY;
	}
	
	public void setCloseOnBackKey(){
		closeMode = CLOSE_ON_BACK_KEY;
	}
	
	public void setTimeout(long t){
		timeout = System.currentTimeMillis() + t;
	}
	
	public void setListenVM(UIVM vm){
		this.listenVM = vm;
	}
	
	public void setNonModal(){
		this.modal = false;
	}
	
	private void innerClose(boolean value){
		this.closed = true;
		if(listenVM!=null)
			listenVM.continueProcess(value?1:0);
	}

	public boolean isClosed() {
		return closed;
	}
}
