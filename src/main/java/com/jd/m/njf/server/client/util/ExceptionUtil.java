/*
 * Turns a Throwable into text. getErrorMsg prefers the throwable's own message and falls back to
 * the printed stack trace, cut to 5000 characters.
 */
package com.jd.m.njf.server.client.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExceptionUtil {

	private static final Log log = LogFactory.getLog(ExceptionUtil.class);

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e) {
			log.error("getStackTrace error", e);
		} finally {
			try {
				pw.close();
			} catch (Exception e) {
				log.error("getStackTrace close error", e);
			}
		}
		// Reached only when printing the stack trace threw, so callers may get null.
		return null;
	}

	public static String getErrorMsg(Throwable t) {
		// A null throwable fails here with a NullPointerException.
		String errMsg = t.getMessage();
		if (StringUtils.isBlank(errMsg)) {
			errMsg = getStackTrace(t);
			// The cap applies only to the stack-trace fallback; a long non-blank message is
			// returned whole.
			if (errMsg != null && errMsg.length() > 5000) {
				errMsg = errMsg.substring(0, 5000);
			}
		}
		return errMsg;
	}
}
