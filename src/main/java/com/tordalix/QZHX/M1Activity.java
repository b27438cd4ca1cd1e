/*
 * Base activity that keeps the screen as context and the app's SysApplication for subclasses, and
 * gives layouts a back handler that finishes the screen.
 */
package com.tordalix.QZHX;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/** The base of the app's screens. */
public class M1Activity extends Activity {

	protected Context context;
	protected SysApplication sysApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		sysApplication = (SysApplication) getApplication();
	}

	public void back(View view) {
		finish();
	}
}
