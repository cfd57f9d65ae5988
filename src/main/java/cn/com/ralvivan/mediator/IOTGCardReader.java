package cn.com.ralvivan.mediator;

/**
 * <p>Read OTG Card API</p>
 */
public interface IOTGCardReader {

    /**
     * <p><br></br>To request startup OTG card reader module</p>
     *
     * @return
     */

    boolean registerOTGCard();


    /**
     * <p>The main interface to request the reading of the OTG Card</p>
     */
    void readCard();

    /**
     * @return Card information
     */
    String readCard_Sync();

    /**
     * <p><br></br>To get the card information <br/></p>
     *
     * @return String
     */
    String getCardInfo();

    /**
     * <p><br></br>
     * To set server address</p>
     *
     * @param address
     */
    void setServerAddress(final String address);

    /**
     * <p><br></br>
     * To set port number on server</p>
     *
     * @param port
     */
    void setServerPort(int port);


    /**
     * <p><br></br>To get the address of server<br/>
     * 获取服务器地址</p>
     *
     * @return
     */
    String getServerAddress();

    /**
     * <p><br></br>To get server port number<br/>
     * 获取服务器的端口号</p>
     *
     * @return int
     */
    int getServerPort();

    /**
     * <p><br></br>To set encryption key</p>
     *
     * @param key
     */
    void setKey(final String key);

    /**
     * <p>To get application path</p>
     *
     * @return String
     */
    String getApplicationPath();

}
