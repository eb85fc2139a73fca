/*
 * Downloads one URL into a timestamped temp file beside the target path, then checks its MD5
 * against verifyCode and renames it to the target. run drives the flow: createSDFileIncludeDir
 * makes an empty temp file, getInputStreamFromURL opens the connection and fills in totalSize, and
 * write2SDFromInput copies the bytes while raising percent. State changes go out through
 * sendMessage, whose override deletes the temp file whenever the state is DOWNLOAD_FAILED. Paths
 * and progress can be written to and read back from a Bundle.
 */
package com.brisato.install.network;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFileTask extends NetworkTask {
	/**
	 * Directory the temp and target files live in; created by createSDFileIncludeDir if missing.
	 */
	protected String dirName;
	/**
	 * Final target path; the temp file is renamed to it only after the MD5 check passes.
	 */
	public String filePath;
	protected String tempPath;
	/**
	 * Temp file being written; null means run must create a fresh one, and a failure message
	 * resets it to null.
	 */
	public File mDownloadFile;
	
	/**
	 * Expected byte count; zero or less means unknown, which switches write2SDFromInput to
	 * size-based progress messages.
	 */
	public long totalSize = 0; 
	public int percent = 0;
	/**
	 * Bytes written so far; never reset inside this class, so a second run on the same object
	 * keeps counting from the old value.
	 */
	public long copySize = 0;
	public int downloadSpeed = 0;
	/**
	 * Only saved to and restored from a Bundle here.
	 */
	public boolean isSupportBreakPoint = false;
	
	//----------------------------------------
	private static final String TAG = "DownloadFileTask";
	
	/**
	 * Joins dirName and fileName with exactly one slash, e.g. "/sdcard/a" plus "x.apk" gives
	 * "/sdcard/a/x.apk" and a temp path like "/sdcard/a/x.apk.<millis>.temp".
	 */
	public DownloadFileTask(int id, String url, String dirName, String fileName,long totalSize) {
		super(id, url);
		this.dirName = dirName;
		if(dirName.endsWith("/")){
			this.filePath = dirName + fileName;
		}else{
			this.filePath = dirName + "/" + fileName;
		}
		// The millisecond stamp gives each constructed task its own temp name even for the same
		// target.
		this.tempPath = filePath + "." + System.currentTimeMillis()+".temp";
		this.totalSize = totalSize;
		this.state = DOWNLOAD_WAIT;
		// The token is the target path, so tasks aimed at the same file share a token.
		token = filePath;
	}
	/**
	 * Same as the constructor above, plus verifyCode, the digest string that run compares with the
	 * downloaded file's MD5.
	 */
	public DownloadFileTask(int id, String url, String dirName, String fileName,long totalSize,String verifyCode) {
		super(id, url);
		this.dirName = dirName;
		this.verifyCode = verifyCode;
		if(dirName.endsWith("/")){
			this.filePath = dirName + fileName;
		}else{
			this.filePath = dirName + "/" + fileName;
		}
		this.tempPath = filePath + "." + System.currentTimeMillis()+".temp";
		this.totalSize = totalSize;
		this.state = DOWNLOAD_WAIT;
		token = filePath;
	}
	/**
	 * Restores the keys written by getBundle; an empty saved temp path leaves mDownloadFile null,
	 * so run will create a new temp file.
	 */
	public DownloadFileTask(Bundle bun){
		super(bun);
		String filepath = bun.getString("file_download_path");
		if(!TextUtils.isEmpty(filepath)){
			this.mDownloadFile = new File(filepath);
		}
		dirName = bun.getString("dir_name");
		filePath = bun.getString("file_path");
		tempPath = bun.getString("temp_path");
		totalSize = bun.getLong("total_size");
		percent = bun.getInt("percent");
		copySize = bun.getLong("copy_size");
		downloadSpeed = bun.getInt("download_speed");
		isSupportBreakPoint = bun.getBoolean("support_break_point");
	}
	@Override
	public Bundle getBundle() {
		Bundle bun = super.getBundle();
		if(bun==null){
			bun = new Bundle();
		}
		// A missing temp file is stored as "", which the Bundle constructor treats as absent.
		bun.putString("file_download_path", mDownloadFile != null ? mDownloadFile.getAbsolutePath() : "");
		bun.putString("dir_name", dirName);
		bun.putString("file_path", filePath);
		bun.putString("temp_path", tempPath);
		bun.putLong("total_size", totalSize);
		bun.putInt("percent", percent);
		bun.putLong("copy_size",copySize);
		bun.putInt("download_speed",downloadSpeed);
		bun.putBoolean("support_break_point",isSupportBreakPoint);
		return bun;
	}

	/**
	 * Copies paths, sizes and token but not percent, copySize or mDownloadFile, and resets state
	 * to DOWNLOAD_WAIT, so the copy starts a new download into the same temp path.
	 */
	public DownloadFileTask(DownloadFileTask obj) {
		super(obj);
		this.dirName = obj.dirName;
		this.verifyCode = obj.verifyCode;
		this.tempPath = obj.tempPath;
		this.filePath = obj.filePath;
		this.totalSize = obj.totalSize;
		this.downloadSpeed = obj.downloadSpeed;
		this.state = DOWNLOAD_WAIT;
		this.token = obj.token;
	}

	@Override
	public void run() {
		// A stop requested before start returns without sending any message.
		if(this.isReqStop){
			return;
		}
		isRun = true;
		if(mDownloadFile == null){
			// Creating the temp file also deletes any existing target and stale temp file, so
			// every fresh run starts from zero bytes.
			mDownloadFile = createSDFileIncludeDir();//建立SD卡里的文件
			if(mDownloadFile == null){
				this.state = DOWNLOAD_FAILED;
				sendMessage();
				return;
			}
		}
		state = DOWNLOAD_START;
		sendMessage();
		// Null here covers a bad URL, a connection error, or any response code other than 200.
		InputStream stream = getInputStreamFromURL();//建立一个URL连接
		if(stream ==null){
			state = DOWNLOAD_FAILED;
			sendMessage();
			return;
		}
		// A null result means the copy failed and the partial temp file was already deleted.
		mDownloadFile = write2SDFromInput(mDownloadFile,stream);//将网络流写入到SD卡里
		if(mDownloadFile==null){
			state = DOWNLOAD_FAILED;
			sendMessage();
			isRun = false;
		}else{
			//进行MD5校验
			String currentMd5 = Md5CaculateUtil.getFileMD5(mDownloadFile);
			// The digest only rejects the file when both strings are non-null and longer than 3
			// characters and differ; a missing or short verifyCode skips the check.
			if(currentMd5!= null && verifyCode!=null && verifyCode.length() > 3 && currentMd5.length() > 3 && !TextUtils.equals(verifyCode, currentMd5)){
				state = DOWNLOAD_NO_PASS_VERIFY;
				mDownloadFile.delete();
				sendMessage();
				isRun = false;
			}else{
				// A passing file is moved to filePath and reported as complete with percent forced
				// to 100.
				mDownloadFile.renameTo(new File(filePath));
				state = DOWNLOAD_COMPLETE;
				percent = 100;
				sendMessage();
				isRun = false;
			}
		}
	}
	
	/**
	 * Returns the new empty temp file, or null when createNewFile throws, which also happens if
	 * the directory could not be made.
	 */
	protected File createSDFileIncludeDir() {
		File file = new File(dirName);
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(filePath);
		File tempFile = new File(tempPath);
		if(file.exists()){
			file.delete();
		}
		if(tempFile.exists()){
			tempFile.delete();
		}
		try {
			tempFile.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
			tempFile = null;
		}
		return tempFile;
	}
	
	/*
	 * 如果SD卡不存在或无法使用，则无法把InputStream写入SD卡
	 */
	public File write2SDFromInput(File file,InputStream input) {
		if(file ==null || !file.exists()){
			return null;
		}
		if (input != null) {
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];// 缓冲数组
				int len;
				long lastsize = 0;
				while ((len = input.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					copySize += len;
					if(this.totalSize > 0){
						// With a known size, e.g. copySize 50000 of totalSize 200000 gives 25; a
						// message goes out only when this value rises, so there are at most about
						// 100 update messages.
						int p = (int) (copySize/(float)totalSize*100);
						if(p > percent){
							percent = p;
							state = DOWNLOAD_UPDATE;
							sendMessage();
						}
					}else{
						// With an unknown size, a message goes out each time more than 20480 bytes
						// have arrived since the last one, with percent left at 0.
						if(copySize - lastsize > 20*1024){
							lastsize = copySize;
							percent = 0;
							state = DOWNLOAD_UPDATE;
							sendMessage();
						}
					}
				}
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				if(file != null && file.exists()){
					file.delete();
				}
				file = null;
			} finally {
				try {
					if (fos != null){
						fos.close();
					}
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
	@Override
	public void stopTask(){
		if(mDownloadFile != null && mDownloadFile.exists()){
			mDownloadFile.delete();
		}
		super.stopTask();
	}
	
	@Override
	protected void sendMessage() {
		// On failure the temp file is deleted and forgotten, so a later run creates a new one.
		if(state == DOWNLOAD_FAILED){
			if (mDownloadFile != null && mDownloadFile.exists()) {
				mDownloadFile.delete();
			}
			mDownloadFile = null;
		}
		super.sendMessage();
	}
	
	/**
	 * Opens a GET connection and returns its body stream, or null on any error or non-200
	 * response.
	 */
	public InputStream getInputStreamFromURL(){
		InputStream inputStream = null;
		try {
			String localurl = null;
			// The key manager may rewrite the URL; a null result falls back to the plain url.
			if(keyManager == null){
				localurl = url;
			}else{
				localurl = keyManager.getKeyUrlStr(url);
			}
			if(localurl == null){
				localurl = url;
			}
			URL downurl = new URL(localurl);
			HttpURLConnection conn = (HttpURLConnection) downurl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			// A positive totalSize from the constructor wins; otherwise Content-Length is used,
			// which is -1 when the header is missing and then counts as unknown.
			this.totalSize = this.totalSize > 0 ? this.totalSize : conn.getContentLength();
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				 inputStream = conn.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	@Override
	public String toString() {
		return "DownloadFileTask [dirName=" + dirName + ", filePath="
				+ filePath + ", tempPath=" + tempPath + ", totalSize="
				+ totalSize + ", percent=" + percent + ", copySize=" + copySize
				+ "]";
	}
	
}
