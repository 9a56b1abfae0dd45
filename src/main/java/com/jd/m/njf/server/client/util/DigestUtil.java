/*
 * Hashes text with a MessageDigest algorithm picked by name and returns either the raw digest
 * bytes or a lowercase hex string. Every public method passes null for any argument it does not
 * take. digestBytes then uses MD5 for a blank algorithm and UTF-8 for a blank encoding, encodes
 * the text and hashes it, and digest hex-encodes that result. A null result means blank input or
 * an unsupported encoding.
 */
package com.jd.m.njf.server.client.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DigestUtil {

	private static final Log traceLog = LogFactory.getLog(DigestUtil.class);

	private static final String DEFAULT_ENCODING = "UTF-8";

	public static final String MD5 = "md5";

	public static final String SHA1 = "sha-1";

	public static final String SHA224 = "sha-224";

	public static final String SHA256 = "sha-256";

	public static final String SHA384 = "sha-384";

	public static final String SHA512 = "sha-512";

	private static MessageDigest getDigest(String algorithmName) {
		try {
			return MessageDigest.getInstance(algorithmName);
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name throws unchecked instead of returning null, unlike an
			// unsupported encoding, which is logged and gives null.
			throw new RuntimeException(e);
		}

	}

	public static String digestMd5(String inputText) {
		return digest(inputText, null, null);
	}

	public static String digestMd5(String inputText, String encoding) {
		return digest(inputText, null, encoding);
	}

	public static String digest(String inputText, String algorithmName) {
		return digest(inputText, algorithmName, null);
	}

	public static byte[] digestMd5Byte(String inputText, String encoding) {
		return digestBytes(inputText, null, encoding);
	}

	private static byte[] digestBytes(String inputText, String algorithmName, String encoding) {
		// Null, empty or whitespace-only input returns null rather than the digest of an empty
		// string, so callers must handle null.
		if (StringUtils.isBlank(inputText)) {
			return null;
		}
		if (StringUtils.isBlank(algorithmName)) {
			algorithmName = MD5;
		}
		if (StringUtils.isBlank(encoding)) {
			encoding = DEFAULT_ENCODING;
		}
		MessageDigest m;
		try {
			m = getDigest(algorithmName);
			m.update(inputText.getBytes(encoding));
			return m.digest();
		} catch (UnsupportedEncodingException e) {
			traceLog.error("digest error", e);
		}
		return null;
	}

	private static String digest(String inputText, String algorithmName, String encoding) {
		byte[] s = digestBytes(inputText, algorithmName, encoding);
		if (s == null) {
			return null;
		}
		return hex(s);
	}

	/**
	 * OR-ing 0x100 forces three hex digits before the leading 1 is dropped, so byte 0x0A becomes
	 * 0x10A, then "10a", then "0a", and the output has two characters per input byte.
	 */
	private static String hex(byte[] arr) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; ++i) {
			// two lowercase hex digits per byte, zero-padded
			sb.append(Integer.toHexString((arr[i] & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	/**
	 * Prints one string hashed three ways: MD5 over GBK bytes, then SHA-256 over UTF-8 bytes
	 * twice, first by the default and then explicitly.
	 */
	public static void main(String[] args) {
		String json = "{\"FlightQueryBean\":{\"sourceId\":\"10899\",\"arrCity\":\"北京\",\"depCity\":\"深圳\",\"lineType\":\"OW\",\"classNo\":\"F\",\"pageNo\":1,\"pageSize\":10}}";
		String s = "0001" + json + "@SIGN_KEY_PLACEHOLDER";
		System.out.println(digestMd5(s, "GBK"));
		System.out.println(digest(s, DigestUtil.SHA256));
		System.out.println(digest(s, DigestUtil.SHA256, DEFAULT_ENCODING));
	}
}
