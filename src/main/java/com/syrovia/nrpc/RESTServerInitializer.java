/*
 * Gives every accepted HTTP connection the same RESTServerHandler, built once from the handler
 * registry passed to the constructor.
 */
package com.syrovia.nrpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

/**
 * HTTP codec and an aggregator, so RESTServerHandler reads whole FullHttpRequests.
 */
class RESTServerInitializer extends ChannelInitializer<SocketChannel> {
	private final RESTServerHandler m_handler;

	RESTServerInitializer(AbstractHandlers handlers) {
		m_handler = new RESTServerHandler(handlers);
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		// Order matters here. The codec turns bytes into request parts, the aggregator joins them
		// with content capped at Integer.MAX_VALUE bytes, and the handler sits last so it only
		// sees joined requests.
		ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(Integer.MAX_VALUE), m_handler);
	}
}
