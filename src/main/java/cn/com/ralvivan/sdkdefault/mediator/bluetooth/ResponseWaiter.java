/*
 * Waits briefly, holding the reader's monitor, for a file index to appear in a result map and
 * returns its bytes, throwing if it never appears.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

final class ResponseWaiter
  implements Callable
{
  private Map map;
  private CardReader reader;
  private int key;
  /**
   * Counts sleeps for this waiter only; getFileData builds a new waiter per call, so each call
   * starts from zero.
   */
  private int pollCount = 0;
  
  ResponseWaiter(CardReader outer, CardReader target, Map results, int index)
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
      // Only a missing entry fails; an entry shorter than two bytes is returned as it is.
      if (map.get(key) == null) {
        throw new Exception("NFC卡读取失败!");
      }
    }
    return map.get(key);
  }
}
