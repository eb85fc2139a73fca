/*
 * Checks that parseUpdateInfo builds an UpdateInfo only from a complete infoObj and returns null
 * for anything else, with a null context.
 */
package com.brisato.install.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JSONParserTest {

	@Test
	public void onlyAnAnswerWithInfoObjGivesUpdateInfo() {
		UpdateInfo info = JSONParser.parseUpdateInfo(null, "{\"infoObj\": {\"version_description\": \"d\", "
				+ "\"version_num\": 3, \"forceUpdate\": 1, \"version_name\": \"update.apk\", \"md5filename\": \"0a1b\"}}");
		assertEquals("0a1b", info.getVerifyCode());
		assertNull(JSONParser.parseUpdateInfo(null, "{\"infoObj\": null}"));
		// An infoObj with only version_num still gives null, so missing fields reject the answer.
		assertNull(JSONParser.parseUpdateInfo(null, "{\"infoObj\": {\"version_num\": 3}}"));
		assertNull(JSONParser.parseUpdateInfo(null, "not json"));
		assertNull(JSONParser.parseUpdateInfo(null, null));
	}
}
