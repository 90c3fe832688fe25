/*
 * Declares an empty public client class with no fields or methods.
 */
package com.syrovia.nrpc.client;

public class AbstractClient {

}
