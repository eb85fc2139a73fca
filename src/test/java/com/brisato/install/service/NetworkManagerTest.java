/*
 * Checks two static parts of NetworkManager: the download folder, chosen by the external storage
 * state, and that getInstance keeps one instance.
 */
package com.brisato.install.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	@Test
	public void downloadPathIsExternalStorageOnlyWhenMounted() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(NetworkManager.APK_PATH, NetworkManager.getDownloadPath(context));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage falls back to Brisato/apks/ in the app's files folder under the data
		// directory.
		assertEquals(Environment.getDataDirectory() + "/data/com.brisato.tv.installer/files/Brisato/apks/",
				NetworkManager.getDownloadPath(context));
	}

	@Test
	public void instanceIsKept() {
		Context context = RuntimeEnvironment.getApplication();
		Handler handler = new Handler(Looper.getMainLooper());
		// Two calls with the same arguments return the same object.
		assertSame(NetworkManager.getInstance(handler, context), NetworkManager.getInstance(handler, context));
	}
}
