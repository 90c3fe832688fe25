/*
 * Callback contract: implementations receive each Response through onResponse.
 */
package com.syrovia.nrpc.client;

public interface ResponseListener {
	public void onResponse(Response r);
}
