/*
 * Type codes carried in the one-byte type field of binary frames.
 */
package com.syrovia.nrpc.client;

public enum NRPCType {
	BYTE_ARRAY (11),
	JSON       (101),
	PROTOBUF   (102);
	
	private final int seq;
	NRPCType(int seq) {
		this.seq = seq;
	}
	
	public final int valueOf() {
		return seq;
	}
	
	/**
	 * 101 and 102 match directly, others by scan; unknown codes throw Error.
	 */
	public final static NRPCType valueOf(int seq)  {
		switch(seq) {
		case 101: return JSON;
		case 102: return PROTOBUF;
		default:
			for(NRPCType e : NRPCType.values()) {
				if(e.seq == seq) return e;
			}
			throw new Error("Undefined Enumeration Type:" + seq);
		}
	}
}
