// Stand-in for the Kakao Unity plug-in's host interface (a sign-in service, not rebuilt).
package com.kakao.unity.plugin;

public interface KakaoAndroidInterface {
	void kakaoUnityExtension(String jsonMessage);
}
