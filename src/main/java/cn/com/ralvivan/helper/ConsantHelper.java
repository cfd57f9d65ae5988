/*
 * Holds shared constants: a version string, three string tags and eight integer codes.
 */
package cn.com.ralvivan.helper;

public final class ConsantHelper
{
    // version control
    public static final String VERSION = "1";

    // Device log
    public static final String DEVICE_LOG = "SENTER.DEVICE_LOG";
    // stage log
    public static final String STAGE_LOG = "SENTER.STAGE_LOG";
    // nfc card log
    public static final String CARD_LOG = "SENTER.NFC_CARD_LOG";


    /**
     * Each code is a base plus a small offset; codes that share a base, such as READ_CARD_SUCCESS
     * and READ_CARD_RESULT (offsets 3 and 4), still differ, and all eight values are distinct.
     */
    public static final int READ_PHOTO_SUCESS = 0x2625A00 + 0x4;
    // 读卡开始、读卡中、读卡结果
    public static final int READ_CARD_START = 0x989680 + 0x1;
    public static final int READ_CARD_PROGRESS = 0x1312D00 + 0x2;
    public static final int READ_CARD_SUCCESS = 0x1C9C380 + 0x3;
    public static final int READ_CARD_RESULT = 0x1C9C380 + 0x4;
    public static final int READ_CARD_FAILED = 0x55D4A80 + 0x9;
    public static final int READ_CARD_WARNING = 0x55D4A80 + 0x8;
    public static final int SERVER_CANNOT_CONNECT = 0x55D4A80 + 0x1;


}
