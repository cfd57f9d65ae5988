package sunrise;

import android.bluetooth.BluetoothAdapter;

import com.renletro.packet.CardPacket;
import com.renletro.reader.CardReader;
import com.renletro.reader.StateListener;
import com.renletro.reader.standin.SimCard;

/**
 * Stand-in for the SR card reader (a device: reached over Bluetooth at an address, or over USB
 * OTG) with a blank SIM card (com.renletro.reader.standin.SimCard) in its slot: ICCID
 * 89860012345678901234, an unwritten IMSI (all FF) and blank MSISDN and SMS-parameter records; it
 * takes the blank card's IMSI write (F4). APDUs reach it only while the link is open and the card
 * powered on. The reader has no ID card on it.
 */
public class SRReaderDevice implements CardReader {
    private static final int CLOSED = 0;
    private static final int CONNECTED = 3;

    private final SimCard card = new SimCard().put(0x2FE2, "89860012345678901234").gsm(null);
    private int state = CLOSED;
    private boolean powered;
    private StateListener stateListener;

    /** The USB reader: it is plugged in. */
    @Override
    public int open() {
        return changeState(CONNECTED);
    }

    /** The Bluetooth reader: it answers at any well-formed address. */
    @Override
    public int open(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address) ? changeState(CONNECTED) : -1;
    }

    /** Powers the card down and drops the link. */
    @Override
    public int close() {
        powered = false;
        return changeState(CLOSED);
    }

    private int changeState(int newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.stateChanged(state);
        }
        return 0;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public void setStateAdapter(StateListener stateAdapter) {
        stateListener = stateAdapter;
    }

    /** The card's ATR, once the link is open. */
    @Override
    public CardPacket cardPowerOn() {
        if (state != CONNECTED) {
            return null;
        }
        powered = true;
        card.powerOn();
        return new CardPacket().setData(card.atr());
    }

    @Override
    public CardPacket transmitAPDU(CardPacket packet) {
        if (!powered || packet == null) {
            return null;
        }
        return new CardPacket().setData(card.transceive(packet.getData()));
    }

    // The reader has no ID card on it: the ID-card exchange and other reader commands find none.
    @Override
    public CardPacket openId() {
        return null;
    }

    @Override
    public CardPacket authId(CardPacket packet) {
        return null;
    }

    @Override
    public CardPacket readInfo(CardPacket packet) {
        return null;
    }

    @Override
    public int closeId() {
        return -1;
    }

    @Override
    public CardPacket transCmd(CardPacket packet) {
        return null;
    }
}
