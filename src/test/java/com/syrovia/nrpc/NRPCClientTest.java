/*
 * Starts one NRPCServer and one shared NRPCClient for the class. It checks calls in each payload
 * form (a JSON object, a byte array and protobuf), listener-based sends, timeouts, reconnecting
 * after a dropped connection, behaviour once the server has stopped, and NRPCClientMap. Tests that
 * close or break a connection use their own client, so the shared one stays connected for the
 * others.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.StringValue;
import com.syrovia.nrpc.client.NRPCClient;
import com.syrovia.nrpc.client.NRPCClientMap;
import com.syrovia.nrpc.client.Response;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.client.ResponseListener;
import com.syrovia.nrpc.example.ExampleServer.User;

import java.nio.channels.ClosedChannelException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NRPCClientTest {
	static NRPCServer server;
	static int port;
	/**
	 * Connected once in start() and closed in stop(). Only tests that leave the connection healthy
	 * use it.
	 */
	static NRPCClient client;

	@BeforeClass
	public static void start() throws Exception {
		port = Fixture.freePort();
		server = new NRPCServer(port, Fixture.handlers());
		assertTrue(server.start());
		client = new NRPCClient("127.0.0.1", port);
		assertTrue(client.connect());
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.stop();
	}

	/** A listener that queues what it is given. */
	static class Answers implements ResponseListener {
		/**
		 * Queues each answer so the test thread can wait for it with a bound.
		 */
		final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();

		@Override
		public void onResponse(Response r) {
			responses.add(r);
		}

		Response next() throws InterruptedException {
			// Returns null if no answer came within 5 seconds.
			return responses.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void callsInEachFormat() throws Exception {
		User user = new User();
		user.name = "ann";
		user.created = new Date(1405900800123L);
		User answer = client.call("user", user).getReturn();
		assertEquals("ANN", answer.name);
		assertEquals(user.created, answer.created);

		assertArrayEquals(new byte[] { 3, 2, 1 }, (byte[]) client.call("reverse", new byte[] { 1, 2, 3 }).getReturn());
		Response response = client.callProtoBuf("upper", StringValue.of("abc"));
		// getReturn takes either a default instance or a parser to decode the protobuf reply.
		assertEquals("ABC", response.<StringValue> getReturn(StringValue.getDefaultInstance()).getValue());
		// A builder is accepted as well as a built message, and 5000 is the timeout.
		response = client.callProtoBuf("upper", StringValue.newBuilder().setValue("def"), 5000);
		assertEquals("DEF", response.<StringValue> getReturn(StringValue.parser()).getValue());
		assertTrue(client.call("time").<Date> getReturn() instanceof Date);
		// A number as the only argument after the service name is the timeout, not a payload.
		assertEquals(70, client.call("nothing", 5000).errorCode());
		assertEquals(ResponseCode.TIMEOUT.code(), client.call("slow", 200).errorCode());
	}

	@Test
	public void sendsToListenersAndTimesOut() throws Exception {
		Answers answers = new Answers();
		User user = new User();
		user.name = "bob";
		client.send("user", user, answers);
		assertEquals("BOB", answers.next().<User> getReturn().name);
		client.send("reverse", new byte[] { 1, 2 }, answers, 5000);
		assertArrayEquals(new byte[] { 2, 1 }, (byte[]) answers.next().getReturn());
		client.sendProtoBuf("upper", StringValue.of("x"), answers);
		assertEquals("X", answers.next().<StringValue> getReturn(StringValue.parser()).getValue());

		// "slow" takes 1500 ms, so the 200 ms timeout answers first.
		client.send("slow", answers, 200);
		Response response = answers.next();
		assertEquals(ResponseCode.TIMEOUT.code(), response.errorCode());
		assertFalse(response.succeeded());
		// Waiting past the slow answer and finding the queue empty shows the late reply reaches no
		// listener once the timeout has answered.
		Thread.sleep(1500); // the late answer is dropped
		assertEquals(0, answers.responses.size());
	}

	@Test(timeout = 20000)
	public void reconnectsAndRetriesOnceAfterConnectionReset() throws Exception {
		// A separate client, so the dropped connection leaves the shared client untouched.
		NRPCClient own = new NRPCClient("127.0.0.1", port);
		own.connect();
		// The server closes the connection, on the retry too; the call without a timeout ends.
		assertEquals(ResponseCode.CONNECTION_RESET.code(), own.call("drop", 0L).errorCode());
		assertFalse(own.bIsActive());
		// The next call reconnects first, so the client is active again afterwards.
		assertArrayEquals(new byte[] { 2, 1 }, (byte[]) own.call("reverse", new byte[] { 1, 2 }).getReturn());
		assertTrue(own.bIsActive());
		own.close();
	}

	@Test
	public void reportsConnectionResetWhileTheServerIsGone() throws Exception {
		int gonePort = Fixture.freePort();
		NRPCServer gone = new NRPCServer(gonePort, Fixture.handlers());
		assertTrue(gone.start());
		NRPCClient own = new NRPCClient("127.0.0.1", gonePort, 200);
		own.connect();
		gone.stop();
		// Waits at most 100 × 50 ms = 5 seconds for the client to notice the closed connection.
		for (int i = 0; i < 100 && own.bIsActive(); i++) {
			Thread.sleep(50);
		}
		// Each call finds no server within the reconnect window, the second one too.
		assertEquals(ResponseCode.CONNECTION_RESET.code(), own.call("time", 5000).errorCode());
		assertEquals(ResponseCode.CONNECTION_RESET.code(), own.call("time", 5000).errorCode());
		try {
			own.send("reverse", new byte[] { 1 }); // no listener: the failed write is thrown
			fail();
		} catch (ClosedChannelException e) {
		}
		own.close();
	}

	@Test
	public void mapKeepsOneClientPerHostAndPortAndReconnectsIt() throws Exception {
		NRPCClientMap map = new NRPCClientMap();
		NRPCClient mapped = map.connect("127.0.0.1", port);
		assertSame(mapped, map.connect("127.0.0.1", port));
		// Closing the client directly leaves it in the map, so connect reconnects that same
		// instance.
		mapped.close();
		assertSame(mapped, map.connect("127.0.0.1", port));
		assertTrue(mapped.bIsActive());
		assertTrue(mapped.call("time").succeeded());

		// Closing through the map drops the entry, so the next connect makes a new client.
		map.close("127.0.0.1", port);
		assertFalse(mapped.bIsActive());
		NRPCClient other = map.connect("127.0.0.1", port);
		assertNotSame(mapped, other);
		map.closeAll();
		assertFalse(other.bIsActive());
	}
}
