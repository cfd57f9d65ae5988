package torrator.ccid;

/**
 * Status codes returned by the reader functions.
 */
public class Error {
	/**
	 * Reader methods return these codes instead of throwing, and any value other than
	 * READER_SUCCESSFUL means the call failed.
	 */
	public static final int READER_SUCCESSFUL = 0; 		// Success status
	public static final int READER_TRANSMIT_ERROR = 1; 	// An error that caused by data transmitting
	public static final int READER_CMD_FAIL = 2; 		// An error that returned by reader hardware
	public static final int READER_CMD_BUSY = 3;
	public static final int READER_NOT_SUPPORT = 4;
	public static final int READER_NO_CARD = 5;			// Card absent
	public static final int READER_MEM_ERROR = 6;
	public static final int READER_TIMEOUT = 7;
	public static final int READER_INVALID_PARAMETER = 8;
	public static final int READER_NOT_INITIALED = 9;
	/**
	 * This value leaves a gap after 9, so callers should compare against the constants rather than
	 * a range.
	 */
	public static final int READER_PBOC_FAIL = 16;
}
