package com.callera.nissasabyanfull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches each of the three screens in Robolectric as the launcher would, prints what
 * it shows and draws it to target/screens/. The podcast feed of the expandable screen is served by
 * the local stand-in for the remote host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Served before any launch, because Audio560248's list depends on this feed.
        Host.serveFeed();
        for (Class<? extends Activity> screen : new Class[] {Audio560237.class, Audio560248.class, Audio560269.class}) {
            Activity activity = Host.ready(Host.launch(screen));
            System.out.print(Host.describe(activity));
            // One image per screen, named after its class, such as Audio560237.png.
            Host.draw(activity, new File("target/screens/" + screen.getSimpleName() + ".png"));
        }
    }
}
