/*
 * Serves a request-reply protocol over Netty in two encodings, chosen per received buffer by its
 * first byte: a JSON object, or a binary frame holding a request ID, a service name, a type byte
 * and a payload. Each ByteBuf received is treated as one complete request. channelRead0 decodes it
 * on the event loop, looks up the handler for the service in the shared AbstractHandlers, and
 * passes the call to a fixed pool of daemon threads. Replies are frames with a 4-byte length
 * prefix that does not count itself, written by the static send methods. Failures before dispatch
 * are answered at once with a JSON failure reply.
 */
package com.syrovia.nrpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;
import com.syrovia.nrpc.client.NRPCType;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.gson.GsonTools;
import com.syrovia.nrpc.util.LogUtil;
import com.syrovia.nrpc.util.NRPCCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * One instance may sit in many pipelines at once, as it keeps no per-channel state: only the final
 * handler registry plus the static pool and parser.
 */
@ChannelHandler.Sharable
class NRPCServerHandler extends SimpleChannelInboundHandler<ByteBuf> {
    
    static final Logger  logger              = NRPCServer.logger;

    /**
     * Queried by service name on every request; the JSON path treats null as having no handlers
     * and answers NOT_SUPPORTED.
     */
    private final AbstractHandlers m_handlers;
    
    NRPCServerHandler(AbstractHandlers handlers) { 
        m_handlers = handlers;
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes writes still pending when a batch of reads ends; the replies written below
        // already use writeAndFlush.
        ctx.flush();
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any pipeline exception, including one thrown out of channelRead0 by a malformed JSON
        // request, closes the connection without a reply.
        ctx.close();
    }
    
    /**
     * Shared by every instance and channel. Up to 100 handler calls run at once and further ones
     * wait in the pool's queue, so handler work never runs on the Netty event loop.
     */
    private final static Executor handlerExecutor = Executors.newFixedThreadPool(100, new NRPCThreadFactory());
    
