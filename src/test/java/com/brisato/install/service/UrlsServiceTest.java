/*
 * Checks that each url is the current domain plus Brisato/ and a path chosen by task id, and that
 * setDomain on any instance changes what the static getURL returns.
 */
package com.brisato.install.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlsServiceTest {

	@Test
	public void urlsFollowTaskIdAndDomain() {
		UrlsService urls = new UrlsService();
		String before = urls.getDomain();
		assertTrue(before.startsWith("https://"));
		assertEquals(before + "Brisato/app/CheckUpdateAction", UrlsService.getURL(UrlsService.URI_GET_CHECKUPDATE));
		try {
			// Set on a new instance, yet read back through the static getURL below, so the domain
			// is shared.
			urls.setDomain("http://127.0.0.1:8080/");
			String base = "http://127.0.0.1:8080/Brisato/";
			assertEquals("http://127.0.0.1:8080/", urls.getDomain());
			assertEquals(base + "nibiruweb/BrisatoApkDownloadAction?ver=152", UrlsService.getURL(UrlsService.URL_DOWNLOAD_TV));
			assertEquals(base + "download/", UrlsService.getURL(UrlsService.URL_DOWNLOAD_URL));
			assertEquals(base + "app/CheckUpdateAction", urls.getUrl(UrlsService.URI_GET_CHECKUPDATE));
			// An unknown id such as -1 gives the bare Brisato/ base.
			assertEquals(base, UrlsService.getURL(-1));
		} finally {
			// The domain is shared state, so it is restored even when an assertion fails.
			urls.setDomain(before);
		}
	}
}
