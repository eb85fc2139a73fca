/*
 * Stores per-thread download progress in the SQLite table downloadInfo, one row per path and
 * thread id holding its byte count in competeSize. The writable database is opened once in the
 * constructor and kept for the object's lifetime. Every method is synchronized on the instance, so
 * calls from several download threads run one at a time. A path is taken as unfinished for as long
 * as any row for it remains.
 */
package com.brisato.install.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoManager {
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * Opens the database immediately, so constructing this on the main thread does the disk work
	 * there.
	 */
	public DownloadInfoManager(Context context){
		this.helper = new DatabaseHelper(context);
		this.db = helper.getWritableDatabase();
	}
	/**
	 * 插入下载记录
	 * @param info
	 */
	public synchronized void insert(DownloadInfo info) {
		// No existence check: inserting the same path and id twice adds a second row unless the
		// table's schema forbids it.
		db.execSQL("INSERT INTO downloadInfo(path,id,competeSize) VALUES(?, ?, ?)",
				new Object[]{info.getPath(), info.getId(),info.getSize()});
		
	}
	
	/**
	 * 删除下载记录
	 * @param path
	 * @param threadId
	 */
	public synchronized void delete(String path, int threadId) {
		db.execSQL(
				"DELETE FROM downloadInfo WHERE path=? AND id=?",
				new Object[] { path, threadId });
	}

	/**
	 * 更新下载记录
	 * @param info
	 */
	public synchronized void update(DownloadInfo info) {
		// Only changes an existing row; if none matches, nothing is written.
		db.execSQL(
				"UPDATE downloadInfo SET competeSize=? WHERE path=? AND id=?",
				new Object[] { info.getSize(), info.getPath(),info.getId() });
	}

	/**
	 * 查询下载到的文件大小
	 * @param path
	 * @param threadId
	 * @return
	 */
	public synchronized DownloadInfo query(String path,int threadId){
		// Returns null when no row matches; only the first matching row is read.
		Cursor c = db.rawQuery(
						"SELECT path,id,competeSize FROM downloadInfo WHERE path=? AND id=?",
						new String[] { path, String.valueOf(threadId) });
		DownloadInfo info = null;
		if (c.moveToNext()) {
			info = new DownloadInfo(c.getString(0),c.getInt(1),c.getInt(2));
		}
		c.close();
		return info;
	}
	
	/**
	 * 已下载大小之和等于totalsize时删除该文件的所有下载记录
	 * @param path
	 * @param totalsize
	 */
	public synchronized void deleteAll(String path,long totalsize){
		// Example: rows of 1000 and 2000 bytes with totalsize 3000 remove every row for the path;
		// with 2999 they are kept.
		Cursor c = db.rawQuery(
						"SELECT SUM(competeSize)FROM downloadInfo WHERE path=?",
						new String[] { path });
		if(c.moveToNext()) {
			long pos = c.getLong(0); 
			if(pos == totalsize){
				db.execSQL(
						"DELETE FROM downloadInfo WHERE path=? ",
						new Object[] { path });
			}
		}
		c.close();
	}
	
	/**
	 * 删除该文件的所有下载记录
	 * @param path
	 */
	public synchronized void deleteAll(String path){
		db.execSQL(
				"DELETE FROM downloadInfo WHERE path=? ",
				new Object[] { path });
	}
	
	/**
	 * 查询所有没下载完成的任务
	 * @return
	 */
	public synchronized List<String> queryUndone(){
		// Lists each distinct path that still has any row, relying on rows being deleted once a
		// file is done.
		Cursor c = db.rawQuery("SELECT DISTINCT path FROM downloadInfo", null);
		List<String> paths = new ArrayList<String>();
		while (c.moveToNext()) {
			paths.add(c.getString(0));
		}
		c.close();
		return paths;
	}

}
