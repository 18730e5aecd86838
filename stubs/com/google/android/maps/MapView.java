/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a map without tiles. It draws
 * its overlays over a plain background, positioned by the centre and zoom its MapController
 * sets, and hands a tap to the overlays. Inflatable from a layout.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** This map draws no zoom buttons, so there is nothing to switch. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Pixels per microdegree: at zoom z the 360 degrees of the world are 256 * 2^z pixels. */
	private double scale() {
		return Math.scalb(256.0, zoom) / 360E6;
	}

	Point toPixels(GeoPoint p) {
		// Latitude scales linearly here, not by the library's Mercator projection, so places far
		// from the equator sit closer together vertically.
		return new Point(
				getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - (double) center.getLongitudeE6()) * scale()),
				getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - (double) center.getLatitudeE6()) * scale()));
	}

	GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(
				center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale()),
				center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging never pans this map, unlike the library's.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
