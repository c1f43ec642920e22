/*
 * Drives MainActivity under Robolectric from a script of lines. Before the activity is built, it
 * binds the billing intent to a CatalogBillingService fed from a catalog JSON and installs the
 * com.google.android.gsf package. Each script line then either calls a public method reflectively
 * through call() or, if it begins with "!", raises a device event through device(). After every
 * step, settle() runs pending device work and prints new activities, notifications and toasts. The
 * fields lastToast and shown keep what was already printed across steps.
 */
package com.pelsaza.m4story.kakao;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.CatalogBillingService;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: plays the host (the device and the Unity engine) around MainActivity, as the README describes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This one client is passed for every GoogleApiClient parameter, so scores that one script
	 * call submits are found by later loads.
	 */
	private final GoogleApiClient playerClient = new GoogleApiClient();
	private MainActivity activity;
	/**
	 * A toast is printed only when its text differs from this one, so a toast that stays latest is
	 * not printed again by later steps.
	 */
	private String lastToast;
	private final java.util.Set<Notification> shown = new java.util.HashSet<>();

	@Test
	public void run() throws Exception {
		// Sends Log output, including the Unity and Games lines, to standard output next to the
		// script echo.
		ShadowLog.stream = System.out;
		// Registered before the activity is built, so a bind made during startup already reaches
		// the catalog service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Store"), new CatalogBillingService(read("catalog", "stubs/store-catalog.json")));
		// Installs the package that GCMRegistrar.checkDevice looks up; without it that check
		// throws.
		PackageInfo googleServices = new PackageInfo();
		googleServices.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(googleServices);

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Finishes startup work before the first script line runs.
		settle();
		for (String line : read("calls", "stubs/unity-calls.txt").split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			// The limit -1 keeps trailing empty fields: "f|a|" gives ["f", "a", ""], so the empty
			// last argument still counts toward the parameter count.
			String[] parts = line.split("\\|", -1);
			if (parts[0].startsWith("!"))
				device(parts);
			else
				call(parts);
			settle();
		}
	}

	private void call(String[] parts) throws Exception {
		// With no dot, dot is -1: the owner is MainActivity and the whole field is the method
		// name.
		int dot = parts[0].lastIndexOf('.');
		Class<?> owner = dot < 0 ? MainActivity.class : Class.forName(parts[0].substring(0, dot));
		String name = parts[0].substring(dot + 1);
		// getMethods includes inherited public methods and has no set order, so among overloads
		// with the same argument count, which one runs is not fixed.
		for (Method method : owner.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != parts.length - 1)
				continue;
			Object[] args = new Object[parts.length - 1];
			for (int i = 0; i < args.length; i++)
				args[i] = argument(method.getParameterTypes()[i], parts[i + 1]);
			// Instance methods run on the activity, so an instance method named with an owner
			// class must be one the activity is an instance of.
			Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
			if (method.getReturnType() != void.class)
				System.out.println("< " + result);
			return;
		}
		System.out.println("Host: no public method " + parts[0] + " with " + (parts.length - 1) + " arguments");
	}

	/**
	 * Text is converted by parameter type. For example, int[] with "1,2,3" gives {1, 2, 3}, and
	 * empty text makes parseInt throw. String[] with "" gives [""].
	 */
	private Object argument(Class<?> type, String text) {
		if (type == int.class)
			return Integer.parseInt(text);
		if (type == long.class)
			return Long.parseLong(text);
		if (type == boolean.class)
			return Boolean.parseBoolean(text);
		if (type == String[].class)
			return text.split(",");
		if (type == int[].class)
			return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
		// For these two cases the script text is ignored.
		if (type == GoogleApiClient.class)
			return playerClient;
		// Any type the activity fits, Object included, gets the activity rather than the text.
		if (type.isInstance(activity))
			return activity;
		return text;
	}

	private void device(String[] parts) throws Exception {
		switch (parts[0]) {
		case "!ring":
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
					.setCallState(TelephonyManager.CALL_STATE_RINGING, "");
			break;
		case "!page":
			// Expects the content view's first child to be a layout whose first child is the
			// WebView holding the "UnityInterface" bridge.
			ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			Object bridge = shadowOf((WebView) overlay.getChildAt(0)).getJavascriptInterface("UnityInterface");
			Method push = bridge.getClass().getMethod("pushMessage", String.class);
			// Needed when the bridge's class is not public; without it, invoke fails even on a
			// public method.
			push.setAccessible(true);
			push.invoke(bridge, parts[1]);
			break;
		case "!push":
			// For example, "!push|RECEIVE|message=hi" becomes a RECEIVE intent with extra
			// message="hi". Each extra is split at its first '=', and a field without one throws.
			Intent message = new Intent("com.google.android.c2dm.intent." + parts[1]).setClass(app, GCMIntentService.class);
			for (int i = 2; i < parts.length; i++)
				message.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
			// The service is only queued here; settle() runs it.
			app.startService(message);
			break;
		case "!process":
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			process.processName = parts[1];
			// Replaces the running-process list with just this one process.
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
			break;
		case "!alarms":
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
				alarms.fireAlarm(alarm);
			break;
		case "!result":
			activity.onActivityResult(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), null);
			break;
		default:
			System.out.println("Host: unknown device event " + parts[0]);
		}
	}

	/** Runs what the device runs on its own (main looper, started services) and shows what opened. */
	private void settle() {
		// Runs work already posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Only intents for GCMIntentService are run, each on a freshly created service; other
		// started services are drained and dropped. The loop also picks up services started while
		// handling.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		}
		// Started activities are only printed, not launched.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("Host: started " + intent + " " + intent.getExtras());
		for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
			if (shown.add(posted.getNotification()))
				System.out.println("Host: notification " + posted.getId() + " \"" + posted.getNotification().extras.get("android.title")
						+ "\" " + posted.getNotification().extras.get("android.template") + " opens " + shadowOf(posted.getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast))
			System.out.println("Host: toast \"" + toast + "\"");
		lastToast = toast;
		// Runs work posted by the services and callbacks above.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(String property, String fallback) throws Exception {
		// A system property such as -Dcalls=path replaces the fallback path.
		return new String(Files.readAllBytes(Paths.get(System.getProperty(property, fallback))), StandardCharsets.UTF_8);
	}
}
