/*
 * Wraps a Netty connection to one host and port. It offers blocking call methods and
 * listener-based send methods for a string service name with an object, byte-array or protobuf
 * payload. connect builds a Bootstrap whose pipeline comes from NRPCClientInitializer and caches
 * the NRPCClientHandler found in that pipeline; every call and send goes through that cached
 * handler. When a call gets CONNECTION_RESET, or a send gets a ClosedChannelException, and the
 * reconnection timeout is positive, retryConnect reconnects on the same event loop group and the
 * request is repeated once. close releases the handler and shuts down the group only if connect()
 * created it.
 */
package com.syrovia.nrpc.client;

import com.google.gson.Gson;
import com.google.protobuf.MessageLite;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.channels.ClosedChannelException;

// 1 thread = 1 connection
// 1 thread = 1 NRPCClient instance
// 1 NRPCClient instance = 1 connection = 1 handler;
public class NRPCClient
{
    /**
     * Window in milliseconds during which retryConnect keeps trying; 60000 ms is one minute.
     */
    private final static int DEFAULT_RECONNECT_TIMEOUT  =  60000;
    /**
     * Per-request timeout in milliseconds handed to the handler when the caller gives none; 180000
     * ms is three minutes.
     */
    private final static int DEFAULT_READ_TIMEOUT       =  180000;

    private final String                m_hostIP;
    private final int                   m_hostPort;
    /**
     * A value at or below 0 turns reconnection off in _call and _send; otherwise retryConnect's
     * deadline is the current time plus this value.
     */
    private final long                  m_reconnectionTimeOut;

    /**
     * True only when connect() created m_group itself, so close shuts down only that group and
     * leaves a group passed to connect(EventLoopGroup) running.
     */
    private volatile boolean            m_privateEventLoopGroup = false;
    private volatile EventLoopGroup     m_group = null;
    /**
     * Written under the instance lock by connect, close and retryConnect, but read without the
     * lock by every call and send path, hence volatile; it must be set by a connect before any
     * call or send.
     */
    private volatile NRPCClientHandler  m_handler = null;

    /**
     * Passed unchanged into NRPCClientInitializer on each connect; the constructors without a Gson
     * leave it null.
     */
    private final Gson                  m_gson;

    // Public 함수
    public static synchronized void shutdown()
    {
        // Delegates to a static release on the handler class and touches no instance field, so
        // each client still needs its own close.
        NRPCClientHandler.releaseResources();
    }

    public NRPCClient(String hostIP, int hostPort)
    {
        this(hostIP, hostPort, DEFAULT_RECONNECT_TIMEOUT, null);
    }

    public NRPCClient(String hostIP, int hostPort, long reconnectionTimeOut)
    {
        this(hostIP, hostPort, reconnectionTimeOut, null);
    }

    public NRPCClient(String hostIP, int hostPort, Gson gson)
    {
        this(hostIP, hostPort, DEFAULT_RECONNECT_TIMEOUT, gson);
    }

    public NRPCClient(String hostIP, int hostPort, long reconnectionTimeOut, Gson gson)
    {
        m_hostIP = hostIP;
        m_hostPort = hostPort;
        m_reconnectionTimeOut = reconnectionTimeOut;
        m_gson = gson;
    }

    public synchronized boolean bIsActive()
    {
        // False before the first connect and after close, since both leave m_handler null.
        return (m_handler != null) ? m_handler.isActive() : false;
    }

    public synchronized boolean connect() throws Exception
    {
        boolean bConnect = false;

        // A fresh group per connect() call; connect(group) either returns true or throws, so
        // bConnect stays false only when an exception is already propagating.
        EventLoopGroup group = new NioEventLoopGroup();
        try
        {
            bConnect = connect(group);
        }
        finally
        {
            // On success the group is kept and marked private so close will shut it down; on
            // failure it is shut down here and the exception continues, which is why the only
            // normal return is true.
            if(bConnect) { m_privateEventLoopGroup = true; }
            else {
                group.shutdownGracefully();
            }
        }

        return true;
    }

    public synchronized boolean close()
    {
        // The handler is closed first, then the group; the fields are cleared afterwards so
        // bIsActive reports false and a later connect starts from scratch.
        if(m_handler != null) { m_handler.closeTimeout(); }
        if(m_privateEventLoopGroup && m_group != null)
        {
            m_group.shutdownGracefully();
        }

        m_privateEventLoopGroup = false;
        m_group = null;
        m_handler = null;

        return true;
    }

