/*
 * Checks a remote version endpoint on a background thread and, when the server reports a higher
 * version code than the installed one, asks the user on the UI thread whether to download it.
 * checkAppUpdate starts a new thread that runs _checkAppUpdate, which sends a GET request, reads
 * the whole body and parses it as JSON with fields ret and result. A dialog is posted only when
 * ret is 0 and result.version exceeds UIUtils.getVersionCode. Its positive button starts
 * DownloadService with apk_file as the url extra.
 */
package com.daltaro.yinchuan_customer.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.daltaro.yinchuan_customer.service.DownloadService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtils {

	private static void _checkAppUpdate() {
		String url = "https://app.update-server.example:9801/get/version?cid=41&type=android";
		URL mUrl = null;
		HttpURLConnection conn = null;
		try {
			mUrl = new URL(url);
			conn = (HttpURLConnection) mUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();

			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String response = "", readLine = null;
			// readLine strips line terminators, so each line gets a newline back; the JSON parser
			// treats those as whitespace.
			while ((readLine = br.readLine()) != null) {
				response += readLine + "\n";
			}
			br.close();
			isr.close();
			is.close();
			L.e(response);
			JSONObject json = new JSONObject(response);
			int ret = json.getInt("ret");
			if (ret == 0) {
				JSONObject result = json.getJSONObject("result");
				int version = result.getInt("version");
				final String apk_file = result.getString("apk_file");
				final String description = result.getString("description");
				// Example: a server version of 12 against an installed 11 shows the dialog, while
				// 11 or lower does nothing, so an equal version never prompts.
				if (version > UIUtils.getVersionCode()) {// 需要更新
					// This method runs off the main thread, so the dialog is built through
					// runOnUiThread, which posts it to the application's handler.
					UIUtils.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							IOSAlertDialog dialog = new IOSAlertDialog(
									APPManager.getInstance().currentActivity());
							dialog.setTitle("检测到更新");
							dialog.setMessage(TextUtils.isEmpty(description) ? "检测到软件有新版本，请立即更新！"
									: description);
							dialog.setNegativeButton("以后再说", null);
							dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent downloadIntent = new Intent(
											UIUtils.getApplication(),
											DownloadService.class);
									downloadIntent.putExtra("url", apk_file);
									UIUtils.getApplication().startService(
											downloadIntent);
								}
							});
							dialog.show();
						}
					});
				}
			}
		} catch (IOException e) {
			// Network and parse failures are only printed, so the caller gets no signal and no
			// dialog appears.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception, so the connection is disconnected
			// even when reading or parsing fails.
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public static void checkAppUpdate() {
		// Uses a fresh thread because Android does not allow network access on the main thread.
		new Thread() {

			@Override
			public void run() {
				_checkAppUpdate();
			}
		}.start();
	}

}
