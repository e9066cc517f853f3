/*
 * Puts a splash image in front of the game once per process: showSplash starts this activity and
 * finishes its caller, and onCreate shows the image, then after SPLASH_MILLIS on the main looper
 * starts TDMainActivity and finishes itself. The static sShown flag lets every later call pass
 * straight through.
 */
package com.cylatra.seaofwar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obnezo.uncharted.R;

/** Shows the splash image a moment, once a process, then starts the game's activity. */
public class SplashActivity extends Activity {
	/**
	 * The tests idle the main looper for this long to reach the activity that comes next.
	 */
	static final long SPLASH_MILLIS = 1500;
	private static boolean sShown = false;

	/** The first call starts the splash, finishes the caller and answers true; later calls answer false. */
	public static boolean showSplash(Activity caller) {
		if (sShown)
			return false;
		sShown = true;
		caller.startActivity(new Intent(caller, SplashActivity.class));
		caller.finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.splash);
		setContentView(image);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashActivity.this, TDMainActivity.class));
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
