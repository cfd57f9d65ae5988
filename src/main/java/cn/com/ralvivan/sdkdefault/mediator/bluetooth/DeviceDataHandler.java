/*
 * Handles every frame the Bluetooth reader delivers and drives an ID-card read from it, relaying
 * between the device connection and a server client held by the BluetoothHandlerThread mediator.
 * onData sorts a frame by its leading bytes into one of four kinds: a three-byte 0xFF signal, a
 * success header with photo payload, an RSA-wrapped key frame that sets the session AES key, or an
 * encrypted frame that mediator.decodePacket opens and dispatches on command bytes 2 and 3. Later
 * branches encrypt with the stored aesKey, so the key frame comes first. Results and failures
 * leave only as messages on the shared static handler. A decoded frame over 1024 bytes ends the
 * read with a parsed IdentityCard.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import static cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothHandlerThread.handler;

import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.helper.ConsantHelper;

import java.util.Arrays;

/**
 * 蓝牙数据处理
 */
class DeviceDataHandler implements DataCallback {

    /**
     * 所属的读卡中介
     */
    private BluetoothHandlerThread mediator;

    /**
     * 初始化
     */
    DeviceDataHandler(BluetoothHandlerThread mediator) {
        // The handler keeps no state of its own: key, session id, status, read flags and both
        // connections live on the mediator, so each branch below sees what earlier frames stored
        // there.
        this.mediator = mediator;
    }

