/*
 * Downloads one file in parallel by splitting it into blockSize ranges, each handled by a
 * SingleDownloadTask on a fixed 16-thread pool writing into a preallocated temp file. run fetches
 * the size, creates and sizes the file, submits the ranges, then polls once a second to sum worker
 * progress, resubmit failed workers, and compute percent and speed before the MD5 check and
 * rename. setManager must be called before run, since it supplies the progress store and run fails
 * at once without a manager. stopTask clears isRun so the polling loop exits, and run's finally
 * block always shuts the pool down and deletes the temp file unless the download completed.
 */
package com.brisato.install.network;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MuliteDownloadFileTask extends DownloadFileTask {
	private static final String TAG = "MuliteDownloadFileTask";
	/**
	 * Recomputed in run from totalSize and blockSize.
	 */
	public int singleCount = 10;
	/**
	 * 2 * 1024 * 1024 = 2097152 bytes per range.
	 */
	public long blockSize = 2 * 1024 * 1024;// 2M
	/**
	 * Seconds since the polling loop started, never less than 1; currentSize is the summed worker
	 * progress and currentTime the milliseconds at the last poll.
	 */
	public long usedTime = 0;
	public long currentSize;
	public long currentTime;
	/**
	 * Created in run and set back to null by stopMultiExecutor; addSingleDownloadTask ignores
	 * tasks while it is null or shut down.
	 */
	ExecutorService mExServiceSingleDownload = null;

	private DownloadInfoManager mDownloadManager;
	private Object lock = new Object();
	ArrayList<SingleDownloadTask> mSingleDownloadTasks = new ArrayList<SingleDownloadTask>();

	public MuliteDownloadFileTask(int id, String url, String dirName,String fileName, long totalSize) {
		super(id, url, dirName, fileName,totalSize);
	}
	public MuliteDownloadFileTask(int id, String url, String dirName,String fileName, long totalSize,String verifyCode) {
		super(id, url, dirName, fileName,totalSize,verifyCode);
	}

	public MuliteDownloadFileTask(Bundle bun) {
		super(bun);
		this.blockSize = bun.getLong("block_size");
		this.currentSize = bun.getLong("current_size");
		this.usedTime = bun.getLong("used_time");
		this.currentTime = bun.getLong("current_time");
		this.singleCount = bun.getInt("single_count");
	}

	public MuliteDownloadFileTask(MuliteDownloadFileTask obj) {
		super(obj);
		this.blockSize = obj.blockSize;
		this.currentSize = obj.currentSize;
		this.usedTime = obj.usedTime;
		this.currentTime = obj.currentTime;
		this.singleCount = obj.singleCount;
	}
	
	/**
	 * Unlike the base class, an empty rewritten URL also falls back to the plain url; a malformed
	 * one yields null.
	 */
	public URL getUrl() {
		URL downurl = null;
		try {
			String localurl = null;
			if(keyManager == null){
				localurl = url;
			}else{
				localurl = keyManager.getKeyUrlStr(url);
			}
			if(TextUtils.isEmpty(localurl)){
				localurl = url;
			}
			downurl = new URL(localurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return downurl;
	}

	// 获取文件总大小
	public void getFileSizeFromNet() {
		// A null URL makes openConnection throw a NullPointerException, which run's catch turns
		// into DOWNLOAD_FAILED.
		URL downurl = getUrl();
		try {
			HttpURLConnection conn = (HttpURLConnection) downurl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// Read before the connection is made, so url becomes the possibly rewritten URL from
			// getUrl, which is what the workers receive.
			this.url = conn.getURL().toString();
			this.totalSize = conn.getContentLength();
			conn.disconnect();

		} catch (ProtocolException e) {
			e.printStackTrace();
			totalSize = -1;
		} catch (IOException e) {
			e.printStackTrace();
			totalSize = -1;
		}
	}

	/**
	 * Skips null tasks, tasks already in the list by equals, and any task once the pool is missing
	 * or shut down.
	 */
	public synchronized void addSingleDownloadTask(SingleDownloadTask task)
	{
		if (task != null && mSingleDownloadTasks != null
				&& mExServiceSingleDownload != null
				&& !mExServiceSingleDownload.isShutdown())
		{
			if (!mSingleDownloadTasks.contains(task))
			{
				mSingleDownloadTasks.add(task);
				mExServiceSingleDownload.execute(task);
			}
		}
	}

	public synchronized void clearSingleDownloadTask()
	{
		// Iterates a copy so the loop does not depend on the list while each task is stopped.
		List<SingleDownloadTask> removeList = new ArrayList<SingleDownloadTask>();
		removeList.addAll(mSingleDownloadTasks);
		for (SingleDownloadTask task : removeList) {
			if (task != null) {
				task.stopTask();
			}
		}
		mSingleDownloadTasks.clear();
	}
	/**
	 * Only asks each worker to stop; the list is kept, unlike clearSingleDownloadTask.
	 */
	public synchronized void preStopSingleDownloadTask()
	{
		List<SingleDownloadTask> removeList = new ArrayList<SingleDownloadTask>();
		removeList.addAll(mSingleDownloadTasks);
		for (SingleDownloadTask task : removeList) {
			if (task != null) {
				task.reqStopTask();
			}
		}
	}
	
	@Override
	public void setManager(INetworkManager manager) {
		super.setManager(manager);
		// The progress store comes from the manager; stopTask later sets it back to null.
		this.mDownloadManager = this.manager.getDownloadInfoManager();
	}
	
	@Override
	public void run() {
		if (this.isReqStop) {
			return;
		}
		if (this.manager == null) {
			this.state = DOWNLOAD_FAILED;
			sendMessage();
			return;
		}
		this.isRun = true;

		try {
			// 首先删除清除之前下载进度
			if (this.mDownloadManager != null) {
				// Clears old progress rows for the normalized URL; a malformed url throws here and
				// ends in DOWNLOAD_FAILED.
				this.mDownloadManager.deleteAll(new URL(this.url).toString());
			}

			this.state = DOWNLOAD_WAIT;
			sendMessage();

			getFileSizeFromNet();

			if (totalSize <= 0) {
				this.state = DOWNLOAD_FAILED;
				sendMessage();
				return;
			}
			if (mDownloadFile == null) {
				mDownloadFile = createSDFileIncludeDir();// 建立SD卡里的文件
				if (mDownloadFile == null) {
					this.state = DOWNLOAD_FAILED;
					sendMessage();
					return;
				}
			}
			// Sizing the file to totalSize up front lets each worker write its range at its own
			// offset; "rwd" writes content straight to the device.
			RandomAccessFile randOut = new RandomAccessFile(mDownloadFile, "rwd");
			try {
				randOut.setLength(totalSize);
			} finally {
				randOut.close();
			}

			// Example: 5000000 bytes / 2097152 is about 2.38, giving 3 ranges: 0 to 2097151,
			// 2097152 to 4194303, and 4194304 to totalSize.
			this.singleCount = (int) Math.ceil(totalSize / (double) blockSize);
			if (singleCount <= 0) {
				singleCount = 1;
			}
			
			if(mExServiceSingleDownload == null){
				// At most 16 ranges download at once; the rest wait in the pool's queue.
				mExServiceSingleDownload = Executors.newFixedThreadPool(16);
			}
			for (int i = 0; i < singleCount; i++) {
				long s_start = i * blockSize;
				long s_end = (i + 1) * blockSize - 1;
				if (i == singleCount - 1) {
					s_end = totalSize;
				}
				SingleDownloadTask task = new SingleDownloadTask(i, totalSize,mDownloadManager, this.url, mDownloadFile,s_start, s_end);
				addSingleDownloadTask(task);
			}

			this.state = DOWNLOAD_START;
			sendMessage();

			boolean compelte = false;
			long starttime = System.currentTimeMillis();
			int lastPercent = 0;
			int nowpercent = 0;
			// Returns inside this loop still reach the finally block, so the pool is always shut
			// down.
			while (!compelte && isRun) {
				int icompelte = 0;
				currentSize = 0;
				for (SingleDownloadTask task : mSingleDownloadTasks) {
					if(!isRun){
						return;
					}
					// A failed, unfinished worker is resubmitted with one fewer retry; when
					// retryCount reaches 0 the whole download fails, and its bytes are left out of
					// this round's sum.
					if (task.isFailed && isRun && !task.compelte && mExServiceSingleDownload != null) {//单线程下载失败，重新开一个线程下载
						task.isFailed = false;
						task.retryCount--;
						if(task.retryCount <= 0){
							this.state = DOWNLOAD_FAILED;
							sendMessage();
							return;
						}
						mExServiceSingleDownload.execute(task);
					} else {
						currentSize += task.downloadSize;
						if (task.compelte) {
							icompelte++;
						}
					}
				}
				this.copySize = currentSize;
				// Example: 2500000 of 5000000 bytes gives 50.
				nowpercent = (int) (currentSize*100 / totalSize);
				this.percent = nowpercent;
				// Done when the sum reaches 100 percent or every worker reports compelte.
				if ((this.percent == 100) || icompelte == mSingleDownloadTasks.size()) {
					compelte = true;
				}
				currentTime = System.currentTimeMillis();
				usedTime = (currentTime - starttime) / 1000;
				if (usedTime == 0) {
					usedTime = 1;
				}
				// KB per second over the whole run, e.g. 3145728 bytes in 3 seconds gives 1024.
				downloadSpeed = (int) (currentSize / usedTime) / 1024;
				state = DOWNLOAD_UPDATE;
				// Progress goes out only when the percent rose since the last poll.
				if (nowpercent - lastPercent > 0) {
					sendMessage();
				}
				lastPercent = nowpercent;
				Thread.sleep(1000);
			}
			if(!isRun){
				return;
			}
			// A failed check has already set DOWNLOAD_NO_PASS_VERIFY and deleted the file inside
			// checkFile.
			if(checkFile() && isRun){
				mDownloadFile.renameTo(new File(this.filePath));
				this.state = DOWNLOAD_COMPLETE;
				this.percent = 100;
				sendMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.state = DOWNLOAD_FAILED;
			sendMessage();
		}finally{
			// Also deletes the temp file unless the state is DOWNLOAD_COMPLETE, so stopped or
			// failed runs keep no partial data.
			stopMultiExecutor();
		}
	}
	
	/**
	 * Returns false and reports DOWNLOAD_NO_PASS_VERIFY only when both digests are longer than 3
	 * characters and differ; otherwise true.
	 */
	public boolean checkFile(){
		// 进行MD5校验
		boolean ret = true;
		String currentMd5 = Md5CaculateUtil.getFileMD5(mDownloadFile);
		if (currentMd5 != null && verifyCode != null && verifyCode.length() > 3
				&& currentMd5.length() > 3 && !TextUtils.equals(verifyCode, currentMd5)) {
			this.state = DOWNLOAD_NO_PASS_VERIFY;
			mDownloadFile.delete();
			sendMessage();
			isRun = false;
			ret = false;
		}
		return ret;
	}

	@Override
	public Bundle getBundle() {
		Bundle bun = super.getBundle();
		if (bun == null) {
			bun = new Bundle();
		}
		bun.putLong("block_size", this.blockSize);
		bun.putLong("current_size", this.currentSize);
		bun.putLong("used_time", this.usedTime);
		bun.putLong("current_time", this.currentTime);
		bun.putInt("single_count",this.singleCount);
		return bun;
	}
	@Override
	public void stopTask(){
		this.isRun = false;
		mDownloadManager = null;
		preStopSingleDownloadTask();
		super.stopTask();
	}

	/**
	 * shutdownNow interrupts the running workers, then this waits up to 10 seconds for them to
	 * end.
	 */
	private void stopMultiExecutor(){
		//下载完毕后取消线程池
		clearSingleDownloadTask();
		if(mExServiceSingleDownload != null){
			mExServiceSingleDownload.shutdownNow();
			try {
				mExServiceSingleDownload.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mExServiceSingleDownload = null;
		}
		if(mDownloadFile !=null && mDownloadFile.exists() && this.state != DOWNLOAD_COMPLETE){
			mDownloadFile.delete();
		}
	}
}
