/*
 * An IntentService that, on its worker thread, copies the file at the url extra into update.apk in
 * the app's external downloads folder. It then starts an ACTION_VIEW intent with the
 * package-archive type on that file. A download error is logged and shown as a toast, and no
 * install intent is started.
 */
package com.daltaro.yinchuan_customer.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.daltaro.yinchuan_customer.utils.L;
import com.daltaro.yinchuan_customer.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载intent中"url"指向的新版本安装包，完成后交给系统安装
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		// The name labels the IntentService's worker thread.
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		// The fixed name means each download overwrites the file of the previous one.
		File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at end of stream, writing only the len
			// bytes actually read, e.g. a final read of 100 bytes writes 100, not 8192.
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			L.e("下载失败: " + e);
			// Called from the worker thread, so the variant for other threads is used.
			UIUtils.showToastShort4OtherThread("更新下载失败，请稍后重试");
			// Returning here skips the install intent below.
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// A Service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
