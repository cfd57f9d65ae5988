/*
 * Turns an answer-to-reset byte sequence into its TS and T0 bytes and up to three groups of
 * interface bytes, and keeps a copy of the bytes plus an uppercase hex string of them. setAtr
 * copies the input, then runs parseAtr and formatHex. parseAtr calls parseInterfaceBytes three
 * times and passes one shared index array, so each group starts where the previous one ended. The
 * getters return null until a parse has set valid, and again after reset.
 */
package torrator.ccid;

public class AtrParser {
	private byte[] atrBytes; 
	private String atrString; 
	
	private boolean valid = false;
	public byte ts, t0, ta1, tb1, tc1, td1, ta2, tb2, tc2, td2, ta3, tb3, tc3, td3, protocol, checksum;
	public int length;
	private Debug debug = new Debug();
	
	public AtrParser(){
		debug.setLevel(Debug.DBG_ERROR | Debug.DBG_WARN);
	}
	
	/**
	 * Bits 0x10, 0x20, 0x40 and 0x80 of td say whether TA, TB, TC and TD follow, and they are read
	 * in that order. For example, T0 = 0x90 at idx 2 gives TA at index 2, TD at index 3, and idx
	 * ends at 4.
	 */
	private void parseInterfaceBytes(byte td, byte[] ta, byte[] tb, byte[] tc, byte[] td2, int idx[]){
		// Absent bytes read as 0, so a missing TD stops the following groups from reading
		// anything.
		clearOutputs(ta, tb, tc, td2 );
		int offset = idx[0];
		
		if ((td & 0x10) > 0) {
			ta[0] = atrBytes[offset] ;
			offset++;
		}

		if ((td & 0x20) > 0) {
			tb[0] = atrBytes[offset] ;
			offset++;
		}

		if ((td & 0x40) > 0) {
			tc[0] = atrBytes[offset] ;
			offset++;
		}

		if ((td & 0x80) > 0) {
			td2[0] = atrBytes[offset] ;
			offset++;
		}

		idx[0] = offset;
	}
	
	private void clearOutputs(byte[] ta, byte[] tb, byte[] tc, byte[] td) {
		ta[0] = 0x00;
		tb[0] = 0x00;
		tc[0] = 0x00;
		td[0] = 0x00;
	}
	
	private String formatHex(byte[] atr, int len) {
		int value;
		String hex;
		String result = "";
		String aline = "";

		for (int i = 0; i < len; i++) {
			value = atr[i] & 0xFF;
			hex = Integer.toHexString(value);

			if (hex.length() == 1) { // add "0"
				hex = "0" + hex;
			}

			// Bytes are grouped by 16, but no separator is added, so the result is every byte as
			// two uppercase hex digits and a space, e.g. {0x3B, 0x0F} gives "3B 0F ".
			if ((i % 16 == 0) && (aline != "") ) {
				result += aline;
				aline = "";
			}
			aline += hex.toUpperCase() + " ";

		}

		if (aline != "") {
			result += aline;
		}

		return result;
	}
	
	private int parseAtr(){
		int iRet = Error.READER_SUCCESSFUL;
		
		if( atrBytes == null || length == 0 ){
			return Error.READER_INVALID_PARAMETER;
		}
		
		byte[] ta = new byte[1], tb = new byte[1], tc = new byte[1], td = new byte[1];

		int idx[] = new int[1];
		ts = atrBytes[0];
		t0 = atrBytes[1];
		idx[0] = 2;
		
		parseInterfaceBytes( t0, ta, tb, tc, td, idx );
		ta1 = ta[0];
		tb1 = tb[0];
		tc1 = tc[0];
		td1 = td[0];
		// The low bit of TD1 is taken as the protocol, which is 0 when TD1 is absent.
		protocol = (byte)( td1 & 0x01 );
		
		// These calls must stay in order, because each one needs the TD byte and the index left by
		// the previous group.
		parseInterfaceBytes( td1, ta, tb, tc, td, idx );
		ta2 = ta[0];
		tb2 = tb[0];
		tc2 = tc[0];
		td2 = td[0];

		parseInterfaceBytes( td2, ta, tb, tc, td, idx );
		ta3 = ta[0];
		tb3 = tb[0];
		tc3 = tc[0];
		td3 = td[0];

		checksum = 0;
		valid = true;
		
		return iRet;
	}
	
	public void setAtr(byte[] atr, int atr_len){
		// Null or zero-length input is ignored and the previous state is kept.
		if( atr != null && atr_len != 0 ){
			atrBytes = new byte[atr_len];
			length = atr_len;
			
			System.arraycopy(atr, 0, atrBytes, 0, atr_len);
			parseAtr();
			atrString = formatHex( atrBytes, atr_len );
		}
	}
	
	public byte[] getAtrBytes(){
		return !valid? null : atrBytes;
	}
	
	public String getAtrString(){
		return !valid? null : atrString;
	}
	
	/**
	 * The public byte fields keep their last parsed values; only the getters go back to returning
	 * null.
	 */
	public void reset(){
		valid = false;
		atrBytes = null;
		atrString = null;
	}
}
