/*
 * Performs a chunked card file read over USB while holding the UsbCardReader's monitor. It sends
 * each file's select command, then requests the file in chunks of up to 80 bytes, wrapping every
 * frame with FrameCodec.padTo64 before UsbCardReader.exchange. Replies carry two leading bytes
 * ahead of the data, so each copy starts at offset 2. Finished files go into the static
 * UsbCardReader.cache, where UsbResponseWaiter reads them. It returns true after a notify, or
 * false with the reader closed once a file's retries run out.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Chunked file read over USB; each request is wrapped by padTo64 and results go to
 * UsbCardReader.cache.
 */
final class UsbCardFileReadTask
  implements Callable
{
  private UsbCardReader reader;
  
  UsbCardFileReadTask(UsbCardReader cardReader)
  {
    reader = cardReader;
  }
  
  public final Boolean readFiles()
  {
    synchronized (reader)
    {
      int fileCount = FrameCodec.bufferSizes.length;
      // The shared static frame is patched in place: bytes 2 and 3 take the offset and byte 4 the
      // chunk length.
      byte[] frame = FrameCodec.readCardFrame;
      for (int j = 0; j < fileCount; j++)
      {
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(FrameCodec.commandFrames[j]));
        // The select reply is only logged and never checked.
        byte[] reply = reader.exchange(FrameCodec.padTo64(FrameCodec.commandFrames[j]));
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(reply));
        SenterLog.log("SENTER.DEVICE_LOG", "返回:" + ByteUtils.toHex(reply));
        int fileLength = FrameCodec.bufferSizes[j];
        byte[] fileData = new byte[fileLength];
        SenterLog.log("SENTER.DEVICE_LOG", "文件长度:" + fileLength);
        int start = 0;
        int pos = 0;
        int retryCount = 0;
        while (pos < fileLength)
        {
          SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", new Object[] { Integer.valueOf(start) }));
          byte[] offset = ByteUtils.intToBytes(pos);
          frame[2] = offset[1];
          frame[3] = offset[0];
          int chunkLength;
          // E.g. a 100-byte file is requested as 80 bytes at offset 0, then 20 at offset 80, with
          // pos set straight to 100.
          if (pos + 80 > fileLength)
          {
            chunkLength = fileLength - pos;
            frame[4] = ((byte)(fileLength - pos));
            pos = fileLength;
          }
          else
          {
            frame[4] = 80;
            chunkLength = 80;
            pos += 80;
          }
          SenterLog.log("SENTER.DEVICE_LOG", "请求:" + ByteUtils.toHex(frame));
          byte[] response = reader.exchange(FrameCodec.padTo64(frame));
          SenterLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHex(response));
          // The length check allows for the copy starting at offset 2, so the reply must
          // hold chunkLength + 2 bytes for the copy to succeed.
          if ((response != null) && (response.length >= chunkLength + 2))
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", new Object[] { Integer.valueOf(start), Integer.valueOf(chunkLength) }));
            // E.g. a full chunk needs a reply of at least 82 bytes; bytes 2 to 81 fill fileData
            // from start.
            System.arraycopy(response, 2, fileData, start, chunkLength);
            SenterLog.log("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils.toHex(Arrays.copyOfRange(fileData, start, chunkLength + start)));
            // start follows pos after each good chunk, capped at fileLength, so a rewound retry
            // writes to the same place.
            start = start + 80 > fileLength ? fileLength : start + 80;
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("j=%d", new Object[] { Integer.valueOf(pos) }));
            if (pos == fileLength)
            {
              UsbCardReader.cache.put(j, fileData);
              SenterLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.toHex(fileData) + String.format("%d", new Object[] { Integer.valueOf(fileData.length) }));
            }
            continue;
          }
          // The retry count covers every chunk of one file: three retries in all, and the fourth
          // short or null reply ends the read.
          if (retryCount > 2)
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
            // The reader is closed before failure is reported; a successful run leaves it open.
            reader.close();
            return Boolean.valueOf(false);
          }
          SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", new Object[] { Integer.valueOf(retryCount) }));
          retryCount++;
          // Rewind so the failed chunk is requested again
          pos -= chunkLength;
        }
      }
      reader.notify();
      return Boolean.valueOf(true);
    }
  }
  
  @Override
  public final Object call()
  {
    return readFiles();
  }
}
