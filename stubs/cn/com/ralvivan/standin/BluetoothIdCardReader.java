/*
 * Stand-in for the Bluetooth ID-card reader, which can't be had: the paired device whose RFCOMM
 * serial port the phone opens, reached through the two streams of that socket. It answers the
 * packets that the Bluetooth mediator (DeviceDataHandler, BluetoothHandlerThread, IdCardReadTask)
 * writes, as UsbIdCardReader answers them over USB: each write is one packet, a 2-byte
 * little-endian length (counting itself) and the command (bytes past that length are not read);
 * card commands go to the card (IdCardTag), the session id and card request are answered with the
 * reader's status, reports get no answer. An answer (the same length, then the reply) waits in the
 * phone's input stream until it is read; as on a socket, an interrupt doesn't end a read that waits
 * for it. Closing either stream closes both.
 */
package cn.com.ralvivan.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothIdCardReader {

    private final IdCardTag card;
    private byte[] unread = new byte[0];
    private boolean closed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            synchronized (BluetoothIdCardReader.this) {
                while (unread.length == 0 && !closed) {
                    try {
                        BluetoothIdCardReader.this.wait();
                    } catch (InterruptedException e) {
                        // the read goes on waiting
                    }
                }
                if (unread.length == 0) {
                    return -1;
                }
                int count = Math.min(length, unread.length);
                System.arraycopy(unread, 0, buffer, offset, count);
                unread = Arrays.copyOfRange(unread, count, unread.length);
                return count;
            }
        }

        @Override
        public int available() {
            synchronized (BluetoothIdCardReader.this) {
                return unread.length;
            }
        }

        @Override
        public void close() {
            closeStreams();
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] packet, int offset, int length) throws IOException {
            synchronized (BluetoothIdCardReader.this) {
                if (closed) {
                    throw new IOException("closed");
                }
                byte[] answer = UsbIdCardReader.answer(card, Arrays.copyOfRange(packet, offset, offset + length));
                if (answer != null) {
                    unread = Arrays.copyOf(unread, unread.length + answer.length);
                    System.arraycopy(answer, 0, unread, unread.length - answer.length, answer.length);
                    BluetoothIdCardReader.this.notifyAll();
                }
            }
        }

        @Override
        public void close() {
            closeStreams();
        }
    };

    /** A reader with the given card on it. */
    public BluetoothIdCardReader(IdCardTag card) {
        this.card = card;
    }

    /** What the phone reads from the socket. */
    public InputStream input() {
        return input;
    }

    /** What the phone writes to the socket. */
    public OutputStream output() {
        return output;
    }

    private synchronized void closeStreams() {
        closed = true;
        notifyAll();
    }
}
