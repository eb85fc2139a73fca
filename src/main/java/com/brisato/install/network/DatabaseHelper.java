/*
 * Opens the SQLite file download.db at schema version 1 and, when the file is first created, makes
 * the downloadInfo table, which holds one row per download part: its path, part id and bytes done
 * (competeSize).
 */
package com.brisato.install.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存下载记录的数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE downloadInfo(path TEXT, id INTEGER, competeSize INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
