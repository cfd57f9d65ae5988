/*
 * Implements ReaderInterface over a serial device file: open() creates the SerialPort once,
 * close() and release() drop it, and the channel sends and receives raw bytes on its streams. The
 * channel reports a closed port as failure rather than throwing, by catching the
 * NullPointerException that the missing port causes.
 */
package com.renletro.work.identityreclib;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import android_serialport_api.SerialPort;

/** An ID-card reader module on a serial port. */
public class SerialReader implements ReaderInterface {

    private final String path;
    private final int baudrate;
    private SerialPort port;

    private final DataTransChannel channel = new DataTransChannel() {
        @Override
        public boolean send(byte[] data) {
            SerialPort open = port;
            try {
                open.getOutputStream().write(data);
                open.getOutputStream().flush();
                return true;
            } catch (IOException | NullPointerException e) {
                return false;
            }
        }

        @Override
        public byte[] receive(int length, int timeoutMillis) {
            byte[] data = new byte[length];
            long until = SystemClock.uptimeMillis() + timeoutMillis;
            try {
                InputStream in = port.getInputStream();
                // Polls available() every 5 ms and never reads more than is still missing, so
                // bytes beyond length stay in the stream for the next call.
                for (int got = 0; got < length; ) {
                    if (in.available() > 0) {
                        got += in.read(data, got, Math.min(length - got, in.available()));
                    } else if (SystemClock.uptimeMillis() > until) {
                        // On timeout the bytes already read are dropped and null is returned.
                        return null;
                    } else {
                        Thread.sleep(5);
                    }
                }
                return data;
            } catch (IOException | NullPointerException e) {
                return null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    };

    public SerialReader(String path, int baudrate) {
        this.path = path;
        this.baudrate = baudrate;
    }

    @Override
    public DataTransChannel getDataTransChannel() {
        return channel;
    }

    @Override
    public void setActivityAndHandler(Activity activity, Handler handler) {
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public synchronized void close() {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    @Override
    public String getDevName() {
        return path;
    }

    @Override
    public synchronized boolean isOpen() {
        return port != null;
    }

    @Override
    public synchronized boolean open() {
        // Opening again keeps the port already open and answers true.
        if (port == null) {
            try {
                port = new SerialPort(new File(path), baudrate, 0);
            } catch (IOException | SecurityException e) {
                return false;
            }
        }
        return true;
    }
}
