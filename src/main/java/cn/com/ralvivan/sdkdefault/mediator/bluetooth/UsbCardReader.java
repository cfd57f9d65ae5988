/*
 * A USB card reader with a static map where UsbCardFileReadTask leaves finished files for readFile
 * to collect.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.connection.BaseUsbCardReader;

import java.util.HashMap;
import java.util.Map;

public final class UsbCardReader
  extends BaseUsbCardReader
{
  static volatile Map cache;
  
  public UsbCardReader(UsbManager manager, UsbDevice device)
  {
    super(manager, device);
    // Every construction replaces the shared cache, discarding files from an earlier reader.
    cache = new HashMap();
  }
  
  public final byte[] readFile(int index)
    throws Exception
  {
    return (byte[])new UsbResponseWaiter(this, this, cache, index).call();
  }
}
