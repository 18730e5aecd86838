/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): moves and zooms its MapView.
 * There are no tiles to load, so a move takes effect at once.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/** Zoom levels run from 1 (the world is 512 pixels wide) to 21. */
	public void setZoom(int zoomLevel) {
		// The library returns the clamped level.
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.postInvalidate();
	}
}
