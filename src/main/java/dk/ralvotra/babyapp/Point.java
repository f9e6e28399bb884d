/*
 * Holds one named map point: coordinates, description and icon URL.
 */
package dk.ralvotra.babyapp;

public class Point {

	double mLatitude;
	double mLongitude;
	String mName;
	String mDescription;
	String mIconUrl;
}
