/*
 * Shows a venue list, a venue detail page and an offer page inside one ListActivity, moving
 * between them with a ViewFlipper whose displayed child (0, 1 or 2) is mirrored in UserData's list
 * state, with 3 used for the filter list. Venue, chain, bonus and offer data live in static lists
 * on PoteoActivity; static methods here fill those lists from JSON and look entries up by id, and
 * instance methods copy the values they find into views. Claiming an offer sends an authenticated
 * request on an AsyncTask and stores an expiry time; a Handler then ticks a once-a-second
 * countdown, and when it reaches zero it removes expired offers and redraws the page. Location
 * updates recompute distances and re-sort the venues, and filter flags in UserData decide which
 * venue types are shown.
 */
package com.zalnovel.poteo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the detail page's favorite, call and prices views and its
 * phone and email rows, which examineJSONString3 and examineJSONString register on each redraw.
 */
public class PoteoListActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Raw body of the last single-venue download. DownloadVenueTask stores it and
	 * examineJSONString parses it. It is static, so it outlives any one activity instance.
	 */
	public static String respStr;
	private static ProgressDialog m_ProgressDialog = null; 
	/**
	 * HTTP status of the last getUrl call when that status was not 200, otherwise 0. getUrl resets
	 * it before each request, and DownloadVenueTask reads it to choose between checkUrlStatus and
	 * parsing the body.
	 */
	private static int urlStatusCode = 0;
	/**
	 * Id of the venue on the detail page. findOffers, findStampInfo, toggleFavorite and gotoSeMenu
	 * all read it, so it has to be set before any of them runs.
	 */
	private static int currentId = 0;
	/**
	 * Chain id of the shown venue, 0 when it has none. A positive value makes chain bonuses and
	 * chain offers come before the venue's own.
	 */
	private static int currentChain = 0;
	/**
	 * 1 when the shown venue is a favorite, otherwise 0. updateFavoriteInt turns any positive
	 * value into 1, and toggleFavorite reads it to choose between set and unset.
	 */
	private static int currentFavorite = 0;
	/**
	 * findCurrentStamps writes this and currentStamps as a side effect; examineJSONString3 reads
	 * it right after that call to size the stamp card.
	 */
	private static int currentTotalStamps = 0;
	private static int currentStamps = 0;
	/**
	 * Slot i of these three parallel arrays describes the offer shown in offerView(i+1).
	 * handleOffers fills them and gotoClaimOffer1 to 5 read the matching slot. Slots past the
	 * current venue's offer count keep the values of an earlier venue, but their rows are hidden.
	 */
	private static int[] offerListId = new int[5];
	/**
	 * Expiry in server-adjusted epoch seconds, or 0 while the offer is unclaimed; setOfferExpires
	 * updates it after a successful claim.
	 */
	private static long[] offerListExpires = new long[5];
	/**
	 * Seconds an offer stays valid once claimed, used to work out an expiry when the slot has none
	 * yet.
	 */
	private static long[] offerListCouponTimer = new long[5];
	/**
	 * Target time of the running countdown, on the same clock as
	 * PoteoActivity.getPhoneTSAsSeconds() minus UserData.getTimediff().
	 */
	private static long ts_expires = 0;
	/**
	 * Offer id that the current claim or countdown belongs to; claimResponseHandler passes it to
	 * setOfferExpires when the server accepts a claim.
	 */
	private static int ts_couponId = 0;
	/**
	 * Set to 1 when the zalnovel_config string resource is "1" and never set back to 0 here. It
	 * switches the row layout in getView and the button set and call row on the detail page.
	 */
	private static int zalnoVel = 0;
	private static int currentVenueIdShown = 0;

	/**
	 * Static so that static methods such as updateDistancesAndSortVenues can reach it. listInit
	 * and showFilterList back it with PoteoActivity.poteoVenues itself, so add and sort on the
	 * adapter act on that shared list; filterPressed gives it a list of its own.
	 */
	private static VenueAdapter m_adapter;
	private ViewFlipper flipper;
	/**
	 * Last known device position. calcDistance measures from it and returns a fixed value while it
	 * is null.
	 */
	public static Location curLocation;
	public Location destLocation;
	public boolean locationChanged;
	// GPS LISTENER
	private LocationManager poteoLocationManager = null;
	/**
	 * onPause sets this to null, which is how onResume knows that it has to register a new
	 * listener.
	 */
	private LocationListener poteoLocationListener = null;

	/**
	 * Nonzero when the venue has a price list; it enables the prices button and gotoSeMenu.
	 */
	private int currentPrices = 0;
	/**
	 * Per-venue contact values for the website, email and call actions. examineJSONString3 and the
	 * actions call length() on them, so they must not be null when used.
	 */
	private String currentWebsite = null;
	private String currentEmail = null;
	private String currentPhone = null;
	private String currentAddress = null;

	/* TABLE LAYOUTS */
	TableLayout tl1 = null;

	/**
	 * Countdown label on the offer page. It is looked up again before each use because onPause and
	 * onResume replace the content view and its views.
	 */
	TextView tvOfferCountDown = null;

	/* MISC */
	int countDownTimer = 0;

	/* HANDLER */
	private Handler mHandler = null;

	private long ts_offset = 0;

	/**
	 * One countdown tick: it redraws the label and, while time remains, posts itself again one
	 * second later. At zero it drops expired offers and redraws the venue page (list state 1), or
	 * first steps back from the offer page (state 2); in any other state it just stops.
	 */
	private Runnable mClaimCountDown = new Runnable()
	{
		@Override
		public void run()
		{
			Log.v("List", "tick");
			tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
			// findViewById returns null when the current content view has no countdown label, for
			// example while the price list layout is shown.
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText("" + remainingBonusTime2());

			// remainingBonusTime2 has just refreshed ts_diff, so this test sees the seconds left
			// as of this tick.
			if (ts_diff > 0)
			{
				mHandler.postDelayed(this, 1000);
				Log.v("List", "postDelayed(1000)");
			}
			else
			{
				Log.v("mClaimCountDown", "RELOAD OFFERLIST liststate:" + UserData.getListState());
				if (UserData.getListState() == 1)
				{
					// removeOffers runs before the redraw so that handleOffers, called from
					// examineJSONString3, no longer lists the expired offer.
					removeOffers();
					examineJSONString3(UserData.getListVenue(), 1);
				}
				else if (UserData.getListState() == 2)
				{
					removeOffers();
					// From the offer page it steps back to the venue page first.
					// examineJSONString3 then finds the flipper off child 0 and stays on child 1.
					prevPage();
					examineJSONString3(UserData.getListVenue(), 1);
				}
			}
		}
	};

	/**
	 * Appends every venue from the shared list to the adapter and dismisses the progress dialog.
	 * It touches views, so it has to run on the UI thread.
	 */
	private Runnable returnRes = new Runnable()
	{
		@Override
		public void run()
		{
			if (PoteoActivity.poteoVenues != null && PoteoActivity.poteoVenues.size() > 0)
			{
				m_adapter.notifyDataSetChanged();
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
					m_adapter.add(PoteoActivity.poteoVenues.get(i));
			}
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};

	private Runnable viewVenues;
	private long ts_diff = 0;


	/**
	 * Chooses between two starts. Without extras it asks both the network and GPS providers for
	 * updates and binds the shared venue list. With an "id" extra it downloads that single venue
	 * and opens it. The list state starts as UserData.listHome, and state 1 only prepares the
	 * flipper here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (getString(R.string.zalnovel_config).equals("1"))
			zalnoVel = 1;
		setContentView(R.layout.ani_venue_safe);
		UserData.setListState(UserData.listHome);

		if (UserData.getListState() == 1)
		{
			Log.v("List","onCreate: showVenuePage");
			showVenuePage();
		}

		if (extras == null)
		{
			Log.v("List","onCreate: LocationManager");
			// GPS LISTENER
			poteoLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			poteoLocationListener = new gpsListener();
			// A minimum time and distance of 0 ask for every update, and gpsListener re-sorts the
			// venues on each one.
			poteoLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, poteoLocationListener);
			poteoLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, poteoLocationListener);
			// It starts from the last GPS fix and falls back to the network fix, so distances can
			// be shown before the first update arrives.
			curLocation = poteoLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (curLocation == null)
			{
				curLocation = poteoLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// With no fix from either provider the user is asked to enable them. Until a fix
				// arrives, calcDistance returns its fixed value for every venue.
				if (curLocation == null)
					myAlert("Please Enable GPS and Internet data");
			}

			listInit();
		}
		else
		{
			String venueId = extras.getString("id");
			Log.v("map->list", "id:" + venueId);
			if (venueId != null)
			{
				// The venue id from the extras goes into the query string.
				// DownloadVenueTask.onPostExecute hands the reply to examineJSONString.
				final String url = UserData.server + "index.php?venue=" + venueId;
				// Without a network connection nothing is requested and the page stays as it was
				// set up above.
				if (PoteoActivity.checkNetworkConnection(this) == true)
				{
					new DownloadVenueTask().execute(url);
				}
			}
		}

	}

	/**
	 * Calls the superclass detach handler and logs any exception it throws instead of passing it
	 * on.
	 */
	protected void onDetatchedFromWindow()
	{
		try
		{
			super.onDetachedFromWindow();
		}
		catch(final Exception e)
		{
			Log.e("list", "onDetatchedFromWindow exception");
		}
	}

	/**
	 * The four slide animations move a page one parent width sideways in 250 ms with an
	 * accelerating curve. nextPage pairs in-from-right with out-to-left, and prevPage uses the
	 * mirror pair.
	 */
	private Animation inFromRightAnimation()
	{
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Moves the leaving page from its place to one width left, so it pairs with
	 * inFromRightAnimation.
	 */
	private Animation outToLeftAnimation()
	{
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Brings the arriving page in from one width left; prevPage pairs it with outToRightAnimation.
	 */
	private Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Moves the leaving page one width to the right as the earlier page slides back in.
	 */
	private Animation outToRightAnimation()
	{
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(250);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Fetches the flipper and clears its current animation, so the page shown at start appears
	 * without a slide.
	 */
	public void showVenuePage()
	{
		flipper = (ViewFlipper) findViewById(R.id.venueflipper);
		flipper.setAnimation(null);
		Log.d("showVenuePage", "showVenuePage");
	}

	/**
	 * Same start and end as inFromRightAnimation but lasting 1 ms, so the page jumps into place.
	 */
	private Animation directAnimation()
	{
		Animation direct = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		direct.setDuration(1);
		direct.setInterpolator(new AccelerateInterpolator());
		return direct;
	}

	/**
	 * Advances one page and records the new page in the list state. List to venue sets 1, and
	 * venue to offer hides the tab host and sets 2. On the offer page it only sets 2 and returns,
	 * since there is no later page.
	 */
	public void nextPage()
	{
		flipper = (ViewFlipper) findViewById(R.id.venueflipper);
		if (flipper.getDisplayedChild() == 0)
		{
			UserData.setListState(1);
			Log.v("nextPage", "getDisplayedChild() == 0");
		}
		else if (flipper.getDisplayedChild() == 1)
		{
			UserData.hideTabHost();
			UserData.setListState(2);
			Log.v("nextPage", "getDisplayedChild() == 1");
		}
		else if (flipper.getDisplayedChild() == 2)
		{
			UserData.setListState(2);
			Log.v("nextPage", "getDisplayedChild() == 2. RETURNING!");
			return;
		}
		// The animations are set before showNext so this change slides in from the right.
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
		flipper.showNext();
		Log.v("nextPage", "listState:" + UserData.getListState());
	}

	/**
	 * Goes back one page. Offer to venue sets state 1 and shows the tab host again, and venue to
	 * list sets 0. On the list page it only sets 0 and does not flip.
	 */
	public void prevPage()
	{
		flipper = (ViewFlipper) findViewById(R.id.venueflipper);
		if (flipper.getDisplayedChild() == 0)
		{
			UserData.setListState(0);
			Log.v("prevPage", "getDisplayedChild() == 0. RETURNING!");
		}
		else
		{
			if (flipper.getDisplayedChild() == 1)
			{
				UserData.setListState(0);
				Log.v("prevPage", "getDisplayedChild() == 1");
			}
			else if (flipper.getDisplayedChild() == 2)
			{
				UserData.setListState(1);
				UserData.showTabHost();
				Log.v("prevPage", "getDisplayedChild() == 2");
			}
			flipper = (ViewFlipper) findViewById(R.id.venueflipper);
			flipper.setInAnimation(inFromLeftAnimation());
			flipper.setOutAnimation(outToRightAnimation());
			flipper.showPrevious();
			Log.v("prevPage", "listState:" + UserData.getListState());
		}
	}

	public void addHeader()
	{
	}

	/**
	 * Binds a new adapter over the shared PoteoActivity.poteoVenues list. The old adapter is
	 * removed first, so the ListView no longer draws from it.
	 */
	public void listInit()
	{
		setListAdapter(null);
		Log.v("listInit", "listInit");
		m_adapter = new VenueAdapter(PoteoListActivity.this, R.layout.venue, PoteoActivity.poteoVenues);
		setListAdapter(m_adapter);
	}

	// =========================================================================================================
	// ***************************** MY ALERT ********************************************
	// =========================================================================================================
	public void myClaimAlert(final int claimid)
	{
		// Prompt for an unclaimed offer that cannot be dismissed with back. The positive button
		// sends the claim for claimid; the negative one leaves the offer page through prevPage.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ClaimView_popup_claim_msg)).setCancelable(false)
				.setPositiveButton(getString(R.string.ClaimView_popup_claim_btn_claim), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						claimReq(claimid);
					}
				}).setNegativeButton(getString(R.string.ClaimView_popup_claim_btn_unclaim), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						prevPage();
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Refreshes the offer rows before leaving the offer page, so the venue page shows any expiry
	 * recorded while the offer was open.
	 */
	public void gotoCloseBtn(View v)
	{
		handleOffers();
		prevPage();
	}

	/**
	 * Sends the claim on a background task; claimResponseHandler gets the reply later on the UI
	 * thread.
	 */
	public void claimReq(int id)
	{
		if (PoteoActivity.checkNetworkConnection(this) == true)
		{
			Log.v("claimReq", "id=" + id);

			DownloadClaimTask myClaimTask = new DownloadClaimTask();
			myClaimTask.execute(UserData.server + "claim/index.php?couponid=" + id + "&type=offer");
			// This is set after execute, yet still before the reply is handled, because
			// onPostExecute is delivered later on this same UI thread.
			ts_couponId = id;
		}
	}

	/**
	 * Copies the title shown on the venue page into the offer page title, and hides that title
	 * when zalnovel_config is "1". Both views are dereferenced, so both must exist in the current
	 * layout.
	 */
	public void setOfferTitle()
	{
		TextView tv=(TextView) findViewById(R.id.offer_title_coupon);
		TextView text_pointer = (TextView) findViewById(R.id.bonustoptext);
		if (tv == null) Log.v("list", "offer_title_coupon is null :-(");
		if (text_pointer == null) Log.v("list", "toptext is null :-(");
		tv.setText(text_pointer.getText().toString());
		if (getString(R.string.zalnovel_config).equals("1"))
			tv.setVisibility(View.GONE);
		else
			tv.setVisibility(View.VISIBLE);
		Log.v("offertitle", "title:" + text_pointer.getText().toString());
	}

	/**
	 * Opens offer slot 0 on the offer page. The expiry comes from the slot when the offer was
	 * claimed; otherwise it is projected as now plus couponTimer on the server clock. For example,
	 * couponTimer 600, phone clock 10,000 and timediff 100 give 10,500. An unclaimed offer gets
	 * the claim prompt, and a claimed one shows its remaining time and starts the ticker.
	 */
	public void gotoClaimOffer1(View v)
	{
		ts_couponId = offerListId[0];

		// nextPage runs first so that the offer page, with its description and countdown views, is
		// the page being filled.
		nextPage();
		TextView text_pointer = (TextView) findViewById(R.id.textViewInfo1);
		TextView text_pointer1 = (TextView) findViewById(R.id.offer_description);
		String input = text_pointer.getText().toString();

		Log.v("offer1", "expires:" + offerListExpires[0] + " couponTimer:" + offerListCouponTimer[0] + " ts_expires will be:" + (offerListCouponTimer[0]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff()));
		if (offerListExpires[0] > 0)
			ts_expires = offerListExpires[0];
		else
		{
			ts_expires = offerListCouponTimer[0]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		}
		text_pointer1.setText(input);
		setOfferTitle();

		tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
		if (tvOfferCountDown != null)
			tvOfferCountDown.setText("");
		// Only an expiry stored in the slot counts as claimed. If the prompted claim succeeds,
		// setOfferExpires replaces the projected ts_expires with one taken from the clock at that
		// moment.
		if (offerListExpires[0] == 0)
		{
			myClaimAlert(offerListId[0]);
		}
		else
		{
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText(remainingBonusTime2());
			// Every pending callback is cleared first so at most one ticker runs, and the ticker
			// starts after 100 ms. mHandler only exists between onResume and onPause, so this must
			// not run outside that span.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
			Log.v("claim1", "expiresUnix:" + offerListExpires[0]);
		}
	}

	/**
	 * Same steps as gotoClaimOffer1, for offer slot 1 and textViewInfo2.
	 */
	public void gotoClaimOffer2(View v)
	{
		ts_couponId = offerListId[1];

		nextPage();
		TextView text_pointer = (TextView) findViewById(R.id.textViewInfo2);
		TextView text_pointer1 = (TextView) findViewById(R.id.offer_description);
		String input = text_pointer.getText().toString();

		if (offerListExpires[1] > 0)
			ts_expires = offerListExpires[1];
		else
		{
			ts_expires = offerListCouponTimer[1]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		}

		text_pointer1.setText(input);
		setOfferTitle();

		tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
		if (tvOfferCountDown != null)
			tvOfferCountDown.setText("");
		if (offerListExpires[1] == 0)
		{
			myClaimAlert(offerListId[1]);
		}
		else
		{
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText(remainingBonusTime2());
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
			Log.v("claim2", "expiresUnix:" + offerListExpires[1]);
		}
	}

	/**
	 * Same steps as gotoClaimOffer1, for offer slot 2 and textViewInfo3.
	 */
	public void gotoClaimOffer3(View v)
	{
		ts_couponId = offerListId[2];

		nextPage();
		TextView text_pointer = (TextView) findViewById(R.id.textViewInfo3);
		TextView text_pointer1 = (TextView) findViewById(R.id.offer_description);
		String input = text_pointer.getText().toString();

		if (offerListExpires[2] > 0)
			ts_expires = offerListExpires[2];
		else
		{
			ts_expires = offerListCouponTimer[2]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		}

		text_pointer1.setText(input);
		setOfferTitle();

		tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
		if (tvOfferCountDown != null)
			tvOfferCountDown.setText("");
		if (offerListExpires[2] == 0)
		{
			myClaimAlert(offerListId[2]);
		}
		else
		{
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText(remainingBonusTime2());
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
			Log.v("claim3", "expiresUnix:" + offerListExpires[2]);
		}
	}

	/**
	 * Same steps as gotoClaimOffer1, for offer slot 3 and textViewInfo4.
	 */
	public void gotoClaimOffer4(View v)
	{
		ts_couponId = offerListId[3];

		nextPage();
		TextView text_pointer = (TextView) findViewById(R.id.textViewInfo4);
		TextView text_pointer1 = (TextView) findViewById(R.id.offer_description);
		String input = text_pointer.getText().toString();

		if (offerListExpires[3] > 0)
			ts_expires = offerListExpires[3];
		else
		{
			ts_expires = offerListCouponTimer[3]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		}
		text_pointer1.setText(input);
		setOfferTitle();

		tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
		if (tvOfferCountDown != null)
			tvOfferCountDown.setText("");
		if (offerListExpires[3] == 0)
		{
			myClaimAlert(offerListId[3]);
		}
		else
		{
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText(remainingBonusTime2());
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
			Log.v("claim4", "expiresUnix:" + offerListExpires[3]);
		}
	}

	/**
	 * Same steps as gotoClaimOffer1, for offer slot 4 and textViewInfo5.
	 */
	public void gotoClaimOffer5(View v)
	{
		ts_couponId = offerListId[4];

		nextPage();
		TextView text_pointer = (TextView) findViewById(R.id.textViewInfo5);
		TextView text_pointer1 = (TextView) findViewById(R.id.offer_description);
		String input = text_pointer.getText().toString();

		if (offerListExpires[4] > 0)
			ts_expires = offerListExpires[4];
		else
		{
			ts_expires = offerListCouponTimer[4]+PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		}

		text_pointer1.setText(input);
		setOfferTitle();
		tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
		if (tvOfferCountDown != null)
			tvOfferCountDown.setText("");
		if (offerListExpires[4] == 0)
		{
			myClaimAlert(offerListId[4]);
		}
		else
		{
			if (tvOfferCountDown != null)
				tvOfferCountDown.setText(remainingBonusTime2());
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
			Log.v("claim5", "expiresUnix:" + offerListExpires[4]);
		}
	}

	/**
	 * Unsetting is sent at once with push=0. Setting first asks the user for permission and then
	 * sends push=1. Both replies go to updateFavorite, which redraws the button.
	 */
	public void toggleFavorite()
	{
		if (PoteoActivity.checkNetworkConnection(this) == true)
		{
			if (currentFavorite == 0 )
				myFavoriteAlert(currentId);
			else
			{
				FavoriteChangeTask favoriteTask = new FavoriteChangeTask();
				favoriteTask.execute(UserData.server + "favorites/index.php?unset=" + currentId + "&push=0");
			}
		}
	}

	/**
	 * The message names the venue or chain through getVenueName; the request itself sends
	 * currentId, which is the same value at the one call site.
	 */
	public void myFavoriteAlert(final int favorite_id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Push_ALLOW_FAVORITE_TITLE));
		builder.setMessage(getString(R.string.Push_ALLOW_FAVORITE_BODY, getVenueName(favorite_id), getString(R.string.app_name))).setCancelable(false)
				.setPositiveButton(getString(R.string.Push_ASK_PERMISSION_ALLOW_ACTION), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						FavoriteChangeTask favoriteTask = new FavoriteChangeTask();
						favoriteTask.execute(UserData.server + "favorites/index.php?set=" + currentId + "&push=1");
					}
				}).setNegativeButton(getString(R.string.Push_ASK_PERMISSION_DENY_ACTION), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Parses the claim reply. A positive "error" shows the server's "return" text. Otherwise the
	 * claimed offer gets its expiry and the countdown restarts. An empty reply from a failed
	 * download fails to parse and shows the invalid-JSON alert.
	 */
	public int claimResponseHandler(String resp)
	{
		Log.v("claimResponseHandler", "resp:" + resp);
		JSONObject jObject;
		// This local hides the static respStr, so the stored venue reply is left alone. Nothing
		// fills it, so the method returns 0.
		String respStr = "";
		try
		{
			jObject = new JSONObject(resp);

			if ((jObject != null) &&(jObject.optInt("error") > 0))
			{
				myAlert(jObject.optString("return"));
			}
			else
			{
				// setOfferExpires sets ts_expires from the current clock, so remainingBonusTime2
				// starts from the full coupon time.
				setOfferExpires(ts_couponId);
				tvOfferCountDown = (TextView) findViewById(R.id.offer_countdown);
				Log.v("claim", "data:" + resp);
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(mClaimCountDown, 100);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
		}
		return (respStr.length() > 0 ? 1 : 0);
	}

	/**
	 * Fetches each URL with basic credentials scoped to any host on port 80 and joins the reply
	 * lines with no separator. Network errors are swallowed, leaving whatever was read so far,
	 * which may be an empty string.
	 */
	private class DownloadClaimTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String claimRespStr = "";
			for (String url : urls)
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try
				{
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					InputStream content = response.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null)
					{
						claimRespStr += s;
					}
				}
				catch (ClientProtocolException e)
				{
				}
				catch (IOException e)
				{
				}
				finally
				{
					// Each URL gets a new client, so its connection manager is shut down after
					// every request, whether it succeeded or not.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return claimRespStr;
		}

		@Override
		protected void onPostExecute(String result)
		{
			claimResponseHandler(result);
		}
	}

	/**
	 * Fetches one venue. getUrl returns null on any failure and leaves a non-200 status in
	 * urlStatusCode.
	 */
	private class DownloadVenueTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			return getUrl(urls[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The reply goes into the static field because examineJSONString takes no argument and
			// reads it from there.
			respStr = result;
			// A recorded status or a null body goes to checkUrlStatus. Only a 200 reply that has a
			// body is parsed.
			if (urlStatusCode > 0 || respStr == null)
				checkUrlStatus();
			else
			{
				examineJSONString();
			}
		}
	}

	/**
	 * Same authenticated GET as DownloadClaimTask, used for favorite set and unset requests; the
	 * reply goes to updateFavorite.
	 */
	private class FavoriteChangeTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String favoriteRespStr = "";
			for (String url : urls)
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try
				{
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					InputStream content = response.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null)
					{
						favoriteRespStr += s;
					}
				}
				catch (ClientProtocolException e)
				{
				}
				catch (IOException e)
				{
				}
			}
			return favoriteRespStr;
		}

		@Override
		protected void onPostExecute(String result)
		{
			updateFavorite(result);
		}
	}

	/**
	 * Assumes the parent activity is a PoteoActivity, as every getParent cast in this class does.
	 */
	private void reloadListView()
	{
		PoteoActivity ta = ((PoteoActivity)getParent());
		ta.reloadList();
	}

	/**
	 * Formats the seconds left until ts_expires as mm:ss and stores them in ts_diff for the
	 * ticker. For 125 seconds, 125 / 60 = 2 gives "02:" and 125 % 60 = 5 gives "05", so the result
	 * is "02:05". Minutes are not capped, so 750 seconds shows "12:30".
	 */
	private String remainingBonusTime2()
	{
		String klokken = "";
		// Phone time minus the stored difference puts this clock on the same server time as
		// ts_expires.
		long local_ts = PoteoActivity.getPhoneTSAsSeconds() - UserData.getTimediff();
		ts_diff = ts_expires - local_ts;
		long tsdiff = ts_expires-local_ts;
		Log.v("remaining", "expires:" + ts_expires + " local:" + local_ts + " diff:" + tsdiff);

		if ((tsdiff / 60)< 10)
			klokken = "0";
		else
			klokken = "";
		klokken += String.valueOf(tsdiff / 60) + ":";
		if ((tsdiff % 60) < 10)
			klokken += "0";
		else
			klokken += "";
		klokken += String.valueOf(tsdiff % 60);
		return klokken;
	}

	/**
	 * Message dialog with a single closing button. Unlike myClaimAlert, it also closes on a touch
	 * outside it.
	 */
	public void myAlert(String myText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(myText).setCancelable(false).setPositiveButton("Luk", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Linear search of the bonus list. Returns the index of the first bonus with this id, or the
	 * list size when none matches.
	 */
	public static int findBonusFromId(int id)
	{
		int findme = id;
		int i = 0;

		while ((i < PoteoActivity.poteoBonuses.size()) && (PoteoActivity.poteoBonuses.get(i).getId() != findme))
			i++;
		return i;
	}

	/**
	 * Returns the index of the first venue with this id. It returns 0 when none matches or the
	 * list is null, so an unknown id selects the first venue.
	 */
	public static int findPositionFromId(int id)
	{
		if (PoteoActivity.poteoVenues != null)
		{
			for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
			{
				if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
					return i;
			}
		}
		return 0;
	}

	/**
	 * Index of the first chain entry with this id, or the chain list size when none matches.
	 */
	public static int findPositionFromChain(int id)
	{
		int findme = id;
		int i = 0;

		while ((i < PoteoActivity.poteoChains.size()) && (PoteoActivity.poteoChains.get(i).getVenueId() != findme))
			i++;
		return i;
	}

	/**
	 * Row adapter for the venue list. getView does not drop filtered venues; it hides their row
	 * views and disables them, so positions still match the backing list.
	 */
	private class VenueAdapter extends ArrayAdapter<PoteoVenue>
	{
		private ArrayList<PoteoVenue> items;
		public VenueAdapter( Context context, int textViewResourceId, ArrayList<PoteoVenue> items )
		{
			super( context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled through convertView; a new one is inflated only when none is
			// passed in.
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.venue, null);
			}
			final PoteoVenue o = items.get(position);
			if (o != null)
			{
				Typeface.createFromAsset(getAssets(),"fonts/std.ttf");
				// The venue id travels on the row as its tag, and onListItemClick reads it back.
				v.setTag(o.getVenueId());
				RelativeLayout vll = (RelativeLayout) v.findViewById(R.id.venueLinearLayout);
				RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.relativeLayoutOffer);
				TextView tt = (TextView) v.findViewById(R.id.venuetoptext);
				TextView tt2 = (TextView) v.findViewById(R.id.venuetoptext2);
				TextView bt = (TextView) v.findViewById(R.id.venuebottomtext);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				TextView dt = (TextView) v.findViewById(R.id.distancetext);
				// Distance and its label are recomputed on every bind, so rows follow the latest
				// curLocation even before a re-sort.
				o.setDistance(calcDistance(o.getLat(), o.getLon()));
				o.setVenueDistance(round(o.getDistance()));
				dt.setText(o.getVenueDistance());
				if (tt != null)
				{
					tt.setText(o.getVenueName());
				}
				if (tt2 != null)
					tt2.setText(o.getAddress());
				if (iv != null)
				{
					// Default layout: the icon shows the venue type, with a variant when the venue
					// has a newest offer. Each type has its own filter flag in UserData, from
					// accommodations at 1 through restaurant at 17, shopping at 19 and any other
					// type at 20. When a flag is off, the row and its parts are hidden and
					// disabled.
					if (zalnoVel == 0)
					{
						bt.setVisibility(View.GONE);
						if (o.getVenueType().equals("accommodations"))
						{
							// Flag 1 belongs to accommodations; each branch below repeats this
							// pattern with its own flag and icon pair.
							if (UserData.getFilterStat(1))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_accommodations_offer);
								else
									iv.setImageResource(R.drawable.type_accommodations);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("autoservice"))
						{
							if (UserData.getFilterStat(2))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_autoservice_offer);
								else
									iv.setImageResource(R.drawable.type_autoservice);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("bar"))
						{
							if (UserData.getFilterStat(3))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_bar_offer);
								else
									iv.setImageResource(R.drawable.type_bar);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("beauty"))
						{
							if (UserData.getFilterStat(4))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_beauty_offer);
								else
									iv.setImageResource(R.drawable.type_beauty);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("burger"))
						{
							if (UserData.getFilterStat(5))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_burger_offer);
								else
									iv.setImageResource(R.drawable.type_burger);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("cafe"))
						{
							if (UserData.getFilterStat(6))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_cafe_offer);
								else
									iv.setImageResource(R.drawable.type_cafe);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("cocktail"))
						{
							if (UserData.getFilterStat(7))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_cocktail_offer);
								else
									iv.setImageResource(R.drawable.type_cocktail);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("disco"))
						{
							if (UserData.getFilterStat(8))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_disco_offer);
								else
									iv.setImageResource(R.drawable.type_disco);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("event"))
						{
							if (UserData.getFilterStat(9))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_event_offer);
								else
									iv.setImageResource(R.drawable.type_event);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("fashion"))
						{
							if (UserData.getFilterStat(10))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_fashion_offer);
								else
									iv.setImageResource(R.drawable.type_fashion);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("hairdresser"))
						{
							if (UserData.getFilterStat(11))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_hairdresser_offer);
								else
									iv.setImageResource(R.drawable.type_hairdresser);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("health"))
						{
							if (UserData.getFilterStat(12))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_health_offer);
								else
									iv.setImageResource(R.drawable.type_health);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("hotdog"))
						{
							if (UserData.getFilterStat(13))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_hotdog_offer);
								else
									iv.setImageResource(R.drawable.type_hotdog);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("icecream"))
						{
							if (UserData.getFilterStat(14))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_icecream_offer);
								else
									iv.setImageResource(R.drawable.type_icecream);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("leisure"))
						{
							if (UserData.getFilterStat(15))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_leisure_offer);
								else
									iv.setImageResource(R.drawable.type_leisure);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("other"))
						{
							if (UserData.getFilterStat(16))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_other_offer);
								else
									iv.setImageResource(R.drawable.type_other);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("restaurant"))
						{
							if (UserData.getFilterStat(17))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_restaurant_offer);
								else
									iv.setImageResource(R.drawable.type_restaurant);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else if (o.getVenueType().equals("shopping"))
						{
							// No type in this chain uses flag 18; shopping uses 19.
							if (UserData.getFilterStat(19))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_shopping_offer);
								else
									iv.setImageResource(R.drawable.type_shopping);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								if (rl != null) rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
						else
						{
							// Every type not matched above shares flag 20 and the unknown icons.
							if (UserData.getFilterStat(20))
							{
								if (o.getNewestOfferId() > 0)
									iv.setImageResource(R.drawable.type_unknown_offer);
								else
									iv.setImageResource(R.drawable.type_unknown);
							}
							else
							{
								v.setVisibility(View.GONE);
								vll.setVisibility(View.GONE);
								rl.setVisibility(View.GONE);
								iv.setVisibility(View.GONE);
								dt.setVisibility(View.GONE);
								v.setEnabled(false);
							}
						}
					}
					else	// else zalnovel
					{
						// Alternate layout: the two text lines become street address and postcode
						// with city, and the bottom line shows today's opening hours or a closed
						// label. A venue with an offer shows the offer panel instead of the icon.
						tt.setText(o.getAddress());
						tt2.setText(o.getVenuePostcode() + " " + o.getVenueCity());
						bt = (TextView) v.findViewById(R.id.venuebottomtext);
						if (o.getOpening().length() > 0 )
							bt.setText(getString(R.string.VenueInfo_venue_open_today)+o.getOpening());
						else
							bt.setText(getString(R.string.VenueInfo_venue_closed_today));
						if (o.getNewestOfferId() > 0)
						{
							TextView text_pointer = (TextView) v.findViewById(R.id.offer_info);
							text_pointer.setText(o.getNewestOfferInfo());
							text_pointer = (TextView) v.findViewById(R.id.offer_top_text);
							// The expiry label stays blank when the venue has no newest-offer
							// expiry.
							if (o.getNewestOfferExpires() != null)
								text_pointer.setText(getString(R.string.VenueInfo_offer_view_expire_label)+o.getNewestOfferExpires());
							else
								text_pointer.setText("");
							iv.setVisibility(View.GONE);
							ImageView iv2 = (ImageView) v.findViewById(R.id.latest_list_offer);
							iv2.setVisibility(View.VISIBLE);
							v.findViewById(R.id.offer_info).setVisibility(View.VISIBLE);
							v.findViewById(R.id.offer_top_text).setVisibility(View.VISIBLE);
							v.findViewById(R.id.offer_bottom).setVisibility(View.VISIBLE);
						}
						else
						{
							iv.setVisibility(View.GONE);
						}

					}
				}
			}
			return v;
		}
	}

	/**
	 * Reads the venue id from the row tag set in getView and stores it in UserData, so onResume
	 * and the countdown can reopen the venue. Then it opens the venue's detail page.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		UserData.setListVenue((Integer) v.getTag());
		Log.v("listdebug", "list item click:" + UserData.getListVenue());
		examineJSONString3(UserData.getListVenue(), 1);
	}

	/**
	 * Despite its name, the argument is a venue id: examineJSONString3 with flag 1 turns it into a
	 * position.
	 */
	public void showVenueNr(int position)
	{
		examineJSONString3(position, 1);
	}

	/**
	 * Recursively clears background drawable callbacks and removes every child, so a view tree can
	 * be released. It asks the runtime for garbage collection first.
	 */
	private void unbindDrawables(View view)
	{
		System.gc();
		Runtime.getRuntime().gc();

		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Swapping to a minimal layout drops the large detail views while the activity is paused, and
	 * onResume inflates the main layout again. The handler and the location listener are released,
	 * but the location manager is kept so onResume can register a new listener.
	 */
	@Override
	public void onPause()
	{
		Log.v("Claim", "onPause called");
		super.onPause();
		setContentView(R.layout.minimum);
		if (mHandler != null)
		{
			try
			{
				// A null token clears every pending tick, whatever runnable it carries.
				mHandler.removeCallbacksAndMessages(null);
			}
			catch(final IllegalArgumentException e){
				Log.e("List", "onPause: illegal argumentexception handled!");
			}
		}
		mHandler = null;
		if (flipper != null)
		{
			flipper.stopFlipping();
			Log.v("List", "flipper.stopFlipping()");
		}
		flipper = null;
		// Stops updates so the listener no longer re-sorts venues while the activity is paused.
		if (poteoLocationManager != null && poteoLocationListener != null)
			 poteoLocationManager.removeUpdates(poteoLocationListener);
		poteoLocationListener = null;
	}

	/**
	 * Releases the handler and location updates if onPause has not already done so, then drops the
	 * location manager.
	 */
	@Override
	public void onDestroy()
	{
		Log.v("list", "onDestroy called");
		super.onDestroy();
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if (poteoLocationManager != null && poteoLocationListener != null)
		{
			poteoLocationManager.removeUpdates(poteoLocationListener);
			poteoLocationListener = null;
		}
		poteoLocationManager = null;
		System.gc();
	}

	/**
	 * Stops the ticker when the activity is no longer visible; onResume creates a new handler.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.v("List", "onStart()");
	}

	/**
	 * Rebuilds the layout that onPause replaced and restores the page named by the list state.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("List", "onResume()");
		setContentView(R.layout.ani_venue_safe);

		Log.d("resumedebug", "ReloadList:" + UserData.getReloadList() + " venues:" + PoteoActivity.poteoVenues.size() + " liststate:" + UserData.getListState() + " listVenue:"
				+ UserData.getListVenue());
		// With no venues loaded, the reload flag is set and the parent's tabs switch to tab 4, the
		// same tab that checkUrlStatus opens after a 401 or 403.
		if (PoteoActivity.poteoVenues == null || PoteoActivity.poteoVenues.size() == 0)
		{
			UserData.setReloadList(true);
			Log.v("List resume", "EMPTY VENUELIST");
			PoteoActivity ta = (PoteoActivity) getParent();
			final TabHost th = ta.getMyTabHost();
			// After the tab change that resumes this list has finished
			th.post(new Runnable()
			{
				public void run()
				{
					th.setCurrentTab(4);
				}
			});
		}
		else if (UserData.getReloadList() == true)
		{
			// The reload flag means the shared list was replaced, so the adapter is bound to the
			// new list and the flag is cleared.
			listInit();
			UserData.setReloadList(false);
		}

		// State 1 redraws the venue stored in UserData. State 2 jumps straight to the offer page
		// without an animation.
		if (UserData.getListState() == 1)
		{
			showVenueNr(UserData.getListVenue());
		}
		else if (UserData.getListState() == 2)
		{
			flipper = (ViewFlipper) findViewById(R.id.venueflipper);
			flipper.setDisplayedChild(2);
			Log.v("onResume", "showing offer");
		}

		// A new handler is made on each resume, since onPause and onStop set it to null. The
		// countdown resumes only if time was still left at the last tick.
		mHandler = new Handler();
		if (ts_diff > 0)
			mHandler.postDelayed(mClaimCountDown, 100);
		if (poteoLocationManager != null && poteoLocationListener == null)
		{
			// onPause dropped the listener
			poteoLocationListener = new gpsListener();
			poteoLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, poteoLocationListener);
			poteoLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, poteoLocationListener);
		}
	}

	/**
	 * A 401 or 403 sends the user to tab 4. Any other status shows a short toast with the code,
	 * and the code is 0 when only the body was null.
	 */
	public void checkUrlStatus()
	{
		if ((urlStatusCode == 401) || (urlStatusCode == 403))
		{
			PoteoActivity ta = (PoteoActivity)getParent();
			TabHost th = ta.getMyTabHost(); //get my tabHost
			th.setCurrentTab(4);
		}
		else
		{
			Toast toast = Toast.makeText(this, "Invalid response from server:" + urlStatusCode, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Copies a bonus's text and stamp counts onto the venue with this id. The bonus is matched
	 * against currentChain when positive, otherwise currentId, not against the id parameter, so
	 * both fields must be set first. When several bonuses match, the last one wins. With no match
	 * the venue gets 0, 0 and an empty text, and an unknown id writes to the first venue.
	 */
	public static void findStampInfo(int id)
	{
		int current = 0;
		int total = 0;
		int idPos = 0;
		String text = "";

		int n;
		// Keeps the last index whose id matches, and stays at 0 when none does.
		for (n = 0; n < PoteoActivity.poteoVenues.size(); n++)
		{
			if (PoteoActivity.poteoVenues.get(n).getVenueId() == id)
				idPos = n;
		}

		int searchNr;
		if (currentChain > 0)
			searchNr = currentChain;
		else
			searchNr = currentId;
		Log.v("listdebug", "findStampInfo found id:" + id + " at pos:" + idPos);

		// Each bonus lists up to ten venue ids; a match in any slot counts.
		for (int i = 0; i < PoteoActivity.poteoBonuses.size(); i++)
		{
			PoteoBonus b = PoteoActivity.poteoBonuses.get(i);
			if (b.getVenueId1() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId2() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId3() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId4() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId5() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId6() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId7() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId8() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId9() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
			else if (b.getVenueId10() == searchNr)
			{
				current = b.getCurrent();
				total = b.getTotal();
				text = b.getText();
			}
		}
		Log.v("listdebug", "findStampInfo bonus:" + n + " listState:" + UserData.getListState());
		PoteoActivity.poteoVenues.get(idPos).setBonusCurrent(current);
		PoteoActivity.poteoVenues.get(idPos).setBonusTotal(total);
		PoteoActivity.poteoVenues.get(idPos).setBonusText(text);
	}

	/**
	 * Every venue that belongs to a chain takes the chain's name. A chain id that matches no chain
	 * and no venue gives the venue the "getVenueName" text instead.
	 */
	public static void replaceVenueNamesWithChain()
	{
		for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
		{
			PoteoVenue o = PoteoActivity.poteoVenues.get(i);
			int chain = o.getVenueChain();
			if (chain > 0)
				o.setVenueName(getVenueName(chain));
		}
	}

	/**
	 * Looks up a name by id in the chains first, then in the venues. The fallback strings matter.
	 * "getVenueName" means the venue list has entries but none matches, and extractBonuses relies
	 * on it to drop bonuses. "Not yet loaded:" plus the id means the venue list is null or empty.
	 */
	public static String getVenueName(int id)
	{
		Log.v("getVenueNameForStamp", "id:" + id);
		if (PoteoActivity.poteoChains != null)
		{
			if (PoteoActivity.poteoChains.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoChains.size(); i++)
				{
					Log.v("getVenueName", "chainVenueId:" + PoteoActivity.poteoChains.get(i).getVenueId());
					if (PoteoActivity.poteoChains.get(i).getVenueId() == id)
						return PoteoActivity.poteoChains.get(i).getVenueName();
				}
			}
		}
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					Log.v("getVenueName", "venueVenueId:" + PoteoActivity.poteoVenues.get(i).getVenueId() + " venuesSize:" + PoteoActivity.poteoVenues.size());
					if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
					{
						Log.v("found", "id:" + PoteoActivity.poteoVenues.get(i).getVenueId() + " name:" + PoteoActivity.poteoVenues.get(i).getVenueName());
						return PoteoActivity.poteoVenues.get(i).getVenueName();
					}
				}
				return "getVenueName";
			}
		}

		return "Not yet loaded:" + String.valueOf(id);
	}

	/**
	 * Like getVenueName, but a chain id gives an empty string, so stamp cards show a venue name
	 * only for single venues.
	 */
	public static String getVenueNameForStampcard(int id)
	{
		Log.v("getVenueNameForStamp", "id:" + id);
		if (PoteoActivity.poteoChains != null)
		{
			if (PoteoActivity.poteoChains.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoChains.size(); i++)
				{
					if (PoteoActivity.poteoChains.get(i).getVenueId() == id)
						return "";
				}
			}
		}
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
						return PoteoActivity.poteoVenues.get(i).getVenueName();
				}
				return "venueNameForStampCard";
			}
		}

		return "Not yet loaded:" + String.valueOf(id);
	}

	/**
	 * First address line: "chain" for a chain id, the street address for a venue, otherwise a
	 * fallback text in the same pattern as getVenueName.
	 */
	public static String getVenueAdr1(int id)
	{
		if (PoteoActivity.poteoChains != null)
		{
			if (PoteoActivity.poteoChains.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoChains.size(); i++)
				{
					if (PoteoActivity.poteoChains.get(i).getVenueId() == id)
						return "chain";
				}
			}
		}
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
						return PoteoActivity.poteoVenues.get(i).getAddress();
				}
				return "getVenueAddr1";
			}
		}

		return "not yet loaded:" + String.valueOf(id);
	}

	/**
	 * Second address line, postcode and city; empty for a chain id.
	 */
	public static String getVenueAdr2(int id)
	{
		if (PoteoActivity.poteoChains != null)
		{
			if (PoteoActivity.poteoChains.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoChains.size(); i++)
				{
					if (PoteoActivity.poteoChains.get(i).getVenueId() == id)
						return "";
				}
			}
		}
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
						return PoteoActivity.poteoVenues.get(i).getVenuePostcode() + " " + PoteoActivity.poteoVenues.get(i).getVenueCity();
				}
				return "getVenueAdr2";
			}
		}

		return "not yet loaded:" + String.valueOf(id);
	}

	/**
	 * Chain id of the venue with this id, which is 0 when the venue has none. It returns 1 when
	 * the list is null or empty or when no venue matches.
	 */
	public int getChainFromId(int id)
	{
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					if (PoteoActivity.poteoVenues.get(i).getVenueId() == id)
						return PoteoActivity.poteoVenues.get(i).getVenueChain();
				}
			}
		}
		else
			return 1;

		return 1;
	}

	/**
	 * Pushes the shared venues into m_adapter. The types cafe, bar, hotdog, restaurant, cocktail
	 * and other are added only when their filter flag (6, 3, 13, 17, 7, 16) is on; every other
	 * type is added.
	 */
	private void returnVenues()
	{
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				m_adapter.notifyDataSetChanged();
				for (int i = 0; i < PoteoActivity.poteoVenues.size(); i++)
				{
					if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("cafe"))
					{
						if (UserData.getFilterStat(6))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("bar"))
					{
						if (UserData.getFilterStat(3))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("hotdog"))
					{
						if (UserData.getFilterStat(13))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("restaurant"))
					{
						if (UserData.getFilterStat(17))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("cocktail"))
					{
						if (UserData.getFilterStat(7))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else if (PoteoActivity.poteoVenues.get(i).getVenueType().equals("other"))
					{
						if (UserData.getFilterStat(16))
							m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
					else
					{
						// getView hides the other types by their own boxes
						m_adapter.add(PoteoActivity.poteoVenues.get(i));
					}
				}
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Both gotoScanQR and showVenueDetails1 redraw the detail page from the single-venue reply
	 * last stored in respStr.
	 */
	public void gotoScanQR(View v)
	{
		examineJSONString();
	}

	public void showVenueDetails1(View v)
	{
		examineJSONString();
	}

	/**
	 * Fills the venue page from the in-memory lists; position is a list index, or a venue id when
	 * id_flag > 0. currentId and currentChain are set before findStampInfo, handleOffers and
	 * findCurrentStamps because all three read them. Empty contact fields hide their rows, and the
	 * favorite, phone and price buttons are refreshed last.
	 */
	public void examineJSONString3(int position, int id_flag)
	{
		Log.v("listdebug", "examineJSONString3 position=" + position);
		if (id_flag > 0)
			position = findPositionFromId(position);

		PoteoActivity ta = (PoteoActivity) getParent();
		ta.removeFilterBtn();
		flipper = (ViewFlipper) findViewById(R.id.venueflipper);
		// From the list page it slides to the venue page. From the offer page it jumps back
		// without an animation, so a countdown reload lands on the venue page.
		if (flipper.getDisplayedChild() == 0)
			nextPage();
		else
		{
			flipper.setDisplayedChild(1);
			UserData.setListState(1);
		}
		Log.v("examineJSON3", "listState:" + UserData.getListState());
		TextView txt1 = (TextView) findViewById(R.id.favorite_txt);
		txt1.setOnClickListener(this);
		TextView txt11 = (TextView) findViewById(R.id.call_txt);
		txt11.setOnClickListener(this);
		TableRow tbl1 = (TableRow) findViewById(R.id.tableRowEmail);
		tbl1.setOnClickListener(this);
		TableRow tbl11 = (TableRow) findViewById(R.id.tableRowPhone);
		tbl11.setOnClickListener(this);
		TextView txt12 = (TextView) findViewById(R.id.prices_txt);
		txt12.setOnClickListener(this);
		// The alternate config swaps in the other button table and hides the stamp card.
		if (zalnoVel > 0)
		{
			tl1 = (TableLayout) findViewById(R.id.poteoButtons);
			tl1.setVisibility(View.GONE);
			tl1 = (TableLayout) findViewById(R.id.zalnovelButtons);
			tl1.setVisibility(View.VISIBLE);
			LinearLayout l = (LinearLayout) findViewById(R.id.venueDetailViewStampCard);
			l.setVisibility(View.GONE);
		}
		// From here on position must be a valid index; findPositionFromId gives 0 for an unknown
		// id.
		int id = PoteoActivity.poteoVenues.get(position).getVenueId();
		currentChain = PoteoActivity.poteoVenues.get(position).getVenueChain();
		currentId = id;
		Log.v("listdebug", "id=" + currentId + " chain=" + currentChain);
		findStampInfo(id);
		currentPrices = PoteoActivity.poteoVenues.get(position).getPrices();

		currentWebsite = PoteoActivity.poteoVenues.get(position).getWebsite();
		currentPhone = PoteoActivity.poteoVenues.get(position).getPhone();
		currentEmail = PoteoActivity.poteoVenues.get(position).getEmail();
		currentAddress = PoteoActivity.poteoVenues.get(position).getAddress();

		TextView text_pointer;
		// Address, website, phone and email each show their row, and where one exists their
		// spacer, only when the value is not empty.
		if (currentAddress.length() > 0)
		{
			text_pointer = (TextView) findViewById(R.id.textViewContactAddress);
			text_pointer.setText(currentAddress + "\n" + PoteoActivity.poteoVenues.get(position).getVenuePostcode() + " " + PoteoActivity.poteoVenues.get(position).getVenueCity());

			text_pointer = (TextView) findViewById(R.id.venue_adr1);
			text_pointer.setText(currentAddress);

			text_pointer = (TextView) findViewById(R.id.venue_adr2);
			text_pointer.setText(PoteoActivity.poteoVenues.get(position).getVenuePostcode() + " " + PoteoActivity.poteoVenues.get(position).getVenueCity());

			findViewById(R.id.tableRowAddress).setVisibility(View.VISIBLE);
			findViewById(R.id.addressFiller).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tableRowAddress).setVisibility(View.GONE);
			findViewById(R.id.addressFiller).setVisibility(View.GONE);
		}
		if (currentWebsite.length() > 0)
		{
			text_pointer = (TextView) findViewById(R.id.textViewWebsite);
			text_pointer.setText(currentWebsite);
			findViewById(R.id.tableRowWebsite).setVisibility(View.VISIBLE);
			findViewById(R.id.websiteFiller).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tableRowWebsite).setVisibility(View.GONE);
			findViewById(R.id.websiteFiller).setVisibility(View.GONE);
		}
		if (currentPhone.length() > 0)
		{
			text_pointer = (TextView) findViewById(R.id.textViewPhone);
			text_pointer.setText(currentPhone);
			findViewById(R.id.tableRowPhone).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneFiller).setVisibility(View.VISIBLE);
			// In the alternate config the big call button carries the number, put into the "%s" of
			// the phone string resource.
			if (zalnoVel > 0)
			{
				findViewById(R.id.buttonZalnovelCallBtn).setVisibility(View.VISIBLE);
				Button callButton = (Button) findViewById(R.id.buttonZalnovelCallBtn);
				callButton.setText(getString(R.string.VenueInfo_phone_button_text).replace("%s", currentPhone));
			}
		}
		else
		{
			findViewById(R.id.tableRowPhone).setVisibility(View.GONE);
			findViewById(R.id.phoneFiller).setVisibility(View.GONE);
		}
		if (currentEmail.length() > 0)
		{
			text_pointer = (TextView) findViewById(R.id.textViewEmail);
			text_pointer.setText(currentEmail);
			findViewById(R.id.tableRowEmail).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tableRowEmail).setVisibility(View.GONE);
		}

		// Offers are drawn only after currentId and currentChain are set, because findOffers uses
		// both.
		handleOffers();
		// WEBVIEW
		if (PoteoActivity.poteoVenues.get(position).getImageUrl() == 0)
			findViewById(R.id.webViewImage).setVisibility(View.GONE);
		else
		{
			findViewById(R.id.webViewImage).setVisibility(View.VISIBLE);
			// The venue image is a web page at server + "image/" + venue id. It is reloaded only
			// when the WebView shows a different URL, and cleared first so the previous venue's
			// image does not stay on screen.
			WebView myWebView = (WebView) findViewById(R.id.webViewImage);
			myWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow ScrollView to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(true);

					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}

					// Returning false lets the WebView still handle the touch itself.
					return false;
				}
			});

			myWebView.getSettings().setJavaScriptEnabled(true);
			if (myWebView.getUrl() == null)
			{
				myWebView.loadUrl(UserData.server + "image/" + id);
				Log.v("Banner", "was null, load url");
			}
			else if (myWebView.getUrl().equals(UserData.server + "image/" + id))
			{
				Log.v("Banner", "same");
			}
			else
			{
				myWebView.clearView();
				myWebView.loadUrl(UserData.server + "image/" + id);
				Log.v("Banner", "clear & reload");
			}
		}

		text_pointer = (TextView) findViewById(R.id.textViewBeskrivelse);
		text_pointer.setText(PoteoActivity.poteoVenues.get(position).getInfo());
		if (PoteoActivity.poteoVenues.get(position).getInfo().length() == 0)
		{
			Log.v("listdebug", "JSON info empty");
			findViewById(R.id.textViewBeskrivelse).setVisibility(View.GONE);
			findViewById(R.id.tableLayoutDescription).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.textViewBeskrivelse).setVisibility(View.VISIBLE);
			findViewById(R.id.tableLayoutDescription).setVisibility(View.VISIBLE);
		}
		text_pointer = (TextView) findViewById(R.id.bonustoptext);

		// For a chain venue the titles and the parent's title use the chain's name, and from here
		// on id holds the chain id.
		if (PoteoActivity.poteoVenues.get(position).getVenueChain() > 0)
		{
			id = PoteoActivity.poteoVenues.get(position).getVenueChain();	// CHAIN!
			text_pointer.setText(getVenueName(id));
			// SET OFFER TITLE
			text_pointer = (TextView) findViewById(R.id.offer_title_coupon);
			text_pointer.setText(getVenueName(id));

			text_pointer = (TextView) findViewById(R.id.bonustoptext);
			setVenueTitle(text_pointer, getVenueName(id), 32, 400);

		}
		else
		{
			text_pointer = (TextView) findViewById(R.id.bonustoptext);
			setVenueTitle(text_pointer, PoteoActivity.poteoVenues.get(position).getVenueName(), 32, 400);
		}

		// For a single venue id is still the venue id, so the title comes from the venue list.
		ta = (PoteoActivity) getParent();
		ta.setTitle(getVenueName(id));

		text_pointer = (TextView) findViewById(R.id.bonusbottomtext);
		// The bonus text comes from the venue fields that findStampInfo wrote above.
		setBonusText(text_pointer, PoteoActivity.poteoVenues.get(position).getBonusText(), 24, 400);
		// Stamps
		int stamps = findCurrentStamps(currentId, currentChain);
		// findCurrentStamps, on the line above, set currentTotalStamps as a side effect.
		int totalstamps = currentTotalStamps;
		// Stamp card: stamp01 to stamp14 reset to empty, the first stamps images are filled, every
		// image after the total is hidden, and the image right after the last slot shows the
		// trophy. For total 5 and stamps 3, stamp01 to 03 are filled, 04 and 05 stay empty,
		// stamp06 shows the trophy and stamp07 to 15 are hidden.
		int imr = R.drawable.stamp_trophy;
		((ImageView) findViewById(R.id.stamp01)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp02)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp03)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp04)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp05)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp06)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp07)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp08)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp09)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp10)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp11)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp12)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp13)).setImageResource(R.drawable.stamp_empty);
		((ImageView) findViewById(R.id.stamp14)).setImageResource(R.drawable.stamp_empty);

		if (stamps > 0)
			((ImageView) findViewById(R.id.stamp01)).setImageResource(R.drawable.stamp);
		if (stamps > 1)
			((ImageView) findViewById(R.id.stamp02)).setImageResource(R.drawable.stamp);
		if (stamps > 2)
			((ImageView) findViewById(R.id.stamp03)).setImageResource(R.drawable.stamp);
		if (stamps > 3)
			((ImageView) findViewById(R.id.stamp04)).setImageResource(R.drawable.stamp);
		if (stamps > 4)
			((ImageView) findViewById(R.id.stamp05)).setImageResource(R.drawable.stamp);
		if (stamps > 5)
			((ImageView) findViewById(R.id.stamp06)).setImageResource(R.drawable.stamp);
		if (stamps > 6)
			((ImageView) findViewById(R.id.stamp07)).setImageResource(R.drawable.stamp);
		if (stamps > 7)
			((ImageView) findViewById(R.id.stamp08)).setImageResource(R.drawable.stamp);
		if (stamps > 8)
			((ImageView) findViewById(R.id.stamp09)).setImageResource(R.drawable.stamp);
		if (stamps > 9)
			((ImageView) findViewById(R.id.stamp10)).setImageResource(R.drawable.stamp);
		if (stamps > 10)
			((ImageView) findViewById(R.id.stamp11)).setImageResource(R.drawable.stamp);
		if (stamps > 11)
			((ImageView) findViewById(R.id.stamp12)).setImageResource(R.drawable.stamp);
		if (stamps > 12)
			((ImageView) findViewById(R.id.stamp13)).setImageResource(R.drawable.stamp);
		if (stamps > 13)
			((ImageView) findViewById(R.id.stamp14)).setImageResource(R.drawable.stamp);
		if (stamps > 14)
			((ImageView) findViewById(R.id.stamp15)).setImageResource(R.drawable.stamp);
		// All later images are made visible first because the previous venue may have hidden some
		// of them.
		findViewById(R.id.stamp02).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp03).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp04).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp05).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp06).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp07).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp08).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp09).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp10).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp11).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp12).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp13).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp14).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp15).setVisibility(View.VISIBLE);
		if (totalstamps < 1)
			findViewById(R.id.stamp02).setVisibility(View.INVISIBLE);
		if (totalstamps < 2)
			findViewById(R.id.stamp03).setVisibility(View.INVISIBLE);
		if (totalstamps < 3)
			findViewById(R.id.stamp04).setVisibility(View.INVISIBLE);
		if (totalstamps < 4)
			findViewById(R.id.stamp05).setVisibility(View.INVISIBLE);
		if (totalstamps < 5)
			findViewById(R.id.stamp06).setVisibility(View.INVISIBLE);
		if (totalstamps < 6)
			findViewById(R.id.stamp07).setVisibility(View.INVISIBLE);
		if (totalstamps < 7)
			findViewById(R.id.stamp08).setVisibility(View.INVISIBLE);
		if (totalstamps < 8)
			findViewById(R.id.stamp09).setVisibility(View.INVISIBLE);
		if (totalstamps < 9)
			findViewById(R.id.stamp10).setVisibility(View.INVISIBLE);
		if (totalstamps < 10)
			findViewById(R.id.stamp11).setVisibility(View.INVISIBLE);
		if (totalstamps < 11)
			findViewById(R.id.stamp12).setVisibility(View.INVISIBLE);
		if (totalstamps < 12)
			findViewById(R.id.stamp13).setVisibility(View.INVISIBLE);
		if (totalstamps < 13)
			findViewById(R.id.stamp14).setVisibility(View.INVISIBLE);
		if (totalstamps < 14)
			findViewById(R.id.stamp15).setVisibility(View.INVISIBLE);

		if (totalstamps == 1)
			((ImageView) findViewById(R.id.stamp02)).setImageResource(imr);
		if (totalstamps == 2)
			((ImageView) findViewById(R.id.stamp03)).setImageResource(imr);
		if (totalstamps == 3)
			((ImageView) findViewById(R.id.stamp04)).setImageResource(imr);
		if (totalstamps == 4)
			((ImageView) findViewById(R.id.stamp05)).setImageResource(imr);
		if (totalstamps == 5)
			((ImageView) findViewById(R.id.stamp06)).setImageResource(imr);
		if (totalstamps == 6)
			((ImageView) findViewById(R.id.stamp07)).setImageResource(imr);
		if (totalstamps == 7)
			((ImageView) findViewById(R.id.stamp08)).setImageResource(imr);
		if (totalstamps == 8)
			((ImageView) findViewById(R.id.stamp09)).setImageResource(imr);
		if (totalstamps == 9)
			((ImageView) findViewById(R.id.stamp10)).setImageResource(imr);
		if (totalstamps == 10)
			((ImageView) findViewById(R.id.stamp11)).setImageResource(imr);
		if (totalstamps == 11)
			((ImageView) findViewById(R.id.stamp12)).setImageResource(imr);
		if (totalstamps == 12)
			((ImageView) findViewById(R.id.stamp13)).setImageResource(imr);
		if (totalstamps == 13)
			((ImageView) findViewById(R.id.stamp14)).setImageResource(imr);
		if (totalstamps == 14)
			((ImageView) findViewById(R.id.stamp15)).setImageResource(imr);

		// All day rows and separators start hidden. A day's row appears when its hours are not
		// empty, and the separator above it appears only when an earlier day was shown, which
		// flagD1 tracks. With hours only on Tuesday and Thursday, Tuesday shows without lineMon
		// and Thursday shows with lineOns.
		findViewById(R.id.tableHourMan).setVisibility(View.GONE);
		findViewById(R.id.lineMon).setVisibility(View.GONE);
		findViewById(R.id.tableHourTir).setVisibility(View.GONE);
		findViewById(R.id.lineTir).setVisibility(View.GONE);
		findViewById(R.id.tableHourOns).setVisibility(View.GONE);
		findViewById(R.id.lineOns).setVisibility(View.GONE);
		findViewById(R.id.tableHourTor).setVisibility(View.GONE);
		findViewById(R.id.lineTor).setVisibility(View.GONE);
		findViewById(R.id.tableHourFre).setVisibility(View.GONE);
		findViewById(R.id.lineFre).setVisibility(View.GONE);
		findViewById(R.id.tableHourLor).setVisibility(View.GONE);
		findViewById(R.id.lineLor).setVisibility(View.GONE);
		findViewById(R.id.tableHourSon).setVisibility(View.GONE);

		int flagD1=0;
		String hours = PoteoActivity.poteoVenues.get(position).getOpeningMon();
		if (hours.length() > 0)
		{
			findViewById(R.id.tableHourMan).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourMan);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningTue();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineMon).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourTir).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourTir);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningWed();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineTir).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourOns).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourOns);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningThu();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineOns).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourTor).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourTor);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningFri();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineTor).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourFre).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourFre);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningSat();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineFre).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourLor).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourLor);
			text_pointer.setText(hours);
			flagD1=1;
		}
		hours = PoteoActivity.poteoVenues.get(position).getOpeningSun();
		if (hours.length() > 0)
		{
			if (flagD1 > 0)
			{
				findViewById(R.id.lineLor).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.tableHourSon).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textHourSon);
			text_pointer.setText(hours);
		}

		// The phone was already used above for the contact row. Here it is read again with spaces
		// removed, so the tel: URI and the call button use a compact number.
		currentPhone = "";
		currentFavorite = PoteoActivity.poteoVenues.get(position).getFavorite();
		updateFavoriteInt(currentFavorite);
		currentPhone = PoteoActivity.poteoVenues.get(position).getPhone();
		currentPhone = currentPhone.replace(" ", "");
		updatePhone();
		updatePrices();
		Log.v("examineExit", "listState:" + UserData.getListState());
	}

	/**
	 * Sizes the title to fit the screen width less a 70 dp margin. The text is measured at
	 * max_size times density, and the size is scaled by the share of that width it needs. For
	 * density 2 and 720 px, the width is 720 - 140 = 580 px; a title measuring 1160 px gives 580 /
	 * 1160 * 32 = 16, then round(15) = 15, under the cap of 32. Returns the width measured at
	 * max_size.
	 */
	private float setVenueTitle(TextView mTv, String str, float max_size, int wanted_size)
	{
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int margin = (int)(70*scale);
		int wanted_width = getBaseContext().getResources().getDisplayMetrics().widthPixels - margin;
		Log.v("setVenueTitle", "width="+wanted_width);
		Paint p = new Paint();
		p.setTextSize(max_size*scale);
		Log.v("setVenueTitle", "wanted:"+wanted_size);
		float newTextSize = (((float) wanted_width)/p.measureText(str))*max_size;
		Log.v("setVenueTitle", "scale:"+scale+" paint:"+p.measureText(str)+" result:"+newTextSize);
		// Subtracting 1 before rounding leaves some slack. The result never exceeds max_size, and
		// no lower limit is applied here.
		newTextSize = (float) Math.round(newTextSize-1);
		if (newTextSize > max_size) newTextSize=max_size;
		Log.v("setVenueTitle", "resized to:"+newTextSize);
		mTv.setText(str);
		mTv.setTextSize(newTextSize);
		return p.measureText(str);
	}

	/**
	 * Same fitting as setVenueTitle against 80% of the screen width, for example 576 px on a 720
	 * px screen. Below a size of 8 it uses 8 and cuts the text with an ellipsis at the end.
	 */
	private float setBonusText(TextView mTv, String str, float max_size, int wanted_size)
	{
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int wanted_width = (int)(0.8f*getBaseContext().getResources().getDisplayMetrics().widthPixels);
		Log.v("setVenueTitle", "width="+wanted_width);
		Paint p = new Paint();
		p.setTextSize(max_size*scale);
		Log.v("setVenueTitle", "wanted:"+wanted_size);
		float newTextSize = (((float) wanted_width)/p.measureText(str))*max_size;
		Log.v("setVenueTitle", "scale:"+scale+" paint:"+p.measureText(str)+" result:"+newTextSize);
		newTextSize = (float) Math.round(newTextSize-1);
		if (newTextSize > max_size) newTextSize=max_size;
		if (newTextSize < 8)
		{
			newTextSize = 8;
			mTv.setEllipsize(TextUtils.TruncateAt.END);
		}
		Log.v("setVenueTitle", "resized to:"+newTextSize);
		mTv.setText(str);
		mTv.setTextSize(newTextSize);
		return p.measureText(str);
	}

	/**
	 * Shows up to five offer rows for the current venue and chain. findOffers lists chain offers
	 * first, then venue offers, and entry i fills offerView(i+1) and slot i of the offer arrays.
	 * Rows beyond the count are hidden, and offers past the fifth are not shown. The top line
	 * shows the end date when endTimeUnix is positive; the bottom line reads expand for a claimed
	 * offer and collect otherwise.
	 */
	public void handleOffers() {
		TextView text_pointer;
		TextView text_pointer1;
		ArrayList<PoteoOffers> venueOffers = findOffers(currentId, currentChain);

		Log.v("ArrayList<PoteoOffers>", "Size:" + PoteoActivity.poteoOffers.size());
		if (venueOffers.size() > 0)
		{
			findViewById(R.id.offerView1).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textViewInfo1);
			text_pointer.setText(venueOffers.get(0).getText());
			text_pointer1 = (TextView) findViewById(R.id.textViewTop1);
			offerListId[0] = venueOffers.get(0).getId();
			offerListExpires[0] = venueOffers.get(0).getExpiresUnix();
			offerListCouponTimer[0] = venueOffers.get(0).getCouponTimer();

			// endTimeUnix is in seconds and is multiplied by 1000 for DateFormat. The (long) cast
			// applies before the multiplication, so the product is computed in long. "kk" gives
			// hours from 1 to 24.
			if (venueOffers.get(0).getEndTimeUnix() > 0)
				text_pointer1.setText(getString(R.string.ClaimView_lbl_coupon_expiration_date) + DateFormat.format("dd/MM/yyyy kk:mm", (long)venueOffers.get(0).getEndTimeUnix()*1000));
			else
				text_pointer1.setText("");

			/* SETTING OFFERBTN TEXT*/
			text_pointer1= (TextView) findViewById(R.id.textViewBottom1);
			TextView txt1 = (TextView) findViewById(R.id.OfferExpiresUnix1);
			// A positive expiresUnix marks the offer as already claimed.
			if ((venueOffers.get(0).getExpiresUnix() > 0))
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_expand_offer));
				txt1.setText("her skulle st\u00e5 expiresunix time");
			}
			else
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_collect_offer));
				txt1.setText("");
			}
		}
		else
			findViewById(R.id.offerView1).setVisibility(View.GONE);

		if (venueOffers.size() > 1)
		{
			findViewById(R.id.offerView2).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textViewInfo2);
			text_pointer.setText(venueOffers.get(1).getText());

			text_pointer1 = (TextView) findViewById(R.id.textViewTop2);
			offerListId[1] = venueOffers.get(1).getId();
			offerListExpires[1] = venueOffers.get(1).getExpiresUnix();
			offerListCouponTimer[1] = venueOffers.get(1).getCouponTimer();
			if (venueOffers.get(1).getEndTimeUnix() > 0) {
				text_pointer1.setText(getString(R.string.ClaimView_lbl_coupon_expiration_date) + DateFormat.format("dd/MM/yyyy kk:mm", (long)venueOffers.get(1).getEndTimeUnix()*1000));
				Log.v("listdebug", "unixtime:"+venueOffers.get(1).getEndTimeUnix());
			}
			else
				text_pointer1.setText("");

			/* SETTING OFFERBTN TEXT*/
			text_pointer1= (TextView) findViewById(R.id.textViewBottom2);
			TextView txt1 = (TextView) findViewById(R.id.OfferExpiresUnix2);
			if ((venueOffers.get(1).getExpiresUnix() > 0))
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_expand_offer));
			}
			else
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_collect_offer));
				txt1.setText("");
			}
		}
		else
		{
			findViewById(R.id.offerView2).setVisibility(View.GONE);
		}
		if (venueOffers.size() > 2)
		{
			findViewById(R.id.offerView3).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textViewInfo3);
			text_pointer.setText(venueOffers.get(2).getText());

			text_pointer1 = (TextView) findViewById(R.id.textViewTop3);
			offerListId[2] = venueOffers.get(2).getId();
			offerListExpires[2] = venueOffers.get(2).getExpiresUnix();
			offerListCouponTimer[2] = venueOffers.get(2).getCouponTimer();
			TextView txt1 = (TextView) findViewById(R.id.OfferExpiresUnix3);
			if (venueOffers.get(2).getEndTimeUnix() > 0) {
				text_pointer1.setText(getString(R.string.ClaimView_lbl_coupon_expiration_date) + DateFormat.format("dd/MM/yyyy kk:mm", (long)venueOffers.get(2).getEndTimeUnix()*1000));
				Log.v("listdebug", "unixtime:"+venueOffers.get(2).getEndTimeUnix());
			}
			else
				text_pointer1.setText("");

			/* SETTING OFFERBTN TEXT*/
			text_pointer1= (TextView) findViewById(R.id.textViewBottom3);
			txt1 = (TextView) findViewById(R.id.OfferExpiresUnix3);
			if ((venueOffers.get(2).getExpiresUnix() > 0))
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_expand_offer));
				txt1.setText("" + venueOffers.get(2).getExpiresUnix());
			}
			else
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_collect_offer));
				txt1.setText("");
			}
		}
		else
			findViewById(R.id.offerView3).setVisibility(View.GONE);

		if (venueOffers.size() > 3)
		{
			findViewById(R.id.offerView4).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textViewInfo4);
			text_pointer.setText(venueOffers.get(3).getText());
			text_pointer1 = (TextView) findViewById(R.id.textViewTop4);
			offerListId[3] = venueOffers.get(3).getId();
			offerListExpires[3] = venueOffers.get(3).getExpiresUnix();
			offerListCouponTimer[3] = venueOffers.get(3).getCouponTimer();
			if (venueOffers.get(3).getEndTimeUnix() > 0) {
				text_pointer1.setText(getString(R.string.ClaimView_lbl_coupon_expiration_date) + DateFormat.format("dd/MM/yyyy kk:mm", (long)venueOffers.get(3).getEndTimeUnix()*1000));
				Log.v("listdebug", "unixtime:"+venueOffers.get(3).getEndTimeUnix());
			}
			else
				text_pointer1.setText("");


			text_pointer1= (TextView) findViewById(R.id.textViewBottom4);
			TextView txt1 = (TextView) findViewById(R.id.OfferExpiresUnix4);
			if ((venueOffers.get(3).getExpiresUnix() > 0))
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_expand_offer));
				txt1.setText("");
			}
			else
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_collect_offer));
			}
		}
		else
			findViewById(R.id.offerView4).setVisibility(View.GONE);

		if (venueOffers.size() > 4)
		{
			findViewById(R.id.offerView5).setVisibility(View.VISIBLE);
			text_pointer = (TextView) findViewById(R.id.textViewInfo5);
			text_pointer.setText(venueOffers.get(4).getText());

			text_pointer1 = (TextView) findViewById(R.id.textViewTop5);
			offerListId[4] = venueOffers.get(4).getId();
			offerListExpires[4] = venueOffers.get(4).getExpiresUnix();
			offerListCouponTimer[4] = venueOffers.get(4).getCouponTimer();
			if (venueOffers.get(4).getEndTimeUnix() > 0) {
				text_pointer1.setText(getString(R.string.ClaimView_lbl_coupon_expiration_date) + DateFormat.format("dd/MM/yyyy kk:mm", (long)venueOffers.get(4).getEndTimeUnix()*1000));
				Log.v("listdebug", "unixtime:"+venueOffers.get(4).getEndTimeUnix());
			}
			else
				text_pointer1.setText("");

			/* SETTING OFFERBTN TEXT*/
			text_pointer1= (TextView) findViewById(R.id.textViewBottom5);
			TextView txt1 = (TextView) findViewById(R.id.OfferExpiresUnix5);
			if ((venueOffers.get(4).getExpiresUnix() > 0))
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_expand_offer));
				txt1.setText("");
			}
			else
			{
				text_pointer1.setText(getString(R.string.VenueInfo_venueinfo_lbl_collect_offer));
				txt1.setText("");
			}

		}
		else
			findViewById(R.id.offerView5).setVisibility(View.GONE);
		Log.v("handleoffers.", "ListState:" + UserData.getListState());
	}

	/**
	 * Fills the venue page from the single-venue JSON in respStr, which has "venue" and "bonus"
	 * objects, rather than from the lists. It moves to the next page first, so a call from the
	 * list page lands on the venue page. A parse error stops filling partway and is only logged.
	 * The stored list venue is reset to 0 in every case.
	 */
	public void examineJSONString()
	{
		Log.v("listdebug", "examineJSONString");
		Log.d("listdebug",respStr);
		PoteoActivity ta = (PoteoActivity) getParent();
		ta.removeFilterBtn();
		JSONObject jObject;

		// The progress dialog, when one exists, is closed before the page changes.
		if (m_ProgressDialog != null)
			m_ProgressDialog.dismiss();
		nextPage();
		TextView txt1 = (TextView) findViewById(R.id.favorite_txt);
		txt1.setOnClickListener(this);
		TextView txt11 = (TextView) findViewById(R.id.call_txt);
		txt11.setOnClickListener(this);
		TextView txt12 = (TextView) findViewById(R.id.prices_txt);
		txt12.setOnClickListener(this);

		try
		{
			jObject = new JSONObject(respStr);

			// VENUE
			JSONObject menuObject = jObject.getJSONObject("venue");
			String tmpstring;
			TextView text_pointer;
			// The id arrives as a string and is converted, so a non-numeric value throws into the
			// catch below.
			int id = Integer.valueOf(menuObject.getString("id"));
			currentId = id;
			currentPrices = Integer.valueOf(menuObject.getString("pricelist"));
			currentWebsite = menuObject.getString("website");
			if (currentWebsite.length() > 0)
			{
				text_pointer = (TextView) findViewById(R.id.textViewWebsite);
				text_pointer.setText(currentWebsite);
				findViewById(R.id.tableRowWebsite).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.tableRowWebsite).setVisibility(View.GONE);
			}
			// 0=no image
			if (menuObject.getInt("image") == 0)
				findViewById(R.id.webViewImage).setVisibility(View.GONE);
			else
			{
				findViewById(R.id.webViewImage).setVisibility(View.VISIBLE);
				WebView myWebView = (WebView) findViewById(R.id.webViewImage);
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.loadUrl(UserData.server + "image/" + id);
			}
			text_pointer = (TextView) findViewById(R.id.textViewBeskrivelse);
			Log.v("listdebug", "JSON info");
			text_pointer.setText(menuObject.getString("info"));
			if (menuObject.getString("info").length() == 0)
			{
				Log.v("listdebug", "JSON info empty");
				findViewById(R.id.textViewBeskrivelse).setVisibility(View.GONE);
				findViewById(R.id.tableLayoutDescription).setVisibility(View.GONE);
			}
			text_pointer = (TextView) findViewById(R.id.toptext);
			tmpstring = menuObject.getString("chain");
			// org.json returns the text "null" for a JSON null, so that string marks a venue
			// without a chain.
			if (!tmpstring.equals("null"))
			{
				id = Integer.valueOf(tmpstring);
				text_pointer.setText(getVenueName(id));

				// SET OFFER TITLE
				text_pointer = (TextView) findViewById(R.id.bonustoptext);
				text_pointer.setText(getVenueName(id));
			}
			else
			{
				text_pointer.setText(menuObject.getString("name"));
				text_pointer = (TextView) findViewById(R.id.bonustoptext);
				text_pointer.setText(menuObject.getString("name"));
			}
			ta = (PoteoActivity) getParent();
			ta.setTitle(getVenueName(id));

			text_pointer = (TextView) findViewById(R.id.textViewContactAddress);
			text_pointer.setText(menuObject.getString("address"));
			// Fetching "coordinate" checks that it exists; if it is missing, the call throws and
			// the bonus and hours below are skipped.
			menuObject.getJSONObject("coordinate");
			// BONUS

			Log.v("listdebug", "reading JSON bonus");
			JSONObject bonusObject = jObject.getJSONObject("bonus");
			text_pointer = (TextView) findViewById(R.id.bonusbottomtext);
			setBonusText(text_pointer, bonusObject.getString("text"), 24, 400);
			// Stamp counts arrive as strings. The images follow the same rules as in
			// examineJSONString3, except that they are not reset to empty first.
			int stamps = Integer.parseInt(bonusObject.getString("current"));
			int totalstamps = Integer.parseInt(bonusObject.getString("total"));
			if (stamps > 0)
				((ImageView) findViewById(R.id.stamp01)).setImageResource(R.drawable.stamp);
			if (stamps > 1)
				((ImageView) findViewById(R.id.stamp02)).setImageResource(R.drawable.stamp);
			if (stamps > 2)
				((ImageView) findViewById(R.id.stamp03)).setImageResource(R.drawable.stamp);
			if (stamps > 3)
				((ImageView) findViewById(R.id.stamp04)).setImageResource(R.drawable.stamp);
			if (stamps > 4)
				((ImageView) findViewById(R.id.stamp05)).setImageResource(R.drawable.stamp);
			if (stamps > 5)
				((ImageView) findViewById(R.id.stamp06)).setImageResource(R.drawable.stamp);
			if (stamps > 6)
				((ImageView) findViewById(R.id.stamp07)).setImageResource(R.drawable.stamp);
			if (stamps > 7)
				((ImageView) findViewById(R.id.stamp08)).setImageResource(R.drawable.stamp);
			if (stamps > 8)
				((ImageView) findViewById(R.id.stamp09)).setImageResource(R.drawable.stamp);
			if (stamps > 9)
				((ImageView) findViewById(R.id.stamp10)).setImageResource(R.drawable.stamp);
			if (stamps > 10)
				((ImageView) findViewById(R.id.stamp11)).setImageResource(R.drawable.stamp);
			if (stamps > 11)
				((ImageView) findViewById(R.id.stamp12)).setImageResource(R.drawable.stamp);
			if (stamps > 12)
				((ImageView) findViewById(R.id.stamp13)).setImageResource(R.drawable.stamp);
			if (stamps > 13)
				((ImageView) findViewById(R.id.stamp14)).setImageResource(R.drawable.stamp);
			if (stamps > 14)
				((ImageView) findViewById(R.id.stamp15)).setImageResource(R.drawable.stamp);

			if (totalstamps < 2)
				findViewById(R.id.stamp03).setVisibility(View.INVISIBLE);
			if (totalstamps < 3)
				findViewById(R.id.stamp04).setVisibility(View.INVISIBLE);
			if (totalstamps < 4)
				findViewById(R.id.stamp05).setVisibility(View.INVISIBLE);
			if (totalstamps < 5)
				findViewById(R.id.stamp06).setVisibility(View.INVISIBLE);
			if (totalstamps < 6)
				findViewById(R.id.stamp07).setVisibility(View.INVISIBLE);
			if (totalstamps < 7)
				findViewById(R.id.stamp08).setVisibility(View.INVISIBLE);
			if (totalstamps < 8)
				findViewById(R.id.stamp09).setVisibility(View.INVISIBLE);
			if (totalstamps < 9)
				findViewById(R.id.stamp10).setVisibility(View.INVISIBLE);
			if (totalstamps < 10)
				findViewById(R.id.stamp11).setVisibility(View.INVISIBLE);
			if (totalstamps < 11)
				findViewById(R.id.stamp12).setVisibility(View.INVISIBLE);
			if (totalstamps < 12)
				findViewById(R.id.stamp13).setVisibility(View.INVISIBLE);
			if (totalstamps < 13)
				findViewById(R.id.stamp14).setVisibility(View.INVISIBLE);
			if (totalstamps < 14)
				findViewById(R.id.stamp15).setVisibility(View.INVISIBLE);

			if (totalstamps == 1)
				((ImageView) findViewById(R.id.stamp02)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 2)
				((ImageView) findViewById(R.id.stamp03)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 3)
				((ImageView) findViewById(R.id.stamp04)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 4)
				((ImageView) findViewById(R.id.stamp05)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 5)
				((ImageView) findViewById(R.id.stamp06)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 6)
				((ImageView) findViewById(R.id.stamp07)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 7)
				((ImageView) findViewById(R.id.stamp08)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 8)
				((ImageView) findViewById(R.id.stamp09)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 9)
				((ImageView) findViewById(R.id.stamp10)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 10)
				((ImageView) findViewById(R.id.stamp11)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 11)
				((ImageView) findViewById(R.id.stamp12)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 12)
				((ImageView) findViewById(R.id.stamp13)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 13)
				((ImageView) findViewById(R.id.stamp14)).setImageResource(R.drawable.stamp_trophy);
			if (totalstamps == 14)
				((ImageView) findViewById(R.id.stamp15)).setImageResource(R.drawable.stamp_trophy);

			Log.v("listdebug", "reading JSON hours");
			// Hours come as an array of day and times pairs in any order, and commas in the times
			// become three spaces. The separator above a day is shown only when the day is not the
			// first entry and an earlier day was shown.
			JSONArray menuitemArr = menuObject.optJSONArray("hours");
			if (menuitemArr != null)
			{
				Log.v("listdebug", "hours length:" + menuitemArr.length());
				int flagD1 = 0;
				for (int i = 0; i < menuitemArr.length(); i++)
				{
					String day = menuitemArr.getJSONObject(i).getString("day");
					String hours = menuitemArr.getJSONObject(i).getString("times");
					hours = hours.replace(",", "   ");
					if (day.equals("monday"))
					{
						findViewById(R.id.tableHourMan).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourMan);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("tuesday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineMon).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourTir).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourTir);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("wednesday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineTir).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourOns).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourOns);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("thursday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineOns).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourTor).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourTor);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("friday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineTor).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourFre).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourFre);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("saturday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineFre).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourLor).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourLor);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					else if (day.equals("sunday"))
					{
						if ((i > 0) && (flagD1 > 0))
						{
							findViewById(R.id.lineLor).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.tableHourSon).setVisibility(View.VISIBLE);
						text_pointer = (TextView) findViewById(R.id.textHourSon);
						text_pointer.setText(hours);
						flagD1 = 1;
					}
					text_pointer = (TextView) findViewById(R.id.textHourSon);
					text_pointer.setText(hours);
				}

			}
			else
			{
				Log.v("listdebug", "empty HOURS");
			}

			currentPhone = "";
			updateFavoriteInt(currentFavorite);
			// optString gives an empty string when "phone" is missing, so updatePhone then greys
			// the call button out.
			currentPhone = menuObject.optString("phone").trim();
			currentPhone = currentPhone.replace(" ", "");
			updatePhone();
			updatePrices();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v("listdebug", "ExamineJSON FAILED");
		}
		// Runs after success and failure alike, clearing the venue that onResume would otherwise
		// reopen.
		UserData.setListVenue(0);
	}

	/**
	 * Turns any positive value into 1 and sets the favorite button's selected or unselected
	 * background; the text stays white either way.
	 */
	public void updateFavoriteInt(int b)
	{
		if (b > 0)
		{
			currentFavorite = 1;
			((TextView) findViewById(R.id.favorite_txt)).setBackgroundResource(R.drawable.button_favorite_selected_xh_dens);
			((TextView) findViewById(R.id.favorite_txt)).setTextColor(Color.WHITE);
		}
		else
		{
			currentFavorite = 0;
			((TextView) findViewById(R.id.favorite_txt)).setBackgroundResource(R.drawable.button_favorite_unsellected_xh_dens);
			((TextView) findViewById(R.id.favorite_txt)).setTextColor(Color.WHITE);
		}
	}

	/**
	 * Reads the server's reply to a favorite change. A "favorite" value exactly five characters
	 * long counts as not favorite, and any other length counts as favorite. The result updates the
	 * button and every venue with the returned id in the shared list, so the list matches the
	 * server.
	 */
	public void updateFavorite(String resp)
	{
		JSONObject jObject;

		try
		{
			int fav;
			Log.d("favorite", "resp:" + resp);
			jObject = new JSONObject(resp);

			// VENUE
			JSONObject menuObject = jObject.getJSONObject("venue");
			fav = menuObject.getInt("id");
			Log.d("listdebug", "favorite=" + menuObject.getString("favorite") + " favorite len=" + menuObject.getString("favorite").length());
			if (menuObject.getString("favorite").length() != 5)
			{
				currentFavorite = 1;
				((TextView) findViewById(R.id.favorite_txt)).setBackgroundResource(R.drawable.button_favorite_selected_xh_dens);
				((TextView) findViewById(R.id.favorite_txt)).setTextColor(Color.WHITE);
			}
			else
			{
				currentFavorite = 0;
				((TextView) findViewById(R.id.favorite_txt)).setBackgroundResource(R.drawable.button_favorite_unsellected_xh_dens);
				((TextView) findViewById(R.id.favorite_txt)).setTextColor(Color.WHITE);
			}
			int findMe = fav;
			// An id of 0 or less updates only the button, not the list.
			if (findMe > 0)
			{
				for(PoteoVenue b: PoteoActivity.poteoVenues)
				{
					if (b.getVenueId() == findMe)
						b.setFavorite(currentFavorite);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The call button label is the phone string resource with " %s" removed. An empty number greys
	 * the button out and, in the alternate config, hides the call row.
	 */
	public void updatePhone()
	{
		if (currentPhone.length() > 0)
		{
			((TextView) findViewById(R.id.call_txt)).setBackgroundResource(R.drawable.button_call_xh_dens);
			((TextView) findViewById(R.id.call_txt)).setText(getString(R.string.VenueInfo_phone_button_text).replace(" %s", ""));
			((TextView) findViewById(R.id.call_txt)).setTextColor(Color.WHITE);
			if (zalnoVel > 0)
			{
				((TableRow) findViewById(R.id.tableRowCallBtn)).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((TextView) findViewById(R.id.call_txt)).setBackgroundResource(R.drawable.button_call_inactive_xh_dens);
			((TextView) findViewById(R.id.call_txt)).setText(getString(R.string.VenueInfo_phone_button_text).replace(" %s", ""));
			((TextView) findViewById(R.id.call_txt)).setTextColor(Color.GRAY);
			if (zalnoVel > 0)
			{
				((TableRow) findViewById(R.id.tableRowCallBtn)).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The prices button is active only when the venue has a price list; the alternate config also
	 * shows or hides its own menu row.
	 */
	public void updatePrices()
	{
		if (currentPrices > 0)
		{
			((TextView) findViewById(R.id.prices_txt)).setBackgroundResource(R.drawable.button_pricelist_menu_xh_dens);
			((TextView) findViewById(R.id.prices_txt)).setTextColor(Color.WHITE);
			if (zalnoVel > 0)
			{
				((TableRow) findViewById(R.id.tableRowZalnovelMenuBtn)).setVisibility(View.VISIBLE);
				Log.v("prices","set Visible");
			}
		}
		else
		{
			((TextView) findViewById(R.id.prices_txt)).setBackgroundResource(R.drawable.button_pricelist_menu_inactive_xh_dens);
			((TextView) findViewById(R.id.prices_txt)).setTextColor(Color.GRAY);
			if (zalnoVel > 0)
			{
				((TableRow) findViewById(R.id.tableRowZalnovelMenuBtn)).setVisibility(View.GONE);
				Log.v("prices","GONE!");
			}
		}
	}

	/**
	 * Handles the detail-page views that examineJSONString3 and examineJSONString register; other
	 * ids are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case (R.id.favorite_txt):
			toggleFavorite();
			break;

		case (R.id.call_txt):
			phoneVenue();
			break;

		case (R.id.prices_txt):
			gotoSeMenu();
			break;

		case (R.id.tableRowPhone):
			phoneVenue();
			break;

		case (R.id.tableRowEmail):
			emailVenue();
			break;
		}
	}

	public void gotoPhoneVenue(View v)
	{
		phoneVenue();
	}

	/**
	 * ACTION_CALL starts the call with the stored number. A device with no matching activity only
	 * logs the failure.
	 */
	public void phoneVenue()
	{
		Log.v("listdebug", "phone#=" + currentPhone);
		if (currentPhone.length() > 0)
		{
			try
			{
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + currentPhone));
				startActivity(callIntent);
			}
			catch (ActivityNotFoundException activityException)
			{
				Log.e("dialing", "Call failed", activityException);
			}
		}
	}
	/**
	 * Opens a send intent addressed to the venue's email when one is known.
	 */
	public void emailVenue()
	{
		Log.v("listdebug", "email=" + currentPhone);
		if (currentEmail.length() > 0)
		{
			try
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				String aEmailList[] = { currentEmail };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				startActivity(emailIntent);
			}
			catch (ActivityNotFoundException activityException)
			{
				Log.e("emailing", "emailing failed", activityException);
			}
		}
	}

	public void gotoSeMenuBtn(View v)
	{
		gotoSeMenu();
	}

	/**
	 * Shows the venue's price list in a WebView that replaces the whole content view. listCaller 6
	 * tells onBackPressed to restore the venue page. The account email, password and user id are
	 * posted as a form body, with Uri.encode escaping the email and password.
	 */
	public void gotoSeMenu()
	{
		if (PoteoActivity.checkNetworkConnection(this) == true)
		{
			Log.v("seMenu", "listcaller=" + UserData.getListCaller() + " liststate=" + UserData.getListState());
			if (currentPrices > 0)
			{
				final Uri uriUrl = Uri.parse(UserData.server + "pricelist/" + currentId);
				final String postData = "email=" + Uri.encode(UserData.getEmail()) + "&password=" + Uri.encode(UserData.getPassword()) + "&userid="
						+ UserData.getUserId();
				setContentView(R.layout.menu_view);
				UserData.hideTabHost();
				UserData.setListCaller(6);
				final PoteoListActivity activity1 = this;
				WebView webView = (WebView) findViewById(R.id.menuWebView);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebChromeClient(new WebChromeClient() {
					public void onProgressChanged(WebView view, int progress) {   // Activities and WebViews measure progress with different scales.
						activity1.setProgress(progress * 1000);
					}
				});
				webView.setWebViewClient(new WebViewClient() {
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Toast.makeText(activity1, "Oh no! " + description, Toast.LENGTH_SHORT).show();
					}
				});

				// postUrl sends a POST, so these values go in the request body rather than the
				// URL.
				webView.postUrl(uriUrl.toString(), postData.getBytes());
			}
		}
	}

	/**
	 * Opens the website in an external browser. extractVenues has already added a scheme when the
	 * stored value had none.
	 */
	public void gotoSeWebsite(View v)
	{
		if (currentWebsite.length() > 0)
		{
			final Uri uriUrl = Uri.parse(currentWebsite);
			final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		}
	}

	/**
	 * Reads the stream to its end in 512-byte chunks and decodes the collected bytes once as
	 * UTF-8, so a multibyte character split across chunks still decodes correctly.
	 */
	private static String convertToString(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		// Read response into a buffered stream
		int readBytes = 0;
		byte[] sBuffer = new byte[512];
		while ((readBytes = inputStream.read(sBuffer)) != -1)
		{
			content.write(sBuffer, 0, readBytes);
		}
		// Return result from buffered stream
		return new String(content.toByteArray(), "UTF-8");
	}

	/**
	 * Sends a POST with basic credentials for any host on port 80 and returns the body as a
	 * string, or null on any failure. A non-200 status is stored in urlStatusCode and thrown, so
	 * the same catch returns null.
	 */
	private static String getUrl(String url)
	{
		String s = null;
		urlStatusCode = 0;
		try
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, 80), new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
			HttpPost httpget = new HttpPost(url);
			HttpResponse response = httpclient.execute(httpget);

			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != 200)
			{
				urlStatusCode = status.getStatusCode();
				throw new Exception("Invalid response from server: " + status.toString());
			}
			HttpEntity entity = response.getEntity();
			Log.v("getUrl", "entity:" + entity);
			if (entity != null)
			{
				// The entity content can only be read once
				s = convertToString(entity.getContent());
				Log.v("getUrl", "entity:" + s);
			}
		}
		catch (final Exception e)
		{
			s = null;
		}
		return s;
	}

	/**
	 * Turns metres into a label, rounding half up: below 999.5 it gives whole metres, below
	 * 99,999.5 kilometres with two decimals, below 999,999.5 one decimal, and beyond that whole
	 * kilometres. For example, 123.4 gives "123m", 1500 gives "1.50km", 123,456 gives "123.5km"
	 * and 2,500,000 gives "2500km".
	 */
	public static String round(double unrounded)
	{
		if (unrounded < 99.5)
		{
			// new BigDecimal(double) keeps the exact binary value, so a number that looks like an
			// exact half can still round down.
			BigDecimal bd = new BigDecimal(unrounded);
			BigDecimal rounded = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "m";
		}
		if (unrounded < 999.5)
		{
			BigDecimal bd = new BigDecimal(unrounded);
			BigDecimal rounded = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "m";
		}
		else if (unrounded < 9999.5)
		{
			BigDecimal bd = new BigDecimal(unrounded / 1000);
			BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "km";
		}
		else if (unrounded < 99999.5)
		{
			BigDecimal bd = new BigDecimal(unrounded / 1000);
			BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "km";
		}
		else if (unrounded < 999999.5)
		{
			BigDecimal bd = new BigDecimal(unrounded / 1000);
			BigDecimal rounded = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "km";
		}
		else
		{
			BigDecimal bd = new BigDecimal(unrounded / 1000);
			BigDecimal rounded = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
			return String.valueOf(rounded) + "km";
		}
	}

	/**
	 * Straight-line distance in metres from curLocation, rounded to a whole number. It returns 42
	 * while no location is known.
	 */
	public static double calcDistance(Double lat, Double lon)
	{
		Location locationA = new Location("point A");

		locationA.setLatitude(lat);
		locationA.setLongitude(lon);
		if (curLocation == null)
			return 42;
		return Math.round(locationA.distanceTo(curLocation));
	}

	/**
	 * Looks for the bonus covering the chain first, then the one covering the venue, checking all
	 * ten venue slots of each bonus. The first match sets currentStamps and currentTotalStamps and
	 * returns its current count. With no match, or with both ids 0, both totals reset to 0 and it
	 * returns 0.
	 */
	public static int findCurrentStamps(int venue, int chain)
	{
		int findMe = chain;
		if (findMe > 0)
		{
			for (PoteoBonus b : PoteoActivity.poteoBonuses)
			{
				if ((b.getVenueId1() == findMe) || (b.getVenueId2() == findMe) || (b.getVenueId3() == findMe) || (b.getVenueId4() == findMe) || (b.getVenueId5() == findMe)
						|| (b.getVenueId6() == findMe) || (b.getVenueId7() == findMe) || (b.getVenueId8() == findMe) || (b.getVenueId9() == findMe) || (b.getVenueId10() == findMe))
				{
					currentStamps = b.getCurrent();
					currentTotalStamps = b.getTotal();
					return b.getCurrent();
				}
			}
		}
		findMe = venue;
		if (findMe > 0)
		{
			for (PoteoBonus b : PoteoActivity.poteoBonuses)
			{
				if ((b.getVenueId1() == findMe) || (b.getVenueId2() == findMe) || (b.getVenueId3() == findMe) || (b.getVenueId4() == findMe) || (b.getVenueId5() == findMe)
						|| (b.getVenueId6() == findMe) || (b.getVenueId7() == findMe) || (b.getVenueId8() == findMe) || (b.getVenueId9() == findMe) || (b.getVenueId10() == findMe))
				{
					currentStamps = b.getCurrent();
					currentTotalStamps = b.getTotal();
					return b.getCurrent();
				}
			}
		}
		Log.v("findCurrentStamps", "NONE FOUND!");
		currentStamps = 0;
		currentTotalStamps = 0;

		return 0;
	}

	public static void markVenuesForOffers()
	{
		for (PoteoOffers offers : PoteoActivity.poteoOffers)
		{
		}
	}

	/**
	 * After a successful claim, sets the offer's expiry to now plus its couponTimer on the server
	 * clock and makes that the countdown target. It also copies the expiry into every offer slot
	 * with this id, so reopening the offer shows it as claimed.
	 */
	public static void setOfferExpires(int id)
	{
		for (int i = 0; i < PoteoActivity.poteoOffers.size(); i++)
		{
			if (PoteoActivity.poteoOffers.get(i).getId() == id)
			{
				Log.v("setOfferExpires", "val:" + PoteoActivity.poteoOffers.get(i).getExpiresUnix());
				PoteoActivity.poteoOffers.get(i).setExpiresUnix(PoteoActivity.getPhoneTSAsSeconds()+PoteoActivity.poteoOffers.get(i).getCouponTimer()-UserData.getTimediff());
				ts_expires = PoteoActivity.poteoOffers.get(i).getExpiresUnix();

				Log.v("setOfferExpires", "val:" + PoteoActivity.poteoOffers.get(i).getExpiresUnix());
				for (int j = 0; j<5 ; j++)
				{
					if(offerListId[j] == id)
						offerListExpires[j]=ts_expires;
				}
			}
		}
	}

	/**
	 * Collects offers tied to the chain, only when chain > 0, and then offers tied to the venue,
	 * checking each offer's ten venue fields. Nothing removes duplicates, so an offer that lists
	 * both ids appears once per pass. This order decides which offer lands in which offer slot.
	 */
	public static ArrayList<PoteoOffers> findOffers(int nr, int chain)
	{
		Log.v("findOffers", "id=" + nr + " chain=" + chain);
		ArrayList<PoteoOffers> offerList = new ArrayList<PoteoOffers>();

		int findMe = chain;
		if (findMe > 0)
		{
			for (PoteoOffers o : PoteoActivity.poteoOffers)
			{
				if ((o.getVenue1() == findMe) ||
						(o.getVenue2() == findMe) ||
						(o.getVenue3() == findMe) ||
						(o.getVenue4() == findMe) ||
						(o.getVenue5() == findMe) ||
						(o.getVenue6() == findMe) ||
						(o.getVenue7() == findMe) ||
						(o.getVenue8() == findMe) ||
						(o.getVenue9() == findMe) ||
						(o.getVenue10() == findMe))
				{
					Log.v("findOffers", "Found:" + String.valueOf(o.getVenue1()) + " , " + String.valueOf(o.getId()));
					Log.v("findOffers", "addChain offer");
					offerList.add(o);
				}
			}
		}
		// The venue pass runs even when the chain pass found offers.
		findMe = nr;
		for (PoteoOffers o : PoteoActivity.poteoOffers)
		{
			if ((o.getVenue1() == findMe) ||
					(o.getVenue2() == findMe) ||
					(o.getVenue3() == findMe) ||
					(o.getVenue4() == findMe) ||
					(o.getVenue5() == findMe) ||
					(o.getVenue6() == findMe) ||
					(o.getVenue7() == findMe) ||
					(o.getVenue8() == findMe) ||
					(o.getVenue9() == findMe) ||
					(o.getVenue10() == findMe))
			{
				Log.v("findOffer", "Found:" + String.valueOf(o.getVenue1()) + " , " + String.valueOf(o.getId()));
				Log.v("findOffer", "addVenue offer");
				offerList.add(o);
			}
		}
		Log.v("findOffer", "size" + offerList.size());
		return offerList;
	}

	/**
	 * Sets the expiry of offer id to the current phone time plus its couponTimer, adjusted by the
	 * stored time difference. Unlike setOfferExpires, it leaves the countdown target and the offer
	 * slots unchanged.
	 */
	public static void updateOfferExpireUnix(int id)
	{
		long local_ts = PoteoActivity.getPhoneTSAsSeconds();
		int length = PoteoActivity.poteoOffers.size();
		for (int i = 0; i < length; i++)
		{
			if (PoteoActivity.poteoOffers.get(i).getId() == id)
			{
				Log.v("update", "couponTimer:" + PoteoActivity.poteoOffers.get(i).getCouponTimer());
				Log.v("update", "local_ts:" + local_ts);
				Log.v("update", "timediff:" + UserData.getTimediff());
				PoteoActivity.poteoOffers.get(i).setExpiresUnix(PoteoActivity.poteoOffers.get(i).getCouponTimer()+local_ts-UserData.getTimediff());
				Log.v("update", "ExpiresUnix(server) " + PoteoActivity.poteoOffers.get(i).getExpiresUnix());
			}
		}
	}

	/**
	 * The countdown calls this to drop expired offers before redrawing.
	 */
	public static void removeOffers()
	{
		cleanupOffers();
	}

	/**
	 * Drops every offer whose expiry is set and already reached on the server clock. For example,
	 * expiry 10,500 at adjusted time 10,500 is removed, while an unclaimed offer with expiry 0
	 * stays. PoteoActivity's follow-up method on the offer list runs afterwards.
	 */
	public static void cleanupOffers()
	{
		int length = PoteoActivity.poteoOffers.size();
		long local_ts = PoteoActivity.getPhoneTSAsSeconds()-UserData.getTimediff();
		long expire;
		// Iterate backwards since expired offers are removed from the list
		for (int i = length-1; i > -1; i--)
		{
			expire = PoteoActivity.poteoOffers.get(i).getExpiresUnix();
			if (expire > 0 && local_ts >= expire)
			{
				removeOffer(PoteoActivity.poteoOffers.get(i).getId());
			}
		}
		PoteoActivity.fixMessInOffersShittyDefinitions();
	}

	/**
	 * Removes only the first offer with this id; the break right after keeps the loop from reading
	 * past the shortened list.
	 */
	public static void removeOffer(int id)
	{
		int length;
		Log.v("Remove req", "id:" + id);
		length = PoteoActivity.poteoOffers.size();
		for (int i = 0; i < length; i++)
		{
			if (PoteoActivity.poteoOffers.get(i).getId() == id)
			{
				PoteoActivity.poteoOffers.remove(i);
				Log.v("Removed", "offer:" + i);
				break;
			}
		}
	}

	/**
	 * Runs on every location update and after getVenues refills the list.
	 */
	public static void sortVenuesByDistance()
	{
		updateDistancesAndSortVenues();
	}

	/**
	 * Recomputes each venue's distance and label, then sorts the shared list and the adapter by
	 * ascending distance. m_adapter must already exist when this runs.
	 */
	public static void updateDistancesAndSortVenues()
	{
		for (PoteoVenue p : PoteoActivity.poteoVenues)
		{
			p.setDistance(calcDistance(p.getLat(), p.getLon()));
			p.setVenueDistance(round(p.getDistance()));
		}
		Comparator<PoteoVenue> comperator = new Comparator<PoteoVenue>(){
			public int compare(PoteoVenue object1, PoteoVenue object2) {
				return object1.distance < object2.distance ? -1 :
					(object1.distance == object2.distance ? 0 : 1);
			}
		};
		// When the adapter is backed by this same list, the second sort finds it already in order;
		// with a separate list, it orders that list too.
		Collections.sort(PoteoActivity.poteoVenues, comperator);
		m_adapter.sort(new Comparator<PoteoVenue>(){
			public int compare(PoteoVenue object1, PoteoVenue object2) {
				return object1.distance < object2.distance ? -1 :
					(object1.distance == object2.distance ? 0 : 1);
			}
		}
				);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Applies a single-venue reply to the cached bonus. The id in "bonus" selects the entry, and
	 * its current and total counts are copied. For an unknown bonus id findBonusFromId returns the
	 * list size, so get throws and the catch only logs it.
	 */
	public static void updateVenue(String jsonString)
	{
		JSONObject jObject;
		int myId = 0;
		Log.v("updateVenue", "data." + jsonString);
		try
		{
			jObject = new JSONObject(jsonString);

			// VENUE
			JSONObject menuObject = jObject.getJSONObject("venue");
			myId = menuObject.getInt("id");
			Log.v("scan anal", "Venue id:" + myId);
			JSONObject bonusObject = jObject.getJSONObject("bonus");
			int myBonusId = bonusObject.getInt("id");
			Log.v("scan anal", "Bonus id:" + myBonusId);
			int myChain = menuObject.optInt("chain");
			Log.v("scan anal", "chain:" + myChain);

			int myTotal = bonusObject.getInt("total");
			Log.v("scan anal", "total:" + myTotal);
			int myCurrent = bonusObject.getInt("current");
			Log.v("scan anal", "current:" + myCurrent);
			int myPos = PoteoListActivity.findBonusFromId(myBonusId);
			PoteoActivity.poteoBonuses.get(myPos).setCurrent(myCurrent);
			PoteoActivity.poteoBonuses.get(myPos).setTotal(myTotal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("listdebug", "EXCEPTION IN JSON");
		}
	}

	/**
	 * When the reload flag is set, refills the adapter from the shared venues, sorts them by
	 * distance and clears the flag; without the flag it does nothing.
	 */
	public void getVenues()
	{
		JSONObject jObject;
		final String url = UserData.server + "index.php";
		if (UserData.getReloadList() == true)
		{
			try
			{

				jObject = new JSONObject((PoteoProfileActivity.getLoginResponse()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("listdebug", "EXCEPTION IN JSON");
			}
			returnVenues();
			sortVenuesByDistance();
			UserData.setReloadList(false);
		}
	}
	public static void extractVenues(JSONObject jObject)
	{
		PoteoActivity.poteoVenues = new ArrayList<PoteoVenue>();
		PoteoActivity.poteoChains = new ArrayList<PoteoVenue>();
		String string;
		PoteoVenue v1;
		try
		{
			JSONArray menuObject = jObject.getJSONArray("venues");
			for (int i = 0; i < menuObject.length(); i++)
			{
				v1 = new PoteoVenue();
				int invalid = 0;
				v1.setVenueId(menuObject.getJSONObject(i).getInt("id"));
				if (menuObject.getJSONObject(i).isNull("info"))
				{
					v1.setInfo("nil lort!");
				}
				else
				{
					v1.setInfo(menuObject.getJSONObject(i).getString("info"));
				}
				v1.setVenueName(menuObject.getJSONObject(i).getString("name"));
				if (!menuObject.getJSONObject(i).isNull("phone"))
				{
					v1.setPhone(menuObject.getJSONObject(i).getString("phone"));
				}
				if (!menuObject.getJSONObject(i).isNull("email"))
					v1.setEmail(menuObject.getJSONObject(i).getString("email"));
				v1.setVenuePostcode(menuObject.getJSONObject(i).getString("postcode"));
				v1.setAddress(menuObject.getJSONObject(i).getString("address"));
				v1.setVenueCity(menuObject.getJSONObject(i).getString("city"));
				v1.setVenueType(menuObject.getJSONObject(i).getString("type"));
				if (menuObject.getJSONObject(i).isNull("pricelist"))
				{
					v1.setPrices(0);
				}
				else
				{
					v1.setPrices(menuObject.getJSONObject(i).getInt("pricelist"));
				}
				v1.setImageUrl(menuObject.getJSONObject(i).getInt("image"));
				if (!menuObject.getJSONObject(i).isNull("website"))
				{
					string = menuObject.getJSONObject(i).getString("website");
					if (string.toLowerCase().contains("http://") || string.toLowerCase().contains("https://"))
					{
						v1.setWebsite( string );
					}
					else
					{
						v1.setWebsite("http://" + string);
					}
				}
				// All seven days are cleared first, so days missing from the array read as empty
				// and their rows stay hidden on the detail page.
				if (menuObject.getJSONObject(i).optJSONArray("hours") != null)
				{
					String hours, day;
					JSONArray hoursArray = menuObject.getJSONObject(i).getJSONArray("hours");
					v1.setOpeningMon("");
					v1.setOpeningTue("");
					v1.setOpeningWed("");
					v1.setOpeningThu("");
					v1.setOpeningFri("");
					v1.setOpeningSat("");
					v1.setOpeningSun("");
					for (int h = 0; h < hoursArray.length(); h++)
					{
						day = hoursArray.getJSONObject(h).getString("day");
						hours = hoursArray.getJSONObject(h).getString("times");
						hours = hours.replace(",", "   ");
						if (day.equals("monday"))
						{
							v1.setOpeningMon(hours);
						}
						else if (day.equals("tuesday"))
						{
							v1.setOpeningTue(hours);
						}
						else if (day.equals("wednesday"))
						{
							v1.setOpeningWed(hours);
						}
						else if (day.equals("thursday"))
						{
							v1.setOpeningThu(hours);
						}
						else if (day.equals("friday"))
						{
							v1.setOpeningFri(hours);
						}
						else if (day.equals("saturday"))
						{
							v1.setOpeningSat(hours);
						}
						else if (day.equals("sunday"))
						{
							v1.setOpeningSun(hours);
						}
					}
				}
				// A "favorite" value longer than four characters counts as not favorite.
				if (menuObject.getJSONObject(i).getString("favorite").length() > 4)
				{
					v1.setFavorite(0);
				}
				else
				{
					v1.setFavorite(1);
				}

				v1.setStatus(Integer.valueOf(menuObject.getJSONObject(i).getString("status")));

				if (menuObject.getJSONObject(i).isNull("chain"))
				{
					v1.setVenueChain(0);
				}
				else
				{
					v1.setVenueChain(menuObject.getJSONObject(i).getInt("chain"));
				}
				JSONObject coorObject = menuObject.getJSONObject(i).getJSONObject("coordinate");

				// Only active venues get coordinates. Each value is parsed once to count the
				// invalid ones, and the distance is computed only when both parse, so a bad
				// coordinate leaves latitude, longitude and distance at the venue's defaults.
				if (v1.getStatus() == 0)
				{
					string = coorObject.getString("lat");
					try { v1.setLat(Double.valueOf(string)); } catch (Exception e) { invalid++; };
					string = coorObject.getString("lng");
					try { v1.setLon(Double.valueOf(string)); } catch (Exception e) { invalid++; };
					if (invalid == 0)
					{
						v1.setLat(Double.valueOf(coorObject.getString("lat")));
						v1.setLon(Double.valueOf(coorObject.getString("lng")));
						v1.setDistance(calcDistance(v1.getLat(), v1.getLon()));
						v1.setVenueDistance(round(v1.getDistance()));
					}
				}
				if (v1.getVenueType().equals("cafe") ||
						v1.getVenueType().equals("bar") ||
						v1.getVenueType().equals("hotdog") ||
						v1.getVenueType().equals("restauration") ||
						v1.getVenueType().equals("cocktail") ||
						v1.getVenueType().equals("other"))
				{}

				if (v1.getStatus() == 0)
				{
					PoteoActivity.poteoVenues.add(v1);
					Log.d("venuedebug","venue: " + v1.getVenueId() + ":" + v1.getVenueName() + " chain:" + v1.getVenueChain() + " X:" + v1.getLat() + " Y:" + v1.getLon());
				}
				else if (v1.getStatus() == 2)
				{
					PoteoActivity.poteoChains.add(v1);
					Log.d("venuedebug","chain: " + v1.getVenueId() + ":" + v1.getVenueName());
				}
				else
				{
					if (v1.getStatus() == 1)
					{
						Log.d("venuedebug","deactivated venue: " + v1.getVenueId() + ":" + v1.getVenueName());
					}
					else if (v1.getStatus() == 3)
					{
						Log.d("venuedebug","deactivated chain: " + v1.getVenueId() + ":" + v1.getVenueName());
					}
					else
						Log.d("venuedebug","status:"+v1.getStatus()+" id:"+v1.getVenueId()+" name:"+v1.getVenueName());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("extractVenues", "EXCEPTION IN JSON");
		}
		replaceVenueNamesWithChain();
	}

	/**
	 * Rebuilds the bonus list from "bonuses". Up to ten venue ids per bonus fill slots 1 to 10,
	 * and any further ids are ignored. A bonus is kept unless getVenueName returns "getVenueName"
	 * for its first venue, so extractVenues has to run first; with an empty venue list every bonus
	 * is kept. A parse error keeps the bonuses already added.
	 */
	public static void extractBonuses(JSONObject jObject)
	{
		PoteoActivity.poteoBonuses = new ArrayList<PoteoBonus>();

		try
		{
			JSONArray bonusObject = jObject.getJSONArray("bonuses");
			PoteoBonus b1;
			for (int i = 0; i < bonusObject.length(); i++)
			{
				b1 = new PoteoBonus();
				b1.setText(bonusObject.getJSONObject(i).getString("text"));
				b1.setTotal(bonusObject.getJSONObject(i).getInt("total"));
				b1.setId(bonusObject.getJSONObject(i).getInt("id"));
				b1.setCurrent(bonusObject.getJSONObject(i).getInt("current"));

				if (bonusObject.getJSONObject(i).isNull("expires"))
				{
					b1.setExpires("");
				}
				else
				{
					b1.setExpires(bonusObject.getJSONObject(i).getString("expires"));
				}
				if (bonusObject.getJSONObject(i).isNull("expiresUnix"))
				{
					b1.setExpiresUnix(0);
				}
				else
				{
					b1.setExpiresUnix(bonusObject.getJSONObject(i).getInt("expiresUnix"));
				}
				// couponTimer is read with getInt, so a bonus without it throws and ends the loop
				// in the catch.
				b1.setCouponTimer(bonusObject.getJSONObject(i).getInt("couponTimer"));
				JSONArray venuesArr = bonusObject.getJSONObject(i).optJSONArray("venues");
				int n;
				for (int j = 0; j < venuesArr.length(); j++)
				{
					n = venuesArr.getInt(j);
					if (j == 0)
						b1.setVenueId1(n);
					else if (j == 1)
						b1.setVenueId2(n);
					else if (j == 2)
						b1.setVenueId3(n);
					else if (j == 3)
						b1.setVenueId4(n);
					else if (j == 4)
						b1.setVenueId5(n);
					else if (j == 5)
						b1.setVenueId6(n);
					else if (j == 6)
						b1.setVenueId7(n);
					else if (j == 7)
						b1.setVenueId8(n);
					else if (j == 8)
						b1.setVenueId9(n);
					else if (j == 9)
						b1.setVenueId10(n);
				}
				Log.v("bonuses", "venuename=" + PoteoListActivity.getVenueName(b1.getVenueId1()));
				if (PoteoListActivity.getVenueName(b1.getVenueId1()).equals("getVenueName"))
				{
					Log.v("bonus", "NOT ACTIVE");
				}
				else
				{
					PoteoActivity.poteoBonuses.add(b1);
					Log.v("listdebug", "Bonus-venue:" + b1.getId() + "," + b1.getText() + " total:" + b1.getTotal() + " current:" + b1.getCurrent());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("extractBonuses", "EXCEPTION IN JSON");
		}
	}

	/**
	 * Goes back from the filter layout to the main layout and sets the list state to 0.
	 */
	public void gotoFilterReturns()
	{
		setContentView(R.layout.ani_venue_safe);
		UserData.setListState(0);
	}

	/**
	 * If filters 1 to 7 are all off, all seven are switched back on. Then the list is rebuilt
	 * through a new adapter and the list state returns to 0.
	 */
	public void filterPressed()
	{
		if (
				(UserData.getFilterStat(1) == false) &&
				(UserData.getFilterStat(2) == false) &&
				(UserData.getFilterStat(3) == false) &&
				(UserData.getFilterStat(4) == false) &&
				(UserData.getFilterStat(5) == false) &&
				(UserData.getFilterStat(6) == false) &&
				(UserData.getFilterStat(7) == false))
		{
			UserData.setFilterStat(1, true);
			UserData.setFilterStat(2, true);
			UserData.setFilterStat(3, true);
			UserData.setFilterStat(4, true);
			UserData.setFilterStat(5, true);
			UserData.setFilterStat(6, true);
			UserData.setFilterStat(7, true);
		}
		if (PoteoActivity.poteoVenues != null)
		{
			if (PoteoActivity.poteoVenues.size() > 0)
			{
				// The list's adapter holds the shared venue list itself: the filtered venues go into a list of their own
				m_adapter = new VenueAdapter(PoteoListActivity.this, R.layout.venue, new ArrayList<PoteoVenue>());
				setListAdapter(m_adapter);
			}
		}

		returnVenues();
		UserData.setListState(0);
	}

	/**
	 * Back follows the list state. On the list, or on a venue page opened as home with no caller,
	 * it goes to the home screen instead of finishing. From the offer page it steps back, and from
	 * the filter list it asks the parent to press the filter button. From a venue page it returns
	 * to the caller's tab (4 goes to tab 3, 5 to tab 4), restores the venue page after the price
	 * list (6), or goes back to the list when listHome is 0.
	 */
	@Override
	public void onBackPressed()
	{
		Log.v("listdebug", "back:" + UserData.getListState());
		if (UserData.getListState() == 0 || (UserData.getListState() == 1 && UserData.listHome == 1 && UserData.getListCaller() == 0))
		{
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			// The home intent is started as a new task, so this activity stays in its current
			// state behind the launcher.
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
		}
		else if (UserData.getListState() == 2)
		{
			prevPage();
		}
		else if (UserData.getListState() == 3)
		{
			PoteoActivity ta = (PoteoActivity) getParent();
			ta.doFilterButtonPress();
		}
		else if (UserData.getListState() == 1)
		{
			PoteoActivity ta = (PoteoActivity) getParent();
			if (UserData.getListCaller() == 4)
			{
				TabHost th = ta.getMyTabHost();
				th.setCurrentTab(3);
			}
			else if (UserData.getListCaller() == 5)
			{
				TabHost th = ta.getMyTabHost();
				th.setCurrentTab(4);
			}
			else if (UserData.getListCaller() == 6)
			{
				setContentView(R.layout.ani_venue_safe);
				// The state is still 1 here, so the venue stored in UserData is redrawn on the
				// rebuilt layout.
				if (UserData.getListState() == 1)
					showVenueNr(UserData.getListVenue());
				UserData.setListCaller(0);
				UserData.setListState(1);
				UserData.showTabHost();
			}
			else if (UserData.listHome == 0)
			{
				prevPage();
				ta.showFilterBtn();
				ta.setTitle("");
			}
		}
	}

	/**
	 * Each gotoToggleFilterN flips filter flag N in UserData; nothing is redrawn here.
	 */
	public void gotoToggleFilter1(View v)
	{
		if (UserData.getFilterStat(1))
			UserData.setFilterStat(1, false);
		else
			UserData.setFilterStat(1, true);
	}

	public void gotoToggleFilter2(View v)
	{
		if (UserData.getFilterStat(2))
			UserData.setFilterStat(2, false);
		else
			UserData.setFilterStat(2, true);
	}

	public void gotoToggleFilter3(View v)
	{
		if (UserData.getFilterStat(3))
			UserData.setFilterStat(3, false);
		else
			UserData.setFilterStat(3, true);
	}

	public void gotoToggleFilter4(View v)
	{
		if (UserData.getFilterStat(4))
			UserData.setFilterStat(4,false);
		else
			UserData.setFilterStat(4,true);
	}

	public void gotoToggleFilter5(View v)
	{
		if (UserData.getFilterStat(5))
			UserData.setFilterStat(5,false);
		else
			UserData.setFilterStat(5,true);
	}

	public void gotoToggleFilter6(View v)
	{
		if (UserData.getFilterStat(6))
			UserData.setFilterStat(6,false);
		else
			UserData.setFilterStat(6,true);
	}

	public void gotoToggleFilter7(View v)
	{
		if (UserData.getFilterStat(7))
			UserData.setFilterStat(7,false);
		else
			UserData.setFilterStat(7,true);
	}

	public void gotoToggleFilter8(View v)
	{
		if (UserData.getFilterStat(8))
			UserData.setFilterStat(8,false);
		else
			UserData.setFilterStat(8,true);
	}

	public void gotoToggleFilter9(View v)
	{
		if (UserData.getFilterStat(9))
			UserData.setFilterStat(9,false);
		else
		{
			UserData.setFilterStat(9,true);
		}
	}

	public void gotoToggleFilter10(View v)
	{
		if (UserData.getFilterStat(10))
			UserData.setFilterStat(10,false);
		else
			UserData.setFilterStat(10,true);
	}

	public void gotoToggleFilter11(View v)
	{
		if (UserData.getFilterStat(11))
			UserData.setFilterStat(11,false);
		else
			UserData.setFilterStat(11,true);
	}

	public void gotoToggleFilter12(View v)
	{
		if (UserData.getFilterStat(12))
			UserData.setFilterStat(12,false);
		else
			UserData.setFilterStat(12,true);
	}

	public void gotoToggleFilter13(View v)
	{
		if (UserData.getFilterStat(13))
			UserData.setFilterStat(13,false);
		else
			UserData.setFilterStat(13,true);
	}

	public void gotoToggleFilter14(View v)
	{
		if (UserData.getFilterStat(14))
			UserData.setFilterStat(14,false);
		else
			UserData.setFilterStat(14,true);
	}

	public void gotoToggleFilter15(View v)
	{
		if (UserData.getFilterStat(15))
			UserData.setFilterStat(15,false);
		else
			UserData.setFilterStat(15,true);
	}

	public void gotoToggleFilter16(View v)
	{
		if (UserData.getFilterStat(16))
			UserData.setFilterStat(16,false);
		else
			UserData.setFilterStat(16,true);
	}

	public void gotoToggleFilter17(View v)
	{
		if (UserData.getFilterStat(17))
			UserData.setFilterStat(17,false);
		else
			UserData.setFilterStat(17,true);
	}

	/**
	 * Flag 18 can be flipped here, though getView maps no type to it and showFilterList has no
	 * checkbox for it.
	 */
	public void gotoToggleFilter18(View v)
	{
		if (UserData.getFilterStat(18))
			UserData.setFilterStat(18,false);
		else
			UserData.setFilterStat(18,true);
	}

	public void gotoToggleFilter19(View v)
	{
		if (UserData.getFilterStat(19))
			UserData.setFilterStat(19,false);
		else
			UserData.setFilterStat(19,true);
	}

	public void gotoToggleFilter20(View v)
	{
		if (UserData.getFilterStat(20))
			UserData.setFilterStat(20,false);
		else
			UserData.setFilterStat(20,true);
	}

	/* GPS LISTENER */
	private class gpsListener implements LocationListener
	{
		/**
		 * On the first fix it sets both locations. An identical position only clears the changed
		 * flag, and a new one refreshes the rows. In every case curLocation takes the new fix and
		 * the venues are re-sorted by distance, which needs m_adapter.
		 */
		@Override
		public void onLocationChanged(Location location)
		{
			if (curLocation == null)
			{
				curLocation = location;
				destLocation = location;
				locationChanged = true;
			}
			else if ((curLocation.getLatitude() == location.getLatitude()) && (curLocation.getLongitude() == location.getLongitude()))
			{
				locationChanged = false;
			}
			else
			{
				curLocation = location;
				locationChanged = true;
				m_adapter.notifyDataSetChanged();
			}
			curLocation = location;
			sortVenuesByDistance();
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override

		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}
	}

	/**
	 * Shows the filter layout in list state 3, binds the shared venue list again and ticks the
	 * checkbox of each flag that is on. Flag 18 has no checkbox here, and this method only ticks
	 * boxes, never clears them.
	 */
	public void showFilterList()
	{
		setContentView(R.layout.filter_list);
		UserData.setListState(3);
		this.setListAdapter(null);
		m_adapter = new VenueAdapter(PoteoListActivity.this, R.layout.venue, PoteoActivity.poteoVenues);
		this.setListAdapter(m_adapter);

		CheckBox ch1 = (CheckBox) findViewById(R.id.CheckBoxF1);
		if (UserData.getFilterStat(1))
			ch1.setChecked(true);

		CheckBox ch2 = (CheckBox) findViewById(R.id.CheckBoxF2);
		if (UserData.getFilterStat(2))
			ch2.setChecked(true);

		CheckBox ch3 = (CheckBox) findViewById(R.id.CheckBoxF3);
		if (UserData.getFilterStat(3))
			ch3.setChecked(true);

		CheckBox ch4 = (CheckBox) findViewById(R.id.CheckBoxF4);
		if (UserData.getFilterStat(4))
			ch4.setChecked(true);

		CheckBox ch5 = (CheckBox) findViewById(R.id.CheckBoxF5);
		if (UserData.getFilterStat(5))
			ch5.setChecked(true);

		CheckBox ch6 = (CheckBox) findViewById(R.id.CheckBoxF6);
		if (UserData.getFilterStat(6))
			ch6.setChecked(true);

		CheckBox ch7 = (CheckBox) findViewById(R.id.CheckBoxF7);
		if (UserData.getFilterStat(7))
			ch7.setChecked(true);

		CheckBox ch8 = (CheckBox) findViewById(R.id.CheckBoxF8);
		if (UserData.getFilterStat(8))
			ch8.setChecked(true);

		CheckBox ch9 = (CheckBox) findViewById(R.id.CheckBoxF9);
		if (UserData.getFilterStat(9))
			ch9.setChecked(true);

		CheckBox ch10 = (CheckBox) findViewById(R.id.CheckBoxF10);
		if (UserData.getFilterStat(10))
			ch10.setChecked(true);

		CheckBox ch11 = (CheckBox) findViewById(R.id.CheckBoxF11);
		if (UserData.getFilterStat(11))
			ch11.setChecked(true);

		CheckBox ch12 = (CheckBox) findViewById(R.id.CheckBoxF12);
		if (UserData.getFilterStat(12))
			ch12.setChecked(true);

		CheckBox ch13 = (CheckBox) findViewById(R.id.CheckBoxF13);
		if (UserData.getFilterStat(13))
			ch13.setChecked(true);

		CheckBox ch14 = (CheckBox) findViewById(R.id.CheckBoxF14);
		if (UserData.getFilterStat(14))
			ch14.setChecked(true);

		CheckBox ch15 = (CheckBox) findViewById(R.id.CheckBoxF15);
		if (UserData.getFilterStat(15))
			ch15.setChecked(true);

		CheckBox ch16 = (CheckBox) findViewById(R.id.CheckBoxF16);
		if (UserData.getFilterStat(16))
			ch16.setChecked(true);

		CheckBox ch17 = (CheckBox) findViewById(R.id.CheckBoxF17);
		if (UserData.getFilterStat(17))
			ch17.setChecked(true);

		CheckBox ch19 = (CheckBox) findViewById(R.id.CheckBoxF19);
		if (UserData.getFilterStat(19))
			ch19.setChecked(true);

		CheckBox ch20 = (CheckBox) findViewById(R.id.CheckBoxF20);
		if (UserData.getFilterStat(20))
			ch20.setChecked(true);
	}
}
