/*
 * Tests push registration, push and alarm notifications, and leaderboard updates, each from a
 * freshly launched activity. GCM intents are handled by calling the intent service's
 * onHandleIntent directly on the test thread, so their effects can be checked at once. Results are
 * read from Unity log messages and from the shadowed NotificationManager and AlarmManager.
 * launch(true) installs the gsf package first for the registration test.
 */
package com.pelsaza.m4story.kakao;

import static com.pelsaza.m4story.kakao.MainActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.pelsaza.common.ActivityBase;
import com.pelsaza.common.GCMHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity launch(boolean googleServices) {
		if (googleServices) {
			PackageInfo gsf = new PackageInfo();
			gsf.packageName = "com.google.android.gsf";
			shadowOf(app.getPackageManager()).installPackage(gsf);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void run(Intent intent) {
		// Creates the service and runs onHandleIntent synchronously, so notifications and messages
		// exist as soon as it returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(Notification notification, String key) {
		// Extras hold CharSequences; a missing key makes this throw NullPointerException.
		return notification.extras.getCharSequence(key).toString();
	}

	@Test
	public void newRegistrationIsRelayedAndAStoredOneSentAtOnce() {
		MainActivity activity = launch(true);
		GCMHandler.requestPushService(activity, "Push", "OnOk", "OnErr");
		Intent started;
		// Skips started services without a component and takes the first explicit one as the
		// registration request.
		do // the billing helper's bind comes first
			started = shadowOf(app).getNextStartedService();
		while (started.getComponent() == null);
		// Handling that request stores a registration id, read back through GCMRegistrar.
		run(started);
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		// With an id already stored, a second request is answered at once with the same id.
		GCMHandler.requestPushService(activity, "Push", "OnOk", "OnErr");
		ActivityBase.gameObjectName = "Game";
		// gcmRegistrar reports to the object named in gameObjectName, here Game.
		ActivityBase.gcmRegistrar(activity);
		assertEquals(Arrays.asList("Push.OnOk(" + id + ")", "Push.OnOk(" + id + ")", "Game.OnRegistered(" + id + ")"), logs("Unity"));
	}

	@Test
	public void registrationFailuresGoToTheErrorHandlerButServiceNotAvailableIsOnlyLogged() {
		GCMHandler.requestPushService(launch(false), "Push", "OnOk", "OnErr");
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// SERVICE_NOT_AVAILABLE yields OnErr with an empty argument; putExtra then replaces the
		// error, and ACCOUNT_MISSING is passed through.
		run(error.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		run(error.putExtra("error", "ACCOUNT_MISSING"));
		assertEquals(Arrays.asList("Push.OnErr()", "Push.OnErr(ACCOUNT_MISSING)"), logs("Unity"));
	}

	@Test
	public void pushMessageBecomesNotificationZeroAndVibratesUnlessSilent() throws Exception {
		// Serves the app icon from a local HTTP server on a port the system picks, so the
		// notification picture is really downloaded.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		try {
			// In silent ringer mode the push must not vibrate.
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
			// msg carries text and image URL joined by __SEP__; the text becomes the summary and
			// the picture is attached.
			run(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Hi__SEP__" + url));
			assertFalse(shadowOf(vibrator).isVibrating());
			assertEquals("[M4 Story]", text(notification(0), Notification.EXTRA_TITLE));
			assertEquals("Hi", text(notification(0), Notification.EXTRA_SUMMARY_TEXT));
			assertNotNull(notification(0).extras.getParcelable(Notification.EXTRA_PICTURE));
		} finally {
			server.stop(0);
		}
		// In normal mode the push vibrates, and a title extra replaces the default title, with
		// plain text shown as big text.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		run(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event").putExtra("msg", "Hello"));
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals("Event", text(notification(0), Notification.EXTRA_TITLE));
		assertEquals("Hello", text(notification(0), Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void alarmPostsItsNotificationThatOpensTheEditionOfItsPubType() {
		MainActivity activity = launch(false);
		// Notification ids are 7, 8 and 9; 9 is cancelled, so two alarms remain.
		activity.SetAlarm("text", 7, 60000, 1);
		activity.SetAlarm("plain", 8, 0, 0);
		activity.SetAlarm("gone", 9, 0, 1);
		activity.CancelAlarm(9);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[M4 Story]", text(notification(7), Notification.EXTRA_TITLE));
		assertEquals("text", text(notification(7), Notification.EXTRA_TEXT));
		// Pub type 1 opens the kakao edition's MainActivity, and pub type 0 the plain one.
		assertEquals(MainActivity.class.getName(), shadowOf(notification(7).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(com.pelsaza.m4story.MainActivity.class.getName(),
				shadowOf(notification(8).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void leaderboardScoreIsRaisedByEachUpdate() {
		MainActivity activity = launch(false);
		GoogleApiClient client = new GoogleApiClient();
		// Two updates of 100 leave the score at 200, so each update adds to the score instead of
		// replacing it.
		activity.updateLeaderboards(client, "lb", 100);
		activity.updateLeaderboards(client, "lb", 100);
		long[] score = new long[1];
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, "lb", 2, 0).setResultCallback(r -> score[0] = r.getScore().getRawScore());
		assertEquals(200, score[0]);
	}
}
