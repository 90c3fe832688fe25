/*
 * Talks to a JSONServer through one raw socket shared by both tests, writing length-prefixed JSON
 * and reading one reply frame per request. This checks the wire format without the client library.
 * Each request waits for its reply before the next is sent, and every reply echoes the request's
 * REQUEST_ID.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.syrovia.nrpc.example.ExampleServer;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSONServerTest {
	static JSONServer server;
	static Socket socket;

	@BeforeClass
	public static void start() throws Exception {
		int port = Fixture.freePort();
		server = new JSONServer(port, Fixture.handlers());
		assertTrue(server.start());
		// One connection serves every test, so replies are matched to requests purely by order.
		socket = new Socket("127.0.0.1", port);
	}

	@AfterClass
	public static void stop() throws Exception {
		socket.close();
		server.stop();
	}

	@Test
	public void answersFramedRequestsInTheSameFraming() throws Exception {
		// Non-ASCII text: the length prefixes count UTF-8 bytes, not characters.
		JsonObject reply = Fixture.callJSON(socket, "{\"REQUEST_ID\":5,\"SERVICE\":\"user\",\"ARGUMENT_TYPE\":\""
				+ ExampleServer.User.class.getName() + "\",\"ARGUMENT\":{\"id\":1,\"name\":\"žofie\"}}");
		assertEquals(5, reply.get("REQUEST_ID").getAsLong());
		// RESULT 0 with an empty REASON marks success.
		assertEquals(0, reply.get("RESULT").getAsInt());
		assertEquals("", reply.get("REASON").getAsString());
		assertEquals(ExampleServer.User.class.getName(), reply.get("RETURN_TYPE").getAsString());
		assertEquals("ŽOFIE", reply.getAsJsonObject("RETURN").get("name").getAsString());
	}

	@Test
	public void answersErrorsWithResultCodes() throws Exception {
		// The request has neither an argument type nor a known service, yet the reply still
		// carries its REQUEST_ID along with result 70.
		JsonObject reply = Fixture.callJSON(socket, "{\"REQUEST_ID\":6,\"SERVICE\":\"nothing\"}");
		assertEquals(6, reply.get("REQUEST_ID").getAsLong());
		assertEquals(70, reply.get("RESULT").getAsInt());

		// A String argument sent to the user service, which takes a User, gives result 202.
		reply = Fixture.callJSON(socket, "{\"REQUEST_ID\":7,\"SERVICE\":\"user\",\"ARGUMENT_TYPE\":\"java.lang.String\",\"ARGUMENT\":\"x\"}");
		assertEquals(202, reply.get("RESULT").getAsInt());

		reply = Fixture.callJSON(socket, "{\"REQUEST_ID\":8,\"SERVICE\":\"fail\",\"ARGUMENT_TYPE\":\"com.syrovia.nrpc.client.dto.NullRequest\",\"ARGUMENT\":{}}");
		assertEquals(300, reply.get("RESULT").getAsInt());
		// The reason begins the way a printed stack trace does, with the exception's class and
		// message.
		assertTrue(reply.get("REASON").getAsString().startsWith("java.lang.IllegalStateException: boom"));
	}
}
