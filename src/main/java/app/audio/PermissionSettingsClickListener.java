/*
 * Builds an intent for the system application-details screen. A package URI names the hosting
 * activity's own package, and the intent is started from that activity.
 */
package app.audio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mizuvoip.mizudroid.sipstack.PermissionsActivity;

/**
 * Opens the app's system settings page when the dialog button is clicked.
 */
public final class PermissionSettingsClickListener implements DialogInterface.OnClickListener
{
    public final PermissionsActivity activity;

    public PermissionSettingsClickListener(PermissionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which)
    {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts( "package", activity.getPackageName(), null));
        // Request code 6739 is passed back to the activity's result callback when the user returns
        // from the settings screen.
        activity.startActivityForResult(intent, 6739);
    }        
}
