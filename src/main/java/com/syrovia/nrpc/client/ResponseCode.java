/*
 * Defines an open set of numeric response codes, each paired with a reason phrase and used much
 * like an enum that callers can extend. Every constructor call records its instance in a shared
 * concurrent map keyed by code, unless that code is already there. Because the constants below are
 * built first, they become the canonical instances. valueOf(int) looks codes up in that map and
 * creates and registers an instance for any unknown code. Equality, hashing and ordering all
 * depend on the numeric code alone.
 */
package com.syrovia.nrpc.client;

import java.util.concurrent.ConcurrentHashMap;

public class ResponseCode implements Comparable<ResponseCode>{

	  /**
	   * The constants are grouped into numeric bands, and no two of them share a code. Each one is
	   * registered while the class initializes, so valueOf returns these same objects for their
	   * codes.
	   */
	  public static final ResponseCode OK							= new ResponseCode(  0, "OK");
	  public static final ResponseCode FAIL							= new ResponseCode(  5, "FAIL");
	  public static final ResponseCode TIMEOUT						= new ResponseCode( 10, "Timeout");
	  public static final ResponseCode INTERRUPT					= new ResponseCode( 11, "InterruptedException");
	  
	  public static final ResponseCode ILLEGAL_LICENSE				= new ResponseCode( 20, "Illegal License");
	  
	  public static final ResponseCode SYSTEM_FAILURE				= new ResponseCode( 50, "System failure");
	  public static final ResponseCode OUT_OF_MEMORY				= new ResponseCode( 51, "Failed to allocate necessary memory");
	  public static final ResponseCode INSUFFICIENT_STORAGE			= new ResponseCode( 52, "Insufficient Storage");
	  
	  public static final ResponseCode NOT_SUPPORTED				= new ResponseCode( 70, "No such function supported");
	  public static final ResponseCode NOT_IMPLEMENTED				= new ResponseCode( 71, "Not Implemented yet");
	  public static final ResponseCode OBSOLETE						= new ResponseCode( 72, "Obsolete function");
	  public static final ResponseCode ACCESS_DENIED				= new ResponseCode( 73, "General access denied error");

	  public static final ResponseCode CONFLICT						= new ResponseCode( 80, "General conflict");
	  public static final ResponseCode SETTING_CONFLICT				= new ResponseCode( 81, "Setting Conflict");
	  public static final ResponseCode VERSION_CONFLICT				= new ResponseCode( 82, "Version Conflict");

	  public static final ResponseCode NOT_FOUND					= new ResponseCode( 90, "Not Found");

	  public static final ResponseCode CONNECTION_FAILURE			= new ResponseCode(100, "Connection Failure");
	  public static final ResponseCode CONNECTION_REFUSED			= new ResponseCode(101, "Connection refused");
	  public static final ResponseCode CONNECTION_RESET				= new ResponseCode(102, "Connection reset by peer");
	  
	  public static final ResponseCode INVALID_REQUEST		  		= new ResponseCode(200, "Invalid Request");
	  public static final ResponseCode INVALID_PARAMETER			= new ResponseCode(201, "One or more parameters are not valid");
	  public static final ResponseCode INVALID_ARGUMENT				= new ResponseCode(202, "One or more arguments are not valid");
	  public static final ResponseCode INVALID_FORMAT				= new ResponseCode(210, "One or more arguments are not valid");
	  public static final ResponseCode SYNTAX_ERROR					= new ResponseCode(211, "Query syntax is not valid");
	  public static final ResponseCode REQUEST_TOO_LARGE            = new ResponseCode(220, "Request Entity Too Large");

	  public static final ResponseCode INTERNAL_SERVER_ERROR		= new ResponseCode(300, "Internal Server Error");
	  public static final ResponseCode OVERL_REQUEST_LIMIT			= new ResponseCode(301, "Over request limit reached");
	  public static final ResponseCode RESPONSE_TOO_LARGE		   = new ResponseCode(320, "Response Entity Too Large");
	  
	  public static final ResponseCode THROWABLE					= new ResponseCode(550, "Throwable"); 		
	  public static final ResponseCode ERROR						= new ResponseCode(551, "ERROR"); 	

	  public static final ResponseCode EXCEPTION					= new ResponseCode(552, "Exception");		
	  public static final ResponseCode EXCEPTION_RUNTIME			= new ResponseCode(560, "RuntimeException");
	 
	  public static final ResponseCode EXCEPTION_CLASSCASE			= new ResponseCode(561, "ClassCasetException");
	  public static final ResponseCode EXCEPTION_ARTHMETIC			= new ResponseCode(562, "ArthmeticException");
	  public static final ResponseCode EXCEPTION_NEGATIVEARRAYSIZE	= new ResponseCode(563, "NegativeArraySizeException");
	  public static final ResponseCode EXCEPTION_NULLPOINT			= new ResponseCode(564, "NullPointException");
	  public static final ResponseCode EXCEPTION_ARRARYSTORE		= new ResponseCode(565, "ArrayStoreException");
	  public static final ResponseCode EXCEPTION_INDEXOUTOFBOUND	= new ResponseCode(566, "IndexOutOfBoundException");
	  public static final ResponseCode EXCEPTION_SECURITY			= new ResponseCode(569, "SecurityException");
	  
	  public static final ResponseCode EXCEPTION_IO					= new ResponseCode(570, "IOException");
	  
