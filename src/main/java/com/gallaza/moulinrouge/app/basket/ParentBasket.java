/*
 * Hosts the basket screens as a stack of views inside one window. onCreate starts Basket as the
 * embedded activity "tab1" and pushes its decor view. Child screens push views with replaceView
 * and pop them with back, which finishes the group once the stack is empty. The static group field
 * lets child screens reach the live instance. When the top view is tab1, both onResume and back
 * call the Basket's onResume, and payment results are forwarded to it.
 */
package com.gallaza.moulinrouge.app.basket;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class ParentBasket extends ActivityGroup {
	
	/**
	 * Set in onCreate, so child screens can call ParentBasket.group.back() or replaceView.
	 */
	public static ParentBasket group;
	public ArrayList<View> history;
	
	/**
	 * The ids are given to decor views so back and onResume can tell whether the basket screen is
	 * on top.
	 */
	public static int tab1 = 101, tab2 = 102, tab3 = 103, tab4 = 104;
	public static int REQUEST_PAYMENT = 1000;
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		history = new ArrayList<View>();
		group = this;
		
		Intent intent = new Intent(this, Basket.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window w = getLocalActivityManager().startActivity("tab1", intent);
		View view = w.getDecorView();
		view.setId(tab1);
		replaceView(view);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/** Adds the view to the history and shows it */
	public void replaceView(View v) {
		// Pushing before showing keeps the last history entry equal to the view on screen.
		history.add(v);
		setContentView(v);
	}

	/** Go back in history */
	public void back() {
		if (history.size() > 0) {
			// Pops the current view. For example, history [basket, orders] becomes [basket]: the
			// basket is shown and, because its id is tab1, Basket.onResume runs.
			history.remove(history.size()-1);
			if(history.size() <= 0) finish();
			else {
				View v = history.get(history.size()-1);
				setContentView(v);
				if(v.getId() == tab1) {
					Basket currentActivity = (Basket)this.getLocalActivityManager().getActivity("tab1");
					currentActivity.onResume();
				}
			}
		}else{
			finish();
		}
	}
	
	public void all_back_new() {
    	// Returns to the root view and keeps only it. With one or zero entries the group finishes
    	// instead.
    	if (history.size() > 1) {
	        View v = history.get(0);
	        setContentView(v);
	        history.clear();
	        history.add(v);
        }else{
            finish();
        }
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
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The history is non-empty here because onCreate pushes the basket view before the first
		// onResume.
		View v = history.get(history.size() - 1);
		if(v.getId() == tab1) {
			Basket currentActivity = (Basket)this.getLocalActivityManager().getActivity("tab1");
			currentActivity.onResume();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_PAYMENT results are passed on, to the Basket activity. Other request codes
		// are ignored.
		if(requestCode == REQUEST_PAYMENT) {
			Basket currentActivity = (Basket)this.getLocalActivityManager().getActivity("tab1");
			currentActivity.onActivityResult(requestCode, resultCode, data); 
		}
	}
}
