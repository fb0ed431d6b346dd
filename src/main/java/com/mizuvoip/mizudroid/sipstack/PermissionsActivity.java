package com.mizuvoip.mizudroid.sipstack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.audio.PermissionSettingsClickListener;

/**
 * Asks for the microphone permission. When it is refused, a dialog offers this app's settings
 * page; coming back from there (request code 6739) checks the permission again.
 */
public class PermissionsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkPermission();
    }

    /**
     * Ends the activity when the permission is granted, else asks for it.
     */
    public final void checkPermission()
    {
        if(checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            finish();
        else
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Calls need the microphone. Allow it in this app's settings.")
                .setPositiveButton("Settings", new PermissionSettingsClickListener(this))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 6739)
            checkPermission();
    }
}