    /**
     * 对蓝牙传送过来的数据，进行处理并返回
     */
    @Override
    public final void onData(byte[] inputData) {

        // Stays null on the 0xFF, success-header and key-frame paths, so the card-result block at
        // the end of onData only runs for frames opened by decodePacket.
        byte[] decryptedData = null;

        // Runs for every incoming frame before it is classified, including frames that are later
        // dropped.
        mediator.advanceProgress(true);
        // Bytes of -1 are 0xFF; a frame of exactly three of them is answered by writing
        // identityRequest and posting 10002, with nothing else parsed.
        if (inputData.length == 3
                && (inputData[0] == -1 && inputData[1] == -1 && inputData[2] == -1)) {
            SenterLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            if (mediator.bluetoothConnection != null) {
                mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
            }
            handler.sendEmptyMessage(10002);
            return;
        }

        // 只需要精简数据！
        else if (FrameCodec.isSuccessHeader(inputData)) {

            // Drops the six header bytes and posts the rest as READ_PHOTO_SUCESS; for example, a
            // 20-byte frame yields a 14-byte payload.
            byte[] payload = Arrays.copyOfRange(inputData, 6, inputData.length);
            Message message = new Message();
            message.what = ConsantHelper.READ_PHOTO_SUCESS;
            message.obj = payload;
            handler.sendMessage(message);

        }

        // 转发AES检验数据
        else if (inputData[2] == 1 && inputData[3] == 32) {

            // 进行RSA解密
            byte[] rsaData = FrameCodec.decryptRsaFrame(inputData, mediator.rsaUtils);

            // A null result from decryptRsaFrame leaves aesKey and sessionId untouched; the device
            // is sent identityRequest and 10003 is posted.
            if (rsaData == null) {

                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                }
                handler.sendEmptyMessage(10003);

            } else {

                // 解析出AES数据
                mediator.aesKey = FrameCodec.bodyOf(rsaData);
                // Key and session id both come from the decrypted frame and stay on the mediator;
                // buildFrameA and every later call that passes mediator.aesKey read what is stored
                // here.
                mediator.sessionId = FrameCodec.headerOf(rsaData);

                // A.返回
                byte[] responseBuffer = FrameCodec.buildFrameA(mediator.sessionId);
                // 248 表示发送失败
                mediator.status = 248;

                // Status is preset to 248 so that a missing connection leaves the failure value in
                // place; a write replaces it with its own result, and the check below treats 248
                // from either source as a failed send.
                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection.write(responseBuffer);
                }

                // Nearly every failure exit in this method keeps the same order: write
                // identityRequest if the connection exists, post an error code, return.
                if (mediator.status == 248) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // B.接收响应并处理
                byte[] responseArray = FrameCodec.readFrame(mediator.bluetoothConnection);

                // The reply to frame A is judged only by mediator.isResponseError; a rejected
                // reply takes the identityRequest and 10002 exit.
                if (mediator.isResponseError(responseArray)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                mediator.responseData = FrameCodec.extractHeaderPayload(responseArray);

                // A payload whose last byte is 0 ends the handshake with 10002 and, unlike the
                // other exits here, writes nothing to the device; a null payload skips this test
                // and goes on to buildAesPacket.
                if (mediator.responseData != null
                        && mediator.responseData[mediator.responseData.length - 1] == 0) // 分析数据
                {
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // AES加密
                if (!mediator.buildAesPacket()) {
                    // A false return from mediator.buildAesPacket is handled as failure; the send
                    // below then uses mediator.aesPacket.
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // 发送加密的读卡命令
                if (mediator.client.send(mediator.aesPacket)) {

                    // Throughout this method, a true return from client.send is handled as a
                    // failed send: identityRequest is written and SERVER_CANNOT_CONNECT is posted.
                    // A false return lets onData finish with nothing posted.
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            }

        } else {
            // Any other frame is decrypted with the session state; a null result drops the frame
            // silently, with no message and no device write.
            decryptedData = mediator.decodePacket(inputData);
            if (decryptedData == null) {
                return;
            }
            SenterLog.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHex(decryptedData));

            // C.解析数据
            // SAM出错，停止处理
            if (FrameCodec.isFrameInvalid(decryptedData)) {

                // An invalid decrypted frame is logged as a SAM error; the bytes extractPayloadAt9
                // returns are written back without updating status, and 10003 is posted.
                SenterLog.log("SENTER.STAGE_LOG", "sam error----");

                if (mediator.bluetoothConnection != null) {
                    mediator.bluetoothConnection.write(FrameCodec.extractPayloadAt9(decryptedData));
                }

                Message message = new Message();
                message.what = 10003;
                // Byte 18 is autoboxed, so listeners of this 10003 message receive a Byte in obj
                // rather than an array.
                message.obj = decryptedData[18];
                handler.sendMessage(message);
                return;
            }

            // D.接收后续命令(初始化)
            else if (decryptedData[2] == 3 && decryptedData[3] == 32 && decryptedData[8] == 1) {

                // Command 3, 32 with byte 8 equal to 1 runs the card setup chain. Poll, reset,
                // select and activate frames are written in that order, each followed by readFrame
                // and an error check. Any failed write or rejected reply aborts with
                // identityRequest and 10002. Byte 8 equal to 0 is handled by a later branch.
                SenterLog.log("SENTER.DEVICE_LOG", "03 32");

                // D.1回送
                mediator.status = 248;

                // Each fixed frame goes through prefixLength before writing; with the 248 preset,
                // a null connection counts as a failed write.
                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.prefixLength(FrameCodec.pollFrame));
                }
                if (mediator.status == 248) {

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // D.2接收查询响应并处理
                byte[] pollReply = FrameCodec.readFrame(mediator.bluetoothConnection);

                if (mediator.isResponseError(pollReply)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // D.3复位
                mediator.status = 248;

                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.prefixLength(FrameCodec.resetFrame));
                }
                if (mediator.status == 248) {

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                byte[] resetReply = FrameCodec.readFrame(mediator.bluetoothConnection);

                if (mediator.isResponseError(resetReply)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // D.4选择
                mediator.status = 248;

                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.prefixLength(FrameCodec.selectFrame));
                }
                if (mediator.status == 248) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                byte[] selectReply = FrameCodec.readFrame(mediator.bluetoothConnection);

                if (mediator.isResponseError(selectReply)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // D.5激活
                mediator.status = 248;

                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.prefixLength(FrameCodec.activateFrame));
                }
                if (mediator.status == 248) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                byte[] activateReply = FrameCodec.readFrame(mediator.bluetoothConnection);

                if (mediator.isResponseError(activateReply)) {
                    mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // D.6组包与AES对数据进行加密
                if (pollReply == null || resetReply == null || selectReply == null || activateReply == null) {
                    // All four replies are tested for null before use; a missing one ends the read
                    // with 10002 carrying the string "card error" as obj.
                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    Message message = new Message();
                    message.what = 10002;
                    message.obj = "card error";
                    handler.sendMessage(message);
                    return;
                }

                // ivBytes from the activate reply is later turned into IdentityCard.DN when the
                // card data frame arrives.
                mediator.ivBytes = FrameCodec.extractAuthField(activateReply);

                // Each reply is cut by truncateToLength, and the four are joined in poll, reset,
                // select, activate order; that order is the layout of the "1000" payload encrypted
                // with the session key.
                byte[] pollData = FrameCodec.truncateToLength(pollReply);
                byte[] resetData = FrameCodec.truncateToLength(resetReply);
                byte[] selectData = FrameCodec.truncateToLength(selectReply);
                byte[] activateData = FrameCodec.truncateToLength(activateReply);

                // 包括SAM的卡信息
                byte[] encryptedData = FrameCodec.wrapEncrypted("1000",
                        ByteUtils.concat(ByteUtils.concat(pollData, resetData),
                                ByteUtils.concat(selectData, activateData)), mediator.aesKey, mediator.aesUtils);

                // 发送加密数据
                if (mediator.client.send(encryptedData)) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.identityRequest);
                    handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            }

