package com.syrovia.nrpc.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class NRPCCodec {

	/**
	 * Encodes the characters into a buffer ready to read: remaining() is the encoded byte count.
	 */
	public static ByteBuffer encodeString(CharBuffer src, Charset charset) {
		return charset.encode(src);
	}
}
