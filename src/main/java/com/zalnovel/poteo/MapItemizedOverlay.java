/*
 * Map overlay of markers in which each OverlayItem's title is the text shown on tap and its
 * snippet is a venue id. addOverlay appends an item and calls populate, after which
 * ItemizedOverlay reads the items through size and createItem. A tap stores the snippet in the
 * static id and shows the title in an alert. The alert's button sets UserData to list that venue
 * with caller 4 and switches the parent tab host to tab 2.
 */
package com.zalnovel.poteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem>{

    private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
    private Context context;
    private int ui_level = 0;
    public static String respStr;
    private static final int REQUEST_CODE = 10;
    /**
     * Static, so it is shared by every instance and holds the last tapped item's snippet.
     */
    public static String id;
    
    public static String getId(){
    	return id;
    }
    
    public MapItemizedOverlay(Drawable defaultMarker) {
        // boundCenterBottom anchors the marker's bottom centre on the item's point.
        super(boundCenterBottom(defaultMarker));
    }
     
    public MapItemizedOverlay(Drawable defaultMarker, Context context) {
        this(defaultMarker);
        this.context = context;
    }
     
    @Override
    protected OverlayItem createItem(int i) {
      return mapOverlays.get(i);
    }
     
    @Override
    public int size() {
      return mapOverlays.size();
    }
    
    public void myAlert(String myText) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(myText)
		.setCancelable(true)
		.setPositiveButton(R.string.Map_offer_details, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showVenue();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();		
	}
	
	public void showVenue() {
		UserData.setListState(1);
		// Integer.valueOf throws NumberFormatException if the snippet is not a decimal number.
		UserData.setListVenue(Integer.valueOf(id));
		UserData.setListCaller(4);
		// Requires the context to be an Activity hosted in PoteoActivity.
		PoteoActivity ta = (PoteoActivity) ((Activity) context).getParent();
		ta.getMyTabHost().setCurrentTab(2);
	}

    
    @Override
    protected boolean onTap(int i) {    	
		id = mapOverlays.get(i).getSnippet();
		String brand = mapOverlays.get(i).getTitle();
		myAlert(brand);
    	
    	// Returning true marks the tap as handled.
    	return true;
    }
     
    public void addOverlay(OverlayItem overlay) {
        mapOverlays.add(overlay);
        // populate must follow each change so the overlay rereads size and createItem before
        // drawing.
        this.populate();
    }
	
}
