package com.jd.m.njf.server.client.util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerializeUtil {

	private static final Log log = LogFactory.getLog(SerializeUtil.class);

	/**
	 * The key written by Java serialization, so the byte key and the plain text key of one name are
	 * two different cache keys; null when it cannot be written.
	 */
	public static byte[] serializeKey(String key) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			// Java serialization adds a stream header and type marks, so these bytes never equal
			// the string's UTF-8 bytes.
			oos.writeObject(key);
		} catch (Exception e) {
			log.error("serializeKey error, key: " + key, e);
			// Callers of a byte key get null here and must check for it.
			return null;
		}
		return bos.toByteArray();
	}
}
