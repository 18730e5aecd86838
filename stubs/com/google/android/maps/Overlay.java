/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a layer of a MapView. The map
 * draws its layers in list order and offers a tap to them from the top one down.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * The library's draw also takes a boolean shadow flag.
	 */
	public void draw(Canvas canvas, MapView mapView) {
	}

	/** Returns true when this layer took the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