    /**
     * Makes daemon threads at normal priority, named like nrpcserver:pool-1-thread-3 for the third
     * thread of the first factory.
     */
    static class NRPCThreadFactory implements ThreadFactory {
        /**
         * Counts factories across the JVM so each one gets its own pool number.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NRPCThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, else the
            // constructing thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = new StringBuilder("nrpcserver:pool-")
                .append(poolNumber.getAndIncrement())
                .append("-thread-")
                .toString();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset here.
            if (!t.isDaemon()) t.setDaemon(true);
            if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
    
    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // A read that arrives after the channel closed cannot be answered, so it is dropped.
        if (!ctx.channel().isOpen()) return;
        
        // The mark lets the first byte be peeked and put back for JSON, where the brace belongs to
        // the text. For a binary frame that byte is a reserved byte and stays consumed, so the
        // binary decoder starts at the request ID.
        in.markReaderIndex();
        byte reserved = in.readByte();
        if (reserved == '{') { // The JSON request starts with '{'.
            in.resetReaderIndex();
            // The buffer is copied to a String here because SimpleChannelInboundHandler releases
            // the ByteBuf when channelRead0 returns, before the pool thread runs.
            executeJSONRequest(ctx, in.toString(CharsetUtil.UTF_8));
        } else {
            executeNRPCRequest(ctx, in);
        }
    }
    
    private final static JsonParser m_jsonParser = new JsonParser();
    
    private void executeJSONRequest(ChannelHandlerContext ctx, String jsonRequest) throws Exception {
        
        // A body that is not a JSON object, or that lacks REQUEST_ID or SERVICE, throws here or in
        // the next two lines; exceptionCaught then closes the channel, since there is no request
        // ID to reply to.
        JsonObject jsonObject = m_jsonParser.parse(jsonRequest).getAsJsonObject();
        final long    requestID     = jsonObject.getAsJsonPrimitive("REQUEST_ID").getAsLong();
        final String  service       = jsonObject.getAsJsonPrimitive("SERVICE").getAsString();
        
        // An unknown service is answered at once on the event loop with NOT_SUPPORTED.
        final AbstractHandler handler = (m_handlers == null) ? null : m_handlers.getHandler(service);
        if (handler == null) {
            sendFailure(ctx, requestID, ResponseCode.NOT_SUPPORTED.code(), "No handler found for : " + service);
            return;
        }
        
        // ARGUMENT_TYPE is optional and reaches the handler as null when absent. A missing
        // ARGUMENT skips unmarshalling and gives the handler a null input.
        final JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive("ARGUMENT_TYPE");
        final String argumentType = (jsonPrimitive != null) ? jsonPrimitive.getAsString() : null;
        
        final JsonElement jsonElement = jsonObject.get("ARGUMENT");
        
        handlerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                
                // The transaction ID is drawn on the pool thread and ties this call's log lines
                // together.
                final long transactionID = AbstractHandler.getTransactionID();
                Object inputObject = null;
                try {
                    // JSON unmarshalling can run on the pool thread because the parsed tree no
                    // longer depends on the released buffer. A failure answers INVALID_REQUEST
                    // with the stack trace as the reason.
                    inputObject = (jsonElement != null) ? handler.unmarshalJSONRequest(argumentType, jsonElement) : null;
                } catch (Throwable e) {
                    final String msg = LogUtil.getStackTrace(e);
                    logger.error("NRPC API[Unmarshalling Fail] : {}", msg);
                    sendFailure(ctx, requestID, ResponseCode.INVALID_REQUEST.code(), msg);
                    return;
                }
                
                // Debug level logs the whole request text; otherwise only the service and request
                // ID are logged.
                if (logger.isDebugEnabled()) {
                    logger.debug("NRPC request({}):{},{}", transactionID, ctx.channel().remoteAddress(), jsonRequest);
                } else {
                    logger.info("NRPC request({}):{},{}:{}", transactionID, ctx.channel().remoteAddress(), service, requestID);
                }
                try {
                    // After dispatch this method sends no reply itself; an exception from execute
                    // is only logged, together with the argument that caused it.
                    handler.execute(ctx, service, requestID, transactionID, NRPCType.JSON, inputObject);
                } catch (Throwable e) {
                    final String msg = "NRPC Handler Exception(" + transactionID + "):" + e.toString();
                    logger.error("{}\n{},{}\nargumentType={}\nargument={}\nException={}", msg, ctx.channel().remoteAddress(), service, argumentType, jsonElement, LogUtil.getStackTrace(e));
                }
            }
        });
        
    }
    
    /**
     * Reads the binary header that follows the reserved byte: an 8-byte request ID, a 1-byte name
     * length, the UTF-8 service name, a 1-byte data type, then the payload. For example, a 5-byte
     * name puts the type byte 14 bytes past the reserved byte (8 + 1 + 5).
     */
    private void executeNRPCRequest(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        final long    requestID     ;
        final String  service       ;
        try {
            requestID = in.readLong();
            final int length = in.readByte();
            final int offset = in.readerIndex();
            service = in.toString(offset, length, CharsetUtil.UTF_8);
            in.readerIndex(offset + length);
        } catch (Throwable e) {
            logger.error("NRPC API[Invalid Request] : {}", LogUtil.getStackTrace(e));
            return;
        }
        
        final AbstractHandler handler ;
        if ((handler = m_handlers.getHandler(service)) == null) {
            // The binary request still gets a JSON-encoded reply, because this sendFailure
            // overload always writes JSON.
            sendFailure(ctx, requestID, ResponseCode.NOT_SUPPORTED.code(), "No handler found for : " + service);
            return;
        }
        
        final NRPCType dataType ;
        final Object inputObject;
        try {
            // The type byte and payload are decoded here on the event loop, because the ByteBuf is
            // released once channelRead0 returns. Any exception while decoding them is answered
            // with INVALID_REQUEST.
            dataType = NRPCType.valueOf(in.readByte());
            inputObject = handler.unmarshalNRPCRequest(dataType, in);
        } catch (Throwable e) {
            final String msg = LogUtil.getStackTrace(e);
            logger.error("NRPC API[Unmarshalling Fail] : {}", msg);
            sendFailure(ctx, requestID, ResponseCode.INVALID_REQUEST.code(), msg);
            return;
        }
        
        handlerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final long transactionID = AbstractHandler.getTransactionID();
                logger.info("NRPC request({}):{},{}:{}", transactionID, ctx.channel().remoteAddress(), service, requestID);
                try {
                    handler.execute(ctx, service, requestID, transactionID, dataType, inputObject);
                } catch (Throwable e) {
                    final String msg = "NRPC Handler Exception(" + transactionID + "):" + e.toString();
                    logger.error("{}\n{},{}\nException={}", msg, ctx.channel().remoteAddress(), service, LogUtil.getStackTrace(e));
                }
            }
        });
        
    }

    /**
     * Used before a transaction ID exists, so -1 appears in the log in its place.
     */
    private static void sendFailure(ChannelHandlerContext ctx, long requestID, int result, CharSequence reason) {
        sendJSONResponse(ctx, requestID, -1, result, reason, null);
    }
    
    /**
     * Chooses the reply encoding from dataType: JSON for NRPCType.JSON, otherwise a binary frame
     * with no payload that echoes the type byte.
     */
    protected static void sendFailure(ChannelHandlerContext ctx, NRPCType dataType, long requestID, long transactionID, int result, CharSequence reason) {
        if (dataType == NRPCType.JSON) {
            sendJSONResponse(ctx, requestID, transactionID, result, reason, null);
        } else {
            sendNRPCResponse(ctx, requestID, transactionID, result, reason, dataType, null, 0, 0);
        }
    }
    
    protected static void sendResponse(ChannelHandlerContext ctx, long requestID, long transactionID, Object returnObj) {
        sendJSONResponse(ctx, requestID, transactionID, ResponseCode.OK.code(), null, returnObj);
    }
    
    /**
     * Sends length bytes of data, starting at offset, as the payload of a binary OK reply.
     */
    protected static void sendResponse(ChannelHandlerContext ctx, long requestID, long transactionID, NRPCType dataType, byte[] data, int offset, int length) {
        sendNRPCResponse(ctx, requestID, transactionID, ResponseCode.OK.code(), null, dataType, data, offset, length);
    }
    
    private static void sendJSONResponse(
            ChannelHandlerContext ctx,
            long requestID,
            long transactionID,
            int result,
            CharSequence resultReason,
            Object returnObj) {
        // An IOException from writing into the in-memory buffer is logged rather than thrown, so
        // callers on pool threads do not have to handle it.
        try {
            sendJSONResponse_new(ctx, requestID, transactionID, result, resultReason, returnObj);
        } catch (IOException e) {
            logger.error(LogUtil.getStackTrace(e));
        }
    }
    
    private static void sendJSONResponse_new(
            ChannelHandlerContext ctx,
            long requestID,
            long transactionID,
            int result,
            CharSequence resultReason,
            Object returnObj) throws IOException {
        // Starts the buffer with a 4-byte placeholder for the length prefix, so readerIndex
        // becomes 4, the offset where the JSON text begins.
        final ByteBuf byteBuf = Unpooled.copyInt(0);
        final int readerIndex = byteBuf.writerIndex();
        final Writer outputWriter = new OutputStreamWriter(new ByteBufOutputStream(byteBuf), "UTF-8");
        final JsonWriter jsonWriter = new JsonWriter(outputWriter);
        jsonWriter.beginObject();
        jsonWriter.name("REQUEST_ID").value(requestID);
        jsonWriter.name("RESULT").value(result);
        // REASON is always present, as an empty string when there is none. RETURN_TYPE, the
        // runtime class name, and RETURN appear only when there is a return object.
        if (resultReason == null) {
            jsonWriter.name("REASON").value("");
        } else {
            GsonTools.toJson(resultReason, jsonWriter.name("REASON"));
        }
        if (returnObj != null) {
            GsonTools.toJson(returnObj.getClass().getName(), jsonWriter.name("RETURN_TYPE"));
            GsonTools.toJson(returnObj, jsonWriter.name("RETURN"));
        }
        jsonWriter.endObject();
        // Closing both writers flushes the encoder, so every JSON byte is in the buffer before its
        // size is measured.
        jsonWriter.close();
        outputWriter.close();
        
        // The prefix counts only the JSON bytes: for example, 30 bytes of JSON give 34 readable
        // bytes and a prefix of 30.
        final int data_size = byteBuf.readableBytes() - readerIndex;
        byteBuf.setInt(0, data_size);
        
        // The log text is copied before the write because Netty releases the buffer once it has
        // been written.
        final String json_response = (logger.isDebugEnabled()) ? byteBuf.toString(readerIndex,  data_size, CharsetUtil.UTF_8) : null;
        
        // A failed write closes the connection; a successful one leaves it open for further
        // requests.
        ctx.writeAndFlush(byteBuf).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        
        if (json_response != null) {
            logger.debug("NRPC response({}):{}", transactionID, json_response);
        } else {
            if (resultReason == null) {
                logger.info("NRPC response({}):result={}", transactionID, result);
            } else {
                logger.info("NRPC response({}):result={}, resultReason={}", transactionID, result, resultReason);
            }
        }
    }
    
    /**
     * Writes the same JSON fields as sendJSONResponse_new but builds the text in a StringBuilder
     * first. The class name goes between quotes as is, without Gson escaping.
     */
    private static void sendJSONResponse_deprecated(
            ChannelHandlerContext ctx, 
            long requestID, 
            long transactionID, 
            int result, 
            CharSequence resultReason,
            Object returnObj) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"REQUEST_ID\":").append(requestID).append(",");
        sb.append("\"RESULT\":").append(result).append(",");
        if (resultReason == null) {
            sb.append("\"REASON\":\"\"");
        } else {
            sb.append("\"REASON\":");
            sb.append(GsonTools.toJson(resultReason));
        }
        if (returnObj != null) {
            sb.append(",");
            sb.append("\"RETURN_TYPE\":\"").append(returnObj.getClass().getName()).append("\","); 
            sb.append("\"RETURN\":").append(GsonTools.toJson(returnObj));
        }
        sb.append("}");

        final ByteBuffer src = NRPCCodec.encodeString(CharBuffer.wrap(sb), CharsetUtil.UTF_8);
        // The prefix is the encoded byte count, so multibyte characters are counted correctly.
        final ByteBuf byteBuf = Unpooled.copyInt(src.remaining());
        byteBuf.writeBytes(src);
        
        ctx.writeAndFlush(byteBuf).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        
        if (logger.isDebugEnabled()) {
            logger.debug("NRPC response({}):{}", transactionID, sb.toString());
        } else {
            if (resultReason == null) {
                logger.info("NRPC response({}):result={}", transactionID, result);
            } else {
                logger.info("NRPC response({}):result={}, resultReason={}", transactionID, result, resultReason);
            }
        }
    }
    
    private static void sendNRPCResponse(
            ChannelHandlerContext ctx, 
            long requestID, 
            long transactionID, 
            int result,
            CharSequence reason, 
            NRPCType dataType, 
            byte[] data, 
            int offset, 
            int length) {
        
        // An empty reason is treated like null and is sent with a zero reason length.
        final ByteBuffer bfReason = (reason == null || reason.length() <= 0) ? null : NRPCCodec.encodeString(CharBuffer.wrap(reason), CharsetUtil.UTF_8);
        
        // The 18 bytes are the fixed part after the prefix: reserved 1, request ID 8, result 4,
        // reason length 4, type 1. For example, a 5-byte reason and 10 bytes of data give a prefix
        // of 33.
        int frameLength = 18;
        if (length > 0) frameLength += length;
        if (bfReason != null) frameLength += bfReason.remaining();
        
        final ByteBuf byteBuf = Unpooled.copyInt(frameLength);
        byteBuf.writeByte(0); // Reserved
        byteBuf.writeLong(requestID); // Request ID
        byteBuf.writeInt(result); // Result
        if (bfReason == null) {
            byteBuf.writeInt(0);
        } else {
            byteBuf.writeInt(bfReason.remaining()); // Reason Length
            byteBuf.writeBytes(bfReason); // Reason 
        }
        // The type byte follows the reason, so its offset depends on the reason length.
        byteBuf.writeByte(dataType.valueOf());
        if (data != null && length > 0) byteBuf.writeBytes(data, offset, length);
        
        ctx.writeAndFlush(byteBuf).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        if (reason == null) {
            logger.info("NRPC response({}):result={}", transactionID, result);
        } else {
            logger.info("NRPC response({}):result={}, resultReason={}", transactionID, result, reason);
        }
    }

}
