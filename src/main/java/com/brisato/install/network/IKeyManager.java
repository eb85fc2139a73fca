/*
 * Rewrites a download URL before connecting; key entries are added as a string map.
 */
package com.brisato.install.network;

import java.util.Map;

public interface IKeyManager {
	public void addKeyInfo(Map<String,String> map);
	public String getKeyUrlStr(String url);
}
