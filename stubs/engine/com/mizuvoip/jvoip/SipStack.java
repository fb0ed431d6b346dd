package com.mizuvoip.jvoip;

import app.audio.ServerEngine;

/**
 * Stand-in for the SIP stack's public API object, which is not part of this library: it holds the
 * phone it stops and records what was asked of it.
 */
public class SipStack
{
    public ServerEngine phone;
    public Object common = new Object();
    public int videoRemoved = 0;
    public String pushSettings = "";

    public SipStack(ServerEngine phone)
    {
        this.phone = phone;
    }

    public void RemoveVideo()
    {
        videoRemoved++;
    }

    public void SetPushNotifications(int mode, String token, String server, String extra)
    {
        pushSettings = mode + "," + token + "," + server + "," + extra;
    }
}
