package com.brisato.install.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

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
		assertEquals(Environment.getDataDirectory() + "/data/com.brisato.tv.installer/files/Brisato/apks/",
				NetworkManager.getDownloadPath(context));
	}
}
