/*
 * Extends the Unity player activity so Unity script can call into Android, and it reports back
 * through UnityPlayer.UnitySendMessage to named game objects. onCreate sets up a call-state
 * listener, a hidden WebView overlay with a thin progress bar and a JavaScript bridge, and the
 * Google Play billing helper, and it keeps the AlarmManager for scheduling later. Page script
 * pushes messages into a queue that Unity drains by polling. Purchase and share outcomes arrive
 * through onActivityResult and listeners and are sent back as strings or JSON. The remaining
 * methods handle toasts, local alarms, leaderboard score accumulation and storage permission
 * checks.
 */
package com.pelsaza.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.pelsaza.gp.GPIabException;
import com.pelsaza.gp.GPIabHelper;
import com.pelsaza.gp.GPIabResult;
import com.pelsaza.gp.GPInventory;
import com.pelsaza.gp.GPPurchase;
import com.pelsaza.gp.GPSkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase  extends UnityPlayerActivity {

	protected static final String TAG = "Game_Android";
	
	/**
	 * Created in onCreate, then disposed and set to null in onDestroy; onActivityResult skips all
	 * its handling while this is null.
	 */
	private GPIabHelper mGPHelper;
	/**
	 * GP_REQUEST goes to launchPurchaseFlow so the helper can recognise its own result; the two
	 * share codes tell the share launches apart in onActivityResult.
	 */
	private static final int GP_REQUEST = 10001;
	private static final int SHARE_IMAGE = 7777;
	private static final int NOT_INSTALLED = 7778;
	private static final int PERMISSION_REQUEST_STORAGE = 20001;
	
	private ProgressBar mProgress;
	private WebView mWebView;
	private JSInterface mJSInterface;

	/**
	 * Set after the first URL load, so later updateWebView calls load a URL only when they pass
	 * reload = true.
	 */
	private boolean mInitialLoad;
	
	/**
	 * The last margins applied, kept so the layout is rebuilt only when one of the four values
	 * changes.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
	
	private AlarmManager mManager;
	/**
	 * Method name on AccountManager that gets the Facebook share result; an empty string means no
	 * callback is sent.
	 */
	private String mShareImageCallback = "";

	TelephonyManager mTelMan = null;	
	/**
	 * Only the ringing state is forwarded to Unity; idle and off-hook fall through the switch
	 * without a message.
	 */
	PhoneStateListener mListener = new PhoneStateListener() {		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state) {
			case TelephonyManager.CALL_STATE_RINGING :
				UnityPlayer.UnitySendMessage("AccountManager", "onTelephoneState", "ring");				
				break;
			}
		}
	};
		
	/**
	 * Static values set from outside; gcmRegistrar uses them as the reply target and the sender
	 * ID.
	 */
	public static String gameObjectName;
	public static String sendID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitTelePhoneState();
		InitWebView();
		InitGooglePlayIAB();
		mManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	  	// The billing helper sees every result first, and super only gets results the helper does
	  	// not claim; the share request codes are checked afterwards, whether or not the helper
	  	// handled the result.
	  	if (mGPHelper != null) {
		   		if (!mGPHelper.handleActivityResult(requestCode, resultCode, data)) {
		   			super.onActivityResult(requestCode, resultCode, data);
		   		} else {
		   			Log.d(TAG, "onActivityResult handled by IABUtil.");
		   		}

			if (requestCode == SHARE_IMAGE) {
				Log.d(TAG, "resultCode:"+resultCode);
				Log.d(TAG, "intent:"+data);
				// For example, a stored callback name plus RESULT_OK sends "TRUE" to that method
				// on AccountManager; any other result code sends "FALSE".
				if(!"".equals(mShareImageCallback)) {
					sendMessage("AccountManager", mShareImageCallback, ((resultCode == RESULT_OK) ? "TRUE" : "FALSE"));
				}
			} 
			if(requestCode == NOT_INSTALLED) {
				Log.d(TAG, "resultCode:"+resultCode);
				Log.d(TAG, "intent:"+data);
			}
	  	}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops call-state updates so the listener no longer messages Unity after the activity is
		// gone.
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_NONE);
		Log.d(TAG, "Destroying Google Play IAB helper.");
		if (mGPHelper != null) {
			mGPHelper.dispose(); 
			// Nulling it lets the setup callback and onActivityResult see that the helper has been
			// disposed.
			mGPHelper = null;
		}
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void sendMessage(String strGameObjectName, String strMethodName, String strMessage) {
		UnityPlayer.UnitySendMessage(strGameObjectName, strMethodName, strMessage);
	}

	void InitTelePhoneState() {
		mTelMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void InitWebView()
	{
		mWebView = new WebView(this);
	    FrameLayout outer = new FrameLayout(this);
	    // The outer frame is added on top of Unity's content view, so the WebView draws over the
	    // game whenever it is visible.
	    this.addContentView(outer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    outer.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
	
	    WebSettings webSettings = mWebView.getSettings();
	    webSettings.setSupportZoom(false);
	    webSettings.setJavaScriptEnabled(true); 
	    
	    WebViewClient webViewClient = new WebViewClient();
	    mWebView.setWebViewClient(webViewClient);
	    
	    mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); 
	      // A bar 5 pixels tall across the top of the frame shows page load progress.
	      outer.addView(mProgress, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 5));
	
	      mProgress.setMax(100); 
	      mProgress.setVisibility(View.GONE);
	    
	    // Below 100 the bar shows the value, for example 42 out of 100; at 100 the bar is hidden.
	    WebChromeClient chromeClient = new WebChromeClient() {
	        public void onProgressChanged(WebView webview, int newProgress) {
	          if (newProgress < 100) {
	              mProgress.setVisibility(View.VISIBLE);
	              mProgress.setProgress(newProgress);
	          } else {
	              mProgress.setVisibility(View.GONE);
	          }
	        }
	    };
	    mWebView.setWebChromeClient(chromeClient);
	    
	    mJSInterface = new JSInterface();
	    // Page script reaches the JSInterface instance as UnityInterface; only its
	    // @JavascriptInterface methods are callable.
	    mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
	    
	    // Starts hidden; updateWebView shows it on request.
	    mWebView.setVisibility(View.GONE);
	}
	
	private void InitGooglePlayIAB()
	{
		Log.d(TAG, "Creating Google Play IAB helper");
		mGPHelper = new GPIabHelper(this);
		mGPHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting Google Play IAB setup.");
		// Setup runs asynchronously and its outcome is only logged, so no flag records whether
		// billing is usable.
		mGPHelper.startSetup(new GPIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(GPIabResult result) {
				Log.d(TAG, "Setup Google Play IAB finished.");
		    		if (!result.isSuccess()) {
		    			Log.d(TAG, "Problem setting up Google Play IAB : " + result);
		    		} else if (mGPHelper != null) {
		    			Log.d(TAG, "Google Play IAB setup successful.");          
		    		}
		    }
		 });
	}
    
	/**
	 * Every view change is posted to the UI thread, so Unity can call this from its own thread.
	 * Each of the three parts (load, margins, visibility) runs only if its own condition is met.
	 */
	public void updateWebView(final String lastRequestedUrl, boolean reload, final boolean isVisible, int l, int t, int r, int b)
	{
		// A URL is loaded if it is non-null and either reload is set or nothing has loaded yet: a
		// first call with reload = false loads, and a later call with reload = false does not.
		if (lastRequestedUrl != null && (reload || !mInitialLoad))
		{
			Runnable runAction = new Runnable() {
		        public void run() { 
	        			mWebView.loadUrl(lastRequestedUrl); 
		        } 
	    		};
			runOnUiThread(runAction);
			mInitialLoad = true;
		}
		
		// The fields are updated on the calling thread before posting, and the runnable reads them
		// when it runs, so it applies the newest margins even if another call changes them in
		// between.
		if (l != mLeftMargin || t != mTopMargin || r != mRightMargin || b != mBottomMargin)
		{
			mBottomMargin = b;
			mRightMargin = r;
			mLeftMargin = l;
			mTopMargin = t;
			Runnable runAction = new Runnable() {
		        public void run() { 
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
					lp.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
					mWebView.setLayoutParams(lp);
	        		} 
	    		};
			runOnUiThread(runAction);
		}
		
		// Compares the requested visibility with the current one and posts a change only when they
		// differ.
		if (isVisible != (mWebView.getVisibility() == View.VISIBLE))
		{
			Runnable runAction = new Runnable() {
    	        public void run() { 
    	        		if (isVisible)
    	        		{
    	        			mWebView.setVisibility(View.VISIBLE);
    	        			mWebView.requestFocus();
    	        		}
    	        		else
    	        		{
    	        			mWebView.setVisibility(View.GONE);
    	        		}
	        		} 
	    		};
	    		runOnUiThread(runAction);
		}
	}
	
	/**
	 * Does not block; returns null when no message is queued, so Unity takes one message per call
	 * until it gets null.
	 */
	public String pollWebViewMessage()
	{
		return mJSInterface.mMessageQueue.poll();	
	}
	
	public void makeTransparentWebViewBackground()
	{
		// A fully transparent ARGB colour lets the game show through the page background.
		mWebView.setBackgroundColor(0x00000000);
	}
	
	// Tells Unity when a known cheat or packet capture tool is running.
	public void requestCheckApp(){
		boolean bCheck = false;
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<RunningAppProcessInfo> i = l.iterator();
		while(i.hasNext()){
			RunningAppProcessInfo rapi = i.next(); 								
			// The match is a substring test, so a process counts wherever these fragments appear
			// in its name.
			if(rapi.processName.contains("org.aqua.gg") || 
					rapi.processName.contains("cn.mc.sq") || 
					rapi.processName.contains("gamecih") || 
					rapi.processName.contains("game_cih") ||
					rapi.processName.contains("gamekiller") ||
					rapi.processName.contains("gameki11er") ||
					rapi.processName.contains("idv.aqua.bulldog") ||
					rapi.processName.contains("com.android.xxx") ||
					rapi.processName.contains("com.google.android.xyz") || 
					rapi.processName.contains("com.google.android.kkk") || 
					rapi.processName.contains("gamehack") || 
					rapi.processName.contains("packetcapture")) {
					
				bCheck = true;
				break;
			}
		}
		if(bCheck){
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onCheckApp", "YES");
		}
	}
	
	/**
	 * Page script calls pushMessage on a WebView thread while Unity polls from another thread, so
	 * a thread-safe queue sits between them. The queue is unbounded, so put does not wait for
	 * space.
	 */
	private class JSInterface
	{
		public LinkedBlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();
		
		@JavascriptInterface
		public void pushMessage(String message)
		{
			Log.d("WebView", message);
			try
			{
				mMessageQueue.put(message);
			}
			catch (InterruptedException e)
			{
				Log.d("WebView", "Queueing error - " + e.getMessage());
			}
	    }
	}
	
	/**
	 * GCMRegistrar reports an empty registration ID when the device is not yet registered; in that
	 * case it registers with sendID and the ID is delivered through the GCM flow. Otherwise the
	 * stored ID goes straight to OnRegistered on gameObjectName.
	 */
	public static void gcmRegistrar(Activity activity)
	{
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		final String regId = GCMRegistrar.getRegistrationId(activity);
	    if (regId.equals("")) 
	      GCMRegistrar.register(activity, sendID); 
	    else
	      UnityPlayer.UnitySendMessage(gameObjectName,"OnRegistered",regId);  
	 }
	
	/**
	 * InAppBilling
	 */
	
	public void QueryItemPrices( String skus )
	{
		// skus is a comma-separated list, and the inventory query runs synchronously on the
		// calling thread. Each SKU with details adds "sku=price=currency=realPrice;"; for example,
		// "a,b" with only a known yields "a=P=C=R;". Unknown SKUs, or a null inventory, give an
		// empty string. A GPIabException means no PricesCallback is sent at all.
		Log.d(TAG,"Google Play IAB start QueryItemPrices : " + skus);
		try {
			String[] array_sku = skus.split(",");
			String strResult = "";
			
			List<String> list_sku = new ArrayList<String>();
			for (int i = 0; i < array_sku.length; i++) {
				list_sku.add(array_sku[i]);
			}
			GPInventory inventory = mGPHelper.queryInventory(true, list_sku);
			
			Log.d(TAG, "GPInventory : "+inventory);
			if(inventory != null) {

				for (int i = 0; i < array_sku.length; i++) {

					GPSkuDetails vGPSku = inventory.getSkuDetails(array_sku[i]);	
					
					Log.d(TAG, "GPSkuDetails : "+vGPSku);
					if(vGPSku != null) {
						strResult += array_sku[i] + "=" + vGPSku.getPrice() + "=" + 
								vGPSku.getCurrencyCode() + "=" + vGPSku.getRealPrice() + ";";

						Log.d(TAG, "Google Play IAB Add Price Info : " + array_sku[i] + "=" + vGPSku.getPrice() + "=" +
								vGPSku.getCurrencyCode() + "=" + vGPSku.getRealPrice());
					}
				}
				
			}

			Log.d(TAG, "Google Play IAB QueryItemPrices Succeeded : " + skus);

			sendMessage("BillingManager", "PricesCallback", strResult);
		} catch (GPIabException e) {
			Log.d(TAG, "Google Play IAB QueryItemPrices failed : " + e.getMessage());
			e.printStackTrace();
		} 
		Log.d(TAG, "Google Play IAB end QueryItemPrices : " + skus);
	}

	public void doPurchase( String sku, String public_key, String extraData )
	{
		// The public key is handed to the helper before any query or purchase in this call.
		mGPHelper.SetSignature(public_key);
		Log.d(TAG, "Google Play IAB start queryInventory : " + sku);
		try {
			// Queries owned purchases without SKU details. If this SKU is already owned, it is
			// consumed first so it can be bought again; a nonzero response means the consume
			// failed, which is reported through PurchaseCallback and the purchase is not launched.
			GPInventory inventory = mGPHelper.queryInventory(false, null);
			GPPurchase purchase = inventory.getPurchase(sku);

			
			if(purchase != null) {
				Log.d(TAG, "Google Play IAB purchase found : " + purchase.getOriginalJson());
				
				Log.d(TAG, "Start Google Play IAB consumption for purchase : " + sku);
	            		int response = mGPHelper.consumePurchase(purchase);
	            		if(response != 0) {
	            			GPIabResult result = new GPIabResult(response, "Google Play IAB consumption for purchase failed : " + sku);
	    					Log.d(TAG, "Google Play IAB consumption for purchase failed : " + sku);
	    					sendGPPurchaseMessage(result, null);
	    					return;
	            		}
	            		Log.d(TAG, "End Google Play IAB consumption for purchase : " + sku);
			}
		} catch (GPIabException e) {
			Log.d(TAG, "Google Play IAB queryInventory failed : " + e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "Google Play IAB end queryInventory : " + sku);

		// The outcome comes back through onActivityResult to the helper, which then calls
		// mGPPurchaseFinishedListener.
		mGPHelper.launchPurchaseFlow(this, sku, "inapp", GP_REQUEST, mGPPurchaseFinishedListener, extraData);
	}

	/**
	 * A successful purchase is consumed at once so the item can be bought again. A failed consume
	 * is only logged, and Unity still receives the success result together with the purchase.
	 */
	GPIabHelper.OnIabPurchaseFinishedListener mGPPurchaseFinishedListener = new GPIabHelper.OnIabPurchaseFinishedListener() {
	  	public void onIabPurchaseFinished(GPIabResult result, GPPurchase purchase)
	  	{
	    		Log.d(TAG, "Google Play IAB purchase finished : " + result + ", purchase : " + purchase);
	
	    		if (result.isSuccess()) {
	    			Log.d(TAG, "Google Play IAB purchase successful.");
	    			Log.d(TAG, "Start Google Play IAB consumption : " + purchase);
	            		int response = mGPHelper.consumePurchase(purchase);
	            		if(response != 0) {
	    				Log.d(TAG, "Google Play IAB consumption failed : " + purchase);
	            		}
	            		Log.d(TAG, "End Google Play IAB consumption : " + purchase);
	    		} else {
	    			Log.d(TAG, "Google Play IAB purchase failed.");
	    		}
	    		sendGPPurchaseMessage(result, purchase);
	  }
	};

	/**
	 * Builds JSON from the purchase's original JSON and adds "response" and "message" keys; with
	 * no purchase, only those two keys are present. If parsing throws, strResult stays null and
	 * null is sent to PurchaseCallback.
	 */
	void sendGPPurchaseMessage(GPIabResult result, GPPurchase purchase)
	{
		Log.d(TAG, "Send Google Play IAB purchase message : " + result + ", purchase : " + purchase);
		String strResult = null;
		try {
			JSONObject json;
			if(purchase != null) {
				json = new JSONObject(purchase.getOriginalJson());
			}
			else {
				json = new JSONObject();
			}

			json.put("response", result.getResponse());
			json.put("message", result.getMessage());
			strResult = json.toString();
		} catch (JSONException e) {
			Log.d(TAG, "Google Play IAB purchase sendGPPurchaseMessage failed : " + e.getMessage());
			e.printStackTrace();
		}

		sendMessage("BillingManager", "PurchaseCallback", strResult);
	}

	/**
	 * SharedImage
	 */	
	public void doShareImage(String strURL, String strTitle, String strImage) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_SUBJECT, strTitle);
		share.putExtra(Intent.EXTRA_TEXT, strURL);
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + strImage));
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		startActivity(Intent.createChooser(share, "Share image")); 
	}	

	@SuppressLint("DefaultLocale")
	public void doShareImageFacebook(String strURL, String strTitle, String strImage, String strCallback) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_SUBJECT, strTitle);
		share.putExtra(Intent.EXTRA_TEXT, strURL);
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + strImage));
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
		boolean bFound = false;
		for (ResolveInfo info : matches) {
			// The package name is lower-cased before the prefix test.
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
				share.setPackage(info.activityInfo.packageName);
				bFound = true;
				break;
			}
		}
		
		String messageUrl = "http://share.example";
		if (bFound) {
			startActivityForResult(Intent.createChooser(share, "Share image"), SHARE_IMAGE);
		} else {
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + messageUrl;
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		    startActivityForResult(intent, NOT_INSTALLED);
		}
		mShareImageCallback = strCallback;
	}	
	
	/**
	 * Local Message Post
	 */
	
	public String mMessage = "";
	/**
	 * Posts the text to the handler, so this can be called from any thread; the toast is shown on
	 * the handler's thread. mMessage holds the text until the toast appears and is then cleared.
	 */
	public void doShowToast(String strMessage)
	{
		mMessage = strMessage;
		handler.obtainMessage(0, strMessage).sendToTarget();
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
	        mMessage="";
		}
	};
	
	
	/**
	 * lMillis is a delay counted from now; for example, 3600000 fires one hour later, waking the
	 * device. nMessageID is the PendingIntent request code, so calling again with the same ID
	 * replaces that alarm and, through FLAG_UPDATE_CURRENT, its extras.
	 */
	public void SetAlarm(String strMessage, int nMessageID, long lMillis, int nPublishType) {
		Log.d(TAG, strMessage + "\n"+ lMillis +"\n"+nPublishType);		
		Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        // The extra keys must match those the receiver reads, spelling included.
        intent.putExtra("messgae", strMessage);
        intent.putExtra("msg_id", nMessageID);
        intent.putExtra("pub_type", nPublishType);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, nMessageID, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
        mManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+lMillis, pIntent);     	
	}
	
	/**
	 * Builds a PendingIntent with the same receiver class and request code as SetAlarm. Extras do
	 * not count when PendingIntents are matched, so this one refers to the scheduled alarm.
	 */
	public void CancelAlarm(int nMessageID) {
		Log.d(TAG, "CancelAlarm()");		
		Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(this, nMessageID, intent, 0);
						
		mManager.cancel(pIntent);		
	}
	
	
	/**
	 * Leaderboards
	 */
	
	public void updateLeaderboards(final GoogleApiClient googleApiClient, final String leaderboardId, final long curscore) {
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(googleApiClient, leaderboardId,
			LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
		.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
			@Override
			public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
				// If the load fails, nothing is submitted; if no score is stored yet, the base
				// counts as 0.
				if (loadPlayerScoreResult == null ||
					loadPlayerScoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
					return;
				
				long score = 0l;
				if (loadPlayerScoreResult.getScore() != null)
					score = loadPlayerScoreResult.getScore().getRawScore();
				Games.Leaderboards.submitScore(googleApiClient, leaderboardId, curscore + score);
			}
	});}	
	
	
	public void onCheckPermission(String strMessage) {	

		// Before Android M, permissions are granted at install time, so success is reported
		// straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        checkPermission();
	    } else {
	    	UnityPlayer.UnitySendMessage("AccountManager", "CheckPermissionResult", "true");	 
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermission()
	{				
		// Both read and write storage must be granted to count as permitted; if either is missing,
		// both are requested.
		boolean permission = (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		permission = permission && (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));

		if (permission) {
			UnityPlayer.UnitySendMessage("AccountManager", "CheckPermissionResult", "true");	 
		} else {			
	        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                PERMISSION_REQUEST_STORAGE);
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_STORAGE: {
	            // grantResults follows the request order, read then write, and both must be
	            // granted. An empty array, as when the request is interrupted, counts as denial
	            // and sends "false" with a toast.
	            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	                UnityPlayer.UnitySendMessage("AccountManager", "CheckPermissionResult", "true");	   
	            } else {
	            	Toast.makeText(this, "You must have permission to run the app.", Toast.LENGTH_SHORT).show();
	            	UnityPlayer.UnitySendMessage("AccountManager", "CheckPermissionResult", "false");
	            }
	        }
	    }
	}
}
