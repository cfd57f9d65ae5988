package cn.com.ralvivan.mediator;

import android.content.Intent;

/**
 *  <p>读取卡信息数据接口</p>
 */

public interface INFCardReader {

	/**
	 *  <p>*** To enable system functions for detecting nfc cards</p>
     * <p/>
     *   <p><br></br>启动系统检测NFC卡功能</p>
     */
	boolean EnableSystemNFCMessage();

	/**
	 *  <p>*** To disable system functions for detecting nfc cards</p>
     * <p/>
     *   <p><br></br>关闭系统检测NFC卡功能</p>
     */
	void DisableSystemNFCMessage();

	/**
	 *  <p>*** To judge whether the Intent carries NFC data
     * *</p>
     *
     * @param intent
     * @return
     */
	boolean isNFC(final Intent intent);

	/**
	 *  <p>*** The main interface to request the reading of the bank card
     * <p/>
     *   <p><br></br>读取银行卡的主要接口</p>
     * </p>
     *
     * @param intent
     */
	void readCardWithIntent(final Intent intent);

	/**
	 *  <p>*** Synchronous read card interface</p>
     *
     * @param intent
     * @return
     */

	String readCardWithIntent_Sync(final Intent intent);


	/**
	 *  <p>To set encryption key<br></br>设置密钥</p>
     *
     * @param key
     */
	void setKey(final String key);

	/**
	 *  <p>*** To get the card information</p>
     *
     * @return
     */
	String getCardInfo();


	/**
	 * To set server address<br>
	 * <br></br>设置服务器地址</br>
	 */
	void setServerAddress(final String address);

	/**
	 * To set port number on server<br>
	 * 设置服务器的端口号</br>
	 */
	void setServerPort(final int port);

	/**
	 * To get the address of server
	 * 获取服务器地址
	 * @return
	 */
	String getServerAddress();

	/**
	 * To get server port number
	 * 获取服务器的端口号
	 *
	 * @return
	 */
	int getServerPort();

	/**
	 * To get application path
	 *
	 * @return
	 */
	String getApplicationPath();

}
