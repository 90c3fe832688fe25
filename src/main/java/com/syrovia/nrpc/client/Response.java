/*
 * Immutable outcome of one call: a numeric result where 0 means success, a reason text, and the
 * returned value. JSON replies hold a deserialised object or null, while binary replies hold a
 * byte array that the typed getReturn overloads parse as protobuf.
 */
package com.syrovia.nrpc.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

public final class Response {

	/**
	 * Returns true if the call succeeded.
	 */
	public boolean succeeded() {
		if(result == 0) 
			return true;

		return false;
	}
	
	public int errorCode() {
		return result;
	}
	
	public String errorReason() {
		return reason;
	}
	
	public <T> T getReturn() {
		return (T)returnObj;
	}
	
	/**
	 * Works only when returnObj is a byte array, as in decoded binary replies; otherwise the cast
	 * throws.
	 */
	public <T> T getReturn(MessageLite prototype) throws InvalidProtocolBufferException {
		return (T) prototype.getParserForType().parseFrom((byte[])this.returnObj);
	}
	
	public <T> T getReturn(Parser<? extends MessageLite> parser) throws InvalidProtocolBufferException {
		return (T) parser.parseFrom((byte[])this.returnObj);
	}
	
	public boolean isResult(ResponseCode r)
	{
		if(this.result == r.code()) {
			return true;
		}
		
		return false;
	}
	
	final long requestID;
	final int  result;
	final String reason;
	final Object returnObj;
	
	Response(ResponseCode result) {
		this(0, result.code(), result.reason(), null);
	}
	
	Response(ResponseCode result, String reason) {
		this(0, result.code(), reason, null);
	}
	
	Response(long requestID, int result, String reason, Object returnObj) {
		this.requestID = requestID;
		this.result    = result;
		this.reason    = reason;
		this.returnObj = returnObj;
	}
	
	/**
	 * Shared instances with request ID 0, which the handler uses for outcomes not tied to a
	 * decoded reply.
	 */
	final static Response TIME_OUT = new Response(ResponseCode.TIMEOUT, ResponseCode.TIMEOUT.reason());
	final static Response INTERRUPTED  = new Response(ResponseCode.INTERRUPT);
	final static Response CONNECTION_RESET = new Response(ResponseCode.CONNECTION_RESET); 
}
