/*
 * Stand-in for the USB ID-card reader on the phone's OTG port (vendor 096E, product 0603), which
 * can't be had. It is the device that UsbManager lists, with what BaseUsbCardReader opens
 * (interface 0: endpoint 0 bulk IN for its answers, endpoint 1 bulk OUT for the phone's packets)
 * and a serial number, and it answers the packets that NfcDevice sends by bulk transfer:
 *   a packet is 64 bytes: a 2-byte little-endian length (counting itself), the command, zeros;
 *   a card command (the poll 05 00 00, ATTRIB, SELECT FILE, READ BINARY, GET CHALLENGE and both
 *   authentications) goes to the card (IdCardTag), and the card's reply comes back behind the
 *   same kind of length, in as many 64-byte packets as it needs;
 *   a reader frame (AA AA AA 96 69, length, 3 command bytes) with command 02 00 FF (the session
 *   id) or 03 00 FF (the card request) is answered with the reader's status AA AA AA 96 69 00 04
 *   00 00 90 94; the other reader frames (00 00 41 after a failure, the 00 00 90 success report
 *   with the decoded record, a SAM refusal) are reports, taken without an answer.
 * A new packet drops what is left of the last answer. BluetoothIdCardReader answers the same
 * packets over RFCOMM.
 */
package cn.com.ralvivan.standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Arrays;

public class UsbIdCardReader {

    static final String SERIAL = "RV-OTG-000001";
    private static final byte[] READER_FRAME = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte[] STATUS = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04,
            0x00, 0x00, (byte) 0x90, (byte) 0x94};

    private final IdCardTag card;
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();

    /** A reader with the given card on it. */
    public UsbIdCardReader(IdCardTag card) {
        this.card = card;
    }

    /** The device as UsbManager lists it. */
    public UsbDevice device() {
        UsbInterface reader = new UsbInterface(0, 0, "ID card reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        reader.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{reader});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x096E, 0x0603, 0, 0, 0, "Ralvivan", "ID card reader",
                "1.00", new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Any package gets the serial in this stub, whereas Android from API 29
                        // gives it only to an app granted access to the device.
                        return SERIAL;
                    }
                });
    }

    /** The serial number that a connection to the device reads. */
    public String serial() {
        return SERIAL;
    }

    /** A bulk transfer: the phone's packet taken (OUT), or the next answer packet given (IN; -1 when none is due). */
    public synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            packets.clear();
            byte[] answer = answer(card, Arrays.copyOf(buffer, length));
            for (int at = 0; answer != null && at < answer.length; at += 64) {
                packets.add(Arrays.copyOf(Arrays.copyOfRange(answer, at, Math.min(answer.length, at + 64)), 64));
            }
            return length;
        }
        byte[] packet = packets.poll();
        if (packet == null) {
            // Answers -1 at once when no packet is queued, where Android's bulkTransfer waits up
            // to its timeout for the device before giving -1.
            return -1;
        }
        System.arraycopy(packet, 0, buffer, 0, Math.min(length, packet.length));
        return Math.min(length, packet.length);
    }

    /** The reader's answer to a packet (its length, then the reply), or null for a report. */
    static byte[] answer(IdCardTag card, byte[] packet) {
        int length = (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8);
        byte[] command = Arrays.copyOfRange(packet, 2, Math.max(2, Math.min(packet.length, length)));
        byte[] reply;
        if (!Arrays.equals(Arrays.copyOf(command, READER_FRAME.length), READER_FRAME)) {
            reply = card.answer(command);
        } else if (command.length > 9 && command[9] == (byte) 0xFF) {
            reply = STATUS;
        } else {
            return null;
        }
        return IdCardServer.stream(reply);
    }
}
