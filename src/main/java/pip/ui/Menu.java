/*
 * Runs one menu: cycle, called each frame, moves a focus index from pointer buttons and keys until
 * innerClose closes the menu with or without a selection and notifies an optional UIVM. The type
 * picks the view: type 5 delegates to a question event, types 1, 2 and 6 draw through
 * World.drawMenu, and types 3 and 4 draw a two-choice prompt from items[0] and items[1]. The
 * constructor resets the shared World.menuShowBegin, which the hot-key mapping in cycle reads.
 */
package pip.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pip.GameEvent;
import pip.GameState;
import pip.StaticUtils;
import pip.World;

public class Menu {
	private boolean closed;
	public boolean menuSelected;
	private UIVM notifyVM;

	private Font font = null;
	
	public String title;
	public Object [] items;
	public int [] itemColor;
	public int x;
	public int y;
	public byte edgeMode;
	public byte openStyle;
	public int type;
	public boolean useHotKey;
	public int hotStart;
	int focusIndex;
	
	public int showSize;

	public boolean useByS;

	public Menu(String title, Object [] items, int [] itemColor, int x, int y, int sel, byte edgeMode, byte openStyle,
		int type, boolean useHotKey, int hotStart, int showSize){
		this.font=GameState.midFont;
		
		this.title = title;
		this.items = items;
		this.itemColor = itemColor;
		this.x = x;
		this.y = y;
		this.edgeMode = edgeMode;
		this.openStyle = openStyle;
		this.type = type;
		this.useHotKey = useHotKey;
		this.hotStart = hotStart;
		this.focusIndex = sel;
		
		this.showSize = showSize;
		
		World.menuShowBegin = 0;
		World.menuCounter = 0;
		
		// Type 5 joins the title and items into one newline-separated text, with the item count as
		// the number of choices.
		if(type == 5){
			String text = title;
			for(int i=0;i<items.length;i++){
				text += "\n";
				text += items[i];
			}
			questionEvent = GameEvent.createQuestionEvent(text, items.length, null);
		}
		else if(type == 6){
			this.useHotKey = false;
			this.hotStart = 0;
		}
	}

	public boolean isUseByS() {
		return useByS;
	}

	public void setUseByS(boolean useByS) {
		this.useByS = useByS;
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	public void cycle(){
		if(type == 5){
			// handleQuestion returns -1 until a choice is made.
			int choice = questionEvent.handleQuestion();
			if(choice!=-1){
				this.focusIndex = choice;
				innerClose(true);
			}
		}
		else{
			//鼠标移动到中括号上时，选中相应的选项
			int button = StaticUtils.getDragOverButton();
			// Button ids 2000 to 2999 map to item indices: hovering 2003 focuses item 3, and
			// pressing it also selects the item.
			if(button>=2000 && button<3000){
				this.focusIndex = button-2000;
			}
			//如果点击了菜单之中的选项，那么就选中这个选项
			button = StaticUtils.getPressedButton();
			if(button>=2000 && button<3000){
				this.focusIndex = button-2000;
				innerClose(true);
			}
					
			if(World.isAnyKeyPressed()){
				// Keys 2 and 3 move four rows and clamp at the ends; keys 0 and 1 move one row and
				// wrap. With 6 items, focus 4 plus key 3 gives 5, and focus 5 plus key 1 gives 0.
				if(World.isKeyPressed(2, true)){
					this.focusIndex-=4;
					if(this.focusIndex<0)
						this.focusIndex=0;
				}
				else if(World.isKeyPressed(0, true)){
					this.focusIndex--;
					if(this.focusIndex<0)
						this.focusIndex=items.length-1;
				}
				else if(World.isKeyPressed(3, true)){
					this.focusIndex+=4;
					if(this.focusIndex>=items.length)
						this.focusIndex=items.length-1;
				}
				else if(World.isKeyPressed(1, true)){
					this.focusIndex++;
					if(this.focusIndex>=items.length)
						this.focusIndex=0;
				}
				else if(World.isKeyPressed(4, true) || World.isKeyPressed(9, true)){
					// Type 3 confirms with key 4 or 9 but has no key-10 cancel.
					if(type == 1 || type == 2 || type == 3 ||
							type == 6)
						innerClose(true);
				}
				else if(World.isKeyPressed(10, true)){
					if(type == 1 || type == 2 || type == 6)
						innerClose(false);
				}
				
				if(type == 4){
					if(World.isKeyPressed(18, true)){
						this.focusIndex=0;
						innerClose(true);
					}
					else if(World.isKeyPressed(20, true)){
						this.focusIndex=1;
						innerClose(true);
					}
				}
				else{
					for(int i=11;i<=20;i++){
						if(World.isKeyPressed(i, true)){
							int sel;
							// With menuShowBegin 0 and hotStart 0, key 12 gives row 0, key 20
							// gives row 8, and key 11 gives row 9.
							if(i==11)
								sel = World.menuShowBegin + i-hotStart-12 + 10;
							else
								sel = World.menuShowBegin + i-hotStart-12;
							// A key below the first shown digit (hotStart above 0) gives a
							// negative sel, which no row carries.
							if(sel >= 0 && sel < this.items.length){
								this.focusIndex = sel;
								innerClose(true);
								break;
							}
						}
					}
				}
			}
			World.clearKeyStates();
		}
	}

	public void draw(Graphics g){
		int w;
		String [] msgs;
		
		StaticUtils.beginButtonSetting();

		if(type==1 || type==2 || type==6){
			World.drawMenu(g, items, itemColor, x, y, focusIndex, 1, edgeMode, openStyle, type, title, useHotKey, hotStart, showSize);
		}
		else if(type==3 || type==4){
			// Type 4 passes -1 in place of the focus index.
			w = World.viewWidth - 50;
			msgs = StaticUtils.formatText(title, w, font);

			if(useByS)
				StaticUtils.drawChoose_ForS(g, msgs, null, w, type==4?-1:focusIndex, (String)items[0],
					(String)items[1]);
			else
				StaticUtils.drawChoose(g, msgs, null, w, type==4?-1:focusIndex, (String)items[0],
						(String)items[1]);
		}
		else if(type==5){
			questionEvent.draw(g);
		}
	}

	private GameEvent questionEvent;
	public UIVM getNotifyVM() {
		return notifyVM;
	}

	public void setNotifyVM(UIVM notifyVM) {
		this.notifyVM = notifyVM;
	}
	
	/**
	 * The VM continues with 1 or 0; only a selection also writes the focus into the owner's
	 * selectedMenuIndex.
	 */
	private void innerClose(boolean sel){
		this.closed = true;
		this.menuSelected = sel;
		if(notifyVM!=null)
			notifyVM.continueProcess(sel?1:0);
		
		if(sel && notifyVM!=null){
			notifyVM.owner.selectedMenuIndex = focusIndex;
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
