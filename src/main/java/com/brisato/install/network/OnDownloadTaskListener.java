package com.brisato.install.network;

/**
 * 下载任务监听接口，用来监听下载任务状态<br>
 * 在客户端中，进行实现
 */
public interface OnDownloadTaskListener {
	/**
	 * 下载状态发送改变 
	 * @param taskID
	 * 		任务标识
	 * @param state
	 * 		下载状态
	 * @param copySize
	 * 		下载数据大小
	 * @param percent
	 * 		下载百分比
	 * @param dt
	 * 		下载任务对象
	 */
	public void onDownloadTaskStateChanged(int taskID, int state, long copySize,
			int percent, DownloadFileTask dt);
}
