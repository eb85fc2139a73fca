/*
 * Drives real downloads from a local UpdateServer serving a seeded random apk through
 * NetworkBaseCore, with Recorder idling the main looper until listener events arrive. It covers a
 * single-stream download with its MD5 check, the three failure outcomes, a multi-part download
 * joined from byte ranges, a part resuming from the progress stored in DownloadInfoManager, and
 * rebuilding each task type from its Bundle. setUp must point UrlsService at the server before any
 * download url is built.
 */
package com.brisato.install.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brisato.install.service.UrlsService;
import com.brisato.stub.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Recorder rec = new Recorder();
	/**
	 * 5 * 1024 * 1024 + 7 = 5,242,887 bytes; Random(3) fills them the same way on each run, so a
	 * byte compare catches any misplaced range.
	 */
	private byte[] bytes = new byte[5 * 1024 * 1024 + 7];
	private File apk;
	private UpdateServer server;
	private NetworkBaseCore core;
	private String url;
	private String dir;

	@Before
	public void setUp() throws Exception {
		apk = tmp.newFile("update.apk");
		new Random(3).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		server = new UpdateServer(0, apk, 5);
		// setDomain is read back by the static getURL on the next line, so the download url points
		// at this test's server port.
		new UrlsService().setDomain(server.getBaseUrl());
		url = UrlsService.getURL(UrlsService.URL_DOWNLOAD_TV);
		dir = tmp.newFolder().getPath();
		// Listener calls are posted to the main looper, so they arrive only while Recorder idles
		// it.
		core = new NetworkBaseCore(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		core.addDownloadTaskListener(rec);
	}

	@After
	public void tearDown() {
		core.shutDownloadNetwork();
		server.stop();
	}

	private byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void singleDownloadFetchesCheckedFile() throws Exception {
		// The expected MD5 is the served file's own, so the check passes and the file ends up at
		// filePath.
		DownloadFileTask t = new DownloadFileTask(1, url, dir, "a.apk", 0, UpdateServer.md5(apk));
		core.addDownloadTask(t);
		rec.await(1, NetworkTask.DOWNLOAD_COMPLETE);
		assertArrayEquals(bytes, read(t.filePath));
		// A finished task no longer answers to its token.
		assertFalse(core.isExistTask(t.token));
	}

	@Test
	public void singleDownloadFailuresLeaveNoFile() throws Exception {
		// A well-formed but wrong MD5: the download runs and then fails the check.
		core.addDownloadTask(new DownloadFileTask(1, url, dir, "bad.apk", 0, "0123456789abcdef0123456789abcdef"));
		// UpdateServer answers 404 for any other path, so this task fails.
		core.addDownloadTask(new DownloadFileTask(2, server.getBaseUrl() + "missing.apk", dir, "missing.apk", 0));
		rec.await(1, NetworkTask.DOWNLOAD_NO_PASS_VERIFY);
		rec.await(2, NetworkTask.DOWNLOAD_FAILED);
		// a folder that cannot be made
		core.addDownloadTask(new DownloadFileTask(3, url, tmp.newFile("plain").getPath(), "c.apk", 0));
		rec.await(3, NetworkTask.DOWNLOAD_FAILED);
		// Neither the failed check, the 404 nor the bad folder leaves a file behind in dir.
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void multiPartDownloadJoinsRangesAndDropsRecords() throws Exception {
		MuliteDownloadFileTask t = new MuliteDownloadFileTask(2, url, dir, "m.apk", 0, UpdateServer.md5(apk));
		core.addDownloadTask(t);
		// Progress events must arrive before completion.
		rec.await(2, NetworkTask.DOWNLOAD_UPDATE);
		rec.await(2, NetworkTask.DOWNLOAD_COMPLETE);
		// The test expects the 5,242,887-byte file to be cut into three parts.
		assertEquals(3, t.singleCount);
		assertArrayEquals(bytes, read(t.filePath));
		// Once the joined file passes its check, no unfinished record is left.
		assertTrue(core.getDownloadInfoManager().queryUndone().isEmpty());
	}

	@Test
	public void failedPartResumesFromItsStoredProgress() throws Exception {
		// start = 2,097,152 and end = 2,117,151, a 20,000-byte range; done = 1,000 bytes already
		// stored for part 1.
		int start = 2 * 1024 * 1024, end = start + 20000 - 1, done = 1000;
		File part = new File(dir, "p.apk");
		// A directory at the part's path cannot be opened as a file, so the first run ends with
		// isFailed set.
		part.mkdir(); // not a file: the first run fails
		// A stored size of 1,000 for part 1 of this url is what the second run should resume from.
		core.getDownloadInfoManager().insert(new DownloadInfo(url, 1, done));
		SingleDownloadTask t = new SingleDownloadTask(1, bytes.length, core.getDownloadInfoManager(), url, part, start, end);
		t.run();
		assertTrue(t.isFailed);
		part.delete();
		// Writes the file up to start + done = 2,098,152 bytes, as if the first 1,000 bytes of the
		// range were already there; only start..end is compared afterwards.
		Files.write(part.toPath(), Arrays.copyOf(bytes, start + done));
		// The same task object runs again, so a failed run must leave it able to retry.
		t.run();
		assertTrue(t.compelte);
		assertArrayEquals(Arrays.copyOfRange(bytes, start, end + 1), Arrays.copyOfRange(read(part.getPath()), start, end + 1));
	}

	@Test
	public void tasksRebuiltFromBundlesKeepTheirFields() throws Exception {
		// token and state are set after construction, so the round trip is checked on values the
		// constructor did not give.
		NetworkTask n = new NetworkTask(6, url, "{}");
		n.token = "t";
		n.state = NetworkTask.REQ_FAILED;
		assertSame(n, new NetworkTask(n.getBundle()));

		DownloadFileTask d = new DownloadFileTask(7, url, dir, "d.apk", 99, "v");
		d.percent = 5;
		d.copySize = 4;
		assertSameDownload(d, new DownloadFileTask(d.getBundle()));

		MuliteDownloadFileTask m = new MuliteDownloadFileTask(8, url, dir, "m.apk", 99);
		m.singleCount = 4;
		m.blockSize = 1024;
		MuliteDownloadFileTask m2 = new MuliteDownloadFileTask(m.getBundle());
		assertSameDownload(m, m2);
		assertEquals(4, m2.singleCount);
		assertEquals(1024, m2.blockSize);

		// A null manager is accepted because this task is only saved and restored, never run.
		SingleDownloadTask s = new SingleDownloadTask(2, 99, null, url, new File(dir, "s.apk"), 10, 20);
		SingleDownloadTask s2 = new SingleDownloadTask(s.getBundle());
		assertSameDownload(s, s2);
		assertEquals(2, s2.id);
		assertEquals(url, s2.downUrl.toString());
		assertEquals(s.file, s2.file);
		assertEquals(10, s2.startPosition);
		assertEquals(20, s2.endPosition);

		// saved before it ran, it still downloads once restored
		DownloadFileTask r = new DownloadFileTask(new DownloadFileTask(3, url, dir, "r.apk", 0, UpdateServer.md5(apk)).getBundle());
		core.addDownloadTask(r);
		rec.await(3, NetworkTask.DOWNLOAD_COMPLETE);
		assertArrayEquals(bytes, read(r.filePath));
	}

	/**
	 * Tasks are compared field by field, since the rebuilt task is a new object.
	 */
	private static void assertSame(NetworkTask a, NetworkTask b) {
		assertEquals(a.url, b.url);
		assertEquals(a.token, b.token);
		assertEquals(a.state, b.state);
		assertEquals(a.taskId, b.taskId);
		assertEquals(a.verifyCode, b.verifyCode);
	}

	private static void assertSameDownload(DownloadFileTask a, DownloadFileTask b) {
		assertSame(a, b);
		assertEquals(a.filePath, b.filePath);
		assertEquals(a.tempPath, b.tempPath);
		assertEquals(a.totalSize, b.totalSize);
		assertEquals(a.percent, b.percent);
		assertEquals(a.copySize, b.copySize);
	}
}
