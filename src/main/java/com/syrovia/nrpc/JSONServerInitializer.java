/*
 * Sets up each accepted connection so that every length-prefixed UTF-8 request reaches
 * JSONServerHandler as one String.
 */
package com.syrovia.nrpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

/**
 * Frames are a 4-byte big-endian body length, then the UTF-8 JSON body.
 */
class JSONServerInitializer extends ChannelInitializer<SocketChannel> {
	/**
	 * Built once in the constructor, then added to every channel's pipeline, so all connections
	 * share this one handler instance.
	 */
	private final JSONServerHandler m_handler;

	JSONServerInitializer(AbstractHandlers handlers) {
		m_handler = new JSONServerHandler(handlers);
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		// Frames may be up to Integer.MAX_VALUE bytes. The length field sits at offset 0 and is 4
		// bytes long, with no adjustment, and those 4 bytes are stripped so the String holds only
		// the body.
		ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
				new StringDecoder(CharsetUtil.UTF_8), m_handler);
	}
}
