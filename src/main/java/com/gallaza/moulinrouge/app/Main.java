/*
 * Builds a four-tab screen and keeps a shopping basket in shared static fields of APP. The basket
 * is two parallel lists, APP.parent and APP.child; the entries at the same index form one item.
 * Each helper that changes the basket also updates the badge in APP.basketBadge. It then rebuilds
 * APP.basket as "parent[#]child" entries joined by "[##]" and commits that string through
 * APP.editor under the key "basket". The static helpers rely on the lists and the badge that
 * onCreate sets up.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.Register;
import com.gallaza.moulinrouge.app.basket.ParentBasket;
import com.gallaza.moulinrouge.app.menu.ParentMenu;
import com.gallaza.moulinrouge.app.prom.ParentProm;

import java.io.IOException;
import java.util.ArrayList;

import tr.brirovex.extras.MyTextView;

/**
 * Tab host activity with four tabs (menu, contact, promotions, basket); also holds static basket
 * helpers that keep APP.parent, APP.child, APP.basket and the badge in APP.basketBadge in step.
 */
public class Main extends TabActivity {
	private Activity m_activity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		
		// Register is launched on top, but startActivity returns at once, so this activity still
		// builds its tabs and stays underneath.
		Intent intent = new Intent(m_activity,Register.class);
		startActivity(intent);		
		
        setContentView(R.layout.a_tab);
        APP.parent = new ArrayList<String>();
    	APP.child = new ArrayList<String>();    	
		 try {
			 // If the asset cannot be opened, the trace is printed and APP.descriptor keeps
			 // whatever value it had before.
			 APP.descriptor = getAssets().openFd("s.m4a");
		 } catch (IOException e) {
			e.printStackTrace();
		 }
        
        // Must run before setupTab, which adds tabs to APP.mTabHost; TabHost.setup() has to be
        // called before any tab is added.
        setupTabHost();
        
        Intent menuIntent = new Intent(this, ParentMenu.class);
        Intent contactIntent = new Intent(this, Contact.class);
        Intent promotionIntent = new Intent(this, ParentProm.class);
        Intent basketIntent = new Intent(this, ParentBasket.class);      
      
        setupTab(new TextView(this), getString(R.string.s_menu), R.drawable.tab_1, menuIntent);
        setupTab(new TextView(this), getString(R.string.s_iletisim), R.drawable.tab_2, contactIntent);
        setupTab(new TextView(this), getString(R.string.s_promosyon), R.drawable.tab_3, promotionIntent);
        setupTab(new TextView(this), getString(R.string.s_sepet), R.drawable.tab_4, basketIntent);
     

