/*
 * Runs on the NfcDevice's looper and turns messages posted by the connection thread, the response
 * callback and NfcDevice's helpers into state changes and client notices. Start, progress, card
 * and photo events are forwarded to clientHandler, and the photo message completes a read.
 * Connection failures and codes 10002 and 10003 each sleep one second on the looper, spend one
 * unit of the shared retry budget, close the socket and reconnect. Once the budget is spent they
 * set a final stateCode that ends waitForCardJson, notify the client and close and release the
 * reader.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.mediator.OTGCardReader$READER_STATUS;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.helper.ConsantHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class NfcMessageHandler extends Handler {

    /**
     * Device whose fields every case reads and updates.
     */
    private NfcDevice owner;

    NfcMessageHandler(NfcDevice owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case ConsantHelper.READ_CARD_START:
                if (owner.clientHandler != null) owner.clientHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                owner.onStatusChanged(OTGCardReader$READER_STATUS.READ_START);
                break;
            case ConsantHelper.READ_CARD_PROGRESS:
                final Message progressMessage = new Message();
                progressMessage.what = msg.what;
                // A new Message is built because the incoming one is recycled after handleMessage
                // returns; the cast checks that obj is the Integer advanceProgress posts.
                progressMessage.obj = (Integer) (msg.obj);
                if (owner.clientHandler != null) {
                    owner.clientHandler.sendMessage(progressMessage);
                }
                break;
            case ConsantHelper.SERVER_CANNOT_CONNECT:
                owner.reading = false;
                SenterLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + NfcDevice.retryCount);
                // This sleep blocks the looper, so other queued messages wait the full second.
                SystemClock.sleep(1000);
                NfcDevice.retryCount -= 1;
                owner.orderTimes = 1;
                owner.closeSocket();
                // With retryCount reset to 3, the first three failures reconnect at counts 2, 1
                // and 0, and the fourth reaches -1 and stops.
                if (NfcDevice.retryCount >= 0) {
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.readFinished = false;
                    // Makes waitForCardJson return "-1" at its next poll even though readFinished
                    // stays false.
                    owner.stateCode = -1;
                    if (owner.clientHandler != null)
                        owner.clientHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                    owner.usbReader.close();
                    owner.usbReader.release();
                    owner.retrying = false;
                }
                break;
            case ConsantHelper.READ_CARD_SUCCESS:
                new IdentityCard();
                final IdentityCard card = (IdentityCard) msg.obj;
                owner.cardInfo.cardNo = card.number;
                owner.cardInfo.name = card.name;
                owner.cardInfo.sex = card.sex;
                owner.cardInfo.ethnicity = card.ehtnic;
                owner.cardInfo.address = card.address;
                owner.cardInfo.authority = card.signedBy;
                String startDate = card.startDate;
                String endDate = card.endDate;

                // Dates arrive as yyyyMMdd: "20200131" becomes birth "2020 年 01 月 31 日" and the
                // validity date "2020.01.31".
                SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat rawFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);

                String birth = "";
                try {
                    birth = birthFormat.format(rawFormat.parse(card.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                owner.cardInfo.birth = birth;
                try {
                    startDate = displayFormat.format(rawFormat.parse(card.startDate));
                    // A 长期 end date is kept as text, giving for example "2020.01.31-长期". If start
                    // parsing throws, both dates stay raw; if only end parsing throws, just the
                    // end stays raw.
                    if (card.endDate.contains("长期")) {
                        endDate = card.endDate;
                    } else endDate = displayFormat.format(rawFormat.parse(card.endDate));
                } catch (Exception e) {
                    SenterLog.log("test", e.toString());
                }

                owner.cardInfo.period = startDate + "-" + endDate;
                owner.cardInfo.dn = card.DN;
                owner.cardInfo.SAMID = card.SAMID;
                final Message cardMessage = new Message();
                cardMessage.what = msg.what;
                cardMessage.obj = msg.obj;
                if (owner.clientHandler != null) {
                    owner.clientHandler.sendMessage(cardMessage);
                }
                // Clearing retrying lets the next successful reconnect post READ_CARD_START again.
                owner.retrying = false;
                System.gc();
                break;
            case ConsantHelper.READ_PHOTO_SUCESS:
                // Completes the read; stateCode 0 overrides the 5 set when photo decoding throws,
                // so waitForCardJson returns the JSON.
                owner.readFinished = true;
                owner.stateCode = 0;
                final byte[] photo = (byte[]) msg.obj;
                owner.cardInfo.avatar = photo;
                final Message avatarMessage = new Message();
                avatarMessage.what = ConsantHelper.READ_PHOTO_SUCESS;
                avatarMessage.obj = msg.obj;
                if (owner.clientHandler != null) {
                    owner.clientHandler.sendMessage(avatarMessage);
                }
                break;
            case 10002:
                SystemClock.sleep(1000);
                owner.orderTimes = 1;
                SenterLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + NfcDevice.retryCount);
                owner.reading = false;
                NfcDevice.retryCount -= 1;
                owner.closeSocket();
                // The reader is sent FrameCodec.identityTemplate before the retry check, so this
                // also happens when retries are exhausted.
                owner.usbReader.exchange(FrameCodec.identityTemplate);
                if (NfcDevice.retryCount >= 0) {
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.readFinished = false;
                    // 2 makes waitForCardJson return "2".
                    owner.stateCode = 2;
                    if (owner.clientHandler != null) owner.clientHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                    owner.usbReader.close();
                    owner.usbReader.release();
                    owner.retrying = false;
                }
                break;
            case 10003:
                SystemClock.sleep(1000);
                owner.onStatusChanged(OTGCardReader$READER_STATUS.READ_FAILED);
                NfcDevice.retryCount -= 1;
                owner.closeSocket();
                owner.orderTimes = 1;
                SenterLog.log("SENTER.STAGE_LOG", "验证出现错误重试！SAM_ERRROR" + NfcDevice.retryCount);
                owner.reading = false;
                if (NfcDevice.retryCount >= 0) {
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.readFinished = false;
                    // 1 makes waitForCardJson return "1".
                    owner.stateCode = 1;
                    if (owner.clientHandler != null) owner.clientHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                    owner.usbReader.close();
                    owner.usbReader.release();
                    owner.retrying = false;
                }
                break;

        }
    }

}
