// Stand-in for Google Maps (a renderer, not rebuilt): a marker GoogleMap.addMarker made.
package com.google.android.gms.maps.model;

public class Marker {

	private MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}
}
