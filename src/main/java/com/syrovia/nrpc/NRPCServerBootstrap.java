/*
 * Wraps a Netty ServerBootstrap that is fixed to NIO server socket channels and sets up each
 * accepted connection with an NRPCServerInitializer for the given handlers. Its chaining methods
 * forward to the wrapped bootstrap and return this, so NRPCServer can configure it in one
 * expression. The option methods take only Integer parent options and Boolean child options.
 */
package com.syrovia.nrpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NRPCServerBootstrap 
{
	final static Logger logger = LoggerFactory.getLogger(NRPCServer.class);

	final ServerBootstrap b;

	public NRPCServerBootstrap(AbstractHandlers handlers)
	{
		b = new ServerBootstrap()
		.channel(NioServerSocketChannel.class)
		.childHandler(new NRPCServerInitializer(handlers));

	}

	NRPCServerBootstrap group(EventLoopGroup parentGroup, EventLoopGroup childGroup)
	{
		b.group(parentGroup, childGroup);		
		return this;
	}
	
	NRPCServerBootstrap option(ChannelOption<Integer> option, Integer value)
	{
		b.option(option, value);
		return this;
	}

	NRPCServerBootstrap childOption(ChannelOption<Boolean> childOption, Boolean value)
	{
		b.childOption(childOption, value);
		return this;
	}
	
	/**
	 * Returns the bind future without waiting; the caller must sync or listen on it.
	 */
	ChannelFuture bind(int inetPort)
	{
		return b.bind(inetPort);
	}
}