		// The badge is the tvMiktar view inside the basket tab's indicator, which createTabView
		// inflated.
		APP.basketBadge =((MyTextView)APP.mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tvMiktar));
		APP.basketCount = APP.parent.size();
		APP.basketBadge.setText(String.valueOf(APP.basketCount));
		if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
		
		
		touch();
		
	}
	
	
	
	
	
	
	/**
	 * Adds a touch listener to each tab indicator. On finger-up over the tab that is already
	 * selected, the event is consumed. If that tab's tag is "Menu", it switches to tab 1 and back
	 * to tab 0. A touch on any other tab returns false, so the TabHost's normal switch goes ahead.
	 */
	private void touch() {
		int numberOfTabs = APP.mTabHost.getTabWidget().getChildCount();

	    for(int t = 0; t < numberOfTabs; ++t){
	        APP.mTabHost.getTabWidget().getChildAt(t).setOnTouchListener(new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	
	            	if(event.getAction() == MotionEvent.ACTION_UP)
	            	{
	                TabHost tabHost = getTabHost();

	                String currentSelectedTag = tabHost.getCurrentTabTag(); // current active tab
	                // The tag is the label text set in createTabView, so the "Menu" test only
	                // matches if R.string.s_menu is exactly "Menu".
	                String currentTag = (String) v.getTag(); // tab being touched

	                if(currentSelectedTag.equalsIgnoreCase(currentTag)){ 
	                     if(currentTag.contentEquals("Menu")) {
	                     	tabHost.setCurrentTabByTag(currentTag);
	                     	APP.mTabHost.setCurrentTab(1);
	                     	APP.mTabHost.setCurrentTab(0);
	                     }
	                     return true;
	                }else
	                    return false;
	            	}
					return false;

	            }
	        });
	    }
	}
	
	
	
    private void setupTabHost() {
    	APP.mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        APP.mTabHost.setup();
        APP.mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
        	private int currentTab;
            @Override
            public void onTabChanged(String tabId) {
                getTabHost().getCurrentView();
                 currentTab = getTabHost().getCurrentTab();
        }});
    }

    private void setupTab(final View view, final String tag, int imgId, Intent intent) {
        View tabview = createTabView(APP.mTabHost.getContext(), tag, imgId);
        
        // The factory returning the given view is set first. The later setContent(intent) replaces
        // it, so each tab shows the activity started by its intent.
        TabHost.TabSpec tabSpec = APP.mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory(){
            @Override
            public View createTabContent(String tag) { 
                return view; 
            }});        
        tabSpec.setContent(intent);
        APP.mTabHost.addTab(tabSpec);
    }

    /**
     * Inflates a_tabs_bg with the icon and label. It tags the view with the label so touch() can
     * identify the tab.
     */
    private static View createTabView(final Context context, final String text, final int imgId) {
        View view = LayoutInflater.from(context).inflate(R.layout.a_tabs_bg, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
        iv.setImageResource(imgId);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        view.setTag(text);

        return view;
    }
    
    

    @Override
    protected void onDestroy() { 
    	releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Both branches release the shared player, so pausing always releases it, whatever
    	// APP.closeOK holds.
    	if(APP.closeOK){
    		this.releaseMediaPlayer();
    	} else {
    		this.releaseMediaPlayer();
    	}
	    }
    
    
	/**
	 * Once APP.player is null, further calls do nothing; musicOn is cleared only when a player was
	 * actually released.
	 */
	private void releaseMediaPlayer() {
		if (APP.player != null) { 
			APP.player.release(); 
			APP.player = null; 		    	
			APP.musicOn = false;
    	}
	}
    
	
	/**
	 * Adds the item only if checkBasket finds no entry with the same parent and child. It returns
	 * that check, so false means nothing changed.
	 */
	public static boolean addToBasket(String parent, String child) {

		boolean check = checkBasket(parent,child);
       	
				if(check){
				APP.basketCount++;
				APP.basketBadge.setText(String.valueOf(APP.basketCount));
				if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
       			
					APP.parent.add(parent); 
					APP.child.add(child);
				
					// The string is rebuilt from scratch, and an empty child is written as "No
					// Details". For example, ("Pizza","") then ("Cola","Large") gives "Pizza[#]No
					// Details[##]Cola[#]Large".
					APP.basket = "";
					if(APP.parent != null && APP.parent.size() > 0) {
						for(int i=0; i<APP.parent.size();i++){
							if(i==0){
								APP.basket += APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							} else {
								APP.basket += "[##]" + APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							}
						}
					}
					APP.editor.putString("basket", APP.basket); 
					APP.editor.commit();
				
				// The count is reset from the list size after the early increment, so the badge
				// reflects the lists themselves.
				APP.basketCount=APP.parent.size();
				APP.basketBadge.setText(String.valueOf(APP.basketCount));
		}

       	return check;
	}
	
/**
 * Same as addToBasket, but rejects an item whose first '#' field matches an existing entry ending in
 * "#1".
 */
public static boolean addPromotionToBasket(String parent, String child) {

		// Only the parent string is checked here; the child plays no part in rejecting a
		// duplicate.
		boolean check = checkBasketForPromotion(parent);
       	
				if(check){
				APP.basketCount++;
				APP.basketBadge.setText(String.valueOf(APP.basketCount));
				if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
       			
					APP.parent.add(parent); 
					APP.child.add(child);
				
					APP.basket = "";
					if(APP.parent != null && APP.parent.size() > 0) {
						for(int i=0; i<APP.parent.size();i++){
							if(i==0){
								APP.basket += APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							} else {
								APP.basket += "[##]" + APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							}
						}
					}
					APP.editor.putString("basket", APP.basket); 
					APP.editor.commit();
				
					APP.basketCount=APP.parent.size();
					APP.basketBadge.setText(String.valueOf(APP.basketCount));
					if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
		}

       	return check;
	}

	/**
	 * Splits on '#' and compares first fields, but only against existing entries whose last field
	 * is "1". For example, with "12#A#1" in the basket, the title "12#B#0" gives false. An
	 * existing "12#A#0" would not block it.
	 */
	public static boolean checkBasketForPromotion(String title) {
		boolean check = true;
	    String[] titleParts = title.split("#");	    
		for(int i =0;i<APP.parent.size();i++){
			String[] parts = APP.parent.get(i).split("#");
			if(parts[parts.length-1].contentEquals("1")){
				if(titleParts[0].contentEquals(parts[0])){
					 check = false;
					 break;
				}
			}
		}
		return check;
	}
	
	
	/**
	 * position must be a valid index in both lists. Otherwise ArrayList.remove throws after the
	 * count and badge have already been decremented.
	 */
	public static void removeFromBasket(int position) {
				APP.basketCount--;
				APP.basketBadge.setText(String.valueOf(APP.basketCount));
				if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
       				
					APP.parent.remove(position); 
					APP.child.remove(position);
				
					APP.basket = "";
					if(APP.parent != null && APP.parent.size() > 0) {
						for(int i=0; i<APP.parent.size();i++){
							if(i==0){
								APP.basket += APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							} else {
								APP.basket += "[##]" + APP.parent.get(i) + "[#]" + (!"".equals(APP.child.get(i)) ? APP.child.get(i) : "No Details");
							}
						}
					}
					APP.editor.putString("basket", APP.basket); 
					APP.editor.commit();
				
					APP.basketCount=APP.parent.size();
					APP.basketBadge.setText(String.valueOf(APP.basketCount));
					if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}

	}

	/**
	 * Returns false when an entry has both the same parent and the same child.
	 */
	public static boolean checkBasket(String parent,String child) {

		boolean check = true;
		boolean checkParent = false;
		int pos = 0;

		// Both parent and child must match for the loop to record a hit.
		for(int i = 0; i < APP.parent.size(); i++) {
    		if(APP.parent.get(i).contentEquals(parent) && APP.child.get(i).contentEquals(child)) {
    			pos = i;
    			checkParent = true;
    			break;
    		}
		}
    	// The loop already compared the child, so any recorded hit makes the result false.
    	if(checkParent){
       		if(APP.child.get(pos).contentEquals(child)){
        		check = false;
        	}
    	}
		return check;
	}
	


	/**
	 * Clears the lists and the stored "basket" string.
	 */
	public static void emptyBasket() {
		// A count of zero hides the badge. The stored "basket" value becomes the empty string
		// rather than being removed.
		APP.basketCount=0;
		APP.basketBadge.setText(String.valueOf(APP.basketCount));
		if(APP.basketCount != 0){APP.basketBadge.setVisibility(View.VISIBLE);} else {APP.basketBadge.setVisibility(View.GONE);}
			APP.parent.clear(); 
			APP.child.clear();
			APP.basket = "";
			APP.editor.putString("basket", APP.basket); 
			APP.editor.commit();
	}	
	
}
