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
      byte[] frame = FrameCodec.readCardFrame;
      for (int j = 0; j < fileCount; j++)
      {
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(FrameCodec.commandFrames[j]));
        byte[] reply = reader.exchange(FrameCodec.padTo64(FrameCodec.commandFrames[j]));
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(reply));
        SenterLog.log("SENTER.DEVICE_LOG", "返回:" + ByteUtils.toHex(reply));
        int k = FrameCodec.bufferSizes[j];
        byte[] fileData = new byte[k];
        SenterLog.log("SENTER.DEVICE_LOG", "文件长度:" + k);
        int start = 0;
        int pos = 0;
        int tc = 0;
        while (pos < k)
        {
          SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", new Object[] { Integer.valueOf(start) }));
          byte[] offset = ByteUtils.intToBytes(pos);
          frame[2] = offset[1];
          frame[3] = offset[0];
          int j_len;
          if (pos + 80 > k)
          {
            j_len = k - pos;
            frame[4] = ((byte)(k - pos));
            pos = k;
          }
          else
          {
            frame[4] = 80;
            j_len = 80;
            pos += 80;
          }
          SenterLog.log("SENTER.DEVICE_LOG", "请求:" + ByteUtils.toHex(frame));
          byte[] response = reader.exchange(FrameCodec.padTo64(frame));
          SenterLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHex(response));
          // The length check allows for the copy starting at offset 2, so the reply must
          // hold j_len + 2 bytes for the copy to succeed.
          if ((response != null) && (response.length >= j_len + 2))
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", new Object[] { Integer.valueOf(start), Integer.valueOf(j_len) }));
            System.arraycopy(response, 2, fileData, start, j_len);
            SenterLog.log("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils.toHex(Arrays.copyOfRange(fileData, start, j_len + start)));
            start = start + 80 > k ? k : start + 80;
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("j=%d", new Object[] { Integer.valueOf(pos) }));
            if (pos == k)
            {
              UsbCardReader.cache.put(j, fileData);
              SenterLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.toHex(fileData) + String.format("%d", new Object[] { Integer.valueOf(fileData.length) }));
            }
            continue;
          }
          // After three retries the reader is closed and the read fails without notifying.
          if (tc > 2)
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
            reader.close();
            return Boolean.valueOf(false);
          }
          SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", new Object[] { Integer.valueOf(tc) }));
          tc++;
          // Rewind so the failed chunk is requested again
          pos -= j_len;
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
