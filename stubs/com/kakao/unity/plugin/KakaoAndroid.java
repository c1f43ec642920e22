// Stand-in for the Kakao Unity plug-in (a sign-in service, not rebuilt): it keeps its host activity and launch
// URI, and logs the requests and activity results it is handed.
package com.kakao.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class KakaoAndroid {
	public static Activity plugin;
	public static Uri uri;
	private static final KakaoAndroid instance = new KakaoAndroid();

	public static KakaoAndroid getInstance() {
		return instance;
	}

	public void execute(Activity activity, String jsonMessage) {
		Log.i("Kakao", "execute " + jsonMessage);
	}

	public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i("Kakao", "activityResult " + requestCode + " " + resultCode);
	}
}
