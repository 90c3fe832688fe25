/*
 * Keeps one NRPCClient per host and port, keyed as "host:port", and creates each client on first
 * use. A FutureTask placed with putIfAbsent lets only one thread connect a new key while other
 * threads block on the same future. A failed connect removes the key, so the next caller tries
 * again. A cached client found inactive is closed and reconnected under its own lock. All clients
 * share one event loop group, which shutdown stops after closing every client.
 */
package com.syrovia.nrpc.client;

import com.google.gson.Gson;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class NRPCClientMap{

	private final static char SEPERATOR = ':';

	/**
	 * Values are futures rather than clients, so a connection in progress is shared instead of
	 * duplicated.
	 */
	private final ConcurrentHashMap<String, Future<NRPCClient>> mapClient 
	= new ConcurrentHashMap<String, Future<NRPCClient>>();

	private final long retryConnectTimeOut;

	private final EventLoopGroup group;
	
	/**
	 * Every constructor sets this true; shutdown stops the group only when it is set.
	 */
	private final boolean privateEventLoopGroup;
	
	private final Gson m_gson;

	public NRPCClientMap() {
		privateEventLoopGroup = true;
		group = new NioEventLoopGroup();
		retryConnectTimeOut = 0;
		m_gson = null;
	}

	public NRPCClientMap(long retryConnectTimeOut) {
		privateEventLoopGroup = true;
		group = new NioEventLoopGroup();
		this.retryConnectTimeOut = retryConnectTimeOut;
		m_gson = null;
	}

	public NRPCClientMap(int nThreads, long retryConnectTimeOut, Gson gson) {
		privateEventLoopGroup = true;
		group = new NioEventLoopGroup(nThreads);
		this.retryConnectTimeOut = retryConnectTimeOut;
		m_gson = gson;
	}

	public NRPCClient connect(InetSocketAddress addr) throws InterruptedException, Exception {
		return connect(addr.getHostName(), addr.getPort());
	}

	public NRPCClient connect(final String ip, final int port) throws InterruptedException, Exception {
		
		final String key = ip + SEPERATOR + Integer.toString(port);
		Future<NRPCClient> f = mapClient.get(key);
		
		if (f == null) {
			Callable<NRPCClient> eval = new Callable<NRPCClient>(){
				public NRPCClient call() throws Exception {
					NRPCClient transceiver = new NRPCClient(ip, port, retryConnectTimeOut, m_gson);
					try {
						if(transceiver.connect(group)) {
							return transceiver;
						} else {
							mapClient.remove(key);
							return null;
						}
					} catch(Exception e) {
						mapClient.remove(key);
						throw e;
					}
				}
			};
			
			FutureTask<NRPCClient> ft = new FutureTask<NRPCClient>(eval);
			// Only the thread whose task was inserted runs it; a thread that loses the race gets
			// the winner's future and waits on it below.
			f = mapClient.putIfAbsent(key, ft);
			if (f == null) {
				ft.run();
				return ft.get();
			}
		}
		
		NRPCClient client = f.get();
		
		if (client.bIsActive()) return client;
	
		// The lock makes concurrent callers reconnect a stale client only once. The second check
		// returns early for threads that waited while another thread reconnected.
		synchronized (client) {
			if (client.bIsActive()) return client;
			client.close();
			
			if(client.connect(group)) {
				return client;
			} else {
				mapClient.remove(key);
				return null;
			}
		}
	}

	public void closeAll() {
		try {
			shutdown();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void shutdown() throws InterruptedException {
		for(String key : mapClient.keySet()) {
			close(key);
		}
		
		if (privateEventLoopGroup) {
			group.shutdownGracefully().sync();
		}
	}

	public boolean close(InetSocketAddress addr) throws InterruptedException, Exception {
		return close(addr.getHostName() + SEPERATOR + addr.getPort());
	}

	public boolean close(String ip, int port) {
		return close(ip + SEPERATOR + Integer.toString(port));
	}

	/**
	 * Returns true whether or not the key existed. A connect failure surfaced through the future
	 * is only printed.
	 */
	private boolean close(String key) {
		Future<NRPCClient> f = mapClient.remove(key);
		if (f == null) return true;
		try {
			f.get().close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return true;
	}

}
