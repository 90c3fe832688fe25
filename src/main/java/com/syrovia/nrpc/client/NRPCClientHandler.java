/*
 * Client side of an RPC connection on a Netty channel. It encodes each call as a length-prefixed
 * frame, either JSON or a compact binary layout, writes it to the channel, and matches replies to
 * callers by a numeric request ID. Pending calls live in m_requests, keyed by ID. A reply decoder,
 * the timer or a connection-loss handler completes a call only after removing its entry, and
 * NRPCCallback's compare-and-set lets at most one outcome through. call blocks on a latch until a
 * reply arrives, while send returns at once and reports through a ResponseListener, with a shared
 * HashedWheelTimer supplying its timeout. Incoming frames are routed by their first byte: '{'
 * means JSON, anything else the binary layout.
 */
package com.syrovia.nrpc.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;
import com.syrovia.nrpc.gson.GsonTools;
import com.syrovia.nrpc.util.LogUtil;
import com.syrovia.nrpc.util.NRPCCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class NRPCClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

	/**
	 * Optional serializer; when it is null, the three wrapper methods below fall back to the
	 * static GsonTools helpers.
	 */
	private final Gson m_gson;
	NRPCClientHandler(Gson gson)
	{
		m_gson = gson;
	}
	
	private Object GsonTools_fromJson(JsonElement json, Class classOfT) throws JsonSyntaxException
	{
		if (m_gson == null)
			return GsonTools.fromJson(json, classOfT);
		return m_gson.fromJson(json, classOfT);
	}
	
	private String GsonTools_toJson(Object object)
	{
		if (m_gson == null)
			return GsonTools.toJson(object);
		return m_gson.toJson(object);
	}
	
	/**
	 * Serialises with the object's runtime class as the declared type, so the fields of the actual
	 * subclass are written.
	 */
	private void GsonTools_toJson(Object object, JsonWriter writer)
	{
		if (m_gson == null) 
			GsonTools.toJson(object, writer);
		else 
			m_gson.toJson(object, object.getClass(), writer);
	}
	
	
	/**
	 * Completion record for one request. state moves from READY either to FIRED (in done) or to
	 * CANCELED (in cancelTimeout) by compare-and-set, so only one of the two can win. A reply, a
	 * timeout and a connection reset can therefore race without the result being delivered twice.
	 * Blocking callers wait on the latch; asynchronous callers get the listener callback.
	 */
	class NRPCCallback implements TimerTask
	{
		private static final int STATE_READY = 1;
		private static final int STATE_FIRED = 2;
		private static final int STATE_CANCELED = 3;
		
		private final AtomicInteger state;
		private final long requestID; 
		
		//for future
		private final ResponseListener callback;
		/**
		 * Counted down only after response is stored, so a thread released from await sees the
		 * stored response.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile Timeout timeout = null;
		private volatile Response response = null;
		
		//for future.get
		private NRPCCallback(long requestID) {
			callback = null;
			this.requestID = requestID;
			state = new AtomicInteger(STATE_READY);
		}
		
		//for future.get
		private Response take() throws InterruptedException {
			done.await();
			return response;
		}
		
		//for future.get
		private Response take(long timeout, TimeUnit unit) throws InterruptedException {
			done.await(timeout, unit);
			return response;
		}
		
		/**
		 * The timer is cancelled before the state check, so even a losing duplicate completion
		 * stops it. The listener runs on whichever thread completes the request, such as the
		 * channel's event loop for a decoded reply or the timer thread for a timeout.
		 */
		private void done(Response response) {
			if(this.timeout != null) {
				this.timeout.cancel();
				this.timeout = null;
			}
			
			if(state.compareAndSet(STATE_READY, STATE_FIRED) == false) {
				return;
			}

			this.response = response;
			done.countDown();

			if(callback != null) {
				callback.onResponse(this.response);
			}
		}
		
		//for future
		private NRPCCallback(long requestID, ResponseListener callback) {
			this.callback = callback;
			this.requestID = requestID;
			state = new AtomicInteger(STATE_READY);
		}
		
		//for future
		private NRPCCallback setTimeout(long timeoutMillis) {
			this.timeout = m_timer.newTimeout(this, timeoutMillis, TimeUnit.MILLISECONDS);
			return this;
		}
		
		/**
		 * Returns false when the request already fired, which tells send that the listener has
		 * been or is being notified, so the write error must not also be returned.
		 */
		private boolean cancelTimeout() {
			
			if(state.compareAndSet(STATE_READY, STATE_CANCELED) == false) {
				return false;
			}
			
			if(this.timeout != null) {
				this.timeout.cancel();
			}
			return true;
		}

		@Override
		public void run(Timeout timeout) throws Exception {
			this.timeout = null;
			
			if (m_requests.remove(requestID) != null) {
				done(Response.TIME_OUT);
			}
		}
	}
	
	/**
	 * Static, so IDs are unique across every handler in the JVM, not just per connection.
	 */
	private final static AtomicLong m_requestID = new AtomicLong(0);		
	/**
	 * One timer thread shared by all handlers; releaseResources stops it for all of them.
	 */
	private final static HashedWheelTimer m_timer = new HashedWheelTimer();
	
	/**
	 * Entries are added before the frame is written, so a reply that arrives immediately still
	 * finds its callback.
	 */
	private final ConcurrentMap<Long, NRPCCallback>   m_requests = new ConcurrentHashMap<Long, NRPCCallback>();
	
	/**
	 * Set from the event loop on registration and read by caller threads in call and send, hence
	 * volatile.
	 */
	private volatile Channel channel = null;

	/**
	 * Stops the shared timer and completes every request whose timeout had not yet fired with
	 * CONNECTION_RESET. Those entries stay in m_requests. A later reply for one of them is still
	 * removed and passed to done, where the failed compare-and-set drops it.
	 */
	static void releaseResources() {
		Set<Timeout> unprocessedTimeouts = m_timer.stop();
		for(Timeout timeout : unprocessedTimeouts) {
			NRPCCallback answer = (NRPCCallback)timeout.task();
			if(answer != null) {
				answer.done(Response.CONNECTION_RESET);
			}
		}
	}
	
	/**
	 * Closes the channel and fails every pending request with CONNECTION_RESET. Removing while
	 * iterating keySet is allowed on a ConcurrentHashMap, and a null from remove means another
	 * path completed that request first.
	 */
	void closeTimeout() {
		if (channel != null) {
			channel.close();
		}
		
		for(Long requestID : m_requests.keySet()) {
			NRPCCallback answer = m_requests.remove(requestID);
			if(answer != null) {
				answer.done(Response.CONNECTION_RESET);
			}
		}
	}
	
	/**
	 * Returns false until channelRegistered has stored the channel.
	 */
	public boolean isActive() {
		return channel != null ? channel.isActive() : false;
	}

	@Override
	public void channelRegistered(final ChannelHandlerContext ctx) throws Exception {
		channel = ctx.channel();
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// A connection closed without an error still ends every pending request.
		closeTimeout();
	}

	/**
	 * Drains the pending requests as closeTimeout does, but each one gets the cause's text as its
	 * reason, so callers see why the connection failed.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.close();
		
		Response rpcResponse = new Response(ResponseCode.CONNECTION_RESET, cause.toString());
		for(Long requestID : m_requests.keySet()) {
			NRPCCallback answer = m_requests.remove(requestID);
			if(answer != null) {
				answer.done(rpcResponse);
			}
		}
	}
	
	/**
	 * SimpleChannelInboundHandler releases the buffer after this returns, so the decoders copy
	 * anything they keep. The reader index is rewound only for JSON, so that the parser sees the
	 * opening brace. On the binary path the marker byte stays consumed and decoding starts at the
	 * request ID.
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		in.markReaderIndex();
		byte reserved = in.readByte();
		if(reserved == '{') {
			in.resetReaderIndex();
			decodeJSONResponse(in);
		} else {
			decodeNRPCResponse(in);
		}
	}
	
	private final static JsonParser m_jsonParser = new JsonParser();
	
	/**
	 * The frame is one JSON object with REQUEST_ID, RESULT and REASON, and optionally RETURN_TYPE
	 * and RETURN. A reply whose ID has no pending entry is dropped, for example because it timed
	 * out or its blocking caller already gave up.
	 */
	private void decodeJSONResponse(ByteBuf byteBuf) {
		ByteBufInputStream in = new ByteBufInputStream(byteBuf);
		try {
			
			JsonObject jsonObject = m_jsonParser.parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
			
			long requestID  = jsonObject.getAsJsonPrimitive("REQUEST_ID").getAsLong();
			NRPCCallback answer = m_requests.remove(requestID);
			if(answer == null) {
				return;
			}
			
			try {
				int result = jsonObject.getAsJsonPrimitive("RESULT").getAsInt();
				String reason = jsonObject.getAsJsonPrimitive("REASON").getAsString();
				JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("RETURN_TYPE");
				String className = jsonPrimitive != null ? jsonPrimitive.getAsString() : null;
				JsonElement returnJson = jsonObject.get("RETURN");
				
				Object returnObj = null;
				// The return value is rebuilt only when both the class name and the value are
				// present. For example, RETURN_TYPE java.lang.String with RETURN "ok" gives the
				// String ok, while a missing RETURN_TYPE leaves getReturn null.
				if(className != null && returnJson != null) {
					returnObj = GsonTools_fromJson(returnJson, Class.forName(className));
				}
				answer.done(new Response(requestID, result, reason, returnObj));
			} catch(Throwable e) {
				answer.done(new Response(requestID, ResponseCode.INVALID_FORMAT.code(), LogUtil.getStackTrace(e), null));
			}
			
			return;
		} catch(JsonIOException | JsonSyntaxException |UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Same decoding as the ByteBuf overload, for a reply already held as a string.
	 */
	private void decodeJSONResponse(String json) {
		
		JsonObject jsonObject = m_jsonParser.parse(json).getAsJsonObject();
		long requestID  = jsonObject.getAsJsonPrimitive("REQUEST_ID").getAsLong();
		NRPCCallback answer = m_requests.remove(requestID);
		if(answer == null) {
			return;
		}
		
		try {
			int result = jsonObject.getAsJsonPrimitive("RESULT").getAsInt();
			String reason = jsonObject.getAsJsonPrimitive("REASON").getAsString();
			JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("RETURN_TYPE");
			String className = jsonPrimitive != null ? jsonPrimitive.getAsString() : null;
			JsonElement returnJson = jsonObject.get("RETURN");
			
			Object returnObj = null;
			if(className != null && returnJson != null) {
				returnObj = GsonTools_fromJson(returnJson, Class.forName(className));
			}
			answer.done(new Response(requestID, result, reason, returnObj));
		} catch(Throwable e) {
			answer.done(new Response(requestID, ResponseCode.INVALID_FORMAT.code(), LogUtil.getStackTrace(e), null));
		}
	}

	/**
	 * Binary reply after the marker byte: 8-byte request ID, 4-byte result, 4-byte reason length
	 * followed by that many UTF-8 bytes, 1-byte type code, then the payload up to the end of the
	 * frame. For example, a 2-byte reason and a 6-byte payload give 8+4+4+2+1+6 = 25 bytes here.
	 */
	private void decodeNRPCResponse(ByteBuf in) {
		long requestID  = in.readLong();

		NRPCCallback answer = m_requests.remove(requestID);
		if(answer == null) {
			return;
		}
		
		try {
			int result = in.readInt();
			int length = in.readInt();
			int offset = in.readerIndex();
			// Reading the reason by absolute index does not move the reader, so the next line
			// skips past it explicitly.
			String reason = in.toString(offset, length, CharsetUtil.UTF_8);
			in.readerIndex(offset + length);
			
			// An unknown type code makes NRPCType.valueOf throw Error, which the Throwable catch
			// below turns into INVALID_FORMAT.
			NRPCType dataType = NRPCType.valueOf(in.readByte());
			length = in.readableBytes();
			// A frame that ends right after the type byte yields a null return value rather than
			// an empty array.
			if (length <= 0)
			{
				answer.done(new Response(requestID, result, reason, null));
			}
			else if (dataType == NRPCType.PROTOBUF)
			{
				// The payload is copied because the buffer is released after channelRead0;
				// getReturn later parses these bytes, for example with a protobuf parser.
				byte[] array = new byte[length];
				in.getBytes(in.readerIndex(), array, 0, length);
				
				answer.done(new Response(requestID, result, reason, array));
			}
			else
			{
				byte[] array = new byte[length];
				in.getBytes(in.readerIndex(), array, 0, length);
				answer.done(new Response(requestID, result, reason, array));
			}
		} catch(Throwable e) {
			answer.done(new Response(requestID, ResponseCode.INVALID_FORMAT.code(), LogUtil.getStackTrace(e), null));
		}
	}

	// 0 is never handed out as a request ID
	private final long getRequestID() {
		long requestID = 0;
		while((requestID = m_requestID.incrementAndGet()) == 0);
		return requestID;
	}

	/**
	 * Builds a JSON frame in three steps: write a 4-byte length placeholder, stream the object
	 * straight into the buffer, then overwrite the placeholder with the JSON length. The writer
	 * must be closed before measuring, so that buffered characters reach the buffer. For example,
	 * a 60-byte body leaves 64 readable bytes and a prefix of 64 - 4 = 60.
	 */
	private ByteBuf getRequest(long requestID, String service, Object argument) throws IOException {
		ByteBuf byteBuf = Unpooled.copyInt(0);

		int readerIndex = byteBuf.writerIndex();
		Writer out = new OutputStreamWriter(new ByteBufOutputStream(byteBuf), "UTF-8");
		JsonWriter writer = new JsonWriter(out);
		writer.beginObject();
		writer.name("REQUEST_ID").value(requestID);
		writer.name("SERVICE").value(service);
		
		if(argument != null) {
			// The argument's class name is written as a JSON string value, so the receiver can
			// pick the type to deserialise ARGUMENT into.
			GsonTools_toJson(argument.getClass().getName(), writer.name("ARGUMENT_TYPE"));
			GsonTools_toJson(argument, writer.name("ARGUMENT"));
		}
		writer.endObject();
		writer.close();
		out.close();
		byteBuf.setInt(0, byteBuf.readableBytes() - readerIndex);

		return byteBuf;
	}
	
	/**
	 * Assembles the JSON text in a StringBuilder. Because the whole body is known before anything
	 * is written, the length prefix is written directly instead of patched afterwards.
	 */
	private ByteBuf getRequest_deprecated(long requestID, String service, Object argument) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"REQUEST_ID\":").append(requestID).append(",");
		sb.append("\"SERVICE\":\"").append(service).append("\"");
		
		if(argument != null) {
			sb.append(",");
			sb.append("\"ARGUMENT_TYPE\":\"").append(argument.getClass().getName()).append("\",");
			sb.append("\"ARGUMENT\":").append(GsonTools_toJson(argument));
		}
		sb.append("}");

		ByteBuffer src = NRPCCodec.encodeString(CharBuffer.wrap(sb), CharsetUtil.UTF_8);
		ByteBuf byteBuf = Unpooled.copyInt(src.remaining());
		byteBuf.writeBytes(src);

		return byteBuf;
	}

	/**
	 * Binary frame: 4-byte length prefix, a zero marker byte, 8-byte request ID, 1-byte service
	 * length, the UTF-8 service name, 1-byte type code, then the data. The constant 11 counts the
	 * four fixed fields (1+8+1+1). For example, service "echo" with 10 data bytes gives a prefix
	 * of 11+4+10 = 25 in a 29-byte buffer.
	 */
	private ByteBuf getRequest(long requestID, String service, NRPCType dataType, byte[] data, int offset, int length) {

		ByteBuffer bfService = NRPCCodec.encodeString(CharBuffer.wrap(service), CharsetUtil.UTF_8);
		int frameLength = 11 + bfService.remaining();
		if (length > 0)
			frameLength += length;
		
		ByteBuf byteBuf = Unpooled.copyInt(frameLength);
		
		// A zero first byte keeps the frame from starting with '{', which is the byte channelRead0
		// treats as JSON on the reply side.
		byteBuf.writeByte(0);
		
		//request_ID long
		byteBuf.writeLong(requestID); /*8*/
		
		//service String
		byteBuf.writeByte(bfService.remaining()); /*1*/
		byteBuf.writeBytes(bfService);
		
		//return_type byte --11 byte[], 101 java obj to json	
		byteBuf.writeByte(dataType.valueOf()); /*1*/
		
		// Data is written only when it is present and length is positive; otherwise the frame ends
		// at the type byte.
		if (data != null && length > 0)
		{
			byteBuf.writeBytes(data, offset, length);
		}

		return byteBuf;
	}

	/**
	 * Blocking JSON call. A failure while encoding returns EXCEPTION_IO with the stack trace,
	 * before any request is registered.
	 */
	Response call(String service, Object argument, long timeoutMillis) {
		long requestID = getRequestID();
		try {
			return call(requestID, getRequest(requestID, service, argument), timeoutMillis);
		} catch(IOException e) {

			return new Response(ResponseCode.EXCEPTION_IO, LogUtil.getStackTrace(e));
		}
	}

	Response call(String service, NRPCType dataType, byte[] data, int offset, int length, long timeoutMillis) {
		long requestID = getRequestID();
		return call(requestID, getRequest(requestID, service, dataType, data, offset, length), timeoutMillis);
	}

	/**
	 * Shared body of the blocking calls. A timeoutMillis of zero or less waits with no limit. The
	 * finally block removes the entry on every exit, so a reply that arrives after TIME_OUT or
	 * INTERRUPTED finds nothing and is dropped.
	 */
	private Response call(long requestID, ByteBuf byteBuf, long timeoutMillis) {
		Response rpcResponse = null;
		final NRPCCallback answer = new NRPCCallback(requestID);
		
		m_requests.put(requestID, answer);
		try {
			// sync waits until the write completes and throws if it failed, which the Throwable
			// catch reports as CONNECTION_RESET.
			channel.writeAndFlush(byteBuf).sync();
			// If the channel is no longer active once the write completes, the caller gets
			// CONNECTION_RESET at once instead of waiting for a reply.
			if(channel.isActive()) {
				if(timeoutMillis <= 0) {
					rpcResponse = answer.take();
				} else {
					rpcResponse = answer.take(timeoutMillis, TimeUnit.MILLISECONDS);
				}

				if(rpcResponse == null) {
					rpcResponse = Response.TIME_OUT;
				}

			} else {
				rpcResponse = Response.CONNECTION_RESET;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so code further up the caller's stack still sees the
			// interrupt.
			Thread.currentThread().interrupt();
			rpcResponse = Response.INTERRUPTED;
		} catch(Throwable e) {
			rpcResponse = Response.CONNECTION_RESET;
		} finally {
			m_requests.remove(requestID);
		}

		return rpcResponse;
	}

	/**
	 * Asynchronous JSON send. It returns null when the request went out or its listener will be
	 * told the outcome; otherwise it returns the exception, including one from encoding.
	 */
	Exception send(String service, Object argument, ResponseListener listener, long timeoutMillis) {
		long requestID = getRequestID(); 
		
		try {
			return send(requestID, getRequest(requestID, service, argument), listener, timeoutMillis);
		} catch(IOException e) {
			return e;
		}
	}

	Exception send(String service, NRPCType dataType, byte[] data, int offset, int length, ResponseListener listener, long timeoutMillis) {
		long requestID = getRequestID(); 
		return send(requestID, getRequest(requestID, service, dataType, data, offset, length), listener, timeoutMillis);
	}

	/**
	 * With a listener, the entry and its timer are set up before the write, so a fast reply or a
	 * timeout can complete it. A null listener means fire-and-forget, with no reply tracking.
	 */
	private Exception send(long requestID, ByteBuf byteBuf, ResponseListener listener, long timeoutMillis) {
		
		NRPCCallback answer = null;
		if(listener != null) {
			answer = new NRPCCallback(requestID, listener);
			m_requests.put(requestID, answer);
			answer.setTimeout(timeoutMillis);
		}
		
		try {
			channel.writeAndFlush(byteBuf).sync();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			
			// Without a listener there is no entry, and the error goes back to the caller.
			if(m_requests.remove(requestID) == null && answer != null) {
				// The entry was already taken by a reply, a timeout or a reset, which notifies the
				// listener, so the caller gets no error as well.
				return null;
			}
			
			// If the timer already fired, the listener has TIME_OUT. Otherwise cancelTimeout stops
			// the timer and only the caller learns of the failure.
			if(answer != null && answer.cancelTimeout() == false) {
				return null;
			}
			
			return e;
		} catch(Exception e) {
			// Without a listener there is no entry, and the error goes back to the caller.
			if(m_requests.remove(requestID) == null && answer != null) {
				return null;
			}
			
			if(answer != null && answer.cancelTimeout() == false) {
				return null;
			}
			
			return e;
		}
		return null;
	}
}
