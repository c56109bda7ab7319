/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: the
 * availability code that the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
