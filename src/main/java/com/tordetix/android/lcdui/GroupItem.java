/*
 * Joins the MIDP Item base class with the Choice interface, giving CheckBoxGroup and RadioBoxGroup
 * one common parent.
 */
package com.tordetix.android.lcdui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Item;

public abstract class GroupItem extends Item implements Choice {

	protected GroupItem(){
		super();
	}
	
	protected GroupItem(String title){
		super(title);
	}
}
