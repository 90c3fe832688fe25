/*
 * Holds one JSON RPC connection to a fixed host and port and sends requests over it through a
 * JSONClientHandler. connect builds a new Netty event loop group and channel, then stores the
 * group and the pipeline's handler. The call and sendRequest methods pass each request to that
 * handler. When the answer is CONNECTION_RESET and retrying is enabled, they reconnect within the
 * retry window and resend once. connect must succeed before any call, because calls use the stored
 * handler directly.
 */
package com.syrovia.nrpc.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public class JSONClient {
    /**
     * 300000 ms is five minutes, applied by the sendRequest overloads without a timeout;
     * call(service) and call(service, argument) instead wait with no limit.
     */
    private static final int DEFAULT_TIMEOUT=300000;
    private final String m_hostIP;
    private final int m_hostPort;
    private final long m_retryConnectTimeOut;
    private EventLoopGroup m_group=null;
    private JSONClientHandler m_handler=null;

    public JSONClient(String hostIP, int hostPort)
    {
    	// The default retry window is 60000 ms; a window of zero or less turns off reconnecting in
    	// call.
    	this(hostIP, hostPort, 60000);
    }
    public JSONClient(String hostIP, int hostPort, long retryConnectTimeOut)
    {
    	m_hostIP=hostIP;
    	m_hostPort=hostPort;
    	m_retryConnectTimeOut=retryConnectTimeOut;
    }
    public synchronized boolean bIsActive() {
    	return m_handler!=null?m_handler.isActive():false;
    }
	public synchronized boolean connect() throws Exception {
      JSONClientHandler handler = null;
      Channel channel;
      EventLoopGroup	group = new NioEventLoopGroup();
      try {
         Bootstrap b = new Bootstrap();
         // JSONClientInitializer must place a JSONClientHandler in the pipeline, because the
         // handler is fetched from it by class below.
         b.group(group).channel(NioSocketChannel.class).handler(
               new JSONClientInitializer());

         // Start the client.
         channel=b.connect(m_hostIP,m_hostPort).sync().channel();
         handler = channel.pipeline().get(
               JSONClientHandler.class);
         m_group=group;
         m_handler=handler;
         return true;
      } catch(Exception e) {
    	  // On failure only the new group is shut down; m_group and m_handler keep their previous
    	  // values and the exception is rethrown.
    	  if(group!=null) {
    		  group.shutdownGracefully();
    	  }
    	  throw e;
      }
	}
	public synchronized boolean close() {
      // The connection is closed automatically on shutdown.
		if(m_group!=null)
			m_group.shutdownGracefully();
		m_group=null;
		m_handler=null;
		return true;
	}
	private synchronized boolean retryConnect() {
		if(m_handler.isActive()) {
			return true;
		}
		boolean bConnect=false;
		// The old group is saved first because a successful connect overwrites m_group with the
		// new one.
		EventLoopGroup group=m_group;
		// Retries connect immediately and repeatedly until the deadline, ignoring exceptions; with
		// the default 60000 ms window it keeps trying for one minute.
		long reconnectTimeout=System.currentTimeMillis()+m_retryConnectTimeOut;
		while(System.currentTimeMillis()<reconnectTimeout) {
			try {
				if(connect()) {
					bConnect=true; break;
				}
			} catch(Exception e) {
			}
		}
		// Release the previous event loop group once a new connection is up.
		if(bConnect && group!=null) {
			group.shutdownGracefully();
		}
		return bConnect;
	}
	public Response sendRequest(String service) {
		return call(service, null, DEFAULT_TIMEOUT);
	}
	public Response sendRequest(String service,long millisTimeout) {
		return call(service, null, millisTimeout);
	}
	public Response sendRequest(String service, Object argument) {
		return call(service, argument, DEFAULT_TIMEOUT);
	}
	public Response sendRequest(String service, Object argument, long millisTimeout) {
		return call(service, argument, millisTimeout);
	}

	public Response call(String service) {
		return call(service, null);
	}
	public Response call(String service, Object argument) {
		Response	response=m_handler.sendRequest(service,argument);
		// The request is resent at most once, and the second result is returned as it is, even if
		// it is another reset.
		if(response.isResult(ResponseCode.CONNECTION_RESET) 
				&& m_retryConnectTimeOut>0 &&retryConnect()) {
			response=m_handler.sendRequest(service,argument);
		}
		return response;
	}
	public Response call(String service, Object argument, long millisTimeout) {
		Response	response=m_handler.sendRequest(service,argument,millisTimeout);
		if(response.isResult(ResponseCode.CONNECTION_RESET) 
				&& m_retryConnectTimeOut>0 && retryConnect()) {
			response=m_handler.sendRequest(service,argument,millisTimeout);
		}
		return response;
	}
}
