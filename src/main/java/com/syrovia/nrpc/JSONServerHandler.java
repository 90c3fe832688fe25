/*
 * Takes JSON request strings from the channel pipeline, parses each into a JSONRequest and looks
 * up a handler by its service name. The handler then runs on a shared cached thread pool, off the
 * channel's event loop. Replies are built by hand as a JSON object with REQUEST_ID, RESULT, REASON
 * and, when there is a return value, RETURN_TYPE and RETURN, then sent with a length prefix. The
 * class is Sharable, so one instance serves every channel, and the parser and executor are static
 * and shared by all of them.
 */
package com.syrovia.nrpc;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.gson.GsonTools;
import com.syrovia.nrpc.util.LogUtil;
import com.syrovia.nrpc.util.NRPCCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

@ChannelHandler.Sharable
class JSONServerHandler extends SimpleChannelInboundHandler<String> 
{
	/**
	 * Logs under JSONServer's logger, not a logger of its own.
	 */
	final static Logger logger = JSONServer.logger;
	
	private AbstractHandlers m_handlers = null;	
	private final static JsonParser m_jsonParser = new JsonParser();
	
	JSONServerHandler(AbstractHandlers handlers)
	{
		m_handlers = handlers;
	}

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception
    {
        // Flushes once after a batch of reads, so writes queued during that batch go out together.
        ctx.flush();
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
    	// Any pipeline exception is logged with the peer address and ends the connection; no error
    	// reply is sent.
    	logger.warn("RPC exceptionCaught({}) : {}", ctx.channel().remoteAddress(), cause.toString());
        ctx.close();
    }    
        
	private final static Executor handlerExecutor = Executors.newCachedThreadPool();
	
	@Override
	public void channelRead0(final ChannelHandlerContext ctx, final String jsonRequest) throws Exception
	{		
		// A request that arrives on a channel already closed is dropped with no reply.
		if (!ctx.channel().isOpen())
			return;
			
	    final JSONRequest req;
		try
		{
			// Malformed JSON is logged and dropped with no reply; other parse failures, such as a
			// top-level value that is not an object, are not caught here and reach
			// exceptionCaught.
			req = JSONRequest.getInstance(m_jsonParser.parse(jsonRequest).getAsJsonObject());
		}
		catch (JsonSyntaxException e)
		{
			logger.error("Illegal JSON Format{}", jsonRequest);
			return;
		}
	    // A null handler table and an unknown service both end here and get NOT_SUPPORTED, sent
	    // from the event loop thread.
	    final AbstractHandler handler = (m_handlers == null? null : m_handlers.getHandler(req.service));		       	       
	       
	    if (handler == null)
	    {    	
	    	sendResponse(ctx, req, ResponseCode.NOT_SUPPORTED.code(), new StringBuilder().append("No handler found for : ").append(req.service).toString());
	    	return;
	    }	
	   
		// The handler must send its own reply through ctx; this block sends one only when the
		// handler throws.
		handlerExecutor.execute(new Runnable()
		{
			@Override
			public void run() 
			{
				// At info level only the ids and service are logged; the full raw JSON is logged
				// only at debug level.
				if (! logger.isDebugEnabled())
					logger.info("RPC request({}):{},{}:{}", req.transactionID, ctx.channel().remoteAddress(),  req.service, req.requestID);
				else
					logger.debug("RPC request({}):{},{}", req.transactionID, ctx.channel().remoteAddress(), jsonRequest);    				
				
				try
				{
					handler.execute(ctx, req);
				}
				catch (Throwable e) 
				{							
					String msg = new StringBuilder().append("RPC Handler Exception(").append(req.transactionID).append("):").append(e.toString()).toString();				
					
					// The error reply carries the transactionID and exception text, and the full
					// stack trace goes only to the log.
					sendResponse(ctx, req, ResponseCode.INTERNAL_SERVER_ERROR.code(), msg);	
					logger.error("{}\n{},{}\nargumentType={}\nargument={}\nException={}", msg, ctx.channel().remoteAddress(), req.service, req.className, req.argument, LogUtil.getStackTrace(e));
				}
			}			
		}); 
	   
	}
	
	/**
	 * Sends a reply without RETURN_TYPE or RETURN.
	 */
	public static void sendResponse(ChannelHandlerContext ctx, JSONRequest req, int result, String resultReason)
	{
		sendResponse(ctx, req, result, resultReason, null);
	}

	/**
	 * With requestID 7, result 0, a null reason and no return object, the body is
	 * {"REQUEST_ID":7,"RESULT":0,"REASON":""}. The requestID and result are appended unquoted,
	 * while the reason and return value are escaped through GsonTools.
	 */
	public static void sendResponse(ChannelHandlerContext ctx, JSONRequest req, int result, String resultReason, Object returnObj)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		sb.append("\"REQUEST_ID\":").append(req.requestID).append(",");
		sb.append("\"RESULT\":").append(result).append(",");
		if (resultReason == null)
			sb.append("\"REASON\":\"\"");
		else
		{
			sb.append("\"REASON\":");
			sb.append(GsonTools.toJson(resultReason));
		}
		if (returnObj != null)
		{
			sb.append(",");
			// RETURN_TYPE is the runtime class name of the returned object, so a reader can pick
			// the type to decode RETURN into.
			sb.append("\"RETURN_TYPE\":\"").append(returnObj.getClass().getName()).append("\",");
			sb.append("\"RETURN\":").append(GsonTools.toJson(returnObj));
		}
		sb.append("}");
		
		String jsonResponse = sb.toString();
		
		// frame: 4-byte length prefix followed by the UTF-8 encoded JSON
		ByteBuffer buf = NRPCCodec.encodeString(CharBuffer.wrap(jsonResponse), CharsetUtil.UTF_8);
		// The prefix counts encoded bytes, not characters: a 40-byte UTF-8 body gives a 44-byte
		// frame.
		ByteBuf buffer = Unpooled.copyInt(buf.remaining());
        buffer.writeBytes(buf);
		// Write failures are routed to exceptionCaught, which closes the channel. When called from
		// a pool thread, Netty hands the write to the channel's event loop.
		ctx.writeAndFlush(buffer)
		   .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
		
        if (logger.isDebugEnabled())
            logger.debug("RPC response({}):{}", req.transactionID, jsonResponse);
        else
        {            
			if (resultReason == null)
				logger.info("RPC response({}):result={}", req.transactionID, result);
			else
				logger.info("RPC response({}):result={}, resultReason={}", req.transactionID, result, resultReason);
        }
	}

}
