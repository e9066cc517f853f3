// Stand-in for Play's expansion-file downloader: it fetches nothing. The main .obb of this
// version is taken as delivered when it lies in the OBB folder; started, this activity unzips
// it into LIB_SO_PATH and starts MainClass again.
package com.google.expansion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloaderActivity extends Activity {
	public static String LIB_SO_PATH;
	public static Class<?> MainClass;

	static File mainObbFile(Context context) {
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.w("DownloaderActivity", e);
		}
		// This follows Play's naming for a main expansion file, but a failed version lookup here
		// falls back to version 0.
		return new File(context.getObbDir(), "main." + version + "." + context.getPackageName() + ".obb");
	}

	public static boolean expansionFilesDelivered(Context context) {
		return mainObbFile(context).isFile();
	}

	public static boolean expansionFilesUnzipPed(Context context) {
		String[] files = new File(LIB_SO_PATH).list();
		return files != null && files.length > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (expansionFilesDelivered(this)) {
			try (ZipFile zip = new ZipFile(mainObbFile(this))) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					File out = new File(LIB_SO_PATH, entry.getName());
					out.getParentFile().mkdirs();
					if (entry.isDirectory())
						continue;
					try (InputStream in = zip.getInputStream(entry); FileOutputStream os = new FileOutputStream(out)) {
						in.transferTo(os);
					}
				}
				startActivity(new Intent(this, MainClass));
			} catch (IOException e) {
				Log.e("DownloaderActivity", "unzip failed", e);
			}
		}
		finish();
	}
}
