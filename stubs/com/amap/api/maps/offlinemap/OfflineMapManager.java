// Stand-in for the AMap SDK's offline map manager, which can't be had here: see README.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class OfflineMapManager {

	/** status: -1 error, 0 loading (completeCode is the percent), 4 stored, 5 stopped. */
	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String downName);
	}

	private final OfflineMapDownloadListener listener;
	private volatile boolean stopped;

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		this.listener = listener;
	}

	private File file(String city) {
		return new File(MapsInitializer.sdcardDir, city + ".dat");
	}

	public boolean downloadByCityName(final String city) throws AMapException {
		// Unlike the AMap SDK, which fetches packages from its own servers, this downloads from
		// the amap.offline.url system property plus the encoded city name. It returns false
		// without starting when that property or sdcardDir is unset.
		final String base = System.getProperty("amap.offline.url");
		if (base == null || MapsInitializer.sdcardDir == null) {
			return false;
		}
		stopped = false;
		new Thread() {
			public void run() {
				File file = file(city);
				try {
					file.getParentFile().mkdirs();
					URLConnection connection = new URL(base + URLEncoder.encode(city, "UTF-8")).openConnection();
					long length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long read = 0;
					for (int n; !stopped && (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						read += n;
						post(0, (int) (read * 100 / length), city);
					}
					out.close();
					in.close();
					if (stopped) {
						file.delete();
					}
					post(stopped ? 5 : 4, 100, city);
				} catch (Exception e) {
					file.delete();
					post(-1, 0, city);
				}
			}
		}.start();
		return true;
	}

	private void post(final int status, final int completeCode, final String city) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onDownload(status, completeCode, city);
			}
		});
	}

	public void remove(String city) {
		file(city).delete();
	}

	public void stop() {
		stopped = true;
	}
}
