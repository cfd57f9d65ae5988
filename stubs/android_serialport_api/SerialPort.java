/*
 * Stand-in for the serial port library (android_serialport_api, which opens a tty through native
 * code); no tty can be opened here. A port is the stand-in device that was attached at its path
 * (attach): what the app writes goes to the device, and what the device answers is read back.
 * Opening a path with no device fails with an IOException, as on a terminal without that port.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {

    /** A device on a serial line: it gets the bytes the app writes and answers on the line. */
    public interface Device {
        void received(byte[] data, OutputStream line) throws IOException;
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    /** Puts a device on the serial port at path (the stand-in servers' main does this). */
    public static void attach(String path, Device device) {
        DEVICES.put(path, device);
    }

    private final Line fromDevice = new Line();
    private final OutputStream toDevice;

    /**
     * Here baudrate and flags are ignored and no permission check is made, whereas the library's
     * native open sets the tty to that rate and throws SecurityException for a device it can't
     * read or write.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        final Device attached = DEVICES.get(device.getPath());
        if (attached == null) {
            throw new IOException("no device at " + device);
        }
        toDevice = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                attached.received(Arrays.copyOfRange(b, off, off + len), fromDevice.writer);
            }
        };
    }

    public InputStream getInputStream() {
        return fromDevice;
    }

    public OutputStream getOutputStream() {
        return toDevice;
    }

    /**
     * close does nothing in this stub, while the library's native close shuts the tty's file
     * descriptor.
     */
    public void close() {
    }

    /** The device-to-app direction: bytes the device wrote, waiting to be read. */
    private static class Line extends InputStream {
        private byte[] buffer = new byte[0];

        final OutputStream writer = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (Line.this) {
                    byte[] more = Arrays.copyOf(buffer, buffer.length + len);
                    System.arraycopy(b, off, more, buffer.length, len);
                    buffer = more;
                }
            }
        };

        @Override
        public synchronized int available() {
            return buffer.length;
        }

        @Override
        public synchronized int read() {
            if (buffer.length == 0) {
                return -1;
            }
            int b = buffer[0] & 0xFF;
            buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
            return b;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int n = Math.min(len, buffer.length);
            System.arraycopy(buffer, 0, b, off, n);
            buffer = Arrays.copyOfRange(buffer, n, buffer.length);
            return n;
        }
    }
}
