/*
 * Holds one row of the downloadInfo table; only size has a setter, so a part's progress is changed
 * in place and then written back.
 */
package com.brisato.install.network;

/**
 * 单个下载线程的下载记录：文件路径、线程id、已下载大小
 */
public class DownloadInfo {
	private String path;
	private int id;
	private int size;

	public DownloadInfo(String path, int id, int size) {
		this.path = path;
		this.id = id;
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
