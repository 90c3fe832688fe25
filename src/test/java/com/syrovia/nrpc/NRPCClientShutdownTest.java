/*
 * Checks that NRPCClient.shutdown() ends a send still waiting for its answer, handing its listener
 * CONNECTION_RESET instead of the late reply.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovia.nrpc.client.NRPCClient;
import com.syrovia.nrpc.client.ResponseCode;

import org.junit.Test;

/** NRPCClient.shutdown() stops the shared timer for good, so it has a JVM of its own. */
public class NRPCClientShutdownTest {

	@Test
	public void shutdownResetsPendingSends() throws Exception {
		int port = Fixture.freePort();
		NRPCServer server = new NRPCServer(port, Fixture.handlers());
		assertTrue(server.start());
		NRPCClient client = new NRPCClient("127.0.0.1", port);
		client.connect();
		NRPCClientTest.Answers answers = new NRPCClientTest.Answers();
		// "slow" takes 1500 ms to answer, so this send is still pending when shutdown runs.
		client.send("slow", answers, 5000);
		NRPCClient.shutdown();
		// next() waits up to 5 seconds, so a listener that was never called shows up as null
		// rather than a hang.
		assertEquals(ResponseCode.CONNECTION_RESET.code(), answers.next().errorCode());
		client.close();
		server.stop();
	}
}
