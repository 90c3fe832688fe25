/*
 * Sends the single reply for one NRPC request through NRPCServerHandler's static send methods. The
 * wire type is chosen from the runtime type of the returned object: protobuf messages and builders
 * go as PROTOBUF bytes, byte arrays as BYTE_ARRAY, and anything else through the object overload.
 * The context, ids and request type come from the base class. Each path that sends sets
 * responseSent.
 */
package com.syrovia.nrpc;

import com.google.protobuf.MessageLite;
import com.syrovia.nrpc.client.NRPCType;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.util.LogUtil;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;

public final class NRPCResponser<OUTPUT> extends AbstractResponser<OUTPUT> 
{
	/**
	 * Shares NRPCServer's logger.
	 */
	final static Logger logger = NRPCServer.logger;
	
	NRPCResponser(ChannelHandlerContext ctx, long requestID, long transactionID, NRPCType requestType)
	{
		super(ctx, requestType, requestID, transactionID);
	}

	@Override
	public void onResponse(Object returnObj) 
	{
		try
		{
			// A builder is built first, so a throw from build or from the send lands in the catch,
			// which logs it and hands it to onFailure(e).
			if (returnObj instanceof MessageLite)
			{
				byte[] message = ((MessageLite) returnObj).toByteArray();
				NRPCServerHandler.sendResponse(ctx, requestID, transactionID, NRPCType.PROTOBUF, message, 0, message.length);
			}
			else if (returnObj instanceof MessageLite.Builder)	    		 
			{
				byte[] message = ((MessageLite.Builder) returnObj).build().toByteArray();
				NRPCServerHandler.sendResponse(ctx, requestID, transactionID, NRPCType.PROTOBUF, message, 0, message.length);
			}	    	
			else
			{
				if (returnObj instanceof byte[])
				{
					byte[] message = ((byte[])returnObj);
					NRPCServerHandler.sendResponse(ctx, requestID, transactionID, NRPCType.BYTE_ARRAY, message, 0, message.length);
				}
				else
					NRPCServerHandler.sendResponse(ctx, requestID, transactionID, returnObj);
			}
	    	// Set only after a send returns normally.
	    	responseSent = true;
		}
    	catch (Throwable e) 
    	{
    		logger.error("NRPC response({}): Fail to send response={}\n{}", transactionID, e.toString(), LogUtil.getStackTrace(e));     
    		onFailure(e);
    	}

	}

	@Override
	public void onResponse(NRPCType dataType, byte[] data, int offset, int length) 
	{
    	// Raw bytes go out as given under the caller's type and range, with no exception handling
    	// here.
    	NRPCServerHandler.sendResponse(ctx, requestID, transactionID, dataType, data, offset, length);
    	responseSent = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onFailure(int result, String resultReason)
	{		
		// A result of 0 is replaced by ResponseCode.FAIL's code, so a failure is not sent with a
		// zero result.
		if (result != 0)
			NRPCServerHandler.sendFailure(ctx, requestType, requestID, transactionID, result, resultReason);
		else
			NRPCServerHandler.sendFailure(ctx, requestType, requestID, transactionID, ResponseCode.FAIL.code(), resultReason);
    	responseSent = true;
	}
	
	
}
