/*
 * Receives GCM callbacks and turns incoming messages into notifications. onMessage reads the
 * "title" and "msg" extras, puts the bracketed app label in place of a missing title, vibrates
 * unless the ringer is silent, and calls SetNotification. SetNotification splits msg on "__SEP__".
 * The first part is the text, and a second part is downloaded as an image through getBitmapFromURL
 * and shown in a big-picture style. Registration ids and error codes go to GCMHandler, which
 * forwards them to Unity, and every notification is posted under id 0, so each new message
 * replaces the previous one.
 */
package com.pelsaza.m4story.kakao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.pelsaza.common.GCMHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class GCMIntentService extends GCMBaseIntentService {

	// This is the project number you got from the API Console
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String LogTAG = "zemi_GCM";
	
    public GCMIntentService() {
        super(GCM_SENDER_ID);
    }
    
	
	public void SetNotification(Context context, String title, String msg) {

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap picture = null;
		Log.d(LogTAG, "Title: "+ title);
		Log.d(LogTAG, "msg: "+ msg);
		
		int iType = 0;
		final String strPattern = "__SEP__";
		Pattern pattern = Pattern.compile(strPattern);
		// "__SEP__" has no regex metacharacters, so it splits literally. "Hi__SEP__<url>" gives
		// ["Hi", "<url>"], and "Hi__SEP__" gives ["Hi"] because trailing empty strings are
		// dropped. Parts after the second are ignored.
		String [] result = pattern.split(msg);
		
		if(result.length > 0){
			msg = result[0];
			
			if(result.length > 1)
			{
				iType = 1;
				// The download runs on the service's worker thread before the notification is
				// built, and if it fails, picture is null.
				picture = getBitmapFromURL(result[1]);
				Log.d(LogTAG, "msg: "+ msg);
				Log.d(LogTAG, "url: "+ result[1]);
			}
			
		}
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		NotificationCompat.BigTextStyle bigTxtstyle = new NotificationCompat.BigTextStyle();
		bigTxtstyle.bigText(msg);
		bigTxtstyle.setBigContentTitle(title);
		
		// Both styles are always built, but the setStyle call below applies only one of them.
		NotificationCompat.BigPictureStyle bigpicstyle = new NotificationCompat.BigPictureStyle(mBuilder);
		bigpicstyle.setBigContentTitle(title);
		bigpicstyle.setSummaryText(msg);		
		bigpicstyle.bigPicture(picture);

		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.app_icon);		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		mBuilder.setLargeIcon(bm);		
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(msg);		
		mBuilder.setTicker(msg);
		// iType is 1 only when the split produced a second part, which selects the big-picture
		// style.
		mBuilder.setStyle((iType == 0)?bigTxtstyle:bigpicstyle);
		mBuilder.setContentIntent(pendingIntent);
				
		Notification notification = mBuilder.build();

		// The fixed id 0 means a new message overwrites the notification already showing.
		notificationManager.notify(0, notification);		
	}
    
	@Override
	protected void onError(Context context, String errorId) {		
		// A null errorId is ignored, and SERVICE_NOT_AVAILABLE is only logged, so Unity's error
		// method hears only other codes.
		if (errorId != null) {
			if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
				Log.d(LogTAG, "service_not_available error: " + errorId);
			} else {
				Log.i(LogTAG, "Received error: " + errorId);
				GCMHandler.acceptError(errorId);
			}		
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String gcmTitle = intent.getStringExtra("title");
		String gcmMessage = intent.getStringExtra("msg");
		
		Log.d(LogTAG, "GCM Message!");
		
		// A message without a "title" extra gets the app label in brackets, for example "[App]".
		if(gcmTitle == null)	gcmTitle = "[" + context.getString(context.getApplicationInfo().labelRes) + "]";
		
		AudioManager audioManager =(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean bVibrate = false;
        
        switch(audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_NORMAL:
        	bVibrate = true;
            break;
        case AudioManager.RINGER_MODE_SILENT:
        	bVibrate = false;
        	break;
        case AudioManager.RINGER_MODE_VIBRATE:
        	bVibrate = true;
        	break;
        }
        
        if(bVibrate)
        {
        	Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        	vibrator.vibrate(1000);
        }
				
		SetNotification(context, gcmTitle, gcmMessage );
	}

	@Override
	protected void onRegistered(Context context, String registrationKey) {
		Log.d(LogTAG, "Sending to Unity registration ID...");
		GCMHandler.acceptDeviceToken(registrationKey);
	}

	@Override
	protected void onUnregistered(Context context, String registrationKey) {
	    Log.d(LogTAG, "Unregistered Message : " + registrationKey);
	}
	
	/**
	 * Performs the same blocking download as AlarmBroadcastReceiver.getBitmapFromURL and returns
	 * null on failure.
	 */
	public Bitmap getBitmapFromURL(String src) {	
		HttpURLConnection connection= null;
		try {
		    URL url = new URL(src);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
		    e.printStackTrace();		    
		}finally {
			if (connection != null)
	            connection.disconnect();
	    }
		return null;
	}
}
