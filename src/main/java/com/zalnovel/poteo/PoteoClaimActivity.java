/*
 * Shows the user's stamp cards and running coupons, lets the user claim a full card, and counts
 * down a claimed coupon until it expires. With zalnovel_config "0", bonuses come from the shared
 * PoteoActivity.poteoBonuses list. updateBonuses filters them into activePoteoBonuses, and the
 * user pages through them on a flipper whose two panels use plain and b-suffixed view ids, filled
 * by updatePing and updatePong. Otherwise DownloadWebPageTask fetches a server list that
 * bonusListHandler draws. A claim runs myAlert, then claimReq, then DownloadClaimTask, then
 * claimResponseHandler, which opens claim_active and starts the mClaimCountDown runnable on
 * mHandler. The countdown is driven by the shared fields ts_expires and ts_diff, and mHandler
 * exists only between onResume and onPause or onStop.
 */
package com.zalnovel.poteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PoteoClaimActivity extends Activity {
	/**
	 * Response body of the latest download. Both download tasks reset it and append lines to it on
	 * their background thread, then pass the same string to onPostExecute.
	 */
	public String myRespStr = "";
	/**
	 * Id of the coupon that claimReq asks the server for. updatePing, updatePong and
	 * bonusListHandler overwrite it with the id of the bonus on screen.
	 */
	private int couponNr = 329;
	/**
	 * ts_diff holds the seconds left on the shown coupon, as last computed by remainingBonusTime2.
	 * The countdown stops once it drops below zero, and onResume only reposts the tick while it is
	 * positive.
	 */
	private long ts_offset = 0, ts_diff = 0;
	/**
	 * Expiry of the shown coupon on the corrected clock that remainingBonusTime2 uses; 0 means no
	 * running coupon, and then mClaimCountDown does nothing. Being static, the value is shared by
	 * every instance of this activity.
	 */
	private static long ts_expires = 0;
	/**
	 * Main-thread handler that runs mClaimCountDown. onResume creates it, and onPause, onStop and
	 * onDestroy set it back to null, so code reached outside that window has to check it.
	 */
	private Handler mHandler = null;
	/**
	 * Scratch reference reused for every view lookup; it always points into whichever layout
	 * setContentView installed last.
	 */
	private TextView tv1;
	/**
	 * Total slots of the shown card; gotoClaimBtn passes it as both arguments to markStamps to
	 * draw the card full.
	 */
	private int totalStamps = 0;
	/**
	 * Nonzero while the shown bonus has a running coupon. The claim buttons then enlarge the
	 * coupon instead of asking to claim it.
	 */
	private int claimed = 0;
	/**
	 * Description of the shown bonus, kept so it can be written into a freshly inflated layout
	 * after setContentView has replaced the views it came from.
	 */
	private String bonusInfo = "";
	private String venueName = ""; // holds venue of current bonus
	private int claimedStamps = 2;
	/**
	 * Rebuilt by updateBonuses. It holds the same objects as PoteoActivity.poteoBonuses, so a
	 * setter called on an entry here changes the shared list too.
	 */
	private static ArrayList<PoteoBonus> activePoteoBonuses = new ArrayList<PoteoBonus>(); // Holds active bonuses
	private int myCurrentBonus = 0; // stores currently shown bonus
	/**
	 * Assigned only in updateBonuses, so it matches activePoteoBonuses.size() as of the last
	 * rebuild; the next buttons check against it.
	 */
	private int myTotalBonus = 0; // stores total bonuses for ping-pong mode
	private int myCurrentId = 0;
	/**
	 * Assigned by nextBonus and prevBonus. onPause stops it and drops the reference, because the
	 * layout it lived in is replaced there.
	 */
	private ViewFlipper flipper;
	float downXValue = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		reloadBonuses();
		Log.v("Bonus","Active #:"+myTotalBonus+" total #="+PoteoActivity.poteoBonuses.size());	
	}

	/**
	 * Fetches each URL with HTTP basic credentials taken from UserData and returns the
	 * concatenated body, which onPostExecute hands to bonusListHandler on the main thread.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			myRespStr = "";

			// Every URL gets its own client, which is shut down in finally. Bodies of several URLs
			// would accumulate in myRespStr without separators.
			for (String url : urls) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					// AuthScope(null, 80) matches any host on port 80, so the email and password
					// are offered to whichever server the URL names on that port.
					httpclient.getCredentialsProvider()
							.setCredentials(
									new AuthScope(null, 80),
									new UsernamePasswordCredentials(
											UserData.getEmail(),
											UserData.getPassword()));
					HttpGet httpget = new HttpGet(url);
					HttpResponse response2 = httpclient.execute(httpget);

					HttpEntity httpEntity = response2.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					// readLine drops the line breaks, so the body arrives as one joined line; for
					// JSON input this changes nothing the parser needs.
					while ((line = reader.readLine()) != null) {
						myRespStr += line;
					}
					reader.close();
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
			// A protocol or IO error is swallowed, and whatever was read so far is returned,
			// possibly the empty string. bonusListHandler then fails to parse it and returns its
			// sentinel.
			return myRespStr;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// 9999999 is bonusListHandler's value when no bonus was drawn. Only then, and only in
			// config "1", the no-coupons text is written onto the layout that is still showing.
			if (bonusListHandler(result) == 9999999) {
				tv1 = (TextView) findViewById(R.id.claim_search_text);
				if (getString(R.string.zalnovel_config).equals("1")) {
					tv1.setText(getString(R.string.ClaimView_msg_no_coupons));
				}
			}
		}
	}

	public void stopCountDown() {
	}

	/**
	 * Swaps to the minimum layout and removes every pending tick before dropping the handler, so a
	 * queued mClaimCountDown does not run once the activity is paused.
	 */
	public void onPause() {
		Log.v("Claim", "onPause called");
		super.onPause();
		setContentView(R.layout.minimum);
		if (mHandler != null) {
			try {
				mHandler.removeCallbacksAndMessages(null);
			} catch (IllegalArgumentException e) {
				Log.e("Claim","onPause:illegal argumentexception handled!");
			}
		}
		mHandler = null;

		// The flipper belongs to the layout just replaced, so it is stopped and forgotten;
		// nextBonus or prevBonus looks it up again when needed.
		if (flipper != null) {
			flipper.stopFlipping();
			Log.v("Claim", "flipper.stopFlipping()");
		}
		flipper = null;
		tv1 = null;
	}

	/**
	 * Clears pending ticks a last time, in case the activity is destroyed without passing through
	 * onPause or onStop.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		System.gc();
	}

	/**
	 * Same cancellation as onPause. The handler is recreated only in onResume.
	 */
	public void onStop() {
		super.onStop();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("Claim", "onStart()");
	}

	/**
	 * Creates the handler before reloadBonuses, because updatePing, run from there, posts the
	 * countdown on it when the shown bonus has a running coupon.
	 */
	public void onResume() {
		super.onResume();
		Log.v("Claim", "onResume()");
		mHandler = new Handler();
		// A positive ts_diff means a coupon still had time left when it was last computed.
		if (ts_diff > 0) {
			mHandler.postDelayed(mClaimCountDown, 100);
		}
		reloadBonuses();
	}

	/**
	 * Installs the empty-state layout with the tab bar shown. updateBonuses then replaces it with
	 * bonus views, or leaves it in place when there are none or while the server list is loading.
	 */
	public void reloadBonuses() {
		setContentView(R.layout.nobonuses);
		UserData.showTabHost();
		tv1 = (TextView) findViewById(R.id.claim_search_text);
		updateBonuses();
	}

	/**
	 * Claim button on the plain-id panel. With a running coupon (claimed != 0) it enlarges the
	 * coupon into claim_active; otherwise it asks for confirmation, and the positive button calls
	 * claimReq.
	 */
	public void gotoClaimBtn(View V) {
		Log.v("Claim", "claimed:" + claimed);
		if (claimed != 0) {
			// Title and description are read before setContentView, because inflating claim_active
			// discards these views and their text.
			tv1 = (TextView) findViewById(R.id.venue_title);
			venueName = tv1.getText().toString();
			tv1 = (TextView) findViewById(R.id.bonus_description);
			bonusInfo = tv1.getText().toString();
			setContentView(R.layout.claim_active);
			UserData.hideTabHost();

			tv1 = (TextView) findViewById(R.id.bonus_description);
			setBonusText(tv1, bonusInfo, 24, 400);

			tv1 = (TextView) findViewById(R.id.venue_title);
			tv1.setText(venueName);
			if (getString(R.string.zalnovel_config).equals("1")) {
				tv1.setVisibility(View.INVISIBLE);
			} else {
				tv1.setVisibility(View.VISIBLE);
			}

			// Passing totalStamps as both counts draws the card full: every slot is stamped and
			// the trophy sits on the slot after the last.
			markStamps(totalStamps, totalStamps);
			// Removing pending ticks before posting keeps a single countdown chain running instead
			// of two ticking in parallel.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
		} else {
			myAlert(getString(R.string.ClaimView_popup_claim_msg));
		}
	}

	/**
	 * Same as gotoClaimBtn, but reads the title and description from the b-suffixed views of the
	 * other panel. The enlarged layout still uses the plain ids.
	 */
	public void gotoClaimBtnb(View V) {
		Log.v("BClaim", "claimed:" + claimed);
		if (claimed != 0) {
			tv1 = (TextView) findViewById(R.id.venue_titleb);
			venueName = tv1.getText().toString();
			tv1 = (TextView) findViewById(R.id.bonus_descriptionb);
			bonusInfo = tv1.getText().toString();
			setContentView(R.layout.claim_active);
			UserData.hideTabHost();

			tv1 = (TextView) findViewById(R.id.bonus_description);
			setBonusText(tv1, bonusInfo, 24, 400);
			tv1.setText(bonusInfo);

			tv1 = (TextView) findViewById(R.id.venue_title);
			tv1.setText(venueName);
			if (getString(R.string.zalnovel_config).equals("1")) {
				tv1.setVisibility(View.INVISIBLE);
			} else {
				tv1.setVisibility(View.VISIBLE);
			}

			markStamps(totalStamps, totalStamps);
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
		} else {
			myAlert(getString(R.string.ClaimView_popup_claim_msg));
		}
	}

	public void gotoClaimClick(View V) {
	}

	/**
	 * Ticks about once a second while a coupon runs. Each tick refreshes the mm:ss text, and once
	 * remainingBonusTime2 puts ts_diff below zero it returns to the empty layout, clears claimed
	 * and rebuilds the list.
	 */
	private Runnable mClaimCountDown = new Runnable() {
		public void run() {
			Log.v("mClaimCountDown", "Tick");
			if (ts_expires > 0) {
				// Only venue_adr2 is refreshed. On layouts without that view the lookup yields
				// null, and only the timing part continues.
				tv1 = (TextView) findViewById(R.id.venue_adr2);
				if (tv1 != null) {
					tv1.setText(Html
							.fromHtml("<H1>" + remainingBonusTime2() + "</H1>"));
				}

				// ts_diff was updated by remainingBonusTime2 just above. When it is exactly 0, one
				// more tick is still scheduled before the screen switches.
				if (ts_diff >= 0) {
					mHandler.postDelayed(mClaimCountDown, 1000);
					Log.v("mClaimCountDown", "postDelayed");
				} else {
					// The empty layout goes in first so the message has a view. In config "0",
					// updateBonuses then finds the coupon with ts_diff <= 1 and resets it, so it
					// drops out of the list.
					setContentView(R.layout.nobonuses);
					UserData.showTabHost();
					TextView myTv = (TextView) findViewById(R.id.claim_search_text);
					myTv.setText(getString(R.string.ClaimView_msg_no_coupons));
					claimed = 0;
					updateBonuses();
				}
			}
		}
	};

	/**
	 * Takes the phone clock, corrects it by UserData.getTimediff, subtracts the result from
	 * ts_expires, stores that in ts_diff as a side effect, and formats it as zero-padded
	 * minutes:seconds. Example: 125 left gives 2 minutes and 5 seconds, shown as "02:05". Minutes
	 * are not capped, so 3700 gives "61:40".
	 */
	private String remainingBonusTime2() {
		long local_ts = PoteoActivity.getPhoneTSAsSeconds()
				- UserData.getTimediff();
		// updateBonuses calls this method only for this assignment, ignoring the returned text.
		ts_diff = ts_expires - local_ts;
		long tsdiff = ts_expires - local_ts;
		Log.v("remaining", "expires:" + ts_expires + " local:" + local_ts
				+ " diff:" + tsdiff);
		String klokken = "";
		if ((tsdiff / 60) < 10) {
			klokken = "0";
		}
		klokken += String.valueOf(tsdiff / 60) + ":";

		if ((tsdiff % 60) < 10) {
			klokken += "0";
		}
		klokken += String.valueOf(tsdiff % 60);
		return klokken;
	}

	/**
	 * Returns timestring unchanged. Long.parseLong still throws NumberFormatException when the
	 * string is not a decimal long.
	 */
	public static String create_datestring(String timestring) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timestring));
		return timestring;
	}

	/**
	 * Sends the claim for couponNr as a bonus. With no network connection nothing is sent, and the
	 * reply reaches claimResponseHandler on the main thread.
	 */
	public void claimReq() {
		if (PoteoActivity.checkNetworkConnection(this)) {
			DownloadClaimTask downloadClaimTask = new DownloadClaimTask();
			downloadClaimTask
					.execute(UserData.server + "claim/index.php?couponid="
							+ couponNr + "&type=bonus");
		}
	}

	/**
	 * Leaves the enlarged coupon: stops the countdown, then rebuilds the list screen from scratch.
	 */
	public void gotoCloseBtn(View V) {
		mHandler.removeCallbacksAndMessages(null);
		reloadBonuses();
	}

	/**
	 * Draws a card of 15 slots in three passes. First every slot is reset to visible and empty,
	 * clearing the previous card. Then the first stamps slots get a stamp, and the slots after
	 * totalstamps + 1 are hidden. Finally slot totalstamps + 1 shows the trophy. Example with
	 * stamps 3 and totalstamps 5: slots 1-3 are stamped, 4-5 are empty, 6 holds the trophy and
	 * 7-15 are hidden.
	 */
	public void markStamps(int stamps, int totalstamps) {
		Log.v("markStampsPing", "stamps:" + stamps + " total:" + totalstamps);
		findViewById(R.id.stamp01).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp01))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp02).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp02))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp03).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp03))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp04).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp04))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp05).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp05))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp06).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp06))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp07).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp07))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp08).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp08))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp09).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp09))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp10).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp10))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp11).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp11))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp12).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp12))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp13).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp13))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp14).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp14))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp15).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp15))
				.setImageResource(R.drawable.stamp_empty);

		// Fill pass: a stamps value above 15 simply fills all 15 slots, and 0 or less leaves them
		// all empty.
		if (stamps > 0) {
			((ImageView) findViewById(R.id.stamp01))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 1) {
			((ImageView) findViewById(R.id.stamp02))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 2) {
			((ImageView) findViewById(R.id.stamp03))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 3) {
			((ImageView) findViewById(R.id.stamp04))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 4) {
			((ImageView) findViewById(R.id.stamp05))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 5) {
			((ImageView) findViewById(R.id.stamp06))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 6) {
			((ImageView) findViewById(R.id.stamp07))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 7) {
			((ImageView) findViewById(R.id.stamp08))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 8) {
			((ImageView) findViewById(R.id.stamp09))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 9) {
			((ImageView) findViewById(R.id.stamp10))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 10) {
			((ImageView) findViewById(R.id.stamp11))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 11) {
			((ImageView) findViewById(R.id.stamp12))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 12) {
			((ImageView) findViewById(R.id.stamp13))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 13) {
			((ImageView) findViewById(R.id.stamp14))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 14) {
			((ImageView) findViewById(R.id.stamp15))
					.setImageResource(R.drawable.stamp);
		}

		// Hiding starts at slot 3, so slots 1 and 2 stay visible even when totalstamps is 0 or 1.
		// INVISIBLE keeps their space, so the row does not shift.
		if (totalstamps < 2) {
			findViewById(R.id.stamp03).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 3) {
			findViewById(R.id.stamp04).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 4) {
			findViewById(R.id.stamp05).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 5) {
			findViewById(R.id.stamp06).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 6) {
			findViewById(R.id.stamp07).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 7) {
			findViewById(R.id.stamp08).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 8) {
			findViewById(R.id.stamp09).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 9) {
			findViewById(R.id.stamp10).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 10) {
			findViewById(R.id.stamp11).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 11) {
			findViewById(R.id.stamp12).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 12) {
			findViewById(R.id.stamp13).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 13) {
			findViewById(R.id.stamp14).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 14) {
			findViewById(R.id.stamp15).setVisibility(View.INVISIBLE);
		}

		// The trophy is set after the fill pass, so if stamps exceeds totalstamps it replaces the
		// stamp on that slot. For totalstamps 0 or above 14, no trophy is drawn.
		if (totalstamps == 1) {
			((ImageView) findViewById(R.id.stamp02))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 2) {
			((ImageView) findViewById(R.id.stamp03))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 3) {
			((ImageView) findViewById(R.id.stamp04))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 4) {
			((ImageView) findViewById(R.id.stamp05))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 5) {
			((ImageView) findViewById(R.id.stamp06))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 6) {
			((ImageView) findViewById(R.id.stamp07))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 7) {
			((ImageView) findViewById(R.id.stamp08))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 8) {
			((ImageView) findViewById(R.id.stamp09))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 9) {
			((ImageView) findViewById(R.id.stamp10))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 10) {
			((ImageView) findViewById(R.id.stamp11))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 11) {
			((ImageView) findViewById(R.id.stamp12))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 12) {
			((ImageView) findViewById(R.id.stamp13))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 13) {
			((ImageView) findViewById(R.id.stamp14))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 14) {
			((ImageView) findViewById(R.id.stamp15))
					.setImageResource(R.drawable.stamp_trophy);
		}
	}

	/**
	 * Same three passes as markStamps, applied to the b-suffixed slots that updatePong fills.
	 */
	public void markStampsPong(int stamps, int totalstamps) {
		Log.v("markStampsPong", "stamps:" + stamps + " total:" + totalstamps);
		findViewById(R.id.stamp01b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp01b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp02b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp02b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp03b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp03b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp04b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp04b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp05b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp05b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp06b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp06b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp07b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp07b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp08b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp08b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp09b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp09b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp10b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp10b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp11b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp11b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp12b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp12b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp13b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp13b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp14b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp14b))
				.setImageResource(R.drawable.stamp_empty);
		findViewById(R.id.stamp15b).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.stamp15b))
				.setImageResource(R.drawable.stamp_empty);

		if (stamps > 0) {
			((ImageView) findViewById(R.id.stamp01b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 1) {
			((ImageView) findViewById(R.id.stamp02b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 2) {
			((ImageView) findViewById(R.id.stamp03b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 3) {
			((ImageView) findViewById(R.id.stamp04b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 4) {
			((ImageView) findViewById(R.id.stamp05b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 5) {
			((ImageView) findViewById(R.id.stamp06b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 6) {
			((ImageView) findViewById(R.id.stamp07b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 7) {
			((ImageView) findViewById(R.id.stamp08b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 8) {
			((ImageView) findViewById(R.id.stamp09b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 9) {
			((ImageView) findViewById(R.id.stamp10b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 10) {
			((ImageView) findViewById(R.id.stamp11b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 11) {
			((ImageView) findViewById(R.id.stamp12b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 12) {
			((ImageView) findViewById(R.id.stamp13b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 13) {
			((ImageView) findViewById(R.id.stamp14b))
					.setImageResource(R.drawable.stamp);
		}
		if (stamps > 14) {
			((ImageView) findViewById(R.id.stamp15b))
					.setImageResource(R.drawable.stamp);
		}

		if (totalstamps < 2) {
			findViewById(R.id.stamp03b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 3) {
			findViewById(R.id.stamp04b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 4) {
			findViewById(R.id.stamp05b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 5) {
			findViewById(R.id.stamp06b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 6) {
			findViewById(R.id.stamp07b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 7) {
			findViewById(R.id.stamp08b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 8) {
			findViewById(R.id.stamp09b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 9) {
			findViewById(R.id.stamp10b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 10) {
			findViewById(R.id.stamp11b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 11) {
			findViewById(R.id.stamp12b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 12) {
			findViewById(R.id.stamp13b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 13) {
			findViewById(R.id.stamp14b).setVisibility(View.INVISIBLE);
		}
		if (totalstamps < 14) {
			findViewById(R.id.stamp15b).setVisibility(View.INVISIBLE);
		}

		if (totalstamps == 1) {
			((ImageView) findViewById(R.id.stamp02b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 2) {
			((ImageView) findViewById(R.id.stamp03b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 3) {
			((ImageView) findViewById(R.id.stamp04b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 4) {
			((ImageView) findViewById(R.id.stamp05b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 5) {
			((ImageView) findViewById(R.id.stamp06b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 6) {
			((ImageView) findViewById(R.id.stamp07b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 7) {
			((ImageView) findViewById(R.id.stamp08b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 8) {
			((ImageView) findViewById(R.id.stamp09b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 9) {
			((ImageView) findViewById(R.id.stamp10b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 10) {
			((ImageView) findViewById(R.id.stamp11b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 11) {
			((ImageView) findViewById(R.id.stamp12b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 12) {
			((ImageView) findViewById(R.id.stamp13b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 13) {
			((ImageView) findViewById(R.id.stamp14b))
					.setImageResource(R.drawable.stamp_trophy);
		}
		if (totalstamps == 14) {
			((ImageView) findViewById(R.id.stamp15b))
					.setImageResource(R.drawable.stamp_trophy);
		}
	}

	/**
	 * Starts one parent width to the right and slides to rest in 100 ms, speeding up as it goes.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(100);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides from rest to one parent width to the left in 100 ms; it pairs with
	 * inFromRightAnimation.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(100);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Mirror of inFromRightAnimation: enters from one parent width to the left.
	 */
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(100);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Mirror of outToLeftAnimation: leaves toward the right; it pairs with inFromLeftAnimation.
	 */
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(100);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * The animations are set before the flip because ViewFlipper applies the ones current at the
	 * moment it switches. Forward motion here uses showPrevious.
	 */
	public void nextBonus() {
		flipper = (ViewFlipper) findViewById(R.id.bonusflipper);
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());

		flipper.showPrevious();
	}

	/**
	 * Left-to-right animations, then showNext, the reverse pairing of nextBonus.
	 */
	public void prevBonus() {
		flipper = (ViewFlipper) findViewById(R.id.bonusflipper);
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());

		flipper.showNext();
	}

	public void gotoNextBtn(View V) {
		doNextBtn();
	}

	/**
	 * Tapped on the plain panel. It advances the index, fills the b-suffixed panel through
	 * updatePong, then flips, so the incoming panel already shows the new bonus. With 3 bonuses at
	 * index 2, 3 < 3 fails and nothing happens.
	 */
	public void doNextBtn() {
		if (myCurrentBonus + 1 < myTotalBonus) {
			myCurrentBonus++;
			updatePong();
			nextBonus();
		}
	}

	public void gotoPreviousBtn(View V) {
		doPreviousBtn();
	}

	/**
	 * Same as doNextBtn going backward; at index 0 the tap is ignored.
	 */
	public void doPreviousBtn() {
		if (myCurrentBonus > 0) {
			myCurrentBonus--;
			updatePong();
			prevBonus();
		}
	}

	public void gotoNextBtnb(View V) {
		doNextBtnB();
	}

	/**
	 * Tapped on the b panel. It fills the plain-id panel through updatePing before flipping back
	 * to it.
	 */
	public void doNextBtnB() {
		if (myCurrentBonus + 1 < myTotalBonus) {
			myCurrentBonus++;
			updatePing();
			nextBonus();
		}
	}

	public void gotoPreviousBtnb(View V) {
		doPreviousBtnB();
	}

	/**
	 * Backward counterpart of doNextBtnB, stopping at index 0.
	 */
	public void doPreviousBtnB() {
		if (myCurrentBonus > 0) {
			myCurrentBonus--;
			updatePing();
			prevBonus();
		}
	}

	/**
	 * Fills the plain-id panel with the bonus at myCurrentBonus. It also copies couponNr,
	 * ts_expires, totalStamps and bonusInfo from that bonus, then sets claimed and the button
	 * states. A running coupon (expires > 0) gets labels and a countdown; any other bonus is drawn
	 * as a stamp card with its venue address.
	 */
	public void updatePing() {
		Log.v("updatePing", "current:" + myCurrentBonus + " total:"
				+ activePoteoBonuses.size());
		// An index past the end, which can happen after updateBonuses shrinks the list without
		// resetting the index, falls back to the first bonus.
		if (myCurrentBonus >= activePoteoBonuses.size()) {
			Log.v("updatePing", "Correcting!");
			myCurrentBonus = 0;
			UserData.showTabHost();
			if (activePoteoBonuses.size() == 0) {
				Log.v("updatePing", "no more to show");
			}
		}

		PoteoBonus bon = activePoteoBonuses.get(myCurrentBonus);
		int stamps = bon.getCurrent();
		totalStamps = bon.getTotal();
		int expires = 0;
		String info = bon.getText();
		bonusInfo = info;
		expires = bon.getExpiresUnix();
		ts_expires = expires;
		bon.getCouponTimer();
		couponNr = bon.getId();

		tv1 = (TextView) findViewById(R.id.bonus_description);
		setBonusText(tv1, info, 24, 400);

		tv1 = (TextView) findViewById(R.id.venue_title);
		setVenueTitle(tv1, PoteoListActivity.getVenueName(bon.getVenueId1()),
				32, 500);

		Log.v("Bonuslist", "expires:" + expires);
		// For a running coupon the address lines are replaced by labels and the live countdown.
		// The close button appears only where the current layout contains one.
		if (expires > 0) {
			if (findViewById(R.id.imageCloseBtn) != null) {
				findViewById(R.id.imageCloseBtn).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.claimBtnImage).setVisibility(View.GONE);

			tv1 = (TextView) findViewById(R.id.venue_name_42);
			tv1.setText(getString(R.string.ClaimView_coupon_lbl_show_to_empl));
			tv1 = (TextView) findViewById(R.id.venue_adr1);
			tv1.setText(getString(R.string.ClaimView_coupon_lbl_expires));
			tv1 = (TextView) findViewById(R.id.venue_adr2);
			tv1.setText(Html.fromHtml("<H1>" + remainingBonusTime2() + "</H1>"));
			if (mHandler != null) { // null in onCreate: onResume starts the countdown
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(mClaimCountDown, 100);
			}
		} else {
			if (findViewById(R.id.imageCloseBtn) != null) {
				findViewById(R.id.imageCloseBtn).setVisibility(View.GONE);
			}
			findViewById(R.id.claimBtnImage).setVisibility(View.VISIBLE);

			tv1 = (TextView) findViewById(R.id.venue_name_42);
			setVenueTitle(tv1, PoteoListActivity.getVenueNameForStampcard(bon
					.getVenueId1()), 32, 400);

			tv1 = (TextView) findViewById(R.id.venue_adr1);
			String myStr = PoteoListActivity.getVenueAdr1(bon.getVenueId1());
			// A first address line of "chain" is replaced by the localized chain text.
			if (myStr.equals("chain")) {
				myStr = getString(R.string.ClaimView_chain_addr_text);
			}
			tv1.setText(myStr);

			tv1 = (TextView) findViewById(R.id.venue_adr2);
			tv1.setText(PoteoListActivity.getVenueAdr2(bon.getVenueId1()));
		}
		markStamps(stamps, totalStamps);

		claimed = 0; // the shown card's own state, not the last running coupon's
		// Claim button states: a running coupon gets the enlarge image and claimed = 1; a card not
		// yet full, such as 4 of 5, hides the button; a full card, such as 5 of 5, shows the claim
		// image. This overrides the GONE set above for a running coupon.
		if (expires > 0) {
			findViewById(R.id.claimBtnImage).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.claimBtnImage))
					.setImageResource(R.drawable.btn_enlarge);
			claimed = 1;
		} else if (stamps < totalStamps) {
			findViewById(R.id.claimBtnImage).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.claimBtnImage).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.claimBtnImage))
					.setImageResource(R.drawable.btn_claim);
		}

		// The back button is hidden on the first bonus and the next button on the last, so a
		// single bonus hides both.
		if (myCurrentBonus == 0) {
			findViewById(R.id.previousBtn).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.previousBtn).setVisibility(View.VISIBLE);
		}

		if (myCurrentBonus == activePoteoBonuses.size() - 1) {
			findViewById(R.id.nextBtn).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.nextBtn).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same as updatePing, but for the b-suffixed panel drawn by markStampsPong. It sets both back
	 * buttons but only the b next button.
	 */
	public void updatePong() {
		Log.v("updatePong", "current:" + myCurrentBonus + " total:"
				+ activePoteoBonuses.size());
		if (myCurrentBonus >= activePoteoBonuses.size()) {
			Log.v("updatePong", "Correcting!");
			myCurrentBonus = 0;
			UserData.showTabHost();
			if (activePoteoBonuses.size() == 0) {
				Log.v("updatePong", "no more to show");
			}
		}

		PoteoBonus bon = activePoteoBonuses.get(myCurrentBonus);
		int stamps = bon.getCurrent();
		totalStamps = bon.getTotal();
		int expires = 0;
		String info = bon.getText();
		bonusInfo = info;
		expires = bon.getExpiresUnix();
		ts_expires = expires;
		bon.getCouponTimer();
		couponNr = bon.getId();

		tv1 = (TextView) findViewById(R.id.bonus_descriptionb);
		setBonusText(tv1, info, 24, 400);

		tv1 = (TextView) findViewById(R.id.venue_titleb);
		setVenueTitle(tv1, PoteoListActivity.getVenueName(bon.getVenueId1()),
				32, 400);

		Log.v("Bonuslist", "expires:" + expires);
		if (expires > 0) {
			if (findViewById(R.id.imageCloseBtn) != null) {
				findViewById(R.id.imageCloseBtn).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.claimBtnImageb).setVisibility(View.GONE);

			tv1 = (TextView) findViewById(R.id.venue_name_42b);
			tv1.setText(getString(R.string.ClaimView_coupon_lbl_show_to_empl));
			tv1 = (TextView) findViewById(R.id.venue_adr1b);
			tv1.setText(getString(R.string.ClaimView_coupon_lbl_expires));
			tv1 = (TextView) findViewById(R.id.venue_adr2b);
			tv1.setText(Html.fromHtml("<H1>" + remainingBonusTime2() + "</H1>"));
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mClaimCountDown, 100);
		} else {
			if (findViewById(R.id.imageCloseBtn) != null) {
				findViewById(R.id.imageCloseBtn).setVisibility(View.GONE);
			}
			findViewById(R.id.claimBtnImageb).setVisibility(View.VISIBLE);

			tv1 = (TextView) findViewById(R.id.venue_name_42b);
			setVenueTitle(tv1, PoteoListActivity.getVenueNameForStampcard(bon
					.getVenueId1()), 32, 400);

			tv1 = (TextView) findViewById(R.id.venue_adr1b);
			String myStr = PoteoListActivity.getVenueAdr1(bon.getVenueId1());
			if (myStr.equals("chain")) {
				myStr = getString(R.string.ClaimView_chain_addr_text);
			}
			tv1.setText(myStr);

			tv1 = (TextView) findViewById(R.id.venue_adr2b);
			tv1.setText(PoteoListActivity.getVenueAdr2(bon.getVenueId1()));
		}
		markStampsPong(stamps, totalStamps);

		claimed = 0; // the shown card's own state, not the last running coupon's
		if (expires > 0) {
			findViewById(R.id.claimBtnImageb).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.claimBtnImageb))
					.setImageResource(R.drawable.btn_enlarge);
			claimed = 1;
		} else if (stamps < totalStamps) {
			findViewById(R.id.claimBtnImageb).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.claimBtnImageb).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.claimBtnImageb))
					.setImageResource(R.drawable.btn_claim);
		}

		if (myCurrentBonus == 0) {
			findViewById(R.id.previousBtn).setVisibility(View.INVISIBLE);
			findViewById(R.id.previousBtnb).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.previousBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.previousBtnb).setVisibility(View.VISIBLE);
		}

		if (myCurrentBonus == 0) {
			findViewById(R.id.previousBtnb).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.previousBtnb).setVisibility(View.VISIBLE);
		}

		if (myCurrentBonus == activePoteoBonuses.size() - 1) {
			findViewById(R.id.nextBtnb).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.nextBtnb).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Button handler that rebuilds the bonus list on demand, without resetting the layout first.
	 */
	public void gotoRecheckBonuses(View v) {
		updateBonuses();
	}

	/**
	 * Registers this activity as the touch listener of relativeLayout42 if the current layout
	 * contains that view; otherwise it only logs.
	 */
	public void enableSwipe() {
		RelativeLayout layMain = (RelativeLayout) findViewById(R.id.relativeLayout42);
		if (layMain != null) {
			Log.v("enableSwipe", "enabled!");
			layMain.setOnTouchListener((View.OnTouchListener) this);
		} else {
			Log.v("enableSwipe", "not enabled!");
		}
	}

	/**
	 * Removes any pending tick first, so a countdown for a coupon that is no longer shown cannot
	 * fire. In config "0" it rebuilds activePoteoBonuses and shows the bonus at myCurrentBonus; in
	 * other configs it requests the list from the server.
	 */
	public void updateBonuses() {
		if (mHandler != null) {
			try {
				// Removal runs inside a try, so a failure here is only logged and the rebuild
				// still goes ahead.
				mHandler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				Log.e("updateBonus", "Exception caught!");
			}
		}

		Log.v("updateBonuses", "entry");
		if (getString(R.string.zalnovel_config).equals("0")) {
			// The static list is cleared and refilled on every call, so entries never duplicate
			// across calls.
			activePoteoBonuses.clear();
			for (int i = 0; i < PoteoActivity.poteoBonuses.size(); i++) {
				int myExpire = PoteoActivity.poteoBonuses.get(i)
						.getExpiresUnix();
				if (myExpire > 0)
				{
					// ts_expires is set to each bonus in turn only so remainingBonusTime2 can
					// compute its ts_diff. updatePing later sets it to the bonus actually shown.
					ts_expires = myExpire;
					remainingBonusTime2(); // get ts_diff updated
					// Example: expiry 1000 with a corrected local time of 990 leaves 10 seconds,
					// and the bonus is kept. At 999 it leaves 1, and a gap above 10000 also
					// triggers. Both reset the shared bonus's expiry and stamp count to 0.
					if (ts_diff <= 1 || ts_diff > 10000) { // expired or out of range
						myExpire = 0;
						PoteoActivity.poteoBonuses.get(i).setExpiresUnix(0);
						PoteoActivity.poteoBonuses.get(i).setCurrent(0);
						Log.v("updateBonuses", "bonus:" + i + " newCurrent:"
								+ PoteoActivity.poteoBonuses.get(i).getCurrent());
					}
				}
				// Only cards with at least one stamp, or a still-running coupon, are listed; a
				// reset coupon from above therefore drops out.
				if (PoteoActivity.poteoBonuses.get(i).getCurrent() > 0
						|| myExpire > 0) {
					activePoteoBonuses.add(PoteoActivity.poteoBonuses.get(i));
				}
			}
			myTotalBonus = activePoteoBonuses.size();

			// ani_bonus_safe has to be installed before updatePing, which looks up the views of
			// that layout.
			if (myTotalBonus > 0) {
				setContentView(R.layout.ani_bonus_safe);
				updatePing();
			} else {
				setContentView(R.layout.nobonuses);
				tv1 = (TextView) findViewById(R.id.claim_search_text);
				tv1.setText(getString(R.string.ClaimView_msg_no_coupons));
			}
		} else {
			// Server path: nothing changes until DownloadWebPageTask completes. With no
			// connection, the empty layout from reloadBonuses stays on screen.
			if (PoteoActivity.checkNetworkConnection(this)) {
				DownloadWebPageTask downloadWebPageTask = new DownloadWebPageTask();
				downloadWebPageTask.execute(UserData.server + "index.php");
			}
		}
	}

	/**
	 * Confirmation dialog: the positive button sends the claim through claimReq, and the negative
	 * button or a touch outside closes it without claiming.
	 */
	public void myAlert(String myText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(myText)
				.setCancelable(true)
				.setPositiveButton(
						getString(R.string.ClaimView_popup_claim_btn_claim),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								claimReq();
							}
						})
				.setNegativeButton(
						getString(R.string.ClaimView_popup_claim_btn_unclaim),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Error dialog with a single closing button; a touch outside also dismisses it.
	 */
	public void myAlertError(String myText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(myText)
				.setCancelable(true)
				.setNegativeButton("Luk",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Like DownloadWebPageTask, but it also sends a User-Agent and the cookie header from
	 * UserData.getHttpHeader. Its result goes to claimResponseHandler.
	 */
	private class DownloadClaimTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			myRespStr = "";

			for (String url : urls) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					httpclient.getCredentialsProvider()
							.setCredentials(
									new AuthScope(null, 80),
									new UsernamePasswordCredentials(
											UserData.getEmail(),
											UserData.getPassword())); // Authentication

					HttpGet httpget = new HttpGet(url);
					httpget.setHeader("User-Agent", "Poteo for Android");
					httpget.addHeader("Cookie", UserData.getHttpHeader());

					HttpResponse response2 = httpclient.execute(httpget);

					HttpEntity httpEntity = response2.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						myRespStr += line;
					}
					reader.close();
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

			}
			return myRespStr;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			claimResponseHandler(result);
		}

	}

	/**
	 * Parses the claim reply. A positive "error" value maps codes 1-5 to localized messages, where
	 * 2 and 5 share one, and any other code shows the server's "return" text. Otherwise it opens
	 * claim_active with the returned bonus and starts its countdown. Any exception, such as a
	 * missing "bonus" or "text", ends in the invalid-JSON alert, possibly after the layout has
	 * already switched.
	 */
	public int claimResponseHandler(String myResponse) {
		int myReturn = 0;
		String respStr = "";
		JSONObject jObject, bonus;
		JSONArray venues;
		try {
			jObject = new JSONObject(myResponse);
			// optInt yields 0 when "error" is absent, so a reply without that key takes the
			// success branch.
			int result = jObject.optInt("error");
			if (result > 0) {
				if (result == 1) {
					myAlertError(getString(R.string.CheckIn_error_distance_too_far_from_venue));
				} else if (result == 2) {
					myAlertError(getString(
							R.string.CheckIn_error_venue_not_found,
							getString(R.string.app_name)));
				} else if (result == 3) {
					myAlertError(getString(R.string.CheckIn_error_barcode_already_scanned));
				} else if (result == 4) {
					myAlertError(getString(R.string.CheckIn_error_venue_deactivated));
				} else if (result == 5) {
					myAlertError(getString(
							R.string.CheckIn_error_venue_not_found,
							getString(R.string.app_name)));
				} else {
					myAlertError(jObject.optString("return"));
				}
			} else {
				// The layout is switched before the bonus fields are read, so every lookup below
				// targets claim_active's views.
				setContentView(R.layout.claim_active);
				UserData.hideTabHost();

				bonus = jObject.optJSONObject("bonus");
				venues = bonus.optJSONArray("venues");
				String info = bonus.getString("text");
				bonusInfo = info;
				int stamps = bonus.optInt("current");
				totalStamps = bonus.optInt("total");
				int expires = bonus.optInt("expiresUnix");

				if (getString(R.string.zalnovel_config).equals("0")) {
					Log.v("claimhandler",
							"ServerCurrent:" + stamps + " PA:"
									+ activePoteoBonuses.get(myCurrentBonus).getCurrent());
					// In config "0" the new expiry is written onto the listed bonus, the same
					// object as in PoteoActivity.poteoBonuses. The next updateBonuses therefore
					// keeps it as a running coupon.
					activePoteoBonuses.get(myCurrentBonus).setExpiresUnix(expires);
				}

				bonus.optInt("couponTimer");
				ts_expires = expires;
				tv1 = (TextView) findViewById(R.id.venue_title);
				// The venue id is the first entry of "venues", parsed from a string. An empty
				// array or a non-numeric id throws into the catch.
				setVenueTitle(tv1, PoteoListActivity.getVenueName(Integer
						.valueOf(venues.getString(0))), 32, 400);
				if (getString(R.string.zalnovel_config).equals("1")) {
					tv1.setVisibility(View.INVISIBLE);
				} else {
					tv1.setVisibility(View.VISIBLE);
				}
				venueName = PoteoListActivity.getVenueName(Integer
						.valueOf(venues.getString(0)));

				tv1 = (TextView) findViewById(R.id.bonus_description);
				setBonusText(tv1, info, 24, 400);

				tv1 = (TextView) findViewById(R.id.venue_name_42);
				tv1.setText(getString(R.string.ClaimView_coupon_lbl_show_to_empl));
				tv1 = (TextView) findViewById(R.id.venue_adr1);
				tv1.setText(getString(R.string.ClaimView_coupon_lbl_expires));
				tv1 = (TextView) findViewById(R.id.venue_adr2);
				tv1.setText(Html.fromHtml("<H1>" + remainingBonusTime2()
						+ "</H1>"));

				markStamps(stamps, totalStamps);

				// If mHandler was cleared before the reply arrived, a new handler is made so the
				// countdown still starts.
				if (mHandler != null) {
					mHandler.removeCallbacksAndMessages(null);
					mHandler.postDelayed(mClaimCountDown, 100);
				} else {
					Log.e("mHandler was null", "when it shouldn't be");
					mHandler = new Handler();
					mHandler.postDelayed(mClaimCountDown, 100);
				}

				Log.v("Claim", "all JSON decoded");
			}
		} catch (Exception e) {
			Log.v("Claim", "JSON CRASHED");
			e.printStackTrace();
			myAlertError(getString(R.string.ErrorMessages_msg_invalid_json));
		}

		if (respStr.length() > 0) {
			myReturn = 1;
		}
		return myReturn;
	}

	public void updateTimeText() {
	}

	/**
	 * Chooses a text size so the text, measured on one line at max_size, would span 1.2 times the
	 * screen width. The result is lowered by one, rounded, capped at max_size and floored at 8,
	 * with an end ellipsis at the floor. wanted_size is only logged. The return value is the
	 * text's width in pixels at max_size.
	 */
	private float setBonusText(TextView mTv, String text, float max_size,
			int wanted_size) {
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int wanted_width = (int) (getBaseContext().getResources()
				.getDisplayMetrics().widthPixels * 1.2F);
		Log.v("setVenueTitle", "width=" + Integer.toString(wanted_width));

		Paint p = new Paint();
		p.setTextSize(max_size * scale);

		Log.v("setVenueTitle", "wanted:" + wanted_size);

		// The text is measured at max_size * density pixels against a pixel target, so the ratio
		// times max_size is a size in the same unit as max_size; setTextSize(float) takes sp.
		// Example: a 480 px screen with density 1.5 and max 24 gives a 576 px target. Text
		// measuring 720 px gives 576 / 720 * 24 = 19.2, and 18.2 rounds to 18.
		float newTextSize = (wanted_width / p.measureText(text)) * max_size;
		Log.v("setVenueTitle", "scale:" + scale + " paint:"
				+ p.measureText(text) + " result:" + newTextSize);
		// Empty text measures 0, which makes the ratio infinite; Math.round turns that into
		// Integer.MAX_VALUE, and the cap below yields max_size.
		newTextSize = Math.round(newTextSize - 1);
		if (newTextSize > max_size) {
			newTextSize = max_size;
		}

		// At the 8 floor the text may no longer fit, so the end ellipsis is set; above the floor
		// the ellipsize setting is left as it was.
		if (newTextSize < 8) {
			newTextSize = 8;
			mTv.setEllipsize(TextUtils.TruncateAt.END);
		}

		Log.v("setVenueTitle", "resized to:" + newTextSize);
		mTv.setText(text);
		mTv.setTextSize(newTextSize);
		return p.measureText(text);
	}

	/**
	 * Same sizing as setBonusText, but with a target of 0.6 times the screen width; a 480 px
	 * screen gives 288 px.
	 */
	private float setVenueTitle(TextView mTv, String text, float max_size,
			int wanted_size) {
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		int wanted_width = (int) (getBaseContext().getResources()
				.getDisplayMetrics().widthPixels * 0.6F);
		Log.v("setVenueTitle", "width=" + Integer.toString(wanted_width));

		Paint p = new Paint();
		p.setTextSize(max_size * scale);

		Log.v("setVenueTitle", "wanted:" + wanted_size);

		float newTextSize = (wanted_width / p.measureText(text)) * max_size;
		Log.v("setVenueTitle", "scale:" + scale + " paint:"
				+ p.measureText(text) + " result:" + newTextSize);
		newTextSize = Math.round(newTextSize - 1);
		if (newTextSize > max_size) {
			newTextSize = max_size;
		}

		if (newTextSize < 8) {
			newTextSize = 8;
			mTv.setEllipsize(TextUtils.TruncateAt.END);
		}

		Log.v("setVenueTitle", "resized to:" + newTextSize);
		mTv.setText(text);
		mTv.setTextSize(newTextSize);

		return p.measureText(text);
	}

	/**
	 * Parses the server bonus list. It first passes the user's "timestamp" to
	 * PoteoActivity.setUserDataTimeDiff. Then, for each bonus with a total of at most 999 (every
	 * bonus in config "1"), it inflates a fresh layout and draws the bonus, so the last bonus
	 * drawn stays on screen. It returns 9999999 if none was drawn; otherwise it returns couponNr
	 * as it stood before the last drawn bonus replaced it with its own id.
	 */
	public int bonusListHandler(String myResponse) {
		int myReturn = 9999999;
		JSONObject jObject;
		JSONObject user;
		JSONArray bonuses, venues;
		try {
			jObject = new JSONObject(myResponse);

			user = jObject.getJSONObject("user");
			// The timestamp is handed over before any countdown text below is computed.
			PoteoActivity.setUserDataTimeDiff(user.getString("timestamp"));

			// optJSONArray returns null when "bonuses" is missing; the loop then throws, and the
			// catch leaves the sentinel in place.
			bonuses = jObject.optJSONArray("bonuses");

			for (int i = 0; i < bonuses.length(); i++) {
				JSONObject myBonus = bonuses.getJSONObject(i);
				venues = myBonus.getJSONArray("venues");

				int id = myBonus.optInt("id");

				int stamps = myBonus.optInt("current");
				totalStamps = myBonus.optInt("total");
				int expires = 0;

				String info = myBonus.optString("text");
				bonusInfo = info;
				expires = myBonus.optInt("expiresUnix");
				myBonus.optInt("couponTimer");

				// This test decides which bonuses are drawn; each one drawn re-runs setContentView
				// and replaces the previous one's views.
				if (999 >= totalStamps
						|| getString(R.string.zalnovel_config).equals("1")) {
					// Every bonus drawn moves the return value away from the sentinel, which is
					// how onPostExecute tells that something is on screen.
					myReturn = couponNr;
					couponNr = id;
					if (getString(R.string.zalnovel_config).equals("0")) {
						setContentView(R.layout.ani_bonus_safe);
					} else {
						setContentView(R.layout.poteo_claim);
					}

					tv1 = (TextView) findViewById(R.id.bonus_description);
					setBonusText(tv1, info, 24, 400);

					tv1 = (TextView) findViewById(R.id.venue_title);
					if (getString(R.string.zalnovel_config).equals("1")) {
						tv1.setVisibility(View.INVISIBLE);
					} else {
						tv1.setVisibility(View.VISIBLE);
					}
					setVenueTitle(tv1,
							PoteoListActivity.getVenueName(Integer
									.valueOf(venues.getString(0))),
							32, 500);

					Log.v("Bonuslist", "expires:" + expires);
					// A running coupon hides the claim button and shows labels and a countdown in
					// place of the venue address.
					if (expires > 0) {
						findViewById(R.id.claimBtnImage).setVisibility(
								View.GONE);
						tv1 = (TextView) findViewById(R.id.venue_name_42);
						tv1.setText(getString(R.string.ClaimView_coupon_lbl_show_to_empl));
						tv1 = (TextView) findViewById(R.id.venue_adr1);
						tv1.setText(getString(R.string.ClaimView_coupon_lbl_expires));
						tv1 = (TextView) findViewById(R.id.venue_adr2);
						ts_expires = expires;
						tv1.setText(Html.fromHtml("<H1>"
								+ remainingBonusTime2() + "</H1>"));
						// Pending ticks are removed before posting, so several drawn coupons do
						// not start parallel countdowns.
						mHandler.removeCallbacksAndMessages(null);
						mHandler.postDelayed(mClaimCountDown, 100);
					} else {
						findViewById(R.id.claimBtnImage).setVisibility(
								View.VISIBLE);

						tv1 = (TextView) findViewById(R.id.venue_name_42);
						setVenueTitle(tv1, PoteoListActivity
								.getVenueNameForStampcard(Integer
										.valueOf(venues.getString(0))),
								32, 500);
						tv1 = (TextView) findViewById(R.id.venue_adr1);
						String myStr = PoteoListActivity.getVenueAdr1(Integer
								.valueOf(venues.getString(0)));
						if (myStr.equals("chain")) {
							myStr = getString(R.string.ClaimView_chain_addr_text);
						}
						tv1.setText(myStr);

						tv1 = (TextView) findViewById(R.id.venue_adr2);
						tv1.setText(PoteoListActivity.getVenueAdr2(Integer
								.valueOf(venues.getString(0))));
					}
					markStamps(stamps, totalStamps);

					// A card that is not full hides the claim button. A full card shows enlarge
					// for a running coupon, which also sets claimed so the button enlarges it;
					// otherwise it shows claim.
					if (stamps < totalStamps) {
						findViewById(R.id.claimBtnImage).setVisibility(
								View.INVISIBLE);
					} else {
						findViewById(R.id.claimBtnImage).setVisibility(
								View.VISIBLE);
						if (expires > 0) {
							((ImageView) findViewById(R.id.claimBtnImage))
									.setImageResource(R.drawable.btn_enlarge);
							ts_expires = expires;
							claimed = 1;
						} else {
							((ImageView) findViewById(R.id.claimBtnImage))
									.setImageResource(R.drawable.btn_claim);
						}
					}
					Log.v("Claim", "all JSON decoded");
				}
			}

		} catch (Exception e) {
			// Any parse failure, such as a missing "user" object or a non-numeric venue id, is
			// only logged. The return value reflects the bonuses drawn before the failure.
			e.printStackTrace();
		}

		return myReturn;
	}
}
