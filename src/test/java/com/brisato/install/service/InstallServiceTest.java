/*
 * Runs InstallService under Robolectric against an UpdateServer holding a seeded 3 MB apk and
 * talks to it as a client on INSTALLER_SERVER_PORT, reading readUTF messages that start with a
 * code and #. The tests cover a downloaded and checked apk (code 2 with its path), a failed
 * download (3), a bad checksum (4), an added package that is launched before the service stops
 * (5), the install intent when no client is connected, and what destroy closes. Each test points
 * UrlsService at its server before creating the service, and tearDown destroys the service and
 * waits until the port refuses connections, so the next test can bind it.
 */
package com.brisato.install.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.brisato.install.network.Recorder;
import com.brisato.stub.UpdateServer;
import com.brisato.util.lib.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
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
		// Marks external storage mounted, so NetworkManager's download path is APK_PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk = tmp.newFile("update.apk");
		// 3 * 1024 * 1024 + 123 = 3,145,851 bytes, the same on each run from Random(7).
		byte[] bytes = new byte[3 * 1024 * 1024 + 123];
		new Random(7).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.close();
		}
		if (controller != null) {
			destroy();
		}
		server.stop();
	}

	/** Destroys the service and waits until its port takes no more connections. */
	private void destroy() throws Exception {
		controller.destroy();
		controller = null;
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				// A refused connection means the server socket is gone; any other connection is
				// closed at once and the probe is retried.
				new Socket("127.0.0.1", InstallService.INSTALLER_SERVER_PORT).close();
			} catch (ConnectException closed) {
				return;
			}
			// a closed server socket may still take a connection until its accept thread wakes
			if (System.currentTimeMillis() > end) {
				fail("port still open");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The version on offer: a check from the service with a lower ver gets the update and its MD5.
	 */
	private void serve(int version) throws IOException {
		server = new UpdateServer(0, apk, version);
		new UrlsService().setDomain(server.getBaseUrl());
	}

	private InstallService start() {
		// Only onCreate runs; the tests rely on it to start the check and the download.
		controller = Robolectric.buildService(InstallService.class).create();
		return controller.get();
	}

	private DataInputStream connect() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				// Retried every 20 ms for up to 10 seconds while the service's server thread comes
				// up.
				client = new Socket("127.0.0.1", InstallService.INSTALLER_SERVER_PORT);
				break;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
		// Waits until the service holds a writer for this client, so no message sent after this is
		// missed.
		while (controller.get().writerList.size() == 0) {
			Thread.sleep(10);
		}
		return new DataInputStream(client.getInputStream());
	}

	/** Idles the main looper and reads messages up to the first that starts with prefix. */
	static List<String> readUntil(DataInputStream in, String prefix) {
		List<String> got = new ArrayList<String>();
		Recorder.until(() -> {
			try {
				while (in.available() > 0) {
					got.add(in.readUTF());
					if (got.get(got.size() - 1).startsWith(prefix)) {
						return true;
					}
				}
				return false;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return got;
	}

	@Test
	public void startDownloadsCheckedApkAndReportsToClient() throws Exception {
		serve(10087);
		InstallService service = start();
		assertEquals(R.drawable.ic_launcher, shadowOf(service).getLastForegroundNotification().icon);
		List<String> got = readUntil(connect(), "2#");
		// The first message carries code 1 for com.brisato.play; got is printed if it does not.
		assertTrue(got.toString(), got.get(0).startsWith("1#com.brisato.play#"));
		String prefix = "2#com.brisato.play#0#0#";
		// The last message ends with the saved apk path after its fixed prefix.
		String path = got.get(got.size() - 1).substring(prefix.length());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(path).toPath()));
		// The verify code the service used came from the check-update answer.
		assertEquals(UpdateServer.md5(apk), service.downloadTask.verifyCode);
	}

	@Test
	public void failedDownloadAndBadChecksumReachClient() throws Exception {
		// a server that takes connections and answers none, then goes away
		ServerSocket dead = new ServerSocket(0);
		// Every url built from now on points at the port that never answers.
		new UrlsService().setDomain("http://127.0.0.1:" + dead.getLocalPort() + "/");
		start();
		DataInputStream in = connect();
		// Closing drops the pending connection, so the download fails and code 3 reaches the
		// client.
		dead.close();
		assertTrue(readUntil(in, "3#").contains("3#com.brisato.play#0#0#null"));
		client.close();
		// The first service is destroyed so the second can bind the same port.
		destroy();

		serve(10086);
		// A wrong checksum set on the running task makes the finished download fail with code 4.
		start().downloadTask.verifyCode = "0123456789abcdef0123456789abcdef";
		assertTrue(readUntil(connect(), "4#").contains("4#com.brisato.play#0#0#null"));
	}

	@Test
	public void downloadWithNoClientInstallsApk() throws Exception {
		serve(10087);
		InstallService service = start();
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		// With no client connected, the service opens the apk for install; the one-element array
		// lets the lambda hand the intent out.
		Recorder.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Intent intent = started[0];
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
		// Registers a launcher activity, so the package manager can resolve a launch intent for
		// com.brisato.play.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
		InstallService service = start();
		DataInputStream in = connect();
		readUntil(in, "2#");

		// Announces the package as added; the service then sends code 5, launches MainActivity and
		// stops itself.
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
		destroy();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		// A read that blocks for more than 5 seconds throws, so an unclosed socket fails the test.
		client.setSoTimeout(5000);
		while (in.read() != -1) {
			// the rest of what was sent before the close
		}

		// with the port taken, there is no server socket to close
		try (ServerSocket taken = new ServerSocket(InstallService.INSTALLER_SERVER_PORT)) {
			// Binding fails, so the service's socket thread ends; the test waits until no
			// SocketThread is left.
			start();
			Recorder.until(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t instanceof InstallService.SocketThread));
			// Destroy must cope with no server socket; controller is nulled so tearDown does not
			// destroy again.
			controller.destroy();
			controller = null;
		}
	}
}
