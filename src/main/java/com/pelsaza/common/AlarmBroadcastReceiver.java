/*
 * Turns a delivered broadcast into a vibration and a status-bar notification. onReceive reads the
 * text, message id and pub_type from the intent extras, vibrates for one second unless the ringer
 * is silent, then passes everything to SetNotification. SetNotification builds a big-text
 * notification whose tap opens one of two MainActivity classes, chosen by pub_type. The msg_id
 * extra becomes the notification id, so a later broadcast with the same id replaces the earlier
 * notification.
 */
package com.pelsaza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.R;
import com.pelsaza.m4story.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	
    private static final String LogTAG = "zemi_GCM";    	   
	
	// Pending 메시지를 가진 receiver가 실행 되었을 때 실행 됨 
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The title is the app label in brackets, so a label of App gives "[App]".
		String title = "[" + context.getString(context.getApplicationInfo().labelRes) + "]";
		// The text is read under the key "messgae", spelled exactly so, and the sender must use
		// the same spelling.
		String message = intent.getExtras().getString("messgae");
		// Bundle.getInt returns 0 for a missing key, so a broadcast without msg_id posts under id
		// 0 and one without pub_type opens the default activity.
		int nMessageID = intent.getExtras().getInt("msg_id");
		int nPubType = intent.getExtras().getInt("pub_type");
		
		AudioManager audioManager =(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean bVibrate = false;
        
        // Only RINGER_MODE_SILENT suppresses vibration, and a mode value outside these cases also
        // leaves bVibrate false.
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
				
		SetNotification(context, nMessageID, title, message, nPubType );
	}
	
	public void SetNotification(Context context, int nMessageID, String title, String msg, int nPubType) {

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Log.d(LogTAG, "Title: "+ title);
		Log.d(LogTAG, "msg: "+ msg);
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// A positive pub_type opens the kakao MainActivity. Zero or negative opens
		// com.pelsaza.m4story.MainActivity.
		if(nPubType > 0)	notificationIntent = new Intent(context, com.pelsaza.m4story.kakao.MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a running instance of the target is reused and receives
		// the intent through onNewIntent, and any activities above it are finished.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		
		// The collapsed view shows setContentText and the expanded view shows the full message
		// through this style.
		NotificationCompat.BigTextStyle bigTxtstyle = new NotificationCompat.BigTextStyle();
		bigTxtstyle.bigText(msg);
		bigTxtstyle.setBigContentTitle(title);
					
		
		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.app_icon);		
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
		mBuilder.setLargeIcon(bm);		
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(msg);		
		mBuilder.setTicker(msg);
		mBuilder.setStyle(bigTxtstyle);
		mBuilder.setContentIntent(pendingIntent);
				
		Notification notification = mBuilder.build();

		notificationManager.notify(nMessageID, notification);	
		
	}
	
	/**
	 * Opens the URL, decodes the response body into a Bitmap and blocks the calling thread while
	 * it does so. It returns null on an IOException or when the data cannot be decoded, and the
	 * finally block disconnects in every case.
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
