/*
 * Routing table for a server. Handlers are stored in one URI trie per HTTP method or in a map
 * keyed by RPC service name, and the server later looks requests up here. registerHandler passes
 * this object to the handler, whose own registerHandler calls back registerRESTHandler or
 * registerRPCHandler. A REST lookup returns a RESTRequest bundling the handler with the path,
 * matched route values, query parameters and body.
 */
package com.syrovia.nrpc;

import com.syrovia.nrpc.util.URITrie;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHandlers {
    private final URITrie<AbstractHandler>   getHandlers = new URITrie<AbstractHandler>();
    private final URITrie<AbstractHandler>  postHandlers = new URITrie<AbstractHandler>();
    private final URITrie<AbstractHandler>   putHandlers = new URITrie<AbstractHandler>();
    private final URITrie<AbstractHandler>delteHandlers = new URITrie<AbstractHandler>();
    private final URITrie<AbstractHandler>  headHandlers = new URITrie<AbstractHandler>();
    private final URITrie<AbstractHandler>optionHandlers = new URITrie<AbstractHandler>();
    private final Map<String,AbstractHandler>rpcHandlers=new HashMap<String,AbstractHandler>();
    
    /**
     * REST API를 등록한다 
     * @param m
     */
    public final void registerRESTHandler(HttpMethod m,String path,AbstractHandler handler) {
        // Registration covers GET, POST, PUT, DELETE, OPTIONS and HEAD only; no trie exists for
        // any other method.
        URITrie<AbstractHandler> trie = null;
        if(m == HttpMethod.GET){
            trie = getHandlers;
        }else if(m == HttpMethod.POST){
            trie = postHandlers;
        }else if(m == HttpMethod.PUT){
            trie = putHandlers;
        }else if(m == HttpMethod.DELETE){
            trie = delteHandlers;
        }else if(m == HttpMethod.OPTIONS){
            trie = optionHandlers;
        }else if(m == HttpMethod.HEAD){
            trie = headHandlers;
        }
        trie.insert(path, handler);
    }   
    
    /**
     * RPC 핸들러를 등록하는 인터페이스 함수이다
     * @param service
     * @param handler
     */
    public final void registerRPCHandler(String service,AbstractHandler handler) 
    {
        // A later registration under the same service name replaces the earlier handler.
        this.rpcHandlers.put(service,handler);
    }
    /**
     * Handlers에서는 핸들러를 등록하고, 필요한 객체를 생성해야한다. 예를들어, DB커넥션을 생성해야 하는 핸들러가 있다면, 이 핸들링 함수에서만 접근해야 한다. 
     * 이 함수에서는 앞의 registerRPCHandler()와 registerRESTHandler() 만 호출해야한다. 그러지 않으면, Handlers가 공유되는 상황에서 오류가 발생 할수 있다.
     */
    public final void registerHandler(AbstractHandler handler){
        handler.registerHandler(this);
    }
    
    /**
     * Returns null both for an unsupported method and for a path no handler matches, so the caller
     * cannot tell these apart.
     */
    final RESTRequest getHandler(final FullHttpRequest httpRequest){

        final HttpMethod method = httpRequest.getMethod();
        URITrie<AbstractHandler> trie = null;
        if(method == HttpMethod.GET){
            trie = getHandlers;
        }else if(method == HttpMethod.POST){
            trie = postHandlers;
        }else if(method == HttpMethod.PUT){
            trie = putHandlers;
        }else if(method == HttpMethod.DELETE){
            trie = delteHandlers;
        }else if(method == HttpMethod.OPTIONS){
            trie = optionHandlers;
        }else if(method == HttpMethod.HEAD){
            trie = headHandlers;
        }
        else
            return null;
        // QueryStringDecoder splits the URI into a path and decoded query parameters, and only the
        // path goes to the trie. uriAttributes starts empty, is passed to retrieve, and the same
        // map travels on in the RESTRequest.
        final QueryStringDecoder decoder = new QueryStringDecoder(httpRequest.getUri());    
        final String uriPath = decoder.path();
        final Map<String, String> uriAttributes = new HashMap<String, String>();
        final AbstractHandler handler = trie.retrieve(uriPath, uriAttributes);
        if(handler == null)
            return null;
        final Map<String, List<String>> queryParams = decoder.parameters();
        String httpContent = null;// Must use json for content
        // The body is decoded as UTF-8 only when bytes remain. An empty body stays null, which
        // unmarshalRESTRequest treats as having no JSON.
        if(httpRequest.content().isReadable()){
            httpContent = httpRequest.content().toString(CharsetUtil.UTF_8);//json type
        }
        return new RESTRequest(handler,method,uriPath,uriAttributes,queryParams, httpContent);
    }   
    
    /**
     * Null means no handler was registered under this service name.
     */
    final AbstractHandler getHandler(final String service) 
    {
        return rpcHandlers.get(service);
    }


}
