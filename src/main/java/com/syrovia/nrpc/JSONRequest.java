/*
 * Holds one decoded JSON-RPC call: the client's request id, the service name, the declared
 * argument class and the raw ARGUMENT element, which the handler deserializes later. Each new
 * instance draws a fresh transaction id from the shared counter in AbstractHandler.
 */
package com.syrovia.nrpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrovia.nrpc.client.ResponseCode;

final class JSONRequest{
    final long transactionID = AbstractHandler.getTransactionID();
    final long requestID;
    final String service;
    final String className;
    final JsonElement argument;
    JSONRequest(final long requestID,final String service,final String className,final JsonElement argument){
        this.requestID=requestID;
        this.service=service;
        this.className = className;
        this.argument = argument;
    }
    String getArgumentType(){
        return className;
    }
    JsonElement getArgument(){
        return argument;
    }
    
    static JSONRequest getInstance(JsonObject jsonObject) throws Exception {
        long requestID = jsonObject.getAsJsonPrimitive("REQUEST_ID").getAsLong();
        
        String service = jsonObject.getAsJsonPrimitive("SERVICE").getAsString();
        // Only SERVICE is checked for content, and an empty string is rejected with
        // INVALID_REQUEST. ARGUMENT_TYPE and ARGUMENT may be absent and then stay null.
        if(service == null || service.length() <= 0){
            throw new Exception(ResponseCode.INVALID_REQUEST.reason());
        }
        final JsonPrimitive jsonPrimitive =  jsonObject.getAsJsonPrimitive("ARGUMENT_TYPE");
        String className = (jsonPrimitive != null) ? jsonPrimitive.getAsString() : null;
        JsonElement argument= jsonObject.get("ARGUMENT");//string, number, array
        
        return new JSONRequest(requestID,service,className,argument);
    }
}
