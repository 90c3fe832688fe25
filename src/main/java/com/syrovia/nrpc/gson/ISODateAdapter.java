/*
 * Converts dates to and from JSON for Gson. Writing always produces a UTC timestamp with
 * milliseconds and a literal Z. Reading accepts either an object holding epoch milliseconds under
 * "$date" or a string. The string is parsed with one of several UTC-based patterns, chosen by its
 * length and, when lengths collide, by one character. Patterns that need the X zone letter are
 * built only when the runtime reports specification version 1.7 or later.
 */
package com.syrovia.nrpc.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class ISODateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	/**
	 * The literal 'Z' is only correct because this format's time zone is set to UTC in the
	 * constructor.
	 */
	private final DateFormat iso8601FormatWrite = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	private final DateFormat iso8601Format0;	// 2014-07-21T00:00:00.000+09:00(Asia/Seoul)
												// 2014-07-21T03:00:00.000+00:00(UTC-3)
	
	private final DateFormat iso8601Format1;	// 2014-07-21T00:00:00.000+0900 (Asia/Seoul)
												// 2014-07-21T00:00:00.000-0300 (UTC-3)
	
	private final DateFormat iso8601Format2;	// 2014-07-21T00:00:00+09:00
	
	private final DateFormat iso8601Format3;	// 2014-07-21T00:00:00.000Z
	
	private final DateFormat iso8601Format4;	// 2014-07-21T00:00:00+0300
	
	private final DateFormat iso8601Format5;	// 2014-07-21T00:00:00Z
	
	private final DateFormat dateFormat1;		// 2014-07-21
	
	private final DateFormat dateFormat2;		// 2014-07-21 00:00:00
	
	private final DateFormat dateFormat3;		// 2014-07-21T00:00:00
	
	static final boolean LATTER_JAVA_1_7;
	
	static {
		
		double version = 1.7;
		try {
			version = Double.parseDouble(System.getProperty("java.specification.version"));
		} catch (Throwable e) {
			// Nothing to do 
		}
		// The X pattern letter needs 1.7 or later. "1.6" gives false, while "1.8" or "11" gives
		// true. A missing or unparsable property leaves 1.7, which counts as true.
		LATTER_JAVA_1_7 = !(1.7 > version);	// 1.7 or later
	}

	public ISODateAdapter() {

		if (LATTER_JAVA_1_7){
			iso8601Format0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		} else {
			// The XXX patterns would be rejected on older runtimes, so these formats stay null
			// there and the length checks guard every use of them.
			iso8601Format0 = null;
		}
		
		iso8601Format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		
		if (LATTER_JAVA_1_7){
			iso8601Format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		} else {
			iso8601Format2 = null;
		}
		
		iso8601Format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		
		iso8601Format4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		iso8601Format5 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		
		dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");

		dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		dateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		// Every format uses UTC, so inputs without an offset are read as UTC and a literal Z means
		// UTC.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		
		iso8601FormatWrite.setTimeZone(timeZone);
		
		if (LATTER_JAVA_1_7){
			iso8601Format0.setTimeZone(timeZone);
		}
		
		iso8601Format1.setTimeZone(timeZone);
		
		if (LATTER_JAVA_1_7){
			iso8601Format2.setTimeZone(timeZone);
		}
		
		iso8601Format3.setTimeZone(timeZone);
		
		iso8601Format4.setTimeZone(timeZone);
		
		iso8601Format5.setTimeZone(timeZone);
		
		dateFormat1.setTimeZone(timeZone);
		
		dateFormat2.setTimeZone(timeZone);
		
		dateFormat3.setTimeZone(timeZone);
	}

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

		// A clone is used per call because SimpleDateFormat keeps mutable state, so concurrent
		// calls never share one instance.
		final SimpleDateFormat format = (SimpleDateFormat)iso8601FormatWrite.clone();
		
		final String dateFormatAsString = format.format(src);

		return new JsonPrimitive(dateFormatAsString);
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		
		if (json instanceof JsonObject) {
			
			// Handles the object form, for example {"$date": 1405900800000}, read as epoch
			// milliseconds. Any object without that member is rejected.
			JsonPrimitive longDate = ((JsonObject)json).getAsJsonPrimitive("$date");
			
			if (longDate != null) {
				return new Date(longDate.getAsLong());
			}
			
			throw new JsonParseException("The date format is unknown!");
		}
		
		if (json instanceof JsonPrimitive) {
			Date date = deserializeToDate(json);
			if (typeOfT == Date.class) {
				return date;
			} else if (typeOfT == Timestamp.class) {
				// An empty string yields null for all three date types instead of an exception.
				return date == null ? null : new Timestamp(date.getTime());
			} else if (typeOfT == java.sql.Date.class) {
				return date == null ? null : new java.sql.Date(date.getTime());
			} else {
				// Only Date, Timestamp and java.sql.Date targets are supported.
				throw new IllegalArgumentException(getClass() + " cannot deserialize to " + typeOfT);
			}
		}
		
		throw new JsonParseException("The date should be a string value");
	}

	private Date deserializeToDate(JsonElement json) {

		try {
			final String source = json.getAsString();

			int len = source.length();
			
			if (len == 0) {
				return null;
			}
			
			// the pattern is chosen by the length of the source string
			SimpleDateFormat format;

			// Length 29 matches "2014-07-21T00:00:00.000+09:00". On pre-1.7 runtimes, lengths 29
			// and 25 fall through to the syntax error.
			if (len == 29 && LATTER_JAVA_1_7) {	
				format = (SimpleDateFormat)iso8601Format0.clone();
			} else if (len == 28) {
				format = (SimpleDateFormat)iso8601Format1.clone();
			} else if (len == 25 && LATTER_JAVA_1_7) {
				format = (SimpleDateFormat)iso8601Format2.clone();
			} else if (len == 24) {
				// Length 24 is ambiguous: "…00.000Z" has '.' at index 19, while "…00+0300" has '+'
				// or '-' there.
				if (source.charAt(19) == '.') {
					format = (SimpleDateFormat)iso8601Format3.clone();
				} else {
					format = (SimpleDateFormat)iso8601Format4.clone();
				}
			} else if (len == 20) {
				format = (SimpleDateFormat)iso8601Format5.clone();
			} else if (len == 19) {
				// For length 19, a space at index 10 means "2014-07-21 00:00:00"; anything else is
				// read with the 'T' pattern.
				if (source.charAt(10) == ' ') {
					format = (SimpleDateFormat)dateFormat2.clone();
				} else {
					format = (SimpleDateFormat)dateFormat3.clone();
				}
			} else if (len == 10) {
				format = (SimpleDateFormat)dateFormat1.clone();
			} else {
				// This exception is not a ParseException, so it passes through the catch below
				// unchanged.
				throw new JsonSyntaxException("Invalid Date and Time Patterns!");
			}
			return format.parse(source);

		} catch (final ParseException e) {
			// The failing input string becomes the message, and the parse error is kept as the
			// cause.
			throw new JsonSyntaxException(json.getAsString(), e);
		}
	}
}
