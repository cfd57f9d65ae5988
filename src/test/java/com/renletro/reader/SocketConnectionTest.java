/*
 * Checks the frame that SocketConnection.writePacket puts around a CardPacket and that receive
 * takes off a stream, plus CardPacket's own parsing, using in-memory streams in place of a socket.
 * The second test checks that no log message written during receive contains the packet's bytes as
 * hex.
 */
package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renletro.packet.CardPacket;
import com.renletro.util.ByteUtil2;
import com.renletro.util.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The packet framing that CardPacket and the decode-server socket share. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    @Test
    public void packetsRoundTripThroughTheSocketFrames() throws IOException {
        // 300 bytes, more than one length byte can count, with values wrapping past 255.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        CardPacket first = new CardPacket().withCommand((byte) 0xA4).setData(data);
        CardPacket second = new CardPacket().withCommand((byte) 0xF2).setData(new byte[]{1, 2, 3});
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SocketConnection.writePacket(null, first, new DataOutputStream(wire));
        // firstFrame marks where the second frame starts, which is used to find the first frame's
        // end byte.
        int firstFrame = wire.size();
        SocketConnection.writePacket(null, second, new DataOutputStream(wire));
        byte[] frames = wire.toByteArray();

        // Start byte, length field (counting itself and the data, low byte first), end byte.
        assertEquals((byte) 0xA0, frames[0]);
        // The length excludes only the start and end bytes, hence the frame size minus 2.
        assertEquals(firstFrame - 2, PacketUtil.readLength(false, 1, 2, frames));
        assertEquals((byte) 0xB0, frames[firstFrame - 1]);

        // One receive reads exactly one frame, so two packets on a stream come back in turn.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frames));
        // receive fills and returns the CardPacket it is passed; all 300 data bytes must come back
        // in order.
        CardPacket got = SocketConnection.receive(new CardPacket(), in, null);
        assertEquals((byte) 0xA4, got.getCommand());
        assertEquals(0, got.getStatus());
        assertArrayEquals(data, got.getData());
        got = SocketConnection.receive(new CardPacket(), in, null);
        assertArrayEquals(second.toBytes(), got.getBytes());

        // The reader side parses the same wire image, and refuses one cut short.
        CardPacket parsed = new CardPacket();
        parsed.parse(first.toBytes());
        assertArrayEquals(data, parsed.getData());
        try {
            // Only the first 100 of the packet's bytes: parse must throw IOException rather than
            // return short data.
            new CardPacket().parse(Arrays.copyOf(first.toBytes(), 100));
            fail("a cut packet parsed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aReceivedPacketsDecryptedBytesStayOutOfTheLog() throws IOException {
        CardPacket card = new CardPacket().withCommand((byte) 0xA5).setData("110101199001011234".getBytes());
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SocketConnection.writePacket(null, card, new DataOutputStream(wire));
        // Clearing the log leaves only what receive writes to be checked.
        ShadowLog.clear();

        SocketConnection.receive(new CardPacket(), new DataInputStream(new ByteArrayInputStream(wire.toByteArray())), null);
        // The packet's bytes rendered by ByteUtil2.toHex; no log message may contain that text.
        String plain = ByteUtil2.toHex(card.toBytes(), 1, 0, card.toBytes().length);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(plain));
        }
    }
}
