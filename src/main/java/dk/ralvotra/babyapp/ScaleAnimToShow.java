/*
 * Scales a view while sliding its bottom margin from minus its height up to zero, so the view
 * grows into place in a LinearLayout. The constructor shows the view and records its height, and
 * each frame sets a new margin.
 */
package dk.ralvotra.babyapp;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

	public class ScaleAnimToShow extends ScaleAnimation {
		 
	    View mView;
	    boolean mVanishAfter = false;
	    LinearLayout.LayoutParams mLayoutParams;
	    int mMarginBottomFromY, mMarginBottomToY;
	 
	    public ScaleAnimToShow(float toX, float fromX, float toY, float fromY, int duration, View view, boolean vanishAfter) 
	    {
	    	 // Parameters arrive as to-then-from and are handed on in from-then-to order.
	    	 super(fromX, toX, fromY, toY);
	    	 setDuration(duration);
	    	 mView = view;
	        mVanishAfter = vanishAfter;
	        mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
	 
	        mView.setVisibility(View.VISIBLE);
	        // The height is read once, so a view not yet laid out gives a range of zero.
	        int height = mView.getHeight();
	        mMarginBottomFromY = 0;
	        mMarginBottomToY = height;
	 
	    }
	 
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	 
	        super.applyTransformation(interpolatedTime, t);     
	        if(interpolatedTime < 1.0f) 
	        {
	 
	        	// The margin runs from -height toward 0. For example, with height 100 and time
	        	// 0.25 it is 25 - 100 = -75.
	        	int newMarginBottom = (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime) - mMarginBottomToY;
	            mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);
	            // The new margin takes effect only after the parent lays out again.
	            mView.getParent().requestLayout();
	            
	        }
	    }
	}
