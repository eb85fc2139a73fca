/*
 * Foreground service that downloads an update package, reports progress to local socket clients
 * and launches the package once it is installed. onCreate registers a package-added receiver,
 * starts a thread that accepts clients on a fixed port, and asks the shared NetworkManager to
 * start the download and a version check. Download callbacks build messages of the form
 * state#package#loadSize#process#path, and a SocketSendThread sends each one to one client, chosen
 * by list index. The version check result copies the verify code onto the running download task.
 */
package com.brisato.install.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.brisato.install.network.DownloadFileTask;
import com.brisato.install.network.MuliteDownloadFileTask;
import com.brisato.install.network.NetworkTask;
import com.brisato.install.network.OnDownloadTaskListener;
import com.brisato.install.network.OnNetworkTaskListener;
import com.brisato.util.lib.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InstallService extends Service implements OnDownloadTaskListener, OnNetworkTaskListener{
	public static final boolean DEBUG = true;
	private static final String TAG = "InstallService";
	
	static final int INSTALLER_SERVER_PORT = 32524;

	/**
	 * These codes are the first field of every message sent to socket clients.
	 */
	public static final int STATE_DOWNLOAD_CHECK = 0;	//下载未检查
	public static final int STATE_DOWNLOAD_UPDATE = 1;	//下载中
	public static final int STATE_DOWNLOAD_COMP = 2;		//下载完成
	public static final int STATE_DOWNLOAD_FAILED = 3;	//下载失败
	public static final int STATE_DOWNLOAD_NO_PASS = 4;	//下载文件校验错误
	public static final int STATE_INSTALL_AND_START = 5;	//安装成功，启动应用
	
	private NetworkManager mNetworkManager;
	
	private UpdateInfo info = null;
	MuliteDownloadFileTask downloadTask = null;
	
	/**
	 * Counts install-and-start messages that were written, and PackageInstallReceiver waits for it
	 * to reach the client count.
	 */
	final AtomicInteger count_over = new AtomicInteger();
	
	File file = null;
	ServerSocket server = null;
	
	/**
	 * The two lists run in parallel: index i of each belongs to the same client, so they must be
	 * added to and removed from together.
	 */
	List<Socket> socketList = Collections.synchronizedList(new ArrayList<Socket>());
	List<DataOutputStream> writerList = Collections.synchronizedList(new ArrayList<DataOutputStream>());
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	private PackageInstallReceiver mReceiver;
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		mReceiver = new PackageInstallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
		
		Notification no = new Notification(R.drawable.ic_launcher, "TV助手配置中...", System.currentTimeMillis());
		no.setLatestEventInfo(this, "TV助手配置中...", "TV助手文件正在下载", null);
		startForeground(-1, no);
		
		SocketThread thread = new SocketThread();
		thread.start();
		
		mNetworkManager = NetworkManager.getInstance(new Handler(), this);
		mNetworkManager.addDownloadTaskListener(this);
		mNetworkManager.addNetworkTaskListener(this);
		
		// The null task argument is replaced by the manager. The returned task is kept so
		// onDestroy can stop it and the version check can set its verifyCode.
		downloadTask = mNetworkManager.downloadBrisatoTVByIdMulite(downloadTask, "update.apk", null);
		// The response arrives in onNetworkTaskStateChanged with what equal to
		// URI_GET_CHECKUPDATE.
		mNetworkManager.checkNewVersion();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		stopForeground(true);

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// the manager is shared, so this service's listeners and download leave it
		mNetworkManager.removeDownloadTaskListener(this);
		mNetworkManager.removeNetworkTaskListener(this);
		mNetworkManager.stopNetworkTask(downloadTask);
		
		try {
			// Each client's stream and socket are closed by their shared index.
			for (int i = 0; i < socketList.size(); i++) {
				writerList.get(i).close();
				socketList.get(i).close();
			}
			
			if (server != null) {
				server.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
		
	private class PackageInstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string carries the package name, so a contains check matches the target
			// package.
			String pkg = intent.getDataString();
			if (pkg.contains("com.brisato.play")) {
            	Intent i = getPackageManager().getLaunchIntentForPackage("com.brisato.play");
    			startActivity(i);
    			
    			for (int j = 0; j < writerList.size(); j++) {
    				SocketSendThread thread = new SocketSendThread(j, STATE_INSTALL_AND_START + "#com.brisato.play" + "#0#0" + "#null");
    				thread.start();
    			}

    			// Spins until every client's send thread has counted its message, so the service
    			// stops only after all clients were told.
    			while (count_over.get() != writerList.size()){}
    			
    			stopSelf();
			}
        }
	}
	
	@Override
	public void onDownloadTaskStateChanged(int what, int state, long loadSize,
			int process, DownloadFileTask downloadFileTask) {
		// Only events for the URL_DOWNLOAD_TV task are handled; others are ignored.
		if (what == UrlsService.URL_DOWNLOAD_TV) {
			if (state == NetworkTask.DOWNLOAD_COMPLETE) {	//下载完成
				file = new File(downloadFileTask.filePath);
				if (file.exists()) {
					// With no clients connected the service opens the installer itself; otherwise
					// each client is sent the file path.
					if (writerList.size() == 0) {
						installApk(this, file);
					} else {
						for (int i = 0; i < writerList.size(); i++) {
							SocketSendThread thread = new SocketSendThread(i, STATE_DOWNLOAD_COMP + "#com.brisato.play" + "#0#0" + "#" + file.getAbsolutePath());
							thread.start();
						}
					}
				}
			} else if (state == NetworkTask.DOWNLOAD_UPDATE) {	//下载中
				for (int i = 0; i < writerList.size(); i++) {
					// For example, loadSize 2048 and process 40 give the message
					// "1#com.brisato.play#2048#40#null".
					SocketSendThread thread = new SocketSendThread(i, STATE_DOWNLOAD_UPDATE + 
							"#" + "com.brisato.play" + "#" + loadSize + 
							"#" + process + "#" + "null");
					thread.start();
				}
			} else if (state == NetworkTask.DOWNLOAD_NO_PASS_VERIFY) {	//下载文件校验错误
				for (int i = 0; i < writerList.size(); i++) {
					SocketSendThread thread = new SocketSendThread(i, STATE_DOWNLOAD_NO_PASS + "#com.brisato.play" + "#0#0" + "#null");
					thread.start();
				}
			} else if (state == NetworkTask.DOWNLOAD_FAILED) {	//下载失败
				for (int i = 0; i < writerList.size(); i++) {
					SocketSendThread thread = new SocketSendThread(i, STATE_DOWNLOAD_FAILED + "#com.brisato.play" + "#0#0" + "#null");
					thread.start();
				}
			}
		}
	}

	@Override
	public void onNetworkTaskStateChanged(int what, String url, int state,
			NetworkTask networkTask) {
		if (what == UrlsService.URI_GET_CHECKUPDATE) {
			String result = networkTask.getResult();
			// An empty result or a failed parse leaves the verify code on downloadTask unchanged.
			if (!TextUtils.isEmpty(result)) {
				info = JSONParser.parseUpdateInfo(getBaseContext(),
						result);
				if (info != null) {
					downloadTask.verifyCode = info.getVerifyCode();
				}
			}
		}
	}

	public static void installApk(Context context, File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is needed because the caller may be a Service rather than an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	class SocketThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			try {
				server = new ServerSocket(INSTALLER_SERVER_PORT);
				// Accepts clients until accept throws, which closing server in onDestroy causes.
				while (true) {
					Socket socket = server.accept();
					socketList.add(socket);
					
					DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
					writerList.add(writer);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	class SocketSendThread extends Thread {
		int index;
		String msg;
		public SocketSendThread(int index, String msg) {
			this.index = index;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			super.run();
			DataOutputStream writer = null;
			Socket socket = null;
			try {
				writer = writerList.get(index);
				socket = socketList.get(index);
				if (socket != null) {
					if (writer != null) {
						// writeUTF sends a two-byte length followed by modified UTF-8, so clients
						// must read with readUTF.
						writer.writeUTF(msg);
						writer.flush();
					}
				}
				
				// Only install-and-start messages raise count_over.
				if (msg.startsWith(STATE_INSTALL_AND_START + "#")) {
					count_over.incrementAndGet();
				}
			} catch (IOException e) {
				// On a failed write the client is closed and both of its entries are removed, so
				// the indexes of later clients shift down by one.
				try {
					writer.close();
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					socketList.remove(socket);
					writerList.remove(writer);
				}
				socketList.remove(socket);
				writerList.remove(writer);
				
				e.printStackTrace();
			}
		}
	}
}
