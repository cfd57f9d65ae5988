/*
 * A card reader that resends a command once on a null reply, with a static map where
 * CardFileReadTask leaves finished files for getFileData to pick up.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.BaseCardReader;

import java.util.HashMap;
import java.util.Map;

public final class CardReader
  extends BaseCardReader
{
  static volatile Map cache;
  
  private volatile Map responses = new HashMap();
  
  public CardReader()
  {
    // Each new instance replaces the shared cache, dropping files stored by an earlier reader.
    cache = new HashMap();
  }
  
  public final byte[] getFileData(int index)
    throws Exception
  {
    return (byte[])new ResponseWaiter(this, this, cache, index).call();
  }
  
  public final synchronized byte[] transceive(byte[] command)
  {
    byte[] response = sendCommand(command);
    // Only one resend is made; two null replies in a row return null to the caller.
    if (response == null) {
      response = sendCommand(command);
    }
    if (response != null)
    {
      SenterLog.log("SENTER.DEVICE_LOG", "卡返回正常");
    }
    else
    {
      SenterLog.log("SENTER.DEVICE_LOG", "卡返回失败");
      CardStatus status = CardStatus.CARD_LOST;
    }
    return response;
  }
}
