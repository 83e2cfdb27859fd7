/*
 * Feeds a MixedItemsView road selector with two layers of items: route groups, shown while
 * quickSelectView is selected, and the paths of one group, shown otherwise. The view pulls items
 * by calling onNextItem for a layout and then onAddItem to bind it, and both share the initIndex
 * cursor over pathInfos. Clicks and setPathInfo move the highlight through drawSelectedView,
 * remember the chosen path and its group, switch layers, and pass chosen paths to the listener.
 * After each rebuild the selector is hidden and re-inflated, and a posted runnable scrolls the
 * parent HorizontalScrollView to the selected item before showing it again.
 */
package com.lantelix.android.roadcam.map;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import app.pelvetor.PelveTorClient;
import app.route.model.Path;
import app.route.model.RouteGroup;
import app.route.data.PathLabeler;
import app.route.data.RouteDatabase;

import com.lantelix.android.lib.widget.MixedItemsView;
import com.lantelix.android.roadcam.MyApplication;
import com.lantelix.android.roadcam.R;

@SuppressLint("NewApi")
public class MapRoadMixedItemsAdpator implements MixedItemsView.ItemAdapter{
	private static final String	TAG = MapRoadMixedItemsAdpator.class.getSimpleName();
	
	public static interface OnMapRoadAdpatorListener{
		public void onClick(Path path);
	}
	
	private MyApplication		app;
	private ImageView 			quickSelectView;
    private MixedItemsView 		roadSelector;    
    /**
     * Items of the current layer. In the first layer these are RouteGroup entries, which the
     * assignment in setFirstLayerData shows are Path subtypes. A view's id is its index in this
     * array.
     */
    private Path[]				pathInfos;   
    /**
     * View currently drawn as selected. It is reset to null when a layer is rebuilt and set again
     * in onAddItem or drawSelectedView.
     */
    private View				lastClickItem;        
    /**
     * The last picked path and the group findGroup returned for it decide which item is
     * preselected on a rebuild and where the scroll goes.
     */
    private Path				lastPathInfo;
    private RouteGroup			lastPathGroup;
    private OnMapRoadAdpatorListener	onMapRoadAdpatorListener;
    private PelveTorClient		pelveTorClient;
    private PathLabeler 	roadCamDynaData;
    private RouteDatabase 	roadCamGisData;
    private boolean				isDisplayDynaData = false;
    
    /**
     * Cursor shared by onNextItem and onAddItem: the first reads the item at this index and the
     * second binds it and advances, so the two calls must alternate.
     */
    private int	initIndex;
    /**
     * Index to highlight while items are added, or -1 for none.
     */
    private int selectedIndex;
    /**
     * Set by open so the next first-layer scroll goes to the start instead of to the remembered
     * group; that scroll then clears it.
     */
    private boolean 	isRunOpen;
    
    private float	na_sign_font_size_normal;
    private float	na_sign_font_size_selected;
 
    private float	fr_sign_font_size_normal;
    private float	fr_sign_font_size_selected;
	
	public MapRoadMixedItemsAdpator(MyApplication app, ImageView quickSelectView, MixedItemsView roadSelector) {		
		this.app = app;
		this.quickSelectView = quickSelectView;
		this.roadSelector = roadSelector;
		Resources res = app.getResources();
		na_sign_font_size_normal = res.getDimension(R.dimen.na_sign_font_size_normal);				
		na_sign_font_size_selected = res.getDimension(R.dimen.na_sign_font_size_selected);
		fr_sign_font_size_normal = res.getDimension(R.dimen.fr_sign_font_size_normal);				
		fr_sign_font_size_selected = res.getDimension(R.dimen.fr_sign_font_size_selected);
		pelveTorClient = app.pelveTorClient;        
		roadCamDynaData = app.roadCamDynaData;
		roadCamGisData = app.getRoadCamGisData();
	}   
	public void setOnMapRoadAdpatorListener(OnMapRoadAdpatorListener onMapRoadAdpatorListener) {
		this.onMapRoadAdpatorListener = onMapRoadAdpatorListener;
	}
	
