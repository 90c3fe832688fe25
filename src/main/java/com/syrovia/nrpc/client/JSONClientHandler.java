/*
 * Matches replies arriving on one client channel to the threads that sent the requests.
 * sendRequest takes an id from a counter shared by all instances, registers a queue under that id,
 * writes a length-prefixed JSON frame and blocks on the queue. channelRead0 parses each incoming
 * JSON reply, decodes its typed return value and puts the result into the queue for its
 * REQUEST_ID. When the channel fails or goes inactive, every pending queue receives a
 * CONNECTION_RESET response, so no waiting caller stays blocked.
 */
package com.syrovia.nrpc.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.syrovia.nrpc.gson.ISODateAdapter;
import com.syrovia.nrpc.util.NRPCCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@ChannelHandler.Sharable
class JSONClientHandler extends SimpleChannelInboundHandler<String> {

	private final static Gson m_gson;
	private final static JsonParser m_jsonParser=new JsonParser();
	/**
	 * Static, so request ids are unique across every handler and connection in the JVM; the first
	 * id handed out is 1.
	 */
	private static final AtomicLong m_requestID = new AtomicLong();
	static {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// Date values in outgoing arguments and decoded return values are converted by
		// ISODateAdapter.
		gsonBuilder.registerTypeAdapter(Date.class, new ISODateAdapter());
		m_gson = gsonBuilder.create();
	}

	/**
	 * Volatile because it is set on registration from the event loop and read by caller threads in
	 * sendRequest and isActive.
	 */
	private volatile Channel channel = null;
	/**
	 * Each outstanding request has its own single-use queue; sendRequest removes the entry in its
	 * finally block.
	 */
	private final ConcurrentMap<Long, BlockingQueue<Response>> m_requests = new ConcurrentHashMap<Long, BlockingQueue<Response>>();
	JSONClientHandler() {
	}

	public boolean isActive() {
		return this.channel != null ? this.channel.isActive() : false;
	}
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		this.channel = ctx.channel();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		ctx.close();
		// The response carries the cause's text and is offered to every pending queue.
		Response rpcResponse=new Response(ResponseCode.CONNECTION_RESET, cause.toString());
		for(BlockingQueue<Response> answer : m_requests.values()) {
			answer.add(rpcResponse);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// A connection closed without an error still wakes every pending request.
		for(BlockingQueue<Response> answer : m_requests.values()) {
			answer.add(Response.CONNECTION_RESET);
		}
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, String response)
			throws Exception {
		// Messages arrive here as already-decoded strings, and each must be a JSON object carrying
		// REQUEST_ID.
		JsonObject jsonObject=m_jsonParser.parse(response).getAsJsonObject();
		long requestID=jsonObject.getAsJsonPrimitive("REQUEST_ID").getAsLong();
	    BlockingQueue<Response> answer = m_requests.get(requestID);
	    // A reply whose id is no longer registered (timed out, interrupted or already finished) is
	    // dropped.
	    if(answer==null) return;
	    
		int result=jsonObject.getAsJsonPrimitive("RESULT").getAsInt();
		String reason=jsonObject.getAsJsonPrimitive("REASON").getAsString();
		JsonPrimitive jsonPrimitive=jsonObject.getAsJsonPrimitive("RETURN_TYPE");
		String className=jsonPrimitive!=null?jsonPrimitive.getAsString():null;
		JsonElement returnJson=jsonObject.get("RETURN");
		Object returnObj=null;
		// RETURN is decoded into the class named by RETURN_TYPE, loaded with Class.forName;
		// without both fields the return value stays null, and a decoding failure replaces the
		// server's result and reason with INVALID_FORMAT and the exception text.
		if(className!=null && returnJson!=null) {
			try {
				returnObj=m_gson.fromJson(returnJson, Class.forName(className));
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				result=ResponseCode.INVALID_FORMAT.code(); reason=e.toString();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				result=ResponseCode.INVALID_FORMAT.code(); reason=e.toString();
			}
		}
		answer.add(new Response(requestID, result, reason, returnObj));
	}
	Response sendRequest(String service, Object argument) {
		return sendRequest(service, argument, -1);
	}
	Response sendRequest(String service, Object argument, long timeout) {
		// For example, id 5, service "echo" and a String argument "hi" produce
		// {"REQUEST_ID":5,"SERVICE":"echo","ARGUMENT_TYPE":"java.lang.String","ARGUMENT":"hi"}.
		long requestID = m_requestID.incrementAndGet();
		StringBuilder sb=new StringBuilder();
		sb.append("{");
		sb.append("\"REQUEST_ID\":").append(requestID).append(",");
		sb.append("\"SERVICE\":\"").append(service).append("\"");
		if(argument!=null) {
			sb.append(",");
			sb.append("\"ARGUMENT_TYPE\":\"").append(argument.getClass().getName()).append("\",");
			sb.append("\"ARGUMENT\":").append(m_gson.toJson(argument));
		}
		sb.append("}");
		// The size written by Unpooled.copyInt below is big-endian, so a 30-byte payload is
		// preceded by the bytes 00 00 00 1E.
		ByteBuffer src=NRPCCodec.encodeString(CharBuffer.wrap(sb), CharsetUtil.UTF_8);
		// Length-prefixed frame: 4-byte size followed by the UTF-8 payload.
		ByteBuf byteBuf = Unpooled.copyInt(src.remaining());
		byteBuf.writeBytes(src);
		
		Response rpcResponse = null;
	    BlockingQueue<Response> answer = new LinkedBlockingQueue<Response>();
	    // The queue is registered before the write so that a reply arriving right after the flush
	    // finds it.
	    m_requests.put(requestID, answer);
	    try {
			channel.writeAndFlush(byteBuf);
			// An inactive channel after the write returns CONNECTION_RESET at once, which lets
			// JSONClient.call reconnect and resend.
			if(!channel.isActive()) {
				return Response.CONNECTION_RESET;
			}
			try {
				// A negative timeout waits with no limit; poll returns null when the timeout
				// expires, which becomes TIME_OUT.
				if(timeout<0) {
					rpcResponse = answer.take();
				} else {
					rpcResponse = answer.poll(timeout, TimeUnit.MILLISECONDS);
				}
				if(rpcResponse==null) {
					rpcResponse=Response.TIME_OUT;
				}
			} catch(InterruptedException e) {
				// Restores the interrupt flag that InterruptedException cleared, so the caller
				// still sees the interruption.
				Thread.currentThread().interrupt();
				rpcResponse=Response.INTERRUPTED;
			}
	    } finally {
	    	m_requests.remove(requestID);
	    }
		return rpcResponse;
	}
}