	  public static final ResponseCode EXCEPTION_EOF				= new ResponseCode(571, "EOFException");
	  public static final ResponseCode EXCEPTION_FILENOTFOUND		= new ResponseCode(572, "FileNotFoundException");
	  public static final ResponseCode EXCEPTION_INTERRUPTEDIO		= new ResponseCode(573, "InterruptedIOException");
	  public static final ResponseCode EXCEPTION_CLONENOTSUPPORTED	= new ResponseCode(580, "CloneNotSupportedException");
	  public static final ResponseCode EXCEPTION_ILLEGALACCESS      = new ResponseCode(581, "IllegalAccessException");
	  public static final ResponseCode EXCEPTION_INSTANTIATION      = new ResponseCode(582, "InstantiationException");
	  
	  public static final ResponseCode EXCEPTION_INTERRUPT			= new ResponseCode(583, "InterruptedException");
	  
	  public static final ResponseCode EXCEPTION_NOSUCHMETHOD		= new ResponseCode(584, "NoSuchMethodException");	
	  public static final ResponseCode EXCEPTION_CLOSENOTFOUND		= new ResponseCode(585, "CloseNotFoundException");	
	  
	  public static final ResponseCode EXCEPTION_CONCURRENTMODIFICATION	= new ResponseCode(590, "ConcurrentModificationException");
	  public static final ResponseCode EXCEPTION_OUTOFMEMORY		= new ResponseCode(591, "OutOfMemoryException");
	  public static final ResponseCode EXCEPTION_NUMBERFORMAT		= new ResponseCode(592, "NumberFormatException");
	  public static final ResponseCode EXCEPTION_UNSUPPORTEDOPERATION		= new ResponseCode(593, "UnsupportedOperationException");
	  
	  
	  /**
	   * The map sits in a nested holder class because the constructor needs it while the static
	   * constants above are still being built. A plain static field declared after those constants
	   * would still be null at that point, while the holder is initialized on first use.
	   */
	  private static class MapHolder {
	    static ConcurrentHashMap<Integer, ResponseCode> map = new ConcurrentHashMap<Integer, ResponseCode>();
	  }
	
	  /**
	   * The reason phrase associated with the code
	   */
	  private final String reasonPhrase;

	  /**
	   *  the code of the status
	   */
	  private final int code;

	  /**
	   * Creates a new instance with the specified {@code code} and reason
	   * phrase, and registers it if no instance with that code exists yet.
	   */
	  public ResponseCode(int code, String reasonPhrase) {
	    // Codes must be zero or more; this also keeps the subtraction in compareTo from
	    // overflowing.
	    if (code < 0) {
	      throw new IllegalArgumentException("code: " + code + " (expected: 0+)");
	    }
	    if (reasonPhrase == null) {
	      throw new NullPointerException("reasonPhrase");
	    }

	    this.code = code;
	    this.reasonPhrase = reasonPhrase;
	    // putIfAbsent keeps the first instance seen for a code. A later instance with the same
	    // code is still returned to its caller and equals the registered one, but it is not
	    // stored.
	    MapHolder.map.putIfAbsent(this.code, this);
	  }

	  /**
	   * Returns the {@code code} of this status code.
	   */
	  public int code() {
	    return code;
	  }

	  /**
	   * Same value as code(); it is an instance method and does not clash with the static
	   * valueOf(int) lookup.
	   */
	  public int valueOf() {
	    return code;
	  }
	  
	  /**
	   * Returns the reason phrase of this status code.
	   */
	  public String reason() {
	    return reasonPhrase;
	  }

	  @Override
	  public int hashCode() {
	    // The hash is the code itself, which stays consistent with equals, since equals also
	    // compares only codes.
	    return code();
	  }

	  /**
	   * Equality of {@link ResponseCode} only depends on {@link #code()}. The
	   * reason phrase is not considered for equality.
	   */
	  @Override
	  public boolean equals(Object o) {
	    if (!(o instanceof ResponseCode)) {
	      return false;
	    }

	    // For example, two separately built instances with code 999 and different phrases are
	    // equal.
	    if (code() == ((ResponseCode) o).code()) {
	      return true;
	    }
	    return false;
	  }

	  public int compareTo(ResponseCode o) {
	    // Both codes are non-negative, so the difference fits in an int. For example, TIMEOUT
	    // compared with OK gives 10 - 0 = 10, a positive result.
	    return code() - o.code();
	  }

	  @Override
	  public String toString() {
	    // This produces text such as "10 Timeout". The capacity is only a size hint, and the
	    // builder grows if the code has more digits.
	    StringBuilder buf = new StringBuilder(reasonPhrase.length() + 5);
	    buf.append(code);
	    buf.append(' ');
	    buf.append(reasonPhrase);
	    return buf.toString();
	  }

	  /**
	   * Returns the {@link ResponseCode} represented by the specified code.
	   * If the specified code is already registered, the registered instance
	   * will be returned.  Otherwise, a new instance will be returned.
	   */
	  public static ResponseCode valueOf(int code) {
	    // A registered code returns its canonical instance, so identity comparison works for the
	    // constants.
	    ResponseCode r = MapHolder.map.get(code);
	    if (r != null) {
	      return r;
	    }

	    String reasonPhrase = "Unkonw Status";
	    // For an unregistered code such as 999, the phrase gets " (999)" appended. The constructor
	    // registers the new instance, so later lookups of 999 return that same object. A negative
	    // code makes the constructor throw IllegalArgumentException.
	    return new ResponseCode(code, reasonPhrase + " (" + code + ')');
	  }

	}
