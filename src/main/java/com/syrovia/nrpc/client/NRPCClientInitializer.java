package com.syrovia.nrpc.client;

import com.google.gson.Gson;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Each channel gets its own NRPCClientHandler, which holds that connection's pending requests.
 */
class NRPCClientInitializer extends ChannelInitializer<SocketChannel> {
	private final Gson m_gson;

	NRPCClientInitializer(Gson gson) {
		m_gson = gson;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4), new NRPCClientHandler(m_gson));
	}
}
