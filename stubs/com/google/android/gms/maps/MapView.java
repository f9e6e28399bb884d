// Stand-in for Google Maps (a renderer, not rebuilt): a plain placeholder that fills itself with a
// light colour, draws the map's markers as small circles fitted to the view, and reports a tap on
// one to the map's OnMarkerClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

	private static final int PAD = 20;
	private GoogleMap map = new GoogleMap(this);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return map;
	}

	// x, y of a marker inside the box around all markers, scaled to the view
	private float[] place(Marker marker) {
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (Marker m : map.getMarkers()) {
			minLat = Math.min(minLat, m.getPosition().latitude);
			maxLat = Math.max(maxLat, m.getPosition().latitude);
			minLng = Math.min(minLng, m.getPosition().longitude);
			maxLng = Math.max(maxLng, m.getPosition().longitude);
		}
		float w = getWidth() - 2 * PAD, h = getHeight() - 2 * PAD;
		float x = maxLng > minLng ? (float) ((marker.getPosition().longitude - minLng) / (maxLng - minLng)) : 0.5f;
		float y = maxLat > minLat ? (float) ((maxLat - marker.getPosition().latitude) / (maxLat - minLat)) : 0.5f;
		return new float[] { PAD + x * w, PAD + y * h };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(229, 227, 223));
		paint.setColor(Color.RED);
		for (Marker m : map.getMarkers()) {
			float[] p = place(m);
			canvas.drawCircle(p[0], p[1], 8, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
			for (Marker m : map.getMarkers()) {
				float[] p = place(m);
				if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) < 30) {
					map.markerClickListener.onMarkerClick(m);
					break;
				}
			}
		}
		return true;
	}
}
