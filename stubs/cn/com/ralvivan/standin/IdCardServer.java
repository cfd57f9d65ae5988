/*
 * Stand-in for the ID-card reader vendor's decode server (its SAM side), which can't be had. It
 * serves the protocol that the reader library speaks over TCP, on this machine:
 *   each frame is 4 type bytes, a 4-byte little-endian length and the body;
 *   the phone sends its RSA public key (type 00 20); the server answers (01 20) with a 9-byte
 *   session id and a 32-byte AES session key encrypted with that key; every later body is
 *   AES/ECB/PKCS5 under the session key;
 *   on the phone's details (02 20) it sends its SAM id (05 10) and asks for the card (03 20, 01);
 *   on the card's answers (00 10) it proves the card with INTERNAL AUTHENTICATE, then GET CHALLENGE
 *   and EXTERNAL AUTHENTICATE (02 10), each APDU and each card reply (01 10) carried in 65-byte
 *   blocks (a 00 byte and 64 bytes of a stream that starts with its 2-byte little-endian length);
 *   it takes the card's four files (02/04/06/08 30, answered 03/05/07/09 30) and, on the read
 *   request (10 30), sends the decoded record (11 30): AA AA AA 96 69, length, 00 00 90, text and
 *   photo lengths, the 256-byte text, the 1024-byte photo and a check byte.
 * A card that fails INTERNAL AUTHENTICATE gets a SAM refusal (03 20, 00).
 */
package cn.com.ralvivan.standin;

import com.renletro.reader.standin.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IdCardServer extends LoopbackServer {

    /**
     * The same fixed SAM id is sent to every phone, where the vendor's server reports the id of
     * its own SAM.
     */
    static final String SAM_ID = "05.01-20240101-0000000001";
    private static final byte[] READ_INFO = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};

    /** Serves on this machine's port args[0] (9000 when none is given) in the background. */
    public static void main(String[] args) throws IOException {
        int port = new IdCardServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("IdCardServer on 127.0.0.1:" + port);
    }

    @Override
    protected void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] key = new byte[32];
            byte[][] files = new byte[4][];
            byte[] proof = null;
            SecureRandom random = new SecureRandom();
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(body);
                int type = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                if (type == 0x0020) {
                    byte[] session = new byte[41];
                    random.nextBytes(session);
                    key = Arrays.copyOfRange(session, 9, 41);
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(body)));
                    out.write(frame(0x0120, rsa.doFinal(session)));
                    continue;
                }
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, body);
                byte[] reply;
                if (type == 0x0220) {
                    out.write(concat(frame(0x0510, aes(Cipher.ENCRYPT_MODE, key, SAM_ID.getBytes(StandardCharsets.US_ASCII))),
                            frame(0x0320, aes(Cipher.ENCRYPT_MODE, key, new byte[]{1}))));
                    continue;
                } else if (type == 0x0010) {
                    proof = new byte[8];
                    random.nextBytes(proof);
                    reply = frame(0x0210, aes(Cipher.ENCRYPT_MODE, key, blocks(apdu(0x88, proof))));
                } else if (type == 0x0110 && proof != null) {
                    byte[] answer = unblock(plain);
                    boolean proven = Arrays.equals(Arrays.copyOf(answer, 8), IdCardTag.prove(proof));
                    proof = null;
                    reply = proven ? frame(0x0210, aes(Cipher.ENCRYPT_MODE, key, blocks(apdu(0x84, new byte[0]))))
                            : frame(0x0320, aes(Cipher.ENCRYPT_MODE, key, new byte[]{0}));
                } else if (type == 0x0110) {
                    byte[] challenge = Arrays.copyOf(unblock(plain), 8);
                    reply = frame(0x0210, aes(Cipher.ENCRYPT_MODE, key, blocks(apdu(0x82, IdCardTag.prove(challenge)))));
                } else if (type >= 0x0230 && type <= 0x0830 && (type & 0x0100) == 0) {
                    files[(type >> 9) - 1] = plain;
                    reply = frame(type + 0x0100, aes(Cipher.ENCRYPT_MODE, key, new byte[]{0}));
                } else if (type == 0x1030 && Arrays.equals(Arrays.copyOfRange(plain, 1, 11), READ_INFO)) {
                    // Nothing is decoded here: the text and photo are the bodies of the 04 30 and
                    // 06 30 frames as the phone sent them, once the session encryption is removed.
                    reply = frame(0x1130, aes(Cipher.ENCRYPT_MODE, key, blocks(record(files[1], files[2]))));
                } else {
                    return;
                }
                out.write(reply);
            }
        } catch (IOException end) {
            // the phone closed the connection
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The decoded card: SAM header, status 00 00 90, the text and photo lengths, both, a check byte. */
    static byte[] record(byte[] text, byte[] photo) {
        byte[] content = concat(new byte[]{0, 0, (byte) 0x90, (byte) (text.length >> 8), (byte) text.length,
                (byte) (photo.length >> 8), (byte) photo.length}, concat(text, photo));
        byte[] record = concat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
                (byte) ((content.length + 1) >> 8), (byte) (content.length + 1)}, content);
        byte check = 0;
        for (int i = 5; i < record.length; i++) {
            check ^= record[i];
        }
        return concat(record, new byte[]{check});
    }

    private static byte[] apdu(int ins, byte[] data) {
        return concat(new byte[]{0x00, (byte) ins, 0x00, 0x00, (byte) (data.length == 0 ? 8 : data.length)}, data);
    }

    /** The data as a stream: its 2-byte little-endian length (counting itself), then the data. */
    static byte[] stream(byte[] data) {
        return concat(new byte[]{(byte) (data.length + 2), (byte) ((data.length + 2) >> 8)}, data);
    }

    /** The stream of the data in 65-byte blocks, each led by 00. */
    static byte[] blocks(byte[] data) {
        byte[] stream = stream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < stream.length; at += 64) {
            out.write(0);
            out.write(Arrays.copyOf(Arrays.copyOfRange(stream, at, Math.min(stream.length, at + 64)), 64), 0, 64);
        }
        return out.toByteArray();
    }

    /** The data carried in 65-byte blocks, the last of which may be short. */
    static byte[] unblock(byte[] blocks) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < blocks.length; i++) {
            if (i % 65 != 0) {
                stream.write(blocks[i]);
            }
        }
        byte[] bytes = stream.toByteArray();
        int length = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
        return Arrays.copyOfRange(bytes, 2, Math.min(bytes.length, length));
    }

    private static byte[] frame(int type, byte[] body) {
        return concat(concat(new byte[]{0x02, 0x00, (byte) (type >> 8), (byte) type},
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array()), body);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
