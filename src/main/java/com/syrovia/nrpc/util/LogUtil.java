package com.syrovia.nrpc.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

	/**
	 * Returns the whole stack trace of e, causes included, as printStackTrace writes it.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
