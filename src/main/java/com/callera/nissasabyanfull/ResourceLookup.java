package com.callera.nissasabyanfull;

import android.content.Context;

/**
 * The text the screens fall back on when there is nothing to name, as in the share text
 * "Listening to ..." when no track is known: the app's name.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /**
     * The id of the default text.
     */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    /**
     * The text with the given id.
     */
    public static CharSequence getText(Context context, int id) {
        // getText keeps the string's styling; an unknown id throws Resources.NotFoundException.
        return context.getText(id);
    }
}
