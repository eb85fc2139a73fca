/*
 * Server address settings: a domain and project name, URLs by integer type or for checking, and
 * first and available addresses, the first read and written with a Context.
 */
package com.brisato.install.network;

import android.content.Context;

public interface IUrl {
	public void setDomain(String domain);
    public String getDomain();
    public void setProjName(String name);
    public String getUrl(int type);
    public String getCheckUrl();
    public String getIPAddress();
    public void setFirstAddress(Context context,String addr);
    public String getFirstAddress(Context context);
    
    public void setAvailableAddress(String addr);
}
