/*
 * Gives handlers one interface for replying to a request and carries the ids that tie the reply to
 * it. Subclasses implement onResponse and onFailure for one protocol. Every convenience onFailure
 * overload reduces to onFailure(int, String), so a subclass that sets responseSent there covers
 * every failure route.
 */
package com.syrovia.nrpc;

import com.syrovia.nrpc.client.NRPCType;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.util.LogUtil;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Base of the protocol-specific reply objects. responseSent is a one-way flag that subclasses
 * set whenever any reply is sent. It is volatile so that a reply sent from another thread is seen
 * by the check after doExecute.
 */
public abstract class AbstractResponser<OUTPUT> {
    protected final NRPCType requestType;
    protected final long requestID;
    protected final long transactionID;
    protected volatile boolean responseSent = false;
    protected final ChannelHandlerContext ctx;
    
    /**
     * Used where the protocol carries no client request id, as on the REST path; requestID is then
     * 0.
     */
    AbstractResponser(final ChannelHandlerContext ctx,final NRPCType requestType,final long transactionID){
        this.ctx  = ctx;
        this.requestID = 0;
        this.transactionID = transactionID;
        this.requestType = requestType;
    }
    
    AbstractResponser(final ChannelHandlerContext ctx, final NRPCType requestType,final long requestID,final long transactionID){
        this.ctx = ctx;
        this.requestID=requestID;
        this.transactionID = transactionID;
        this.requestType = requestType;
    }
    
    public long getRequestID(){
        return this.requestID;
    }
    
    public NRPCType getRequestType(){
        return this.requestType;
    }
    
    public long getTransactionID(){
        return this.transactionID;
    }
    /**
     * null응답이 필요하면, NullResponse를 이용한다 
     * @param output
     */
    public abstract void onResponse(OUTPUT output);
    /**
     * Sends the whole array; for example, a 12-byte message becomes offset 0 and length 12.
     */
    public final void onResponse(NRPCType requestType,byte[] message){
        onResponse(requestType,message,0,message.length);
    }
    /**
     * Raw-byte replies work only where a subclass overrides this; the default throws
     * AbstractMethodError.
     */
    public void onResponse(NRPCType requestType,byte[] message,int offset,int length){
        throw new AbstractMethodError(ResponseCode.NOT_IMPLEMENTED.reason());
    }
    /**
     * 에러를 응답으로 보낸다
     * @param result
     * @param resultReason
     */
    public abstract void onFailure(int result,String resultReason);
    
    public final void onFailure(Throwable e){
        // The reason is the full stack trace text from LogUtil, and that text is what the client
        // receives.
        onFailure(ResponseCode.INTERNAL_SERVER_ERROR.code(),LogUtil.getStackTrace(e));
    }
    
    public final void onFailure(ResponseCode result){
        onFailure(result.code(),result.reason());
    }
    
    public final void onFailure(ResponseCode result,String resultReason){
        onFailure(result.code(),resultReason);
    }
    
    /**
     * Returns null when the channel's address is not an IP socket address, as with a local
     * in-process channel.
     */
    public final InetSocketAddress remoteAddress(){
        final SocketAddress r = ctx.channel().remoteAddress();
        if(r instanceof InetSocketAddress){
            return (InetSocketAddress)r;
        }
        return null;
    }
    public final InetSocketAddress localAddress(){
        final SocketAddress r = ctx.channel().localAddress();
        if(r instanceof InetSocketAddress){
            return (InetSocketAddress)r;
        }
        return null;
    }
}
