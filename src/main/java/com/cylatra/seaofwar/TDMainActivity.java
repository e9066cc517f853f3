/*
 * Runs the game's main activity. onCreate may stop early for the splash screen, the storage check
 * or resource extraction. Otherwise it enters the game, installs one handler shared with native
 * event dispatch and billing, gives the message router its sender, and initializes billing,
 * Facebook login, attribution tracking and push. Native messages reach handleMessage and are split
 * by class name among the billing router, Facebook handling and the framework's handler.
 * onActivityResult reads a global result-type flag to choose which SDK gets the result, then
 * resets the flag to normal.
 */
package com.cylatra.seaofwar;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.performad.trackingcode.android.PerforMadTrackingCode;

import com.TQFramework.TQFrameworkActivity;
import com.appsflyer.AppsFlyerLib;
import com.baidu.android.pushservice.PushAdapter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.expansion.DownloaderActivity;
import com.pelnenex.util.InAppManage;
import com.pelnenex.util.Purchase;
import com.pelnenex.util.SkuDetails;
import com.cylatra.gamehelp.TDMessageHandle;
import com.utils.EventFromCPP;
import com.utils.EventSender;
import com.utils.GameResultType;
import com.utils.SafeHandler;
import com.utils.WebManage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TDMainActivity extends TQFrameworkActivity implements
		Handler.Callback {
	/**
	 * It is static and stays null until onCreate reaches the SDK setup. The same instance is given
	 * to EventFromCPP and InAppManage, so both post to one handler.
	 */
	public static Handler mHandler = null;// Message part still use mHandler to
											// handle message.
											// 消息传递现在大部分工作仍然会使用到mHandler.
	private CallbackManager callbackManager=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each early return skips everything below it. In that case mHandler is not created and
		// TDMessageHandle keeps a null sender for this launch.
		if (SplashActivity.showSplash(this))
			return;

		if (!this.checkSDCardStatus()) {
			return;
		}
		
		if(this.ExtractRes()){
			//如果当前版本的资源没有下载就先不进行游戏内容的初始化
			return;
		}
		else
			this.EnterGame();
		WebManage.mcontext = this;
		// 初始化所有的需要的SDK
		// Init All of the SDK
		mHandler = new SafeHandler(this);
		EventFromCPP.mHandler = mHandler;
		
		
		// This must happen before any billing result is routed through TDMessageHandle, because
		// its sender is null until set.
		TDMessageHandle.sharedInstance().setEventSender(this.mEventSender);
		
		this.initSDKs();
		
		PushAdapter.openPush(this.getApplicationContext());
	}
	
	@Override
	protected void onSetSDK() {
		this.useSDK("");
	}

	private void initSDKs() {
		// The handler is given to InAppManage right after init, so billing messages from then on
		// go to this activity's handleMessage queue.
		InAppManage.sharedInstance().InitInAppWithKey(this,GlobaleParameter.publicKey,false);
		InAppManage.mHandler=mHandler;
		
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		this.callbackManager=CallbackManager.Factory.create();
		// The callbacks turn Facebook login outcomes into native events. A cancel reports an empty
		// reason, and an error reports the exception message.
		LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
				String Params = String.format("%s,%s",
						EventSender.formatKeyVal("reason", ""),
						EventSender.formatKeyVal("customParams",""));
				
				String msg = EventSender.formatMsg("FacebookSDK::onLoginFailed",Params);
				TDMainActivity.this.mEventSender.sendEventToCPP(msg);
				
			}

			@Override
			public void onError(FacebookException error) {
				String Params = String.format("%s,%s",
						EventSender.formatKeyVal("reason", error.getMessage()),
						EventSender.formatKeyVal("customParams",""));
				
				String msg = EventSender.formatMsg("FacebookSDK::onLoginFailed",Params);
				TDMainActivity.this.mEventSender.sendEventToCPP(msg);
			}

			@Override
			public void onSuccess(LoginResult result) {
				AccessToken accessToken=result.getAccessToken();
				// A success without an access token sends no event, so the native side then gets
				// neither success nor failure.
				if(accessToken!=null){
					String Params = String.format("%s,%s,%s",EventSender.formatKeyVal("channelUserId", accessToken.getUserId()),
							EventSender.formatKeyVal("channelLabel","facebook"),
							EventSender.formatKeyVal("customParams",""));
					
					String msg = EventSender.formatMsg("FacebookSDK::onLoginSuccess",Params);
					TDMainActivity.this.mEventSender.sendEventToCPP(msg);
				}
			}
		});
		PerforMadTrackingCode.setConversionId("YOUR_PERFORMAD_CONVERSION_ID");
		PerforMadTrackingCode.setDebugMode(false);
		
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.sendTracking(this.getApplicationContext());
		
        InAppManage.sharedInstance().setReceivedInventoryListener(new InAppManage.IReceivedInventoryListener(){

			@Override
			public void onReceivedInventoryListener(
					SkuDetails item,
					Purchase purchase,int lvSum) {
				// Reports only when both the SKU details and the purchase are present. Any
				// exception while reporting is logged and swallowed, so a tracking failure does
				// not break the purchase callback.
				if(item!=null&&purchase!=null){
					try{
						PerforMadTrackingCode.onEvent(TDMainActivity.this, "user", "iap", purchase.getSku()
				    	         );
						Map<String, Object> eventValue = new HashMap<String, Object>();
						// Revenue is the price string from SkuDetails as given, while the currency
						// tag is fixed.
						eventValue.put("af_revenue", item.getPrice());
						eventValue.put("af_content_type", purchase.getItemType());
						eventValue.put("af_content_id", purchase.getSku());
						eventValue.put("af_currency", "USD");
						AppsFlyerLib.trackEvent(TDMainActivity.this, "af_purchase", eventValue);
					}catch ( Exception e) {
						Log.d(TDMainActivity.class.getSimpleName(), e.getMessage());
					}
				}
			}
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the tracking, attribution and Facebook app-event sessions, which the matching
		// calls in onPause stop.
		PerforMadTrackingCode.onStart(this);
		AppsFlyerLib.onActivityResume(this);
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PerforMadTrackingCode.onStop(this);
		AppsFlyerLib.onActivityPause(this);
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onExit() {
		super.onExit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// A what of 2000 carries a native JSON command. MSG_FROM_INAPP carries a billing result to
		// forward to native code. Returning true marks every message as handled, including unknown
		// codes.
		switch (msg.what) {
		case 2000:
			this.handleCPPMsg((JSONObject) msg.obj);
			break;
		case InAppManage.MSG_FROM_INAPP:
			TDMessageHandle.sharedInstance().HandleMsgFromNativeJava((JSONObject) msg.obj);
			break;
		default:
			break;
		}
		return true;
	}
	
	private void handleCPPMsg(JSONObject jObj){
		if(jObj==null)
			return ;
		// The opt getters never throw. A class name that matches neither case falls through to the
		// framework's HandleMsgFromCPP. params may be null, and both named handlers then return
		// without acting.
		String cls=jObj.optString(EventFromCPP.KEY_CLASS);
		String fun=jObj.optString(EventFromCPP.KEY_FUNCTION);
		JSONObject params=jObj.optJSONObject(EventFromCPP.KEY_PARAMS);
		switch(cls){
		case "InAppManage":
			TDMessageHandle.sharedInstance().handleInAppManageMessage( fun, params);
			return ;
			
		case "FacebookSDK":
			this.handleSDKMessage( fun, params);
			return;
		default:
				break;
		}
		
		this.HandleMsgFromCPP( cls,fun,params);
	}
	
	

	/**
	 * Records the library path and this class on DownloaderActivity statics. If the expansion
	 * files are missing or not unzipped, it starts the downloader, finishes this activity and
	 * returns false. It returns true only when both checks pass.
	 */
	public boolean DownloadAndExtractObbFile(String libsoPath) {
		boolean expansionFilesDelivered=true;
		DownloaderActivity.LIB_SO_PATH = libsoPath;
		DownloaderActivity.MainClass = this.getClass();
		if (!DownloaderActivity.expansionFilesDelivered(this)||
			!DownloaderActivity.expansionFilesUnzipPed(this)) {
			Intent intentDownloaderActivity = new Intent();
			intentDownloaderActivity.setClass(this, DownloaderActivity.class);
			this.startActivityForResult(intentDownloaderActivity, 0);
			expansionFilesDelivered=false;
			this.finish();
		}
		return expansionFilesDelivered;
	}
	
    @Override
    protected void handleSDKMessage(String functionName, JSONObject params) {
		// A null params object is ignored even for logout, which does not read it.
		if(params==null)
			return ;
    	switch (functionName) {
    	  case "FacebookSDK::login":
    		  this.doFacebookSDKLogin(params);
    		  break;
    	  case "FacebookSDK::logout":
    		  this.doFacebookSDKLogout(params);
    		  break;
    	  case "FacebookSDK::openurl":
    		  this.doOpenUrl(params);
    		  break;
    	default:
    		break;
    	}
    }
    
    private void doFacebookSDKLogout(JSONObject params){
    	LoginManager.getInstance().logOut();
    }
   
    private void doFacebookSDKLogin(JSONObject params){
    	// The flag is set before login starts, so onActivityResult sends the login result to
    	// callbackManager.
    	GameResultType.setResultType(GameResultType.ActivityResultType.facebookType);
    	LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }
    
    private void doOpenUrl(JSONObject params){
    	// The key is read as spelled, "nomalurl"; if the key is absent, optString gives an empty
    	// URL.
    	String normalurl=params.optString("nomalurl");
    	String facebookurl=params.optString("facebookurl");
    	try {
    		  // getPackageInfo throws when the Facebook app is not installed. Any exception here,
    		  // including failure to start the profile intent, opens the plain URL instead.
    		  getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		  String urlstr="fb://profile/"+facebookurl;
    		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
    		  this.startActivity(intent);
    		} catch (Exception e) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalurl));
      		  	this.startActivity(intent);
    		}
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// For payments, InAppManage gets the result first, and the base class sees it only if
    	// billing does not consume it. Every branch resets the flag so a later result does not
    	// reuse a stale type. The Facebook and normal branches never call the base class.
    	if(GameResultType.getResultType()==GameResultType.ActivityResultType.payType){
    		if (!InAppManage.sharedInstance().ActivityResult(requestCode, resultCode,
                    intent)) {
    			super.onActivityResult(requestCode, resultCode, intent);
            }
    		GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
    	}else if(GameResultType.getResultType()==GameResultType.ActivityResultType.facebookType){
    		GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
    		this.callbackManager.onActivityResult(requestCode, resultCode, intent);
    	}else{
    		GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
    	}
    }
    
}
