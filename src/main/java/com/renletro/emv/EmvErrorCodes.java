/*
 * Holds integer error codes, each set a fixed offset below a base of -32768, so ERR_n equals
 * -32768 - n. For example, ERR_1 is -32769 and ERR_212 is -32980, so every code lies below
 * Short.MIN_VALUE and none fits in a short. The offsets are unique but not contiguous: 1 to 27,
 * 30, 31, 33 to 40, 53, 57, 59 and 200 to 212 are present, while others such as 28, 29 and 32 have
 * no constant.
 */
package com.renletro.emv;

public class EmvErrorCodes {
	/**
	 * This base is not final, so the ERR_ fields are set when the class initialises and are not
	 * compile-time constants; that means they cannot serve as switch case labels. The base must
	 * stay declared above them, because a forward reference to it by simple name in an initializer
	 * does not compile.
	 */
	private static int ERROR_BASE = -32768;

	public static final int ERR_1 = ERROR_BASE - 1;
	public static final int ERR_2 = ERROR_BASE - 2;
	public static final int ERR_3 = ERROR_BASE - 3;
	public static final int ERR_4 = ERROR_BASE - 4;
	public static final int ERR_5 = ERROR_BASE - 5;
	public static final int ERR_6 = ERROR_BASE - 6;
	public static final int ERR_7 = ERROR_BASE - 7;
	public static final int ERR_8 = ERROR_BASE - 8;
	public static final int ERR_9 = ERROR_BASE - 9;
	public static final int ERR_10 = ERROR_BASE - 10;
	public static final int ERR_11 = ERROR_BASE - 11;
	public static final int ERR_12 = ERROR_BASE - 12;
	public static final int ERR_13 = ERROR_BASE - 13;
	public static final int ERR_14 = ERROR_BASE - 14;
	public static final int ERR_15 = ERROR_BASE - 15;
	public static final int ERR_16 = ERROR_BASE - 16;
	public static final int ERR_17 = ERROR_BASE - 17;
	public static final int ERR_18 = ERROR_BASE - 18;
	public static final int ERR_19 = ERROR_BASE - 19;
	public static final int ERR_20 = ERROR_BASE - 20;
	public static final int ERR_21 = ERROR_BASE - 21;
	public static final int ERR_22 = ERROR_BASE - 22;
	public static final int ERR_24 = ERROR_BASE - 24;
	public static final int ERR_30 = ERROR_BASE - 30;
	public static final int ERR_35 = ERROR_BASE - 35;
	public static final int ERR_53 = ERROR_BASE - 53;
	public static final int ERR_57 = ERROR_BASE - 57;
	public static final int ERR_59 = ERROR_BASE - 59;
	public static final int ERR_23 = ERROR_BASE - 23;
	public static final int ERR_25 = ERROR_BASE - 25;
	public static final int ERR_26 = ERROR_BASE - 26;
	public static final int ERR_27 = ERROR_BASE - 27;
	public static final int ERR_31 = ERROR_BASE - 31;
	public static final int ERR_33 = ERROR_BASE - 33;
	public static final int ERR_34 = ERROR_BASE - 34;
	public static final int ERR_36 = ERROR_BASE - 36;
	public static final int ERR_37 = ERROR_BASE - 37;
	public static final int ERR_38 = ERROR_BASE - 38;
	public static final int ERR_39 = ERROR_BASE - 39;
	public static final int ERR_40 = ERROR_BASE - 40;
	public static final int ERR_200 = ERROR_BASE - 200;
	public static final int ERR_201 = ERROR_BASE - 201;
	public static final int ERR_202 = ERROR_BASE - 202;
	public static final int ERR_203 = ERROR_BASE - 203;
	public static final int ERR_204 = ERROR_BASE - 204;
	public static final int ERR_205 = ERROR_BASE - 205;
	public static final int ERR_206 = ERROR_BASE - 206;
	public static final int ERR_207 = ERROR_BASE - 207;
	public static final int ERR_208 = ERROR_BASE - 208;
	public static final int ERR_209 = ERROR_BASE - 209;
	public static final int ERR_210 = ERROR_BASE - 210;
	/**
	 * Chained from ERR_210 rather than from the base, but the value still equals ERROR_BASE - 211,
	 * that is -32979; ERR_212 likewise gives -32980.
	 */
	public static final int ERR_211 = ERR_210 - 1;
	public static final int ERR_212 = ERR_210 - 2;
}
