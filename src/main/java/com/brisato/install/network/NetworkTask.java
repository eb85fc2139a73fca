/*
 * Performs one URL-encoded form POST of its key/value parameters to url and keeps the HTTP status,
 * the response body and a state code. run marks the task running, reports REQ_START, merges common
 * parameters through keyManager, calls executeNetwork, then reports REQ_SUCC or REQ_FAILED. Each
 * report goes through sendMessage to manager.onNetworkTaskResult, which lets the manager advance
 * its queue. stopTask detaches the manager, so a stopped task reports nothing more. Two tasks are
 * equal when their taskId and token match, and getBundle, the Bundle constructor and the copy
 * constructor carry a task's fields between objects.
 */
package com.brisato.install.network;

import android.os.Bundle;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求处理线程
 */
public class NetworkTask implements Runnable {

	/** 网关请求等待 */
	public static final int REQ_WAIT = 10;
	/** 网关请求开始 */
	public static final int REQ_START = 11;
	/** 网关请求失败 */
	public static final int REQ_FAILED = -1;
	/** 网关请求成功 */
	public static final int REQ_SUCC = 0;

	/**
	 * Download states use 100 and up or negative values apart from the request codes; the final
	 * ones are recognised in NetworkBaseCore.onNetworkTaskResult and isExistTask.
	 */
	public static final int DOWNLOAD_WAIT = 100;
	public static final int DOWNLOAD_START = 101;
	public static final int DOWNLOAD_UPDATE = 102;
	public static final int DOWNLOAD_COMPLETE = 103;

	public static final int DOWNLOAD_FAILED = -2;
	public static final int DOWNLOAD_NO_PASS_VERIFY = -3;

	/** 日志tag */
	private static final String TAG = "NetworkTask";

	/**
	 * Holds -1 until a response arrives; it is set to 200, 404 or 500 from the response, or 900 to
	 * 903 after an exception, and other HTTP codes leave it at -1.
	 */
	public int mWebStatus = -1;

	public int taskId = -1;

	/**
	 * True only during run; sendMessage reports nothing while it is false.
	 */
	public boolean isRun = false;

	protected IKeyManager keyManager;

	public String url;
	protected String jsonStr;
	public Object attach;
	public String verifyCode = null;
	public String webContent;
	public int state = REQ_WAIT;// 任务当前的状态类型
	public String token = null;
	// 保存任务的键值
	protected Map<String, String> jsonKey = new HashMap<String, String>();

	public boolean isBelongsContinQueue = false;

	/**
	 * Volatile because stopTask may clear it on another thread while run is reporting.
	 */
	protected volatile INetworkManager manager;

	/**
	 * Once set, a later run does nothing; only the Bundle and copy constructors carry it to a new
	 * task.
	 */
	public boolean isReqStop = false;

	public NetworkTask(int taskID) {
		this.state = REQ_WAIT;
		this.token = null;
		this.verifyCode = null;
		jsonKey = new HashMap<String, String>();
		this.taskId = taskID;
	}
	
	public NetworkTask(int taskID,String url){
		this.state = REQ_WAIT;
		this.token = null;
		this.verifyCode = null;
		jsonKey = new HashMap<String, String>();
		this.taskId = taskID;
		this.url = url;
	}

	/**
	 * 构造函数
	 * @param taskID
	 * 		任务网络的ID
	 * @param url
	 * 		任务网络的URL
	 * @param jsonStr
	 * 		任务网络的json字符串
	 */
	public NetworkTask(int taskID, String url, String jsonStr) {
		this.url = url;
		this.taskId = taskID;
		this.jsonStr = jsonStr;
		this.state = REQ_WAIT;
		this.token = null;
		this.verifyCode = null;
		jsonKey = new HashMap<String, String>();

	}

	/**
	 * 构造函数
	 * @param taskID
	 * 		任务网络的ID
	 * @param url
	 * 		任务网络的URL
	 * @param jsonKey
	 * 		任务网络的键值对
	 */
	public NetworkTask(int taskID, String url, Map<String, String> jsonKey) {
		this.url = url;
		this.state = REQ_WAIT;
		this.token = null;
		this.verifyCode = null;
		// The map is kept as given, not copied, so addPara and the common parameters added in run
		// write into the caller's map; a null map is replaced in run.
		this.jsonKey = jsonKey;
		this.taskId = taskID;
	}

