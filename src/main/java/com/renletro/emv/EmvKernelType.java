/*
 * Six kernel kinds; copyValues returns a fresh, caller-owned array indexed by ordinal.
 */
package com.renletro.emv;

public enum  EmvKernelType {
	SIMPLE,
	PBOC,
	ECASH,
	QPBOC,
	QPBOC_ONLINE,
	EC_QUERY;

	public static EmvKernelType[] copyValues() {
		return values().clone();
	}
}
