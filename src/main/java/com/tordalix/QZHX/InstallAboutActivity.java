/*
 * Shows a title and the app's name followed by its installed version name, which is read from the
 * package manager.
 */
package com.tordalix.QZHX;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** About: the app's name and version. */
public class InstallAboutActivity extends M1Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_about);
		((TextView) findViewById(R.id.text_title)).setText("关于");
		// If the lookup fails, the version stays empty, so the text ends with the app name and a
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// never: it is our own package
		}
		((TextView) findViewById(R.id.text_about)).setText(getString(R.string.app_name) + " " + version);
	}
}