	/**
	 * Forgets the last path, so later layer rebuilds preselect nothing.
	 */
	public void close() {		
		lastPathInfo = null;
	}  
	
	/**
	 * Shows the groups layer and preselects the first group whose pathId starts with the
	 * remembered group's id. A null array leaves the current layer untouched.
	 */
	private void setFirstLayerData(RouteGroup[] groups) {		
		if (groups == null) return;		
		
		// Every other method reads this selected state to know which layer is shown.
		quickSelectView.setSelected(true);
		pathInfos = groups;		
		initIndex = 0;
		selectedIndex = -1;		
		lastClickItem = null;
		
		if (lastPathInfo != null && lastPathGroup != null) {
			for (int i = 0; i < groups.length; i++) {			
				if (groups[i].pathId.startsWith(lastPathGroup.groupId)) {
					selectedIndex = i;
					break;	
				}
			}		
		}
	}  
	
	/**
	 * Shows one group's paths and preselects the one whose pathId equals the last picked path's,
	 * if there is one.
	 */
	private void setSecondLayerData(Path[] paths) {		
		if (paths == null) return;
		
		quickSelectView.setSelected(false);
		pathInfos = paths;		
		initIndex = 0;
		selectedIndex = -1;
		lastClickItem = null;
		
		if (lastPathInfo == null) return;
				
		for (int i = 0; i < pathInfos.length; i++) {			
			if (pathInfos[i].pathId.equals(lastPathInfo.pathId)) {
				selectedIndex = i;
				break;
			}
		}
	}
	
	@Override
	public int onNextItem()	{	    	
	   if (pathInfos == null) return 0;
	   
	   if (initIndex < pathInfos.length) {
		   switch (pathInfos[initIndex].type) {	   	
		   case 1:      
			   return R.layout.na_item;	   
		   case 2:      
			   return R.layout.fr_item;
		   case 3: 		
			   return R.layout.pr_item;	   
		   case 4: 	     	
			   return quickSelectView.isSelected() ? R.layout.city1_item : R.layout.city2_item;	   	   
		   case 51: 	     	
			   return R.layout.search_around_item;			   
		   default: 
			   return isDisplayDynaData ? R.layout.dyna_data_item : R.layout.road_mixed_item_null;	
		   }
	   }	 	   
	   else {   	
		   return 0;
	   }
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onAddItem(View item) {	  
	    if (pathInfos == null) return;
	     
	    // The id indexes pathInfos in onClick and drawSelectedView. The tag holds the pathId for
	    // the lookups in setPathInfo and scrollRoadViewPos.
	    item.setId(initIndex);	  
	    item.setTag(pathInfos[initIndex].pathId);
		if (selectedIndex == initIndex) {			
			lastClickItem = item;
			lastClickItem.setSelected(true);
		}	 
		
		// Type 51 items are inflated but hidden, so view ids still line up with pathInfos.
		if (pathInfos[initIndex].type == 51) {
			item.setVisibility(View.GONE);
		}
		else if (pathInfos[initIndex].type > 51) {
			if (item instanceof TextView) {
				// A preselected dynamic item shows the last path's description and the others show
				// their name, which matches how drawSelectedView relabels them.
				if (item.isSelected()) {
					((TextView)item).setText(roadCamDynaData.getDescription(lastPathInfo));				
				}
				else {
					((TextView)item).setText(roadCamDynaData.getName(pathInfos[initIndex]));				
				}	
			}			
		}
		else {    		
			if (item instanceof TextView) {   			
	    		((TextView)item).setText(pathInfos[initIndex].name);  
			}
		}	    	
		initIndex++;
	}
	
	@Override
	public void onClick(View caller) {		
		Path path = pathInfos[caller.getId()];	    
		drawSelectedView(caller);	   
		
	    if (quickSelectView.isSelected()) {
	    	if (path.type < 50) {		    	
		    	setSecondLayerData(app.getRoadCamGisData().getPathsOf(path.pathId));	    
		    	roadSelector.setVisibility(View.INVISIBLE);	
		    	roadSelector.inflateItems();				
				scrollRoadViewPos(quickSelectView.isSelected(), path);    			    					
	    	}
	    	else {
	    		if (onMapRoadAdpatorListener == null) return;
	    		
	    		onMapRoadAdpatorListener.onClick(path);
	    	}
	    }
	    else { 	
	    	lastPathInfo = path;
	    	lastPathGroup = roadCamGisData.findGroup(path.pathId);
	    	
	    	if (onMapRoadAdpatorListener == null) return;
    		
    		onMapRoadAdpatorListener.onClick(path);
	    }
	}		
	
	/**
	 * Moves the highlight. The old item gets its normal font size back, or its name again for
	 * dynamic types above 51. The new item then gets the selected size or its description. Types 4
	 * and 51 change only their selected state.
	 */
	private void drawSelectedView(View caller) {					
	    if (lastClickItem != null) {
	    	if (lastClickItem instanceof TextView) {
		    	TextView textView = (TextView)lastClickItem;
		    	int index = lastClickItem.getId();
		    	switch (pathInfos[index].type) {	    		
		    	case 1:
		    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, na_sign_font_size_normal);   
			    	break;
		    	case 2:
		    	case 3:
		    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr_sign_font_size_normal);   
			    	break;
			    default:
			    	// types above 51 take their label from the dynamic data
			    	if (pathInfos[index].type > 51) {
			    		textView.setText(roadCamDynaData.getName(pathInfos[index]));
			    	}
			    	break;
		    	}
	    	}   	
	    	lastClickItem.setSelected(false);		    
	    }	
	    Path path = pathInfos[caller.getId()];
	    
