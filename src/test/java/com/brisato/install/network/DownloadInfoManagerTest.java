/*
 * Checks the download-record store on Robolectric's application context: rows are kept per file
 * and part, progress updates stick, unfinished files are listed, and rows are removed by part, by
 * file, or by file once a total is given.
 */
package com.brisato.install.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoManagerTest {

	@Test
	public void recordsFollowThePartsOfEachFile() {
		DownloadInfoManager m = new DownloadInfoManager(RuntimeEnvironment.getApplication());
		m.insert(new DownloadInfo("u", 0, 10));
		m.insert(new DownloadInfo("u", 1, 0));
		m.insert(new DownloadInfo("v", 0, 1));
		DownloadInfo part = m.query("u", 1);
		assertEquals(0, part.getSize());
		part.setSize(5);
		m.update(part);
		assertEquals(5, m.query("u", 1).getSize());
		assertNull(m.query("u", 2));
		// u has two rows and v one; both sides are sets, so the list's order and any repeats are
		// not checked here.
		assertEquals(new TreeSet<String>(Arrays.asList("u", "v")), new TreeSet<String>(m.queryUndone()));

		m.deleteAll("u", 20); // the parts add up to 15: kept
		assertNotNull(m.query("u", 0));
		m.deleteAll("u", 15);
		assertNull(m.query("u", 0));
		assertNull(m.query("u", 1));
		assertEquals(Arrays.asList("v"), m.queryUndone());

		m.insert(new DownloadInfo("v", 1, 1));
		// Deleting part 0 of v must leave part 1, so delete works on one part while
		// deleteAll(path) takes every part.
		m.delete("v", 0);
		assertNotNull(m.query("v", 1));
		m.deleteAll("v");
		assertTrue(m.queryUndone().isEmpty());
	}
}
