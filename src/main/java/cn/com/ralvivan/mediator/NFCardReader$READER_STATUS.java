package cn.com.ralvivan.mediator;

/**
 * 启动状态
 **/
public enum NFCardReader$READER_STATUS {
    /**
     * Reader states; nothing shown here reads them.
     */
    READ_START, READ_SUCCESS, READ_FAILED;
}
