package com.jd.m.njf.server.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonUtil {

	private static final Log log = LogFactory.getLog(JsonUtil.class);

	/**
	 * One shared mapper. It is never reconfigured, so concurrent use by threads is fine.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Serves log lines and span arguments, so a value that cannot be written is logged and gives
	 * null instead of throwing.
	 */
	public static String write2JsonStr(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (Exception e) {
			log.error("write2JsonStr error", e);
		}
		return null;
	}
}
