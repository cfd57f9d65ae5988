/*
 * Each test starts from a new reader registered to a MAC-form address, then checks reading the
 * card, running write scripts with an IMSI and phone number, the error strings of a failing write,
 * and what fails after the card is powered off.
 */
package sunrise.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.icardreader.model.IDReadCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SIM scripts that the remote card writing rests on, run on the stand-in reader's blank SIM. */
@RunWith(RobolectricTestRunner.class)
public class SRBluetoothCardReaderTest {
    private static final String ICCID = "89860012345678901234";
    /**
     * Each "!" step has four comma fields: the APDU, S, an empty field and the expected reply,
     * where 9FXX lets these selects pass on a card answering 9F16.
     */
    private static final String SELECTS = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX";
    /** The server's write script: select the SMS parameters, write the SMS centre 13800100500. */
    private static final String SCRIPT = SELECTS + "!A0A40000026F42,S,,9FXX!A0DC010428"
            + "FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF0891683108100005F0FFFFFFFFFFFF,S,,9000";
    private SRBluetoothCardReader reader;

    @Before
    public void open() {
        reader = new SRBluetoothCardReader(null, RuntimeEnvironment.getApplication());
        assertTrue(reader.registerBlueCard("00:11:22:33:44:55"));
    }

    @Test
    public void readCardInfoTellsABlankCardFromAWrittenOne() {
        IDReadCardInfo blank = reader.readCardInfo();
        assertEquals(IDReadCardInfo.RES_CARD_SUCCESS, blank.retCode);
        assertEquals(ICCID, blank.ICCID);
        // CARDTYPE "0" marks the blank card; once a write returns "0", the same card reads as "1",
        // though queryImsi still gives "-1".
        assertEquals("0", blank.CARDTYPE);

        assertEquals("0", reader.writeScaleCard(SELECTS, ICCID, "460001234567890", ""));
        assertEquals("1", reader.readCardInfo().CARDTYPE);
        assertEquals("-1", reader.queryImsi());
    }

    @Test
    public void writeScaleCardWritesTheImsiAndTheNumberAndReadsThemBack() {
        // Writing with a phone number stores it for queryPhoneNumber.
        assertEquals("0", reader.writeScaleCard(SCRIPT, ICCID, "460001234567890", "13800138000"));
        assertEquals("13800138000", reader.queryPhoneNumber());
    }

    @Test
    public void writeScaleCardStopsAtTheFirstStepThatFails() {
        // A failure reads ICCID||code||message: the card's status word, -1 for a malformed script,
        // -2 for an ICCID that is not the card's, -3 for this 10-digit number.
        assertEquals(ICCID + "||9F16||执行脚本指令[A0A40000027F10]错误出错",
                reader.writeScaleCard("!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9000", ICCID, "460001234567890", ""));
        assertEquals(ICCID + "||-1||写卡脚本格式解析返回字符错误！",
                reader.writeScaleCard("!A0A40000023F00,S,9FXX", ICCID, "460001234567890", ""));
        assertEquals(ICCID + "||-1||写卡脚本格式解析脚本命令错误！",
                reader.writeScaleCard("!A0A40000023F00,,9FXX", ICCID, "460001234567890", ""));
        assertEquals("89860000000000000000||-2||白卡已更换,请重新读卡",
                reader.writeScaleCard(SELECTS, "89860000000000000000", "460001234567890", ""));
        assertEquals(ICCID + "||-3||手机号码错误",
                reader.writeScaleCard(SCRIPT, ICCID, "460001234567890", "1380013800"));
    }

    @Test
    public void aClosedLinkReachesNoCard() {
        // Once powered off, the link is down: no power-on, "-1" for the number and a failed read.
        reader.cardPowerOff();
        assertFalse(reader.connectStatus());
        assertFalse(reader.cardPowerOn());
        assertEquals("-1", reader.queryPhoneNumber());
        assertEquals(IDReadCardInfo.RES_CARD_FAILED, reader.readCardInfo().retCode);
        // A name that isn't a Bluetooth address can't be registered.
        assertFalse(new SRBluetoothCardReader(null, RuntimeEnvironment.getApplication()).registerBlueCard("SR-Reader"));
    }
}
