/*
 * Tests NetworkBaseCore's request queue and download pool against UpdateServer and a bare
 * ServerSocket whose connections the test answers by hand, so one task can be held in flight while
 * others queue. Requests run one at a time, with high-priority ones jumping the queue and equal
 * ones dropped; failures carry a status and no result; stopped or cleared tasks report nothing
 * more; downloads run three at a time; and nothing is queued after shutdown. The static network
 * checks run through Robolectric's ConnectivityManager shadow, and net-change listeners hear from
 * the main looper.
 */
package com.brisato.install.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.brisato.install.service.UrlsService;
import com.brisato.stub.UpdateServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkBaseCoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Recorder rec = new Recorder();
	private UpdateServer server;
	/** Takes connections and answers only when a test writes to them. */
	private ServerSocket slow;
	private NetworkBaseCore core;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer(0, tmp.newFile("update.apk"), 5);
		new UrlsService().setDomain(server.getBaseUrl());
		slow = new ServerSocket(0);
		// This core gets a UrlsService as its IUrl, which the test of a task without url relies
		// on.
		core = new NetworkBaseCore(app, new Handler(Looper.getMainLooper()), new UrlsService());
		core.addNetworkTaskListener(rec);
		core.addDownloadTaskListener(rec);
	}

	@After
	public void tearDown() throws Exception {
		core.shutDownloadNetwork();
		slow.close();
		server.stop();
	}

	private String slowUrl() {
		return "http://127.0.0.1:" + slow.getLocalPort() + "/";
	}

	/** A check-update request, which the stand-in answers when ver is a number. */
	private static NetworkTask check(int taskId, String ver) {
		// ver reaches UpdateServer as a form field; a number below 5 gets the update answer, and a
		// non-number gets 400.
		Map<String, String> form = new HashMap<String, String>();
		form.put("ver", ver);
		return new NetworkTask(taskId, UrlsService.getURL(UrlsService.URI_GET_CHECKUPDATE), form);
	}

	@Test
	public void requestsRunOneAtATimeWithHighOnesNext() throws Exception {
		NetworkTask a = check(1, "1");
		// Sending the first request to the held socket keeps the queue busy while the next three
		// are added.
		a.url = slowUrl();
		core.addTask(a, false);
		// accept returns once task 1 has connected, so the later tasks are queued behind it.
		Socket s = slow.accept();
		core.addTask(check(2, "1"), false);
		core.addTask(check(2, "2"), false); // equal to the queued one: dropped
		// High priority puts task 3 ahead of the already queued task 2.
		core.addTask(check(3, "1"), true);
		// A hand-written answer; shutting the output ends the stream so task 1 can finish.
		s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
		s.shutdownOutput();
		rec.await(2, NetworkTask.REQ_SUCC);
		// Waits out any late events, so the count below is final.
		Recorder.settle();
		s.close();
		// 0 is REQ_SUCC
		assertEquals(Arrays.asList("1:0", "3:0", "2:0"),
				rec.events.stream().filter(e -> e.endsWith(":0")).collect(Collectors.toList()));
		// Three tasks ran and each reported two states; the dropped duplicate reported none.
		assertEquals(6, rec.events.size());
		// Task 1's result is the raw body the test wrote.
		assertEquals("ok", rec.await(1, NetworkTask.REQ_SUCC).getResult());
		assertTrue(rec.await(3, NetworkTask.REQ_SUCC).getResult().contains("md5filename"));
	}

	@Test
	public void failedRequestsReportNoResult() throws Exception {
		// With the listener closed, task 3's connection is refused.
		slow.close();
		core.addTask(new NetworkTask(1, server.getBaseUrl() + "missing", new HashMap<String, String>()), false);
		core.addTask(check(2, "none"), false);
		core.addTask(new NetworkTask(3, slowUrl(), new HashMap<String, String>()), false);
		NetworkTask missing = rec.await(1, NetworkTask.REQ_FAILED);
		// An HTTP error keeps its status but yields no result.
		assertEquals(404, missing.getStatus());
		assertNull(missing.getResult());
		assertNull(rec.await(2, NetworkTask.REQ_FAILED).getResult());
		// A refused connection is expected to report status 903 rather than an HTTP code.
		assertEquals(903, rec.await(3, NetworkTask.REQ_FAILED).getStatus());

		// run again, a task that once got 200 now gets 400
		NetworkTask again = check(4, "1");
		core.addTask(again, false);
		rec.await(4, NetworkTask.REQ_SUCC);
		// The finished task object is changed and added again; its second run sends the new form.
		again.addPara("ver", "none");
		core.addTask(again, false);
		rec.await(4, NetworkTask.REQ_FAILED);

		// with no IUrl, a task without url fails and the queue moves on
		NetworkBaseCore bare = new NetworkBaseCore(app, new Handler(Looper.getMainLooper()));
		bare.addNetworkTaskListener(rec);
		bare.addTask(new NetworkTask(5), false);
		bare.addTask(check(6, "1"), false);
		rec.await(5, NetworkTask.REQ_FAILED);
		rec.await(6, NetworkTask.REQ_SUCC);
		bare.shutDownloadNetwork();
	}

	@Test
	public void taskWithoutUrlTakesItFromIUrlAndKeyManagerAddsParameters() {
		// Only a task id is given, and the core asks its UrlsService for the url.
		NetworkTask t = new NetworkTask(UrlsService.URI_GET_CHECKUPDATE);
		t.addPara("lang", "1");
		t.setKeyManager(new IKeyManager() {
			public void addKeyInfo(Map<String, String> map) {
				// ver comes only from the key manager, so success shows that it was called and
				// that its parameters were sent.
				map.put("ver", "1");
			}

			public String getKeyUrlStr(String url) {
				return url;
			}
		});
		core.addTask(t, false);
		// The id used to look up the url is also the id the listener reports.
		NetworkTask done = rec.await(UrlsService.URI_GET_CHECKUPDATE, NetworkTask.REQ_SUCC);
		assertTrue(done.getResult().contains("md5filename"));
	}

	@Test
	public void stoppedAndClearedRequestsReportNoMore() throws Exception {
		NetworkTask a = new NetworkTask(1, slowUrl(), new HashMap<String, String>());
		core.addTask(a, false);
		core.addTask(check(2, "1"), false);
		Socket s = slow.accept();
		// Stopping the running task ends its reports even though its socket stays open.
		core.stopNetworkTask(a);
		rec.await(2, NetworkTask.REQ_SUCC);
		core.addTask(new NetworkTask(3, slowUrl(), new HashMap<String, String>()), false);
		core.addTask(check(4, "1"), false);
		Socket s2 = slow.accept();
		Recorder.settle();
		// Clears the queue while task 3 is still held on the socket; task 4 never starts.
		core.clearTasks();
		s.close();
		s2.close();
		Recorder.settle();
		// Tasks 1 and 3 report only state 11, task 2 reports 11 then 0, and task 4 reports
		// nothing.
		assertEquals(Arrays.asList("1:11", "2:11", "2:0", "3:11"), rec.events);
	}

	@Test
	public void downloadsRunThreeAtATimeAndCanBeFoundAndCleared() throws Exception {
		File dir = tmp.newFolder();
		List<DownloadFileTask> tasks = new ArrayList<DownloadFileTask>();
		// Four downloads go to the held listener; the fourth must wait.
		for (int i = 0; i < 4; i++) {
			tasks.add(new DownloadFileTask(i, slowUrl(), dir.getPath(), "f" + i, 0));
			core.addDownloadTask(tasks.get(i));
		}
		// Taking three connections shows three downloads started.
		Socket[] held = { slow.accept(), slow.accept(), slow.accept() };
		Recorder.settle();
		// The fourth is left in DOWNLOAD_WAIT with no connection.
		assertEquals(NetworkTask.DOWNLOAD_WAIT, tasks.get(3).state);
		String token = tasks.get(0).token;
		assertTrue(core.isExistTask(token));
		assertSame(tasks.get(0), core.getTaskByToken(token));

		// Clearing removes the tasks from the token lookup at once, before their sockets close.
		core.clearDownloadTask();
		assertFalse(core.isExistTask(token));
		for (Socket s : held) {
			s.close();
		}
		Recorder.settle();
		// Closing the sockets makes each of the three started downloads report once, all with
		// state 101; the waiting one reports nothing.
		assertEquals(3, rec.events.size());
		assertEquals(0, rec.events.stream().filter(e -> !e.endsWith(":101")).count());

		// After shutdown both add calls are ignored, leaving both queues empty.
		core.shutDownloadNetwork();
		core.addTask(check(5, "1"), false);
		core.addDownloadTask(new DownloadFileTask(6, slowUrl(), dir.getPath(), "f6", 0));
		assertTrue(core.taskList.isEmpty());
		assertTrue(core.mDownloadTasks.isEmpty());
	}

	@Test
	public void networkStateFollowsActiveNetwork() {
		ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		cm.setActiveNetworkInfo(null);
		assertFalse(NetworkBaseCore.checkNet(app));
		assertTrue(NetworkBaseCore.isWifiNet(app));
		assertFalse(NetworkBaseCore.isWifiOrEthernet(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertTrue(NetworkBaseCore.checkNet(app));
		assertTrue(NetworkBaseCore.isWifiNet(app));
		assertTrue(NetworkBaseCore.isWifiOrEthernet(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertTrue(NetworkBaseCore.checkNet(app));
		assertFalse(NetworkBaseCore.isWifiNet(app));
		assertFalse(NetworkBaseCore.isWifiOrEthernet(app));

		List<String> heard = new ArrayList<String>();
		core.addNetChangeListener((type, isNet) -> heard.add(type + ":" + isNet));
		// The change is posted, not delivered at once; heard fills only when the main looper runs.
		core.updateNetworkState(true, ConnectivityManager.TYPE_ETHERNET);
		assertTrue(heard.isEmpty());
		Recorder.until(() -> !heard.isEmpty());
		assertEquals(Arrays.asList(ConnectivityManager.TYPE_ETHERNET + ":true"), heard);
	}

	private static NetworkInfo network(int type) {
		// A connected NetworkInfo of the given type, set as the active network.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}
}
