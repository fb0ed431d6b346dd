package com.mizuvoip.mizudroid.sipstack;

import android.app.Activity;

public class PermissionsActivity extends Activity
{
}
