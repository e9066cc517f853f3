/*
 * Base class for the Robolectric tests. Before each test it mounts an SD card, registers
 * com.android.vending with a billing service that binds to play, and writes a main expansion file
 * holding libgame.so into the OBB directory. Helpers then drive the app the way the platform and
 * the engine would: launch follows activity hand-offs, engine posts a message to the game's
 * handler, settle drains the main looper and the billing worker threads, and sent and logs read
 * what was logged under each tag.
 */
package com.cylatra.seaofwar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The host's part: a device with an SD card, Google Play (the billing stand-in) and this version's .obb. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected Application app;
	protected PlayBillingStandIn play;

	@Before
	public void device() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		// BillingTest removes this package again to reach the case with no store installed.
		installPackage("com.android.vending");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "BillingService";
		// This resolver entry lets IabHelper's queryIntentServices check find a service for the
		// bind intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
		play = new PlayBillingStandIn(app);
		// Binding that same intent then connects to play's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), play);
		// The file is named in the main.<version>.<package>.obb form with version 1, and
		// LaunchTest checks that its single entry shows up under DownloaderActivity.LIB_SO_PATH.
		File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("libgame.so"));
			zip.write("engine".getBytes());
		}
	}

	protected void installPackage(String name) {
		shadowOf(app.getPackageManager()).addPackage(name);
	}

	/** Starts the launcher activity and follows each activity it hands on to, until one stays. */
	protected Activity launch() throws Exception {
		Intent intent = new Intent(app, TDMainActivity.class);
		while (true) {
			Activity activity = Robolectric
					.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Idling for SPLASH_MILLIS lets the splash's delayed start fire before the finishing
			// check below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS));
			// The launch rests at the first activity that hasn't finished; otherwise the loop goes
			// on to build whatever that activity started next.
			if (!activity.isFinishing())
				return activity;
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** The engine's part: posts a message to the game's handler and lets the app answer. */
	protected void engine(int what, String json) throws Exception {
		// The parsed JSON object is the message's obj. The tests use what 2000 to call a Java
		// class and 3000 to send results back to the engine.
		TDMainActivity.mHandler.obtainMessage(what, new JSONObject(json)).sendToTarget();
		settle();
	}

	/** Runs the main looper until no billing worker is left and nothing waits in it. */
	protected void settle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean working;
		do {
			// Each pass idles the looper, then joins every thread named IabHelper. The loop
			// repeats because a joined worker posts its result to the looper, and handling that
			// result may start another worker.
			main.idle();
			working = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals("IabHelper")) {
					thread.join();
					working = true;
				}
		} while (working || !main.isIdle());
	}

	/** What reached the C++ side, in order. */
	protected List<String> sent() {
		// This relies on the app logging every event bound for the engine under the EventSender
		// tag.
		return logs("EventSender");
	}

	protected List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}
