/*
 * Handles card-reading messages on the given looper by updating a DeviceSession and passing
 * results on to its callbackHandler when one is set. Three error codes share one path: decrement
 * the static DeviceSession.retryCount, close the connection, and reconnect while the count is
 * still zero or more, or else report failure and reset the session. A successful read fills
 * owner.cardInfo, and the later photo message stores the image and marks the read as successful.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.helper.ConsantHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardEventHandler
  extends Handler
{
  private DeviceSession owner;
  
  CardEventHandler(DeviceSession session, Looper looper)
  {
    super(looper);
    owner = session;
  }
  
  @Override
  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
    // Card error: the count is decremented before the check, so with retryCount at 1 this
    // reconnects once (count 0) and the next error gives up at -1.
    case 10002: 
      SenterLog.log("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
      DeviceSession.resetOrderTimes(owner, 1);
      DeviceSession.retryCount = DeviceSession.retryCount - 1;
      owner.closeConnection();
      DeviceSession.clearInfoRequested(owner, false);
      if (DeviceSession.retryCount >= 0)
      {
        owner.busy = true;
        owner.beginConnect();
        break;
      }
      // Retries are used up: notify READ_CARD_FAILED, drop the cached card and set stateCode 2,
      // which marks this code as the cause.
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
      }
      owner.cachedCard.reset();
      owner.busy = false;
      owner.success = false;
      DeviceSession.setConnectState(owner, false);
      owner.stateCode = 2;
      break;
    // Verification error: same retry path, but the reader status is set to READ_FAILED first and
    // the final stateCode is 1.
    case 10003: 
      owner.setStatus(NFCardReader.READER_STATUS.READ_FAILED);
      DeviceSession.retryCount = DeviceSession.retryCount - 1;
      owner.closeConnection();
      DeviceSession.resetOrderTimes(owner, 1);
      SenterLog.log("SENTER.STAGE_LOG", "验证出现错误重试！" + DeviceSession.retryCount);
      DeviceSession.clearInfoRequested(owner, false);
      if (DeviceSession.retryCount >= 0)
      {
        owner.busy = true;
        owner.beginConnect();
        break;
      }
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
      }
      owner.cachedCard.reset();
      owner.busy = false;
      owner.success = false;
      owner.stateCode = 1;
      DeviceSession.setConnectState(owner, false);
      break;
    case ConsantHelper.READ_CARD_START: 
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
      }
      owner.setStatus(NFCardReader.READER_STATUS.READ_START);
      break;
    case ConsantHelper.READ_CARD_PROGRESS: 
    {
      // A new Message is built because Android marks the one being handled as in use, and it
      // cannot be sent again.
      Message progressMessage = new Message();
      progressMessage.what = message.what;
      progressMessage.obj = ((Integer)message.obj).intValue();
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendMessage(progressMessage);
      }
      break;
    }
    case ConsantHelper.READ_CARD_SUCCESS: 
    {
      new IdentityCard();
      // obj must carry the IdentityCard that was read; its fields are copied into owner.cardInfo
      // one by one.
      IdentityCard card = (IdentityCard)message.obj;
      owner.cardInfo.cardNo = card.number;
      owner.cardInfo.name = card.name;
      owner.cardInfo.sex = card.sex;
      owner.cardInfo.ethnicity = card.ehtnic;
      owner.cardInfo.address = card.address;
      owner.cardInfo.authority = card.signedBy;
      String startDate = card.startDate;
      String endDate = card.endDate;
      SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
      SimpleDateFormat rawFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
      String birth = "";
      try
      {
        // The birthday arrives as yyyyMMdd, e.g. 19900102 becomes 1990 年 01 月 02 日; if parsing
        // fails, birth stays an empty string.
        birth = birthFormat.format(rawFormat.parse(card.birthday));
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }
      owner.cardInfo.birth = birth;
      try
      {
        // Dates are reformatted to yyyy.MM.dd. An end date containing 长期 is kept verbatim, and if
        // a parse fails the values not yet converted stay raw.
        startDate = displayFormat.format(rawFormat.parse(card.startDate));
        if (card.endDate.contains("长期")) {
          endDate = card.endDate;
        } else {
          endDate = displayFormat.format(rawFormat.parse(card.endDate));
        }
      }
      catch (Exception e)
      {
        SenterLog.log("test", e.toString());
      }
      // With 20100101 and 20200101 the period reads 2010.01.01-2020.01.01.
      owner.cardInfo.period = (startDate + "-" + endDate);
      owner.cardInfo.dn = card.DN;
      owner.cardInfo.SAMID = card.SAMID;
      Message cardMessage = new Message();
      cardMessage.what = message.what;
      cardMessage.obj = message.obj;
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendMessage(cardMessage);
      }
      // busy is cleared here, but success and stateCode 0 are set only when the photo message
      // arrives.
      owner.busy = false;
      System.gc();
      break;
    }
    case ConsantHelper.READ_PHOTO_SUCESS: 
    {
      byte[] avatar = (byte[])message.obj;
      owner.cardInfo.avatar = avatar;
      DeviceSession.setConnectState(owner, false);
      owner.success = true;
      owner.stateCode = 0;
      Message avatarMessage = new Message();
      avatarMessage.what = ConsantHelper.READ_PHOTO_SUCESS;
      avatarMessage.obj = ((byte[])message.obj);
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendMessage(avatarMessage);
      }
      break;
    }
    // Server unreachable: same retry path. When retries run out, the callback gets
    // SERVER_CANNOT_CONNECT rather than READ_CARD_FAILED and stateCode becomes -1.
    case ConsantHelper.SERVER_CANNOT_CONNECT: 
      DeviceSession.resetOrderTimes(owner, 1);
      DeviceSession.retryCount = DeviceSession.retryCount - 1;
      owner.closeConnection();
      DeviceSession.clearInfoRequested(owner, false);
      SenterLog.log("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
      if (DeviceSession.retryCount >= 0)
      {
        owner.busy = true;
        owner.beginConnect();
        break;
      }
      if (owner.callbackHandler != null) {
        owner.callbackHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
      }
      owner.cachedCard.reset();
      owner.busy = false;
      owner.success = false;
      DeviceSession.setConnectState(owner, false);
      owner.stateCode = -1;
      break;
    default: 
      break;
    }
  }
}
