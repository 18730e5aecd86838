package com.zalnovel.poteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in screen: it reads a code from an NFC tag or from a QR scan and posts it to the server.
 */
public class ScanQRActivity extends Activity {
	NfcAdapter mNfcAdapter;
    EditText edit_text_pointer;
    private ProgressDialog m_ProgressDialog = null;
    public String respStr="";
    String hours;
	String venue_name,venue_address,venue_info;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.qrscanner);
	    try {
	        // This lookup throws ClassNotFoundException where the NFC classes are absent, so the
	        // catch blocks handle that case.
	        Class.forName("android.nfc.NfcAdapter");
	        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	        if (mNfcAdapter==null) Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG).show();
	      } catch (ClassNotFoundException e) {
	    	  Log.v("NFC", "is not available");
	      }
	}
	
	public void onResume() {
		super.onResume();
		Log.v("QR Scan", "onResume:"+UserData.myScanState);
		// The layout is set again on every resume, so views made in an earlier pass are replaced.
		setContentView(R.layout.qrscanner);
		boolean hasNFCin = true; 
		
	      // Check to see that the Activity started due to an Android Beam
	    try {
	        Class.forName("android.nfc.NfcAdapter");
	        if (NfcAdapter.getDefaultAdapter(this)==null) {
	    		// With no adapter the QR scanner opens by itself, but only when myScanState is 0;
	    		// ScanQR sets it to 1, which stops it opening again on the next resume.
	    		if (UserData.myScanState==0) ScanQR();
	        }
	    	hasNFCin=true;
	      } catch (ClassNotFoundException e) {
	        // No NFC
	    	hasNFCin=false;
	    	Log.v("NFC", "is not available");
    		if (UserData.myScanState==0) ScanQR();
	      }
	    
	    // Tag handling runs only when NFC exists and the Activity started from an NDEF intent; if
	    // not, the QR path is tried.
	    if ((hasNFCin) && (NfcAdapter.getDefaultAdapter(this)!=null)) {
		      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
		            Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(
		                    NfcAdapter.EXTRA_NDEF_MESSAGES);
		            if (rawMsgs!=null) {

		                NdefMessage[] msgs;

		                    msgs = new NdefMessage[rawMsgs.length];
		                    for (int i=0; i<rawMsgs.length; i++) {
		                        msgs[i] = (NdefMessage) rawMsgs[i];
		                        Log.v("onResume", "NFC rawMsg["+i+"] = "+msgs[i]);
		                    }
		                    //Here we handle the first NdefMessage!
		            		NdefRecord rec = msgs[0].getRecords()[0];
		            		// check if it has proper tnf
		            		if(rec.getTnf() == NdefRecord.TNF_WELL_KNOWN)
		            		{
		            			byte[] myBytes = rec.getPayload();
		            			// Decoded with the platform default charset.
		            			String myMsgStr = new String(myBytes);
		            			// Keep only the part after the '?'
		            		    String myDelimiter = "?";
		            		    int delimIdx = myMsgStr.indexOf(myDelimiter);
		            		    // If there is no '?', indexOf gives -1 and the whole string is
		            		    // kept; "x?scan=42" gives "scan=42".
		            		    String message = myMsgStr.substring(delimIdx + 1, myMsgStr.length());
		            		    
		            		    Log.v("NFC scan", "?scan="+message);
		            		    
		            		    UserData.setLastScanned(message);
		        		        boolean isConnected = PoteoActivity.checkNetworkConnection(this);

		        		        // With no network the scan stays stored but no request is sent.
		        		        if(!isConnected) return;
		            		 
		        		        // The tag is used once: a later resume does not send it again
		        		        setIntent(new Intent());
		        		        sendScanReq();		            			
		            		}
		            	// Returns after any tag payload, even one without a well-known TNF, so the
		            	// QR scanner does not open as well.
		            	return;
		            }
		      }
	    	else {
	    		if (UserData.myScanState==0) ScanQR();
	    	}
	    }
    }
    
    
    public void gotoScanQR(View vScan) {
    	ScanQR();
    }

    
    public void sendScanReq() {
    	//cleanup
    	System.gc();
    	
    	Log.v("sendScan", "id="+UserData.getLastScanned());
    	 // Do something in the background:
		m_ProgressDialog=ProgressDialog.show(
				this,
				getString(R.string.CheckIn_msg_confirm_scan),
				getString(R.string.MainUI_msg_loading_data), true);
		
		//get check-in info from the server
		DownloadClaimTask downloadTask=new DownloadClaimTask();
    	// The argument is not used; the task reads the scan from UserData.
    	downloadTask.execute("");
    }


	void examineJSONString() {
		try {

			JSONObject jObject = new JSONObject(respStr);
			int result = jObject.optInt("error");
			// Codes 1 to 5 map to local messages; any other code above 0 shows the server text in
			// "return".
			if(result>0){
				// results depends on errors
				if(result==1)myAlert(getString(R.string.scan_error_1));
				else if(result==2)myAlert(getString(R.string.scan_error_2,getString(R.string.app_name)));
				else if(result==3)myAlert(getString(R.string.scan_error_3,getString(R.string.app_name)));
				else if(result==4)myAlert(getString(R.string.scan_error_4));
				else if(result==5)myAlert(getString(R.string.scan_error_5,getString(R.string.app_name)));
				else myAlert(jObject.optString("return")); //Server return
			}
			else {
				//OK - now we bring the user to the venue
				//Call for update of venue
				PoteoListActivity.updateVenue(respStr);
			
					
				JSONObject venueObject = jObject.getJSONObject("venue");
				// Result unused; this throws if "venue" has no int id, and the catch below then shows
				// an alert.
				venueObject.getInt("id");
			
				JSONObject bonusObject = jObject.getJSONObject("bonus");
				// current and total arrive as strings; a value that is not a number goes to the
				// catch below, which shows an alert.
				int stamps = Integer.parseInt(bonusObject.getString("current"));
				int totalstamps = Integer.parseInt(bonusObject.getString("total"));
				String welcome;
				// The welcome text depends on whether stamps reached the total, for example 10 of
				// 10.
				if(stamps>=totalstamps) welcome=getString(R.string.CheckIn_msg_welcome_bonus_release);
				else welcome=getString(R.string.CheckIn_msg_welcome_no_release);
				
				// Replaces every "%s" with the venue name.
				welcome=welcome.replace("%s", venueObject.getString("name"));
			
			// play the scan sound
			
				MediaPlayer mp =MediaPlayer.create(getBaseContext(), 
	         			R.raw.scan);
			     mp.setOnCompletionListener(PoteoActivity.releasePlayer);
			     mp.start();
			     
				myAlert(welcome);
				
				
				// now we switch to the screen showing the data from this venue.
				//We also need the venue ID
				UserData.setListState(1);
				UserData.setListVenue(venueObject.getInt("id"));
				UserData.setListCaller(0);
				
				// Works only when hosted in a PoteoActivity tab; anything else throws
				// ClassCastException, which the last catch below absorbs.
				PoteoActivity ta = (PoteoActivity) this.getParent();
				TabHost th = ta.getMyTabHost();
				// The tab index depends on the zalnovel_config flag: 1 when it is "1", otherwise
				// 2.
				if(getString(R.string.zalnovel_config).equals("1")) {
					th.setCurrentTab(1);
				} else {
					th.setCurrentTab(2);
				}
			} 
		} catch (JSONException | NumberFormatException e) {
			// An empty (failed request) or unreadable reply
			myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
		} catch (Exception e) {
			// Any UI error is only printed.
			e.printStackTrace();
		}
	}
	
	void examineJSONStringOld() {
    	try {
    		Log.v("SCAN-result", ":"+respStr);
    		JSONObject jObject = new JSONObject(respStr);
            if(jObject.optInt("error")>0) {
				myAlert(jObject.optString("return"));
           	} else {
           		JSONObject venueObject = jObject.getJSONObject("venue");
    			String welcome = "Check-in registreret. Velkommen til " + venueObject.getString("name") + ".";  
    			
    			// Here bonus sits inside venue; examineJSONString reads it at the top level.
    			JSONObject bonusObject = venueObject.getJSONObject("bonus");

    			int stamps = Integer.parseInt(bonusObject.getString("current"));
    			int totalstamps = Integer.parseInt(bonusObject.getString("total"));
    			if(stamps>=totalstamps)
    				welcome = welcome + " Dit bes\u00f8g har udl\u00f8st en bonus.";
    			welcome = welcome + " Hyg dig!";
    			
    			myAlert(welcome);
    			// now we set screen 2 to show the data from this venue.
    			//We also need the venue ID
    			UserData.setListState(1);
    			UserData.setListVenue(venueObject.getInt("id"));
    			UserData.setListCaller(0);
    			//Ask for new Qr scan parameter
    			UserData.myScanState=0;
    			
    			PoteoActivity ta = (PoteoActivity) this.getParent();
    			TabHost th = ta.getMyTabHost();
    			th.setCurrentTab(2);
           	}
		} catch (Exception e) {
			Log.v("SCAN ERROR","json errors");
			e.printStackTrace();
		}
	}

	//AlertBox
	public void myAlert(String myText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(myText)
		       .setCancelable(false)
		       .setPositiveButton(R.string.Buttons_btn_close, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .setNegativeButton(R.string.CheckIn_BTN_SCAN_AGAIN, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	  ScanQR();
		           }
		       });
		
		AlertDialog alert = builder.create();
		// Touching outside closes the dialog even though back-button cancel is off.
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Empty; it does nothing.
	 */
	public void FavoriteSetting() {
	}
	
	public void ScanQR() {
        boolean isConnected = PoteoActivity.checkNetworkConnection(this);

        if(!isConnected) return;
        
    	// Marks the scanner as open so onResume does not start it again while it returns.
    	UserData.myScanState=1;
    	  Intent intent = new Intent(
    	            "com.gilvader.poteo.SCANNER");
    	  	
    	  // Limited to this app's package, so only a scanner inside this app can take the intent.
    	  intent.setPackage(getApplicationContext().getPackageName());
    	  intent.putExtra("SCAN_MODE", "ANY");
    	  
    	  try {
    	    // Request code 0 is what onActivityResult checks.
    	    startActivityForResult(intent, 0);

    	  } catch (android.content.ActivityNotFoundException anfe) {
    		  myAlert("You need to install Zxing Barcode Scanner from Android Market");	    		  
    	  }
	}
	
	  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		  //cleanup
		  System.gc();
		  Log.v("QR return","GC()");
	    if (requestCode == 0) {
	      	if (resultCode == RESULT_OK) {
	    		// Null contents would throw here.
	    		String contents = intent.getStringExtra("SCAN_RESULT");	    
	    		intent.getStringExtra("SCAN_RESULT_FORMAT");

	    		// Keep only the part after the '?'
	    		String myDelimiter = "?";
	    		int delimIdx = contents.indexOf(myDelimiter);
	    		String message = contents.substring(delimIdx + 1, contents.length());
	    		
	    		UserData.setLastScanned(message);
		        boolean isConnected = PoteoActivity.checkNetworkConnection(this);

		        if(!isConnected) return;
	    				    		
	    		sendScanReq();
		    }
		    
	    	if (resultCode == RESULT_CANCELED) {
	    		// A cancelled scan sets state 2, so onResume does not reopen the scanner at once.
	    		UserData.myScanState=2;
	    	}
	    }
	  }
	  
	  private class DownloadClaimTask extends AsyncTask<String, Void, String> {
			protected String doInBackground(String... urls) {
				// respStr is shared with the Activity and is cleared before each request.
				respStr="";
				//Send the scanned code to the server
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// A null host limits the credentials only to port 80.
				httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, 80), 
				          new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));
				HttpPost httppost = new HttpPost(UserData.server+"scan/");
				httppost.setHeader( "User-Agent", getString(R.string.app_name)+" for Android" ); 
				httppost.addHeader("Cookie", UserData.getHttpHeader());
				
				httppost.addHeader("Accept-Language",Locale.getDefault().toString());

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("scan", UserData.getLastScanned()));
            		nameValuePairs.add(new BasicNameValuePair("lat", UserData.getLat()));
            		nameValuePairs.add(new BasicNameValuePair("lng", UserData.getLng()));
                    // Five pairs are added though the list is created with room for 4; the list
                    // grows to fit.
                    nameValuePairs.add(new BasicNameValuePair("accuracy", UserData.getAcc()));
    				nameValuePairs.add(new BasicNameValuePair("bssid", UserData.getBestWifi()));
    				
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					
					InputStream content = response.getEntity().getContent();

	            	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	            	String s = "";
	               
	                while ((s = buffer.readLine()) != null) {
	                	// Lines are joined without their line breaks, which is fine for JSON.
	                	respStr+=s;
	                }
	                buffer.close();
				} catch (ClientProtocolException e) {
	    		} catch (IOException e) {
				}
				// On a network error respStr stays empty or partly filled, and the JSON parse
				// later fails and shows an alert.
				return respStr;
			}

			protected void onPostExecute(String result) {
				
				// Closes the dialog that sendScanReq opened, before the reply is parsed.
				m_ProgressDialog.dismiss();
				
				examineJSONString();
			}
		}	  
}
