package com.callera.nissasabyanfull;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader. The ad network is not rebuilt: no ad is ever
 * loaded, and the ad space in the screens' layouts stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load a banner into the container; leaves it empty.
     */
    public static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would start the ad sequence over; there is none.
     */
    public static void refresh() {
    }
}
