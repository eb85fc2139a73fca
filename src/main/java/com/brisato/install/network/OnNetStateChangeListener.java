package com.brisato.install.network;

/**
 * 网络状态监听接口，用来监听手机网络变化<br>
 * 在客户端中，进行实现
 */
public interface OnNetStateChangeListener {
	/**
	 * 网络状态发送改变 
	 * @param type
	 * 		连接类型：ConnectivityManager.TYPE_ETHERNET,ConnectivityManager.TYPE_MOBILE...
	 * @param isNet
	 * 		网络状态，true:可用，false:不可用
	 */
	public void onNetStateChanged(int type, boolean isNet);
}
