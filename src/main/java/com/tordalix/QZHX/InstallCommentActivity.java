/*
 * Feedback screen: submit trims the typed text and refuses empty text with a toast. Otherwise it
 * posts the text on a background AsyncTask. The task's result then picks either a thank-you toast
 * that closes the screen, or a network-error toast that keeps the screen and its text open.
 */
package com.tordalix.QZHX;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Feedback: sends the text to the app's server. */
public class InstallCommentActivity extends M1Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_comment);
		((TextView) findViewById(R.id.text_title)).setText("意见反馈");
	}

	public void submit(View v) {
		String text = ((EditText) findViewById(R.id.edit_comment)).getText().toString().trim();
		if (text.equals("")) {
			Toast.makeText(context, "请输入您的意见", Toast.LENGTH_SHORT).show();
			return;
		}
		new SendComment().execute(text);
	}

	class SendComment extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						getString(R.string.server_url) + "feedback").openConnection();
				// Requesting output turns the request into a POST, and the body is the raw UTF-8
				// text with no form encoding.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(params[0].getBytes("UTF-8"));
				out.close();
				// Any status but 200, or any exception while connecting or writing, counts as a
				// failure.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			if (sent) {
				Toast.makeText(context, "提交成功，谢谢您的意见", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(context, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
