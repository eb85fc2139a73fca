/*
 * Runs request tasks strictly one after another and download tasks concurrently, and passes every
 * task state change to registered listeners through the handler. Requests wait in taskList, and
 * only its head is submitted to mExecutor. When the head reports a final state,
 * onNetworkTaskResult takes it off the queue and executeNextTask submits the new head. Downloads
 * are recorded in mDownloadTasks and handed straight to the three-thread pool. The notify methods
 * post runnables that walk the listener lists while holding lock. shutDownloadNetwork stops every
 * task and nulls both executors, after which the add methods and executeNextTask do nothing.
 */
package com.brisato.install.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 网络访问核心类，管理着网络访问与下载的核心功能。<br>
 * 数据请求任务按队列依次执行；下载任务由3个线程的线程池执行。
 */
public class NetworkBaseCore implements INetworkManager {

	/** 日志tag */
	static final String TAG = "NetworkCore";

	
	/**
	 * lock guards taskList and mDownloadTasks wherever they change or are copied, and the
	 * listener loops in the notify runnables. stopLock is used only by stopNetworkTask.
	 */
	final static Object lock = new Object();
	final static Object stopLock = new Object();
	/** 控制网络访问的线程池 */
	ExecutorService mExecutor = Executors.newCachedThreadPool();

	/** 控制下载的线程池 */
	ExecutorService mExServiceDownload = Executors.newFixedThreadPool(3);

	/** 储存下载任务的列表 */
	protected final ArrayList<DownloadFileTask> mDownloadTasks = new ArrayList<DownloadFileTask>();

	/** 消息队列 */
	Handler mHandler;
	
	/** 上下文 */
	Context mContext;
	
	/**
	 * Supplies the URL of a queued request whose own url is null, looked up by its taskId; it is
	 * set only by the three-argument constructor.
	 */
	IUrl mUrl;

	/** 储存请求任务的队列 */
	protected LinkedList<NetworkTask> taskList = new LinkedList<NetworkTask>();

	/** 保存下载任务的相关信息 */
	private DownloadInfoManager mInfoManager;

	/** 保存下载任务状态监听的列表 */
	List<OnDownloadTaskListener> mDownloadListenerList;

	/** 保存网络任务状态监听的列表 */
	List<OnNetworkTaskListener> mNetworkTaskListenerList;

	/** 保存网络状态监听的列表 */
	List<OnNetStateChangeListener> mNetworkStateListenerList;

	/**
	 * Every notification is posted to handler, so a null handler means no listener is ever called.
	 */
	public NetworkBaseCore(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
		mInfoManager = new DownloadInfoManager(context);
		mDownloadListenerList = new ArrayList<OnDownloadTaskListener>();
		mNetworkTaskListenerList = new ArrayList<OnNetworkTaskListener>();
		mNetworkStateListenerList = new ArrayList<OnNetStateChangeListener>();
	}
	
	public NetworkBaseCore(Context context, Handler handler, IUrl url) {
		this(context,handler);
		mUrl = url;
	}

	/**
	 * 执行下一个网络请求任务
	 */
	public synchronized void executeNextTask() {
		if (taskList != null)
			synchronized (taskList) {
				// peek leaves the head in the queue while it runs; it is removed only by
				// removeFirstTask, so each call submits the current head again and must follow a
				// change of head.
				NetworkTask t = taskList.peek();
				if (t != null && mExecutor != null && !mExecutor.isShutdown()
						&& !mExecutor.isTerminated()) {
					// A task left without a url, with no mUrl either, still runs and reports
					// REQ_FAILED straight away.
					if(t.url==null&&mUrl!=null){
						t.url = mUrl.getUrl(t.taskId);
					}
					// Without a manager the task's sendMessage reports nothing, so the queue would
					// never advance past it.
					t.setManager(this);
					mExecutor.execute(t);
				}
			}
	}

	/**
	 * 从队列中删除网络任务
	 * @param t
	 * @return
	 */
	synchronized boolean removeTask(NetworkTask t) {
		// Removes the task from both lists whichever one holds it; the result is true even when it
		// was in neither.
		synchronized(lock)
		{
			if (taskList != null)
				this.taskList.remove(t);
			if (mDownloadTasks != null)
				this.mDownloadTasks.remove(t);
		}
		return true;
	}

