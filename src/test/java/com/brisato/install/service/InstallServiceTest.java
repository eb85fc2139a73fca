package com.brisato.install.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.brisato.stub.UpdateServer;
import com.brisato.util.lib.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File apk;
	private UpdateServer server;
	private ServiceController<InstallService> controller;
	private Socket client;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk = tmp.newFile("update.apk");
		byte[] bytes = new byte[3 * 1024 * 1024 + 123];
		new Random(7).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
	}

	@After
	public void tearDown() throws IOException {
		if (client != null) {
			client.close();
		}
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	private void serve(int version) throws IOException {
		server = new UpdateServer(0, apk, version);
		new UrlsService().setDomain(server.getBaseUrl());
	}

	private InstallService start() {
		controller = Robolectric.buildService(InstallService.class).create();
		return controller.get();
	}

	private DataInputStream connect() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				client = new Socket("127.0.0.1", InstallService.INSTALLER_SERVER_PORT);
				break;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
		while (controller.get().writerList.size() == 0) {
			Thread.sleep(10);
		}
		return new DataInputStream(client.getInputStream());
	}

	/** Idles the main looper and reads messages up to the first that starts with prefix. */
	static List<String> readUntil(DataInputStream in, String prefix) throws Exception {
		List<String> got = new ArrayList<String>();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			while (in.available() > 0) {
				got.add(in.readUTF());
				if (got.get(got.size() - 1).startsWith(prefix)) {
					return got;
				}
			}
			Thread.sleep(20);
		}
		fail("no " + prefix + " message in " + got);
		return got;
	}

	@Test
	public void startDownloadsCheckedApkAndReportsToClient() throws Exception {
		serve(10087);
		InstallService service = start();
		assertEquals(R.drawable.ic_launcher, shadowOf(service).getLastForegroundNotification().icon);
		List<String> got = readUntil(connect(), "2#");
		assertTrue(got.toString(), got.get(0).startsWith("1#com.brisato.play#"));
		String prefix = "2#com.brisato.play#0#0#";
		String path = got.get(got.size() - 1).substring(prefix.length());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(path).toPath()));
		assertEquals(UpdateServer.md5(apk), service.downloadTask.verifyCode);
	}

	@Test
	public void failedDownloadAndBadChecksumReachClient() throws Exception {
		// a server that takes connections and answers none, then goes away
		ServerSocket dead = new ServerSocket(0);
		new UrlsService().setDomain("http://127.0.0.1:" + dead.getLocalPort() + "/");
		start();
		DataInputStream in = connect();
		dead.close();
		assertTrue(readUntil(in, "3#").contains("3#com.brisato.play#0#0#null"));
		client.close();
		controller.destroy();

		serve(10086);
		start().downloadTask.verifyCode = "0123456789abcdef0123456789abcdef";
		assertTrue(readUntil(connect(), "4#").contains("4#com.brisato.play#0#0#null"));
	}

	@Test
	public void downloadWithNoClientInstallsApk() throws Exception {
		serve(10087);
		InstallService service = start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = null;
		long end = System.currentTimeMillis() + 30000;
		while (intent == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(service.downloadTask.filePath)), intent.getData());
	}

	@Test
	public void addedPlayerIsLaunchedAndServiceStops() throws Exception {
		serve(10087);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.brisato.play");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.brisato.play";
		info.activityInfo.name = "com.brisato.play.MainActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
		InstallService service = start();
		DataInputStream in = connect();
		readUntil(in, "2#");

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.brisato.play")));
		assertTrue(readUntil(in, "5#").contains("5#com.brisato.play#0#0#null"));
		assertEquals("com.brisato.play.MainActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void destroyClosesClientsAndServer() throws Exception {
		serve(10087);
		InstallService service = start();
		DataInputStream in = connect();
		readUntil(in, "2#");
		controller.destroy();
		controller = null;
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(-1, in.read());
		try {
			new Socket("127.0.0.1", InstallService.INSTALLER_SERVER_PORT).close();
			fail("port still open");
		} catch (ConnectException expected) {
		}
	}
}
