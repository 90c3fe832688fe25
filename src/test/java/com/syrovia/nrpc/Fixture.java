/*
 * handlers() builds the registry every server test starts from: the example handlers, plus
 * ItemHandler, which echoes whatever input the server decoded, plus one ModeHandler per mode name,
 * reachable by REST GET "/mode" and by RPC under the same name. freePort() picks a port for each
 * server. http() and json() make and read REST calls. writeFrame(), readFrame() and callJSON()
 * speak the 4-byte length framing of the JSON and NRPC servers over a plain socket.
 */
package com.syrovia.nrpc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrovia.nrpc.client.dto.NullRequest;
import com.syrovia.nrpc.example.ExampleServer;

import io.netty.handler.codec.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The example's handlers and a few that test error paths, free loopback ports, and plain HTTP and
 * framed-socket calls.
 */
public class Fixture {
	public enum Color { RED, GREEN }

	/**
	 * Holds one field of each kind the REST tests feed from query parameters: primitives, boxed
	 * types, an enum, a String and a Date.
	 */
	public static class Item {
		public int id;
		public long count;
		public double price;
		public String name;
		public Boolean flag;
		public boolean on;
		public Color color;
		public Integer boxed;
		public Date when;
	}

	/** Answers the input it got. */
	static class ItemHandler extends AbstractHandler<Item, Item> {
		@Override
		protected void registerHandler(AbstractHandlers o) {
			// PUT, DELETE, HEAD and OPTIONS share one route, and its {id} segment is a path
			// variable.
			o.registerRESTHandler(HttpMethod.PUT, "/items/{id}", this);
			o.registerRESTHandler(HttpMethod.DELETE, "/items/{id}", this);
			o.registerRESTHandler(HttpMethod.HEAD, "/items/{id}", this);
			o.registerRESTHandler(HttpMethod.OPTIONS, "/items/{id}", this);
			o.registerRPCHandler("item", this);
		}

		@Override
		protected void doExecute(Item input, AbstractResponser<Item> responser) {
			responser.onResponse(input);
		}
	}

	/** Tells whether it got an input; throws, stays silent, answers late or drops the connection. */
	static class ModeHandler extends AbstractHandler<NullRequest, String> {
		/**
		 * Picks the behaviour in doExecute and also serves as the REST path "/mode" and the RPC
		 * service name.
		 */
		private final String mode;

		ModeHandler(String mode) {
			this.mode = mode;
		}

		@Override
		protected void registerHandler(AbstractHandlers o) {
			o.registerRESTHandler(HttpMethod.GET, "/" + mode, this);
			o.registerRPCHandler(mode, this);
		}

		@Override
		protected void doExecute(NullRequest input, AbstractResponser<String> responser) {
			// In "fail" mode the thrown exception becomes result 300 with its stack trace. A mode
			// with no branch here, such as "silent", returns without answering, and the servers
			// then report that the handler never responded.
			if (mode.equals("fail")) {
				throw new IllegalStateException("boom");
			} else if (mode.equals("slow")) {
				try {
					// 1500 ms is longer than the 200 ms timeouts the client tests use, so this
					// answer always arrives after the timeout.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				responser.onResponse("late");
			} else if (mode.equals("drop")) {
				// Closes the connection without answering, which the clients report as
				// CONNECTION_RESET.
				responser.ctx.close();
			} else if (mode.equals("none")) {
				// RESTServerTest expects "no input" for a GET whose only query parameter matches
				// no field.
				responser.onResponse(input == null ? "no input" : "input");
			}
		}
	}

	static AbstractHandlers handlers() {
		AbstractHandlers handlers = ExampleServer.handlers();
		handlers.registerHandler(new ItemHandler());
		// Each mode registers its own handler instance, so each name is a separate route and
		// service.
		for (String mode : new String[] { "fail", "silent", "slow", "drop", "none" }) {
			handlers.registerHandler(new ModeHandler(mode));
		}
		return handlers;
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose an unused port. The socket closes on return so the
		// server under test can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends an HTTP request to 127.0.0.1; the connection is ready to read the reply. */
	static HttpURLConnection http(String method, int port, String pathAndQuery, String body, String userAgent) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		if (body != null) {
			// The body is written and its stream closed here, before the caller asks for the
			// response code or input.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	static JsonObject json(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream. It only returns 0 for an empty buffer, which this
			// 4096-byte buffer never is.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			// getAsJsonObject throws if the reply is not a JSON object.
			return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
		}
	}

	/** Writes a 4-byte big-endian length, then the body. */
	static void writeFrame(Socket socket, byte[] body) throws Exception {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// writeInt is big-endian, which matches the servers' frame decoder.
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	static byte[] readFrame(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// readInt blocks until the 4-byte length arrives, and readFully then waits for exactly
		// that many body bytes.
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	static JsonObject callJSON(Socket socket, String request) throws Exception {
		// The prefix counts UTF-8 bytes, so non-ASCII requests are framed correctly.
		writeFrame(socket, request.getBytes(StandardCharsets.UTF_8));
		return JsonParser.parseString(new String(readFrame(socket), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
