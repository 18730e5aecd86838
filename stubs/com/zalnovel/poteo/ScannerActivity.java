/*
 * Stand-in for the barcode scanner the app bundled, answering the intent
 * "com.gilvader.poteo.SCANNER": shows the camera preview, decodes each preview frame (NV21, whose
 * first width * height bytes are the luminance) with ZXing core, and on the first code returns
 * RESULT_OK with SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (the format name, e.g. QR_CODE).
 * Codes of any format are read (the caller asks SCAN_MODE "ANY"). Back, or no camera, returns
 * RESULT_CANCELED.
 */
package com.zalnovel.poteo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceView preview;
	private boolean surfaceReady = false;
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) return;
		try {
			camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			// The preview still runs, unseen.
		}
		camera.startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent()
					.putExtra("SCAN_RESULT", result.getText())
					.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
			finish();
		} catch (NotFoundException e) {
			// No code in this frame: wait for the next one.
		}
	}
}
