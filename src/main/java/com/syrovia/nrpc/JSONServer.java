package com.syrovia.nrpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONServer extends AbstractServer{
    final static Logger logger = LoggerFactory.getLogger(JSONServer.class);
    private volatile boolean m_bIsRun = false;
    private final AbstractHandlers m_handlers;
    
    EventLoopGroup m_bossGroup = null;
    EventLoopGroup m_workerGroup = null;
    private Channel m_channel = null;
    public JSONServer(final int port,final AbstractHandlers handlers){
        super(port);
        m_handlers = handlers;
    }   
    /**
     * Creates new event loop groups on every run. A backlog of up to 128 pending connections is
     * allowed, and keep-alive is set on accepted sockets. sync() blocks until the bind completes;
     * on failure it shuts both groups down, returns false and m_bIsRun stays false.
     */
    boolean run() throws Exception {
        m_bossGroup = new NioEventLoopGroup();
        m_workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(m_bossGroup, m_workerGroup)
             .channel(NioServerSocketChannel.class)
             .option(ChannelOption.SO_BACKLOG, 128)
             .childOption(ChannelOption.SO_KEEPALIVE, true)
             .childHandler(new JSONServerInitializer(m_handlers));

            // Bind and start to accept incoming connections.
            m_channel = b.bind(port).sync().channel();

            m_bIsRun = true;
        } catch(Exception e){
            logger.error("{}:{}",e.toString(),port);
            m_workerGroup.shutdownGracefully();
            m_bossGroup.shutdownGracefully();
            return false; 
        } 
        return true;
    }    

    @Override
    public synchronized boolean start() throws Exception{
        // A repeated start is a no-op that returns true; synchronized keeps start and stop from
        // overlapping.
        if(m_bIsRun)
            return true;
        return run();
    }
    @Override
    public synchronized boolean stop(){
        if(m_bIsRun == false)
            return true;
        // The listening channel is closed, so the port is let go without waiting for
        // shutdownGracefully, which returns without waiting. Clearing the flag lets a later start()
        // create new groups and bind again.
        m_channel.close().syncUninterruptibly();
        m_workerGroup.shutdownGracefully();
        m_bossGroup.shutdownGracefully();
        m_bIsRun = false;
        
        return true;
    }
    
    @Override
    public boolean isRun(){
        return m_bIsRun;
    }
    
}
