package com.jd.m.njf.server.client.util;

import java.util.UUID;

public class IDUtil {

	/**
	 * A random UUID as text, used for trace and span ids.
	 */
	public static String generateUUID() {
		// Random text such as 8-4-4-4-12 hex digits with hyphens, 36 characters.
		return UUID.randomUUID().toString();
	}
}
