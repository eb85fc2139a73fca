/*
 * Downloads one byte range of a remote file over HTTP into a local file, resuming from progress
 * saved through a DownloadInfoManager. run() clears downloadSize and calls checkProviderInfo,
 * which loads the stored byte count for this URL and id, decides whether the range is already
 * finished and computes targetSize. It then sends a Range request that begins after the saved
 * bytes and writes each chunk at the matching file offset, storing the new count after every
 * chunk. getBundle and the Bundle constructor save and restore the range and progress fields under
 * the same keys.
 */
package com.brisato.install.network;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SingleDownloadTask extends DownloadFileTask{
	private static final String TAG = "SingleDownloadTask";
	protected int id;
	protected URL downUrl;
	protected File file;
	protected long downloadSize = 0;
	protected long startPosition;
	protected long endPosition;
	/**
	 * Set to true by checkProviderInfo when the saved bytes already reach the range end, or by run
	 * when the bytes read equal targetSize.
	 */
	protected boolean compelte = false;
	
	protected static final int BUFF_SIZE = 1024*10;	//每次读取数据大小
	protected DownloadInfoManager mDownloadManager;
	protected long fileSize;
	
	InputStream is = null;
	RandomAccessFile raf = null;
	HttpURLConnection conn = null;
	long targetSize = 0;
	
	boolean isFailed = false;
	DownloadInfo info;
	int retryCount = 3;
	
	public SingleDownloadTask(int id, long fileSize, DownloadInfoManager downloadManager,
    		String url, File file,	long startPosition, long endPosition) {
		// The base class receives the directory and name taken from the File.
		super(id, url, file.getParent(), file.getName(), fileSize);
		try {
			// A malformed URL is only printed, and downUrl stays null.
			downUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.file = file;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.mDownloadManager = downloadManager;
		this.id = id;
		this.fileSize = fileSize;
	}
	
	/**
	 * Reads the keys written by getBundle, so any key renamed in one place must be renamed in the
	 * other.
	 */
	public SingleDownloadTask(Bundle bun) {
		super(bun);
		id = bun.getInt("id");
		String us = bun.getString("down_url");
		if (!TextUtils.isEmpty(us)) {
			try {
				downUrl = new URL(us);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		String filePath = bun.getString("file_path");
		if (!TextUtils.isEmpty(filePath)) {
			file = new File(filePath);
		} 
		
		startPosition = bun.getLong("start_position");
		endPosition = bun.getLong("end_position");
		compelte = bun.getBoolean("compelte");
		downloadSize = bun.getLong("download_size");
		isRun = bun.getBoolean("is_run");
	}
	
	/**
	 * The copy shares the URL, File and DownloadInfo objects with t.
	 */
	public SingleDownloadTask(SingleDownloadTask t) {
		super(t);
		id = t.id;
		downUrl = t.downUrl;
		file = t.file;
		downloadSize = t.downloadSize;
		startPosition = t.startPosition;
		endPosition = t.endPosition;
		isRun = t.isRun;
		info = t.info;
	}
	
	@Override
	public Bundle getBundle() {
		// The base class may return null, so a new Bundle is created to hold this task's fields.
		Bundle bun = super.getBundle();
		if (bun == null) {
			bun = new Bundle();
		}
		bun.putInt("id", id);
		bun.putString("down_url", downUrl.toString());
		bun.putString("file_path", file.getAbsolutePath());
		bun.putLong("start_position", startPosition);
		bun.putLong("end_position", endPosition);
		bun.putLong("download_size", downloadSize);
		bun.putBoolean("compelte", compelte);
		bun.putBoolean("is_run", isRun);

		return bun;
	}
	
	
	public void checkProviderInfo() {
		// The stored size is added to downloadSize, which run has just set to zero, so
		// downloadSize ends up equal to the saved progress; with no record, one with size 0 is
		// inserted.
		info = mDownloadManager.query(downUrl.toString(), id);
		if (info != null) {
			downloadSize += info.getSize();
		} else {
			info = new DownloadInfo(downUrl.toString(), id, 0);
			mDownloadManager.insert(info);
		}
		
		compelte = false;
		//先判断是否已经下载完成
		if (startPosition + downloadSize == endPosition) { 
			compelte = true;
		}
		// When the range ends at totalSize its length is totalSize - start (1500 to 2000 gives
		// 500). Otherwise the end is inclusive, so 500 to 999 gives 999 - 500 + 1 = 500.
		if (endPosition == totalSize) {
			targetSize = totalSize - startPosition;
		} else {
			targetSize = endPosition - startPosition + 1;
		}
	}
	
    @Override
    public void run() {
    	try {
	    	// The single-pass do/while lets break leave the download, and the finally block still
	    	// stores info.
	    	do {
	    		if (isReqStop) {
	    			return;
	    		}
	    		
	    		isRun = true;
	    		
	    		isFailed = false;
	    		// Without this reset, the saved size added by checkProviderInfo would be counted
	    		// twice on a rerun.
	    		downloadSize = 0;
	    		
	    		checkProviderInfo();
	    		
	    		if (compelte) { //如果该线程已经下完了，无需联网
	    			break;
	    		}
	      	  
				conn = (HttpURLConnection) downUrl.openConnection();
				//设置连接超时时间为10秒
				conn.setConnectTimeout(10000);
				//设置请求类型为GET类型
				conn.setRequestMethod("GET");
				//设置请求的头
				conn.setRequestProperty("Range", "bytes="+ (startPosition + downloadSize) + "-" + endPosition);	
				is = conn.getInputStream();
				// Mode "rwd" writes file content to storage synchronously, and the seek matches
				// the Range start, so bytes land at their offsets in the file.
				raf = new RandomAccessFile(file, "rwd");
			    raf.seek(startPosition + downloadSize);
				
				byte[] buffer = new byte[BUFF_SIZE];
				int len = -1;
				// Reading ends at end of stream, or early when isRun is cleared or the manager has
				// been detached by reqStopTask.
				while ((len = is.read(buffer)) >= 0) {
					if (!isRun) {
						break;
					}
					raf.write(buffer, 0, len);
	
					downloadSize += len;
					// info mirrors downloadSize and is pushed to the manager after each chunk, so
					// a restart resumes from the last written chunk.
					info.setSize(info.getSize() + len);
					if (mDownloadManager != null) {
						if (isRun) {
							mDownloadManager.update(info);
						} else {
							break;
						}
					} else {
						break;
					}
				}
			
				// Only an exact match counts; a stopped or short read leaves compelte false.
				if (downloadSize == targetSize) {
					compelte = true;
				}
				
			    if (is != null) {
			    	is.close();
			    	is = null;
			    }
			    
			    if (raf != null) {
			    	raf.close();
			    	raf = null;
			    }
			    
			    if (conn != null) {
			    	conn.disconnect();
			    	conn = null;
			    }
				
			    if (mDownloadManager != null) {
			    	mDownloadManager.deleteAll(info.getPath(), fileSize);
			    }
	    	} while (false);
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any exception marks the task failed; the finally block still saves the progress
    		// reached.
    		isFailed = true;
    	} finally {
    		if (mDownloadManager != null && info != null) {
    			mDownloadManager.update(info);
    		}
    	}
    }
    
    //需要手动强行停止
    public void reqStopTask() {
    	// Clearing isRun and nulling mDownloadManager both end run's read loop at the next chunk,
    	// and the null manager also skips the update in run's finally block.
    	isRun = false;
    	if (mDownloadManager != null && info != null) {
			mDownloadManager.deleteAll(info.getPath(), fileSize);
			mDownloadManager = null;
		}
    	super.stopTask();
    }

	@Override
	public void stopTask() {
		 // Closes and clears the stream, file and connection that run opened, then passes the stop
		 // to the base class.
		 isRun = false;
	     if (is != null) {
	    	 try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	is = null;
	     }
	     
	    if (raf != null) {
        	try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	raf = null;
        }
	    
	    if (conn != null) {
	    	conn.disconnect();
	    	conn = null;
	    }
		
	    super.stopTask();
	}
}
