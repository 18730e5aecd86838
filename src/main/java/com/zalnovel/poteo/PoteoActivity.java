/*
 * Hosts the app's five-tab screen and holds state shared through static fields: the latest device
 * location and lists of venues, chains, offers, bonuses and push messages. onCreate stores server
 * settings in UserData, builds the tabs and starts location updates from both the network and GPS
 * providers, copying each fix into UserData as strings. onStop removes those updates and onRestart
 * requests them again. Static helpers parse server JSON into the offer and push-message lists,
 * attach each venue's newest offer and today's opening hours, and work out the phone-to-server
 * clock difference. Custom click handlers on each tab decide whether a tap switches tabs, reloads
 * the current one, or does nothing while UserData hides the tab host.
 */
package com.zalnovel.poteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoteoActivity extends TabActivity {
    // Tab bar:
	public TabHost tabHost;
  
	// Internet connection:
	static ConnectionDetector cd;
	/**
	 * Set to the last known fix at start and overwritten by every later fix from either provider;
	 * stays null until some fix exists.
	 */
	public static Location curLocation;
	private LocationListener ll;
	private LocationManager lm;
			
	// Data Vectors:		
	public static ArrayList<PoteoVenue> poteoVenues = new ArrayList<PoteoVenue>();
	public static ArrayList<PoteoVenue> poteoChains = new ArrayList<PoteoVenue>();
	/**
	 * Each extractOffers call assigns a new list here rather than clearing the old one.
	 */
	public static ArrayList<PoteoOffers> poteoOffers = new ArrayList<PoteoOffers>();
	public static ArrayList<PoteoBonus> poteoBonuses = new ArrayList<PoteoBonus>(); 
	/**
	 * Each extractPushMessages call assigns a new list here rather than clearing the old one.
	 */
	public static ArrayList<PushMessagesList> poteoMessages = new ArrayList<PushMessagesList>();
	TextView lblMessage;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poteo);
        
        UserData.setServer(getString(R.string.server));
        UserData.setPushId(getString(R.string.pushId));
                       
        // Setup tab
        setupTab();
        
    	// Check GPS and Network usage
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When GPS is off the user is told and sent to the system location settings, but the
        // activity carries on and still registers for both providers below.
        if (!gpsEnabled) {
        	Toast toast = Toast.makeText(this, getString(R.string.enable_gps), Toast.LENGTH_LONG);
        	toast.show();
        	enableLocationSettings();
        }
        
        ll = new gpsListener();
    	// A minTime and minDistance of 0 ask for every update the provider delivers; one listener
    	// serves both providers, so whichever fix arrives last wins.
    	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
    	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
    	
    	// Start location calculation 
        curLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);	        
        // The GPS last known fix is preferred; the network one is used only when GPS has none.
        if (curLocation == null) {
        	curLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	           	
        }
        
        // With no cached fix at all, the UserData coordinates stay as they were until
        // onLocationChanged fires.
        if (curLocation != null) {
        	UserData.setLat(String.valueOf(curLocation.getLatitude()));
			UserData.setLng(String.valueOf(curLocation.getLongitude()));
			UserData.setAcc(String.valueOf(curLocation.getAccuracy()));
			Log.v("PoteoActivity", "onCreate lat=" + UserData.getLat() + " lng=" + UserData.getLng() + " acc=" + UserData.getAcc());
        }
    }
    
    public void centerMap(View view) {
    	Log.e("centerMAP", "NO CONTENTS YET");
    }
    
    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }
        
    @Override
    public void onNewIntent(Intent intent){
       // Stores the new intent so later getIntent calls return it instead of the one that first
       // launched the activity.
       setIntent(intent);
    }
			
	@Override
	public void onResume() {
		super.onResume();
		Log.d("PoteoActivity", "onResume:  ReloadList:" + UserData.getReloadList() +" venues:"+poteoVenues.size()+" liststate:"+UserData.getListState()+" listVenue:"+UserData.getListVenue());
		
		// An empty venue list sets the reload flag in UserData, whatever its current value.
		if ((poteoVenues == null)||(poteoVenues.size() == 0))  {
			UserData.setReloadList(true);
			Log.v("PoteoActivity", "onResume:  VENUELIST IS EMPTY!");
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// onStop removed the updates
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
	}

	@Override
	public void onStop() {
		super.onStop();      // Always call the superclass method first
		
		// Handle location area stuff
		lm.removeUpdates(ll);
		Log.v("PoteoActivity", "onStop() lm.removeUpdates(ll)");
	}	
		
	/**
	 * Each fix overwrites curLocation and the lat, lng and accuracy strings in UserData; provider
	 * enable, disable and status events are ignored.
	 */
	private class gpsListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			curLocation = location;
			UserData.setLat(String.valueOf(location.getLatitude()));
			UserData.setLng(String.valueOf(location.getLongitude()));
			UserData.setAcc(String.valueOf(location.getAccuracy()));
			Log.v("PoteoActivity", "onLocationChanged(): lat=" + UserData.getLat() + " lng=" + UserData.getLng() + " acc=" + UserData.getAcc());
		}

		@Override
		public void onProviderDisabled(String provider) {	
		}

		@Override
		public void onProviderEnabled(String provider) {	
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	
		}
		
	}
	
	// Populate Offer Vectors
	public static void extractOffers(JSONObject jObject) {
		poteoOffers = new ArrayList<PoteoOffers>();
		try {
			// Make array to hold offer data
			JSONArray offersObject = jObject.getJSONArray("offers");
			for (int offCnt = 0; offCnt < offersObject.length(); offCnt++) {
				Log.v("extractOffers", "offer:"+String.valueOf(offCnt));
			    PoteoOffers o = new PoteoOffers();
				o.setOfferId(offersObject.getJSONObject(offCnt).getString("id"));
				// The id is kept as text and also parsed to an int; a non-numeric id throws
				// NumberFormatException, which the catch below turns into the end of the loop,
				// dropping this offer and all later ones.
				o.setId(Integer.parseInt(o.getOfferId()));
				Log.v("extractOffers", "offer:"+String.valueOf(offCnt)+" id:"+o.getId());
				o.setStatus(Integer.valueOf(offersObject.getJSONObject(offCnt).getString("status")));
				o.setText(offersObject.getJSONObject(offCnt).getString("text"));
				o.setCouponTimer(Integer.valueOf(offersObject.getJSONObject(offCnt).getString("couponTimer")));
								
				// isNull is true both for a JSON null and for a missing key, so either case stores
				// 0.
				if(offersObject.getJSONObject(offCnt).isNull("expiresUnix")) {
					o.setExpiresUnix(0);
				} else {
					o.setExpiresUnix(offersObject.getJSONObject(offCnt).getInt("expiresUnix"));
				}
				
				if(offersObject.getJSONObject(offCnt).isNull("endtimeUnix")) {
					o.setEndTimeUnix(0);
				} else {
					o.setEndTimeUnix(offersObject.getJSONObject(offCnt).getInt("endtimeUnix"));
				}
				
				// optJSONArray returns null when "venues" is absent; such an offer has no venues.
				JSONArray venuesArr = offersObject.getJSONObject(offCnt).optJSONArray("venues");
				for (int offVenueCnt = 0; venuesArr != null && offVenueCnt < venuesArr.length(); offVenueCnt++) {
					int n = venuesArr.getInt(offVenueCnt);
					Log.v("devlog", "Offer venues:"+n);
					// Only the first ten venue ids fit the fixed slots; an eleventh or later id is
					// read and logged but not stored. For venues [7, 9], slot 1 gets 7 and slot 2
					// gets 9, and the other slots are not set.
					if (offVenueCnt == 0)
						o.setVenue1(n);
					else if (offVenueCnt == 1)
						o.setVenue2(n);
					else if (offVenueCnt == 2)
						o.setVenue3(n);
					else if (offVenueCnt == 3)
						o.setVenue4(n);
					else if (offVenueCnt == 4)
						o.setVenue5(n);
					else if (offVenueCnt == 5)
						o.setVenue6(n);
					else if (offVenueCnt == 6)
						o.setVenue7(n);
					else if (offVenueCnt == 7)
						o.setVenue8(n);
					else if (offVenueCnt == 8)
						o.setVenue9(n);
					else if (offVenueCnt == 9)
						o.setVenue10(n);
				}
				// Added only after every field is set, so an offer that fails midway never reaches
				// the list.
				poteoOffers.add(o);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("extractOffers", "EXCEPTION IN JSON");
		}	
		
		// Move text from offer to venue
		fixMessInOffersShittyDefinitions();
	}
	
	/**
	 * Linear search that returns the first venue with a matching id; with no match or an empty
	 * venue list it returns "Message".
	 */
	public static String getVenueName(int id) {
		Log.v("getVenueNameWithId", "id:"+id);
		String venueName;
		
		// Default name when no venue matches
		venueName = "Message";
		for (int i = 0; i < poteoVenues.size(); i++) {				
			Log.v("getVenueName", "search for id:"+id+" i="+i+" id="+poteoVenues.get(i).getVenueId());
		    if (poteoVenues.get(i).getVenueId() == id) {
		    	venueName = poteoVenues.get(i).getVenueName();
		    	break;
		    }
		}
		return venueName;
	}
	
	public static void extractPushMessages(JSONArray jArray) {
		// Reset list
		poteoMessages = new ArrayList<PushMessagesList>();
	
		try {
			for (int msgCnt = 0; msgCnt < jArray.length(); msgCnt++) {
				Log.v("extractPushMessages", "msg:"+String.valueOf(msgCnt));
				PushMessagesList o = new PushMessagesList();
				// A non-numeric id ends the loop through the catch, keeping the messages already
				// added.
				o.setMessageId(Integer.parseInt(jArray.getJSONObject(msgCnt).getString("id")));
				Log.v("extractPushMessages", "msg:"+String.valueOf(msgCnt)+" id:"+o.getMessageId());
				o.setMessageText(jArray.getJSONObject(msgCnt).getString("message"));	
				
				int mVenueId;
				// A message with no venue field gets 0, which getVenueName maps to "Message"
				// unless some venue has id 0.
				mVenueId = jArray.getJSONObject(msgCnt).optInt("venue", 0);
								
				// Names are resolved now from poteoVenues, so the venue list must be loaded before
				// this runs for the names to match.
				o.setMessageVenueName(getVenueName(mVenueId));
				o.setMessageTime(jArray.getJSONObject(msgCnt).getString("timestamp"));	
				poteoMessages.add(o);
			}
			Log.d("extractPushMessages", "#of pushmsgs=" + poteoMessages.size()); 
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("extractPushMessages", "EXCEPTION IN JSON");
		}
	}
	
	/**
	 * Device time in whole seconds since the epoch; the integer division drops the milliseconds.
	 */
	public static long getPhoneTSAsSeconds() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis() / 1000;
	}
	
	/**
	 * Reads serverTime as "yyyy-MM-dd HH:mm:ss" by fixed character positions and stores local
	 * minus server seconds in UserData. A string shorter than 19 characters throws
	 * StringIndexOutOfBoundsException and a non-digit throws NumberFormatException; neither is
	 * caught here.
	 */
	public static void setUserDataTimeDiff(String serverTime) {
		long server_ts = 0;
		long local_ts = getPhoneTSAsSeconds();
		
		// Calculate server TS (from "2012-01-01 00:00:00")
		Calendar c = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT");
		// getTimeZone returns a fresh instance, so this offset affects only this calendar: the
		// server time is read as a fixed one hour ahead of GMT with no daylight saving, so
		// "2012-01-01 01:00:00" becomes 00:00:00 GMT that day.
		tz.setRawOffset(3600000);
		c.setTimeZone(tz);
		// The month is 1-based in the string and 0-based in Calendar, hence the -1. Milliseconds
		// are not reset, but they stay below 1000 and the division below drops them.
		c.set(Integer.parseInt(serverTime.substring(0,4)), Integer.parseInt(serverTime.substring(5,7))-1, Integer.parseInt(serverTime.substring(8,10)), Integer.parseInt(serverTime.substring(11,13)), Integer.parseInt(serverTime.substring(14,16)), Integer.parseInt(serverTime.substring(17,19)));
		server_ts = c.getTimeInMillis() / 1000;
		Log.v("diff", "serverStr."+serverTime+" localStr: localTS:"+local_ts+" serverTS:"+server_ts);

		// Positive when the phone clock is ahead: a phone reading 30 seconds past the server time
		// stores 30.
		UserData.setTimediff(local_ts-server_ts);
	}
	
	/**
	 * For each venue, clears the newest-offer fields, sets today's opening hours, then matches
	 * offers by their first venue slot only. It reads both poteoVenues and poteoOffers, so
	 * extractOffers calls it once parsing ends.
	 */
	public static void fixMessInOffersShittyDefinitions() {			
		// Move text from offer to venue
		for (PoteoVenue v : poteoVenues) {
			int findId = v.getVenueId();
			int findChain = v.getVenueChain();
			v.setNewestOfferId(0); 
			v.setNewestOfferExpires("0");
			v.setNewestOfferInfo("");
			
			Log.v("devlog", "v:"+String.valueOf(v.getVenueId()));
		
			// Set opening hours		
			String todayOpen = "";
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and 7 falls to the final else.
			// todayOpen is empty, so each branch copies that day's hours unchanged.
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			if (today == 1){
				v.setOpening(v.getOpeningSun());
			} else if (today == 2){
				v.setOpening(todayOpen + v.getOpeningMon());
			} else if (today == 3){
				v.setOpening(todayOpen + v.getOpeningTue());
			} else if (today == 4){
				v.setOpening(todayOpen + v.getOpeningWed());
			} else if (today == 5){
				v.setOpening(todayOpen + v.getOpeningThu());
			} else if (today == 6){
				v.setOpening(todayOpen + v.getOpeningFri());
			} else {
				v.setOpening(todayOpen + v.getOpeningSat());
			}	
			 
		    // Each match overwrites the one before, so the last matching offer in list order wins:
		    // if the offers at positions 0 and 3 both have venue1 equal to 5, venue 5 ends up with
		    // the one at position 3.
		    for (int i = 0; i < poteoOffers.size(); i++) {
		    	PoteoOffers o = poteoOffers.get(i);
			    	if (o.getVenue1() == findId) {
			    		Log.v("devlog", "anal:"+String.valueOf(o.getVenue1())+" , "+String.valueOf(o.getId()));
			    		v.setNewestOfferId(o.getId());
			    		v.setNewestOfferInfo(o.getText());
			    		v.setNewestOfferExpires(o.getExpires());
			    	}
			    	if (o.getVenue1() == findChain) {
			    		Log.v("devlog", "anal:"+String.valueOf(o.getVenue1())+" , "+String.valueOf(o.getId()));
			    	}
			    }
			}
	}

	// Setup tab	
	public void setupTab(){
		//	Local variables and tab widget
		Resources res = getResources();
		// Tabs are added in a fixed order: scan 0, claim 1, list 2, map 3, profile 4. The click
		// handlers, reloadList and doFilterButtonPress all depend on these indices.
		tabHost = getTabHost();  
		TabHost.TabSpec spec;  
		Intent intent;  
		
		// Scan config
		if (getString(R.string.view_scan_config).equals("1")) {
			// Scan View
			intent = new Intent().setClass(this, CameraTestActivity.class);
			// A view_scan_config of "1" puts CameraTestActivity under the tag "ZBAR"; any other
			// value puts ScanQRActivity under "scan". Either one sits at index 0.
			spec = tabHost.newTabSpec("ZBAR").setIndicator(getString(R.string.MainUI_view_title_checkin),
						res.getDrawable(R.drawable.tab_scan)).setContent(intent);
			tabHost.addTab(spec);
	    } else {
			// Scan View
			intent = new Intent().setClass(this, ScanQRActivity.class);
			spec = tabHost.newTabSpec("scan").setIndicator(getString(R.string.MainUI_view_title_checkin),
						res.getDrawable(R.drawable.tab_scan)).setContent(intent);
			tabHost.addTab(spec);
	    }
		
		// Claim View
		intent = new Intent().setClass(this, PoteoClaimActivity.class);
		spec = tabHost.newTabSpec("claim").setIndicator(getString(R.string.MainUI_view_title_claim),
					res.getDrawable(R.drawable.tab_bonus)).setContent(intent);
		tabHost.addTab(spec);	
		    
		// List View 
		intent = new Intent().setClass(this, PoteoListActivity.class);
		// A listHome of 0 gives the list label and icon, and any other value gives the home ones;
		// the tag stays "list" either way.
		if (UserData.listHome == 0) 
			spec = tabHost.newTabSpec("list").setIndicator(getString(R.string.MainUI_view_title_list),
						res.getDrawable(R.drawable.tab_list)).setContent(intent);
		else 
			spec = tabHost.newTabSpec("list").setIndicator(getString(R.string.MainUI_view_title_home),
					res.getDrawable(R.drawable.tab_home)).setContent(intent);
		tabHost.addTab(spec);	
		
		// Map View
		intent = new Intent().setClass(this, MyMapActivity.class);
		spec = tabHost.newTabSpec("map").setIndicator(getString(R.string.MainUI_view_title_map),
					res.getDrawable(R.drawable.tab_map)).setContent(intent);
		tabHost.addTab(spec);
		
		// Profile View
		intent = new Intent().setClass(this, PoteoProfileActivity.class);
		spec = tabHost.newTabSpec("profile").setIndicator(getString(R.string.MainUI_view_title_profile),
								res.getDrawable(R.drawable.tab_profile)).setContent(intent);
		
		tabHost.addTab(spec);
		
		// View to show when opening app
		tabHost.setCurrentTab(4);
				
		// setOnClickListener replaces the tab's own click handling, so each listener below does
		// the switching itself and ignores taps while getHideTabHost is true.
		getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Each tap on the scan tab resets the scanner state to 0.
		    	if (!UserData.getHideTabHost()) {
		    		// Statemachine in Scanner
			    	UserData.myScanState = 0; 
			    	((Button) findViewById(R.id.buttonFilter)).setVisibility(View.GONE);
			    	
			    	// Tab
			    	tabHost.setCurrentTab(0);
			    	setTitle("");
		    	}
		    }
		});
		
		getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserData.getHideTabHost()) {
					// Remove Filter button
			    	((Button) findViewById(R.id.buttonFilter)).setVisibility(View.GONE);
			    	
			    	// Switch to tab
			    	if (tabHost.getCurrentTab() == 1) {
			    		// We are already on the CLAIM tab so reload
			    		PoteoClaimActivity activity = (PoteoClaimActivity)getLocalActivityManager().getActivity("claim");
						// A second tap on claim asks the running claim activity to reload instead
						// of switching tabs.
						activity.reloadBonuses();
			    	} else {
			    		tabHost.setCurrentTab(1);
			    	}
			    	setTitle("");
				}
			}
		});
		
		getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserData.getHideTabHost()) {
					UserData.setListCaller(0);
					Log.v("Devlog", "liststate = "+UserData.getListState());
					// Tapping list while already on it goes back a page when listState is 1 and
					// listHome is 0; otherwise it switches to map and back, selecting the list tab
					// anew.
					if (getTabHost().getCurrentTabTag().equals("list")) { 
						if ((UserData.getListState() == 1) && (UserData.listHome == 0)) {
							PoteoListActivity activity = (PoteoListActivity)getLocalActivityManager().getActivity("list");
							activity.prevPage();
						} else {
							tabHost.setCurrentTab(3);	
							tabHost.setCurrentTab(2);
						}
					} else {
						tabHost.setCurrentTab(2);
					}				
					
					// Show Filter button
					if (UserData.getListState() == 0) {
				    	// The filter button and the title are reset only when listState is 0.
				    	Button filterButton = ((Button) findViewById(R.id.buttonFilter));
				    	// The filter button is only shown when zalnovel_config is "0".
				    	if (getString(R.string.zalnovel_config).equals("0")) 
				    		filterButton.setVisibility(View.VISIBLE);
				    	setTitle("");
					}  
				}
			}
		});
		
		getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserData.getHideTabHost()) {
					// Remove Filter button
			    	((Button) findViewById(R.id.buttonFilter)).setVisibility(View.GONE);
			    	
			    	// Tab
			    	tabHost.setCurrentTab(3);
					setTitle("");
				}
			}
		});
		
		getTabWidget().getChildAt(4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserData.getHideTabHost()) {
					((Button) findViewById(R.id.buttonFilter)).setVisibility(View.GONE);
					setTitle("");
					if (getTabHost().getCurrentTabTag().equals("profile")) {	
						// Reload Profile by switching away and back
						tabHost.setCurrentTab(2);
						tabHost.setCurrentTab(4);
					} else
						tabHost.setCurrentTab(4);				
				}
			}
		});
	}

	public TabHost getMyTabHost() {
		return tabHost;
	}
	
	/**
	 * Switches to map and then back to list, the same step the list tab handler uses, so the list
	 * tab is selected anew.
	 */
	public void reloadList() {
		tabHost.setCurrentTab(3);	
		tabHost.setCurrentTab(2);
	}
	
	public void removeFilterBtn() {
		((Button) findViewById(R.id.buttonFilter)).setVisibility(View.GONE);
	}
	
	/**
	 * The button becomes visible only when zalnovel_config is "0"; with any other value its
	 * visibility is left as it was.
	 */
	public void showFilterBtn() {
		Button filterButton = ((Button) findViewById(R.id.buttonFilter));
		if (getString(R.string.zalnovel_config).equals("0")) 
			filterButton.setVisibility(View.VISIBLE);
	}
	
	// Shows the text as title, or the logo when the text is empty
	public void setTitle(String textS) {
		// With any other zalnovel_config the title view is left untouched.
		if (getString(R.string.zalnovel_config).equals("0")) {
			TextView tv = (TextView) findViewById(R.id.textViewPoteo);
			ImageView iv = (ImageView) findViewById(R.id.imageViewPoteoLogo);
			// The logo is hidden with alpha 0 rather than by visibility, so it keeps its place in
			// the layout.
			if (textS.length() > 0) {
				tv.setText(textS);
				iv.setAlpha(0);
			} else {
				tv.setText("");
				iv.setAlpha(255);	
			}
		}
	}
	
	/**
	 * Returns whatever the text view holds, even when zalnovel_config is not "0" and setTitle
	 * never writes to it.
	 */
	public String getTitleString() {
		TextView tv = (TextView) findViewById(R.id.textViewPoteo);
		return tv.getText().toString();
	}
	
	/**
	 * 0 while the list is shown and 1 while the filter list is shown; only doFilterButtonPress
	 * changes it.
	 */
	int filterBtnStatus = 0;
	// Pressed filter button
	public void FilterButton(View view) {
		doFilterButtonPress();
	}
	
	/**
	 * Toggles filterBtnStatus. From 0 it opens the filter list and labels the button as the list;
	 * from 1 it returns, labels the button as the filter, switches to map and back to list, and
	 * sets listState to 0. It uses the running "list" activity, so the list tab must have been
	 * opened first.
	 */
	public void doFilterButtonPress() {
		PoteoListActivity activity = (PoteoListActivity)getLocalActivityManager().getActivity("list");
    	Button filterButton = ((Button) findViewById(R.id.buttonFilter));
    	if (filterBtnStatus == 0) {
    		filterBtnStatus = 1;
    		activity.showFilterList();
    		filterButton.setText(getString(R.string.MainUI_view_title_list));
    	} else {
    		filterBtnStatus = 0;
    		activity.gotoFilterReturns();
    		filterButton.setText(getString(R.string.type_filter)); 
			tabHost.setCurrentTab(3);	
			tabHost.setCurrentTab(2);
			UserData.setListState(0);
    	}
	}
	
	// Releases a sound's player once it has played
	public static final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		// Static and stateless, so one instance can serve any number of players.
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};
	
	// Check for network connection
	public static boolean checkNetworkConnection(Activity a) { 
		// Each call puts a new ConnectionDetector into the static cd. With no connection it shows
		// an alert whose OK button only dismisses it, and it returns false at once without waiting
		// for the user; otherwise it returns true.
		boolean isInternetPresent = true; 
		cd = new ConnectionDetector(a);		
			
		// Check if Internet present  
		if (!cd.isConnectingToInternet()) { 
			// Internet Connection is not present  
			AlertDialog alertDialog = new AlertDialog.Builder(a).create();
				
			// Set Dialog Title  
			alertDialog.setTitle("Internet Connection Error");
				
			// Set Dialog Message  
			alertDialog.setMessage("Please enable Internet connection and retry");
					
			// Set Icon  
			alertDialog.setIcon(R.drawable.icon);
						
			// Set OK Button 
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();
				}
			});
			// Show Alert Message
			alertDialog.show();  
			
			isInternetPresent = false;    
		}     
		return isInternetPresent;                     
	}	
}