	    lastClickItem = caller;	    
	    lastClickItem.setSelected(true);	
	    
	    if (caller instanceof TextView) {
	    	TextView textView = (TextView)caller;
	    	
	    	switch (path.type) {	    		
	    	case 1:
	    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, na_sign_font_size_selected);   
		    	break;	    	
		    case 2:
	    	case 3:
	    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr_sign_font_size_selected);   
		    	break;
		    default:
		    	if (path.type > 51) {
		    		textView.setText(roadCamDynaData.getDescription(path));
		    	}
		    	break;
	    	} 	    		    	
	    }		      
	}
	
	
	/**
	 * Rebuilds the given layer and scrolls to the last path. For the paths layer, nothing happens
	 * when the last path's type is above 50. Otherwise the last path's pathId, or "N1" when no
	 * path was picked, is passed to getPathsOf.
	 */
	public void setQuickSelect(boolean isSelected) {
		if (isSelected) {
			setFirstLayerData(app.getRoadCamGisData().getGroups());
		}
		else {		
			if (lastPathInfo != null && lastPathInfo.type > 50) {
				return;
			}		
			
			String groupId = lastPathInfo != null ? lastPathInfo.pathId : "N1";	  	    
			setSecondLayerData(app.getRoadCamGisData().getPathsOf(groupId));    
		}
		// The selector stays hidden while items are re-inflated, and the posted runnable in
		// scrollRoadViewPos makes it visible again.
		roadSelector.setVisibility(View.INVISIBLE);		
	    roadSelector.inflateItems();	
	    scrollRoadViewPos(isSelected, lastPathInfo);    
	}
	
	/**
	 * Matches the given path against the inflated items by tag: by group prefix on the groups
	 * layer, or by exact pathId on the paths layer. A match only moves the highlight and scrolls.
	 * No match rebuilds the current layer through setQuickSelect, whose preselection uses the path
	 * remembered here.
	 */
	public void setPathInfo(Path pathInfo) {		
		
		// Compares references, so an equal but distinct Path object still goes through the update.
		if (pathInfo == lastPathInfo) return;		
		
		lastPathInfo = pathInfo;
		lastPathGroup = roadCamGisData.findGroup(pathInfo.pathId);		
		
		View selectedView = null;
		if (quickSelectView.isSelected()) {
			for (int i = 0; i < roadSelector.getChildCount(); i++) {
				View view = roadSelector.getChildAt(i);    			
 				String tag = (String)view.getTag();    			
 				if (tag.startsWith(lastPathGroup.groupId)) {
 					selectedView = view;	
 					break;
 				}
			}	 		
		}
		else {
			for (int i = 0; i < roadSelector.getChildCount(); i++) {
 				View view = roadSelector.getChildAt(i);    			
 				String tag = (String)view.getTag();    			
 				if (pathInfo.pathId.equals(tag)) {
 					selectedView = view;	
 					break;
 				}
			}
		}
		
		if (selectedView != null) {			
			drawSelectedView(selectedView);	    		    	
			scrollRoadViewPos(quickSelectView.isSelected(), lastPathInfo);
		}
		else
		{
			setQuickSelect(quickSelectView.isSelected());
		}      
	}
	
	/**
	 * Loads the groups layer and inflates it. If any step throws, it logs the error and returns
	 * false.
	 */
	public boolean open() {
		try {
			setFirstLayerData(app.getRoadCamGisData().getGroups());
				
			roadSelector.setVisibility(View.INVISIBLE);		
		    roadSelector.inflateItems();	
		    
		    isRunOpen = true;
		    
		    return true;
		}
		catch (Exception ex) {
			Log.e(TAG, "", ex);   
			return false;
		}
		
	} 
	
	/**
	 * Scrolls the parent HorizontalScrollView so the matching item sits at its left edge. On the
	 * groups layer that is a child whose tag starts with the group id; on the paths layer it is a
	 * child whose tag equals pathInfo's pathId.
	 */
	private void scrollRoadViewPos(final boolean isSelected, final Path pathInfo) {		
		
		if (isSelected) {
			final HorizontalScrollView roadSelectorPanel = (HorizontalScrollView)roadSelector.getParent();
			// Posted to the panel's queue so getLeft is read after the newly inflated children are
			// laid out.
			roadSelectorPanel.post(new Runnable() {               
		        @Override
		        public void run() {		        	
		        	if(!isRunOpen) {
		        		for (int i = 0; i < roadSelector.getChildCount(); i++) {	   			
			    			View child = roadSelector.getChildAt(i);    			
			    			String tag = (String)child.getTag();    			
			    			
			   				if (tag.startsWith(lastPathGroup.groupId)) {
			   					int left = child.getLeft();			        		
			        			roadSelectorPanel.scrollTo(left, 0);
			        			break;
			   				}
		    			}
		        	}
		        	else {
		        		isRunOpen = false;
		        		roadSelectorPanel.scrollTo(0, 0);		        		
		        	}		        	
		        	
		        	// The selector is shown only after the scroll, so the rebuilt list does not
		        	// first appear at the old position.
		        	if (roadSelector.getVisibility() != View.VISIBLE) {
						roadSelector.setVisibility(View.VISIBLE);
					}
		    	}
		    });
		}
		else {
			// With no path on the paths layer, the scroll is skipped, and this method does not
			// make the selector visible again.
			if (pathInfo == null) return;
			
			final HorizontalScrollView roadSelectorPanel = (HorizontalScrollView)roadSelector.getParent();
			roadSelectorPanel.post(new Runnable() {               
		        @Override
		        public void run() {
		        	for (int i = 0; i < roadSelector.getChildCount(); i++) {	   			
		    			View child = roadSelector.getChildAt(i);    			
		    			String tag = (String)child.getTag();    			
		    			
		   				if (pathInfo.pathId.equals(tag)) {
		   					int left = child.getLeft();
		        			roadSelectorPanel.scrollTo(left, 0);		        			
		        			break;
		   				}
	    			}
		        	
		        	if (roadSelector.getVisibility() != View.VISIBLE) {
						roadSelector.setVisibility(View.VISIBLE);
					}
		    	}
		    });
		}
	}  
	
	/**
	 * Long clicks are ignored.
	 */
	@Override
	public void onLongClick(View caller) {
	}
}
