/*
 * Drives the activity from outside: each test launches it through Robolectric, calls a public
 * method or changes a shadowed system service, then reads back what was sent toward Unity through
 * the Unity log tag, what activity was started, or the state of the overlay views. logs is also
 * used by the other test classes in this package. Work that the activity posts to the main thread
 * is flushed by idling the main looper before the assertions.
 */
package com.pelsaza.m4story.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kakao.unity.plugin.KakaoAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Messages logged under one tag, oldest first.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The overlay that ActivityBase adds: the WebView, then the progress bar. */
	private static ViewGroup overlay(Activity activity) {
		// The overlay is the first child of the content view.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startMakesTheActivityThePluginHostWithAHiddenWebView() {
		// The launch URI must reach the plugin unchanged.
		Uri uri = Uri.parse("kakao123://exec?x=1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		assertSame(activity, KakaoAndroid.plugin);
		assertEquals(uri, KakaoAndroid.uri);
		WebView web = (WebView) overlay(activity).getChildAt(0);
		// The WebView starts hidden until updateWebView shows it.
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void plainEditionIsDeclaredAndLaunches() {
		Intent intent = new Intent(app, com.pelsaza.m4story.MainActivity.class);
		// resolveActivity succeeds only if the plain edition is declared in the manifest.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		assertNotNull(Robolectric.buildActivity(com.pelsaza.m4story.MainActivity.class, intent).setup().get());
	}

	@Test
	public void ringingPhoneTellsUnity() {
		launch();
		// Ringing must be reported exactly once, as ring; idling delivers the phone state
		// callback.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("AccountManager.onTelephoneState(ring)"), logs("Unity"));
	}

	@Test
	public void webViewLoadsOnceOrOnReloadAndRelaysPageMessages() throws Exception {
		MainActivity activity = launch();
		WebView web = (WebView) overlay(activity).getChildAt(0);
		activity.updateWebView("http://a.example/", false, true, 1, 2, 3, 4);
		// With the second argument false a second URL is not loaded, so a page loads once unless
		// that flag is set.
		activity.updateWebView("http://b.example/", false, true, 1, 2, 3, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://a.example/", shadowOf(web).getLastLoadedUrl());
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) web.getLayoutParams();
		// The last four arguments become the left, top, right and bottom margins, in that order.
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
		assertEquals(View.VISIBLE, web.getVisibility());
		// The second argument true forces the new URL, and the third argument false hides the
		// view.
		activity.updateWebView("http://b.example/", true, false, 1, 2, 3, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://b.example/", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());

		ProgressBar progress = (ProgressBar) overlay(activity).getChildAt(1);
		// Progress below 100 shows the bar at that value; 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());

		activity.makeTransparentWebViewBackground();
		// A transparent background means colour 0.
		assertEquals(0, shadowOf(web).getBackgroundColor());

		// Pages reach the activity through UnityInterface; without the JavascriptInterface
		// annotation pushMessage could not be called from a page.
		Object bridge = shadowOf(web).getJavascriptInterface("UnityInterface");
		java.lang.reflect.Method push = bridge.getClass().getMethod("pushMessage", String.class);
		assertNotNull(push.getAnnotation(android.webkit.JavascriptInterface.class));
		push.setAccessible(true);
		// Sends from another thread, as page script calls arrive off the main thread, so the
		// message must pass between threads.
		Thread page = new Thread(() -> {
			try {
				push.invoke(bridge, "close");
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		page.start();
		String message = null;
		// Polls up to 500 times, 5 ms apart, about 2.5 s in all, until the message arrives.
		for (int i = 0; i < 500 && message == null; i++, Thread.sleep(5))
			message = activity.pollWebViewMessage();
		assertEquals("close", message);
	}

	@Test
	public void cheatToolCheckAnswersOnlyForListedProcesses() {
		MainActivity activity = launch();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		// A process that is not on the activity's list produces no message at all.
		process.processName = "com.example.browser";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		activity.requestCheckApp();
		assertTrue(logs("Unity").isEmpty());
		// Renaming the same process object changes what the shadow reports on the next check.
		process.processName = "com.sb.gamekiller";
		activity.requestCheckApp();
		assertEquals(Arrays.asList("NIAPUnityPlugin.onCheckApp(YES)"), logs("Unity"));
	}

	@Test
	public void sharingOpensAChooserAndReportsTheResult() throws Exception {
		MainActivity activity = launch();
		activity.doShareImage("http://u.example", "Title", "sdcard/a.png");
		Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title", inner.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://u.example", inner.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/a.png"), inner.getParcelableExtra(Intent.EXTRA_STREAM));

		// Without the Facebook app, sharing falls back to the web sharer with request code 7778.
		activity.doShareImageFacebook("http://u.example", "Title", "a.png", "OnShare");
		ShadowActivity.IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7778, web.requestCode);
		assertTrue(web.intent.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));

		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
		// With an activity accepting image sends from that package, sharing goes to the app with
		// request code 7777.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, new IntentFilter(Intent.ACTION_SEND, "image/*"));
		activity.doShareImageFacebook("http://u.example", "Title", "a.png", "OnShare");
		ShadowActivity.IntentForResult app = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7777, app.requestCode);
		assertEquals("com.facebook.katana", ((Intent) app.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

		// Results for 7777 reach Unity under the callback name given, TRUE for RESULT_OK and FALSE
		// for RESULT_CANCELED.
		activity.onActivityResult(7777, Activity.RESULT_OK, null);
		activity.onActivityResult(7777, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("AccountManager.OnShare(TRUE)", "AccountManager.OnShare(FALSE)"), logs("Unity"));
	}

	@Test
	public void toastShowsTheText() {
		launch().doShowToast("Welcome back");
		// The toast is posted to the main looper, so the looper is idled before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionIsCheckedRequestedAndAnswered() {
		MainActivity activity = launch();
		activity.onCheckPermission("");
		// Without storage permissions granted, the check requests them with code 20001.
		assertEquals(20001, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(20001, new String[2], new int[] { 0, 0 });
		// Two grants answer true; with the second entry denied (-1) the answer is false and a
		// toast tells the user.
		activity.onRequestPermissionsResult(20001, new String[2], new int[] { 0, -1 });
		assertEquals("You must have permission to run the app.", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once both permissions are granted, the check answers true.
		activity.onCheckPermission("");
		assertEquals(Arrays.asList("AccountManager.CheckPermissionResult(true)", "AccountManager.CheckPermissionResult(false)",
				"AccountManager.CheckPermissionResult(true)"), logs("Unity"));
	}

	@Test
	public void kakaoBridgeGetsMessagesAndResultsFirst() {
		MainActivity activity = launch();
		// The plugin gets both the Kakao message and the 7778 result, and its activityResult line
		// must come before the resultCode line.
		activity.kakaoUnityExtension("{\"action\":\"login\"}");
		activity.onActivityResult(7778, Activity.RESULT_OK, null);
		List<String> all = ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.toList());
		assertTrue(all.contains("execute {\"action\":\"login\"}"));
		assertTrue(all.indexOf("activityResult 7778 -1") < all.indexOf("resultCode:-1"));
		assertTrue(all.indexOf("activityResult 7778 -1") >= 0);
	}
}
