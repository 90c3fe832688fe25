/*
 * Keeps at most one JSONClient per host:port key and shares it between callers. connect stores a
 * FutureTask under the key with putIfAbsent. The thread whose task wins runs the connection
 * inline, while concurrent callers for the same key block on the same future. A failed connection
 * removes its key so a later call tries again, and the close methods remove the entry before
 * closing the client it holds.
 */
package com.syrovia.nrpc.client;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class JSONClientMap {
	private static final char SEPERATOR=':';
	
	private final ConcurrentHashMap<String, Future<JSONClient>> mapClient = new ConcurrentHashMap<String, Future<JSONClient>>();
	public JSONClient connect(InetSocketAddress addr) throws InterruptedException,Exception {
		// Keys built from an InetSocketAddress use getHostName, so they match string keys only
		// when the host text is identical.
		return connect(addr.getHostName(),addr.getPort());
	}
	public JSONClient connect(final String ip, final int port) throws InterruptedException,Exception {
	    // Host "host" with port 9000 gives the key "host:9000"; a null ip gives "null:9000".
	    final String key=new StringBuilder(String.valueOf(ip)).append(SEPERATOR).append(Integer.toString(port)).toString();
	    Future<JSONClient> f = mapClient.get(key);
	    if (f == null) {
	        Callable<JSONClient> eval
	        	= new Callable<JSONClient>() {
	            public JSONClient call() throws Exception {
	            	JSONClient transceiver=new JSONClient(ip, port);
	            	try {
	            		if(transceiver.connect()) return transceiver;
	            		// When connect reports false, the key is removed and every waiter receives
	            		// null.
	            		mapClient.remove(key);
	            		return null;
	            	} catch(Exception e) {
	            		mapClient.remove(key);
	            		throw e;
	            	}
	            }
	        };
	        FutureTask<JSONClient> ft = new FutureTask<JSONClient>(eval);
	        f = mapClient.putIfAbsent(key, ft);
	        if (f == null) {
	            f = ft;
	            ft.run();
	        }
	    }
	    // A connect that throws reaches every waiting caller wrapped in ExecutionException.
	    return f.get();
	}
	public void closeAll() {
		// Iterating the keys of a ConcurrentHashMap tolerates close removing entries during the
		// loop.
		for(String key : mapClient.keySet()) {
			close(key);
		}
	}
	public boolean close(InetSocketAddress addr) throws InterruptedException,Exception {
		return close(new StringBuilder(String.valueOf(addr.getHostName())).append(SEPERATOR).append(addr.getPort()).toString());
	}
	public boolean close(String ip,int port)
	{
		return close(new StringBuilder(String.valueOf(ip)).append(SEPERATOR).append(Integer.toString(port)).toString());
	}
	private boolean close(String key) {
		// The entry is removed before waiting so that new connect calls start fresh; true is
		// returned whether or not an entry existed, and a failed future only prints its stack
		// trace.
		Future<JSONClient> f = mapClient.remove(key);
		if(f==null) return true;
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
