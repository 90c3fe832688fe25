package com.syrovia.nrpc.client.dto;

/**
 * This class can be used for parameters-free remote function call.
 */
public class NullRequest {

	/**
	 * The class holds no state, so every instance is interchangeable.
	 */
	public NullRequest() {
	}
}
