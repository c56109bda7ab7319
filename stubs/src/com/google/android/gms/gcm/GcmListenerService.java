/*
 * Stand-in for Google Cloud Messaging's GcmListenerService, which cannot be had here: a Service
 * whose onMessageReceived the app overrides. No push reaches it here.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
