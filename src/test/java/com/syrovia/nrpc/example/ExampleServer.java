/*
 * main builds one handler set and starts a REST, a JSON-RPC and an NRPC server on it. Each handler
 * subclasses AbstractHandler with its input and output types. It names its REST routes and RPC
 * method names in registerHandler and answers through the responser in doExecute. handlers()
 * registers all four handlers on one AbstractHandlers instance, which the three servers then
 * share.
 */
package com.syrovia.nrpc.example;

import com.google.protobuf.StringValue;
import com.syrovia.nrpc.AbstractHandler;
import com.syrovia.nrpc.AbstractHandlers;
import com.syrovia.nrpc.AbstractResponser;
import com.syrovia.nrpc.JSONServer;
import com.syrovia.nrpc.NRPCServer;
import com.syrovia.nrpc.RESTServer;
import com.syrovia.nrpc.client.dto.NullRequest;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Date;

/**
 * Serves a few handlers on all three servers: REST, JSON-RPC and NRPC.
 * Arguments: the REST, JSON-RPC and NRPC ports (defaults 8080 8081 8082).
 */
public class ExampleServer {

	/**
	 * Body of UserHandler's requests and answers; only name is changed by the handler, and the
	 * other fields come back as they arrived.
	 */
	public static class User {
		public int id;
		public String name;
		public boolean admin;
		public Date created;
	}

	/** GET /users/{id}, POST /users and RPC "user": the user it got, its name upper-cased. */
	public static class UserHandler extends AbstractHandler<User, User> {
		@Override
		protected void registerHandler(AbstractHandlers o) {
			o.registerRESTHandler(HttpMethod.GET, "/users/{id}", this);
			o.registerRESTHandler(HttpMethod.POST, "/users", this);
			// One handler instance serves both REST routes and the RPC name; {id} in the GET route
			// is a path variable.
			o.registerRPCHandler("user", this);
		}

		@Override
		protected void doExecute(User input, AbstractResponser<User> responser) {
			// A missing name is passed back as null rather than causing a failure.
			if (input.name != null) {
				// The input object itself is changed and sent back; no copy is made.
				input.name = input.name.toUpperCase();
			}
			responser.onResponse(input);
		}
	}

	/** RPC "reverse": the bytes reversed. */
	public static class ReverseHandler extends AbstractHandler<byte[], byte[]> {
		@Override
		protected void registerHandler(AbstractHandlers o) {
			o.registerRPCHandler("reverse", this);
		}

		@Override
		protected void doExecute(byte[] input, AbstractResponser<byte[]> responser) {
			// Same length as the input, so an empty array gives an empty answer; for example {1,
			// 2, 3} becomes {3, 2, 1}.
			byte[] output = new byte[input.length];
			for (int i = 0; i < input.length; i++) {
				output[i] = input[input.length - 1 - i];
			}
			responser.onResponse(output);
		}
	}

	/** RPC "upper": a protobuf StringValue, upper-cased. */
	public static class UpperHandler extends AbstractHandler<StringValue, StringValue> {
		@Override
		protected void registerHandler(AbstractHandlers o) {
			o.registerRPCHandler("upper", this);
		}

		@Override
		protected StringValue unmarshalProtoBuf(byte[] message, int offset, int length) throws Exception {
			// Overridden so that the bytes are read as a protobuf StringValue, taking only length
			// bytes starting at offset.
			return StringValue.parser().parseFrom(message, offset, length);
		}

		@Override
		protected void doExecute(StringValue input, AbstractResponser<StringValue> responser) {
			// A StringValue with no value set reads as the empty string, so the answer is then
			// empty too.
			responser.onResponse(StringValue.of(input.getValue().toUpperCase()));
		}
	}

	/** GET /time and RPC "time": the server's current date; takes no input. */
	public static class TimeHandler extends AbstractHandler<NullRequest, Date> {
		@Override
		protected void registerHandler(AbstractHandlers o) {
			o.registerRESTHandler(HttpMethod.GET, "/time", this);
			o.registerRPCHandler("time", this);
		}

		@Override
		protected void doExecute(NullRequest input, AbstractResponser<Date> responser) {
			responser.onResponse(new Date());
		}
	}

	public static AbstractHandlers handlers() {
		// The empty body gives an instance of AbstractHandlers with no added behavior, which the
		// four handlers are registered on.
		AbstractHandlers handlers = new AbstractHandlers() {
		};
		handlers.registerHandler(new UserHandler());
		handlers.registerHandler(new ReverseHandler());
		handlers.registerHandler(new UpperHandler());
		handlers.registerHandler(new TimeHandler());
		return handlers;
	}

	public static void main(String[] args) throws Exception {
		// A missing argument falls back to its default port, while a non-numeric one makes
		// parseInt throw out of main.
		int restPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int jsonPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		int nrpcPort = args.length > 2 ? Integer.parseInt(args[2]) : 8082;
		AbstractHandlers handlers = handlers();
		// The servers' event loop threads keep the program running until it is stopped.
		if (new RESTServer(restPort, handlers).start() && new JSONServer(jsonPort, handlers).start()
				&& new NRPCServer(nrpcPort, handlers).start()) {
			System.out.println("REST " + restPort + ", JSON-RPC " + jsonPort + ", NRPC " + nrpcPort);
		} else {
			// Reached when any start returns false; && stops at the first failure, so later
			// servers are not tried, and exit(1) ends the threads of any that did start.
			System.out.println("Could not bind the ports " + restPort + ", " + jsonPort + ", " + nrpcPort);
			System.exit(1);
		}
	}
}
