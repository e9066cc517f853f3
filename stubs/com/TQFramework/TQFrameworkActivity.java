// Stand-in for the C++ game engine's activity: it starts no engine, it only logs what the
// engine would be asked to do, so that the game's Java side runs on top of it.
package com.TQFramework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.utils.EventSender;

import org.json.JSONObject;

public class TQFrameworkActivity extends Activity {
	private static final String TAG = "TQFramework";
	protected EventSender mEventSender = new EventSender();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onSetSDK();
	}

	protected void onSetSDK() {
	}

	protected void useSDK(String sdk) {
		Log.i(TAG, "useSDK " + sdk);
	}

	protected boolean checkSDCardStatus() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True while the resources are still being fetched, so the game must not start yet. */
	protected boolean ExtractRes() {
		return !DownloadAndExtractObbFile(getDir("lib", MODE_PRIVATE).getPath());
	}

	public boolean DownloadAndExtractObbFile(String libsoPath) {
		return true;
	}

	protected void EnterGame() {
		Log.i(TAG, "EnterGame");
	}

	public void onExit() {
		finish();
	}

	protected void HandleMsgFromCPP(String cls, String function, JSONObject params) {
		Log.i(TAG, "HandleMsgFromCPP " + cls + " " + function + " " + params);
	}

	protected void handleSDKMessage(String functionName, JSONObject params) {
	}
}
