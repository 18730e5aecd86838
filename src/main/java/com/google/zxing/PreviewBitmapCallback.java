/*
 * Single-method callback that hands a Bitmap to its implementer through show.
 */
package com.google.zxing;

import android.graphics.Bitmap;

public interface PreviewBitmapCallback {

	public void show(Bitmap bmp);
	
}
