/*
 * Bridges GCM registration and a Unity scene object. requestPushService stores the Unity object
 * name and its success and error method names in static fields, checks the device and manifest,
 * then either sends an existing registration id straight to the success method or starts a new
 * registration. A fresh id arrives later through acceptDeviceToken, and errors arrive through
 * acceptError. Both reuse the stored names, so requestPushService must run first, and until it
 * does they are empty strings.
 */
package com.pelsaza.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.pelsaza.m4story.kakao.GCMIntentService;

public class GCMHandler {

	private static final String LogTAG = "zemi_GCM";
	
    private static String unityObjectName = "";
    private static String unitySucceedHandler = "";
    private static String unityErrorHandler = "";
    private static String strRegId = null;
			   
	public static void requestPushService(Activity currentActivity, String _unityObjectName, String _unitySucceedHandler, String _unityErrorHandler){
        unityObjectName = _unityObjectName;
        unitySucceedHandler = _unitySucceedHandler;
        unityErrorHandler = _unityErrorHandler;
       
        Log.d(LogTAG, currentActivity.getLocalClassName() + " / " + _unityObjectName + " / " + _unitySucceedHandler + " / " + _unityErrorHandler);
        try{
	        // Make sure the device has the proper dependencies.
	        Context savedContext = currentActivity.getApplicationContext();
	        GCMRegistrar.checkDevice(savedContext);
	        Log.d(LogTAG, "Device checking complete.");
	        
	        // Make sure the manifest was properly set.
	        GCMRegistrar.checkManifest(savedContext);
	        Log.d(LogTAG, "Manifest checking complete.");
	        // Register this device if necessary; once registration completes,
	        // the new ID is delivered to GCMIntentService.onRegistered.
	        strRegId = GCMRegistrar.getRegistrationId(currentActivity.getApplicationContext());

	        // A null or empty id means the device is not registered yet, so the id is delivered
	        // later through GCMIntentService.onRegistered and acceptDeviceToken.
	        if (strRegId == null || strRegId.equals("")) {
	            GCMRegistrar.register(currentActivity.getApplicationContext(), GCMIntentService.GCM_SENDER_ID);
	            Log.d(LogTAG, "Sender Id Regist");
	        } else {
		        Log.d(LogTAG, "Registered Sender Id " + strRegId);
		        UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, strRegId);
	        }
        }catch(Exception e){
        	// Any exception from the checks or from registration is reported to the Unity error
        	// method as an empty string.
        	Log.d(LogTAG, "Registered Exception.");
        	UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, "");
        }
	}
	
    /**
     * Called from GCMIntentService.onRegistered with the newly issued id.
     */
    public static void acceptDeviceToken(String registrationKey) {
    	Log.d(LogTAG, "registration key accepted");
    	UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, registrationKey);
    }
    
    /**
     * Called from GCMIntentService.onError for every error code except SERVICE_NOT_AVAILABLE.
     */
    public static void acceptError(String error) {
    	Log.d(LogTAG, "error accepted");
    	UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, error);
    }
}
