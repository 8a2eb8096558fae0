package com.callera.nissasabyanfull;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the phone, done for the start and the tests in Robolectric: it creates the real
 * services for the intents the app starts or binds and delivers them, runs the main looper, tells
 * MediaPlayer's shadow about its data sources, and serves the remote hosts' files on localhost:8089.
 * Everything the app does runs through the app's own classes.
 */
public final class Host {
    static final int PORT = 8089;
    /**
     * Holds one instance per service type for the current app; fresh and stop clear it.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();
    /** The stand-in remote host's files, one map for the JVM: each Robolectric sandbox has a Host class of its own. */
    static final Map<String, byte[]> files = sharedFiles();
    /**
     * The application the statics were last reset for; a different one means a new test.
     */
    private static Application owner;
    /**
     * Never reset, so start ids keep rising across restarts within one app.
     */
    private static int startId;
    /** The intents the app started; Robolectric's own list holds the bind intents too. */
    private static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

    /** Records each started service, so that only starts (not binds) reach onStartCommand. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceStarts extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Recorded before the shadow handles the start, so deliver can pass it to
            // onStartCommand.
            started.add(service);
            return super.startService(service);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            started.add(service);
            return super.startForegroundService(service);
        }
    }

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches a screen as the launcher would, with its bound services ready, and lets it settle. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // Every data source plays for 30 s unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The cache first: the player binds it when it is created.
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
        // setup runs create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup();
        // Settles so that intents started during creation reach their services before returning.
        settle();
        return controller;
    }

    private static void bindable(Class<? extends Service> type) {
        // Creates the service if needed; every matching bind receives this instance's own binder.
        Service service = service(type);
        ComponentName name = new ComponentName(app(), type);
        // The app binds with the component alone, or with the player's START action.
        for (String action : new String[] {null, "com.callera.nissasabyanfull.audio.action.START"}) {
            // The null action gives an intent with no action, matching a bind by component alone.
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /**
     * Each test's app is a new process: its own services and started intents, and none of the
     * objects the app (and the support library's LocalBroadcastManager) keep in statics.
     */
    static void fresh() {
        // Robolectric makes a new application for each test, so only the first call in a test
        // resets anything.
        if (owner == app()) return;
        services.clear();
        started.clear();
        for (Class<?> type : new Class<?>[] {Audio560237_PlaylistManager.class, Audio560248_PlaylistManager.class,
                Audio560269_PlaylistManager.class, AudioCacheService.class, AudioService.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final object fields are cleared; final and primitive fields
                // keep their values.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        // Otherwise the support library's singleton would still hold receivers from the previous
        // test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        owner = app();
    }

    /** The one instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> type) {
        // Calls fresh first, so a service from a previous test is never returned.
        fresh();
        Service service = services.get(type);
        if (service == null) {
            // create runs onCreate only; the service receives no start until deliver.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** Delivers the intents started since the last call to their services; true if there were any. */
    static boolean deliver() {
        fresh();
        boolean any = false;
        Intent intent;
        while ((intent = started.poll()) != null) {
            ComponentName component = intent.getComponent();
            // Intents without a component are dropped and never started.
            if (component == null) continue;
            try {
                service(Class.forName(component.getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            any = true;
        }
        return any;
    }

    /** Runs the main looper and delivers started services until neither has work left. */
    static void settle() {
        do {
            // Idling may start services and delivering may post to the looper, so both repeat
            // until neither has work.
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver());
    }

    /** Settles until the condition holds (background threads may still be working); fails after 10 s. */
    static void await(BooleanSupplier condition) {
        // Uses a wall-clock deadline, because background threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                // The short sleep gives background threads time before the next settle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> sharedFiles() {
        // System properties are shared by every sandbox's class loader, so all tests get one map
        // and one server. The lock ensures only one is ever created.
        synchronized (System.getProperties()) {
            Object shared = System.getProperties().get("host.files");
            if (shared == null) System.getProperties().put("host.files", shared = new ConcurrentHashMap<String, byte[]>());
            return (Map<String, byte[]>) shared;
        }
    }

    /** Serves a file at a path of the stand-in remote host http://localhost:8089. */
    static void serve(String path, byte[] body) {
        files.put(path, body);
        synchronized (System.getProperties()) {
            // The server is started once per JVM; later calls only add files.
            if (System.getProperties().get("host.server") != null) return;
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Map<String, byte[]> served = files;
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath();
                // Files are looked up per request, so a put or remove takes effect at once.
                byte[] data = served.get(name);
                // The type comes from the extension: .xml is a feed, .html a page, and anything
                // else audio.
                String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "audio/mpeg";
                exchange.getResponseHeaders().add("Content-Type", type);
                // A length of -1 sends a 404 with no body; otherwise the body has a fixed length.
                exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
                exchange.close();
            });
            server.start();
            System.getProperties().put("host.server", server);
        }
    }

    /** The text of every TextView below a view, in order. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                // Empty texts are skipped and the rest joined with " | ", e.g. "A", "" and "B"
                // give "A | B".
                if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    /** The text of every TextView below a view of the screen. */
    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is true only if the view and every ancestor are visible.
        return view != null && view.isShown();
    }

    /** What a screen shows, as lines of text. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName())
                .append(": ").append(activity.getTitle()).append('\n');
        RecyclerView rows = list(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append("  row ").append(i).append(": ").append(text(rows.getChildAt(i))).append('\n');
        }
        out.append("  now playing: ").append(text(activity, R.id.track_title))
                .append("  [").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append("]\n  buttons:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        String[] names = {"shuffle", "previous", "play", "pause", "next", "repeat"};
        for (int i = 0; i < ids.length; i++) {
            if (shown(activity, ids[i])) out.append(' ').append(names[i]);
        }
        return out.append('\n').toString();
    }

    /** Draws the screen into a PNG (needs GraphicsMode NATIVE). */
    static void draw(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Uses a fixed 480x800 layout, so drawings of different runs are comparable.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A restart of the app: stop, then the screen launched again (files and preferences stay). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> restart(ActivityController<T> controller) {
        Class<T> screen = (Class<T>) controller.get().getClass();
        stop(controller);
        return launch(screen);
    }

    /**
     * The phone's media store (authority "media"), as far as the app uses it: rows are inserted,
     * deleted by their data path, and typed as audio. Returns the rows; row i has id i + 1.
     */
    static java.util.List<android.content.ContentValues> mediaStore() {
        java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();
        android.content.ContentProvider store = new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(android.net.Uri uri) { return "audio/x-wav"; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                rows.add(new android.content.ContentValues(values));
                // Ids count inserts, so row i keeps id i + 1 even after deletes.
                return android.content.ContentUris.withAppendedId(uri, rows.size());
            }
            @Override public int delete(android.net.Uri uri, String where, String[] args) {
                int deleted = 0;
                for (int i = 0; i < rows.size(); i++) {
                    // args[0] is the data path. Deleted rows become null rather than being
                    // removed, so the other rows keep their ids.
                    if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString("_data"))) {
                        rows.set(i, null);
                        deleted++;
                    }
                }
                return deleted;
            }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where,
                                                           String[] args, String order) { return null; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where,
                                        String[] args) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "media";
        store.attachInfo(app(), info);
        // Registered under "media" so the app's ContentResolver reaches this provider.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", store);
        return rows;
    }

