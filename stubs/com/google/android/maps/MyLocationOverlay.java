/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): the layer that shows where the
 * phone is. enableMyLocation() asks the LocationManager for updates from every enabled provider
 * (and takes their last known fixes); the newest fix is kept and drawn as a dot, and the
 * runOnFirstFix tasks run when the first fix arrives, or at once if there is one already.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/** Returns false when no provider would give updates. */
	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean any = false;
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestLocationUpdates(provider, 1000, 0, this);
				any = true;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (fix == null || last.getTime() > fix.getTime())) {
					onLocationChanged(last);
				}
			} catch (SecurityException e) {
				// No permission for this provider.
			}
		}
		return any;
	}

	/** Stops the updates that enableMyLocation asked for. */
	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * The library returns whether the task ran at once; this returns nothing.
	 */
	public void runOnFirstFix(Runnable task) {
		if (fix != null) {
			task.run();
		} else {
			firstFixTasks.add(task);
		}
	}

	/** The latest fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		Location l = fix;
		return l == null ? null : new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean first = fix == null;
		fix = location;
		mapView.postInvalidate();
		if (first) {
			for (Runnable task : firstFixTasks) {
				task.run();
			}
			firstFixTasks.clear();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		GeoPoint p = getMyLocation();
		if (p != null) {
			Point at = mapView.toPixels(p);
			// Unlike the library, no accuracy circle is drawn around the dot.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(at.x, at.y, 10 * mapView.getResources().getDisplayMetrics().density, paint);
		}
	}
}
