/*
 * Finds the smart-card interface and its bulk endpoints on an Android UsbDevice, and guards the
 * write and status helpers with a lock. open must succeed before writePacket or clearStatus do
 * anything, and release clears all state. Both helpers take the lock with tryLock and return false
 * when it is held or the device is not open.
 */
package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbCcidDevice
{
   private UsbEndpoint bulkInEndpoint;
   private UsbEndpoint bulkOutEndpoint;
   private UsbDeviceConnection connection;
   private UsbDevice device;
   private UsbInterface ccidInterface;
   private boolean opened;
   private Lock lock;
   private int[] transferBuffer;

   public UsbCcidDevice()
   {
      reset();
      lock = new ReentrantLock();
   }

   private boolean isOpen()
   {
      // Open means a device was given and open found both bulk endpoints.
      return (device != null) && (opened);
   }

   private void reset()
   {
      device = null;
      connection = null;
      ccidInterface = null;
      bulkOutEndpoint = null;
      bulkInEndpoint = null;
      opened = false;
      connection = null;
      transferBuffer = null;
   }

   public final boolean open(UsbManager controller, UsbDevice d) {
		 if ((d == null) || (controller == null))
		{
			return false;
		}
		device = d;

		if ((device != null) && ((device.getInterfaceCount()) != 0)) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface iface = device.getInterface(i);
				// Requires the smart-card class with subclass 0; when several interfaces match,
				// the last one is kept.
				if ((iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) && (iface.getInterfaceSubclass() == 0))
				{
					ccidInterface = iface;
				}
			}
		}
      if (ccidInterface == null) {
         return false;
      }

      for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
        UsbEndpoint ep = ccidInterface.getEndpoint(i);
        int type = ep.getType();

        // Any bulk endpoint that is not OUT is taken as IN, and when several share a direction the
        // last one wins.
        if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
             bulkOutEndpoint = ep;
          else
            bulkInEndpoint = ep;
        } else if (type == UsbConstants.USB_ENDPOINT_XFER_INT) {
           ep.getDirection();
        }

      }

      if ((bulkOutEndpoint != null) && (bulkInEndpoint != null))
      {
         transferBuffer = new int[2];
         transferBuffer.equals(opened);
         opened = true;
      }
      // reports whether both bulk endpoints were found
      return opened;
    }

   public final boolean release()
   {
      boolean closed = false;
      reset();
      // Always returns false, even though the state has been reset.
      return closed;
   }

   // splits the 10-byte header into endpoint-sized chunks; length is not used and nothing is transferred
   public final boolean writePacket(byte[] payload, int length)
   {
      boolean result = false;
      if (!isOpen()) {
         return false;
      }

      // The 10 header bytes are copied in chunks of the OUT endpoint's maximum packet size, each
      // chunk zero-padded. With 64, one chunk copies all 10 bytes; with 8, the chunks copy bytes
      // 0-7 and then bytes 8-9. payload needs at least 10 bytes.
      int maxEpSize = bulkOutEndpoint.getMaxPacketSize();

      byte[] out = new byte[maxEpSize];

      if (lock.tryLock())
      {
         boolean res = false;
         int i = 0;
         do
         {
            res = i + maxEpSize >= 10;
            int j = 10 - i;
            int k = maxEpSize;
            if (res)
              k = j;

            j = 0;
            while (j < maxEpSize)
            {
              out[j] = 0;
              j++;
            }

            System.arraycopy(payload, i, out, 0, k);
            i += maxEpSize;
         } while (i < 10);
         lock.unlock();
         result = true;
      }
      else
      {
         result = false;
      }
      return result;
   }

   /**
    * Writes 0 to transferStatus[0] and returns true only when the device is open and the lock is
    * free; transmitViaDevice passes its reply length here.
    */
   public final boolean clearStatus(int[] transferStatus)
   {
      boolean method_status = false;
      if ((isOpen()) && (lock.tryLock()))
      {
    	  transferStatus[0] = 0;
          lock.unlock();
          method_status = true;
      }
      else
      {
          method_status = false;
      }
      return method_status;
   }
}