    /**
     * Runs the framework's own managed dialogs (showDialog, dismissDialog, removeDialog, saved and
     * shown again when the activity is recreated), set in robolectric.properties: Robolectric's
     * ShadowActivity keeps a map of its own, which prepares a dialog only once, leaves a removed
     * dialog showing and restores none after a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, android.os.Bundle args) {
            // Direct calls the Activity's real method instead of the ShadowActivity's.
            return org.robolectric.util.reflector.Reflector.reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, activity).removeDialog(id);
        }

        @org.robolectric.util.reflector.ForType(Activity.class)
        interface Framework {
            @org.robolectric.util.reflector.Direct boolean showDialog(int id, android.os.Bundle args);
            @org.robolectric.util.reflector.Direct void dismissDialog(int id);
            @org.robolectric.util.reflector.Direct void removeDialog(int id);
        }
    }

    /**
     * The first half of a restart: the screen is closed and every service destroyed (the cache
     * last, as the player is bound to it); what they start on the way out is delivered. The test
     * launches the screen again with launch.
     */
    static void stop(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        settle();
        java.util.List<Service> running = new java.util.ArrayList<>(services.values());
        // false sorts before true, so the cache service is destroyed last.
        running.sort(java.util.Comparator.comparing(s -> s instanceof AudioCacheService));
        for (Service service : running) {
            // an IntentService first finishes the work it was given
            if (service instanceof android.app.IntentService) {
                java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
                // The post runs only after everything already queued on the IntentService's
                // looper.
                new android.os.Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"))
                        .post(() -> done.set(true));
                await(done::get);
            }
            service.onDestroy();
        }
        services.clear();
        // Settles again to deliver what the services started on their way out.
        settle();
    }

