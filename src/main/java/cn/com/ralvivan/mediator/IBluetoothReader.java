package cn.com.ralvivan.mediator;

/**
 * Bluetooth reader contract; call registerBlueCard before reading and unRegisterBlueCard when
 * done.
 */
public interface IBluetoothReader {

    /**
     * To request startup type card reader module<br>
     * 为了使刷卡模块处于启动状态，需要进行注册
     */

    boolean registerBlueCard(String address);

    /**
     * <p>To cancel startup type card reader module</p>
     * <br/>退出启动刷卡模块</br>
     */
    boolean unRegisterBlueCard();

    /**
     * The main interface to request the reading of the bank card<br>
     * 读取银行卡的主要接口
     */
    void readCard();

    /**
     * @return Card information
     */
    String readCard_Sync();


    /**
     * Only reports the current state; nothing here reconnects.
     */
    boolean isConnected();

    /**
     * @return <p><br></br>获取卡片信息 </p>
     */
    String getCardInfo();

    /**
     * To set server address<br>
     * 设置服务器地址
     *
     * @param address
     */
    void setServerAddress(final String address);


    /**
     * To set port number on server<br>
     * 设置服务器端口号
     *
     * @param port
     */
    void setServerPort(final int port);

    /**
     * To get the address of server
     * 获取服务器地址
     *
     * @return
     */
    String getServerAddress();

    /**
     * To set encryption key<br>
     * 设置加密的密钥
     *
     * @param key
     */
    void setKey(final String key);

    /**
     * To get server port number<br>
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