	/**
	 * 带有bundle的构造函数
	 * @param bun
	 * 		带有任务信息的bundle
	 */
	public NetworkTask(Bundle bun) {
		// jsonKey, attach and the managers are not carried; jsonKey keeps its field default, a
		// missing state reads as 0 (REQ_SUCC), and missing task_id and web_status read as -1.
		this.url = bun.getString("url");
		this.jsonStr = bun.getString("json_str");
		// getBundle() 以 "jsonStr" 为键保存
		if (this.jsonStr == null) {
			this.jsonStr = bun.getString("jsonStr");
		}
		this.webContent = bun.getString("web_content");
		this.token = bun.getString("token");
		this.state = bun.getInt("state");
		this.verifyCode = bun.getString("verify");
		this.taskId = bun.getInt("task_id", -1);
		this.mWebStatus = bun.getInt("web_status", -1);
		this.isRun = bun.getBoolean("is_run");
		this.isBelongsContinQueue = bun.getBoolean("is_contin_queue");
		this.isReqStop = bun.getBoolean("is_req_stop");
	}

	/**
	 * 拷贝构造函数
	 * @param oldTask
	 */
	public NetworkTask(NetworkTask oldTask) {
		this.taskId = oldTask.taskId;
		this.url = oldTask.url;
		this.jsonStr = oldTask.jsonStr;
		if (null != oldTask.jsonKey) {
			// The parameters go into a separate map, so changes to the copy do not touch the
			// original; verifyCode, keyManager and manager are not copied, so a copy never reports
			// back.
			this.jsonKey = new Hashtable<String, String>();
			if (oldTask.jsonKey != null && oldTask.jsonKey.size() > 0) {
				this.jsonKey.putAll(oldTask.jsonKey);
			}
		}
		this.state = oldTask.state;
		this.isRun = oldTask.isRun;
		this.webContent = oldTask.webContent;
		this.mWebStatus = oldTask.mWebStatus;
		this.attach = oldTask.attach;
		this.token = oldTask.token;
		this.isBelongsContinQueue = oldTask.isBelongsContinQueue;
		this.isReqStop = oldTask.isReqStop;
	}