    /**
     * A slow remote host: the next request for a path already served is answered only once the
     * returned latch is counted down (at most 10 s later).
     */
    static java.util.concurrent.CountDownLatch hold(String path) {
        HttpServer server = (HttpServer) System.getProperties().get("host.server");
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        server.createContext(path, exchange -> {
            // Removed at the first request, so later requests for the path go to the root context
            // again.
            server.removeContext(path);
            try {
                // Waits at most 10 s, then answers anyway.
                release.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] data = files.get(path);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
            exchange.close();
        });
        return release;
    }

    /** Audio560248's podcast feed, at its path on the stand-in remote host. */
    static final String FEED_PATH = "/podcast/feed560248.xml";
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Tone Podcast</title><link>http://localhost:8089/</link><description>Tones</description>"
            + "<item><title>Episode One</title><description>The first tone.</description>"
            + "<author>Test Ensemble</author>"
            + "<enclosure url=\"http://localhost:8089/podcast/one.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "<item><title>Episode Two</title><description>The second tone.</description>"
            + "<author>Test Ensemble</author>"
            + "<enclosure url=\"http://localhost:8089/podcast/two.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "</channel></rss>";

    /** Serves Audio560248's feed: Episode One (/podcast/one.mp3) and Episode Two (/podcast/two.mp3). */
    static void serveFeed() {
        serve(FEED_PATH, FEED.getBytes(StandardCharsets.UTF_8));
    }

    /** The three screens, as the parameters of a test run on each. */
    static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio560237.class}, {Audio560248.class}, {Audio560269.class}});
    }

    /** The screens whose playlist holds a live stream (Audio560248's is a podcast feed). */
    static List<Object[]> liveStreamScreens() {
        return Arrays.asList(new Object[][] {{Audio560237.class}, {Audio560269.class}});
    }

    /** The screen once its rows are shown. */
    static Activity ready(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        await(() -> list(activity).getChildCount() > 0);
        return activity;
    }

    /** The screen's playlist. */
    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** The row of a position; one not laid out is scrolled into view first, as the user would. */
    static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Scrolling makes the RecyclerView lay out the holder on the next settle.
            list.scrollToPosition(position);
            settle();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static void tapRow(Activity activity, int position) {
        row(activity, position).performClick();
        settle();
    }

    /** Taps a button the screen shows. */
    static void click(Activity activity, int id) {
        assertTrue(shown(activity, id));
        activity.findViewById(id).performClick();
        settle();
    }

    static AudioService player() {
        return service(AudioService.class);
    }

    /** Lets the clock run on, and the app with it. */
    static void advance(long millis) {
        // Advances the main looper's clock, so delayed messages due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** An item of the options menu as the action bar builds it before showing it. */
    static MenuItem optionsItem(Activity activity, int id) {
        // Uses a fresh MenuBuilder, so the item reflects onPrepareOptionsMenu without an action
        // bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("no options item " + id, item);
        return item;
    }

    /** The items of a row's context menu, opened by a long press on the row. */
    static List<MenuItem> rowMenu(Activity activity, int position) {
        assertTrue(row(activity, position).performLongClick());
        settle();
        // The context menu shows as an AlertDialog, which is the latest dialog here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<MenuItem> menu = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) menu.add((MenuItem) items.getItem(i));
        // Dismissed so the menu is not left open for the next press.
        dialog.dismiss();
        settle();
        return menu;
    }

    /** The first item of the first of these groups that a row's context menu offers; null if none. */
    static MenuItem rowItem(Activity activity, int position, int... groups) {
        List<MenuItem> menu = rowMenu(activity, position);
        // Groups are tried in the order given, and the first group that has an item wins.
        for (int group : groups) {
            for (MenuItem item : menu) {
                if (item.getGroupId() == group) return item;
            }
        }
        return null;
    }

    /** Long-presses a row and picks the item of one of these groups. */
    static void pick(Activity activity, int position, int... groups) {
        MenuItem item = rowItem(activity, position, groups);
        assertNotNull("no item of groups " + Arrays.toString(groups) + " in row " + position, item);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
        settle();
    }
}
