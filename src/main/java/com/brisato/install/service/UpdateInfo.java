/*
 * Carries one check-update answer: description, version number, forced flag, download url, file
 * name and the checksum string (md5filename in the JSON); only the checksum can be read back
 * through this class.
 */
package com.brisato.install.service;

import android.content.Context;

/**
 * 检查更新返回的版本信息
 */
public class UpdateInfo {
	private String description;
	private int version;
	private boolean forced;
	private String url;
	private String fileName;
	private String verifyCode;

	public void setDescription(Context context, String description) {
		this.description = description;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public String getVerifyCode() {
		return verifyCode;
	}
}
