package com.mizuvoip.mizudroid.sipstack;

import app.audio.ApiServer;

/**
 * Stand-in for the native media helper with its UPnP port mapping, which is not part of this
 * library. c is its state: 2 means loaded, with no UPnP gateway found here.
 */
public class Mediaench
{
    public ApiServer api;
    public int c = 2;

    public Mediaench(ApiServer api, int mode, boolean start)
    {
        this.api = api;
    }
}
