/*
 * Sets up each client connection so that every length-prefixed reply reaches a JSONClientHandler
 * as one UTF-8 String.
 */
package com.syrovia.nrpc.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

/**
 * Each channel gets its own JSONClientHandler, which holds that connection's pending requests.
 */
class JSONClientInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel ch) {
		// The framing matches the JSON server: a 4-byte length at offset 0, stripped before the
		// UTF-8 decoding. A new handler is created for each channel.
		ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
				new StringDecoder(CharsetUtil.UTF_8), new JSONClientHandler());
	}
}
