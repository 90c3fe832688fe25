/*
 * Runs one RESTServer on a free port and calls it with HttpURLConnection. Every call here expects
 * HTTP 200 and a JSON body whose RESULT, REASON and RETURN carry the outcome, so errors are
 * checked by result code, not by status. The tests cover routing by method and path variable, how
 * a handler's input is merged from body, path and query, error codes, and CORS answers to OPTIONS
 * requests that match no route.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RESTServerTest {
	static RESTServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = Fixture.freePort();
		server = new RESTServer(port, Fixture.handlers());
		assertTrue(server.start());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static JsonObject call(String method, String pathAndQuery, String body) throws Exception {
		HttpURLConnection c = Fixture.http(method, port, pathAndQuery, body, null);
		// Failed calls also come back as HTTP 200, with the outcome only in the JSON.
		assertEquals(200, c.getResponseCode());
		return Fixture.json(c);
	}

	@Test
	public void routesEachMethodWithPathVariables() throws Exception {
		// The id comes from the path variable and the name from the query.
		JsonObject reply = call("GET", "/users/7?name=ann", null);
		assertEquals(0, reply.get("RESULT").getAsInt());
		assertEquals("", reply.get("REASON").getAsString());
		assertEquals(7, reply.getAsJsonObject("RETURN").get("id").getAsInt());
		assertEquals("ANN", reply.getAsJsonObject("RETURN").get("name").getAsString());

		// Midnight at +09:00 is 15:00 the previous day in UTC, so the date comes back as the same
		// instant, written in UTC with milliseconds.
		reply = call("POST", "/users", "{\"id\":3,\"name\":\"bob\",\"created\":\"2014-07-21T00:00:00+09:00\"}");
		assertEquals("BOB", reply.getAsJsonObject("RETURN").get("name").getAsString());
		assertEquals("2014-07-20T15:00:00.000Z", reply.getAsJsonObject("RETURN").get("created").getAsString());

		for (String method : new String[] { "PUT", "DELETE", "OPTIONS" }) {
			reply = call(method, "/items/9", null);
			assertEquals(method, 9, reply.getAsJsonObject("RETURN").get("id").getAsInt());
		}
		// A HEAD reply carries no body, so only the status and a positive Content-Length are
		// checked.
		HttpURLConnection head = Fixture.http("HEAD", port, "/items/9", null, null);
		assertEquals(200, head.getResponseCode());
		assertTrue(head.getContentLength() > 0);
	}

	@Test
	public void inputTakesBodyThenPathVariablesThenSingleQueryParameters() throws Exception {
		JsonObject item = call("PUT", "/items/5?id=6&name=q&count=3&count=4&price=x&color=BLUE&flag=true&on=true&boxed=7",
				"{\"id\":1,\"name\":\"body\",\"count\":9,\"price\":2.5,\"color\":\"RED\",\"boxed\":2}").getAsJsonObject("RETURN");
		assertEquals(5, item.get("id").getAsInt()); // the path variable wins over body and query
		assertEquals("q", item.get("name").getAsString()); // a query parameter wins over the body
		assertEquals(9, item.get("count").getAsInt()); // a repeated parameter is ignored
		assertEquals(2.5, item.get("price").getAsDouble(), 0); // a bad number keeps the body's value
		assertEquals("RED", item.get("color").getAsString()); // so does an unknown enum name
		assertTrue(item.get("flag").getAsBoolean());
		assertTrue(item.get("on").getAsBoolean());
		assertEquals(2, item.get("boxed").getAsInt()); // Integer fields are not set from parameters

		// With no body, only path and query set fields. "on=yes" is not "true", so on stays false,
		// and name, never set, is left out of the JSON.
		item = call("DELETE", "/items/4?color=GREEN&on=yes", null).getAsJsonObject("RETURN");
		assertEquals(4, item.get("id").getAsInt());
		assertEquals("GREEN", item.get("color").getAsString());
		assertFalse(item.get("on").getAsBoolean());
		assertNull(item.get("name"));
	}

	@Test
	public void answersErrorsWithResultCodes() throws Exception {
		// An unmatched path gives result 70, and the reason names the path.
		JsonObject reply = call("GET", "/nowhere", null);
		assertEquals(70, reply.get("RESULT").getAsInt());
		assertTrue(reply.get("REASON").getAsString().contains("/nowhere"));

		// A truncated JSON body gives result 202.
		assertEquals(202, call("POST", "/users", "{\"id\":").get("RESULT").getAsInt());

		reply = call("GET", "/fail", null);
		assertEquals(300, reply.get("RESULT").getAsInt());
		// The reason holds the full stack trace, not only the message.
		assertTrue(reply.get("REASON").getAsString().contains("java.lang.IllegalStateException: boom\n\tat "));

		reply = call("GET", "/silent", null);
		assertEquals(300, reply.get("RESULT").getAsInt());
		// "silent" never answers, so the server answers for it with this reason.
		assertEquals("Handler didn't call response()", reply.get("REASON").getAsString());

		assertEquals("no input", call("GET", "/none?x=1", null).get("RETURN").getAsString());
	}

	@Test
	public void optionsWithoutRouteAnswersCorsToBrowsers() throws Exception {
		// A browser-like User-Agent gets CORS headers on an OPTIONS request with no route; a
		// tool's User-Agent does not, though both get HTTP 200.
		HttpURLConnection browser = Fixture.http("OPTIONS", port, "/nowhere", null, "Mozilla/5.0");
		assertEquals(200, browser.getResponseCode());
		assertEquals("*", browser.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("OPTIONS, HEAD, GET, POST, PUT, DELETE", browser.getHeaderField("Access-Control-Allow-Methods"));

		HttpURLConnection tool = Fixture.http("OPTIONS", port, "/nowhere", null, "curl/8");
		assertEquals(200, tool.getResponseCode());
		assertNull(tool.getHeaderField("Access-Control-Allow-Origin"));
	}
}
