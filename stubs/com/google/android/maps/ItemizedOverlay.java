/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a layer of places drawn with one
 * marker. The subclass keeps the items and hands them over through size() and createItem() when
 * it calls populate(); a tap on an item's marker reaches onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Sets the marker's bounds so that the middle of its bottom edge sits on the place. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	/** Called with the index of the tapped item; returns true when the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		// Draws no marker shadow, unlike the library.
		for (Item item : items) {
			Point at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(list.get(i).getPoint());
			Rect hit = new Rect(marker.getBounds());
			hit.offset(at.x, at.y);
			if (hit.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
