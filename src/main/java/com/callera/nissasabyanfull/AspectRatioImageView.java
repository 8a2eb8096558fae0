package com.callera.nissasabyanfull;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <p>A special-purpose {@link ImageView} that sizes itself to the aspect
 * ratio of its drawable. It can fit the available width, the available
 * height, or both, and it can optionally cap the available size at a
 * scaled-down size of an ancestor view with a given id.</p>
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * The fit flags come from bits 1 and 2 of the fit-mode attribute; with neither set, measuring
     * is left to ImageView.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;

    private final double widthRatio;
    private final double heightRatio;

    /**
     * -1 means no binding ancestor; the ancestor search is then skipped.
     */
    private final int parentId;
    
    /** Called by the layout inflater when working from an XML reference.
     * @inheritDoc */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /** 
     * Called by the layout inflater when working from an XML reference
     * and a default style has been defined.
     * @inheritDoc 
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, 
            R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 fits the width, bit 2 fits the height
        int fitMode = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        this.fitWidth = (fitMode & 1) == 1;
        this.fitHeight = (fitMode & 2) == 2;
        
        // The ratios default to 1, and a pair of 1s also disables the ancestor cap.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        // The TypedArray must be recycled after use, so every value is copied into a field first.
        a.recycle();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            
        // Subtract the padding from the maximum size
        int pHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int pVertical = this.getPaddingTop() + this.getPaddingBottom();
       
        // These sizes exclude padding, and padding is added back when the exact spec is built. In
        // UNSPECIFIED mode the spec size may be 0, so fitting both axes then fits the other axis.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pVertical;
            
        double finalWidth;
        double finalHeight;
            
        // If a binding ancestor id is set and a multiplier differs from 1,
        // find that ancestor and cap the available width and height at its
        // scaled size, less the padding.
        if ((parentId != -1) && (widthRatio != 1 || heightRatio != 1)) {
                
            // getParent() returns a ViewParent; the walk ends at the root, whose parent is not a
            // View.
            View v = getParent() instanceof View ? (View) getParent() : null;
                
            while (v != null) {
                // Stop at the first ancestor with the binding id
                if (v.getId() == parentId) { 
                    
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    
                    if (params != null) { 
                        
                        double borderWidth;
                        double borderHeight;
                            
                        // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                        // the ancestor's last measured size is used for them instead; that size
                        // may be 0 or out of date during the first pass.
                        if(params.width > 0) {
                            borderWidth = params.width;
                        } 
                        else {
                            borderWidth = v.getMeasuredWidth();
                        }
                            
                        if(params.height > 0) {
                            borderHeight = params.height;                       
                        }
                        else {
                            borderHeight = v.getMeasuredHeight();
                        }
                        
                        // Example: with a 1000 px ancestor, a ratio of 0.5 and 20 px of padding,
                        // the cap is 1000 * 0.5 - 20 = 480.
                        borderWidth = borderWidth * widthRatio - pHorizontal;
                        borderHeight = borderHeight * heightRatio - pVertical;
                            
                        // A cap that is not positive is ignored. The cap only shrinks the
                        // available size and never grows it.
                        if (borderWidth > 0 && maxWidth > borderWidth) {
                            maxWidth = borderWidth;
                        }
                            
                        if (borderHeight > 0 && maxHeight > borderHeight) {
                            maxHeight = borderHeight;
                        }
                    }
                        
                    // Only the first ancestor with the id is used, even if its layout params are
                    // null.
                    break;
                        
                }
                    
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }
            
        Drawable d = getDrawable();

        if (d != null) {
                 
            if (fitWidth && fitHeight) {
                    
                // Drawables without an intrinsic size report -1, so guard
                // against that and against division by zero.
                //
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                    
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                        
                    // One scale is used for both axes, so the drawable fits inside both limits
                    // with its aspect ratio kept. Example: a 200x100 drawable in 400x400 gives
                    // min(2, 4) = 2, so it measures 400x200. An UNSPECIFIED axis sets no limit.
                    double scale = hSpecMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / intrinsicWidth)
                    : wSpecMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxHeight / intrinsicHeight)
                    : Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                        
                    // Casting double to int truncates,
                    // hence the + 0.5 added to each calculation below.
                    //
                    finalWidth = intrinsicWidth * scale + 0.5;
                    finalHeight = intrinsicHeight * scale + 0.5;
                    
                    // Padding is added back so the padded content area matches the fitted size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)finalWidth + pHorizontal, 
                        MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)finalHeight + pVertical, MeasureSpec.EXACTLY));
                        
                } else {
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) { 
                    
                // Drawables without an intrinsic size report -1, so guard
                // against that and against division by zero.
                //
                double intrinsicWidth = d.getIntrinsicWidth();
                    
                if (intrinsicWidth > 0) {
                        
                    // Casting double to int truncates,
                    // hence the + 0.5 added where required.
                    //
                    finalHeight = maxWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5;
                        
                    super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int)finalHeight + pVertical, MeasureSpec.EXACTLY)); 
                    
                } else {
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(fitHeight) { 
                    
                // Drawables without an intrinsic size report -1, so guard
                // against that and against division by zero.
                //
                double intrinsicHeight = d.getIntrinsicHeight();
                    
                if (intrinsicHeight > 0) {

                        
                    // Casting double to int truncates,
                    // hence the + 0.5 added where required.
                    //
                    finalWidth = maxHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5;
                        
                    // Example: a maxHeight of 300 with a 200x100 drawable gives a width of 600.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)finalWidth + pHorizontal,
                    MeasureSpec.EXACTLY), heightMeasureSpec);
                    
                } else {
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                    
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
