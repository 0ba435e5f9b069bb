/*
 * Shows a progress dialog that cannot be cancelled and downloads the APK on a plain background
 * thread through FileDownloader, which writes it under the files directory. It then posts back
 * through a Handler on the main looper to close the dialog and either show a network-error toast
 * or start the installer. The installer reaches the file through a FileProvider URI whose
 * authority is the package name plus ".fileprovider", so the manifest must declare a provider with
 * that authority that covers the update folder.
 */
package com.fw.gps.util;

import java.io.File;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.gps.sostracker.R;

/**
 * Downloads a newer APK and hands it to the package installer.
 */
public class AppUpdater {
	private static final String DIR = "update/";
	private static final String APK = "update.apk";

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AppUpdater(Context context) {
		this.context = context;
	}

	public void startUpdate(final String apkUrl) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.loading));
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = FileDownloader.download(apkUrl, DIR, APK);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// FileDownloader reports every failure as -1, including a non-200 reply,
						// so only that value counts as an error.
						if (result == -1) {
							Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_LONG).show();
						} else {
							// The path is rebuilt from getFilesDir(), DIR and APK exactly as
							// FileDownloader builds it; the two must stay in agreement.
							install(new File(new File(context.getFilesDir(), DIR), APK));
						}
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI, and NEW_TASK is needed because
		// the context need not be an Activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
