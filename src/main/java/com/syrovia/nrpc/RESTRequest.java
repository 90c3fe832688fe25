/*
 * Holds one parsed REST call: the handler chosen for it, the HTTP method, the path, the path and
 * query parameters and the body text, all fixed at construction.
 */
package com.syrovia.nrpc;

import io.netty.handler.codec.http.HttpMethod;

import java.util.List;
import java.util.Map;

final class RESTRequest {
    
        /**
         * A fresh transaction ID is drawn each time a request object is built.
         */
        final long transactionID = AbstractHandler.getTransactionID();
        
        final HttpMethod method;
        final String uriPath;
        final Map<String, String> uriParams;
        final Map<String, List<String>> queryParams; 
        final String httpContent;
        final AbstractHandler handler;
        
        RESTRequest(AbstractHandler handler, HttpMethod method, String uriPath, Map<String, String> uriParams, Map<String, List<String>> queryParams, String httpContent) {
            this.handler = handler;
            this.method = method;
            this.uriPath = uriPath;
            this.uriParams = uriParams;
            this.queryParams = queryParams;
            this.httpContent = httpContent;
        }
    }
