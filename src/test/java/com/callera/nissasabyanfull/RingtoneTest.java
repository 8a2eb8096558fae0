/*
 * Enclosed runs each static nested class as its own test class: EveryScreen over Host.screens()
 * and LiveStream over Host.liveStreamScreens(). GROUPS, TYPES and FOLDERS line up by index, so
 * menu group GROUPS[i] is expected to set the default sound of TYPES[i] from a copy in FOLDERS[i].
 * phone() sets the storage state and both grants before each scenario. anySoundSet() confirms that
 * none of the three defaults was set. Each test opens a screen with TrackInfoTest.open and selects
 * a row menu item made by Host.rowItem(activity, row, group).
 */
package com.callera.nissasabyanfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 11, job 8: the row menu's "set as ringtone / notification sound / alarm" (groups 1, 2, 3)
 * on each screen: an asset track becomes that type's default sound, as a copy in the shared
 * folder; refusing a permission sets nothing; a live stream is refused with the screen's message.
 */
@RunWith(Enclosed.class)
public class RingtoneTest {
    /**
     * Index 0 is ringtone, 1 is notification and 2 is alarm, matching the is_ringtone,
     * is_notification and is_alarm flags checked below.
     */
    static final int[] GROUPS = {1, 2, 3};
    static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};

    /** External storage mounted, the storage permission and the write-settings grant as given. */
    static void phone(boolean storage, boolean writeSettings) {
        // Storage is always mounted, so only the two grants vary between scenarios.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (storage) shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings access is an app op rather than a runtime permission, so it is allowed or
        // refused through the AppOpsManager shadow.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that the setup took effect before the screen depends on it.
        assertEquals(writeSettings, Settings.System.canWrite(Host.app()));
    }

    static boolean anySoundSet() {
        for (int type : TYPES) {
            // A null URI means that type has no default sound.
            if (RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type) != null) return true;
        }
        return false;
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(qualifiers = "h800dp")
    public static class EveryScreen {
        private final Class<? extends Activity> screen;

        public EveryScreen(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Host.screens();
        }

        @Test
        public void assetTrackBecomesEachDefaultSound() throws IOException {
            phone(true, true);
            // Rows in insertion order. A content URI whose last segment is 3 therefore maps to
            // store.get(2).
            List<ContentValues> store = Host.mediaStore();
            Activity activity = TrackInfoTest.open(screen);
            String id = screen.getSimpleName().substring(5);
            byte[] track;
            // The asset's bytes, read once so that each copy can be compared with them.
            try (InputStream in = Host.app().getAssets().open("Audio" + id + "/playlist_1002231_591227_" + id + "/track1.wav")) {
                track = in.readAllBytes();
            }
            for (int i = 0; i < GROUPS.length; i++) {
                int type = TYPES[i];
                activity.onContextItemSelected(Host.rowItem(activity, 0, GROUPS[i]));
                // Waits until the default appears instead of assuming it is set by the time
                // onContextItemSelected returns.
                Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type) != null);
                String uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type).toString();
                assertTrue(uri, uri.startsWith("content://media/"));
                ContentValues row = store.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
                File copy = new File(row.getAsString("_data"));
                assertEquals(new File(Environment.getExternalStoragePublicDirectory(FOLDERS[i]), "track1.wav"), copy);
                assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
                assertEquals("Morning Tone", row.getAsString("title"));
                // Exactly one of the three flags is true: the one at index i.
                assertEquals(Arrays.asList(i == 0, i == 1, i == 2), Arrays.asList(row.getAsBoolean("is_ringtone"),
                        row.getAsBoolean("is_notification"), row.getAsBoolean("is_alarm")));
            }
        }

        @Test
        public void refusingAPermissionSetsNothing() {
            // Both grants are refused, so the write-settings request comes first.
            phone(false, false);
            Host.mediaStore();
            Activity activity = TrackInfoTest.open(screen);
            ShadowActivity shadow = shadowOf(activity);
            // write settings: the screen explains and opens the system's settings, which come back without the grant
            activity.onContextItemSelected(Host.rowItem(activity, 0, 1));
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(Host.app().getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen returns RESULT_CANCELED while the grant is still refused.
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            Host.settle();
            // Without the write-settings grant, the storage permission is never requested.
            assertNull("no storage request without the grant", shadow.getLastRequestedPermission());
            // storage: the write-settings grant is there, the storage permission is refused
            phone(false, true);
            activity.onContextItemSelected(Host.rowItem(activity, 0, 2));
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
            // The storage request is answered with a refusal, just as the system would report it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            Host.settle();
            assertFalse("nothing set", anySoundSet());
            // Intents without a component pass. Any started service whose class name ends in
            // SetRingtoneService fails the test.
            for (Intent started : shadowOf(Host.app()).getAllStartedServices()) {
                assertTrue(started.toString(), started.getComponent() == null
                        || !started.getComponent().getClassName().endsWith("SetRingtoneService"));
            }
        }
    }

    /** The screens whose playlist holds a live stream (Audio560248's is a podcast feed). */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(qualifiers = "h800dp")
    public static class LiveStream {
        private final Class<? extends Activity> screen;

        public LiveStream(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Host.liveStreamScreens();
        }

        @Test
        public void liveStreamIsRefused() {
            phone(true, true);
            Host.mediaStore();
            Activity activity = TrackInfoTest.open(screen);
            // Row 3 is the fourth row, "Live Radio", and group 3 is the alarm entry.
            activity.onContextItemSelected(Host.rowItem(activity, 3, 3));
            Host.settle();
            // The refusal is shown as a toast, and no default is set.
            assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
            assertFalse("nothing set", anySoundSet());
        }
    }
}
