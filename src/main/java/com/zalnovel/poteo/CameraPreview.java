package com.zalnovel.poteo;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands each preview frame to the scanner's callback once the
 * surface is ready.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure here is only logged and not rethrown, so the caller never hears of it.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreview", "setPreviewDisplay: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before its orientation and frame callback are set, then started
		// again. Autofocus is requested last, once the preview is running.
		mCamera.stopPreview();
		// The activity is held in portrait, the camera delivers landscape frames
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
		mCamera.autoFocus(autoFocusCallback);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity stops the preview and releases the camera
	}
}
