/*
 * Turns the update-check response into an UpdateInfo. It returns null when the input is null,
 * lacks infoObj or fails to parse.
 */
package com.brisato.install.service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public static UpdateInfo parseUpdateInfo(Context context,String jsonStr) {
		UpdateInfo info = new UpdateInfo();
		if (jsonStr == null){
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (!obj.isNull("infoObj")) { // new version available
				JSONObject json = obj.getJSONObject("infoObj");
				info.setDescription(context, json.getString("version_description"));
				info.setVersion(json.getInt("version_num"));
				try {
					// A missing or non-integer forceUpdate counts as not forced, as does any value
					// other than 1.
					int forceUpdate = json.getInt("forceUpdate");
					if (forceUpdate == 1) {// 1为强制更新
						info.setForced(true);
					} else {
						info.setForced(false);
					}
				} catch (Exception e2) {
					info.setForced(false);
				}
				String url = json.getString("version_name");
				if (url == null) {
					return null;
				}
				// The download URL is the download root, then "/", then version_name, which also
				// becomes the file name.
				info.setUrl(UrlsService.getURL(UrlsService.URL_DOWNLOAD_URL)+"/"+url);
				info.setFileName(url);
				info.setVerifyCode(json.getString("md5filename"));
				return info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
