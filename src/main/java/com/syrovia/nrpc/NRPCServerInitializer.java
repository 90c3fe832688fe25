package com.syrovia.nrpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Frames are a 4-byte big-endian body length, then the body: JSON text or a binary request.
 */
class NRPCServerInitializer extends ChannelInitializer<SocketChannel> {
	private final NRPCServerHandler m_handler;

	NRPCServerInitializer(AbstractHandlers handlers) {
		m_handler = new NRPCServerHandler(handlers);
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4), m_handler);
	}
}
