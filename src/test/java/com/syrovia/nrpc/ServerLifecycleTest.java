/*
 * Checks that the REST, NRPC and JSON-RPC servers start, report true on a second start, block a
 * rival on the same port, stop, and start again on that port. It also checks that failed starts
 * leave no event loop threads behind. Each server test builds a server and a rival on one free
 * port. It hands cycle a probe that calls the "time" handler, plus one start callable per start
 * overload. Every sequence in cycle ends with the server stopped, so the next callable begins with
 * isRun false. startSoon retries starts that follow a stop.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrovia.nrpc.client.JSONClient;
import com.syrovia.nrpc.client.NRPCClient;
import com.syrovia.nrpc.client.dto.NullRequest;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ServerLifecycleTest {

	/** A server class with the public (int) constructor that AbstractServer.create needs. */
	public static class PortJSONServer extends JSONServer {
		public PortJSONServer(int port) {
			super(port, Fixture.handlers());
		}
	}

	/**
	 * True when GET /time answers with a JSON body whose RESULT field is 0, which these tests take
	 * as a successful call.
	 */
	static boolean restAnswers(int port) throws Exception {
		return Fixture.json(Fixture.http("GET", port, "/time", null, null)).get("RESULT").getAsInt() == 0;
	}

	static boolean nrpcAnswers(int port) throws Exception {
		// A fresh client for each probe, closed after the call, so no connection is kept across
		// the server's stop and restart.
		NRPCClient client = new NRPCClient("127.0.0.1", port);
		client.connect();
		boolean answered = client.call("time").succeeded();
		client.close();
		return answered;
	}

	static boolean jsonAnswers(int port) throws Exception {
		// Same as nrpcAnswers but over the JSON-RPC client, which is given a NullRequest as the
		// input of the input-less time handler.
		JSONClient client = new JSONClient("127.0.0.1", port);
		client.connect();
		boolean answered = client.call("time", new NullRequest()).succeeded();
		client.close();
		return answered;
	}

	/**
	 * The old socket is let go when its event loop next selects, a moment after stop returns; a
	 * start at once on the same boss group may come first, so a start after a stop may be retried.
	 */
	static boolean startSoon(Callable<Boolean> start) throws Exception {
		boolean started = start.call();
		// Up to 50 more tries 20 ms apart, about one second in all, before giving up; a first
		// success skips the loop.
		for (int i = 0; !started && i < 50; i++) {
			Thread.sleep(20);
			started = start.call();
		}
		return started;
	}

	/**
	 * For each way to start: start, a second start, a rival on the same port, stop, and start
	 * again on the same port.
	 */
	@SafeVarargs
	static void cycle(AbstractServer server, AbstractServer rival, Callable<Boolean> answers, Callable<Boolean>... starts) throws Exception {
		for (Callable<Boolean> start : starts) {
			assertFalse(server.isRun());
			assertTrue(startSoon(start));
			assertTrue(server.isRun());
			// A start on a server that is already running must also report true rather than fail
			// on its own taken port.
			assertTrue(start.call());
			assertTrue(answers.call());
			assertFalse(rival.start()); // the port is taken
			assertFalse(rival.isRun());
			assertTrue(server.stop());
			assertFalse(server.isRun());
			// Restarting on the same port goes through startSoon because the old socket may not be
			// released yet.
			assertTrue(startSoon(start));
			assertTrue(answers.call());
			// Leaves the server stopped, so the next start callable begins from the assertFalse at
			// the top of the loop.
			assertTrue(server.stop());
		}
	}

	@Test
	public void failedStartsLetTheirEventLoopsGo() throws Exception {
		// Threads alive before the failed starts, so that only threads created by those starts are
		// checked afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Holding the port open in this socket makes each of the three server starts below fail to
		// bind.
		try (ServerSocket taken = new ServerSocket(0)) {
			int port = taken.getLocalPort();
			assertFalse(new RESTServer(port, Fixture.handlers()).start());
			assertFalse(new NRPCServer(port, Fixture.handlers()).start());
			assertFalse(new JSONServer(port, Fixture.handlers()).start());
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with Netty's default NioEventLoopGroup name prefix are waited on,
			// up to 10 s each, and each must have ended.
			if (!before.contains(thread) && thread.getName().startsWith("nioEventLoopGroup")) {
				thread.join(10000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}

	@Test
	public void restServerStartsStopsAndStartsAgainWithEachOverload() throws Exception {
		final int port = Fixture.freePort();
		final RESTServer server = new RESTServer(port, Fixture.handlers());
		// Single-thread groups created by the test for the overloads that take a boss or both
		// groups; the test shuts them down itself after the cycle.
		final EventLoopGroup boss = new NioEventLoopGroup(1), worker = new NioEventLoopGroup(1);
		cycle(server, new RESTServer(port, Fixture.handlers()), () -> restAnswers(port), () -> server.start(),
				() -> server.start(16, 1), () -> server.start(16, boss, 1), () -> server.start(16, boss, worker));
		boss.shutdownGracefully();
		worker.shutdownGracefully();
	}

	@Test
	public void nrpcServerStartsStopsAndStartsAgainWithEachOverload() throws Exception {
		final int port = Fixture.freePort();
		final NRPCServer server = new NRPCServer(port, Fixture.handlers());
		final EventLoopGroup boss = new NioEventLoopGroup(1), worker = new NioEventLoopGroup(1);
		cycle(server, new NRPCServer(port, Fixture.handlers()), () -> nrpcAnswers(port), () -> server.start(),
				() -> server.start(16, 1), () -> server.start(16, boss, 1), () -> server.start(16, boss, worker));
		boss.shutdownGracefully();
		worker.shutdownGracefully();
	}

	@Test
	public void jsonServerStartsStopsAndStartsAgain() throws Exception {
		final int port = Fixture.freePort();
		// Built through the factory from the class and a port; getPort then confirms that the port
		// reached the instance.
		final AbstractServer server = AbstractServer.create(PortJSONServer.class, port);
		assertEquals(port, server.getPort());
		// Only the no-argument start is cycled for this server.
		cycle(server, new JSONServer(port, Fixture.handlers()), () -> jsonAnswers(port), () -> server.start());
	}
}