    /**
     * The group is stored in m_group but m_privateEventLoopGroup is left unchanged, so a group
     * supplied here is not shut down by close; sync blocks until the TCP connect completes and
     * rethrows its failure.
     */
    synchronized boolean connect(EventLoopGroup group) throws Exception
    {
        try
        {
            Bootstrap b = new Bootstrap();
            b.group(group).channel(NioSocketChannel.class)
             .handler(new NRPCClientInitializer(m_gson));

            Channel channel = b.connect(m_hostIP, m_hostPort)
                               .sync().channel();
            if(m_group != group)
            {
                m_group = group;
            }

            // get returns null if the pipeline built by NRPCClientInitializer holds no
            // NRPCClientHandler.
            m_handler = channel.pipeline().get(NRPCClientHandler.class);

            return true;
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    private synchronized boolean retryConnect()
    {
        // An active handler means another thread already reconnected while this one waited for the
        // lock, so no new connection is made.
        if(m_handler.isActive()) { return true; }

        final NRPCClientHandler closedHandler = m_handler;
        if(m_handler != null)
        {
            m_handler.closeTimeout();
            m_handler = null;
        }

        // With the default the deadline is 60000 ms after now; attempts run back to back with no
        // pause between them.
        long reconnectTimeout = System.currentTimeMillis() + m_reconnectionTimeOut;

        while(System.currentTimeMillis() < reconnectTimeout)
        {
            try
            {
                // Reuses the previous connection's group, so a group created by connect() stays
                // marked private and is still shut down by close.
                if(connect(m_group)) { return true; }
            }
            catch(Exception e)
            {
                // keep retrying until the reconnect timeout expires
            }
        }

        // The closed handler stays, so a later call answers CONNECTION_RESET and retries again.
        m_handler = closedHandler;
        // Returning false makes _call return the original response and _send rethrow the original
        // exception.
        return false;
    }

    // Sync RPC 함수
    public Response call(String service)
    {
        // Failures come back as a Response code rather than as exceptions.
        return _call(service, null, DEFAULT_READ_TIMEOUT);
    }

    public Response call(String service, long timeoutMillis)
    {
        return _call(service, null, timeoutMillis);
    }

    public Response call(String service, Object argument)
    {
        return _call(service, argument, DEFAULT_READ_TIMEOUT);
    }

    public Response call(String service, Object argument, long timeoutMillis)
    {
        return _call(service, argument, timeoutMillis);
    }

    public Response call(String service, byte[] data)
    {
        // A null array is passed as the empty range 0 to 0, because reading data.length would
        // throw.
        if(data == null)
        {
            return _call(service, NRPCType.BYTE_ARRAY, null, 0, 0, DEFAULT_READ_TIMEOUT);
        }
        else
        {
            return _call(service, NRPCType.BYTE_ARRAY, data, 0, data.length, DEFAULT_READ_TIMEOUT);
        }
    }

    public Response call(String service, byte[] data, long timeoutMillis)
    {
        if(data == null)
        {
            return _call(service, NRPCType.BYTE_ARRAY, null, 0, 0, timeoutMillis);
        }
        else
        {
            return _call(service, NRPCType.BYTE_ARRAY, data, 0, data.length, timeoutMillis);
        }
    }

    public Response call(String service, byte[] data, int dataIndex, int dataLength)
    {
        // dataIndex and dataLength select a slice, e.g. index 4 with length 10 covers bytes 4
        // through 13.
        return _call(service, NRPCType.BYTE_ARRAY, data, dataIndex, dataLength, DEFAULT_READ_TIMEOUT);
    }

    public Response call(String service, byte[] data, int dataIndex, int dataLength, long timeoutMillis) throws InterruptedException
    {
        return _call(service, NRPCType.BYTE_ARRAY, data, dataIndex, dataLength, timeoutMillis);
    }

    public Response callProtoBuf(String service, MessageLite argument)
    {
        // The message is serialized here and passed as a PROTOBUF-tagged range covering the whole
        // array.
        byte[] data = argument.toByteArray();
        return _call(service, NRPCType.PROTOBUF, data, 0, data.length, DEFAULT_READ_TIMEOUT);
    }

    public Response callProtoBuf(String service, MessageLite argument, long timeoutMillis)
    {
        byte[] data = argument.toByteArray();
        return _call(service, NRPCType.PROTOBUF, data, 0, data.length, timeoutMillis);
    }

    public Response callProtoBuf(String service, MessageLite.Builder argument)
    {
        // build() runs on every call, so the builder's current state is what gets serialized.
        byte[] data = argument.build().toByteArray();
        return _call(service, NRPCType.PROTOBUF, data, 0, data.length, DEFAULT_READ_TIMEOUT);
    }

    public Response callProtoBuf(String service, MessageLite.Builder argument, long timeoutMillis)
    {
        byte[] data = argument.build().toByteArray();
        return _call(service, NRPCType.PROTOBUF, data, 0, data.length, timeoutMillis);
    }

    private Response _call(String service, Object argument, long timeoutMillis)
    {
        // Only CONNECTION_RESET leads to a reconnect, and the request is repeated at most once; if
        // reconnection is off or fails, the first response is returned.
        Response response = m_handler.call(service, argument, timeoutMillis);
        if(response.isResult(ResponseCode.CONNECTION_RESET))
        {
            if(m_reconnectionTimeOut > 0 && retryConnect())
            {
                response = m_handler.call(service, argument, timeoutMillis);
            }
        }
        return response;
    }

    private Response _call(String service, NRPCType dataType, byte[] data, int dataIndex, int dataLength, long timeoutMillis)
    {
        // Uses the same retry rule as the object form, applied to a typed byte range.
        Response response = m_handler.call(service, dataType, data, dataIndex, dataLength, timeoutMillis);
        if(response.isResult(ResponseCode.CONNECTION_RESET))
        {
            if(m_reconnectionTimeOut > 0 && retryConnect())
            {
                response = m_handler.call(service, dataType, data, dataIndex, dataLength, timeoutMillis);
            }
        }

        return response;
    }

    public void send(String service) throws InterruptedException, Exception
    {
        // A null listener is handed to the handler as is.
        _send(service, null, null, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, ResponseListener listener) throws InterruptedException, Exception
    {
        _send(service, null, listener, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        _send(service, null, listener, timeoutMillis);
    }

    // SyncRPC -> Async
    public void send(String service, Object argument, ResponseListener listener) throws InterruptedException, Exception
    {
        _send(service, argument, listener, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, Object argument, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        _send(service, argument, listener, timeoutMillis);
    }    

    // Async RPC 함수
    // SyncRPC -> Async
    public void send(String service, byte[] data) throws InterruptedException, Exception
    {
        // Unlike call(String, byte[]), a null data throws here because data.length is read before
        // sending.
        _send(service, NRPCType.BYTE_ARRAY, data, 0, data.length, null, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, byte[] data,  ResponseListener listener) throws InterruptedException, Exception
    {
        _send(service, NRPCType.BYTE_ARRAY, data, 0, data.length, listener, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, byte[] data,  ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        _send(service, NRPCType.BYTE_ARRAY, data, 0, data.length, listener, timeoutMillis);
    }

    public void send(String service, byte[] data, int dataIndex, int dataLength,  ResponseListener listener) throws InterruptedException, Exception
    {
        _send(service, NRPCType.BYTE_ARRAY, data, dataIndex, dataLength, listener, DEFAULT_READ_TIMEOUT);
    }

    public void send(String service, byte[] data, int dataIndex, int dataLength, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        _send(service, NRPCType.BYTE_ARRAY, data, dataIndex, dataLength, listener, timeoutMillis);
    }

    // SyncRPC -> Async
    public void sendProtoBuf(String service, MessageLite argument) throws InterruptedException, Exception
    {
        byte[] data = argument.toByteArray();
        _send(service, NRPCType.PROTOBUF, data, 0, data.length, null, DEFAULT_READ_TIMEOUT);

    }

    public void sendProtoBuf(String service, MessageLite argument, ResponseListener listener) throws InterruptedException, Exception
    {
        byte[] data = argument.toByteArray();
        _send(service, NRPCType.PROTOBUF, data, 0, data.length, listener, DEFAULT_READ_TIMEOUT);
    }    

    public void sendProtoBuf(String service, MessageLite argument, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        byte[] data = argument.toByteArray();
        _send(service, NRPCType.PROTOBUF, data, 0, data.length, listener, timeoutMillis);
    }

    // SyncRPC -> Async
    public void sendProtoBuf(String service, MessageLite.Builder argument, ResponseListener listener) throws InterruptedException, Exception
    {
        byte[] data = argument.build().toByteArray();
        _send(service, NRPCType.PROTOBUF, data, 0, data.length, listener, DEFAULT_READ_TIMEOUT);
    }

    public void sendProtoBuf(String service, MessageLite.Builder argument, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        byte[] data = argument.build().toByteArray();
        _send(service, NRPCType.PROTOBUF, data, 0, data.length, listener, timeoutMillis);
    }    

    private boolean _send(String service, Object argument, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        // A send reports failure as a returned exception. Reconnecting and one more send happen
        // only for a ClosedChannelException with reconnection enabled; any other failure is thrown
        // at once.
        Exception e = m_handler.send(service, argument, listener, timeoutMillis);
        if(e == null) { return true; }

        if(m_reconnectionTimeOut <= 0) { throw e; }
        if(!(e instanceof ClosedChannelException)) { throw e; }
        if(!retryConnect()) { throw e; }

        e = m_handler.send(service, argument, listener, timeoutMillis);
        if(e == null) { return true; }

        // The second attempt's exception is thrown, not the first one.
        throw e;
    }    

    private boolean _send(String service, NRPCType dataType, byte[] data, int dataIndex, int dataLength, ResponseListener listener, long timeoutMillis) throws InterruptedException, Exception
    {
        // Same chain as the object form: reconnection off, another exception type or a failed
        // reconnect each rethrow the first error.
        Exception e = m_handler.send(service, dataType, data, dataIndex, dataLength, listener, timeoutMillis);
        if(e == null) { return true; }

        if(m_reconnectionTimeOut <= 0) { throw e; }
        if(!(e instanceof ClosedChannelException)) { throw e; }
        if(!retryConnect()) { throw e; }

        e = m_handler.send(service, dataType, data, dataIndex, dataLength, listener, timeoutMillis);
        if(e == null) { return true; }

        throw e;
    }
}
