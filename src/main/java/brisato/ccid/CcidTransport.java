/*
 * Frames CCID-style commands and exchanges them with a reader, mostly through a
 * HardwareInterface's Tx and Rx. Public methods set a command byte and parameters and delegate to
 * private exchanges, which build a 10-byte header (command, length, slot, sequence, three
 * parameter bytes) plus any payload, send it, check the reply type and status byte, and copy the
 * reply payload out. The static sequence counter is shared by all instances and reset to 0 by
 * every constructor. Exchanges that use mLock take it with tryLock, so an overlapping call on the
 * same instance returns 3 at once instead of waiting.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CcidTransport
{
   private static final byte CCID_CMD_PW_OFF       = 0x63;
   private static final byte CCID_CMD_XFR_BLOCK    = 0x6f;
   private static final byte CCID_CMD_READ_DATA    = 0x65;
   private static final byte CCID_CMD_ESCAPE_DATA_EXCHANGE = 0x6b;

   // sequence counter shared by all commands sent through a HardwareInterface
   private static byte sSequence = 0;
   /**
    * Reply status shifted left 8 plus the reply's error byte, set when the reader reports an
    * error; each exchange that takes mLock clears it first.
    */
   private int mError;
   public byte mSlot = 0;
   public byte[] responseBuffer = new byte[2];
   public byte mChainParam = 0;
   private Lock mLock = new ReentrantLock();
   /**
    * Sequence counter used only by the UsbCcidDevice path, separate from sSequence.
    */
   private byte mSequence = 0;

   public CcidTransport()
   {
      sSequence = 0;
   }

   /**
    * Sends a header-only command through the UsbCcidDevice without taking mLock or touching
    * mError. It returns 0 only when writePacket and clearStatus both return true, byte 0 of the
    * local reply buffer is 0x81 and the status high nibble is clear; then byte 9 goes to extraOut.
    * A set high nibble returns 2, and every other outcome, including an exception, returns 1.
    */
   private int transmitViaDevice(final UsbCcidDevice device, final byte command, final byte[] params, final byte[] statusOut, final byte[] extraOut)
   {
      int err = 1;
      byte[] localParams = new byte[10];
      byte[] responseBuffer = new byte[10];
      int[] rspLength = new int[1];

      try {
         localParams[0] = command;
         localParams[1] = 0;
         localParams[2] = 0;
         localParams[3] = 0;
         localParams[4] = 0;
         localParams[5] = 0;
         // Post-increment sends the current value, and the byte wraps from 127 to -128, so
         // sequence numbers cycle through 256 values.
         localParams[6] = mSequence++;
         localParams[7] = params[0];
         localParams[8] = params[1];
         localParams[9] = params[2];

         rspLength[0] = 10;

         err = 1;
         if (device.writePacket(localParams, 10) && (device.clearStatus(rspLength)) && (responseBuffer[0] & 0xff) == 0x81) {
            byte status = responseBuffer[7];

            statusOut[0] = status;
            if ((status & 0xff & 0xF0) == 0) {
               extraOut[0] = responseBuffer[9];
               err = 0;
            } else {
               err = 2;
            }
         }
      }
      catch (Exception e)
      {
         err = 1;
      }
      return err;
   }

   /**
    * Sends command plus length payload bytes and waits for the reply with receiveResponse. The
    * param argument goes into header byte 5, where callers pass the slot. On success the reply
    * payload goes into statusOut and its length into lengthOut. payload may be null when length is
    * 0, because the copy loop then never runs.
    */
   private int exchangeCommand(final HardwareInterface iface, final byte command, final byte param, final byte[] params,
                               final byte[] payload, final int length, final byte[] statusOut, final int[] lengthOut)
   {
      byte[] buffer = new byte[length + 10];
      byte[] recBuffer = new byte[271];
      int[] bufLen = new int[1];
      Object[] args;

      args = new Object[] { Integer.toHexString(command) };
      int err;

      boolean lockStatus = mLock.tryLock();
      if (lockStatus) {
         mError = 0;
         try
         {
            buffer[0] = command;
            // Length is stored little-endian in bytes 1 and 2, e.g. 300 gives low byte 44 and high
            // byte 1; bytes 3 and 4 stay 0.
            byte lengthLo = (byte)(length % 256);

            byte lengthHi = (byte)(length / 256);
            buffer[1] = lengthLo;
            buffer[2] = lengthHi;
            buffer[3] = 0;
            buffer[4] = 0;
            buffer[5] = param;
            buffer[6] = sSequence++;
            buffer[7] = params[0];
            buffer[8] = params[1];
            buffer[9] = params[2];

            int i = 0;
            while (i < length)
            {
               buffer[(i + 10)] = payload[i];
               i++;
            }
            bufLen[0] = 271;
            boolean tx = iface.Tx(buffer, length + 10);
            int rxResult;
            int status;
            if (!tx)
            {
               err = 1;

               // mLock is released separately in every branch, including the catch, so each path
               // unlocks exactly once.
               mLock.unlock();
            }
            else
            {
                rxResult = receiveResponse(iface, recBuffer, bufLen);
                if (rxResult == 0) {
                  status = recBuffer[7] & 0xff & 0xff;

                  // The size check runs before the status test, so a reply that is too short, too
                  // long or larger than statusOut returns 1 even when the reader also reported an
                  // error.
                  if (!hasPayloadRoom(bufLen[0], recBuffer.length, statusOut)) {
                     err = 1;
                     mLock.unlock();
                  } else if ((status & 0xff & 0xC0) == 0) {
                     lengthOut[0] = bufLen[0] - 10;
                     int j = 0;
                     while (j < bufLen[0] - 10)
                     {
                        statusOut[j] = recBuffer[(j + 10)];
                        j += 1;
                     }
                     lengthOut[0] = (bufLen[0] - 10);
                     err = 0;
                     mLock.unlock();
                  } else {
                     err = 2;
                     // Example: status 0x41 and error byte 0xFE give 0x41FE.
                     mError = ((status << 8) + (recBuffer[8] & 0xff));
                     args = new Object[] { Integer.toHexString(mError) };

                     mLock.unlock();
                  }
                } else
               {
                  err = rxResult;
                  mLock.unlock();
               }
             }
         }
         catch (Exception e)
         {
             Object[] logArgs;
             logArgs = new Object[] { Integer.toHexString(command), e.getMessage() };
             err = 1;

            mLock.unlock();
         }
      }
      else
      {
         err = 3;
      }
      return err;
   }

   /**
    * Sends a 10-byte header with no payload and reads one 10-byte reply with Rx, with no retry on
    * time extensions. Only a reply of type 0x81 can succeed. In that case the raw status byte
    * always goes to statusOut, and extraOut receives byte 9 when the status high nibble is clear.
    */
   private int exchangeShortCommand(final HardwareInterface iface, final byte command, final byte slotNumber, final byte[] params, final byte[] statusOut, final byte[] extraOut)
   {
      final int ERROR_EXCEPTION = 1;
      final int ERROR_UNKNOWN = 2;
      final int ERROR_BUSY = 3;
      final int CCID_CMD_RDR_TO_PC_DATA = 0x81;

      int err = ERROR_EXCEPTION;
      byte[] localParams = new byte[10];
      byte[] responseBuffer = new byte[10];
      int[] rspLength = new int[1];

      Object[] cmdPars = new Object[] {Integer.toHexString(command)};
      boolean lockState = mLock.tryLock();
      if (lockState == true) {
         mError = 0;
         try {
            localParams[0] = command;
            localParams[1] = 0;
            localParams[2] = 0;
            localParams[3] = 0;
            localParams[4] = 0;
            localParams[5] = slotNumber;
            localParams[6] = sSequence++;
            localParams[7] = params[0];
            localParams[8] = params[1];
            localParams[9] = params[2];

            rspLength[0] = 10;
            if (iface.Tx(localParams, 10)) {
               if (iface.Rx(responseBuffer, rspLength)) {
                  if ((responseBuffer[0] & 0xff) == CCID_CMD_RDR_TO_PC_DATA) {
                     int status = responseBuffer[7] & 0xff;

                     err = ERROR_EXCEPTION;
                     statusOut[0] = responseBuffer[7];
                     if ((status & 0xff & 0xF0) == 0) {
                        extraOut[0] = responseBuffer[9];
                        err = 0;
                     } else {
                        err = ERROR_UNKNOWN;
                        mError = ((status << 8) + (responseBuffer[8] & 0xff));
                     }
                  }
              } else {err = ERROR_EXCEPTION;}
            } else {err = ERROR_EXCEPTION;}
         } catch (Exception e) {
             Object[] logArgs = new Object[] {Integer.toHexString(command), e.getMessage()};
             err = ERROR_EXCEPTION;
         }

         // A single unlock after the try covers both the normal path and the exception path.
         mLock.unlock();
      } else {
         err = ERROR_BUSY;
      }
      return err;
   }

	// reads responses until the reader stops requesting time extensions
	private static int receiveResponse(final HardwareInterface iface, final byte[] pResponse, final int[] pResponseLength)
	{
	  boolean comErr;

	  int error = 1;
	  while (true) {
		  try {
			  comErr = iface.Rx(pResponse, pResponseLength);

		  }
		  catch (Exception e) {
			  Object[] logArgs = new Object[1];
			  logArgs[0] = e.getMessage();
			  break;
		  }

		  // A reply counts only when Rx succeeds, reports at most 271 bytes and has type 0x80.
		  // Status 0x80 in byte 7 means wait 80 ms and read again, and any other status ends the
		  // loop with 0. Every other outcome returns 1, including an exception from Rx.
		  if ((comErr) && (pResponseLength[0] <= 271)) {
			  if ((pResponse[0] & 0xff) == 0x80) {
				  if ((pResponse[7] & 0xff) != 0x80) {
					  error = 0;
					  break;
				}
			  }else
				  break;
		  }else
			  break;
		  try {
			  Thread.sleep(80);
		  } catch (InterruptedException ex) {
			  Object[] sleepLogArgs = new Object[1];
			  sleepLogArgs[0] = ex.getMessage();
		  }
		  // Restores the receive capacity for the next Rx, since the previous call left the
		  // received length in this slot.
		  pResponseLength[0] = 271;
	  }

	  return error;
	}

   /**
    * Sends a header plus txLen payload bytes and reads a single reply with Rx, which must have
    * type 0x82. status works in both directions: status[0] goes out in header byte 7 and, on
    * success, is replaced by reply byte 9. txBuf may be null when txLen is 0.
    */
   private int exchangeLongCommand(final HardwareInterface iface,
		   final byte command,
		   final byte slotNumber,
		   final byte[] txBuf,
		   final int txLen,
		   final byte[] rxBuf,
		   final int[] rxLen,
		   final byte[] status)
   {
      int err = 1;
      byte[] buf = new byte[txLen + 10];
      byte[] rspBuffer = new byte[271];
      int[] rspLength = new int[1];

      if (mLock.tryLock())
      {
         mError = 0;
         try
         {
            buf[0] = command;
            // Only the low byte of txLen is written, so 300 would appear as 44; bytes 2 to 4 are
            // 0.
            buf[1] = (byte)txLen;
            buf[2] = 0;
            buf[3] = 0;
            buf[4] = 0;
            buf[5] = slotNumber;
            buf[6] = (sSequence++);
            buf[7] = status[0];
            buf[8] = 0;
            buf[9] = 0;

            rspLength[0] = 271;
            for (int i = 0; i < txLen; i++)
              buf[(i+10)] = txBuf[i];

            if (iface.Tx(buf, txLen + 10)) {
               if (iface.Rx(rspBuffer, rspLength)) {
                  if ((rspBuffer[0] & 0xff) == 0x82) {
                     int status_ext = rspBuffer[7] & 0xff;

                     err = 1;
                     // A good status whose payload does not fit rxBuf returns 1; a status with the
                     // high nibble set returns 2 and sets mError.
                     if ((status_ext & 0xff & 0xF0) == 0 && !hasPayloadRoom(rspLength[0], rspBuffer.length, rxBuf)) {
                        err = 1;
                     } else if ((status_ext & 0xff & 0xF0) == 0) {
                        rxLen[0] = (rspLength[0] - 10);
                        status[0] = rspBuffer[9];
                        for (int j = 0; j < rspLength[0] - 10; j++) {
                           rxBuf[j] = rspBuffer[(j + 10)];
                        }
                        err = 0;
                     } else {
                        err = 2;
                        mError = ((status_ext << 8) + (rspBuffer[8] & 0xff));
                     }
                  }
               }
            }
         }
         catch (Exception ex)
         {
            Object[] logArgs = { Integer.toHexString(command), ex.getMessage() };
            err = 1;
         }
         mLock.unlock();
      }
      else
      {
         err = 3;
      }
      return err;
   }

   /**
    * Requires the response to hold at least the 10-byte header and to be no longer than the buffer
    * it was read into. Its payload must also fit dest, and a null dest has room for nothing.
    * Example: a 14-byte response fits a 4-byte dest but not a 3-byte one.
    */
   private static boolean hasPayloadRoom(final int responseLength, final int bufferLength, final byte[] dest)
   {
      int payloadLength = responseLength - 10;
      return payloadLength >= 0 && responseLength <= bufferLength && payloadLength <= (dest == null ? 0 : dest.length);
   }

   /**
    * Holds a reader error only after a result of 2. The device path never updates it, so after
    * that path it keeps the value from the last locked exchange.
    */
   public final int getErrorCode()
   {
      return mError;
   }

   /**
    * Sends command 0x63 through the device with zero parameters and discards the returned status
    * and extra byte.
    */
   public final int getStatusViaDevice(final UsbCcidDevice device)
   {
      byte[] params = new byte[3];
      byte[] status = new byte[1];
      byte[] extra = new byte[2];
      return transmitViaDevice(device, CCID_CMD_PW_OFF, params, status, extra);
   }

	public final int readFromDevice(final UsbCcidDevice device, final byte[] statusOut, final byte[] extraOut)
	{
		final byte[] params = new byte[3];
		return transmitViaDevice(device, CCID_CMD_READ_DATA, params, statusOut, extraOut);
	}
   /**
    * Same command as getStatusViaDevice, sent to the given slot through the interface; the status
    * and extra bytes are discarded.
    */
   public final int getStatus(final HardwareInterface iface, final byte slotNumber) {
      byte[] params = new byte[3];
      byte[] status = new byte[1];
      byte[] extra = new byte[2];
      return exchangeShortCommand(iface, CCID_CMD_PW_OFF, slotNumber, params, status, extra);
   }

   /**
    * Sends command 0x6f with blockId in header byte 7 and the first two params entries in bytes 8
    * and 9, so params needs at least two elements.
    */
   public final int transferCommand(final HardwareInterface iface,
		   final byte slotNumber,
		   final byte blockId,
		   final byte[] params,
		   final byte[] txBuf,
		   final int txLen,
		   final byte[] statusOut,
		   final int[] lengthOut)
   {
      byte[] localParams = new byte[3];
  	  localParams[0] = blockId;
	  localParams[1] = params[0];
	  localParams[2] = params[1];

      return exchangeCommand(iface,
                             CCID_CMD_XFR_BLOCK,
                             slotNumber,
                             localParams,
                             txBuf,
                             txLen,
                             statusOut,
                             lengthOut);
   }

   /**
    * Sends command 98 with no outgoing payload and control in header byte 7; the reply payload is
    * written into txBuf and its length into lengthOut.
    */
   public final int sendPayload(final HardwareInterface iface, final byte slotNumber, final byte control, final byte[] txBuf, final int[] lengthOut)
   {
      byte[] params = new byte[3];
      params[0] = control;
      return exchangeCommand(iface, (byte)98, slotNumber, params, null, 0, txBuf, lengthOut);
   }

   /**
    * Sends buffer as the payload of command 0x6b with zero parameter bytes and reads one reply
    * with Rx, which must have type 0x83. A status with any high-nibble bit set returns 2 and sets
    * mError before the reply size is checked.
    */
   public final int sendCommandRaw(final HardwareInterface iface, final byte slot, final byte[] buffer, final int bufferLength, final byte[] respPayload, final int[] payloadLength)
   {
      int result = 2;
      byte[] localParams = new byte[bufferLength + 10];
      byte[] rspBuffer = new byte[271];
      int[] rspLength = new int[1];

      if (mLock.tryLock())
      {
         mError = 0;
         try
         {
            localParams[0] = CCID_CMD_ESCAPE_DATA_EXCHANGE;
            byte lengthLo = (byte)(bufferLength % 256);
            byte lengthHi = (byte)(bufferLength / 256);
            localParams[1] = lengthLo;
            localParams[2] = lengthHi;
            localParams[3] = 0;
            localParams[4] = 0;
            localParams[5] = slot;
            localParams[6] = sSequence++;
            localParams[7] = 0;
            localParams[8] = 0;
            localParams[9] = 0;

            for (int i = 0; i < bufferLength; i++)
              localParams[(i + 10)] = buffer[i];

            rspLength[0] = 271;

            // Set to 1 before sending, so a transport failure or an unexpected reply type reports
            // 1 rather than the initial 2.
            result = 1;
            if (iface.Tx(localParams, bufferLength + 10)) {
               if (iface.Rx(rspBuffer, rspLength)) {
                  if ((rspBuffer[0] & 0xff) == 0x83) {
                     int status = rspBuffer[7] & 0xff;
                     result = 2;

                     if ((status & 0xF0) != 0) {
                        mError = ((status << 8) + (rspBuffer[8] & 0xff));
                     } else if (!hasPayloadRoom(rspLength[0], rspBuffer.length, respPayload)) {
                        result = 1;
                     } else {
                        for (int i = 0; i < rspLength[0] - 10; i++)
                           respPayload[i] = rspBuffer[(i + 10)];
                        payloadLength[0] = (rspLength[0] - 10);
                        result = 0;
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            Object[] logArgs = new Object[] { e.getMessage() };
            result = 1;
         }
         mLock.unlock();
      }
      else
      {
         result = 3;
      }
      return result;
   }

   /**
    * Command 97 through the single-reply exchange; status[0] is sent in header byte 7 and
    * overwritten by reply byte 9 on success.
    */
   public final int transferData(final HardwareInterface iface, final byte slotNumber, final byte[] txBuf, final int txLength, final byte[] rxBuf, final int[] rxLength, byte[] status)
   {
      return exchangeLongCommand(iface, (byte)97, slotNumber, txBuf, txLength, rxBuf, rxLength, status);
   }

   /**
    * Header-only command 0x65; statusOut receives the raw status and extraOut receives the reply's
    * byte 9.
    */
   public final int readData(final HardwareInterface iface, final byte slotNumber, final byte[] statusOut, final byte[] extraOut)
   {
      final byte[] params = new byte[3];

      return exchangeShortCommand(iface, CCID_CMD_READ_DATA, slotNumber, params, statusOut, extraOut);
   }

	/**
	 * Command 108 with no outgoing data; status[0] is zeroed first because exchangeLongCommand
	 * sends it in header byte 7.
	 */
	public final int readDataWithStatus(final HardwareInterface iface, final byte slot, final byte[] rxBuf,
		final int[] rxLengthOut, final byte[] status)
	{
		status[0] = 0;
		return exchangeLongCommand(iface, (byte)108, slot, null, 0, rxBuf, rxLengthOut, status);
	}

}
