/*
 * Runs one JSONServer on a free port for the whole class and drives JSONClient against it. It
 * checks typed results for calls and sends, error codes for a missing argument type, an unknown
 * service and a timeout, recovery after the server drops a connection, and how JSONClientMap
 * caches one client per address.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrovia.nrpc.client.JSONClient;
import com.syrovia.nrpc.client.JSONClientMap;
import com.syrovia.nrpc.client.Response;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.client.dto.NullRequest;
import com.syrovia.nrpc.example.ExampleServer.User;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSONClientTest {
	static JSONServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = Fixture.freePort();
		server = new JSONServer(port, Fixture.handlers());
		assertTrue(server.start());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void callsReturnTypedResults() throws Exception {
		JSONClient client = new JSONClient("127.0.0.1", port);
		assertTrue(client.connect());
		User user = new User();
		user.name = "ann";
		// The value ends in 123 ms, so the equality check below proves milliseconds survive the
		// round trip.
		user.created = new Date(1405900800123L);
		Response response = client.call("user", user);
		assertTrue(response.succeeded());
		User answer = response.getReturn();
		// The user service answers with the name in upper case.
		assertEquals("ANN", answer.name);
		assertEquals(user.created, answer.created);

		// The third argument is a timeout in milliseconds, as the 200 ms TIMEOUT check below
		// shows.
		assertArrayEquals(new byte[] { 2, 1 }, (byte[]) client.sendRequest("reverse", new byte[] { 1, 2 }, 5000).getReturn());
		assertTrue(client.sendRequest("time", new NullRequest()).<Date> getReturn() instanceof Date);
		assertTrue(client.call("time", new NullRequest(), 5000).<Date> getReturn() instanceof Date);

		// Without an argument there is no ARGUMENT_TYPE, which the JSON server refuses.
		response = client.sendRequest("time");
		assertFalse(response.succeeded());
		assertEquals(ResponseCode.INVALID_ARGUMENT.code(), response.errorCode());
		// The unknown service "nothing" yields 70, the same code the server tests expect.
		assertEquals(70, client.call("nothing").errorCode());
		// "slow" answers after 1500 ms, so the 200 ms timeout fires first.
		assertEquals(ResponseCode.TIMEOUT.code(), client.sendRequest("slow", new NullRequest(), 200).errorCode());
		client.close();
		assertFalse(client.bIsActive());
	}

	@Test(timeout = 20000)
	public void reconnectsAndRetriesOnceAfterConnectionReset() throws Exception {
		JSONClient client = new JSONClient("127.0.0.1", port);
		client.connect();
		// The server closes the connection, on the retry too; the call without a timeout ends.
		assertEquals(ResponseCode.CONNECTION_RESET.code(), client.call("drop", new NullRequest()).errorCode());
		// After the reset the client stays disconnected until it is used again.
		assertFalse(client.bIsActive());
		User user = new User();
		user.name = "bob";
		// This call reconnects before sending, which makes the client active again.
		assertEquals("BOB", client.call("user", user).<User> getReturn().name);
		assertTrue(client.bIsActive());
		client.close();
	}

	@Test
	public void mapKeepsOneClientPerHostAndPort() throws Exception {
		JSONClientMap map = new JSONClientMap();
		JSONClient client = map.connect("127.0.0.1", port);
		// A second connect for the same host and port returns the cached instance.
		assertSame(client, map.connect("127.0.0.1", port));
		assertTrue(client.bIsActive());
		// Closing through the map disconnects the client and drops its entry, so the next connect
		// builds a new client.
		assertTrue(map.close("127.0.0.1", port));
		assertFalse(client.bIsActive());
		JSONClient other = map.connect("127.0.0.1", port);
		assertNotSame(client, other);
		map.closeAll();
		assertFalse(other.bIsActive());
	}
}
