/*
 * Process-wide singleton over NetworkBaseCore that queues the update package download and the
 * version check. The first getInstance call builds it with the given handler. Later calls only
 * swap in the new application context and ignore the handler. Results reach listeners registered
 * on the base class.
 */
package com.brisato.install.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.brisato.install.network.MuliteDownloadFileTask;
import com.brisato.install.network.NetworkBaseCore;
import com.brisato.install.network.NetworkTask;

import java.util.HashMap;
import java.util.Map;

public class NetworkManager extends NetworkBaseCore{
	private static NetworkManager self;
	Context mContext;
	
	public static NetworkManager getInstance(Handler mHandler, Context context) {
		if (self == null) {
			self = new NetworkManager(mHandler, context);
		} else {
			self.mContext = context.getApplicationContext();
		}
		
		return self;
	}
	
	public NetworkManager(Handler handler, Context context) {
		super(context, handler);
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Evaluated once when the class loads, from the external storage root at that moment.
	 */
	public final static String APK_PATH = Environment
			.getExternalStorageDirectory() + "/Brisato/apks/";

	public static boolean isSDAvailable() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public static String getDownloadPath(Context context) {
		if (!isSDAvailable()) {
			// Without mounted external storage, files go under this app's private data directory.
			return Environment
					.getDataDirectory().getAbsolutePath()
					+ "/data/"
					+ context.getPackageName() + "/files/Brisato/apks/";
		} else {
			return APK_PATH;
		}
	}
	
	public MuliteDownloadFileTask downloadBrisatoTVByIdMulite(
			MuliteDownloadFileTask task, String id, String verifyCode) {
		String path = getDownloadPath(mContext);
		String url = UrlsService.getURL(UrlsService.URL_DOWNLOAD_TV);
		// The incoming task is always replaced, and id serves as the file name in the chosen
		// download directory.
		task = new MuliteDownloadFileTask(UrlsService.URL_DOWNLOAD_TV, url, path,
				id, 0, verifyCode);
		task.attach = id;
		task.token = "tvdownload";
		addDownloadTask(task);
		return task;
	}
	
	public void checkNewVersion() {
		String url = UrlsService.getURL(UrlsService.URI_GET_CHECKUPDATE);
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("lang", "1");
		jsonParams.put("ver", "10086");
		jsonParams.put("support", "0");
		NetworkTask task = new NetworkTask(UrlsService.URI_GET_CHECKUPDATE,
				url, jsonParams);
		// The fixed parameters travel with the request, and listeners get the result under
		// URI_GET_CHECKUPDATE.
		addTask(task, false);
	}
}
