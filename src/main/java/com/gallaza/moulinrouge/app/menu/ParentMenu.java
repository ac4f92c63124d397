/*
 * Keeps the menu screens in one window as a stack of decor views. onCreate starts Menu under id
 * "tab1" and pushes its view; child screens push theirs through replaceView, and back pops them.
 * The static group points to the latest instance, which is how the child screens reach it.
 */
package com.gallaza.moulinrouge.app.menu;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

/** Activity group that hosts the menu screens as one stack of views. */
public class ParentMenu extends ActivityGroup {
	
	public static ParentMenu group;
	public ArrayList<View> history;
	
	public static int tab1 = 101, tab2 = 102, tab3 = 103, tab4 = 104;
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		history = new ArrayList<View>();
		group = this;
		
		Intent intent = new Intent(this, Menu.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window w = getLocalActivityManager().startActivity("tab1", intent);
		View view = w.getDecorView();
		view.setId(tab1);
		replaceView(view);
	}
	
	public void replaceView(View v) {
		history.add(v);
		setContentView(v);
	}

	/**
	 * With history [Menu, MenuSub, MenuSubSub], back shows MenuSub, then Menu. One more back
	 * empties the stack and finishes the group.
	 */
	public void back() {
		if (history.size() > 0) {
			history.remove(history.size()-1);
			if(history.size() <= 0) finish();
			else setContentView(history.get(history.size()-1));
		}else{
			finish();
		}
	}
	
	/**
	 * Drops every view but the first and shows it again; history must hold at least one view.
	 */
	public void all_back_new() {
		View v = history.get(0);
		history.clear();
		history.add(v);
		setContentView(v);
	}
	
	@Override
	public void onBackPressed() {
		group.back();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
