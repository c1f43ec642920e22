// Stand-in for Google's GCM client library and its push server (outside code not served here). It checks the
// device and manifest, keeps the registration id in shared preferences, and plays the server on register:
// a new id goes to <package>.GCMIntentService as a REGISTRATION intent.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
