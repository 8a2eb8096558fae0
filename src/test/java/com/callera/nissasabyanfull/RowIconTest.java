package com.callera.nissasabyanfull;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The rules of the rows' AspectRatioImageView as a screen lays it out: the size it takes for a
 * 200x100 image when it fits both sides in a vertical scroll, and a cap by an ancestor that is not there.
 */
@RunWith(RobolectricTestRunner.class)
public class RowIconTest {

    /** The view in a shown screen, made from these attributes, with a 200x100 image. */
    private static AspectRatioImageView icon(String fitMode, boolean capped) {
        // setup() takes the activity through to resumed, so setContentView below attaches the view
        // to a shown window with a root to stop a walk at.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode);
        // The view is the content itself, so no ancestor has the recycler id and the 0.5 width cap
        // should never apply.
        if (capped) attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        activity.setContentView(view);
        return view;
    }

    private static String measure(AspectRatioImageView view, int heightSpec) {
        // The width is always exactly 400; at the image's 2:1 ratio that asks for a height of 200
        // unless the height spec is smaller.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitsTheImageToTheSpaceItIsGiven() {
        // Both sides in a vertical scroll: the height is unbounded, so the width decides.
        assertEquals("400x200", measure(icon("width|height", false), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        // An exact height of 150 decides instead: 150 x 2 gives a width of 300.
        assertEquals("300x150", measure(icon("width|height", false), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY)));
        // A cap by an ancestor id that no ancestor has: the walk stops at the window's root.
        assertEquals("400x200", measure(icon("width", true), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST)));
    }
}
