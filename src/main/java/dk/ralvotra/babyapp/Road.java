/*
 * Describes a drawable route; both of its arrays start empty rather than null.
 */
package dk.ralvotra.babyapp;

public class Road {

	 public double[][] mRoute = new double[0][];
	 public Point[] mPoints = new Point[0];
	 public int mColor;
	 public int mWidth;
	 public String mName;
	 public String mDescription;

}
