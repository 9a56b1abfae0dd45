/*
 * Checks that ExceptionUtil.getErrorMsg gives an exception's message when it has one and otherwise
 * its stack trace text, cut to the first 5000 characters.
 */
package com.jd.m.njf.server.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionUtilTest {

	@Test
	public void messageWhenThereIsOneElseStackTraceCutTo5000() {
		assertEquals("boom", ExceptionUtil.getErrorMsg(new IllegalStateException("boom")));

		// A blank message counts as no message, so the stack trace is used.
		Exception deep = new IllegalStateException(" ");
		// 200 frames make the trace text longer than 5000 characters, so the cut shows.
		StackTraceElement[] frames = new StackTraceElement[200];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new StackTraceElement("Caller", "call" + i, "Caller.java", i);
		}
		deep.setStackTrace(frames);
		String full = ExceptionUtil.getStackTrace(deep);
		assertTrue(full.length() > 5000);
		assertEquals(full.substring(0, 5000), ExceptionUtil.getErrorMsg(deep));
	}
}
