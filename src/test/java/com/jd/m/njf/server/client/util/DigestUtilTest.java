/*
 * Checks that DigestUtil hashes text encoded with a chosen charset, UTF-8 by default, into
 * lowercase hex or raw bytes, and gives null for blank or null text.
 */
package com.jd.m.njf.server.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;

import org.junit.Test;

public class DigestUtilTest {

	@Test
	public void digestsKnownTextsAsLowerCaseHex() throws Exception {
		// Fixed expected digests for a short ASCII text, one per algorithm.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.digestMd5("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				DigestUtil.digest("abc", DigestUtil.SHA256));
		// the encoding decides the bytes: UTF-8 by default, GBK when asked
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", DigestUtil.digestMd5("中文"));
		assertEquals("bcce109775e8e1972e9f5fcda3e12895", DigestUtil.digestMd5("中文", "GBK"));
		// The byte form is checked against MessageDigest run on the GBK bytes, so it must match
		// the plain digest of those bytes.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("中文".getBytes("GBK")),
				DigestUtil.digestMd5Byte("中文", "GBK"));
	}

	@Test
	public void blankTextGivesNull() {
		assertNull(DigestUtil.digestMd5(" "));
		assertNull(DigestUtil.digest(null, DigestUtil.SHA256));
		// Empty text gives null before the null encoding is ever used.
		assertNull(DigestUtil.digestMd5Byte("", null));
	}
}
