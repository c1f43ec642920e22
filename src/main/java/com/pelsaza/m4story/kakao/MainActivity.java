/*
 * Connects the Kakao Unity plugin to this activity. onCreate registers the activity as
 * KakaoAndroid.plugin and stores the launch intent's data URI, which is null without one. Activity
 * results reach the plugin before the base class, and JSON messages from Unity go to the plugin's
 * execute. GCMIntentService notifications open it, and so do AlarmBroadcastReceiver notifications
 * with a positive pub_type.
 */
package com.pelsaza.m4story.kakao;

import android.content.Intent;
import android.os.Bundle;

import com.kakao.unity.plugin.KakaoAndroid;
import com.kakao.unity.plugin.KakaoAndroidInterface;
import com.pelsaza.common.ActivityBase;

public class MainActivity extends ActivityBase implements KakaoAndroidInterface {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        KakaoAndroid.plugin = this;
        KakaoAndroid.uri = getIntent().getData();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		KakaoAndroid.getInstance().activityResult(this, requestCode, resultCode, data);
  	    super.onActivityResult(requestCode, resultCode, data);

	};

	@Override
	public void kakaoUnityExtension(final String jsonMessage) {
		KakaoAndroid.getInstance().execute(this, jsonMessage);
	};
	
}
