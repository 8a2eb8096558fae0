package com.callera.nissasabyanfull;

/**
 * Attribute arrays for the project's own views, as obtainStyledAttributes takes them.
 */
public final class ViewStyles {

    private ViewStyles() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * AspectRatioImageView reads these by index: 0 fit mode, 1 height ratio, 2 parent id,
         * 3 width ratio. The ids rise in that order, as obtainStyledAttributes needs.
         */
        public static final int[] AspectRatioImageView = {
            R.attr.fitMode, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
