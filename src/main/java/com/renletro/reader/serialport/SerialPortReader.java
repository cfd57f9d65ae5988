/*
 * Bridges a card-reader interface to a native library that talks to a card reader over a serial
 * port. open() opens the serial device and stores the SerialPort, which each card operation
 * (powering on, opening and reading an ID, authenticating, sending APDUs) passes to its native
 * counterpart, and the reply bytes come back wrapped in a CardPacket. State changes from open()
 * and close() go to the registered StateListener. open() must run before the card operations,
 * since until then mSerialPort is null and that null is what the native calls receive.
 */
package com.renletro.reader.serialport;

import android.content.Context;
import android.nfc.tech.NfcB;

import android_serialport_api.SerialPort;

import com.renletro.packet.CardPacket;
import com.renletro.util.ByteUtil2;
import com.renletro.reader.CardReader;
import com.renletro.reader.SrLog;
import com.renletro.reader.StateListener;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortReader implements CardReader {
    /**
     * Receives each state change made through setState; may be null, in which case changes are
     * only stored.
     */
    private StateListener stateAdapter;
    private int state;
    private InputStream mSerialInputStream;
    private OutputStream mSerialOutputStream;
    private SerialPort mSerialPort = null;

    static {
        // Loads the native code behind every native method here; a missing library fails class
        // initialization, before any instance exists.
        System.loadLibrary("serialPortReader");
    }

    /**
     * Records the new state and forwards it to the listener if one is set; open() passes 3 and
     * close() passes 0.
     */
    private void setState(int state) {
        this.state = state;
        if (stateAdapter != null)
            stateAdapter.stateChanged(state);
    }

    public native int getRegisterNo(Context context);

    /**
     * Delegates to the native getFailCode(), the failure code kept by the native layer.
     */
    public int getResultCode() {
        return getFailCode();
    }

    public native void setServer(byte[] host, int port);

    public native byte[] nfcSend(Context context,NfcB nfcB);

    public native int getFailCode();

    public CardPacket transCmd(int commandType, byte[] cmd) {
        return null;
    }

    @Override
    public CardPacket authId(CardPacket packet) {
        CardPacket cardPacket = null;

        try {
            cardPacket = new CardPacket();
            byte[] ret = authId(mSerialPort, packet.getData());
            if (ret != null) {
                if (ret.length >= 7) {
                    cardPacket.setData(ret);

                    // Logs the reply as hex under the same tag every method in this class uses.
                    SrLog.logErrorWithTag("SerialPortReader", ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardPacket = null;
        }

        return cardPacket;
    }

    public native byte[] authId(SerialPort serialPort, byte[] request);

    @Override
    public CardPacket cardPowerOn() {
        CardPacket cardPacket = null;

        try {
            cardPacket = new CardPacket();
            byte[] ret = cardPowerOn(mSerialPort);
            if (ret != null && ret[5] == (byte) 0x00 && ret.length >= 7) {
                cardPacket.setData(ret);

                SrLog.logErrorWithTag("SerialPortReader", ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
            } else {
                cardPacket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardPacket = null;
        }

        return cardPacket;
    }

    public native byte[] cardPowerOn(SerialPort serialPort);

    @Override
    public int open() {
        try {
            mSerialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
            mSerialInputStream = mSerialPort.getInputStream();
            mSerialOutputStream = mSerialPort.getOutputStream();

        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        setState(3);

        return 0;
    }

    public native byte[] cardPowerOff(SerialPort serialPort);

    @Override
    public CardPacket openId() {
        CardPacket cardPacket = null;
        try {
            cardPacket = new CardPacket();
            byte[] ret = openId(mSerialPort);
            if (ret != null) {
                if (ret.length >= 7) {
                    cardPacket.setData(ret);

                    SrLog.logErrorWithTag("SerialPortReader", ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardPacket = null;
        }

        return cardPacket;
    }

    public native byte[] openId(SerialPort serialPort);

    @Override
    public CardPacket readInfo(CardPacket packet) {
        CardPacket cardPacket = null;

        try {
            cardPacket = new CardPacket();
            byte[] ret = readInfo(mSerialPort, packet.getData());
            if (ret != null) {
                if (ret.length >= 7) {
                    cardPacket.setData(ret);

                    SrLog.logErrorWithTag("SerialPortReader", ByteUtil2.bytesToHex(ret, 0, 0, ret.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardPacket = null;
        }

        return cardPacket;
    }

    public native byte[] readInfo(SerialPort serialPort, byte[] request);

    public int resetId() {
        return 0;
    }

    @Override
    public int close() {
        // Closes the serial port opened by open() and resets the state.
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
            mSerialInputStream = null;
            mSerialOutputStream = null;
        }
        // Runs even when no port was open, so listeners see state 0 after every close call.
        setState(0);
        return 0;
    }

    @Override
    public int open(String device) {
        return 0;
    }

    @Override
    public CardPacket transCmd(CardPacket cardPacket) {
        return null;
    }

    @Override
    public CardPacket transmitAPDU(CardPacket packet) {
        CardPacket cardPacket = null;
        byte[] ret;
        try {
            ret = transmitAPDU(mSerialPort, packet.getData());
            cardPacket = new CardPacket();
            if (ret != null && ret.length >= 7)
                cardPacket.setData(ret);
            else
                cardPacket = null;
        } catch (Exception e) {
            e.printStackTrace();
            cardPacket = null;
        }

        return cardPacket;
    }

    public native byte[] transmitAPDU(SerialPort serialPort, byte[] apdu);

    @Override
    public void setStateAdapter(StateListener stateAdapter) {
        this.stateAdapter = stateAdapter;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public int closeId() {
        return 0;
    }
}
