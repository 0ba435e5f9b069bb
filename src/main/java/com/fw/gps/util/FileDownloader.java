/*
 * Streams the HTTP body into a ".part" file beside the target and renames it into place only after
 * the whole body has been copied, so the target name never holds a partial download. A non-200
 * status, any exception or a failed rename returns -1.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking download into the app's files directory; call it off the UI thread.
 */
public class FileDownloader {
	/**
	 * Saves url to getFilesDir()/subDir/fileName. Returns the byte count, or -1 on failure.
	 */
	public static int download(String url, String subDir, String fileName) {
		File dir = new File(Application.getContext().getFilesDir(), subDir);
		File file = new File(dir, fileName);
		File part = new File(dir, fileName + ".part");
		try {
			dir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Fifteen seconds to connect and thirty between reads; a timeout arrives as an
			// exception and so becomes -1.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return -1;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			int total = 0;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			// The previous file is deleted before the rename. If the rename still fails, -1 is
			// returned and the .part file stays on disk.
			file.delete();
			return part.renameTo(file) ? total : -1;
		} catch (Exception e) {
			e.printStackTrace();
			// The catch also covers a failing close in the finally block; removing the partial
			// file means the next attempt starts from scratch.
			part.delete();
			return -1;
		}
	}
}
