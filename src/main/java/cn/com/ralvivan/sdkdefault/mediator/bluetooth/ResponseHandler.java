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
    private NfcDevice owner;

    ResponseHandler(NfcDevice owner) {
        this.owner = owner;
    }

    @Override
    public final void onData(byte[] data) {
        byte[] pktBBB2 = null;
        owner.reply(true);

        if (data.length == 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF
                && data[2] == (byte) 0xFF) {

            SenterLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            NfcDevice.messageHandler.sendEmptyMessage(10002);
            return;
        }
        if (FrameCodec.isSuccessHeader(data)) {
            byte[] bs = Arrays.copyOfRange(data, 0 + 6, data.length);
            Message msg = new Message();
            msg.what = ConsantHelper.READ_PHOTO_SUCESS;
            msg.obj = bs;
            NfcDevice.messageHandler.sendMessage(msg);
        } else if (data[1 + 1] == (byte) 0x01 && data[2 + 1] == (byte) 0x20) {
            pktBBB2 = FrameCodec.decryptRsaFrame(data, owner.rsaUtils);
            if (pktBBB2 == null) {
                NfcDevice.messageHandler.sendEmptyMessage(10003);
                return;
            }
            owner.aesKey = FrameCodec.bodyOf(pktBBB2);
            owner.cardUid = FrameCodec.headerOf(pktBBB2);

            SenterLog.log("SENTER.DEVICE_LOG", "密钥:" + (owner.aesKey == null ? 0 : owner.aesKey.length));
            byte[] serverRound = owner.usbReader.exchange(FrameCodec.buildFrameB(owner.cardUid));

            if (owner.usbReader.state() == ConnectionState.CLOSE) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send server rand error");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }

            SenterLog.log("SENTER.DEVICE_LOG", "ServerRound:" + ByteUtils.toHex(owner.cardUid));
            SenterLog.log("SENTER.DEVICE_LOG", "getServerRound:" + ByteUtils.toHex(serverRound));
            owner.cardData = FrameCodec.extractHeaderPayload(serverRound);
            SenterLog.log("SENTER.DEVICE_LOG", "otgDeviceAES:" + ByteUtils.toHex(owner.cardData));

            if (owner.cardData != null && owner.cardData[owner.cardData.length - 1] == 0x00) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send device aes error");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }
            if (!NfcDevice.buildCardRequest(owner)) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send ccid error2");
                NfcDevice.messageHandler.sendEmptyMessage(10002);
                return;
            }
            if (owner.tcpClient.send(owner.cmdPacket)) {
                SenterLog.log("SENTER.DEVICE_LOG", "otg send ccid error1");
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            }
            return;
        } else {
            pktBBB2 = owner.decodePacket(data);
            if (pktBBB2 == null) {
                return;
            }
            SenterLog.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHex(pktBBB2));
            if (FrameCodec.isFrameInvalid(pktBBB2)) {
                SenterLog.log("SENTER.STAGE_LOG", "sam error----");
                Message msg = new Message();
                msg.what = 10003;
                msg.obj = pktBBB2[0x12];
                NfcDevice.messageHandler.sendMessage(msg);
                owner.usbReader.exchange(FrameCodec.chunkAt(pktBBB2, 0x0B));
                return;
            } else if (pktBBB2[2] == (byte) 0x03 && pktBBB2[3] == (byte) 0x20 && pktBBB2[8] == (byte) 0x01) {
                SenterLog.log("SENTER.DEVICE_LOG", "03 32");
                byte[] questa = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.pollFrame));
                byte[] questb = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.resetFrame));
                SenterLog.log("SENTER.DEVICE_LOG", "questa:" + ByteUtils.toHex(questa));
                SenterLog.log("SENTER.DEVICE_LOG", "questb:" + ByteUtils.toHex(questb));
                byte[] answ = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.selectFrame));
                byte[] answ2 = owner.usbReader.exchange(FrameCodec.padTo64(FrameCodec.activateFrame));
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(answ));
                SenterLog.log("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHex(answ2));
                if (owner.usbReader.state() == ConnectionState.CLOSE) {
                    NfcDevice.messageHandler.sendEmptyMessage(10002);
                    return;
                }
                if (questa != null && questb != null && answ != null && answ2 != null) {
                    owner.sessionIv = FrameCodec.extractAuthField(answ2);

                    final byte[] readtext = ByteUtils.concat(
                            ByteUtils.concat(FrameCodec.trimToLength(questa), FrameCodec.trimToLength(questb)),
                            ByteUtils.concat(FrameCodec.trimToLength(answ), FrameCodec.trimToLength(answ2)));

                    SenterLog.log("SENTER.DEVICE_LOG", "发送读文件40:" + ByteUtils.toHex(readtext));
                    byte[] obb = FrameCodec.wrapEncrypted("1000", readtext, owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(obb)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else {
                    final Message message = new Message();
                    message.what = 10002;
                    message.obj = "card error";
                    NfcDevice.messageHandler.sendMessage(message);
                    return;
                }
            } else if (pktBBB2[2] == (byte) 0x02 && pktBBB2[3] == (byte) 0x10) {
                SenterLog
                        .log("SENTER.DEVICE_LOG", String.format("%02x,%02x", pktBBB2[0x0B], pktBBB2[0x0C]));
                if (pktBBB2[0x0B] == (byte) 0x00 && pktBBB2[0x0C] == (byte) 0x88) {
                    byte[] bs = owner.usbReader.exchange(FrameCodec.extractBlock(pktBBB2));
                    SenterLog.log("SENTER.DEVICE_LOG", "内部鉴别:" + ByteUtils.toHex(bs));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    if (bs == null) {
                        final Message message = new Message();
                        message.what = 10002;
                        message.obj = "card error";
                        NfcDevice.messageHandler.sendMessage(message);
                        return;
                    }
                    byte[] text0 = FrameCodec.encodeFrame("1001", FrameCodec.trimToLength(bs), owner.aesKey,
                            owner.aesUtils);
                    if (owner.aesUtils == null)
                        SenterLog.log("SENTER.DEVICE_LOG", "mAESUtils == null");
                    SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:" + ByteUtils.toHex(text0));
                    boolean b = false;
                    if (owner.tcpClient == null) {
                        SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:socket null");
                    } else {
                        b = owner.tcpClient.send(text0);
                    }
                    if (b) {
                        SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } else if (pktBBB2[0x0B] == (byte) 0x00 && pktBBB2[0x0C] == (byte) 0x84) {
                    byte[] bs = owner.usbReader.exchange(FrameCodec.extractBlock(pktBBB2));
                    SenterLog.log("SENTER.DEVICE_LOG", "随机数:" + ByteUtils.toHex(bs));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    if (bs != null) {
                        byte[] text1 = FrameCodec.encodeFrame("1001", FrameCodec.trimToLength(bs), owner.aesKey,
                                owner.aesUtils);

                        if (owner.tcpClient.send(text1)) {
                            SenterLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } else if (pktBBB2[0x0B] == (byte) 0x00 && pktBBB2[0x0C] == (byte) 0x82) {
                    byte[] external = owner.usbReader.exchange(FrameCodec.extractBlock(pktBBB2));
                    SenterLog.log("SENTER.DEVICE_LOG", "外部鉴别:" + ByteUtils.toHex(external));
                    SenterLog.log("SENTER.DEVICE_LOG",
                            "900000位置:" + ByteUtils.toHex(external).indexOf("900000"));
                    if (owner.usbReader.state() == ConnectionState.CLOSE) {
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }

                    if (ByteUtils.toHex(external).indexOf("900000") >= 0) {
                        if (!owner.initialized) {
                            try {
                                SenterLog.log("SENTER.DEVICE_LOG", "get call");
                                owner.initialized = new UsbCardFileReadTask(owner.usbReader).readFiles();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                owner.initialized = false;
                                SenterLog.log("SENTER.DEVICE_LOG", "err call");
                            }
                            SenterLog.log("SENTER.DEVICE_LOG", "读文件结果:" + owner.initialized);
                        }
                    }
                    if (!owner.initialized) {
                        SenterLog.log("SENTER.DEVICE_LOG", "取身份证失败:" + owner.initialized);
                        NfcDevice.messageHandler.sendEmptyMessage(10002);
                        return;
                    }
                    if (!owner.reading) {
                        try {
                            byte[] text01 = FrameCodec.wrapEncrypted("3002", owner.usbReader.readFile(0), owner.aesKey, owner.aesUtils);
                            if (owner.tcpClient.send(text01)) {
                                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (pktBBB2[2] == (byte) 0x03 && pktBBB2[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6011");
                try {
                    byte[] text2 = FrameCodec.wrapEncrypted("3004", owner.usbReader.readFile(1), owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(text2)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (pktBBB2[2] == (byte) 0x05 && pktBBB2[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6012");
                try {
                    byte[] text3 = FrameCodec.wrapEncrypted("3006", owner.usbReader.readFile(2), owner.aesKey, owner.aesUtils);
                    if (owner.tcpClient.send(text3)) {
                        NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (pktBBB2[2] == (byte) 0x07 && pktBBB2[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] module_idcard = owner.usbReader.readFile(3);
                    if (FrameCodec.hasNonZeroInRange(module_idcard)) {
                        byte[] text4 = FrameCodec.wrapEncrypted("3008", module_idcard, owner.aesKey, owner.aesUtils);
                        if (owner.tcpClient.send(text4)) {
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    } else {
                        SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");

                        owner.reading = true;
                        owner.recvBuffer = FrameCodec.encryptFrame(owner.aesUtils, owner.aesKey,
                                FrameCodec.ackHeader, FrameCodec.readInfoFrame);
                        if (owner.tcpClient == null) {
                            SenterLog.log("SENTER.DEVICE_LOG", " socket == null");
                        }
                        if (owner.tcpClient.send(owner.recvBuffer)) {
                            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (pktBBB2[2] == (byte) 0x09 && pktBBB2[3] == (byte) 0x30) {
                SenterLog.log("SENTER.DEVICE_LOG", "6021");
                SenterLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");

                owner.reading = true;
                owner.recvBuffer = FrameCodec.encryptFrame(owner.aesUtils, owner.aesKey,
                        FrameCodec.ackHeader, FrameCodec.readInfoFrame);

                if (owner.tcpClient.send(owner.recvBuffer)) {
                    NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            } else if (pktBBB2[2] == (byte) 0x03 && pktBBB2[3] == (byte) 0x20 && pktBBB2[8] == (byte) 0x00) {
                SenterLog.log("SENTER.DEVICE_LOG", "非法sam:");
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
                return;
            } else if (pktBBB2[2] == (byte) 0x05 && pktBBB2[3] == (byte) 0x10) {
                owner.decodedText = FrameCodec.extractString(pktBBB2);
            }
        }

        if (pktBBB2 != null && pktBBB2.length > 1024) {
            owner.orderTimes = 50;
            owner.reply(false);
            final byte[] data2 = FrameCodec.extractData(pktBBB2);
            byte[] unpackedMessage = FrameCodec.unpackMultiFrame(data2);
            int textLength = ((unpackedMessage[0x0a] & 0xFF) << 8) + (unpackedMessage[0x0b] & 0xFF);

            final IdentityCard card = FrameCodec.parseIdentityCard(unpackedMessage);
            card.DN = ByteUtils.bytesToHexSpaced(owner.sessionIv);
            card.SAMID = owner.decodedText;
            Message msg = new Message();
            msg.what = ConsantHelper.READ_CARD_SUCCESS;

            msg.obj = card;

            NfcDevice.messageHandler.sendMessage(msg);

            owner.closeSocket();
            int blockLength = ((unpackedMessage[0x0c] & 0xFF) << 8) + (unpackedMessage[0x0d] & 0xFF);

            if (textLength + 14 + blockLength + 1 <= unpackedMessage.length) {
                byte[] dd = new byte[blockLength + 1];
                System.arraycopy(unpackedMessage, textLength + 14, dd, 0, dd.length);

                byte[] indxlen = new byte[]{0, (byte) 0x20};
                ByteUtils.concat(ByteUtils.concat(indxlen, ByteUtils.intToBytes(blockLength)), dd);

                NfcDevice.decodePhoto(owner, dd);
            }
            owner.usbReader.exchange(FrameCodec.chunkAt(data2, 3));

            NfcDevice.releaseReader(owner);
        }

    }
}
