/*
 * Scans QR codes from the camera preview with the ZBar scanner and sends the decoded id to the
 * server as a check-in. onCreate opens the camera and attaches a CameraPreview given previewCb and
 * autoFocusCB. A decoded frame stops the preview, stores the text after the first "?" in UserData
 * and starts DownloadClaimTask. The task posts that id with location and Wi-Fi data, keeps the
 * reply in respStr, and examineJSONString turns it into an alert or a switch of the parent tab
 * host to tab 2. The barcodeScanned and previewing flags track whether scanning is paused, and
 * ScanQR or the scan button restarts it.
 */
package com.zalnovel.poteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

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

public class CameraTestActivity extends Activity {
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	String venue_name;
	String venue_address;
	String venue_info;
	String hours;
	ImageScanner scanner;
	EditText edit_text_pointer;

	Button scanButton;
	
	private ProgressDialog m_ProgressDialog = null; 
	public String respStr = "";
	/**
	 * Set once a decoded frame has been handled; the scan button only restarts scanning while this
	 * is true.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Read by doAutoFocus, so the focus loop stops re-arming once the preview is stopped or the
	 * camera is released.
	 */
	private boolean previewing = true;

	static {
		// Runs when the class is initialized, so the native library is loaded before any
		// ImageScanner is created in onCreate.
		System.loadLibrary("iconv");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.zbar_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Density 3 in both directions makes ZBar sample every third line instead of every line.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
		// onResume reads this back; its only case, 1, takes no further action.
		UserData.myScanState = 1;
				
		scanButton = (Button) findViewById(R.id.qrscan_btn);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a scan is still running, taps do nothing; this repeats ScanQR's restart
				// steps without its null check.
				if (barcodeScanned) {
					barcodeScanned = false;
					UserData.myScanState = 1;
			        mCamera.setPreviewCallback(previewCb);
			        mCamera.startPreview();
			        previewing = true;
			        mCamera.autoFocus(autoFocusCB);
				}
			}
		});

	}

	/**
	 * Restarts scanning after a result by re-registering the frame callback that was removed on
	 * decode and restarting the preview and focus loop. The alert's scan-again button calls it.
	 */
	public void ScanQR() {
		// While the screen is paused the camera is released; onResume opens it and scanning starts
		// again there.
		if (mCamera == null) return;
		barcodeScanned = false;
		UserData.myScanState = 1;
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        // Needed to restart the focus loop, because doAutoFocus stopped re-arming while previewing
        // was false.
        mCamera.autoFocus(autoFocusCB);
	}
	
	@Override
	public void onResume() {
    	Log.v("ZBAR","onResume:"+UserData.myScanState);
		super.onResume();
		// Opens the camera that onPause released, with a new preview for it.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			barcodeScanned = false;
			previewing = true;
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			// Drops the old preview that was built around the released camera before adding one
			// for the new instance.
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}
		switch (UserData.myScanState) {
		case 1:
			break;
		}
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera so other apps can use it; mCamera is null until onResume opens it
        // again.
        releaseCamera();              
    }	
	
	public void FavoriteSetting() {
		
	}

	/** 取得Camera instance **/
	public static Camera getCameraInstance() {
		// Camera.open() opens the first back-facing camera; any exception it throws is swallowed
		// and null is returned.
		Camera c = null;
		try {
			c = Camera.open(); // 開起攝像頭
		} catch (Exception e) {

		}
		return c;
	}

	private void releaseCamera() {
        if (mCamera != null) {
        	// The flag is cleared and the pending focus runnable removed before release, so
        	// doAutoFocus does not call into a released camera.
        	previewing = false;
        	autoFocusHandler.removeCallbacks(doAutoFocus);
        	// Detached before release so no frame callback arrives for a released camera.
        	mCamera.setPreviewCallback(null);
            mCamera.release();        
            mCamera = null;
        }
	}
	
	/**
	 * 執行每次Camera預覽時的動作
	 * 
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		// Reads the frame as Y800 grayscale at the preview size; in the default NV21 preview
		// format the first width*height bytes are the luminance plane that Y800 expects.
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height,
					"Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; 0 leaves the preview running and the
			// next frame is tried.
			int result = scanner.scanImage(barcode);
			if (result != 0) {
                // Stopping the preview before the request keeps later frames from sending
                // duplicate check-ins.
                previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				// 把所有的資訊取出薪進來
				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					Log.v("scan", "sym!" + sym.getData());
					barcodeScanned = true;
					String scannedStr = sym.getData();
					// Keeps the text after the first "?", for example "x?abc" gives "abc". Without
					// a "?", indexOf gives -1, the start becomes 0 and the whole string is kept.
					String scannedID = scannedStr.substring(scannedStr.indexOf("?")+1);
					UserData.setLastScanned(scannedID);
					// Only the first decoded symbol of a frame is sent.
					sendScanReq();
					break;
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Re-arms focus 5000 ms after each attempt whether it succeeded or not, forming the
			// loop autoFocusCB, doAutoFocus, autoFocus.
			autoFocusHandler.postDelayed(doAutoFocus, 5000);
		}
	};

	/**
	 * 開始做自動聚焦的功能
	 * 
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	public void sendScanReq() {
		Log.v("sendScan","id="+UserData.getLastScanned());

		// Indeterminate progress dialog shown until onPostExecute dismisses it.
		m_ProgressDialog = ProgressDialog.show(CameraTestActivity.this,
    			getString(R.string.CheckIn_msg_confirm_scan), getString(R.string.MainUI_msg_loading_data), true);
    			
		DownloadClaimTask aTask = new DownloadClaimTask();
		// The argument is never read by doInBackground.
		aTask.execute("");

	}

	void examineJSONString(){
		try{
			JSONObject jObject = new JSONObject(respStr);
			// optInt yields 0 when "error" is absent, so a reply without it is handled as a
			// success.
			int err = jObject.optInt("error");
			if (err > 0) {
				// Codes 1 to 5 map to fixed messages, with 2, 3 and 5 formatted with the app name;
				// any other positive code shows the server's "return" text.
				if (err==1) {
					myAlert(getString(R.string.scan_error_1));
				} else if (err==2) {
					myAlert(getString(R.string.scan_error_2, getString(R.string.app_name)));
				} else if (err==3) {
					myAlert(getString(R.string.scan_error_3, getString(R.string.app_name)));
				} else if (err==4) {
					myAlert(getString(R.string.scan_error_4));
				} else if (err==5) {
					myAlert(getString(R.string.scan_error_5, getString(R.string.app_name)));
				} else {
					myAlert(jObject.optString("return"));
				}
			} else {
				// No errors
				
				// Save menu for update
				PoteoListActivity.updateVenue(respStr);
				
				// Venue data
				JSONObject venueObject = jObject.getJSONObject("venue");
				// getInt throws if "venue" or "id" is missing, and the catch below then shows an alert.
				int venueId = venueObject.getInt("id");

				// Bonus data
				JSONObject bonusObject = jObject.getJSONObject("bonus");
				// Both values arrive as strings; a non-numeric one throws NumberFormatException
				// and is reported like unreadable JSON.
				int current = Integer.parseInt(bonusObject.getString("current"));
				int total = Integer.parseInt(bonusObject.getString("total"));
				
				String welcome;
				// For example current 10 and total 10 selects the release message, while 9 of 10
				// selects the other one.
				if(current >= total){
					welcome = getString(R.string.CheckIn_msg_welcome_bonus_release);
				}else{
					welcome = getString(R.string.CheckIn_msg_welcome_no_release);
				}
				// Replaces the literal "%s" in the resource text instead of formatting it with
				// getString.
				welcome = welcome.replace("%s", venueObject.getString("name"));
				
				// Play music
				MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.scan);
				mp.setOnCompletionListener(PoteoActivity.releasePlayer);
				mp.start();
					
				myAlert(welcome);
				UserData.setListState(1);
				UserData.setListVenue(venueObject.getInt("id"));
				// Caller = 0
				UserData.setListCaller(0);
				// Relies on this activity being hosted in PoteoActivity; otherwise the cast or
				// call throws and the generic catch only prints the trace.
				PoteoActivity ta = (PoteoActivity) getParent();
				ta.getMyTabHost().setCurrentTab(2);
			}
		} catch (JSONException | NumberFormatException e) {
			// An empty (failed request) or unreadable reply
			myAlert(getString(R.string.ErrorMessages_msg_invalid_json));
		} catch (Exception e) {
			// Anything other than a JSON or number error is only logged, and no alert is shown.
			e.printStackTrace();
		}	
	}
	
	public void myAlert(String myText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The back key cannot dismiss the dialog, but a touch outside it can. Close leaves
		// scanning stopped, while scan again calls ScanQR.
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
		alert.setCanceledOnTouchOutside(true);
		alert.show();		
	}

    private class DownloadClaimTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
        	// respStr is shared with examineJSONString; it stays empty if the request fails, and
        	// parsing that then throws and shows an alert.
        	respStr = "";
    		DefaultHttpClient httpclient = new DefaultHttpClient();  
			// A null host in AuthScope applies the account credentials to any host on port 80.
			httpclient.getCredentialsProvider().setCredentials(    
			         new AuthScope(null, 80),     
			         new UsernamePasswordCredentials(UserData.getEmail(), UserData.getPassword()));  
    		HttpPost httppost = new HttpPost(UserData.server+"scan/");
    		httppost.setHeader("User-Agent", "Poteo for Android");
    		httppost.addHeader("Cookie", UserData.getHttpHeader());
    		// Sends the default locale as its toString form, such as "en_US".
    		httppost.addHeader("Accept-Language", Locale.getDefault().toString());
    		try {
    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
    	        nameValuePairs.add(new BasicNameValuePair("scan", UserData.getLastScanned()));
    	        nameValuePairs.add(new BasicNameValuePair("lat", UserData.getLat()));
    	        nameValuePairs.add(new BasicNameValuePair("lng", UserData.getLng()));
    	        nameValuePairs.add(new BasicNameValuePair("accuracy", UserData.getAcc()));
    	        // The form carries five fields: the scanned id, latitude, longitude, accuracy and
    	        // best Wi-Fi BSSID.
    	        nameValuePairs.add(new BasicNameValuePair("bssid", UserData.getBestWifi()));

    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	        HttpResponse response = httpclient.execute(httppost);
    			InputStream inputStream = response.getEntity().getContent();    			
    			//convert inputstream to string
    			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));				
    			String line = "";
    			    					    
    			// Lines are joined without separators, which is harmless for a JSON body.
    			while ((line = bufferedReader.readLine()) != null) {    			    	
    			  respStr += line; 
    			} 
    			bufferedReader.close();
				
    		} catch (ClientProtocolException e) {
    		} catch (IOException e) {
    		}
    		// onPostExecute reads the shared respStr field, not this return value.
    		return respStr;
        }

        @Override
        protected void onPostExecute(String resultString) {
            // The dialog is dismissed before parsing so any alert appears on its own.
            m_ProgressDialog.dismiss();
            examineJSONString();
        }
    }

}
