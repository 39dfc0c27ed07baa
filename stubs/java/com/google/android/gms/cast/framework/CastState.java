/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework;

public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTED = 4;
}
