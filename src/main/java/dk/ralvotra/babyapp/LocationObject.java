package dk.ralvotra.babyapp;

import com.google.android.gms.maps.model.Marker;

/**
 * One map location record; currentMarker links it to the marker drawn for it.
 */
public class LocationObject {
	public String locationId, locationName, locationDescription, locationTimestamp;
    public int locationStatus, locationCategoryId;
    public double locationLat, locationLong;
  
    //the marker drawn on the map for this location
    Marker currentMarker;

}
