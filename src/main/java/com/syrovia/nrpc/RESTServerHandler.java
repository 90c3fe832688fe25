/*
 * Dispatches each aggregated HTTP request to the handler that AbstractHandlers resolves for it,
 * and writes every reply as a full HTTP response. channelRead0 logs the matched request and runs
 * its handler, answering with an error body if the handler throws anything. Unmatched OPTIONS
 * requests get an empty 200, and other unmatched requests get a NOT_SUPPORTED result. The public
 * sendResponse overloads wrap a result code, a reason and an optional return value into a JSON
 * object that is always sent with HTTP status 200. The private overload builds the HTTP response,
 * adds keep-alive and cross-origin headers, writes it and logs it.
 */
package com.syrovia.nrpc;

import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.gson.GsonTools;
import com.syrovia.nrpc.util.LogUtil;
import com.sun.istack.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;

/**
 * Sharable lets one instance serve every channel, since its only instance state is the final
 * handler table.
 */
@ChannelHandler.Sharable
class RESTServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	static final Logger logger=RESTServer.logger;
	
    static final boolean resetCookies=false;
    private final AbstractHandlers m_handlers;

    RESTServerHandler(AbstractHandlers handler)
	{
    	m_handlers=handler;
	}
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) throws Exception {
        if (HttpHeaders.is100ContinueExpected(fullHttpRequest)) {
            ctx.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
        }
        // With no handler table, every request falls through to the unmatched branch below.
        RESTRequest req=m_handlers==null?null:m_handlers.getHandler(fullHttpRequest);
        
        if(req!=null)
        {
            // At info level only the transaction id, peer, method and URI are logged; URI
            // parameters, query parameters and the body appear only when debug is enabled.
            if(!logger.isDebugEnabled()) {
            	logger.info("REST request({}):{},{}:{}",
                		req.transactionID, ctx.channel().remoteAddress(),
                		fullHttpRequest.getMethod(), fullHttpRequest.getUri()
                		);
            } else {
                logger.debug("REST request({}):{},{}:{},uriParams={},queryParams={},Content={}",
                		req.transactionID, ctx.channel().remoteAddress(),
                		fullHttpRequest.getMethod(), fullHttpRequest.getUri(),
                		req.uriParams, req.queryParams,
                		req.httpContent
                		);
            }
          	// Catching Throwable guarantees a reply even when the handler fails; the reply carries
          	// only the transaction id and exception text, while the full stack trace goes to the
          	// log.
          	try {
          		req.handler.execute(ctx, fullHttpRequest, req);
        	} catch(Throwable e) {
        		String msg=new StringBuilder("REST Handler Exception(").append(req.transactionID).append("):").append(e.toString()).toString();
        		sendResponse(ctx, fullHttpRequest, req, ResponseCode.INTERNAL_SERVER_ERROR.code(), msg);
        		logger.error("{}\n{},{}:{},uriParams={},queryParams={},Content:{}\nException={}",
        				msg,
                		ctx.channel().remoteAddress(),
                		fullHttpRequest.getMethod(), fullHttpRequest.getUri(),
                		req.uriParams, req.queryParams,
                		req.httpContent,
                		LogUtil.getStackTrace(e)
                		);
        	}
        }
        else
        {
        	// An unmatched OPTIONS request is answered as a CORS preflight: status 200 with an
        	// empty body, plus the preflight headers added in the private sendResponse when the
        	// user agent looks like a browser.
        	if(fullHttpRequest.getMethod()==HttpMethod.OPTIONS) {
        		sendResponse(ctx, fullHttpRequest,null,HttpResponseStatus.OK);
        	} else {
        		String msg=new StringBuilder("No handler found for uri [").append(fullHttpRequest.getUri()).append("] and method[").append(fullHttpRequest.getMethod().toString()).append("]").toString();
        		sendResponse(ctx, fullHttpRequest,null, ResponseCode.NOT_SUPPORTED.code(), msg);
        	}
        }
    }

    /**
     * Any User-Agent starting with "Mozilla" counts as a browser; a missing header (null) does
     * not.
     */
    private static boolean bIsBrowser(@Nullable String userAgent)
    {
    	if(userAgent==null)
    		return false;
    	if(userAgent.startsWith("Mozilla"))
    		return true;
    	return false;
    }
    
    static void sendResponse(ChannelHandlerContext ctx,HttpRequest httpRequest,RESTRequest req,int result,String resultReason)
    {
    	sendResponse(ctx, httpRequest, req, result, resultReason, null);
	}
	/**
	 * The result is appended as a bare number, while the reason and return value pass through
	 * GsonTools.toJson; for example, result 7 with a null reason and no return object gives
	 * {"RESULT":7,"REASON":""}, and a non-null returnObj adds ,"RETURN":... before the closing
	 * brace.
	 */
	static void sendResponse(ChannelHandlerContext ctx,HttpRequest httpRequest,RESTRequest req,int result,String resultReason,Object returnObj)
	{
		StringBuilder sb=new StringBuilder();
		sb.append("{");
		sb.append("\"RESULT\":").append(result).append(",");
		if(resultReason==null) {
			sb.append("\"REASON\":\"\"");
		} else {
			sb.append("\"REASON\":");
			sb.append(GsonTools.toJson(resultReason));
		}
		if(returnObj!=null) {
			sb.append(",");
			sb.append("\"RETURN\":").append(GsonTools.toJson(returnObj));
    	}
		sb.append("}");
		
		// The HTTP status is always 200 here; callers read the outcome from RESULT in the body.
		sendResponse(ctx, httpRequest, req, HttpResponseStatus.OK, sb);
	}
	private static void sendResponse(ChannelHandlerContext ctx,HttpRequest request,RESTRequest req,HttpResponseStatus status) {
		sendResponse(ctx,request,req,status,null);
	}
    private static void sendResponse(ChannelHandlerContext ctx,HttpRequest request,RESTRequest req,HttpResponseStatus status,CharSequence content)
    {
        // Decide whether to close the connection or not.
        HttpHeaders requestHeaders=request.headers();
        // Build the response object.
        FullHttpResponse fullHttpResponse;
        boolean http10=request.getProtocolVersion().equals(HttpVersion.HTTP_1_0);
        // close is true when the client sent Connection: close, or sent HTTP/1.0 without an
        // explicit keep-alive; it only decides whether an HTTP/1.0 reply advertises Keep-Alive.
        boolean close = HttpHeaders.Values.CLOSE.equalsIgnoreCase(requestHeaders.get(HttpHeaders.Names.CONNECTION)) ||
                (http10 && !HttpHeaders.Values.KEEP_ALIVE.equalsIgnoreCase(requestHeaders.get(HttpHeaders.Names.CONNECTION)));

        // The reply mirrors the request version for HTTP/1.0; any other version is answered as
        // HTTP/1.1.
        if (http10) {
            fullHttpResponse = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_0, status);
            if (!close) {
                fullHttpResponse.headers().add(HttpHeaders.Names.CONNECTION, "Keep-Alive");
            }
        } else {
            fullHttpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        }
        
		boolean bIsBrowser=bIsBrowser(requestHeaders.get(HttpHeaders.Names.USER_AGENT));
		// CORS headers go only to browser agents, and the preflight extras only on OPTIONS; the
		// max age of 1728000 seconds is 20 days.
		if(bIsBrowser) {
			fullHttpResponse.headers().add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
			if(request.getMethod()==HttpMethod.OPTIONS) {
				fullHttpResponse.headers().add(HttpHeaders.Names.ACCESS_CONTROL_MAX_AGE,new Integer(1728000));
				fullHttpResponse.headers().add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS,"OPTIONS, HEAD, GET, POST, PUT, DELETE");
				fullHttpResponse.headers().add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_HEADERS, "X-Requested-With, Content-Type, Content-Length");
			}
		}
		// X-Opaque-Id is echoed back unchanged so the caller can correlate the reply with its
		// request.
		String opaque=requestHeaders.get("X-Opaque-Id");
		if (opaque != null) {
			fullHttpResponse.headers().add("X-Opaque-Id", opaque);
		}

        // The text is copied into a temporary UTF-8 buffer, appended to the body, and the
        // temporary is released; null content leaves the body empty, so Content-Length becomes 0.
        if (content!=null) {
        	ByteBuf cont=Unpooled.copiedBuffer(content, CharsetUtil.UTF_8);
        	fullHttpResponse.content().writeBytes(cont);
        	cont.release();
        }
        // Content-Type is fixed to text/plain even for JSON bodies; set replaces any earlier
        // value.
        fullHttpResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
        fullHttpResponse.headers().set(HttpHeaders.Names.CONTENT_LENGTH, fullHttpResponse.content().readableBytes());
        // Closing follows HttpHeaders.isKeepAlive rather than the close flag above; the CLOSE
        // listener shuts the channel once the flush completes.
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        if (!keepAlive) {
            ctx.writeAndFlush(fullHttpResponse).addListener(ChannelFutureListener.CLOSE);
        } else {
        	fullHttpResponse.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        	ctx.writeAndFlush(fullHttpResponse);
        }
        // Replies without a RESTRequest (unmatched routes and preflights) are logged at warn with
        // peer, method, URI and body; matched replies are logged at debug with the body, or at
        // info without it.
        if(req==null) {
        	logger.warn("REST response:{},{}:{},status={},content={}",
                	ctx.channel().remoteAddress(),
                	request.getMethod(), request.getUri(),
                	status,content
            		);
        } else if(logger.isDebugEnabled()) {
        	logger.debug("REST response({}):status={},content={}",
        			req.transactionID,status,content
        			);
        } else {
        	logger.info("REST response({}):status={}",
        			req.transactionID,status
        			);
        }
    }
}
