/*
 * Host that network tasks report results to, and that supplies a Context and the shared
 * DownloadInfoManager.
 */
package com.brisato.install.network;

import android.content.Context;

public interface INetworkManager {
	/**
	 * 异步回调结果
	 * @param what 
	 * @param src
	 */
	public void onNetworkTaskResult(int what,NetworkTask src);
	
	public Context getContext();
	
	public DownloadInfoManager getDownloadInfoManager();
}
