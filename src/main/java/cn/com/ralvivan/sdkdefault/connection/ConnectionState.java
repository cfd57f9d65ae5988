package cn.com.ralvivan.sdkdefault.connection;

/**
 * State of a BaseUsbCardReader; CLOSE is also set by exchange after a failed transfer.
 */
public enum ConnectionState {
	OPEN, CLOSE;
}
