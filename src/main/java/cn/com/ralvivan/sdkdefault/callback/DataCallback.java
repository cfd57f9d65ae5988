package cn.com.ralvivan.sdkdefault.callback;

/**
 * Receives each assembled packet or the three-byte -1 disconnect marker from the receive thread.
 */
public interface DataCallback {

	/**
	 * 回调数据
	 * 
	 * @param data
	 *            数据
	 */
	void onData(byte[] data);
}
