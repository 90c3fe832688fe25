/*
 * Sends hand-built frames over one raw socket to an NRPCServer, which accepts both JSON text and a
 * binary request layout on the same port. callBinary writes the binary layout and returns the raw
 * reply, and binaryData checks the header of a successful binary reply. The tests show which
 * answers come back in binary and which come back as JSON.
 */
package com.syrovia.nrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.StringValue;
import com.syrovia.nrpc.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NRPCServerTest {
	static NRPCServer server;
	static Socket socket;

	@BeforeClass
	public static void start() throws Exception {
		int port = Fixture.freePort();
		server = new NRPCServer(port, Fixture.handlers());
		assertTrue(server.start());
		socket = new Socket("127.0.0.1", port);
	}

	@AfterClass
	public static void stop() throws Exception {
		socket.close();
		server.stop();
	}

	/** Reserved byte, request id, service name length and name, data type, payload. */
	static byte[] callBinary(long requestID, String service, int dataType, byte[] payload) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] name = service.getBytes(StandardCharsets.UTF_8);
		// writeLong is big-endian, like the frame length.
		out.writeByte(0);
		out.writeLong(requestID);
		// Only the low 8 bits of the length are written, so a name must be at most 255 UTF-8
		// bytes.
		out.writeByte(name.length);
		out.write(name);
		out.writeByte(dataType);
		// No length is written for the payload; it runs to the end of the frame, which the frame
		// length bounds.
		out.write(payload);
		Fixture.writeFrame(socket, bytes.toByteArray());
		return Fixture.readFrame(socket);
	}

	/** Checks a binary reply's header and returns its data. */
	static byte[] binaryData(byte[] reply, long requestID, int dataType) {
		ByteBuffer in = ByteBuffer.wrap(reply);
		assertEquals(0, in.get());
		assertEquals(requestID, in.getLong());
		assertEquals(0, in.getInt()); // result
		assertEquals(0, in.getInt()); // reason length
		assertEquals(dataType, in.get());
		byte[] data = new byte[in.remaining()];
		in.get(data);
		return data;
	}

	@Test
	public void answersEachFormatOnOnePort() throws Exception {
		JsonObject reply = Fixture.callJSON(socket, "{\"REQUEST_ID\":1,\"SERVICE\":\"user\",\"ARGUMENT_TYPE\":\""
				+ ExampleServer.User.class.getName() + "\",\"ARGUMENT\":{\"name\":\"ann\"}}");
		assertEquals(1, reply.get("REQUEST_ID").getAsLong());
		assertEquals("ANN", reply.getAsJsonObject("RETURN").get("name").getAsString());

		// The request's data type comes back unchanged in the reply header: 11 here, 102 for the
		// protobuf call below.
		assertArrayEquals(new byte[] { 3, 2, 1 }, binaryData(callBinary(2, "reverse", 11, new byte[] { 1, 2, 3 }), 2, 11));

		byte[] data = binaryData(callBinary(3, "upper", 102, StringValue.of("abc").toByteArray()), 3, 102);
		assertEquals("ABC", StringValue.parseFrom(data).getValue());

		// An object answer to a binary request goes out as JSON.
		reply = JsonParser.parseString(new String(callBinary(4, "time", 11, new byte[0]), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals(4, reply.get("REQUEST_ID").getAsLong());
		assertEquals("java.util.Date", reply.get("RETURN_TYPE").getAsString());
	}

	@Test
	public void answersErrorsWithResultCodes() throws Exception {
		assertEquals(70, Fixture.callJSON(socket, "{\"REQUEST_ID\":5,\"SERVICE\":\"nothing\"}").get("RESULT").getAsInt());

		// A binary request for an unknown service is answered as JSON that still carries its
		// request id.
		JsonObject reply = JsonParser.parseString(new String(callBinary(6, "nothing", 11, new byte[] { 1 }), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals(6, reply.get("REQUEST_ID").getAsLong());
		assertEquals(70, reply.get("RESULT").getAsInt());

		// A handler that does not override unmarshalProtoBuf can't take PROTOBUF.
		reply = JsonParser.parseString(new String(callBinary(7, "reverse", 102, new byte[] { 1 }), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals(200, reply.get("RESULT").getAsInt());

		// A failure to a binary request is answered in binary, with the reason.
		ByteBuffer in = ByteBuffer.wrap(callBinary(8, "silent", 11, new byte[0]));
		// Skips the leading 0 byte.
		in.get();
		assertEquals(8, in.getLong());
		assertEquals(300, in.getInt());
		// The reason length is read first, then exactly that many UTF-8 bytes.
		byte[] reason = new byte[in.getInt()];
		in.get(reason);
		assertEquals("Handler didn't call response()", new String(reason, StandardCharsets.UTF_8));
		// The data type byte comes after the reason.
		assertEquals(11, in.get());
	}
}