	/**
	 * 添加网络任务
	 * @param t 网络任务
	 * @param isHigh 是否高优先级，如果是，添加任务到正在执行的任务之后、所有等待任务之前，否则到尾部
	 */
	public synchronized void addTask(NetworkTask t, boolean isHigh) {
		// Duplicates are judged by NetworkTask.equals, so a task with the same taskId and token
		// already in either list is silently ignored.
		if (t != null && taskList != null && mExecutor != null
				&& !taskList.contains(t) && !mDownloadTasks.contains(t))
		{
			synchronized(lock)
			{
				// With an empty queue the index is 0 and the task becomes the head; with [A, B] it
				// lands at index 1, giving [A, t, B].
				if (isHigh) {
					// The head is the running request, so a high task goes right behind it, before
					// every waiting one.
					this.taskList.add(Math.min(1, taskList.size()), t);
				} else {
					this.taskList.addLast(t);
				}
				// Marks the task as a queued request, so finishing or stopping it starts the next
				// request.
				t.isBelongsContinQueue = true;
				// A size of 1 means the queue was empty, so the new task is the head and nothing
				// else will start it; otherwise the running head starts the next one when it
				// finishes.
				if (taskList.size() == 1)
					executeNextTask();
			}
		}
	}

	/**
	 * 添加下载任务
	 * @param t 下载任务
	 */
	public synchronized void addDownloadTask(DownloadFileTask t) {
		if (t != null && mDownloadTasks != null
				&& mExServiceDownload != null
				&& !mExServiceDownload.isShutdown()
				&& !mDownloadTasks.contains(t) && !taskList.contains(t)) {
			// Keeps a finished download from advancing the request queue in onNetworkTaskResult
			// and stopNetworkTask.
			t.isBelongsContinQueue = false;
			t.setManager(this);
			synchronized (lock) {
				mDownloadTasks.add(t);
			}
			// At most three downloads run at once; later ones wait inside the pool while already
			// listed in mDownloadTasks.
			mExServiceDownload.execute(t);
		}
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * 停止某个网络任务
	 * @param task
	 */
	public synchronized void stopNetworkTask(NetworkTask task) {
		//复制一份列表，防止遍历的时候列表被更改
		List<NetworkTask> tempList = new ArrayList<NetworkTask>();
		tempList.addAll(taskList);
		tempList.addAll(mDownloadTasks);
		
		synchronized(stopLock)
		{
			// indexOf compares with equals, so the task stopped is the stored instance with the
			// same taskId and token, not necessarily the argument itself.
			int i = tempList.indexOf(task);
			if (i >= 0) {
				NetworkTask finder = tempList.get(i);
				if (finder != null) {
					// stopTask clears the task's manager, so nothing it does afterwards reaches
					// onNetworkTaskResult.
					finder.stopTask();
					if (finder.isBelongsContinQueue) {
						// The next request starts only when the stopped one was the queue head;
						// stopping a waiting request just drops it.
						if (removeFirstTask(finder)) {
							executeNextTask();
						}
					}
					// Drops the task from whichever list still holds it; for a stopped head
					// removeFirstTask has already polled it.
					removeTask(finder);
				}
			}
		}
	}

	/**
	 * 销毁网络相关组件
	 */
	public void shutDownloadNetwork() {
		// Tasks are stopped before the executors shut down; shutdown does not interrupt running
		// work, but stopped tasks no longer report back, and clearing the handler makes later
		// notify calls do nothing.
		clearTasks();
		clearDownloadTask();
		if (mExecutor != null) {
			mExecutor.shutdown();
			mExecutor = null;
		}
		if (mExServiceDownload != null) {
			mExServiceDownload.shutdown();
			mExServiceDownload = null;
		}
		if (mDownloadListenerList != null) {
			mDownloadListenerList.clear();
		}
		if (mNetworkTaskListenerList != null) {
			mNetworkTaskListenerList.clear();
		}
		if (mNetworkStateListenerList != null) {
			mNetworkStateListenerList.clear();
		}
		mHandler = null;
	}

	/**
	 * 移除所有网络任务，并停止相关数据交互
	 */
	public synchronized void clearTasks() {
		// Stops every queued request, the running head included, and does not call
		// executeNextTask, so the queue stays empty until addTask.
		if (taskList != null && taskList.size() > 0) {
			synchronized (lock) {
				List<NetworkTask> tempList = new ArrayList<NetworkTask>();
				tempList.addAll(taskList);
				for (NetworkTask task : tempList) {
					task.stopTask();
				}
				if (taskList.size() != 0) {
					taskList.clear();
				}
			}
		}
	}

	/**
	 * 检查某个网络任务是否存在
	 * @param token
	 * @return 
	 * 		true:指定的网络任务存在，false:指定的网络任务不存在
	 */
	public boolean isExistTask(String token) {
		// Looks only at the first task with this token, downloads before requests, and treats it
		// as existing only while it is not in one of the four final states listed.
		if (token != null) {
			List<NetworkTask> templist = new ArrayList<NetworkTask>();
			synchronized (lock) {
				templist.addAll(mDownloadTasks);
				templist.addAll(taskList);
			}
			for (NetworkTask task : templist) {
				if (task.token != null && task.token.equals(token)) {
					if (task.state == NetworkTask.DOWNLOAD_FAILED
							|| task.state == NetworkTask.DOWNLOAD_COMPLETE
							|| task.state == NetworkTask.REQ_SUCC
							|| task.state == NetworkTask.REQ_FAILED) {
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获得某个网络任务
	 * @param token
	 * @return
	 * 		返回传入参数代表的网络任务，如果不存在，返回null
	 */
	public NetworkTask getTaskByToken(String token) {
		// Returns the first match by token, searching downloads before requests; finished tasks
		// are returned as long as they are still listed.
		if (token != null) {
			List<NetworkTask> templist = new ArrayList<NetworkTask>();
			synchronized (lock) {
				templist.addAll(mDownloadTasks);
				templist.addAll(taskList);
			}
			for (NetworkTask task : templist) {
				if (task.token != null && task.token.equals(token)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * 清除所有下载任务
	 */
	public void clearDownloadTask() {
		// Stops every download, then empties the list; tasks still waiting in the pool stay
		// stopped when they start, since isReqStop is set.
		if (mDownloadTasks != null && mDownloadTasks.size() > 0) {
			synchronized (lock) {
				List<DownloadFileTask> tempList = new ArrayList<DownloadFileTask>();
				tempList.addAll(mDownloadTasks);
				for (DownloadFileTask task : tempList) {
					task.stopTask();
				}
				if (mDownloadTasks.size() != 0) {
					mDownloadTasks.clear();
				}
			}
		}
	}

	/**
	 * 添加网络请求状态监听
	 * @param listener
	 */
	public void addNetworkTaskListener(OnNetworkTaskListener listener) {
		// The list allows duplicates, so a listener added twice is called twice, and each remove
		// call takes out one occurrence.
		mNetworkTaskListenerList.add(listener);
	}

	/**
	 * 移除网络请求状态监听
	 * @param listener
	 */
	public void removeNetworkTaskListener(OnNetworkTaskListener listener) {
		mNetworkTaskListenerList.remove(listener);
	}

	/**
	 * 添加下载状态监听
	 * @param listener
	 */
	public void addDownloadTaskListener(OnDownloadTaskListener listener) {
		mDownloadListenerList.add(listener);
	}

	/**
	 * 移除下载状态监听
	 * @param listener
	 */
	public void removeDownloadTaskListener(OnDownloadTaskListener listener) {
		mDownloadListenerList.remove(listener);
	}

	/**
	 * 添加网络连接情况监听
	 * @param listener
	 */
	public void addNetChangeListener(OnNetStateChangeListener listener) {
		mNetworkStateListenerList.add(listener);
	}

	/**
	 * 移除网络连接情况监听
	 * @param listener
	 */
	public void removeNetChangeListener(OnNetStateChangeListener listener) {
		mNetworkStateListenerList.remove(listener);
	}

	/**
	 * 通知客户端状态开始改变
	 */
	void notifyNetworkTaskStateChanged(NetworkTask nt) {
		if (mHandler != null) {
			// The copy fixes the state at the time of the call, so listeners see each transition
			// even if the task changes again before the handler runs.
			final NetworkTask sendTask = new NetworkTask(nt);
			mHandler.post(new Runnable() {
				public void run() {
					synchronized(lock)
					{
						for (OnNetworkTaskListener listener : mNetworkTaskListenerList) {
							if (listener != null) {
								listener.onNetworkTaskStateChanged(sendTask.taskId,
										sendTask.token, sendTask.state, sendTask);
							}
						}
					} 
				}
			});
		}
	}

	/**
	 * 通知客户端状态开始改变
	 */
	public void notifyDownloadTaskStateChanged(final DownloadFileTask task) {
		if (mHandler != null) {
			// Unlike the request case, the live task is passed, so listeners read state, copySize
			// and percent as they are when the runnable runs.
			mHandler.post(new Runnable() {
				public void run() {
					synchronized(lock)
					{ 
						for (OnDownloadTaskListener listener : mDownloadListenerList) {
							if (listener != null) {
								listener.onDownloadTaskStateChanged(task.taskId,
										task.state, task.copySize, task.percent,
										task);
							}
						}
					} 
				}
			});
		}
	}

	/**
	 * 通知客户端网络状态改变
	 */
	void notifyNetStateChanged(final int type, final boolean isNet) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					synchronized(lock)
					{
						for (OnNetStateChangeListener listener : mNetworkStateListenerList) {
							if (listener != null) {
								listener.onNetStateChanged(type, isNet);
							}
						}
					} 
				}
			});
		}
	}

	/**
	 * 检查网络连接
	 * @param context
	 * @return true:有网络，false:无网络
	 */
	public static boolean checkNet(Context context) {
		// True only when an active network exists and reports itself connected.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 检查网络是否是wifi网络 <br>
	 * 
	 * 如果无网络返回true
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isWifiNet(Context context) {
		// Returns true both for a connected Wi-Fi network and when there is no connected network
		// at all; only a connected non-Wi-Fi network gives false.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return true;
		} else {
			if(network.getType() == ConnectivityManager.TYPE_WIFI){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查网络是否是wifi或者以太网
	 * @param context
	 * @return true:是WiFi或者以太网，false:非WiFi和以太网
	 */
	public static boolean isWifiOrEthernet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			if(network.getType() == ConnectivityManager.TYPE_WIFI || 
			   network.getType() == ConnectivityManager.TYPE_ETHERNET){
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查WiFi热点是否开启
	 * @param context
	 * @return true:已开启，false:没开启
	 */
	public static boolean isWifiAPStart(Context context) {
		// getWifiApState is looked up by reflection, so any failure to find or call it ends in
		// false; a reported value above 10 is reduced by 10, so 13 and 3 both give true.
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifimanager.getClass().getMethod("getWifiApState");
			int state = (Integer) method.invoke(wifimanager);
			if (state > 10) {
				state -= 10;
			}
			if (state == 3) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取本机IPv4地址，优先返回192.168网段的地址
	 * @return 本机IP，找不到时返回null
	 */
	public static String getLocalHostIp() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			List<String> ipList = new ArrayList<String>();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					// 判断是否是ip地址
					if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
						if (ip.getHostAddress().startsWith("192.168")) {
							return ip.getHostAddress();
						} else {
							ipList.add(ip.getHostAddress());
						}
					}
				}
			}
			if (ipList.size() > 0) {
				return ipList.get(0);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached when no usable address exists or the interfaces cannot be listed.
		return null;
	}

	/**
	 * 更新网络状态，并通知客户端
	 * @param isNet 网络是否可用，true:可用，false:不可用
	 * @param type 连接类型：ConnectivityManager.TYPE_ETHERNET,ConnectivityManager.TYPE_MOBILE...
	 */
	public void updateNetworkState(boolean isNet, int type) {
		// The listener call takes the arguments in the opposite order, type first.
		notifyNetStateChanged(type, isNet);
	}

	/**
	 * 队列中移除网络请求任务
	 * @param networkTask 网络请求任务
	 * @return true:移除的是请求队列的第一个任务，false:不是队列的第一个任务
	 */
	public boolean removeFirstTask(NetworkTask networkTask) {
		synchronized(lock)
		{
			if (taskList != null) {
				// The head is matched by identity, not equals, so only the very instance that was
				// submitted counts as the running request.
				NetworkTask task = taskList.peek();
				if (task == networkTask) {
					// The head is removed here, and the early return leaves mDownloadTasks
					// untouched.
					this.taskList.poll();
					return true;
				} else {
					this.taskList.remove(networkTask);
				}
			}
			// Runs for every task that was not the head, so downloads leave mDownloadTasks
			// here.
			this.mDownloadTasks.remove(networkTask);
		} 
		return false;
	}

	/**
	 * 网络请求结果回调
	 */
	@Override
	public void onNetworkTaskResult(int result, NetworkTask task) {
		// Only the five final states listed change the queue; start and progress states are just
		// forwarded to listeners below.
		switch (task.state) {
		case NetworkTask.DOWNLOAD_FAILED:
		case NetworkTask.DOWNLOAD_COMPLETE:
		case NetworkTask.DOWNLOAD_NO_PASS_VERIFY:
		case NetworkTask.REQ_SUCC:
		case NetworkTask.REQ_FAILED:
			// removeFirstTask runs for every final task, including downloads, and the queue
			// advances only for requests that were the head.
			if (removeFirstTask(task) && task.isBelongsContinQueue) {
				executeNextTask();
			}
			break;
		default:
			break;
		}

		// Removal happens before notification, so listeners already see the next request started.
		if (task instanceof DownloadFileTask) {
			notifyDownloadTaskStateChanged((DownloadFileTask) task);
		} else {
			notifyNetworkTaskStateChanged(task);
		}
	}
	
	@Override
	public DownloadInfoManager getDownloadInfoManager() {
		return mInfoManager;
	}

}
