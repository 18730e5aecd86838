/*
 * Runs a profile screen that handles login, signup, profile editing, password recovery, an intro
 * web page and a push-message archive, mostly inside one layout whose pages are switched by a
 * ViewFlipper. Credentials and profile fields live in the static UserData holder. loadUserInfo and
 * saveUserInfo copy them to and from the "profile" SharedPreferences file, and each server request
 * sends them as HTTP basic credentials. Login runs on a worker thread (loginTask, then poteoLogin,
 * then reloadPoteo, then postUrl) and returns to the UI thread through returnRes, which shows the
 * logged-in page and registers for GCM push, while signup, profile update, password request and
 * archive fetches are AsyncTasks that update the UI in onPostExecute. The ui_level field records
 * which sub-screen is showing so onBackPressed can step back, and onCreate switches wifi on for
 * one scan and puts back the earlier wifi state afterwards.
 */
package com.zalnovel.poteo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gcm.GCMRegistrar;
import com.zalnovel.base.WakeLocker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoteoProfileActivity extends ListActivity {
    /**
     * Reset to 0 at the start of getUrl, postUrl and poteoLoginTask, and set to the HTTP status
     * only when that status isn't 200. After a failed login, returnRes reads it to choose between
     * the credentials alert, a generic error alert with the code, or no alert when it is 0 because
     * no response arrived. It is static, so every instance shares it.
     */
    private static int urlStatusCode = 0;
    /**
     * Static and shared, so a dialog opened by one flow can be dismissed by another: onResume,
     * gotoProfileLogInToServer, returnRes and PushArchiveTask all dismiss whatever dialog it
     * currently holds.
     */
    private static ProgressDialog m_ProgressDialog = null;
	/**
	 * Static list that showPositionVenue indexes by list position to get the id of the venue to
	 * open.
	 */
	private static ArrayList<ActivityList> m_activities = new ArrayList<ActivityList>();
	private static ArrayList<PushMessagesList> m_pushmessages = new ArrayList<PushMessagesList>();
    private ListView m_listview;
    /**
     * Holds the AsyncTask that posts an existing GCM id to the server. onPostExecute sets it back
     * to null, and onDestroy cancels it if it is still running.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    private InputMethodManager imm;
    /**
     * Rebuilt by each pushMessageResponseHandler call over PoteoActivity.poteoMessages.
     */
    private static PushMsgAdapter m_adapter;
    private ViewFlipper flipper;
    private Runnable activityTask;
    /**
     * Wraps poteoLogin so gotoProfileLogInToServer can run the blocking network login on a
     * separate thread instead of the UI thread.
     */
    private Runnable loginTask;
    TextView tvp ;
    EditText edit_text_pointer;
    EditText edit_text_pointer2;
    TextView text_view_pointer;
    EditText etp;
    /**
     * Working copies of the profile form. readInputs, poteoLogin, calcUxTsToDate and onDateSet
     * write them, and putUserInfo, gotoProfileUpdate and updateProfile read them.
     */
    String input_fornavn="";
    String input_mellemnavn="";
    String input_efternavn="";
    String input_password = "";
    String input_email = "";
    /**
     * The birth day, month and year are kept as decimal strings with a 1-based month. profileEdit
     * and putUserInfo parse them with Integer.parseInt, so they must stay numeric. The defaults
     * match those in loadUserInfo.
     */
    String input_birthm = "4";
    String input_birthy = "1984";
    String input_gender = "not set";
    String input_birthd = "1";
    String input_id = "";
    String input_servername = "";
    String input_message = "Hey!";
    /**
     * Raw body of the last login POST, written by reloadPoteo and parsed by poteoLogin and
     * poteoLoginTask. getLoginResponse hands it out only while UserData reports a login.
     */
    public static String loginStr;
    String respTxt="";
    public static String name;
    public static String email;
    String myEmail="";
    /**
     * Initial value of the date picker. mMonth is zero-based, as in Calendar and DatePicker, while
     * input_birthm is 1-based, so profileEdit and putUserInfo subtract 1 and onDateSet adds 1:
     * input_birthm "4" gives mMonth 3.
     */
    private int mYear = 1984;
    private int mMonth = 4;
    private int mDay = 1;
    /**
     * Birth date as whole seconds since the epoch at local midnight. updateDisplay computes it,
     * and updateProfile sends it as the "age" field.
     */
    private int unixTS = 0;
    private TextView mDateDisplay;
    /**
     * Sub-screen marker read by onBackPressed: 0 is the main flipper view, 1 the create-account
     * page, 2 the password-recovery layout, 3 the activity list, 4 the intro web view and 5 the
     * push list.
     */
    private int ui_level = 0;
    AlertDialogManager alert = new AlertDialogManager();

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the birth-date picker.
     */
    static final int DATE_DIALOG_ID = 0;

    /**
     * Name of the SharedPreferences file and the keys in it. saveUserInfo and loadUserInfo must
     * use the same key for each field, or saved values come back as their defaults.
     */
    public static final String PREFS_NAME = "profile";
    public static final String PREF_SERVER = "servername";
    public static final String PREF_ID = "id";
    public static final String PREF_FORNAVN = "fornavn";
    public static final String PREF_EFTERNAVN = "efternavn";
    public static final String PREF_PASSWORD = "hygge";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_BIRTHD = "birthdate";
    public static final String PREF_BIRTHM = "birthmonth";
    public static final String PREF_BIRTHY = "birthyear";
    public static final String PREF_GENDER = "gender";
    
    /**
     * Assigned in onCreate just after the scan receiver is registered. The receiver reads it only
     * when a scan result arrives, by which time it is set.
     */
    private WifiManager wman;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before loadUserInfo, because loadUserInfo ends in putUserInfo,
		// which looks up and fills views of this layout.
		setContentView(R.layout.ani_promenu_edit);
        // Copies the server base URL and push sender id from string resources into UserData before
        // any request builds a URL from UserData.server.
        UserData.setServer(getString(R.string.server));
        UserData.setPushId(getString(R.string.pushId));
        
        loadUserInfo();
        
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The version name is fixed here. versionNumber stays empty if the package lookup fails,
        // and the header then carries "app-rev=;".
        String versionName = "1.01";
        String versionNumber = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = Integer.toString(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        UserData.setVersionName("app-name="+versionName);
        // Builds one semicolon-separated string, for example "app-rev=12; app-name=1.01;
        // Accept-Language=en_US; os-version=...; device=...;" for versionCode 12. Each request
        // sends it as a Cookie header.
        UserData.setHttpHeader("app-rev="+versionNumber+"; app-name="+versionName+"; Accept-Language="+Locale.getDefault().toString()+"; os-version="+Build.VERSION.RELEASE+"; device="+Build.MODEL+";");
		loginTask = new Runnable(){
			public void run() {
				poteoLogin();
			}
		};
        // An empty stored password means no saved login, so the login page's email field is filled
        // from any stored email.
        if (UserData.getPassword().length() == 0) {
        	// no userdata
        	setProfileLogin();
        }
	
    	// Filters for the broadcast the system sends when a wifi scan finishes.
    	IntentFilter iWifi = new IntentFilter();
    	iWifi.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        
    	// Remembers the strongest access point, then restores the previous wifi state
    	BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
    	    public void onReceive(Context c, Intent iWifi) {
    	        // Keeps the strongest result. compareSignalLevel is negative when its first
    	        // argument is weaker, so with levels -70, -50 and -60 dBm the loop ends on -50.
    	        List<ScanResult> results = wman.getScanResults();
    	        ScanResult bestSignal = null;
    	        for (ScanResult result : results) {
    	            if (bestSignal == null
    	                || WifiManager.compareSignalLevel(bestSignal.level,
    	                        result.level) < 0)
    	                bestSignal = result;
    	        }
    	        if (bestSignal != null) {
					UserData.setBestWifi(bestSignal.BSSID);
					// Plays the push sound as a signal that an access point was found.
					// PoteoActivity.releasePlayer is set as the completion listener.
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.push);
					mp.setOnCompletionListener(PoteoActivity.releasePlayer);
					mp.start();
    	        } else {
    	        	Log.v("PoteoProfile", "NO WIFI FOUND!!");
    	        }
    	        // Restores the wifi state recorded in onCreate, then unregisters, so only the
    	        // first scan result after creation is handled.
    	        wman.setWifiEnabled(UserData.getWasWifiEnabled());
    	        unregisterReceiver(this);
    	    }
        };
        
        // Order matters here. The receiver is registered first, then the current wifi state is
        // saved, and only then is wifi forced on, so the receiver and onStop can put back the
        // state from before the forcing.
        registerReceiver(mWifiScanReceiver, iWifi);
        wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        UserData.setWasWifiEnabled(wman.isWifiEnabled());
        wman.setWifiEnabled(true);

    }
    
    /**
     * Carries the email and password typed on the login page into the create-account fields so
     * they don't need retyping. It sets ui_level 1 so that back returns through nextPage, undoing
     * the prevPage in gotoProfileOpretBruger.
     */
    public void setProfileCreate() {
        String myEmail=((EditText) findViewById(R.id.login_email_edit)).getText().toString();
        String myPW1=((EditText) findViewById(R.id.login_pw_edit)).getText().toString();
		text_view_pointer = (EditText)findViewById(R.id.create_email_edit);
		text_view_pointer.setText(myEmail);

    	text_view_pointer = (EditText)findViewById(R.id.create_pw1_edit);
		text_view_pointer.setText(myPW1);
		
    	ui_level = 1;
    }
    
    /**
     * Fills the login email field only when an email is stored; otherwise whatever the field holds
     * is left as is.
     */
    public void setProfileLogin() {
    	edit_text_pointer = (EditText)findViewById(R.id.login_email_edit);
    	if (UserData.getEmail().length() > 0) {
    		edit_text_pointer.setText(UserData.getEmail());
    	}
    }

    /**
     * Sets the edit layout's margins back to zero, the reverse of the margins applied in
     * gotoProfileEditGem, then hides the keyboard and flips back one page without saving.
     */
    public void gotoProfileEditCancel(View view) {
		LinearLayout lv = (LinearLayout) findViewById(R.id.myEditLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv.getLayoutParams();	
		params.setMargins(0, 0, 0, 0);
		lv.setLayoutParams(params);

		hideKeyboard();
    	prevPage();
    }
    
    /**
     * The edit layout is looked up inside the flipper. If it isn't there, only a log line is
     * written and the update still goes ahead.
     */
    public void gotoProfileEditGem(View view) {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
    	LinearLayout lay = (LinearLayout) flipper.findViewById(R.id.myEditLayout);
    	if (lay != null) {
    		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lay.getLayoutParams();
    		lp.setMargins(10,20,30,40);
    		lay.setLayoutParams(lp);
    	} else {
    		Log.v("PoteoProfile", "gotoProfileEditGem() lv == null" );
    	}
    	
    	hideKeyboard();
    	gotoProfileUpdate(view);
    }

    /**
     * Puts back the wifi state that was saved before onCreate forced wifi on, also covering the
     * case where no scan result arrived before the activity stopped.
     */
    public void onStop() {
	    super.onStop();
	    WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    if (w != null) {
	    	w.setWifiEnabled(UserData.getWasWifiEnabled());
	    }
    }
    
    /**
     * Each resume clears any leftover progress dialog, goes back to ui_level 0 and reruns the
     * login flow, which re-inflates the layout when a network connection exists.
     */
    public void onResume() {
	    super.onResume();
	    if (m_ProgressDialog != null) {
	    	m_ProgressDialog.dismiss();
	    }
	    ui_level = 0;
	    gotoProfileLogInToServer();
	    Log.v("PoteoProfile", "onResume(): loggedIn:"+UserData.getLoggedIn());
	    // gotoProfileLogInToServer hides the tab host, so it is shown again here once the session
	    // is logged in.
	    if (UserData.getLoggedIn()) {
	    	UserData.showTabHost();
	    }
    }
    
    /**
     * Called when an EditText is clicked. It only logs and calls hideTheTabBar, which itself only
     * logs.
     */
    public void prepareEditText(View view) {
    	Log.d("PoteoProfile", "EditText clicked");
    	hideTheTabBar();
    }

    public void hideTheTabBar() {
    	Log.d("PoteoProfile", "hideTheTabBar");
    }
    
    public void showTheTabBar() {
    	Log.d("PoteoProfile", "showTheTabBar");
    }
    
    /**
     * Does nothing without a network connection. Otherwise it re-inflates the layout, which puts
     * the flipper back on its first child, and refills the fields. When not logged in it starts
     * the login thread and shows a dialog that returnRes dismisses; when logged in it moves
     * straight to the next page.
     */
    public void gotoProfileLogInToServer() {
    	if (m_ProgressDialog != null) {
    		m_ProgressDialog.dismiss();
    	}
        if (PoteoActivity.checkNetworkConnection(this) == true) {
	    	setContentView(R.layout.ani_promenu_edit);
	    	UserData.hideTabHost();
	    	putUserInfo();
	    	setProfileMenuFonts();
	    	
	    	if (!UserData.getLoggedIn()) {
		        // The thread is started before the dialog is created. returnRes is posted to the
		        // UI thread, which runs it only after this method returns, so m_ProgressDialog
		        // already holds the new dialog by then.
		        Thread thread = new Thread(null, loginTask, "MagentoBackground");
	            thread.start();
	    		m_ProgressDialog = new ProgressDialog(this);
	    		m_ProgressDialog.setTitle(getString(R.string.MainUI_login_title));
	    		m_ProgressDialog.setMessage(getString(R.string.MainUI_msg_loading_data));
	    		m_ProgressDialog.setIcon(R.drawable.icon);
	    		m_ProgressDialog.show();
	    	} else {
	    		nextPage();
	    	}
        }
    }

    /**
     * Hides the soft keyboard only when a view has focus, because the window token comes from the
     * focused view. It shows the tab host again in either case.
     */
    public void hideKeyboard() {
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
    	UserData.showTabHost();
    }
    
    /**
     * Uses the forward slide (in from the right, out to the left) but steps the flipper back with
     * showPrevious. It is the mirror of prevList, which gotoProfileActivity and back at level 3
     * pair with it.
     */
    public void nextList() {
        // Set the animation
		flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showPrevious();
    }
    
    public void prevList() {
        // Set the animation
		flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showNext();
    }
    
    /**
     * ViewFlipper wraps around, so calling showNext on the last child goes back to the first.
     */
    public void nextPage() {
        // Set the animation
		flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext();
    }
    
    public void prevPage() {
        // Set the animation
		flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showPrevious();
    }
    
    /**
     * Jumps straight to child 1 with the forward slide, whatever child is showing, and resets
     * ui_level.
     */
    public void loggedinPage() {
        // Set the animation
		flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.setDisplayedChild(1);
        ui_level = 0;
    }
    
    public void gotoProfileEdit(View view) {
    	profileEdit();
    	nextPage();
    }
    
    /**
     * Parses the stored birth strings into the picker fields, so it throws NumberFormatException
     * if any of them isn't a number. It then redraws the date text and refills the form.
     */
    public void profileEdit() {
	    ui_level = 0;
	
	    mDay = Integer.parseInt(this.input_birthd.toString());
	    mMonth = Integer.parseInt(this.input_birthm.toString()) - 1;
	    mYear = Integer.parseInt(this.input_birthy.toString());
		
	    mDateDisplay = (TextView) findViewById(R.id.textBirthdate);
	    updateDisplay();

	    putUserInfo();
    }
    
    /**
     * Only shows a short toast.
     */
    public void gotoProfileBonuses(View view) {
    	Toast toast = Toast.makeText(this, "Denne knap er ikke lavet endnu", Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    /**
     * Sets ui_level 3 so that back calls prevList, which undoes the nextList step here.
     */
    public void gotoProfileActivity(View view) {
    	nextList();
        ui_level = 3;
        Thread thread = new Thread(null, activityTask, "MagentoBackground");
        thread.start();
    	m_ProgressDialog = ProgressDialog.show(PoteoProfileActivity.this, "Please wait...", "Reading Messages...", true);
    }
    
    /**
     * Clearing the logged-in flag makes gotoProfileLogInToServer take the branch that starts a new
     * login thread.
     */
    public void gotoProfileReload(View view) {
    	UserData.setLoggedIn(false);
    	this.prevPage();
    	setProfileLogin();
    	gotoProfileLogInToServer();
    }

    /**
     * Runs only with a network connection. GCMRegistrar.checkDevice and checkManifest come first,
     * then mHandleMessageReceiver is registered for the display-message action.
     */
    public void registerPush() {
        if (PoteoActivity.checkNetworkConnection(this) == true) {
	        // Make sure the device has the proper dependencies.
	        GCMRegistrar.checkDevice(this);
	
	        // Make sure the manifest was properly set.
	        GCMRegistrar.checkManifest(this);
	
	        registerReceiver(mHandleMessageReceiver, new IntentFilter(
	                "com.zalnovel.poteo.DISPLAY_MESSAGE"));
	        final String regId = GCMRegistrar.getRegistrationId(this);
	        // An empty registration id means the device hasn't registered with GCM yet, so
	        // registration starts with the pushId sender id. Otherwise the known id is posted to
	        // the server on a background thread, because postPushId blocks on the network.
	        if (regId.equals("")) {
	            GCMRegistrar.register(this, getString(R.string.pushId));
	        } else {
	            // Device is already registered on GCM, send the id to the server.
	            mRegisterTask = new AsyncTask<Void, Void, Void>() {
	                @Override
	                protected Void doInBackground(Void... params) {
	                	postPushId(regId);
	                    return null;
	                }
	
	                @Override
	                protected void onPostExecute(Void result) {
	                    mRegisterTask = null;
	                }
	
	            };
	            mRegisterTask.execute(null, null, null);
	        }
        }
    }
    
    /**
     * Clears the password both in UserData and in the saved preferences but keeps the email. The
     * next onCreate then sees an empty password and fills in the login email.
     */
    public void gotoProfileLogout(View view) {
		input_password = "";
        UserData.setPassword(input_password);
        UserData.clearLogIn();
        UserData.setLoggedIn(false);
        saveUserInfo();
		prevPage();
        setProfileLogin();
    }
    
    /**
     * Android builds the dialog through onCreateDialog the first time this id is shown and reuses
     * it afterwards.
     */
    public void gotoProfileBirthdate(View view) {
    	showDialog(DATE_DIALOG_ID);
    }
    
    public void gotoProfileGlemtKode(View view) {
    	setPwRecover();
    }
    
    public void gotoPasswordSend(View view) {
        if (PoteoActivity.checkNetworkConnection(this) == true) {
        	myEmail = ((EditText) findViewById(R.id.recover_email_text)).getText().toString();
	   		String url = getString(R.string.server) + "request-password/?email=" + Uri.encode(myEmail);
	        PasswordClaimTask task = new PasswordClaimTask();
	        task.execute(new String[] { url });
        }
    }
    
    /**
     * Checks the password field first, then the email field, and shows one toast for the first
     * problem it finds. The password goes into UserData before the email is checked, and the
     * values are saved to preferences only when both are present, so the login request uses the
     * new credentials.
     */
    public void gotoProfileLogInd(View view) {
    	hideKeyboard();
        String respTxt = "";
        edit_text_pointer = (EditText)findViewById(R.id.login_pw_edit);
    	if (edit_text_pointer.getText().length() > 0) {
            this.input_password = edit_text_pointer.getText().toString();
            UserData.setPassword(this.input_password);
            edit_text_pointer = (EditText)findViewById(R.id.login_email_edit);
            if (edit_text_pointer.getText().length() > 0) {
                this.input_email = edit_text_pointer.getText().toString();
                UserData.setEmail(this.input_email);
                saveUserInfo();
            } else {
            	respTxt = "Indtast valid E-mail";
            }
    	} else {
    		respTxt = "Indtast et kodeord";
    	}
    	if (respTxt.equals("")) {
    		gotoProfileLogInToServer();
    	} else {
    		Toast toast = Toast.makeText(this, respTxt, Toast.LENGTH_SHORT);
    		toast.show();
    	}
    	
    }

    /**
     * RELATIVE_TO_PARENT values are fractions of the parent's width. +1.0 to 0.0 moves the
     * incoming page from one full width to the right into place over 250 ms, speeding up as it
     * goes.
     */
    private Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
		}

		/**
		 * Moves the outgoing page from its place to one full width to the left. It pairs with
		 * inFromRightAnimation for forward moves.
		 */
		private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,   0.0f

		);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());

		return outtoLeft;
		}

		/**
		 * Brings the incoming page in from one width to the left. It pairs with
		 * outToRightAnimation for backward moves.
		 */
		private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
		}

		private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(250);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
		}

		/**
		 * Replaces the whole content view, so the flipper layout is gone until back at ui_level 2
		 * or PasswordClaimTask inflates it again. The email field is filled from any stored email.
		 */
		public void setPwRecover() {
	        setContentView(R.layout.pw_recover);
			tvp = (EditText)findViewById(R.id.recover_email_text);
			if (UserData.getEmail().length() > 0) {
				tvp.setText(UserData.getEmail());
			}
	    	ui_level = 2;
		}
		
		public void setProfileMenuFonts() {
		}
		/**
		 * Re-inflates the layout, advances the flipper to child 1 and titles it with the first and
		 * last name joined by a space. If only one of them is set, the title has a leading or
		 * trailing space; if both are empty, the default profile title is used.
		 */
		public void setProfileMenu() {
			setContentView(R.layout.ani_promenu_edit);
	        flipper = (ViewFlipper) findViewById(R.id.flipper);
	        flipper.showNext();
	        
	        TextView pnt = (TextView) findViewById(R.id.redigerProfilText);
	        if (input_fornavn.length() + input_efternavn.length() > 0) {
	        	pnt.setText(input_fornavn+" "+input_efternavn);
	        } else {
	        	pnt.setText(getString(R.string.MainUI_view_title_profile));
	        }
		}
		
		/**
		 * Cycles the gender through male, female and "not set" and back to male; any other stored
		 * value, such as an empty string, becomes male. The change stays in input_gender until
		 * gotoProfileUpdate sends it.
		 */
		public void gotoProfileSexChange(View view) {
	    	text_view_pointer = (TextView)findViewById(R.id.gender_text);
	    	if (this.input_gender.toString().equals("male")) {
	    		respTxt = getString(R.string.UserInfo_Female);
	    		this.input_gender = "female";
	    	} else {
		    	if (this.input_gender.toString().equals("female")) {
		    		respTxt = getString(R.string.UserInfo_Not_set);
		    		this.input_gender = "not set";
		    	} else {
		    		respTxt = getString(R.string.UserInfo_Male);
		    		this.input_gender = "male";
		    	}
	    		
	    	}
	    	text_view_pointer.setText(""+respTxt.toString());
		}
		
		
	       /**
	        * Builds a new list from the "venues" array, reading each field with opt getters, so a
	        * missing key gives 0 or "". If a JSONException occurs, it is printed and the entries
	        * parsed before it are returned. The list is also kept in the venues field.
	        */
	       public ArrayList<Venues> getVenues(String response) {
	           venues = new ArrayList<Venues>();
	           try {
	               JSONObject jsonResponse = new JSONObject(response);

	               /****** "venues" array[] *******/
	               JSONArray jsonMainNode = jsonResponse.optJSONArray("venues");

	               /*********** Process each JSON Node ************/
	               int lengthJsonArr = jsonMainNode.length();

	               for (int i = 0; i < lengthJsonArr; i++) {
	                   JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

	                   /******* Fetch node values **********/
	                    int id = jsonChildNode.optInt("id");
	                    String info = jsonChildNode.optString("info");
	                    String name = jsonChildNode.optString("name");
	                    String postcode = jsonChildNode.optString("postcode");
	                    String address = jsonChildNode.optString("address");
	                    String city = jsonChildNode.optString("city");
	                    int status = jsonChildNode.optInt("status");
	                    String type = jsonChildNode.optString("type");
	                    int chain = jsonChildNode.optInt("chain");
	                    int pricelist = jsonChildNode.optInt("pricelist");
	                    int image = jsonChildNode.optInt("image");
	                    String website = jsonChildNode.optString("website");
	                    int offer = jsonChildNode.optInt("offer");

	                    Venues v = new Venues();

	                    v.id = id;
	                    v.info = info;
	                    v.name = name;
	                    v.postcode = postcode;
	                    v.address = address;
	                    v.city = city;
	                    v.status = status;
	                    v.type = type;
	                    v.chain = chain;
	                    v.pricelist = pricelist;
	                    v.image = image;
	                    v.website = website;
	                    v.offer = offer;


	                   venues.add(v);
	               }


	           } catch (JSONException e) {e.printStackTrace();}
	           return (ArrayList<Venues>) venues;
	       }

	       private List<Venues> venues;

	      boolean checkEmailCorrect(String Email) {

	        boolean emailvalid = false;

	        if (Email.length() != 0) {
	            Pattern p = Pattern.compile("^\\D.+@.+\\.[a-z]+");
	            Matcher m = p.matcher(Email);

	                if (m.matches()) {
	                    emailvalid = true;
	                }

	         }
	        return emailvalid;
	    }

	/**
	 * Flips back one page to the create-account page, then copies the login fields into it.
	 */
	public void gotoProfileOpretBruger(View view) {
		prevPage();
		setProfileCreate();
	}

    /**
     * setCancelable(false) stops the back key from closing the alert, but it still closes on its
     * button or, through setCanceledOnTouchOutside, on a touch outside it.
     */
    public void myAlert(String myText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(myText)
               .setCancelable(false)
               .setIcon(R.drawable.icon)
               .setTitle(getString(R.string.app_name))
               .setPositiveButton(getString(R.string.Buttons_btn_close), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

	/**
	 * Collects every byte first and decodes once as UTF-8 at the end, so a multi-byte character
	 * split across two 512-byte reads still decodes correctly.
	 */
	private static String convertToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		byte[] sBuffer = new byte[512];
		int readBytes = 0;

		while ((readBytes = inputStream.read(sBuffer)) != -1) {
			content.write(sBuffer, 0, readBytes);
		}

		return new String(content.toByteArray(), "UTF-8");
	}
	
    /**
     * Blocking GET that offers the stored email and password as basic credentials for any host on
     * port 80. A non-200 status is stored in urlStatusCode and then caught with all other
     * failures, giving "". A network error also gives "" but leaves urlStatusCode at 0. A 200
     * response with no entity returns null.
     */
    private static String getUrl(String url){
		String s = null;
		urlStatusCode = 0;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
	    HttpGet httpget = new HttpGet(url); 
		httpget.setHeader("User-Agent", "Poteo for Android");
    	httpget.addHeader("Cookie",UserData.getHttpHeader());
		httpget.addHeader("Accept-Language",Locale.getDefault().toString());
	    try {
	        HttpResponse response = httpclient.execute(httpget);
	        StatusLine status = response.getStatusLine();
	        if (status.getStatusCode() == 200){
	            HttpEntity entity = response.getEntity();
	            if (entity != null) {
				    s = convertToString(entity.getContent());
	            }
	        } else {
	        	urlStatusCode = status.getStatusCode();
	        	throw new Exception("Invalid response from server: " + status.toString());
	        }
	    } catch (Exception e) {
	    	s = "";
	    }
	    return s;
	    
    }

    /**
     * Same as getUrl but sends a POST with no body. Callers use the empty-string-plus-status-code
     * result in the same way.
     */
    private static String postUrl(String url){
		String s = null;
		urlStatusCode = 0;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
	    HttpPost httpget = new HttpPost(url); 
		httpget.setHeader("User-Agent", "Poteo for Android");
    	httpget.addHeader("Cookie",UserData.getHttpHeader());
		httpget.addHeader("Accept-Language",Locale.getDefault().toString());
	    try {
	        HttpResponse response = httpclient.execute(httpget);
	        StatusLine status = response.getStatusLine();
	        if (status.getStatusCode() == 200){
	            HttpEntity entity = response.getEntity();
	            if (entity != null) {
				    s = convertToString(entity.getContent());
	            }
	        } else {
	        	urlStatusCode = status.getStatusCode();
	        	throw new Exception("Invalid response from server: " + status.toString());
	        }
	    } catch (Exception e) {
	    	s = "";
	    }
	    return s;
	    
    }

	/**
	 * Returns null unless UserData reports a login, so a login body left over from an earlier
	 * session isn't handed out.
	 */
	public static String getLoginResponse() {
		String retStr = null;
		if (UserData.getLoggedIn()) {
			retStr = loginStr;
		}
		return retStr;
	}
	
	/**
	 * Clears the login state, posts to the server root with the stored credentials and keeps the
	 * body in loginStr. It is static and blocking, so it must run off the UI thread, as poteoLogin
	 * does.
	 */
	public static void reloadPoteo() {
		Log.v("PoteoProfile", "reloadPoteo()");
		JSONObject jsonResponse = null;
		UserData.clearLogIn();
		loginStr = PoteoProfileActivity.postUrl(UserData.server);
    	// A body of 65 characters or fewer counts as a failed login and is only logged. poteoLogin
    	// and poteoLoginTask use the same threshold.
    	if (loginStr.length() > 65) {
			try {
				jsonResponse = new JSONObject(loginStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PoteoListActivity.extractVenues(jsonResponse);
			PoteoListActivity.extractBonuses(jsonResponse);
			PoteoActivity.extractOffers(jsonResponse);
    		
    	} else {
    		Log.e("PoteoProfile", "loginresp length="+loginStr.length());
    		Log.e("PoteoProfile", "response="+loginStr);
    	}
	}
	/**
	 * Runs on the login thread. reloadPoteo fetches and extracts venues, then the user object
	 * fills the form fields and UserData. returnRes is posted after the try block, whether it
	 * finished or a JSONException was caught.
	 */
	public void poteoLogin() {
		JSONObject jsonResponse;
		
		try {
			reloadPoteo();

			// With exactly one venue, tab 2 is relabelled and re-iconed as home. This touches
			// views, so it is posted to the UI thread from the worker thread. listHome records the
			// choice: 1 for a single venue, 0 otherwise.
			if (PoteoActivity.poteoVenues.size() == 1) {
				// A single venue: the list tab becomes the home tab
				runOnUiThread( new Runnable() {
	                public void run() {
	                	PoteoActivity ta = (PoteoActivity) getParent();
				      	TabHost th = ta.getMyTabHost();
						TextView title = (TextView) th.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
				   		title.setText(getString(R.string.MainUI_view_title_home));
				   		ImageView iv = (ImageView) th.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
				   		iv.setImageResource(R.drawable.tab_home);
				   		UserData.listHome = 1;
	                }
				});
			} else {
		   		UserData.listHome = 0;
		   	}

			if (loginStr.length() > 65) {
				jsonResponse = new JSONObject(loginStr);

				JSONObject userObject = jsonResponse.getJSONObject("user");
				int id = userObject.optInt("id");
				input_fornavn = userObject.optString("firstname");
				UserData.setFirstName(input_fornavn);
				input_mellemnavn = userObject.optString("middlename");
				UserData.setMiddleName(input_mellemnavn);

				input_efternavn = userObject.optString("lastname");
				UserData.setLastName(input_efternavn);

				String input_email = userObject.optString("email");
				UserData.setEmail(input_email);

				// A null or blank birthdayUnix keeps the current birth date. Otherwise the value
				// is taken as seconds and turned into day, month and year by calcUxTsToDate.
				if (!userObject.isNull("birthdayUnix")) {
					String bdStr = userObject.getString("birthdayUnix");
					if (bdStr.trim().length() != 0) {
						calcUxTsToDate(Long.valueOf(userObject.optString("birthdayUnix")));
					}
				}
				String timestamp  = userObject.optString("timestamp");
		   		// Passes the server's timestamp on so PoteoActivity can work out a time
		   		// difference.
		   		PoteoActivity.setUserDataTimeDiff(timestamp);
		
				input_gender  = userObject.optString("gender");
				UserData.setGender(input_gender);
				int haveterms = userObject.optInt("terms");

				// The logged-in flag is set before saveUserInfo, so the email and names just read
				// are the ones saved.
				UserData.setLoggedIn(true);
				
			   	saveUserInfo();
			   	
			   	 // Offers and bonuses get fresh empty lists before the second extraction from the
			   	 // same response that reloadPoteo already passed in.
			   	 PoteoActivity.poteoOffers = new ArrayList<>();
			   	 PoteoActivity.poteoBonuses = new ArrayList<>();
			   	 
			   	 PoteoListActivity.extractVenues(jsonResponse);
			   	 PoteoListActivity.extractBonuses(jsonResponse);
			   	 PoteoActivity.extractOffers(jsonResponse);

			} else {
				Log.v("PoteoProfile", "login response < 66");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("PoteoProfile", "try catched");
		}
		runOnUiThread(returnRes);
	}
	
	/**
	 * Runs on the UI thread after each poteoLogin. On success it shows a toast, the tab host and
	 * the logged-in page, refills the form and registers for push. On failure it shows an alert
	 * only when an HTTP status was recorded.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
		    m_ProgressDialog.dismiss();
		    if (UserData.getLoggedIn()) {
		    	Toast.makeText(getApplicationContext(), getString(R.string.login_logged_in), Toast.LENGTH_SHORT).show();
		    	UserData.showTabHost();
		    	loggedinPage();
		    	putUserInfo();
		    	registerPush();
		    } else {
		    	if (urlStatusCode > 0) {
					// For 401 or 403, the credentials alert appears only when an email is stored,
					// so a first run with no saved account fails silently. Any other code, for
					// example 500, shows the generic error text followed by ":500".
					if (urlStatusCode == HttpStatus.SC_UNAUTHORIZED || urlStatusCode == HttpStatus.SC_FORBIDDEN) {
			    		if (UserData.getEmail().length() > 0) {
			    			myAlert(getString(R.string.MainUI_login_error_msg));
			    		}
					} else {
						myAlert(getString(R.string.Signup_error_unknown)+":"+urlStatusCode);
					}
		    		setProfileLogin();
		    	}
		    }
		}
	};
	
	/**
	 * Background GET for the password request. Lines are joined with no separator, and network
	 * errors are swallowed, leaving "". An empty or non-JSON body then gives the invalid-JSON
	 * alert in onPostExecute.
	 */
	private class PasswordClaimTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... urls) {
			String claimRespStr = "";
			InputStream content;
	        for (String url : urls) {
	            DefaultHttpClient httpclient = new DefaultHttpClient();
	            try {
	                httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
	                HttpGet httpget = new HttpGet(url);
	                HttpResponse response2 = httpclient.execute(httpget);
	                BufferedReader buffer;
	                buffer = new BufferedReader(new InputStreamReader(content =response2.getEntity().getContent()));
	                String s = "";
	                while ((s = buffer.readLine()) != null) {
	                    claimRespStr += s; 
	                }
				} catch (ClientProtocolException e) {

	            } catch (IOException e) {

	            }
	        }
	        return claimRespStr;
	    }
    	
	    @Override
	    protected void onPostExecute(String result) {
		    // Inflates the main layout again to leave the recovery screen. A positive "error"
		    // shows the server's "return" text; otherwise the completion text is shown with its %s
		    // replaced by the requested email.
		    setContentView(R.layout.ani_promenu_edit);
		    try {
		    	JSONObject jsonResponse = new JSONObject(result);
		    	if (jsonResponse.optInt("error",0) > 0) {
		    		myAlert(jsonResponse.optString("return"));
		    	} else {
		    		myAlert(getString(R.string.LoginView_title_forgot_request_complete)+"\n"+getString(R.string.LoginView_msg_forgot_request_complete).replace("%s", myEmail));
		    	}
		    } catch (JSONException e) {
		    	myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
		    }
		    setProfileLogin();
	    }
	}
	
	/**
	 * Fetches the push archive the same way PasswordClaimTask fetches, dismisses the progress
	 * dialog opened by gotoPush, and passes the body to pushMessageResponseHandler.
	 */
	private class PushArchiveTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... urls) {
			String pushRespStr = "";
			InputStream content;
	        for (String url : urls) {
	            DefaultHttpClient httpclient = new DefaultHttpClient();
	            try {
	                httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
	                HttpGet httpget = new HttpGet(url);
	                HttpResponse response2 = httpclient.execute(httpget);
	                BufferedReader buffer;
	                buffer = new BufferedReader(new InputStreamReader(content =response2.getEntity().getContent()));
	                String s = "";
	                while ((s = buffer.readLine()) != null) {
	                    pushRespStr += s; 
	                }
				} catch (ClientProtocolException e) {
					if (m_ProgressDialog != null) {
						m_ProgressDialog.dismiss();
					}

	            } catch (IOException e) {
					if (m_ProgressDialog != null) {
						m_ProgressDialog.dismiss();
					}
	            }
	        }
	        return pushRespStr;
	    }
    	
	    @Override
	    protected void onPostExecute(String result) {
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
	    	pushMessageResponseHandler(result);
	    }
	}
	
    /**
     * Blocking POST of the GCM id as the form field "token". It runs from mRegisterTask's
     * background thread. The reply is only logged, and network errors are ignored.
     */
    private void postPushId(String regId) {
    	String respStr = "";
    	HttpResponse response;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
	    HttpPost httppost = new HttpPost(UserData.server +"notifications/android/register/index.php");
		httppost.setHeader("User-Agent", "Poteo for Android");
    	httppost.addHeader("Cookie",UserData.getHttpHeader());
		httppost.addHeader("Accept-Language",Locale.getDefault().toString());
		List<NameValuePair> nameValuePairs;
		
	    try {
    	   nameValuePairs = new ArrayList<NameValuePair>(4);
    	   nameValuePairs.add(new BasicNameValuePair("token", regId));
    	   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	   response = httpclient.execute(httppost);
    	   InputStream content = response.getEntity().getContent();
           BufferedReader buffer;
           buffer = new BufferedReader(new InputStreamReader(content));
           String s = "";
           while ((s = buffer.readLine()) != null) {
               respStr += s; 
           }
    	   Log.v("PoteoProfile", "pushreg result:" + respStr);
		} catch (ClientProtocolException cpe) {
		} catch (IOException e) {
		}
    }

    /**
     * Expects a JSON array. If parsing fails, the exception is printed and
     * PoteoActivity.poteoMessages keeps its earlier contents. The list is detached and then given
     * a new adapter over poteoMessages so the rows are rebuilt.
     */
    public void pushMessageResponseHandler(String pushResponse) {
		 Log.v("pushMessageResponse","resp:"+pushResponse);
		 
		 try {
            JSONArray jsonResponse = new JSONArray(pushResponse);
            PoteoActivity.extractPushMessages(jsonResponse);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              setListAdapter(null);
        m_adapter = new PushMsgAdapter(this, R.layout.push_msg_list, PoteoActivity.poteoMessages);
        setListAdapter(m_adapter);
        }
/*******************************************************************************/
private class ActivityAdapter extends ArrayAdapter<ActivityList> {
    /**
     * Adapter for activity rows. It recycles convertView and fills each row's text views only when
     * the inflated layout has them.
     */
    private ArrayList<ActivityList> items;

    public ActivityAdapter(Context context, int textViewResourceId, ArrayList<ActivityList> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity, null);
            }
            ActivityList o = items.get(position);
            if (o != null) {
                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                    ImageView iv = (ImageView) v.findViewById(R.id.icon);
                    TextView dt = (TextView) v.findViewById(R.id.datetext);
                    TextView timet = (TextView) v.findViewById(R.id.timetext);
                    if (tt != null) {
                          tt.setText(o.getActivityName());
                    }
                    if (bt != null) {
                          bt.setText(o.getActivityAdr());
                    }
                    if (iv != null) {
                      // The icon is chosen by exact type string among four values. Any other type
                      // leaves the icon as inflated, or as last set when the row is recycled.
                      if(o.getActivityType().equals("cafe")){
                            iv.setImageResource(R.drawable.cafe);
                      } if(o.getActivityType().equals("bar")){
                            iv.setImageResource(R.drawable.bar);
                      } if(o.getActivityType().equals("hotdog")){
                          iv.setImageResource(R.drawable.hotdog);
                    } if(o.getActivityType().equals("restauration")){
                        iv.setImageResource(R.drawable.restauration);
                   }                     }
                    if (dt != null) {
                          dt.setText(o.getActivityDate());
                    }
                    if (timet != null) {
                          timet.setText(o.getActivityTime());
                    }
            }
            return v;
    }
}

