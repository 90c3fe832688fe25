/*
 * Tests the date handling of GsonTools and ISODateAdapter. Dates are written as UTC ISO-8601
 * strings with milliseconds, and they are read back from several layouts, from a {"$date": millis}
 * object or from an empty string. Each read case pairs a string with its expected epoch
 * milliseconds, derived from JULY_21 plus an offset. The last test checks the exception type and
 * message for input that no layout reads.
 */
package com.syrovia.nrpc.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class GsonToolsTest {
	static final long JULY_21 = 1405900800000L; // 2014-07-21T00:00:00.000Z

	public static class Event {
		public String name;
		public Date when;
	}

	@Test
	public void writesDatesAsUtcIsoWithMillisecondsAndReadsThemBack() {
		Event event = new Event();
		event.name = "x";
		event.when = new Date(JULY_21 + 123);
		String json = GsonTools.toJson(event);
		// The 123 ms added above appear as .123 before the Z.
		assertEquals("{\"name\":\"x\",\"when\":\"2014-07-21T00:00:00.123Z\"}", json);
		Event back = GsonTools.fromJson(json, Event.class);
		assertEquals(event.when, back.when);
		// The util package's GsonTools, reading from a parsed JsonElement, must read and write
		// dates the same way.
		Object viaUtil = com.syrovia.nrpc.util.GsonTools.fromJson(JsonParser.parseString(json), Event.class);
		assertEquals(event.when, ((Event) viaUtil).when);
		assertEquals(json, com.syrovia.nrpc.util.GsonTools.toJson(back));
	}

	@Test
	public void readsEveryListedLayout() {
		long hour = 3600000L;
		// A +09:00 zone puts local midnight nine hours earlier in UTC, for example JULY_21 -
		// 32400000, and -0300 puts it three hours later. Layouts with no zone are expected as UTC,
		// so 01:00 and 02:00 add one and two hours.
		Object[][] cases = {
				{ "2014-07-21T00:00:00.000+09:00", JULY_21 - 9 * hour },
				{ "2014-07-21T00:00:00.000+0900", JULY_21 - 9 * hour },
				{ "2014-07-21T00:00:00+09:00", JULY_21 - 9 * hour },
				{ "2014-07-21T00:00:00.250Z", JULY_21 + 250 },
				{ "2014-07-21T00:00:00-0300", JULY_21 + 3 * hour },
				{ "2014-07-21T00:00:00Z", JULY_21 },
				{ "2014-07-21 01:00:00", JULY_21 + hour },
				{ "2014-07-21T02:00:00", JULY_21 + 2 * hour },
				{ "2014-07-21", JULY_21 },
		};
		for (Object[] c : cases) {
			Date date = GsonTools.fromJson("\"" + c[0] + "\"", Date.class);
			// The input string is the assertion message, which names the case that failed.
			assertEquals((String) c[0], c[1], date.getTime());
		}
		assertEquals(JULY_21, GsonTools.<Date> fromJson("{\"$date\":" + JULY_21 + "}", Date.class).getTime());
		// An empty string reads as null rather than as an error.
		assertNull(GsonTools.fromJson("\"\"", Date.class));

		ISODateAdapter adapter = new ISODateAdapter();
		// The adapter returns the java.sql subtype that is asked for, here with a null
		// deserialization context.
		assertEquals(new Timestamp(JULY_21), adapter.deserialize(new JsonPrimitive("2014-07-21"), Timestamp.class, null));
		assertEquals(new java.sql.Date(JULY_21), adapter.deserialize(new JsonPrimitive("2014-07-21"), java.sql.Date.class, null));
	}

	@Test
	public void refusesWhatNoLayoutFits() {
		try {
			// A string cut off in the time part fails with a fixed message.
			GsonTools.fromJson("\"2014-07-21T00\"", Date.class);
			fail();
		} catch (JsonSyntaxException e) {
			assertEquals("Invalid Date and Time Patterns!", e.getMessage());
		}
		try {
			GsonTools.fromJson("\"July 21 14\"", Date.class);
			fail();
		} catch (JsonSyntaxException e) {
			// Text that fits no date layout surfaces the underlying ParseException as the cause.
			assertTrue(e.getCause() instanceof ParseException);
		}
		try {
			// A JSON object without $date is refused with a message of its own.
			GsonTools.fromJson("{\"when\":1}", Date.class);
			fail();
		} catch (JsonParseException e) {
			assertEquals("The date format is unknown!", e.getMessage());
		}
	}
}
