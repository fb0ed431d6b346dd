/*
 * Covers the Android-facing flows under Robolectric: the microphone permission screen, the
 * battery-optimisation whitelist task and the licence tasks. Results are read from Robolectric
 * shadows, such as requested permissions, started intents, alert dialogs and toasts. The main
 * looper is idled wherever the code posts work to it.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mizuvoip.mizudroid.sipstack.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void refusedMicrophoneLeadsToSettingsAndIsCheckedAgain()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Audio", new ApiServer(app).getAppTitle());
        // setup() drives the activity through its start lifecycle, and it must already have asked
        // for RECORD_AUDIO.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // A denial must show a dialog whose positive button opens the app-details settings screen
        // for result, with code 6739 and a package: URI.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any posted click handling before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(6739, started.requestCode);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.intent.getAction());
        assertEquals("package:app.audio", started.intent.getData().toString());

        // The permission is granted before the settings result arrives, so the renewed check
        // passes and the activity finishes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whitelistTaskOpensTheListOrThisPackage()
    {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer(app);
        // Parameter 2 is expected to open the general whitelist screen with no data, and 0 the
        // request for this package alone.
        Worker list = new Worker(api, Worker.MATASK_ASKFORWHITELIST, 2);
        Worker own = new Worker(api, Worker.MATASK_ASKFORWHITELIST, 0);
        list.awaitTask(10000);
        own.awaitTask(10000);
        String seen = "";
        // Drains every started intent into one string, so the checks below don't depend on which
        // task started first.
        for(Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            seen += intent.getAction() + " " + intent.getData() + ";";
        assertTrue(seen, seen.contains("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS null;"));
        assertTrue(seen, seen.contains("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:app.audio;"));
    }

    @Test
    public void everyLicenceKeyIsRefusedAndTheErrorShown()
    {
        ApiServer api = new ApiServer(RuntimeEnvironment.getApplication());
        // Each of the three licence tasks is expected to show a toast and add a notification; the
        // last toast carries the refusal text, and the first notification begins with ERROR.
        new Worker(api, Worker.MATASK_CHECKLICENSE, "A1B2-C3D4-E5F6").awaitTask(5000);
        new Worker(api, Worker.MATASK_USERLICENSEKEYINPUT, "").awaitTask(5000);
        new Worker(api, Worker.MATASK_LCCERRDSPLAY).awaitTask(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("License check failed: the key was refused", ShadowToast.getTextOfLatestToast());
        assertEquals(3, api.notifications.size());
        assertTrue(api.notifications.get(0).startsWith("ERROR,License check failed"));
    }
}
