/*
 * Builds server URLs as baseUrl plus projUrl plus a path chosen by task id. For example,
 * URI_GET_CHECKUPDATE gives baseUrl followed by Brisato/app/CheckUpdateAction, and an unknown id
 * gives only baseUrl plus Brisato/. baseUrl is static, so setDomain changes the URLs for every
 * caller.
 */
package com.brisato.install.service;

import android.content.Context;

import com.brisato.install.network.IUrl;

/**
 * URL configuration.
 */
public class UrlsService implements IUrl {
	
	private static String testUrl = "http://203.0.113.10:8080/";
	private static String baseUrl = "https://www.apps-host.example:8080/";
	private static String projUrl = "Brisato/";

	public UrlsService() {

	}
	
	public static boolean isReady() {
		// Ready means only that baseUrl is non-null and non-empty.
		if (baseUrl != null && baseUrl.length() > 0) {
			return true;
		}
		return false;
	}

	
	public static final int URL_DOWNLOAD_URL = 0; // 下载的APK文件所在服务器地址根目录
	public static final int URL_DOWNLOAD_TV = 42;
	public static final int URI_GET_CHECKUPDATE = 6; // 检查更新

	public static String getURL(int taskId) {		
		String ret = baseUrl + projUrl;
		
		String subUrl = "";
		switch (taskId) {
			case URL_DOWNLOAD_TV:	subUrl = "nibiruweb/BrisatoApkDownloadAction?ver=152"; break;
			case URL_DOWNLOAD_URL: subUrl = "download/";break;	
			case URI_GET_CHECKUPDATE:subUrl = "app/CheckUpdateAction";break;
		}

		ret = ret + subUrl;
		return ret;
	}

	@Override
	public String getFirstAddress(Context context) {
		return null;
	}

	@Override
	public void setFirstAddress(Context context, String address) {}

	@Override
	public void setProjName(String name) {}

	@Override
	public void setAvailableAddress(String address) {}

	@Override
	public String getIPAddress() {
		return null;
	}

	@Override
	public String getDomain() {
		return baseUrl;
	}

	@Override
	public void setDomain(String domain) {
		baseUrl = domain;
	}

	@Override
	public String getUrl(int taskId) {
		return getURL(taskId);
	}

	@Override
	public String getCheckUrl() {
		return null;
	}
}
