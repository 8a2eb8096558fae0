package com.callera.nissasabyanfull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The start: launches each of the three screens in Robolectric as the launcher would, prints what
 * it shows and draws it to target/screens/. The podcast feed of the expandable screen is served by
 * the local stand-in for the remote host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Tone Podcast</title><link>http://localhost:8089/</link><description>Tones</description>"
            + "<item><title>Episode One</title><description>The first tone.</description>"
            + "<author>Test Ensemble</author>"
            + "<enclosure url=\"http://localhost:8089/podcast/one.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "<item><title>Episode Two</title><description>The second tone.</description>"
            + "<author>Test Ensemble</author>"
            + "<enclosure url=\"http://localhost:8089/podcast/two.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "</channel></rss>";

    @Test
    public void start() throws Exception {
        Host.serve("/podcast/feed560248.xml", FEED.getBytes(StandardCharsets.UTF_8));
        for (Class<? extends Activity> screen : new Class[] {Audio560237.class, Audio560248.class, Audio560269.class}) {
            Activity activity = Host.launch(screen).get();
            Host.await(() -> ((android.view.ViewGroup) activity.findViewById(R.id.recycler)).getChildCount() > 0);
            System.out.print(Host.describe(activity));
            Host.draw(activity, new File("target/screens/" + screen.getSimpleName() + ".png"));
        }
    }
}
