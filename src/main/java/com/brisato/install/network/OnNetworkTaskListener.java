package com.brisato.install.network;

/**
 * 网络请求监听接口，用来监听网络请求任务状态<br>
 * 在客户端中，进行实现
 */
public interface OnNetworkTaskListener{
	/**
	 * 网络请求任务状态发送改变 
	 * @param taskID
	 * 		任务标识
	 * @param oldToken
	 * 		请求任务的token
	 * @param state
	 * 		请求执行状态
	 * @param nt
	 * 		网络请求任务
	 */
	public void onNetworkTaskStateChanged(int taskID, String oldToken,
			int state, NetworkTask nt);
}
