/*
 * Shows venues from PoteoActivity.poteoVenues as marker layers on a Google map, plus a layer for
 * the device's own location. onCreate builds the layers and attaches them to the map, then starts
 * a background thread that runs makeLayers behind a progress dialog. makeLayers maps each venue's
 * type string to a numeric code and posts addVenueIcon calls to the UI thread; returnRes, posted
 * last, dismisses the dialog and redraws. The layers, the map and the dialog are static fields, so
 * the static methods addVenueIcon, updateMap and returnRes can reach them.
 */
package com.zalnovel.poteo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MyMapActivity extends MapActivity {
	/**
	 * Tags the PoteoListActivity launch in showVenue, so its result comes back marked with 10.
	 */
	private static final int REQUEST_CODE=10;
	
	/**
	 * Used only as the position of the starter items that onCreate puts in each layer, in the
	 * microdegree units GeoPoint takes.
	 */
	private static final int latitudeE6 = -1;  
	private static final int longitudeE6 = -1;  
	/**
	 * Static so the static updateMap and returnRes can reach it; onCreate and gotoCenterMap
	 * reassign it each time they run.
	 */
	private static MapView mapView; 
	/**
	 * Layer 0 is built only when the config string is "1", and layers 1 to 20 only when it is "0".
	 * Layer n receives the venues whose type code is n, so any layer that was never built stays
	 * null.
	 */
	private static MapItemizedOverlay itemizedOverlay0 = null;
	private static MapItemizedOverlay itemizedOverlay1 = null;
	private static MapItemizedOverlay itemizedOverlay2 = null;
	private static MapItemizedOverlay itemizedOverlay3 = null;
	private static MapItemizedOverlay itemizedOverlay4 = null;
	private static MapItemizedOverlay itemizedOverlay5 = null;
	private static MapItemizedOverlay itemizedOverlay6 = null;
	private static MapItemizedOverlay itemizedOverlay7 = null;
	private static MapItemizedOverlay itemizedOverlay8 = null;
	private static MapItemizedOverlay itemizedOverlay9 = null;
	private static MapItemizedOverlay itemizedOverlay10 = null;
	private static MapItemizedOverlay itemizedOverlay11 = null;
	private static MapItemizedOverlay itemizedOverlay12 = null;
	private static MapItemizedOverlay itemizedOverlay13 = null;
	private static MapItemizedOverlay itemizedOverlay14 = null;
	private static MapItemizedOverlay itemizedOverlay15 = null;
	private static MapItemizedOverlay itemizedOverlay16 = null;
	private static MapItemizedOverlay itemizedOverlay17 = null;
	private static MapItemizedOverlay itemizedOverlay18 = null;
	private static MapItemizedOverlay itemizedOverlay19 = null;
	private static MapItemizedOverlay itemizedOverlay20 = null;	
	/**
	 * Static because the static returnRes dismisses it; onCreate assigns it before returnRes can
	 * run.
	 */
	private static ProgressDialog m_ProgressDialog = null;
	private Runnable layersTask;
	private MyLocationOverlay myLocationOverlay;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.map_layout);
         mapView = (MapView) findViewById(R.id.mapview);
         // Turns off the built-in zoom buttons; zoom level changes only through setZoom in this
         // class.
         mapView.setBuiltInZoomControls(false);
         
         List<Overlay> mapOverlays = mapView.getOverlays();
         
         // Selects category mode: one layer per venue type, each with its own marker image.
         if(getString(R.string.zalnovel_config).equals("0")){
        	 Drawable marker1 = getResources().getDrawable(R.drawable.type_accommodations);
        	 Drawable marker2 = getResources().getDrawable(R.drawable.type_autoservice);
        	 Drawable marker3 = getResources().getDrawable(R.drawable.type_bar);
        	 Drawable marker4 = getResources().getDrawable(R.drawable.type_beauty);
        	 Drawable marker5 = getResources().getDrawable(R.drawable.type_burger);
        	 Drawable marker6 = getResources().getDrawable(R.drawable.type_cafe);
        	 Drawable marker7 = getResources().getDrawable(R.drawable.type_cocktail);
        	 Drawable marker8 = getResources().getDrawable(R.drawable.type_disco);
        	 Drawable marker9 = getResources().getDrawable(R.drawable.type_event);
        	 Drawable marker10 = getResources().getDrawable(R.drawable.type_fashion);
        	 Drawable marker11 = getResources().getDrawable(R.drawable.type_hairdresser);
        	 Drawable marker12 = getResources().getDrawable(R.drawable.type_health);
        	 Drawable marker13 = getResources().getDrawable(R.drawable.type_hotdog);
        	 Drawable marker14 = getResources().getDrawable(R.drawable.type_icecream);
        	 Drawable marker15 = getResources().getDrawable(R.drawable.type_leisure);
        	 Drawable marker16 = getResources().getDrawable(R.drawable.type_other);
        	 Drawable marker17 = getResources().getDrawable(R.drawable.type_restaurant);
        	 Drawable marker18 = getResources().getDrawable(R.drawable.type_zalnovel);
        	 Drawable marker19 = getResources().getDrawable(R.drawable.type_shopping);
        	 Drawable marker20 = getResources().getDrawable(R.drawable.type_unknown);
        	        
             // The index of each layer and marker must match the type code that makeLayers
             // assigns, e.g. "bar" gives 3, so it goes into layer 3 with the type_bar marker.
             itemizedOverlay1 = new MapItemizedOverlay(marker1,this);
        	 itemizedOverlay2 = new MapItemizedOverlay(marker2,this);
        	 itemizedOverlay3 = new MapItemizedOverlay(marker3,this);
        	 itemizedOverlay4 = new MapItemizedOverlay(marker4,this);
        	 itemizedOverlay5 = new MapItemizedOverlay(marker5,this);
        	 itemizedOverlay6 = new MapItemizedOverlay(marker6,this);
        	 itemizedOverlay7 = new MapItemizedOverlay(marker7,this);
        	 itemizedOverlay8 = new MapItemizedOverlay(marker8,this);
        	 itemizedOverlay9 = new MapItemizedOverlay(marker9,this);
        	 itemizedOverlay10 = new MapItemizedOverlay(marker10,this);
        	 itemizedOverlay11 = new MapItemizedOverlay(marker11,this);
        	 itemizedOverlay12 = new MapItemizedOverlay(marker12,this);
        	 itemizedOverlay13 = new MapItemizedOverlay(marker13,this);
        	 itemizedOverlay14 = new MapItemizedOverlay(marker14,this);
        	 itemizedOverlay15 = new MapItemizedOverlay(marker15,this);
        	 itemizedOverlay16 = new MapItemizedOverlay(marker16,this);
        	 itemizedOverlay17 = new MapItemizedOverlay(marker17,this);
        	 itemizedOverlay18 = new MapItemizedOverlay(marker18,this);
        	 itemizedOverlay19 = new MapItemizedOverlay(marker19,this);
        	 itemizedOverlay20 = new MapItemizedOverlay(marker20,this);
        	 
        	 // All twenty starter items share this one point; each has the title "Hello" and a
        	 // snippet equal to its layer number.
        	 GeoPoint point1 = new GeoPoint(latitudeE6, longitudeE6);
        	 OverlayItem overlayitem1 = new OverlayItem(point1, "Hello", "1");
        	 OverlayItem overlayitem2 = new OverlayItem(point1, "Hello", "2");
        	 OverlayItem overlayitem3 = new OverlayItem(point1, "Hello", "3");
        	 OverlayItem overlayitem4 = new OverlayItem(point1, "Hello", "4");
        	 OverlayItem overlayitem5 = new OverlayItem(point1, "Hello", "5");
        	 OverlayItem overlayitem6 = new OverlayItem(point1, "Hello", "6");
        	 OverlayItem overlayitem7 = new OverlayItem(point1, "Hello", "7");
        	 OverlayItem overlayitem8 = new OverlayItem(point1, "Hello", "8");
        	 OverlayItem overlayitem9 = new OverlayItem(point1, "Hello", "9");
        	 OverlayItem overlayitem10 = new OverlayItem(point1, "Hello", "10");
        	 OverlayItem overlayitem11 = new OverlayItem(point1, "Hello", "11");
        	 OverlayItem overlayitem12 = new OverlayItem(point1, "Hello", "12");
        	 OverlayItem overlayitem13 = new OverlayItem(point1, "Hello", "13");
        	 OverlayItem overlayitem14 = new OverlayItem(point1, "Hello", "14");
        	 OverlayItem overlayitem15 = new OverlayItem(point1, "Hello", "15");
        	 OverlayItem overlayitem16 = new OverlayItem(point1, "Hello", "16");
        	 OverlayItem overlayitem17 = new OverlayItem(point1, "Hello", "17");
        	 OverlayItem overlayitem18 = new OverlayItem(point1, "Hello", "18");
        	 OverlayItem overlayitem19 = new OverlayItem(point1, "Hello", "19");
        	 OverlayItem overlayitem20 = new OverlayItem(point1, "Hello", "20");
        	 
        	 itemizedOverlay1.addOverlay(overlayitem1);
        	 itemizedOverlay2.addOverlay(overlayitem2);
        	 itemizedOverlay3.addOverlay(overlayitem3);
        	 itemizedOverlay4.addOverlay(overlayitem4);
        	 itemizedOverlay5.addOverlay(overlayitem5);
        	 itemizedOverlay6.addOverlay(overlayitem6);
        	 itemizedOverlay7.addOverlay(overlayitem7);
        	 itemizedOverlay8.addOverlay(overlayitem8);
        	 itemizedOverlay9.addOverlay(overlayitem9);
        	 itemizedOverlay10.addOverlay(overlayitem10);
        	 itemizedOverlay11.addOverlay(overlayitem11);
        	 itemizedOverlay12.addOverlay(overlayitem12);
        	 itemizedOverlay13.addOverlay(overlayitem13);
        	 itemizedOverlay14.addOverlay(overlayitem14);
        	 itemizedOverlay15.addOverlay(overlayitem15);
        	 itemizedOverlay16.addOverlay(overlayitem16);
        	 itemizedOverlay17.addOverlay(overlayitem17);
        	 itemizedOverlay18.addOverlay(overlayitem18);
        	 itemizedOverlay19.addOverlay(overlayitem19);
        	 itemizedOverlay20.addOverlay(overlayitem20);
        	 
        	 // Overlays are drawn in list order, so a layer added later is drawn over the ones
        	 // before it, and layer 20 ends up on top.
        	 mapOverlays.add(itemizedOverlay1);
             mapOverlays.add(itemizedOverlay2);
             mapOverlays.add(itemizedOverlay3);
             mapOverlays.add(itemizedOverlay4);
             mapOverlays.add(itemizedOverlay5);
             mapOverlays.add(itemizedOverlay6);
             mapOverlays.add(itemizedOverlay7);
             mapOverlays.add(itemizedOverlay8);
             mapOverlays.add(itemizedOverlay9);
             mapOverlays.add(itemizedOverlay10);
             mapOverlays.add(itemizedOverlay11);
             mapOverlays.add(itemizedOverlay12);
             mapOverlays.add(itemizedOverlay13);
             mapOverlays.add(itemizedOverlay14);
             mapOverlays.add(itemizedOverlay15);
             mapOverlays.add(itemizedOverlay16);
             mapOverlays.add(itemizedOverlay17);
             mapOverlays.add(itemizedOverlay18);
             mapOverlays.add(itemizedOverlay19);
             mapOverlays.add(itemizedOverlay20);
        	}
        
        // A separate test, not an else: with "1" a single pin layer numbered 0 holds every venue.
        // With any other value neither branch runs, no venue layer exists and addVenueIcon drops
        // every item.
        if(getString(R.string.zalnovel_config).equals("1")){
	         GeoPoint point0 = new GeoPoint(latitudeE6, longitudeE6);
	         Drawable marker0 = getResources().getDrawable(R.drawable.map_pin);
	         itemizedOverlay0 = new MapItemizedOverlay(marker0,this);
	         OverlayItem overlayitem0 = new OverlayItem(point0, "Hi", "0");
	         itemizedOverlay0.addOverlay(overlayitem0);
	         mapOverlays.add(itemizedOverlay0);
        }

         // Final so the first-fix runnable below can capture it.
         final MapController mapController = mapView.getController();
         mapController.setZoom(16); 
         
         // Added after the venue layers, so the location marker is drawn over them.
         myLocationOverlay = new MyLocationOverlay(this, mapView);

         List<Overlay> list1 = mapView.getOverlays();
         list1.add(myLocationOverlay);
         myLocationOverlay.enableMyLocation();

         // Moves the map to the first location fix once one arrives, at the zoom of 16 set above.
         myLocationOverlay.runOnFirstFix(new Runnable() {

              @Override
              public void run() {
                  mapController.animateTo(myLocationOverlay.getMyLocation());
              } 
                        	             
         } );	
         
         // Builds the layers off the UI thread, so the loop over the venue list does not block the
         // screen while the dialog is showing.
         layersTask = new Runnable(){
             @Override
             public void run() {
                 makeLayers();
             }
         };
         // A null ThreadGroup puts the thread in the default group.
         Thread thread =  new Thread(null, layersTask, "MagentoBackground");
         thread.start();
         // Shown after the thread starts, but returnRes cannot dismiss it too early: returnRes is
         // posted to the UI thread, which is busy running onCreate until this assignment is done.
         // The last argument makes the dialog indeterminate.
         m_ProgressDialog = ProgressDialog.show(this,    
               "Please wait...", getString(R.string.MainUI_msg_loading_data), true);
	}

	/**
	 * Also runs right after onCreate, so on first start enableMyLocation is called twice in a row.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onPause stopped the location updates
		myLocationOverlay.enableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume so location updates run only while the map is in the foreground.
		myLocationOverlay.disableMyLocation();
	}
	
	/**
	 * Public with a single View argument, the form a layout onClick handler needs. It centres on
	 * the coordinates held by UserData, passed straight to GeoPoint as microdegrees, and resets
	 * the zoom to 16.
	 */
	public void gotoCenterMap(View V)
	{
         mapView = (MapView) findViewById(R.id.mapview);
		 MapController mapController = mapView.getController();

         new MyLocationOverlay(this, mapView);
         mapController.animateTo(new GeoPoint(
        		 UserData.getLat1E6(),UserData.getLng1E6()));
        
         mapController.setZoom(16); 
         Log.e("mapdebug", "lat:" + UserData.getLat1E6() + " lng:" + UserData.getLng1E6());
	}
	
	/**
	 * Required by MapActivity; false reports that no route is shown on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    /**
     * Must run on the UI thread, as makeLayers arranges, because the layers are already attached
     * and drawn there. The venue id becomes the item's snippet, e.g. 42 gives "42".
     */
    public static void addVenueIcon(int lat, int lng, int venue_id, int type, String name){
        GeoPoint p = new GeoPoint(lat,lng);
    	OverlayItem overlayitem = new OverlayItem(p, name, ""+String.valueOf(venue_id));
        
        // Each empty else closes the inner null check, so the next else-if belongs to the type
        // test. A type outside 0 to 20, or one whose layer is null, adds nothing and reports
        // nothing.
        if(type==1)if(itemizedOverlay1!=null)itemizedOverlay1.addOverlay(overlayitem); else;
        else if(type==2)if(itemizedOverlay2!=null)itemizedOverlay2.addOverlay(overlayitem); else;
        else if(type==3)if(itemizedOverlay3!=null)itemizedOverlay3.addOverlay(overlayitem); else;
        else if(type==4)if(itemizedOverlay4!=null)itemizedOverlay4.addOverlay(overlayitem); else;
        else if(type==5)if(itemizedOverlay5!=null)itemizedOverlay5.addOverlay(overlayitem); else;
        else if(type==6)if(itemizedOverlay6!=null)itemizedOverlay6.addOverlay(overlayitem); else;
        else if(type==7)if(itemizedOverlay7!=null)itemizedOverlay7.addOverlay(overlayitem); else;
        else if(type==8)if(itemizedOverlay8!=null)itemizedOverlay8.addOverlay(overlayitem); else;
        else if(type==9)if(itemizedOverlay9!=null)itemizedOverlay9.addOverlay(overlayitem); else;
        else if(type==10)if(itemizedOverlay10!=null)itemizedOverlay10.addOverlay(overlayitem); else;
        else if(type==11)if(itemizedOverlay11!=null)itemizedOverlay11.addOverlay(overlayitem); else;
        else if(type==12)if(itemizedOverlay12!=null)itemizedOverlay12.addOverlay(overlayitem); else;
        else if(type==13)if(itemizedOverlay13!=null)itemizedOverlay13.addOverlay(overlayitem); else;
        else if(type==14)if(itemizedOverlay14!=null)itemizedOverlay14.addOverlay(overlayitem); else;
        else if(type==15)if(itemizedOverlay15!=null)itemizedOverlay15.addOverlay(overlayitem); else;
        else if(type==16)if(itemizedOverlay16!=null)itemizedOverlay16.addOverlay(overlayitem); else;
        else if(type==17)if(itemizedOverlay17!=null)itemizedOverlay17.addOverlay(overlayitem); else;
        else if(type==18)if(itemizedOverlay18!=null)itemizedOverlay18.addOverlay(overlayitem); else;
        else if(type==19)if(itemizedOverlay19!=null)itemizedOverlay19.addOverlay(overlayitem); else;
        else if(type==20)if(itemizedOverlay20!=null)itemizedOverlay20.addOverlay(overlayitem); else;
        else if(type==0)if(itemizedOverlay0!=null)itemizedOverlay0.addOverlay(overlayitem); else;
	}
	
    /**
     * Runs on the background thread. It only reads venue fields and posts each add to the UI
     * thread, so no layer is changed off that thread.
     */
    private void makeLayers() {
    	for(int i=0;i<PoteoActivity.poteoVenues.size();i++)
    	{
    		// unknown venue types fall back to the cafe layer
    		int venueType=6;
    		PoteoVenue pv = PoteoActivity.poteoVenues.get(i);
        	// Only venues with status 0 are placed; the others are skipped without a log entry.
        	if(pv.getStatus()==0){
        		// In config "1" every venue gets type 0, the single pin layer, whatever its type
        		// string.
        		if(getString(R.string.zalnovel_config).equals("0")){
			        // The match is exact and case-sensitive, so "Cafe" or "bar " matches nothing
			        // and the venue keeps the default 6.
			        if(pv.getVenueType().equals("accommodations")) venueType = 1;
			   	    else
			   	     if(pv.getVenueType().equals("autoservice")) venueType = 2;
			   	     else
			   	     if(pv.getVenueType().equals("bar")) venueType = 3;
			   	     else
			   	     if(pv.getVenueType().equals("beauty")) venueType = 4;
			   	     else
			   	     if(pv.getVenueType().equals("burger")) venueType = 5;
			   	     else
			   	     if(pv.getVenueType().equals("cafe")) venueType = 6;
			   	     else
			   	     if(pv.getVenueType().equals("cocktail")) venueType = 7;
			   	     else
			   	     if(pv.getVenueType().equals("disco")) venueType = 8;
			   	     else
			   	     if(pv.getVenueType().equals("event")) venueType = 9;
			   	     else
			   	     if(pv.getVenueType().equals("fashion")) venueType = 10;
			   	     else
			   	     if(pv.getVenueType().equals("hairdresser")) venueType = 11;
			   	     else
			   	     if(pv.getVenueType().equals("health")) venueType = 12;
			   	     else
			   	     if(pv.getVenueType().equals("hotdog")) venueType = 13;
			   	     else
			   	     if(pv.getVenueType().equals("icecream")) venueType = 14;
				   	 else
				   	 if(pv.getVenueType().equals("leisure")) venueType = 15;
					 else
					 if(pv.getVenueType().equals("other")) venueType = 16;
					 else
					 if(pv.getVenueType().equals("restaurant")) venueType = 17; 
					 else
					 if(pv.getVenueType().equals("zalnovel")) venueType = 18; 
					 else
				     if(pv.getVenueType().equals("shopping")) venueType = 19;
					 else
					 if(pv.getVenueType().equals("unknown")) venueType = 20;	   	
        		}
        		else venueType = 0;

        		// The int cast truncates toward zero, e.g. 12.5 degrees gives 12500000 and -3.25
        		// gives -3250000.
        		Log.v("mapLayers", "add lat:" + (int) (pv.getLat()*1E06) + " lon:" + (int) (pv.getLon()*1E06));
        		// The layers are already on the map, so the items go into them on the UI thread that
        		// draws them; returnRes redraws the map after the last one. getVenueId() must parse
        		// as an integer, or Integer.valueOf throws and the loop stops before the dialog is
        		// dismissed.
        		final int lat = (int) (pv.getLat()*1E06), lng = (int) (pv.getLon()*1E06), id = Integer.valueOf(pv.getVenueId()), type = venueType;
        		final String name = pv.getVenueName();
        		// Runnables posted from a background thread run in the order they were posted, so
        		// every add finishes before returnRes.
        		runOnUiThread(new Runnable() {
        			public void run() {
        				addVenueIcon(lat, lng, id, type, name);
        			}
        		});
        	}
    	}
        // Posted after the loop, so the dialog is dismissed only once every venue is in its layer.
        runOnUiThread(returnRes);
    }
    
    /**
     * Static because it reads only the static dialog and map.
     */
    private static Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        	m_ProgressDialog.dismiss();
        	// onCreate already attached the layers; the map only needs drawing again.
        	mapView.invalidate();
      }
    };

    /**
     * Appends each non-null layer to the map's overlay list and redraws. Each call adds one more
     * entry for each layer that exists, on top of those onCreate already added.
     */
    public static void updateMap(){
    	if(itemizedOverlay0!=null)mapView.getOverlays().add(itemizedOverlay0); else;
        if(itemizedOverlay1!=null)mapView.getOverlays().add(itemizedOverlay1); else;
        if(itemizedOverlay2!=null)mapView.getOverlays().add(itemizedOverlay2); else;
        if(itemizedOverlay3!=null)mapView.getOverlays().add(itemizedOverlay3); else;
        if(itemizedOverlay4!=null)mapView.getOverlays().add(itemizedOverlay4); else;
        if(itemizedOverlay5!=null)mapView.getOverlays().add(itemizedOverlay5); else;
        if(itemizedOverlay6!=null)mapView.getOverlays().add(itemizedOverlay6); else;
        if(itemizedOverlay7!=null)mapView.getOverlays().add(itemizedOverlay7); else;
        if(itemizedOverlay8!=null)mapView.getOverlays().add(itemizedOverlay8); else;
        if(itemizedOverlay9!=null)mapView.getOverlays().add(itemizedOverlay9); else;
        if(itemizedOverlay10!=null)mapView.getOverlays().add(itemizedOverlay10); else;
        if(itemizedOverlay11!=null)mapView.getOverlays().add(itemizedOverlay11); else;
        if(itemizedOverlay12!=null)mapView.getOverlays().add(itemizedOverlay12); else;
        if(itemizedOverlay13!=null)mapView.getOverlays().add(itemizedOverlay13); else;
        if(itemizedOverlay14!=null)mapView.getOverlays().add(itemizedOverlay14); else;
        if(itemizedOverlay15!=null)mapView.getOverlays().add(itemizedOverlay15); else;
        if(itemizedOverlay16!=null)mapView.getOverlays().add(itemizedOverlay16); else;
        if(itemizedOverlay17!=null)mapView.getOverlays().add(itemizedOverlay17); else;
        if(itemizedOverlay18!=null)mapView.getOverlays().add(itemizedOverlay18); else;
        if(itemizedOverlay19!=null)mapView.getOverlays().add(itemizedOverlay19); else;
        if(itemizedOverlay20!=null)mapView.getOverlays().add(itemizedOverlay20); else;
        mapView.invalidate();
    }

    /**
     * Passes MapItemizedOverlay's current id to PoteoListActivity under the key "id", and waits
     * for a result tagged with REQUEST_CODE.
     */
    public void showVenue(View view){
        Intent intent = new Intent(getApplicationContext(), PoteoListActivity.class);
    	intent.putExtra("id",MapItemizedOverlay.getId());
        startActivityForResult(intent,REQUEST_CODE);	
	}
}
