/*
 * Handles each frame that arrives from the reader link and drives one card read. Frames are sorted
 * by their header bytes. The first kind is the RSA key-exchange frame, which sets up the session
 * AES key. Next come relayed card commands, answered over the USB reader and forwarded through the
 * TCP client. Then come file reads that walk the card's files 0 to 3. Last is a large final packet
 * that is parsed into an IdentityCard. All session state (keys, flags, replies) lives on the
 * owning NfcDevice, so the key exchange must come before any branch that encrypts with
 * owner.aesKey. Results and errors go out as messages on NfcDevice.messageHandler.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.ConnectionState;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.helper.ConsantHelper;

import java.util.Arrays;

/**
 * Handles frames received from the reader: relays card commands between the
 * reader and the server connection and publishes the decoded identity card.
 */
final class ResponseHandler implements DataCallback {
    /**
     * The handler keeps no state of its own; every value it reads or writes across calls is a
     * field of this NfcDevice.
     */
    private NfcDevice owner;

    ResponseHandler(NfcDevice owner) {
        this.owner = owner;
    }

    /**
     * Called once per received frame. Each branch either posts a message and returns, or leaves
     * packet set so that the final block can check for a complete card record.
     */
    @Override
    public final void onData(byte[] data) {
        byte[] packet = null;
        // Progress advances for every frame, including the error frames rejected just below.
        owner.advanceProgress(true);

        // A frame of exactly three 0xFF bytes is reported as 10002 before any header parsing.
        if (data.length == 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF
                && data[2] == (byte) 0xFF) {

            SenterLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            NfcDevice.messageHandler.sendEmptyMessage(10002);
            return;
        }
        // For a success-header frame, everything after the 6-byte header is posted as photo data;
        // a 1030-byte frame yields 1024 bytes. Here packet stays null, so the final block is
        // skipped.
        if (FrameCodec.isSuccessHeader(data)) {
            byte[] photo = Arrays.copyOfRange(data, 0 + 6, data.length);
            Message msg = new Message();
            msg.what = ConsantHelper.READ_PHOTO_SUCESS;
            msg.obj = photo;
            NfcDevice.messageHandler.sendMessage(msg);
        } else if (data[1 + 1] == (byte) 0x01 && data[2 + 1] == (byte) 0x20) {
            packet = FrameCodec.decryptRsaFrame(data, owner.rsaUtils);
            if (packet == null) {
                NfcDevice.messageHandler.sendEmptyMessage(10003);
                return;
            }
            // The body becomes the AES key used by every later wrapEncrypted, encodeFrame and
            // encryptFrame call; the header becomes cardUid.
            owner.aesKey = FrameCodec.bodyOf(packet);
            owner.cardUid = FrameCodec.headerOf(packet);

            SenterLog.log("SENTER.DEVICE_LOG", "密钥:" + (owner.aesKey == null ? 0 : owner.aesKey.length));
            byte[] serverRound = owner.usbReader.exchange(FrameCodec.buildFrameB(owner.cardUid));

            // A failed exchange is detected by the reader's state turning CLOSE, not by a null
            // reply.
            if (owner.usbReader.state() == ConnectionState.CLOSE) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send server rand error");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }

            SenterLog.log("SENTER.DEVICE_LOG", "ServerRound:" + ByteUtils.toHex(owner.cardUid));
            SenterLog.log("SENTER.DEVICE_LOG", "getServerRound:" + ByteUtils.toHex(serverRound));
            owner.cardData = FrameCodec.extractHeaderPayload(serverRound);
            SenterLog.log("SENTER.DEVICE_LOG", "otgDeviceAES:" + ByteUtils.toHex(owner.cardData));

            // A payload whose last byte is 0x00 is treated as an error; a null payload skips this
            // check and goes on.
            if (owner.cardData != null && owner.cardData[owner.cardData.length - 1] == 0x00) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send device aes error");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }
            // buildCardRequest must succeed before owner.cmdPacket is sent on the next step.
            if (!NfcDevice.buildCardRequest(owner)) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send ccid error2");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }
            // Throughout this method, a true result from send is treated as a failed send.
            if (owner.tcpClient.send(owner.cmdPacket)) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send ccid error1");
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            }
            // Returning here keeps the key-exchange frame out of the final card-record block.
            return;
        } else {
            // Every other frame is decrypted by owner.decodePacket; a null result drops the frame
            // without posting anything.
            packet = owner.decodePacket(data);
            if (packet == null) {
                return;
            }
            SenterLog.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHex(packet));
            // For an invalid frame, byte 0x12 is posted as the message object, and the chunk at
            // offset 0x0B is still passed to the reader.
            if (FrameCodec.isFrameInvalid(packet)) {
                SenterLog.log("SENTER.STAGE_LOG", "sam error----");
                Message msg = new Message();
                msg.what = 10003;
                msg.obj = packet[0x12];
                NfcDevice.messageHandler.sendMessage(msg);
                owner.usbReader.exchange(FrameCodec.chunkAt(packet, 0x0B));
                return;
            } else if (packet[2] == (byte) 0x03 && packet[3] == (byte) 0x20 && packet[8] == (byte) 0x01) {
                SenterLog.log("SENTER.DEVICE_LOG", "03 32");
                byte[] pollReply = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.pollFrame));
                byte[] resetReply = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.resetFrame));
                SenterLog.log("SENTER.DEVICE_LOG", "questa:" + ByteUtils.toHex(pollReply));
                SenterLog.log("SENTER.DEVICE_LOG", "questb:" + ByteUtils.toHex(resetReply));
                byte[] selectReply = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.selectFrame));
                byte[] activateReply = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.activateFrame));
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(selectReply));
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(activateReply));
                // The reader state is checked once, after all four exchanges.
                if (owner.usbReader.state() == ConnectionState.CLOSE) {
                    NfcDevice.messageHandler.sendEmptyMessage(10002);
                    return;
                }
                if (pollReply != null && resetReply != null && selectReply != null && activateReply != null) {
                    // sessionIv is kept so that the final block can publish it as the card's DN.
                    owner.sessionIv = FrameCodec.extractAuthField(activateReply);

                    // The trimmed replies are joined in the order they were exchanged: poll,
                    // reset, select, then activate.
                    final byte[] replies = ByteUtils.concat(
                            ByteUtils.concat(FrameCodec.trimToLength(pollReply), FrameCodec.trimToLength(resetReply)),
                            ByteUtils.concat(FrameCodec.trimToLength(selectReply), FrameCodec.trimToLength(activateReply)));

                    SenterLog.log("SENTER.DEVICE_LOG", "发送读文件40:" + ByteUtils.toHex(replies));
                    byte[] frame = FrameCodec.wrapEncrypted("1000", replies, owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(frame)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else {
                    // If any one of the four replies is null, the read is reported as a card
                    // error.
                    final Message message = new Message();
                    message.what = 10002;
                    message.obj = "card error";
                    NfcDevice.messageHandler.sendMessage(message);
                    return;
                }
            } else if (packet[2] == (byte) 0x02 && packet[3] == (byte) 0x10) {
                SenterLog
                        .log("SENTER.DEVICE_LOG", String.format("%02x,%02x", packet[0x0B], packet[0x0C]));
                if (packet[0x0B] == (byte) 0x00 && packet[0x0C] == (byte) 0x88) {
                    byte[] internalAuthReply = owner.usbReader.exchange(FrameCodec.extractBlock(packet));
                    SenterLog.log("SENTER.DEVICE_LOG", "内部鉴别:" + ByteUtils.toHex(internalAuthReply));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    if (internalAuthReply == null) {
                        final Message message = new Message();
                        message.what = 10002;
                        message.obj = "card error";
                        NfcDevice.messageHandler.sendMessage(message);
                        return;
                    }
                    byte[] frame = FrameCodec.encodeFrame("1001", FrameCodec.trimToLength(internalAuthReply), owner.aesKey,
                            owner.aesUtils);
                    if (owner.aesUtils == null)
                        SenterLog.log("SENTER.DEVICE_LOG", "mAESUtils == null");
                    SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:" + ByteUtils.toHex(frame));
                    // When tcpClient is null, sendFailed stays false, so no error is posted and
                    // processing goes on to the final block.
                    boolean sendFailed = false;
                    if (owner.tcpClient == null) {
                        SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:socket null");
                    } else {
                        sendFailed = owner.tcpClient.send(frame);
                    }
                    if (sendFailed) {
                        SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else if (packet[0x0B] == (byte) 0x00 && packet[0x0C] == (byte) 0x84) {
                    byte[] randomReply = owner.usbReader.exchange(FrameCodec.extractBlock(packet));
                    SenterLog.log("SENTER.DEVICE_LOG", "随机数:" + ByteUtils.toHex(randomReply));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    // A null challenge reply sends nothing and posts no error.
                    if (randomReply != null) {
                        byte[] frame = FrameCodec.encodeFrame("1001", FrameCodec.trimToLength(randomReply), owner.aesKey,
                                owner.aesUtils);

                        if (owner.tcpClient.send(frame)) {
                            SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } else if (packet[0x0B] == (byte) 0x00 && packet[0x0C] == (byte) 0x82) {
                    byte[] external = owner.usbReader.exchange(FrameCodec.extractBlock(packet));
                    SenterLog.log("SENTER.DEVICE_LOG", "外部鉴别:" + ByteUtils.toHex(external));
                    SenterLog.log("SENTER.DEVICE_LOG",
                            "900000位置:" + ByteUtils.toHex(external).indexOf("900000"));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // Success is judged by finding the text "900000" anywhere in the hex form of
                    // the reply.
                    if (ByteUtils.toHex(external).indexOf("900000") >= 0) {
                        // filesRead makes the file read run at most once per owner. An exception
                        // leaves it false.
                        if (!owner.filesRead) {
                            try {
                                SenterLog.log("SENTER.DEVICE_LOG", "get call");
                                owner.filesRead = new UsbCardFileReadTask(owner.usbReader).readFiles();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                owner.filesRead = false;
                                SenterLog.log("SENTER.DEVICE_LOG", "err call");
                            }
                            SenterLog.log("SENTER.DEVICE_LOG", "读文件结果:" + owner.filesRead);
                        }
                    }
                    // This check also fails when "900000" was absent and the files had not been
                    // read before, so both cases report 10002.
                    if (!owner.filesRead) {
                        SenterLog.log("SENTER.DEVICE_LOG", "取身份证失败:" + owner.filesRead);
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    // Once the read-info request has gone out, reading is true and file 0 is no
                    // longer forwarded.
                    if (!owner.reading) {
                        try {
                            // Exceptions from readFile or from encryption are printed and
                            // swallowed, so no error message is posted.
                            byte[] frame = FrameCodec.wrapEncrypted("3002", owner.usbReader.readFile(0), owner.aesKey, owner.aesUtils);
                            if (owner.tcpClient.send(frame)) {
                                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (packet[2] == (byte) 0x03 && packet[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6011");
                try {
                    byte[] frame = FrameCodec.wrapEncrypted("3004", owner.usbReader.readFile(1), owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(frame)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (packet[2] == (byte) 0x05 && packet[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6012");
                try {
                    byte[] frame = FrameCodec.wrapEncrypted("3006", owner.usbReader.readFile(2), owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(frame)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (packet[2] == (byte) 0x07 && packet[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] fingerprint = owner.usbReader.readFile(3);
                    // A file 3 with no non-zero bytes in the checked range is not forwarded; the
                    // read-info request is sent in its place.
                    if (FrameCodec.hasNonZeroInRange(fingerprint)) {
                        byte[] frame = FrameCodec.wrapEncrypted("3008", fingerprint, owner.aesKey, owner.aesUtils);
                        if (owner.tcpClient.send(frame)) {
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    } else {
                        SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");

                        // Setting reading stops later 00 82 commands from sending file 0 again.
                        owner.reading = true;
                        owner.readInfoRequest = FrameCodec.encryptFrame(owner.aesUtils, owner.aesKey,
                                FrameCodec.ackHeader, FrameCodec.readInfoFrame);
                        if (owner.tcpClient == null) {
                            SenterLog.log("SENTER.DEVICE_LOG", " socket == null");
                        }
                        if (owner.tcpClient.send(owner.readInfoRequest)) {
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (packet[2] == (byte) 0x09 && packet[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6021");
                SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");

                owner.reading = true;
                owner.readInfoRequest = FrameCodec.encryptFrame(owner.aesUtils, owner.aesKey,
                        FrameCodec.ackHeader, FrameCodec.readInfoFrame);

                if (owner.tcpClient.send(owner.readInfoRequest)) {
                    NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            } else if (packet[2] == (byte) 0x03 && packet[3] == (byte) 0x20 && packet[8] == (byte) 0x00) {
                SenterLog.log("SENTER.DEVICE_LOG", "非法sam:");
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
                return;
            } else if (packet[2] == (byte) 0x05 && packet[3] == (byte) 0x10) {
                // decodedText is kept so that the final block can set it as the card's SAMID.
                owner.decodedText = FrameCodec.extractString(packet);
            }
        }

        // Any decoded packet longer than 1024 bytes that reaches this point is treated as the
        // complete card record, whichever branch above it passed through.
        if (packet != null && packet.length > 1024) {
            owner.orderTimes = 50;
            owner.advanceProgress(false);
            final byte[] payload = FrameCodec.extractData(packet);
            byte[] unpackedMessage = FrameCodec.unpackMultiFrame(payload);
            // The text length is big-endian in bytes 0x0A and 0x0B; for example, 0x01 0x00 gives
            // 256.
            int textLength = ((unpackedMessage[0x0a] & 0xFF) << 8) + (unpackedMessage[0x0b] & 0xFF);

            final IdentityCard card = FrameCodec.parseIdentityCard(unpackedMessage);
            // DN and SAMID come from owner fields set by earlier frames, so they reflect whatever
            // those frames stored in this session.
            card.DN = ByteUtils.bytesToHexSpaced(owner.sessionIv);
            card.SAMID = owner.decodedText;
            Message msg = new Message();
            msg.what = ConsantHelper.READ_CARD_SUCCESS;

            msg.obj = card;

            NfcDevice.messageHandler.sendMessage(msg);

            // The socket is closed right after the success message is posted, before the photo is
            // decoded.
            owner.closeSocket();
            // The photo block length is big-endian in bytes 0x0C and 0x0D.
            int blockLength = ((unpackedMessage[0x0c] & 0xFF) << 8) + (unpackedMessage[0x0d] & 0xFF);

            // Photo data begins 14 bytes past the text and spans blockLength + 1 bytes. With a
            // text length of 256 and a block length of 1024, it starts at offset 270, copies 1025
            // bytes, and needs at least 1295 bytes. The bound check keeps the arraycopy in range.
            if (textLength + 14 + blockLength + 1 <= unpackedMessage.length) {
                byte[] wltData = new byte[blockLength + 1];
                System.arraycopy(unpackedMessage, textLength + 14, wltData, 0, wltData.length);

                byte[] photoType = new byte[]{0, (byte) 0x20};
                ByteUtils.concat(ByteUtils.concat(photoType, ByteUtils.intToBytes(blockLength)), wltData);

                // Only the raw photo bytes in wltData are passed to decodePhoto.
                NfcDevice.decodePhoto(owner, wltData);
            }
            // The chunk at offset 3 of the payload goes back to the reader before the reader is
            // released.
            owner.usbReader.exchange(FrameCodec.chunkAt(payload, 3));

            NfcDevice.releaseReader(owner);
        }

    }
}
