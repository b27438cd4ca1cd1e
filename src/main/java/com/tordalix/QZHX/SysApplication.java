/*
 * At process start, a background thread fetches version.json from the server. When its versionName
 * differs from the installed one, the thread stores that name and its url. The getters return
 * empty strings until then, and always when the check fails.
 */
package com.tordalix.QZHX;

import android.app.Application;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/** Asks the app's server at start whether a newer version is out. */
public class SysApplication extends Application {

	private volatile String versionUrl = "";
	private volatile String newVersionName = "";
	Thread versionCheck;

	@Override
	public void onCreate() {
		super.onCreate();
		versionCheck = new Thread() {
			public void run() {
				try {
					URL address = new URL(getString(R.string.server_url) + "version.json");
					// The \A delimiter makes the Scanner return the whole body as one token.
					JSONObject version = new JSONObject(new Scanner(address.openStream(), "UTF-8").useDelimiter("\\A").next());
					String name = version.getString("versionName");
					// Any difference counts, not only a higher name.
					if (!name.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
						newVersionName = name;
						versionUrl = version.getString("url");
					}
				} catch (Exception e) {
					// no server: no new version
				}
			}
		};
		versionCheck.start();
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public String getNewVersionName() {
		return newVersionName;
	}
}
