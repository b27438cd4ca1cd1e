/*
 * Each start command runs one download on a new thread, broadcasts every status string, and then
 * stops the service. A stop flag shared by all instances ends the copy loop early.
 */
package com.tordalix.QZHX.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tordalix.QZHX.InstallActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Downloads "url" to "dir"/"filename", telling its progress by DOWNLOAD_ACTION. */
public class DownloadService extends Service {

	/**
	 * Static, so setStop and onDestroy can end a download run by any instance.
	 */
	private static volatile boolean stop = false;

	public static void setStop(boolean stop) {
		DownloadService.stop = stop;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		final File file = new File(intent.getStringExtra("dir"), intent.getStringExtra("filename"));
		// Cleared on each start so that an earlier stop doesn't cancel the new download.
		stop = false;
		new Thread() {
			public void run() {
				status(download(url, file));
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	private String download(String url, File file) {
		try {
			URLConnection connection = new URL(url).openConnection();
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long read = 0;
			for (int n; !stop && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				read += n;
				// With a 102400-byte file, the first 8192-byte read reports 8192 * 100 / 102400 =
				// 8%.
				status("正在下载 " + read * 100 / length + "%");
			}
			out.close();
			in.close();
			if (!stop) {
				return "下载完成,点击安装";
			}
			// A stopped download leaves no partial file, and the same holds when anything throws.
			file.delete();
			return "已停止下载";
		} catch (Exception e) {
			file.delete();
			return "下载失败";
		}
	}

	private void status(String status) {
		sendBroadcast(new Intent(InstallActivity.DOWNLOAD_ACTION).putExtra("status", status));
	}

	@Override
	public void onDestroy() {
		stop = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
