/*
 * Owns the listening socket. Each start overload creates the event-loop groups the caller does not
 * pass in; bind then builds an NRPCServerBootstrap, binds the port synchronously, keeps the
 * channel and sets the run flag. stop closes the channel and shuts down only the groups held in
 * fields. start and stop are synchronized, and the flag is volatile so isRun can read it without
 * the lock. Calling start while running returns true without binding again.
 */
package com.syrovia.nrpc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NRPCServer extends AbstractServer
{
	final static Logger logger = LoggerFactory.getLogger(NRPCServer.class);

	/**
	 * Becomes true only after a bind succeeds and false only in stop.
	 */
	private volatile boolean m_bIsRun = false;
	private final AbstractHandlers m_handlers;
	/**
	 * Hold only groups this class created and stay null for groups the caller passed in, so stop
	 * and a failed bind never shut down a caller's group.
	 */
	private volatile EventLoopGroup m_bossGroup = null;
	private volatile EventLoopGroup m_workerGroup = null;
	private volatile Channel m_channel = null;

	public NRPCServer(int port, AbstractHandlers handlers)
	{
		super(port);
		m_handlers = handlers;
	}

	private synchronized boolean bind(int backlog, EventLoopGroup bossThread, EventLoopGroup workerThread) throws Exception
	{
		try
		{
			NRPCServerBootstrap b = new NRPCServerBootstrap(m_handlers);

			b.group(bossThread, workerThread)
			.option(ChannelOption.SO_BACKLOG, backlog)
			.childOption(ChannelOption.SO_KEEPALIVE, true);

			// sync blocks until the bind finishes; a failure such as the port already in use
			// throws and is handled below.
			m_channel = b.bind(port).sync().channel();

			m_bIsRun = true;

			return true;
		}
		catch (Exception e)
		{
			logger.error("{}:{}", e.toString(), port);
			// Groups that start() made for this bind are let go; a caller's groups stay.
			if (m_bossGroup != null) m_bossGroup.shutdownGracefully();
			if (m_workerGroup != null) m_workerGroup.shutdownGracefully();
			m_workerGroup = null;
			m_bossGroup = null;
			return false;
		}
	}

	@Override
	public synchronized boolean start() throws Exception
	{
		if (m_bIsRun)
			return true;

		// Uses one accept thread, a backlog of 128 and Netty's default worker thread count.
		m_bossGroup = new NioEventLoopGroup(1);
		m_workerGroup = new NioEventLoopGroup();

		return bind(128, m_bossGroup, m_workerGroup);
	}

	public synchronized boolean start(int backlog, int nWorkThreads) throws Exception
	{
		if (m_bIsRun)
			return true;

		m_bossGroup = new NioEventLoopGroup(1);
		m_workerGroup = new NioEventLoopGroup(nWorkThreads);

		return bind(backlog, m_bossGroup, m_workerGroup);
	}

	public synchronized boolean start(int backlog, EventLoopGroup bossThread, int nWorkThreads) throws Exception
	{
		if (m_bIsRun)
			return true;

		// Only the worker group is created and owned here; bossThread stays under the caller's
		// control.
		m_workerGroup = new NioEventLoopGroup(nWorkThreads);

		return bind(backlog, bossThread, m_workerGroup);
	}

	public synchronized boolean start(int backlog, EventLoopGroup bossThread, EventLoopGroup workerThread) throws Exception
	{
		if (m_bIsRun)
			return true;

		// Neither group is owned, so stop closes the channel but leaves both groups running.
		return bind(backlog, bossThread, workerThread);
	}

	@Override
	public synchronized boolean stop()
	{
		// Stopping a server that is not running does nothing and returns true.
		if (!m_bIsRun)
			return true;

		// The listening channel is closed, also on a caller's groups, so the port is let go.
		// shutdownGracefully is not awaited; stop returns before the threads end.
		m_channel.close().syncUninterruptibly();
		if (m_bossGroup != null)
			m_bossGroup.shutdownGracefully();
		if (m_workerGroup != null)
			m_workerGroup.shutdownGracefully();

		m_workerGroup = null;
		m_bossGroup = null;
		m_bIsRun = false;

		return true;
	}

	@Override
	public boolean isRun()
	{
		// Reads without the lock, relying on the volatile field.
		return m_bIsRun;
	}


}
