/*
 * Waits about 24 ms at most, holding the UsbCardReader's monitor, for a file index to appear in
 * the result map, then returns its bytes or throws.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

public final class UsbResponseWaiter
  implements Callable
{
  private Map map;
  private UsbCardReader reader;
  private int key;
  private int pollCount = 0;
  
  UsbResponseWaiter(UsbCardReader outer, UsbCardReader target, Map results, int index)
  {
    this.map = results;
    key = index;
    reader = target;
  }
  
  @Override
  public final Object call()
    throws Exception
  {
    synchronized (reader)
    {
      // Poll for a result of at least two bytes, giving up after two waits
      while ((map.get(key) == null) || (((byte[])map.get(key)).length < 2))
      {
        try
        {
          // An interrupted sleep skips the count below and loops again, so interrupts do not use
          // up the two polls.
          Thread.sleep(12L);
          this.pollCount++;
          if (this.pollCount < 2) {
            continue;
          }
        }
        catch (InterruptedException e)
        {
          SenterLog.log("SENTER.NFC_CARD_LOG", "Interrupted!");
          continue;
        }
        break;
      }
      // Only a missing entry throws; an entry still under two bytes is returned as it is.
      if (map.get(key) == null) {
        throw new Exception("NFC卡读取失败!");
      }
    }
    return map.get(key);
  }
}
