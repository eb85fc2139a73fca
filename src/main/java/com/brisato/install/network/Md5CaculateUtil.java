/*
 * Reads a file in 8 KB blocks through an MD5 digest and renders the 16-byte result as 32 lowercase
 * hex digits; a read or digest failure is printed and gives null.
 */
package com.brisato.install.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算文件的MD5值
 */
public class Md5CaculateUtil {

	/**
	 * @param file
	 * @return 小写十六进制的MD5值，文件无法读取时返回null
	 */
	public static String getFileMD5(File file) {
		// A null, missing or directory path returns null before any stream is opened.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// The mask turns the signed byte into 0..255, so a byte of -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after one of the caught exceptions.
		return null;
	}
}