	/**
	 * 根据taskId和token计算哈希值
	 */
	public int hashCode() {
		// Must stay consistent with equals: only taskId and token count.
		final int prime = 31;
		int result = 1;
		// For taskId 5 and a null token: 31*1+5 = 36, then 31*36+0 = 1116.
		result = prime * result + taskId;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	/**
	 * 对象比较
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass task never equals a plain NetworkTask with the
		// same taskId and token.
		if (getClass() != obj.getClass())
			return false;
		NetworkTask other = (NetworkTask) obj;
		if (taskId != other.taskId)
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	/**
	 * 获取网络管理类
	 * @return
	 */
	public INetworkManager getManager() {
		return manager;
	}

	/**
	 * 获取网络请求任务的bundle
	 * @return
	 */
	public Bundle getBundle() {
		Bundle bun = new Bundle();
		// jsonKey, attach and the managers are left out, so a task rebuilt from this bundle sends
		// no parameters unless new ones are added.
		bun.putString("url", this.url);
		bun.putString("jsonStr", this.jsonStr);
		bun.putString("web_content", this.webContent);
		bun.putString("token", this.token);
		bun.putInt("state", this.state);
		bun.putString("verify", this.verifyCode);
		bun.putInt("task_id", this.taskId);
		bun.putInt("web_status", this.mWebStatus);
		bun.putBoolean("is_run", this.isRun);
		bun.putBoolean("is_contin_queue", this.isBelongsContinQueue);
		bun.putBoolean("is_req_stop", this.isReqStop);
		return bun;
	}

	/**
	 * 获取具体json键值对中的值
	 * @param key
	 * @return
	 */
	public String getPara(String key) {
		if (jsonKey == null)
			return null;
		return jsonKey.get(key);
	}

	/**
	 * 获取请求结果
	 * @return
	 */
	public String getResult() {
		return webContent;
	}

	/**
	 * 获取具体json键值对中的值
	 * @param key
	 * @return
	 */
	public String getJsonValue(String key) {
		if (jsonKey == null)
			return null;
		return jsonKey.get(key);
	}

	/**
	 * 获取请求的网络状态
	 * @return
	 */
	public int getStatus() {
		return mWebStatus;
	}

	/**
	 * 获取请求的结果类型
	 * @return
	 */
	public int getResCode() {
		return state;
	}

	/**
	 * 设置添加公共请求参数的管理器
	 * @param keyManager
	 */
	public void setKeyManager(IKeyManager keyManager) {
		this.keyManager = keyManager;
	}

	/**
	 * 线程启动函数，执行网络请求
	 */
	@Override
	public void run() {
		if (!isReqStop) {
			isRun = true;
			// A task without a url fails at once and makes no request.
			if (this.url == null) {
				this.state = REQ_FAILED;
				sendMessage();
			} else {
				this.state = REQ_START;
				sendMessage();
				if (this.jsonKey == null) {
					this.jsonKey = new HashMap<String, String>();
				}
				// 添加公共参数
				if (this.keyManager != null) {
					// Common parameters are merged on each run, so they overwrite same-named
					// parameters set earlier.
					this.keyManager.addKeyInfo(this.jsonKey);
				}

				executeNetwork();
				// This last report carries the final REQ_SUCC or REQ_FAILED set by executeNetwork.
				sendMessage();

			}
			isRun = false;
		} 
	}

	/**
	 * 停止执行本网络请求任务
	 */
	public void stopTask() {
		// An HTTP call already under way is not interrupted; it finishes, but with manager null
		// its result is never reported, and isRun false makes executeNetwork return at once if it
		// has not started.
		manager = null;
		keyManager = null;
		isRun = false;
		isReqStop = true;
	}

	/**
	 * 设置网络任务管理类
	 * @param networkTaskManager
	 */
	public void setManager(INetworkManager networkTaskManager) {
		this.manager = networkTaskManager;
	}

	/**
	 * 向客户端发送消息，通知网络请求实时情况
	 */
	protected void sendMessage() {
		// The field is read once, so a stopTask between the check and the call cannot clear it
		// halfway.
		INetworkManager manager = this.manager;
		if (isRun && manager != null) {
			manager.onNetworkTaskResult(state, this);
		}
	}

	/**
	 * 向网络请求添加一组键值对
	 * @param key
	 * @param value
	 */
	public void addPara(String key, String value) {
		if (jsonKey == null) {
			jsonKey = new Hashtable<String, String>();
		}
		// A null value is stored as an empty string, so the key is still sent with no value.
		if (value == null) {
			value = "";
		}
		jsonKey.put(key, value);
	}

	/**
	 * 执行源网络请求
	 * @return boolean 
	 * 		true：网络请求成功，false:网络请求失败
	 */
	protected boolean executeNetwork() {
		if (this.url == null || this.jsonKey == null || !isRun) {
			this.mWebStatus = -1;
			this.state = REQ_FAILED;
			return false;
		}
		// Failure is preset, so any exception below leaves the task in REQ_FAILED.
		this.state = REQ_FAILED;
		this.webContent = null;
		this.mWebStatus = -1;
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(url);
		List<NameValuePair> value = new ArrayList<NameValuePair>();
		// Parameters are sent in the map's iteration order, which HashMap does not fix.
		Iterator<String> keys = jsonKey.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String v = jsonKey.get(key);
			BasicNameValuePair nvp = new BasicNameValuePair(key, v);
			value.add(nvp);
		}
		try {
			UrlEncodedFormEntity encode = new UrlEncodedFormEntity(value,
					HTTP.UTF_8);
			mPost.setEntity(encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// Connecting and each read wait at most 10 seconds.
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 10000);
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
			HttpResponse response = mHttpClient.execute(mPost);
			int res = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				webContent = EntityUtils
						.toString(response.getEntity());
			}
			// Only 200 counts as success; a 302, for example, leaves mWebStatus at -1.
			if (res == 200)// 调用成功
			{
				mWebStatus = 200;
			} else if (res == 404) {// 找不到服务器
				mWebStatus = 404;
			} else if (res == 500) {// 内部错误
				mWebStatus = 500;
			}
		} catch (ClientProtocolException e) {
			// Order matters: ConnectTimeoutException is an InterruptedIOException and both are
			// IOExceptions, so the narrower codes 901 and 902 must be caught before 903.
			mWebStatus = 900;
		} catch (ConnectTimeoutException e) {
			mWebStatus = 901;
		} catch (InterruptedIOException e) {
			mWebStatus = 902;
		} catch (IOException e) {
			mWebStatus = 903;
		} catch (Exception e) {
			mWebStatus = -1;
		}
		// Each call creates its own client, so its connections are released here on every path.
		mHttpClient.getConnectionManager().shutdown();
		// The body is dropped for every non-200 result, so getResult returns null even when a 404
		// or 500 page was received.
		if (mWebStatus != 200) {
			if (this.webContent != null) {
				this.webContent = null;
			}
			this.state = REQ_FAILED;
			return false;
		}
		this.state = REQ_SUCC;
		return true;
	}

	@Override
	public String toString() {
		return "NetworkTask [mWebStatus=" + mWebStatus + ", taskId=" + taskId
				+ ", isRun=" + isRun + ", keyManager=" + keyManager + ", url="
				+ url + ", verify=" + verifyCode + ", jsonStr=" + jsonStr
				+ ", attach=" + attach + ", webContent=" + webContent
				+ ", state=" + state + ", token=" + token + ", jsonKey="
				+ jsonKey + "]";
	}

	/**
	 * 获取网络请求任务执行状态
	 * @return
	 */
	public boolean isRunning() {
		// A stopped task counts as not running even while its HTTP call is still finishing.
		return isRun && !isReqStop;
	}

}
