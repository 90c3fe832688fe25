/*
 * Holds one shared Gson instance that reads and writes java.util.Date values through
 * ISODateAdapter and exposes static JSON conversion helpers.
 */
package com.syrovia.nrpc.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.util.Date;

@SuppressWarnings("unchecked")
public class GsonTools {
	
	private static final Gson m_gson = getDefaultGsonBuilder().create();
	
	
	/**
	 * Returns a new builder on each call, so callers can add settings without changing the shared
	 * m_gson.
	 */
	public static GsonBuilder getDefaultGsonBuilder() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new ISODateAdapter());
		return gsonBuilder;
	}
	
	public static String toJson(Object object) {
		return m_gson.toJson(object);
	}
	
	public static void toJson(Object object, JsonWriter writer) {
		// The object's runtime class drives serialization, so the object must be non-null.
		m_gson.toJson(object, object.getClass(), writer);
	}
	
	public static <T> T fromJson(String json, Class<?> classOfT) throws JsonSyntaxException {
		// The cast to T is unchecked, so a type mismatch shows up as a ClassCastException at the
		// caller's assignment.
		return (T)m_gson.fromJson(json, classOfT);
	}
	
	public static <T> T fromJson(JsonElement json, Class<?> classOfT) throws JsonSyntaxException {
		return (T)m_gson.fromJson(json, classOfT);
	}
}
