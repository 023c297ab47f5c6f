// Stand-in for the UP host: the activity that it runs on and the client that gets the events nobody asked for.
package com.eq4096.up.core;

import android.app.Activity;

public class UP {
    public static Activity act;
    public static Object client;
}
