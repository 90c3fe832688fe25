/*
 * Runs a Netty TCP listener on the inherited port, and RESTServerInitializer sets up each accepted
 * connection with the shared AbstractHandlers. The start overloads either create event loop
 * groups, kept in m_bossGroup and m_workerGroup, or take the caller's; each one ends in bind. stop
 * closes the listening channel and shuts down only the groups held in those fields. start, bind
 * and stop are synchronized, and m_bIsRun is volatile so isRun can read it without the lock.
 */
package com.syrovia.nrpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RESTServer extends AbstractServer {
    
    static final Logger  logger              = LoggerFactory.getLogger(RESTServer.class);

    /**
     * Set only after a bind succeeds and cleared by stop; while it is set, each start returns true
     * at once without binding again.
     */
    private volatile boolean m_bIsRun = false;
    
    private final AbstractHandlers m_handlers;
    private volatile EventLoopGroup m_bossGroup = null, m_workerGroup = null;
    private volatile Channel m_channel = null;

    public RESTServer(int port, AbstractHandlers handlers) {
    	super(port);
        m_handlers = handlers;
    }

    /**
     * SO_BACKLOG bounds the queue of connections not yet accepted, and SO_KEEPALIVE is set on each
     * accepted connection. sync blocks until the bind completes and throws if it fails, for
     * example when the port is taken; false is then returned instead.
     */
    synchronized boolean bind(int backlog, EventLoopGroup bossThread, EventLoopGroup workerThread) throws Exception {
        try {
        	ServerBootstrap b = new ServerBootstrap();
            b.group(bossThread, workerThread)
             .channel(NioServerSocketChannel.class)
             .option(ChannelOption.SO_BACKLOG, backlog)
             .childOption(ChannelOption.SO_KEEPALIVE, true)
             .childHandler(new RESTServerInitializer(m_handlers));
            
            m_channel = b.bind(port).sync().channel();
            m_bIsRun = true;
        } catch (Exception e) {
            logger.error("{}:{}", e.toString(), port);
            // Groups that start() made for this bind are let go; a caller's groups stay.
            if (m_bossGroup != null) m_bossGroup.shutdownGracefully();
            if (m_workerGroup != null) m_workerGroup.shutdownGracefully();
            m_workerGroup = null;
            m_bossGroup = null;
            return false;
        }
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.syrovia.nrpc.AbstractServer#start()
     */
    @Override
    public synchronized boolean start() throws Exception {
        if (m_bIsRun) return true;
        
        // Defaults: one boss thread, Netty's default worker thread count and a backlog of 128.
        m_bossGroup = new NioEventLoopGroup(1);
        m_workerGroup = new NioEventLoopGroup();
        return bind(128, m_bossGroup, m_workerGroup);
    }

    public synchronized boolean start(int backlog, int nWorkThreads) throws Exception {
        if (m_bIsRun) return true;
        
        m_bossGroup = new NioEventLoopGroup(1);
        m_workerGroup = new NioEventLoopGroup(nWorkThreads);
        return bind(backlog, m_bossGroup, m_workerGroup);
    }

    public synchronized boolean start(int backlog, EventLoopGroup bossThread, int nWorkThreads) throws Exception {
        if (m_bIsRun) return true;
        
        // Only the worker group is created here, so stop shuts that one down and leaves the
        // caller's boss group running.
        m_workerGroup = new NioEventLoopGroup(nWorkThreads);
        return bind(backlog, bossThread, m_workerGroup);
    }

    public synchronized boolean start(int backlog, EventLoopGroup bossThread, EventLoopGroup workerThread) throws Exception {
        if (m_bIsRun) return true;

        return bind(backlog, bossThread, workerThread);
    }

    /* (non-Javadoc)
     * @see com.syrovia.nrpc.AbstractServer#stop()
     */
    @Override
    public synchronized boolean stop() {
        
        if (!m_bIsRun) return true;
        
        // The listening channel is closed, also on a caller's groups, so the port is let go. Only
        // groups created by this server are shut down; shutdownGracefully returns without waiting
        // for it to finish.
        m_channel.close().syncUninterruptibly();
        if (m_bossGroup != null) m_bossGroup.shutdownGracefully();
        if (m_workerGroup != null) m_workerGroup.shutdownGracefully();
        
        m_workerGroup = null;
        m_bossGroup = null;
        m_bIsRun = false;
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.syrovia.nrpc.AbstractServer#isRun()
     */
    @Override
    public boolean isRun() {
        return m_bIsRun;
    }
}
