/*
 * Exchanges length-prefixed frames with a card reader over a pair of data streams handed to
 * create. send writes a frame and records its bytes in lastSent. receive reads the next frame, but
 * first checks lastSent: after one particular five-byte command it may return null instead of
 * blocking. Each frame is two head bytes, a two-byte length covering the whole frame, then the
 * rest. close shuts and clears both streams, and after that receive throws.
 */
package com.renletro.bluetooth;

import com.renletro.util.PacketUtil;
import com.renletro.util.ByteUtil2;
import com.renletro.packet.CardPacket;
import com.renletro.reader.SrLog;
import com.renletro.transport.ConnectionMode;
import com.renletro.transport.ReaderConnection;
import com.renletro.transport.SocketParams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ReaderSocket extends ReaderConnection {
    private String logTag = this.getClass().getName();
    /**
     * Bytes of the most recent send, null until the first one; receive compares them with the
     * delayed command.
     */
    private byte[] lastSent = null;
    private DataOutputStream output;
    private DataInputStream input;

    /**
     * Passes nulls to the superclass because this class does its I/O through the streams that
     * create assigns directly.
     */
    private ReaderSocket() {
        this(null, null, null);
    }

    protected ReaderSocket(Socket s, SocketParams sp, ConnectionMode mode) {
        super(s, sp, mode);
    }

    public static ReaderSocket create(DataInputStream i, DataOutputStream o) {
        ReaderSocket s = new ReaderSocket();
        s.input = i;
        s.output = o;
        return s;
    }

    public PayloadFrame receive() throws IOException {
        if(this.input == null) {
            throw new IOException("无法获取输入流");
        } else {
            byte[] delayedCommand = new byte[]{(byte)1, (byte)0, (byte)0, (byte)5, (byte)0};
            // bytesMatch compares only as many bytes as both arrays hold, up to five, so a shorter
            // lastSent such as {1,0} also counts as a match. A null lastSent never matches.
            if(bytesMatch(this.lastSent, delayedCommand, delayedCommand.length)) {
                // wait for the reply to this command; no data yet means no reply
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only printed; the available() check below still
                    // runs.
                    e.printStackTrace();
                }

                if(this.input == null || this.input.available() == 0) {
                    return null;
                }
            }

            byte[] head = new byte[2];
            this.input.readFully(head);
            byte[] lenBuf = new byte[2];
            this.input.readFully(lenBuf);
            // The decoded length counts the four header bytes too, so a value of 10 means six more
            // bytes are read.
            int len = PacketUtil.bytesToInt(true, 0, 2, lenBuf);
            // A length under 4 cannot even cover the header already read; exactly 4 gives an empty
            // remainder.
            if(len < head.length + lenBuf.length) {
                throw new IOException("数据格式不正确");
            }
            byte[] result = new byte[len];
            byte[] payload = new byte[len - 4];
            this.input.readFully(payload);
            // The head and length bytes are copied back in front of the rest, so the returned
            // frame is the complete frame as received.
            System.arraycopy(head, 0, result, 0, head.length);
            System.arraycopy(lenBuf, 0, result, head.length, lenBuf.length);
            System.arraycopy(payload, 0, result, head.length + lenBuf.length, payload.length);
            SrLog.logDebugWithTag(this.logTag, "receive from reader:" + ByteUtil2.bytesToString(result, 0, 0, result.length));
            return (new PayloadFrame()).setPayload(result);
        }
    }

    @Override
    public CardPacket readPacket() throws IOException {
        return this.receive();
    }

    public void send(PayloadFrame packet) throws IOException {
        SrLog.logDebugWithTag(this.logTag, "sent to reader:" + ByteUtil2.bytesToString(packet.toBytes(),  0,0, packet.toBytes().length));
        // toBytes on PayloadFrame returns its stored array, so lastSent refers to the same array
        // the packet holds.
        this.lastSent = packet.toBytes();
        this.output.write(this.lastSent, 0, this.lastSent.length);
        this.output.flush();
    }

    /**
     * Both null gives true, exactly one null gives false, and the same reference gives true.
     * Otherwise only the first min(b1.length, b2.length, len) bytes are compared, and arrays that
     * agree on that shared prefix match.
     */
    public static boolean bytesMatch(byte[] b1, byte[] b2, int len) {
        if(b1 == null && b2 == null) {
            return true;
        } else if(b1 != null && b2 != null) {
            if(b1 == b2) {
                return true;
            } else {
                for(int i = 0; i < b1.length && i < b2.length && i < len; ++i) {
                    if(b1[i] != b2[i]) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void close(boolean onlyCloseSocket) {
        if(onlyCloseSocket) {
            try {
                // Before the streams are closed, a one-byte packet holding -1 goes out through the
                // inherited writePacket; a write failure does not stop the close.
                CardPacket ex = new CardPacket();
                ex = ex.encodeByte((byte) -1);
                this.writePacket(ex);
            } catch (IOException ex) {
                // the streams are closed below either way
            } finally {
                try {
                    if(this.input != null) {
                        this.input.close();
                    }

                    if(this.output != null) {
                        this.output.close();
                    }
                } catch (IOException closeError) {
                    SrLog.logInfo("socke已关闭");
                }

                // With the streams cleared, a later receive throws an IOException instead of
                // reading.
                this.input = null;
                this.output = null;
            }
        } else {
            // This branch closes the streams without sending the one-byte packet first.
            try {
                if(this.input != null) {
                    this.input.close();
                }

                if(this.output != null) {
                    this.output.close();
                }
            } catch (IOException ioe) {
                SrLog.logInfo("socke已关闭");
            }

            this.input = null;
            this.output = null;
        }

    }
}