private class PushMsgAdapter extends ArrayAdapter<PushMessagesList> {
    private ArrayList<PushMessagesList> items;

    public PushMsgAdapter(Context context, int textViewResourceId, ArrayList<PushMessagesList> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.push_msg_list, null);
            }
            // Reads the row from PoteoActivity.poteoMessages, not from items.
            // pushMessageResponseHandler passes that same list in, so the two match.
            PushMessagesList o = PoteoActivity.poteoMessages.get(position);
            if (o != null) {
                    TextView tt = (TextView) v.findViewById(R.id.push_top_text);
                    TextView dt = (TextView) v.findViewById(R.id.push_timestamp);
                    TextView bt = (TextView) v.findViewById(R.id.push_text);
                    if (tt != null) {
                          tt.setText(o.getMessageVenueName());
                    }
                    if (bt != null) {
                          bt.setText(o.getMessageText());
                    }
                    if (dt != null) {
                          dt.setText(o.getMessageTime());
                    }
            }
            return v;
    }
}

	/*******************************************************************************/
    protected void showPositionVenue(int position) {
       // Turns the activity row's id into an int and passes it to showVenue as the venue to open.
       showVenue(Integer.valueOf(m_activities.get(position).getActivityId()));
    }

    /**
     * Records the venue to show, with list state 1 and caller 5 so the list screen knows where the
     * request came from, and switches the parent's tab host to tab 2. The parent must be a
     * PoteoActivity or the cast fails.
     */
    public void showVenue(int position) {
        UserData.setListState(1);
        Log.d("PoteoProfile", "show venue" + position);
        UserData.setListVenue(position);
        UserData.setListCaller(5);
        PoteoActivity ta = (PoteoActivity) getParent();
        ta.getMyTabHost().setCurrentTab(2);
    }

    @Override
    public void onBackPressed() {
		// At level 0, back opens the home screen rather than finishing the activity, so the tab
		// container stays alive.
		if (ui_level == 0) {
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
		} else if (ui_level == 1) {
			// Level 1 was reached through prevPage, so nextPage returns to the profile page and
			// its title is refreshed when a name is known.
			nextPage();
			ui_level = 0;
	        TextView pnt = (TextView) findViewById(R.id.redigerProfilText);
	        if (input_fornavn.length() + input_efternavn.length() > 0 && pnt != null) {
	        	pnt.setText(input_fornavn+" "+input_efternavn);
	        }
		} else if (ui_level == 2) {
			// Level 2 replaced the whole layout, so it is inflated again and refilled.
			setContentView(R.layout.ani_promenu_edit);
			ui_level = 0;
			putUserInfo();
		} else if (ui_level == 3) {
			prevList();
			ui_level = 0;
		} else if (ui_level == 4) {
			// Leaving the intro: the layout is rebuilt, the session is marked logged out and a new
			// login starts.
			setContentView(R.layout.ani_promenu_edit);
			UserData.showTabHost();
			nextPage();
			profileEdit();
	    	UserData.setLoggedIn(false);
	    	gotoProfileLogInToServer();
			ui_level = 0;
		} else if (ui_level == 5) {
			// Leaving the push list: the layout is rebuilt and the flipper jumps to child 1 with
			// the backward slide.
			setContentView(R.layout.ani_promenu_edit);
			
	        // Set the animation
			flipper = (ViewFlipper) findViewById(R.id.flipper);
	        flipper.setInAnimation(inFromLeftAnimation());
	        flipper.setOutAnimation(outToRightAnimation());
	        flipper.setDisplayedChild(1);
			
			ui_level = 0;
			putUserInfo();
		}
    }
    
    /**
     * Signup request that posts username and password as a UTF-8 form. In onPostExecute, result
     * starts at 10 so an unparsable reply counts as invalid JSON, and a missing "error" key counts
     * as success (0).
     */
    private class opretProfil extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
        	HttpResponse response = null;
        	InputStream content = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
    	    HttpPost httppost = new HttpPost(UserData.server +"signup/index.php");
    		httppost.setHeader("User-Agent", "Poteo for Android");
        	httppost.addHeader("Cookie",UserData.getHttpHeader());
			httppost.addHeader("Accept-Language",Locale.getDefault().toString());
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
    	    nameValuePairs.add(new BasicNameValuePair("username", UserData.getEmail()));
    	    nameValuePairs.add(new BasicNameValuePair("password", UserData.getPassword()));
		    try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
        	try {
				response = httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    BufferedReader buffer;
            String respStr = "";
            
            try {
                content = response.getEntity().getContent();
            } catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            buffer = new BufferedReader(new InputStreamReader(content));
            try {
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    respStr += s; 
                }
            } catch (IOException e) {
				e.printStackTrace();
			}
		    return respStr;
        }
	    @Override
	    protected void onPostExecute(String response) {
	    	JSONObject jsonResponse = null;
	    	int result = 10;
			try {
				jsonResponse = new JSONObject(response);
				result = jsonResponse.optInt("error",0);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.v("PoteoProfile", "Signup nr:"+result+" text:"+(jsonResponse != null ? jsonResponse.optString("return") : ""));
			}

			// 1 and 2 get their own messages, and 10 gets the invalid-JSON alert. Other non-zero
			// codes show nothing.
			if (result == 1) {
	    		myAlert(getString(R.string.Signup_error_email_invalid));
	    	} else if (result == 2) {
	    		myAlert(getString(R.string.Signup_error_email_unavailable));
	    	}
			if (result == 10) {
				myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
			}
			
			// After a successful signup the main layout is rebuilt and a login starts with the
			// credentials already in UserData.
			if (result == 0) {
		        setContentView(R.layout.ani_promenu_edit);
		    	UserData.showTabHost();
				nextPage();
				profileEdit();
				gotoProfileLogInToServer();
			}
	    }
	}
	
    /**
     * Login as an AsyncTask: doInBackground posts to the server root with the stored credentials.
     * onPostExecute parses loginStr, which reloadPoteo fills, into UserData, and maps the outcome
     * to 0 for success, 1 for a short body and 10 for invalid JSON.
     */
    private class poteoLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
        	HttpResponse response;
        	InputStream content;
            HttpPost httppost = new HttpPost(UserData.server);
        	String respTxt = "";
            BufferedReader buffer;
            urlStatusCode = 0;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
    		httppost.setHeader("User-Agent", "Poteo for Android");
        	httppost.addHeader("Cookie",UserData.getHttpHeader());
        	httppost.addHeader("Accept-Language",Locale.getDefault().toString());
            try {
    		    response = httpclient.execute(httppost); 
                buffer = new BufferedReader(new InputStreamReader(content =response.getEntity().getContent()));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    respTxt += s; 
                }
            } catch (ClientProtocolException e) {

			} catch (IOException ie) {
			}
            return respTxt;
        }
        
	    @Override
	    protected void onPostExecute(String r) {
	    	int result;
	    	JSONObject jsonResponse = null;
	    	
			try {
				if (loginStr.length() > 65) {
					jsonResponse = new JSONObject(loginStr);
					JSONObject userObject = jsonResponse.getJSONObject("user");
		
					int id = userObject.optInt("id");
					input_fornavn = userObject.optString("firstname");
					UserData.setFirstName(input_fornavn);
					input_mellemnavn = userObject.optString("middlename");
					UserData.setMiddleName(input_mellemnavn);
		
					input_efternavn = userObject.optString("lastname");
					UserData.setLastName(input_efternavn);
		
					String input_email = userObject.optString("email");
					UserData.setEmail(input_email);
		
					// birthdayUnix is in seconds and Date needs milliseconds, so 1000 becomes
					// 1,000,000. The day, month and year are then formatted in the device's time
					// zone.
					long dv = Long.valueOf(userObject.optString("birthdayUnix"))*1000;// its need to be in milisecond
					if (dv != 1) {
						Date df = new java.util.Date(dv);
		 				String day = new SimpleDateFormat("dd").format(df);
		 				int birthd = Integer.parseInt(day);
		 				UserData.setBirthd(birthd);
					
		 				String month = new SimpleDateFormat("MM").format(df);
		 				int birthm = Integer.parseInt(month);
		 				UserData.setBirthm(birthm);
		 				
		 				String year = new SimpleDateFormat("yyyy").format(df);
		 				int birthy = Integer.parseInt(year);
		 				UserData.setBirthy(birthy);
					}
	 				
	 				String timestamp  = userObject.optString("timestamp");
					PoteoActivity.setUserDataTimeDiff(timestamp);
		
					String input_gender  = userObject.optString("gender");
					UserData.setGender(input_gender);
					int haveterms = userObject.optInt("terms");
		
					UserData.setLoggedIn(true);
					saveUserInfo();
				   	
				   	 PoteoActivity.poteoOffers = new ArrayList<>();
				   	 PoteoActivity.poteoBonuses = new ArrayList<>();
				   	 
				   	 PoteoListActivity.extractVenues(jsonResponse);
				   	 PoteoListActivity.extractBonuses(jsonResponse);
				   	 PoteoActivity.extractOffers(jsonResponse);
					result = 0;
				} else {
					result = 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = 10;
			}
			if (result == 10) {
				myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
			} else if (result == 1) {
				Log.v("PoteoProfile", "login error 1");
			}
	    }
	}
	
    /**
     * The email is checked first and stored in UserData even if the passwords then fail. Both
     * passwords must be non-empty and equal before the password is stored and everything is saved.
     */
    public boolean validateEmailPasswords(String email, String pw1, String pw2) {
        boolean status = false;
        if (checkEmailCorrect(email)) {
        	UserData.setEmail(email);
        	if ((pw1.length() > 0) && (pw2.length() > 0) && pw1.equals(pw2)) {
        		UserData.setPassword(pw1);
        		saveUserInfo();
        		status = true;
        	} else {
    			myAlert(getString(R.string.Validations_error_password_mismatch));
        	}
        } else {
			myAlert(getString(R.string.Validations_error_email_invalid));
        }
    	return status;
    }

    public void gotoSeTerms(View v) {
        if (PoteoActivity.checkNetworkConnection(this) == true) {
            // The language is the two-letter code of the default locale, such as "en", so the
            // terms page opens in the device's language in the external browser.
            Uri uriUrl = Uri.parse(UserData.server +"terms/user/index.php?lang="+Locale.getDefault().getLanguage() );
        	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        	startActivity(launchBrowser);        
        }
    }

    public void gotoIntro(View v) {
    	showIntroPage();
    }

    /**
     * Switches to the push list layout and sets ui_level 5 so back rebuilds the main view. The
     * dialog shown here is dismissed by PushArchiveTask when the archive arrives.
     */
    public void gotoPush(View v) {
    	Log.e("gotoPush","NOTHING IN THIS FUNCTION YET!");
		setContentView(R.layout.push_list);
        ui_level = 5;
        Thread thread = new Thread(null, activityTask, "MagentoBackground");
        thread.start();
    	m_ProgressDialog = new ProgressDialog(this);
    	m_ProgressDialog.setTitle(getString(R.string.message_list_header));
    	m_ProgressDialog.setMessage(getString(R.string.MainUI_msg_loading_data));
    	m_ProgressDialog.setIcon(R.drawable.icon);
    	m_ProgressDialog.show();
        PushArchiveTask task = new PushArchiveTask();
        task.execute(new String[] {UserData.server+"pusharchive/index.php"});
    }

    public void gotoIntroBack() {
    	Log.e("gotoIntroBack","NOTHING IN THIS FUNCTION YET!");
    }
    
    /**
     * Runs only with a network connection. It shows the intro page in a WebView with JavaScript on
     * and the tab host hidden, and sets ui_level 4.
     */
    public void showIntroPage() {
    	// Kept in a local variable so the anonymous WebView clients below can reach the activity,
    	// since this inside them refers to the client.
    	PoteoProfileActivity activity = this;
        if (PoteoActivity.checkNetworkConnection(this) == true) {
	        setContentView(R.layout.intro_view);
	    	UserData.hideTabHost();
	    	ui_level = 4;
			WebView webView = (WebView) findViewById(R.id.introWebView);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebChromeClient(new WebChromeClient() {
	          // WebView reports 0–100 while the activity progress bar runs 0–10000, so 50 becomes
	          // 5000.
	          public void onProgressChanged(WebView view, int progress) {
	            // Activities and WebViews measure progress with different scales.
	            activity.setProgress(progress * 1000);
	          }
	        });
	        webView.setWebViewClient(new WebViewClient() {
	          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
	          }
	        });
	        
	        Uri uriUrl = Uri.parse(UserData.server +"intro/index.php?lang="+Locale.getDefault().getLanguage() );
			webView.loadUrl(uriUrl.toString());
        }
    }

    /**
     * Before signup the birth date goes back to 1 April 1984 in both its int and string forms, and
     * the names are cleared.
     */
    public void gotoProfileSkabBruger(View view) {
        String myEmail=((EditText) findViewById(R.id.create_email_edit)).getText().toString();
        String myPW1=((EditText) findViewById(R.id.create_pw1_edit)).getText().toString();
        String myPW2=((EditText) findViewById(R.id.create_pw2_edit)).getText().toString();
        this.input_birthd = "1";
        this.input_birthm = "4";
        this.input_birthy = "1984";
        UserData.setBirthd(Integer.parseInt(this.input_birthd.toString()));
        UserData.setBirthm(Integer.parseInt(this.input_birthm.toString()));
        UserData.setBirthy(Integer.parseInt(this.input_birthy.toString()));
        UserData.setBirthdStr(this.input_birthd);
        UserData.setBirthmStr(this.input_birthm);
        UserData.setBirthyStr(this.input_birthy);
    	UserData.setFirstName("");
    	UserData.setLastName("");
        // The gender is stored as the localized not-set text. putUserInfo shows any value other
        // than "male" or "female" as not set.
        UserData.setGender(getString(R.string.UserInfo_Not_set));
        hideKeyboard();
        
        // The signup request starts only when both the form check and the network check pass.
        if (validateEmailPasswords(myEmail, myPW1, myPW2) == true) {
        	if (PoteoActivity.checkNetworkConnection(this) == true) {
		    	poteoSignupTask signupTask = new poteoSignupTask();
		    	signupTask.execute(new String[] {});
        	}
        }
    }

    /**
     * Signup without basic credentials. The username and password are sent as form fields only,
     * and network errors leave an empty body.
     */
    private class poteoSignupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
        	String respTxt = "";
            BufferedReader buffer;
            DefaultHttpClient httpclient = new DefaultHttpClient();
    	    HttpPost httppost = new HttpPost(UserData.server+"signup/index.php");
    		httppost.setHeader("User-Agent", "Poteo for Android");
        	httppost.addHeader("Cookie",UserData.getHttpHeader());
			httppost.addHeader("Accept-Language",Locale.getDefault().toString());
    	    List<NameValuePair> nameValuePairs;
	        try {
	        	nameValuePairs = new ArrayList<NameValuePair>(4);
	        	nameValuePairs.add(new BasicNameValuePair("username", UserData.getEmail()));
	        	nameValuePairs.add(new BasicNameValuePair("password", UserData.getPassword()));
	    	    
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	            HttpResponse response = httpclient.execute(httppost);
	            InputStream content;
	            buffer = new BufferedReader(new InputStreamReader(content =response.getEntity().getContent()));
	            String s = "";
	            while ((s = buffer.readLine()) != null) {
	                respTxt += s; 
	            }
	        } catch (ClientProtocolException e) {
	
	        } catch (IOException e) {
	
	        }
            return respTxt;
            
        }
        @Override
	    protected void onPostExecute(String response) {
	    	JSONObject jsonResponse = null;
			// 10 stands for an unparsable reply. Other positive codes show the code and the
			// server's "return" text. A negative code matches no branch and does nothing.
			int result = 10;
			
			try {
				jsonResponse = new JSONObject(response);
				result = jsonResponse.optInt("error",0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result == 1) {
	    		myAlert(getString(R.string.Signup_error_email_invalid));
	    	} else if (result == 2) {
	    		myAlert(getString(R.string.Signup_error_email_unavailable));
	    	} else if (result == 10) {
				myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
			} else if (result > 0) {
				myAlert(result+" "+jsonResponse.optString("return"));
	    	} else if (result == 0) {
		    	// With the zalnovel_config resource set to "0", a new account is shown the intro
		    	// first. Otherwise the main view is rebuilt and a login starts.
		    	if (getString(R.string.zalnovel_config).equals("0")) {
		    		showIntroPage();
		    	} else {
		    		setContentView(R.layout.ani_promenu_edit);
		    		UserData.showTabHost();
		    		nextPage();
		    		profileEdit();
		    		gotoProfileLogInToServer();	    		
		    	}
			}
	    }
	}

	
    /**
     * readInputs already blanks input_password unless both fields match. The check below also
     * stops the update with an alert when exactly one password field is filled or the two differ,
     * before any network call. Two empty fields mean no password change.
     */
    public void gotoProfileUpdate(View view) {
		readInputs();
		
    	UserData.setFirstName(input_fornavn);
    	UserData.setLastName(input_efternavn);
    	UserData.setGender(input_gender);
    	UserData.setBirthdStr(input_birthd);
    	UserData.setBirthmStr(input_birthm);
    	UserData.setBirthyStr(input_birthy);

    	edit_text_pointer = (EditText)findViewById(R.id.edit_pw1_text);
    	edit_text_pointer2 = (EditText)findViewById(R.id.edit_pw2_text);
        if (edit_text_pointer.getText().length() == 0 && edit_text_pointer2.getText().length() == 0) {
        	Log.e("profiledev","no password entered");
        } else {
        	if (edit_text_pointer.getText().toString().equals(edit_text_pointer2.getText().toString()) == false) {
		    	myAlert(getString(R.string.Signup_error_password_mismatch));
		    	return;
        	}
        }
        if (PoteoActivity.checkNetworkConnection(this) == true) {
        	updateProfile uProfil = new updateProfile();
	    	uProfil.execute(new String[] {});
		}
    }

    /**
     * Posts the edited profile, authenticating with the credentials stored before this edit. Only
     * after a successful reply does UserData take the new email and any new password.
     */
    private class updateProfile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
        	HttpResponse response;
        	InputStream content = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getCredentialsProvider().setCredentials( new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
    	    HttpPost httppost = new HttpPost(UserData.server +"profile/index.php");
     		httppost.setHeader("User-Agent", "Poteo for Android");
        	httppost.addHeader("Cookie",UserData.getHttpHeader());
     	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
     	    nameValuePairs.add(new BasicNameValuePair("firstname", input_fornavn));
     	    nameValuePairs.add(new BasicNameValuePair("lastname", input_efternavn));
     	    nameValuePairs.add(new BasicNameValuePair("gender", input_gender));
     	    // unixTS is the birth date in seconds, as last computed by updateDisplay.
     	    nameValuePairs.add(new BasicNameValuePair("age", Integer.toString(unixTS)));
     	    nameValuePairs.add(new BasicNameValuePair("email", input_email));
     	    // A password is sent only when one was entered twice the same. An empty input_password
     	    // keeps the current one.
     	    if (input_password.length() > 0) {
     	    	nameValuePairs.add(new BasicNameValuePair("password", input_password));
     	    }
		    try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

        	// A network failure returns "", which onPostExecute treats as invalid JSON.
        	try {
				response = httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			    return "";
			} catch (IOException e) {
				e.printStackTrace();
			    return "";
			}
		    BufferedReader buffer;
            String respStr = "";

            try {
                content = response.getEntity().getContent();
            } catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            buffer = new BufferedReader(new InputStreamReader(content));
            try {
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    respStr += s; 
                }
            } catch (IOException e) {
				e.printStackTrace();
			}

		    return respStr;
        }
	    @Override
	    protected void onPostExecute(String response) {
	    	int result = 10;
			try {
				result = new JSONObject(response).optInt("error",0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result == 1) {
	    		myAlert(getString(R.string.Signup_error_email_invalid));
	    	} else if (result == 2) {
	    		myAlert(getString(R.string.Signup_error_email_unavailable));
	    	} else if (result == 10) {
				myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
			} else if (result > 0) {
				myAlert(getString(R.string.Signup_error_unknown)+":"+result);
			} else {
				// UserData's password changes only when a new one was sent, so the next basic-auth
				// request uses the new password.
				if (input_password.length() > 0) {
					UserData.setPassword(input_password);
				}
		    	UserData.setEmail(input_email);
		    	
		    	saveUserInfo();
			}
	    }
	}  

	public void loadUserInfo() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Each getString default applies when its key is missing, as on first run: id "0", empty
		// names and password, birth date 1/4/1984 and gender "not set".
		UserData.setUserId(settings.getString(PREF_ID, "0"));
		UserData.setFirstName(settings.getString(PREF_FORNAVN, ""));
		UserData.setLastName(settings.getString(PREF_EFTERNAVN, ""));
		UserData.setPassword(settings.getString(PREF_PASSWORD, ""));
		UserData.setEmail(settings.getString(PREF_EMAIL, ""));
		UserData.setBirthdStr(settings.getString(PREF_BIRTHD, "1"));
		UserData.setBirthmStr(settings.getString(PREF_BIRTHM, "4"));
		UserData.setBirthyStr(settings.getString(PREF_BIRTHY, "1984"));
		UserData.setGender(settings.getString(PREF_GENDER, "not set"));

		// The form copies are filled from UserData, with the birth parts read back through
		// UserData's int getters after being stored as strings.
		this.input_fornavn = UserData.getFirstName();
		this.input_efternavn = UserData.getLastName();
		this.input_email = UserData.getEmail();
		this.input_birthd = Integer.toString(UserData.getBirthd());
		this.input_birthm = Integer.toString(UserData.getBirthm());
		this.input_birthy = Integer.toString(UserData.getBirthy());
		this.input_gender = UserData.getGender();
		// Calls putUserInfo, which needs the profile layout already inflated.
		putUserInfo();
	}
	
	public void gotoLoadUserInfo(View v) {
		loadUserInfo();
	}
	/**
	 * commit writes the values synchronously before returning. The password is saved under
	 * PREF_PASSWORD.
	 */
	public void saveUserInfo() {
		getSharedPreferences(PREFS_NAME, 0).edit()
		.putString(PREF_ID, UserData.getUserId())
		.putString(PREF_FORNAVN, UserData.getFirstName())
		.putString(PREF_EFTERNAVN, UserData.getLastName())
		.putString(PREF_PASSWORD, UserData.getPassword())
		.putString(PREF_EMAIL, UserData.getEmail())
		.putString(PREF_BIRTHD, UserData.getBirthdStr())
		.putString(PREF_BIRTHM, UserData.getBirthmStr())
		.putString(PREF_BIRTHY, UserData.getBirthyStr())
		.putString(PREF_GENDER,UserData.getGender())
		.commit();
	}

	/**
	 * Needs the first password field to be filled, otherwise it shows a toast. It then reads and
	 * saves the form and POSTs the email and password, as both headers and parameters, through
	 * RestClient to the profile endpoint.
	 */
	public void gotoSaveVcard(View v) {
        Log.e("gotoSaveVcard","CHECK R.id.edit_pw1_text");
        edit_text_pointer = (EditText)findViewById(R.id.edit_pw1_text);
    	if (edit_text_pointer.getText().length() == 0) {
    		Toast toast = Toast.makeText(this, getString(R.string.MainUI_auth_error_title), Toast.LENGTH_SHORT);
    		toast.show();
    	} else {
			readInputs();
			saveUserInfo();
			String url = getString(R.string.server) + "profile/";
			RestClient client = new RestClient(url);
			client.AddHeader("username", this.input_email);
			client.AddHeader("password", this.input_password);
			client.AddParam("username", this.input_email);
			client.AddParam("password", this.input_password);
			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	    	client.getResponse();
		}
	}
	
	/**
	 * Fills the form from UserData, but takes the birth date from the input_birth* strings. All
	 * the looked-up views must exist in the current layout.
	 */
	public void putUserInfo() {

		edit_text_pointer = (EditText)findViewById(R.id.edit_email_text);
    	edit_text_pointer.setText(UserData.getEmail());

		edit_text_pointer = (EditText)findViewById(R.id.fornavn_text);
    	edit_text_pointer.setText(UserData.getFirstName());

		edit_text_pointer = (EditText)findViewById(R.id.efternavn_text);
    	edit_text_pointer.setText(UserData.getLastName());

		edit_text_pointer =(EditText)findViewById(R.id.edit_pw1_text);

    	text_view_pointer = (TextView)findViewById(R.id.gender_text);
    	// Gender is stored as "male" or "female" and shown as localized text. Any other value,
    	// including the localized not-set text, shows as not set.
    	if (UserData.getGender().equals("male")) {
    		text_view_pointer.setText(getString(R.string.UserInfo_Male));
    	} else {
        	if (UserData.getGender().equals("female")) {
        		text_view_pointer.setText(getString(R.string.UserInfo_Female));
        	} else {
        		text_view_pointer.setText(getString(R.string.UserInfo_Not_set));
        	}
    	}

    	mDay = Integer.parseInt(this.input_birthd.toString());
    	mMonth = Integer.parseInt(this.input_birthm.toString()) - 1;
    	mYear = Integer.parseInt(this.input_birthy.toString());

    	mDateDisplay = (TextView) findViewById(R.id.textBirthdate);
    	updateDisplay();
	}
	
	/**
	 * Copies the names and email from the form. The password is taken only when the first field is
	 * non-empty and the second equals it; otherwise input_password is left empty.
	 */
	public void readInputs() {
		edit_text_pointer = (EditText)findViewById(R.id.fornavn_text);
        this.input_fornavn = edit_text_pointer.getText().toString();
		edit_text_pointer = (EditText)findViewById(R.id.efternavn_text);
	    this.input_efternavn = edit_text_pointer.getText().toString();

	    edit_text_pointer = (EditText)findViewById(R.id.edit_email_text);
	    this.input_email = edit_text_pointer.getText().toString();

	    edit_text_pointer = (EditText)findViewById(R.id.edit_pw1_text);
	    edit_text_pointer2 = (EditText)findViewById(R.id.edit_pw2_text);
	    this.input_password = "";
	    if (edit_text_pointer.getText().length() > 0) {
	    	if (edit_text_pointer2.getText().toString().equals(edit_text_pointer.getText().toString())) {
	    		this.input_password = edit_text_pointer.getText().toString();
	    	}
	    }
		
	}

	/**
	 * Treats ts as seconds. Calendar turns it into a date in the device's time zone, and MONTH is
	 * zero-based, so 1 is added: ts 86400 gives 2 January 1970 in UTC, stored as 1970, 1, 2.
	 */
	private void calcUxTsToDate(long ts) {
		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(ts*1000);
		UserData.setBirthy(c.get(Calendar.YEAR));
		UserData.setBirthm(c.get(Calendar.MONTH)+1);
		UserData.setBirthd(c.get(Calendar.DAY_OF_MONTH));

		this.input_birthd = Integer.toString(UserData.getBirthd());
		this.input_birthm = Integer.toString(UserData.getBirthm());
		this.input_birthy = Integer.toString(UserData.getBirthy());
				
		// Redraws the date only when updateDisplay has already bound the TextView.
		if (mDateDisplay != null) {
		mDateDisplay.setText(new StringBuilder()
		.append(this.input_birthd).append("-")
		.append(this.input_birthm).append("-")
		.append(this.input_birthy));
		}
	}
	
	// updates the date we display in the TextView
	private void updateDisplay() {
		// Recomputes unixTS from UserData's int birth fields at local midnight. Calendar takes a
		// zero-based month, so April 1984 is set with month index 3.
		Calendar c = Calendar.getInstance();
		c.set(UserData.getBirthy(), UserData.getBirthm()-1, UserData.getBirthd(), 0, 0, 0);
		unixTS = (int) (c.getTimeInMillis()/1000);
		
		// The label is built from the string fields in day-month-year order, such as "1-4-1984",
		// without zero padding.
		mDateDisplay.setText(new StringBuilder()
		.append(this.input_birthd).append("-")
		.append(this.input_birthm).append("-")
		.append(this.input_birthy));
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tv = (TextView) findViewById(R.id.sw_version);
			tv.setText("SW:"+pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
    	// With the zalnovel_config resource set to "1", the intro button is hidden.
    	if (getString(R.string.zalnovel_config).equals("1")) {
    		findViewById(R.id.buttonIntro).setVisibility(View.GONE);
    	}
}
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener(){
		// monthOfYear is zero-based, so picking April gives 3 and input_birthm becomes "4". The
		// string forms are also stored in UserData before the display is refreshed.
		public void onDateSet(DatePicker view, int year,
		int monthOfYear, int dayOfMonth) {
			mYear = year;
			input_birthy = Integer.toString(mYear);
	    	UserData.setBirthyStr(input_birthy);
			mMonth = monthOfYear;
			input_birthm = Integer.toString(monthOfYear+1);
			UserData.setBirthmStr(input_birthm);
			mDay = dayOfMonth;
			input_birthd = Integer.toString(mDay);
	    	UserData.setBirthdStr(input_birthd);
			updateDisplay();
		}
	};
	
	/**
	 * Only DATE_DIALOG_ID is handled. The picker opens at mYear, mMonth and mDay as they stand
	 * when the dialog is first built.
	 */
	protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch(id) {
	case DATE_DIALOG_ID:
		dialog = new DatePickerDialog(this,
		mDateSetListener,
		mYear, mMonth, mDay);
		break;
	default:
		dialog = null;
		break;
	}
	return dialog;
	}

    /**
     * Collects the bonuses whose current count has reached the total, each as
     * "id:text,current/total expires couponTimer<br>". For example, id 7 with 10 of 10 gives
     * "7:text,10/10 0 0<br>" when the other two values are 0.
     */
    private void viewBonusList(String response) {
		JSONArray jsonMainNode;
		String respStr = "";

		try {
			JSONObject jsonResponse = new JSONObject(response);

			jsonMainNode = jsonResponse.optJSONArray("bonuses");

			for (int i = 0; i < jsonMainNode.length(); i++) {
				JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
				int id = jsonChildNode.optInt("id");
				int current = jsonChildNode.optInt("current");
				int total  = jsonChildNode.optInt("total");
				String info = jsonChildNode.optString("text"); 
				int expires = jsonChildNode.optInt("expires"); 
				int couponTimer  = jsonChildNode.optInt("couponTimer");
				// Only completed bonuses, where current is at least total, are added.
				if (current >= total) {
					respStr += id+":"+info+","+current+"/"+total+" "+expires+" "+couponTimer+"<br>";
				}
			}
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	}
    
    /**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        // Handles the display-message broadcast registered in registerPush. It takes a wake lock
        // so the device stays awake while the message is logged, then releases it.
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
		    // Waking up mobile if it is sleeping
		    WakeLocker.acquire(getApplicationContext());
			Log.v("PoteoProfile","Push registration: "+newMessage+"\n");
		    // Releasing wake lock
		    WakeLocker.release();
        }
    };

    
    /**
     * Stops any automatic flipping and drops the reference. The navigation methods look the
     * flipper up again with findViewById, so a null here doesn't affect them.
     */
    protected void onPause() {
        super.onPause();
        if (flipper != null) {
        	flipper.stopFlipping();
        	Log.v("PoteoProfile", "onPause() flipper.stopFlipping()");
        }
        flipper = null;
    }
    
    @Override
    protected void onDestroy() {
        // A registration post still running is cancelled so it doesn't outlive the activity.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when registerPush never
            // registered the receiver, for example with no network. The catch logs it, and
            // super.onDestroy still runs.
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }
}
