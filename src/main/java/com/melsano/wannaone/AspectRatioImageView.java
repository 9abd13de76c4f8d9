package com.melsano.wannaone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width or height based on the size of the image contained
 * inside it. That way you can display an image on the screen scaled to be as large as
 * possible but still have the image be not clipped and not pad out the background. 
 */
public class AspectRatioImageView extends ImageView {
	
	private final double widthRatio;
	private final double heightRatio;
    private final boolean adjustHeightToWidth;
    private final boolean adjustWidthToHeight;
    private final int parentId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute indices: 0 adjust flags, 1 height ratio, 2 limiting parent id, 3 width ratio.
     	int adjustFlags = a.getInt( R.styleable.AspectRatioImageView_ariv_adjust, 0 );
    	// Bit 1 makes the height follow the width and bit 2 the width follow the height. A value
    	// of 3 sets both and fits the image inside both limits.
    	adjustHeightToWidth = (adjustFlags & 1) == 1;
    	adjustWidthToHeight = (adjustFlags & 2) == 2;
        // A value of -1 means no limiting ancestor, and the ancestor search below is skipped.
        parentId = a.getResourceId( R.styleable.AspectRatioImageView_ariv_parentId, -1 );
        widthRatio = a.getFloat( R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f );
        // Both ratios default to 1.0. If both stay 1.0, the ancestor is not consulted even when an
        // id is set.
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f );
        a.recycle();

    }
    
    /** See the android.view.View documentation for a description of this method. */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
    	int widthMode     = View.MeasureSpec.getMode( widthMeasureSpec );
    	int heightMode    = View.MeasureSpec.getMode( heightMeasureSpec );
    	int widthCurrent  = View.MeasureSpec.getSize( widthMeasureSpec );
    	int heightCurrent = View.MeasureSpec.getSize( heightMeasureSpec );
    	
    	int paddingH = getPaddingLeft( ) + getPaddingRight( );
    	int paddingV = getPaddingTop()   + getPaddingBottom( );
    	
    	// Default to available space; a side the parent leaves unspecified (as a scroll container
    	// does) has no limit.
    	double widthMax  = widthMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : View.MeasureSpec.getSize(widthMeasureSpec) - paddingH;
    	// Limits are in content pixels: padding is taken off here and added back when the final
    	// specs are built.
    	double heightMax = heightMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : View.MeasureSpec.getSize(heightMeasureSpec) - paddingV;
    	
    	// Find parent view containing this view if we need to ratio to the
    	// size of the parent (minus padding).
    	if( parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) ) {
    		// Walks up the ancestors and stops at the first one whose id matches, even if that one
    		// has no layout params.
    		View parentView = (View) this.getParent();
    		while( parentView != null ) {
    			if( parentView.getId() == parentId ) {
    				ViewGroup.LayoutParams params = parentView.getLayoutParams(); 
    				if( params != null ) {
    		    		// Find parent view width and height.
    					double widthParent  = 0;
    					// A positive fixed size in the layout params wins; MATCH_PARENT and
    					// WRAP_CONTENT are negative and fall back to the last measured size.
    					// Example: width 400, ratio 0.5 and padding 20 give 180.
    					if( params.width > 0 ) {
    						widthParent = (params.width * widthRatio) - paddingH;
    					} else {
    						widthParent = (parentView.getMeasuredWidth( ) * widthRatio) - paddingH;
    					}
    					double heightParent = 0;
    					if( params.height > 0 ) {
    						heightParent = (params.height * heightRatio) - paddingV;
    					} else {
    						heightParent = (parentView.getMeasuredHeight( ) * heightRatio) - paddingV;
    					}
    					
    					// Pick the smallest dimension.
    					if( widthParent  > 0 && widthMax  > widthParent  ) { widthMax  = widthParent;  }
    					if( heightParent > 0 && heightMax > heightParent ) { heightMax = heightParent; }
    				}
    				break;
    			}
    			// The top view's parent is the window's root, not a View: the search ends there.
    			parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
    		}
    	}
    	
		Drawable d = getDrawable();
    	if( d != null ) {
    		if( adjustHeightToWidth && adjustWidthToHeight ) {
    	    	double widthImage  = d.getIntrinsicWidth();
    	    	double heightImage = d.getIntrinsicHeight();
    	    	if( widthImage > 0.0 && heightImage > 0.0 && Math.min(widthMax, heightMax) < Double.POSITIVE_INFINITY ) {
	    	    	// The smaller scale makes the image fit both limits. Example: limits 300 by
	    	    	// 300 and image 100 by 50 give scales 3 and 6, so 3 is used for 300 by 150.
	    	    	// This local heightRatio hides the field.
	    	    	double imageRatio = Math.abs(widthMax / widthImage);
	    	    	double heightRatio = Math.abs(heightMax / heightImage);
	    	    	if( heightRatio < imageRatio ) { imageRatio = heightRatio; }
	    	    	widthMax = widthImage * imageRatio;
	    	    	heightMax = heightImage * imageRatio;  
    	    	} else {
    	    		// Drawables without an intrinsic size report -1, so the default measurement is
    	    		// used, as it is when neither side has a limit.
    	    		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    	    		return;
    	    	}
    		}
    		else if( adjustHeightToWidth ) {
    	    	double widthImage  = d.getIntrinsicWidth();
    	    	if( widthImage > 0.0 && widthMax < Double.POSITIVE_INFINITY ) {
    	    		double heightImage = d.getIntrinsicHeight();
    	        	// Example: width 300 and an image of 100 by 50 give a height of 150.
    	        	heightMax  = widthMax * heightImage / widthImage;
    	        	// Only the height is fixed, the width keeps its original spec.
    	        	heightCurrent = View.MeasureSpec.makeMeasureSpec((int)(0.5 + heightMax) + paddingV, View.MeasureSpec.EXACTLY);
    	        	super.onMeasure( widthMeasureSpec, heightCurrent );
    	        	return;
    	    	} else {
    	    		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    	    		return;
    	    	}
    		}
    		else if( adjustWidthToHeight ) {
    	    	double heightImage  = d.getIntrinsicHeight();
    	    	if( heightImage > 0.0 && heightMax < Double.POSITIVE_INFINITY ) {
    	    		double widthImage  = d.getIntrinsicWidth();
    	        	widthMax = heightMax * widthImage / heightImage;
    	        	// Only the width is fixed, the height keeps its original spec.
    	        	widthCurrent = View.MeasureSpec.makeMeasureSpec((int)(0.5 + widthMax) + paddingH, View.MeasureSpec.EXACTLY);
    	        	super.onMeasure( widthCurrent, heightMeasureSpec );
    	        	return;
    	    	} else {
    	    		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    	    		return;
    	    	}
    		} else {
    	    	super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    	    	return;
    	    }
    	} else {
    		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    		return;
    	}
    	
	   	// Reached only when both flags are set and the image has a size. Adding 0.5 before the
	   	// cast rounds to the nearest pixel, so 150.6 plus padding 20 gives 171.
	   	int widthNew  = (int)(0.5 + widthMax)  + paddingH;
		int heightNew = (int)(0.5 + heightMax) + paddingV;

		widthCurrent  = View.MeasureSpec.makeMeasureSpec(widthNew,  View.MeasureSpec.EXACTLY);
		heightCurrent = View.MeasureSpec.makeMeasureSpec(heightNew, View.MeasureSpec.EXACTLY);
		
		super.onMeasure( widthCurrent, heightCurrent );
		
    }
    
}
