/*
 * Pins how ResponseCode looks up, compares and orders codes. valueOf keeps the first instance
 * registered for a number, and equality and hashing follow the number. Unknown numbers get a
 * placeholder that later lookups return again, and negative numbers are refused.
 */
package com.syrovia.nrpc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class ResponseCodeTest {

	@Test
	public void valueOfReturnsTheFirstRegisteredCode() {
		assertSame(ResponseCode.NOT_SUPPORTED, ResponseCode.valueOf(70));
		// A second code built with 70 and another reason must not replace the registered instance,
		// yet it still equals it and hashes alike.
		ResponseCode copy = new ResponseCode(70, "other");
		assertSame(ResponseCode.NOT_SUPPORTED, ResponseCode.valueOf(70));
		assertEquals(ResponseCode.NOT_SUPPORTED, copy);
		assertEquals(ResponseCode.NOT_SUPPORTED.hashCode(), copy.hashCode());

		// An unregistered number yields a placeholder whose reason text holds the number, and a
		// later valueOf returns that same object.
		ResponseCode unknown = ResponseCode.valueOf(777);
		assertEquals("Unkonw Status (777)", unknown.reason());
		assertEquals("777 Unkonw Status (777)", unknown.toString());
		assertSame(unknown, ResponseCode.valueOf(777));
	}

	@Test
	public void ordersByCode() {
		List<ResponseCode> codes = Arrays.asList(ResponseCode.INTERNAL_SERVER_ERROR, ResponseCode.OK, ResponseCode.TIMEOUT);
		// A TreeSet orders by compareTo, so the shuffled input must come out as OK, TIMEOUT,
		// INTERNAL_SERVER_ERROR.
		assertEquals(Arrays.asList(ResponseCode.OK, ResponseCode.TIMEOUT, ResponseCode.INTERNAL_SERVER_ERROR), Arrays.asList(new TreeSet<ResponseCode>(codes).toArray()));
		assertTrue(ResponseCode.INVALID_REQUEST.compareTo(ResponseCode.OK) > 0);
		assertTrue(!ResponseCode.INVALID_ARGUMENT.equals(ResponseCode.INVALID_FORMAT));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesNegativeCodes() {
		ResponseCode.valueOf(-1);
	}
}