            else if (decryptedData[2] == 2 && decryptedData[3] == 16) {
                // Command 2, 16 carries a sub-command in bytes 11 and 12, logged as two hex bytes.
                // Only 00 88, 00 84 and 00 82 are handled, and any other pair is neither answered
                // nor relayed.
                SenterLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", decryptedData[11],
                        decryptedData[12]));
                if (decryptedData[11] == 0x00 && decryptedData[12] == (byte) 0x88)
                {

                    // The forwarding write is timed with System.nanoTime and logged as whole
                    // milliseconds plus the remaining nanoseconds; for example, 2,500,000 ns logs
                    // "2ms :500000".
                    Long start = System.nanoTime();
                    mediator.status = 248;

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.extractPayloadAt9(decryptedData));
                    }
                    Long end = System.nanoTime();

                    SenterLog.log("蓝牙操作时间", new StringBuilder(String.valueOf(
                            (end.longValue() - start.longValue()) / (1000 * 1000))).append(
                            "ms :").append((end.longValue() - start.longValue())
                            % (1000 * 1000)).toString());

                    if (mediator.status == 248) {
                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10002);
                        return;
                    }

                    // The device's reply is relayed to the server as a "1001" frame from
                    // encodeFrame under the session key; a null reply not flagged by
                    // isResponseError is reported as 10002 with "card error".
                    byte[] authReply = FrameCodec.readFrame(mediator.bluetoothConnection);

                    if (mediator.isResponseError(authReply)) {
                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10002);
                        return;
                    } else if (authReply == null) {

                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                        Message message = new Message();
                        message.what = 10002;
                        message.obj = "card error";
                        handler.sendMessage(message);
                        return;
                    }

                    byte[] payload = FrameCodec.encodeFrame("1001",
                            FrameCodec.truncateToLength(authReply), mediator.aesKey, mediator.aesUtils);

                    Long netStart = System.nanoTime();

                    // A null client here aborts with 10003 rather than SERVER_CANNOT_CONNECT,
                    // after identityRequest is written.
                    if (mediator.client == null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10003);
                        return;
                    }

                    // The send result is held in a local so the network time can be logged, in the
                    // same ms-plus-remainder form, before the failure check.
                    boolean sendFailed = mediator.client.send(payload);

                    Long netEnd = System.nanoTime();
                    SenterLog.log("网络操作时间", new StringBuilder(String.valueOf(
                            (netEnd.longValue() - netStart.longValue()) / (1000 * 1000))).append(
                            "ms :").append((netEnd.longValue() - netStart.longValue())
                            % (1000 * 1000)).toString());

                    if (sendFailed) {

                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }

                } else if (decryptedData[11] == 0x00 && decryptedData[12] == (byte) 0x84) {

                    // For 00 84 the device is sent idleFrame instead of the server's payload, and
                    // its reply is relayed as "1001" as in the 00 88 case; a null reply skips the
                    // relay and nothing is sent.
                    mediator.status = mediator.bluetoothConnection.write(FrameCodec.idleFrame);
                    if (mediator.status == 248) {

                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10002);
                        return;
                    }

                    byte[] randomReply = FrameCodec.readFrame(mediator.bluetoothConnection);
                    if (mediator.isResponseError(randomReply)) {

                        mediator.status = mediator.bluetoothConnection.write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10002);
                        return;
                    }

                    if (randomReply != null) {
                        byte[] payload = FrameCodec.encodeFrame("1001",
                                FrameCodec.truncateToLength(randomReply), mediator.aesKey,
                                mediator.aesUtils);

                        if (mediator.client == null) {
                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(10003);
                            return;
                        }

                        if (mediator.client.send(payload)) {
                            if (mediator.bluetoothConnection != null) {
                                mediator.status = mediator.bluetoothConnection
                                        .write(FrameCodec.identityRequest);
                            }
                            handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }

                }
                else if (decryptedData[11] == 0x00 && decryptedData[12] == (byte) 0x82) {

                    // The default 90 00 00 lets the check below pass without contacting the device
                    // once mediator.filesRead is true, so a repeated 00 82 after the files were
                    // read goes straight to the upload.
                    byte[] response = { (byte) 0x90, (byte) 0x00, (byte) 0x00 };

                    if (!mediator.filesRead) {
                        mediator.status = 248;

                        if (mediator.bluetoothConnection != null) {
                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.extractPayloadAt9(decryptedData));
                        }
                        if (mediator.status == 248) {

                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(10002);
                            return;
                        }

                        // While files are still unread, the server's payload is forwarded and the
                        // device reply replaces the default.
                        response = FrameCodec.readFrame(mediator.bluetoothConnection);
                        if (mediator.isResponseError(response)) {

                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(10002);
                            return;
                        }
                    }

                    ByteUtils.toHex(response);
                    // The match is on the hex text, so 900000 is found at any position, including
                    // one that straddles byte boundaries.
                    if (ByteUtils.toHex(response).indexOf("900000") >= 0) {

                        if (!mediator.filesRead) {
                            try {
                                // IdCardReadTask.readFiles runs on the same connection, and its
                                // boolean becomes filesRead; an exception counts as false, and the
                                // check below then aborts with 10002.
                                mediator.filesRead = new IdCardReadTask(
                                        mediator.bluetoothConnection).readFiles();
                            } catch (Exception e) {
                                e.printStackTrace();
                                mediator.filesRead = false;
                                SenterLog.log("SENTER.DEVICE_LOG", "err call");
                            }
                            SenterLog.log("SENTER.DEVICE_LOG", "读文件结果:" + mediator.filesRead);
                        }
                    }

                    // 读文件不成功
                    if (!mediator.filesRead) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(10002);
                        return;
                    }

                    // infoRequested gates this first upload: once a 7, 48 or 9, 48 frame has sent
                    // the read-info request, a later 00 82 no longer uploads cached response 0.
                    if (!mediator.infoRequested) {
                        // 30 02
                        // 手机上传服务器数据格式
                        try {

                            // Cached response 0 goes up as "3002"; a throw from readResponse lands
                            // in the catch below and ends the read with 10002.
                            byte[] fileData = mediator.bluetoothConnection.readResponse(0);

                            byte[] payload = FrameCodec.wrapEncrypted("3002", fileData, mediator.aesKey,
                                    mediator.aesUtils);

                            if (mediator.client.send(payload)) {

                                mediator.status = mediator.bluetoothConnection
                                        .write(FrameCodec.identityRequest);
                                handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(10002);
                            return;
                        }
                    }
                }

            }

            else if (decryptedData[2] == 3 && decryptedData[3] == 48) // 接收30 02:
            {
                // Frames 3, 48 then 5, 48 then 7, 48 each answer with the next cached response:
                // key 1 as "3004" here, key 2 as "3006", key 3 as "3008". With key 0 from the 00
                // 82 case, this uploads responses 0 to 3 in order.
                SenterLog.log("SENTER.DEVICE_LOG", "6011");
                try {
                    byte[] fileData = mediator.bluetoothConnection.readResponse(1);
                    byte[] payload = FrameCodec.wrapEncrypted("3004", fileData, mediator.aesKey,
                            mediator.aesUtils);

                    if (mediator.client.send(payload)) {

                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                        handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

            }

            else if (decryptedData[2] == 5 && decryptedData[3] == 48) // 接收30 04:认证信息和个人信息
            {
                SenterLog.log("SENTER.DEVICE_LOG", "6012");
                try {
                    byte[] fileData = mediator.bluetoothConnection.readResponse(2);
                    byte[] payload = FrameCodec.wrapEncrypted("3006", fileData, mediator.aesKey,
                            mediator.aesUtils);

                    if (mediator.client.send(payload)) {

                        if (mediator.bluetoothConnection != null) {
                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                        }
                        handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

                // 6013
            } else if (decryptedData[2] == 7 && decryptedData[3] == 48) {
                SenterLog.log("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] fingerprint = mediator.bluetoothConnection.readResponse(3);

                    // Key 3 is uploaded as "3008" only when hasNonZeroInRange finds a non-zero
                    // byte; otherwise that upload is skipped, and the read-info request is built
                    // and sent at once, setting infoRequested.
                    if (FrameCodec.hasNonZeroInRange(fingerprint)) {
                        byte[] payload = FrameCodec.wrapEncrypted("3008", fingerprint, mediator.aesKey,
                                mediator.aesUtils);
                        if (mediator.client.send(payload)) {
                            handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }

                    } else {
                        mediator.infoRequested = true;
                        // The encrypted request is kept on the mediator as readInfoRequest; it is
                        // built from ackHeader and readInfoFrame under the session key.
                        mediator.readInfoRequest = FrameCodec.encryptFrame(mediator.aesUtils,
                                mediator.aesKey, FrameCodec.ackHeader, FrameCodec.readInfoFrame);

                        if (mediator.client == null) {
                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }

                        if (mediator.client.send(mediator.readInfoRequest)) {

                            mediator.status = mediator.bluetoothConnection
                                    .write(FrameCodec.identityRequest);
                            handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(10002);
                    return;
                }

            }

            else if (decryptedData[2] == 9 && decryptedData[3] == 48) // 6021
            {
                SenterLog.log("SENTER.DEVICE_LOG", "6021");
                // Command 9, 48 takes the same read-info step as the 7, 48 branch when no non-zero
                // byte is found, setting infoRequested first.
                mediator.infoRequested = true;
                mediator.readInfoRequest = FrameCodec.encryptFrame(mediator.aesUtils, mediator.aesKey,
                        FrameCodec.ackHeader, FrameCodec.readInfoFrame);

                if (mediator.client.send(mediator.readInfoRequest)) {

                    if (mediator.bluetoothConnection != null) {
                        mediator.status = mediator.bluetoothConnection
                                .write(FrameCodec.identityRequest);
                    }
                    handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    return;
                }
            }

            else if (decryptedData[2] == 3 && decryptedData[3] == 32 && decryptedData[8] == 0) {

                // Command 3, 32 with byte 8 equal to 0 only posts READ_CARD_WARNING and then
                // writes identityRequest; here the post comes before the write.
                handler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.identityRequest);
                }
                return;
            }

            // SAM编号
            else if (decryptedData[2] == 5 && decryptedData[3] == 16) {
                // The string taken from a 5, 16 frame is kept in lastMessage and later copied into
                // IdentityCard.SAMID; nothing is posted or written for this frame.
                mediator.lastMessage = FrameCodec.extractString(decryptedData);
            }

        }

        // 对照片数据进行处理
        if (decryptedData != null && decryptedData.length > 1024)
        {

            // Any decoded frame longer than 1024 bytes that reached here without returning is
            // taken as the card data; progress 50 is sent and advanceProgress(false) is called
            // before parsing.
            mediator.sendProgress(50);
            SenterLog.log("SENTER.DEVICE_LOG",
                    String.format("isImageResult order_times= %d", mediator.orderTimes));

            mediator.advanceProgress(false);

            // At least 14 bytes are required, because bytes 10 to 13 hold the text and photo
            // lengths read next.
            inputData = FrameCodec.unpackMultiFrame(FrameCodec.extractData(decryptedData));
            if (inputData == null || inputData.length < 14) {
                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.identityRequest);
                }
                handler.sendEmptyMessage(10002);
                return;
            }
            // Each length joins a high byte and a low byte; for example, bytes 01 00 give 256.
            // Negative results are rejected below.
            int textLength = (inputData[10] << 8) + inputData[11];
            int wltLength = (inputData[12] << 8) + inputData[13];
            // This check keeps the copy below in bounds: the text ends at 14 + textLength, and the
            // photo takes wltLength + 1 bytes after it. For example, textLength 256 and wltLength
            // 1024 need at least 1295 bytes. The long cast keeps the sum from overflowing int.
            if (textLength < 0 || wltLength < 0
                    || (long) textLength + 14 + wltLength + 1 > inputData.length) {
                if (mediator.bluetoothConnection != null) {
                    mediator.status = mediator.bluetoothConnection
                            .write(FrameCodec.identityRequest);
                }
                handler.sendEmptyMessage(10002);
                return;
            }
            IdentityCard identityCard = FrameCodec.parseIdentityCard(inputData);
            // DN is the spaced hex form of ivBytes, and SAMID is lastMessage; both are whatever
            // the mediator last stored from the activate reply and the 5, 16 frame.
            identityCard.DN = ByteUtils.bytesToHexSpaced(mediator.ivBytes);
            identityCard.SAMID = mediator.lastMessage;

            // The server client is closed before success is posted, since this frame ends the
            // read.
            mediator.closeClient();

            // The photo block is wltLength + 1 bytes, starting right after the text at offset
            // textLength + 14.
            byte[] wltData = new byte[wltLength + 1];
            System.arraycopy(inputData, textLength + 14, wltData, 0, wltLength + 1);
            byte[] photoType = { 0x00, 0x20 };
            ByteUtils.concat(
                    ByteUtils.concat(photoType, ByteUtils.intToBytes(wltLength)),
                    wltData);

            // The card is posted as READ_CARD_SUCCESS before decodePhoto runs, so listeners
            // receive the text fields first.
            Message message = new Message();
            message.what = ConsantHelper.READ_CARD_SUCCESS;
            message.obj = identityCard;
            handler.sendMessage(message);

            // 解密照片数据
            mediator.decodePhoto(wltData);
            SenterLog.log("SENTER.DEVICE_LOG", ">1024");

            if (mediator.bluetoothConnection != null) {

                // After decoding, authFrame is written, the read flags are cleared and the
                // Bluetooth session is finished, in that order.
                mediator.bluetoothConnection.write(FrameCodec.authFrame);
            }

            mediator.clearReadFlags();

            mediator.finishBluetooth();
            return;
        }

    }

}
