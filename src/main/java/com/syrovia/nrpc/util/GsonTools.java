/*
 * Static pass-through that forwards every JSON parse and serialize call unchanged to
 * com.syrovia.nrpc.gson.GsonTools, holding no state of its own.
 */
package com.syrovia.nrpc.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

public class GsonTools {
	
	/**
	 * The raw Class parameter makes the result an untyped Object, so callers must cast it to the
	 * requested type.
	 */
	public static Object fromJson(String json, Class classOfT) throws JsonSyntaxException {
		return com.syrovia.nrpc.gson.GsonTools.fromJson(json, classOfT);
	}
	
	public static Object fromJson(JsonElement json, Class classOfT) throws JsonSyntaxException {
		return com.syrovia.nrpc.gson.GsonTools.fromJson(json, classOfT);
	}
	
	
    public static String toJson(Object object) {
    	return com.syrovia.nrpc.gson.GsonTools.toJson(object);
    }
    
    
    /**
     * Writes into the caller's JsonWriter instead of returning a String.
     */
    public static void toJson(Object object, JsonWriter writer) {
    	com.syrovia.nrpc.gson.GsonTools.toJson(object, writer);
    }
}
