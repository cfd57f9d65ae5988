package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Same chunked file read as IdCardReadTask but through CardReader.transceive, storing results in
 * CardReader.cache.
 */
final class CardFileReadTask
  implements Callable
{
  private CardReader reader;
  
  CardFileReadTask(CardReader cardReader)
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
        byte[] reply = reader.transceive(FrameCodec.commandFrames[j]);
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(FrameCodec.commandFrames[j]));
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
          byte[] response = reader.transceive(frame);
          SenterLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHex(response));
          // Here the reply is copied from offset 0, unlike the other readers which skip two bytes.
          if ((response != null) && (response.length >= j_len))
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", new Object[] { Integer.valueOf(start), Integer.valueOf(j_len) }));
            System.arraycopy(response, 0, fileData, start, j_len);
            SenterLog.log("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils.toHex(Arrays.copyOfRange(fileData, start, j_len + start)));
            start = start + 80 > k ? k : start + 80;
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("j=%d", new Object[] { Integer.valueOf(pos) }));
            if (pos == k)
            {
              CardReader.cache.put(j, fileData);
              SenterLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.toHex(fileData) + String.format("%d", new Object[] { Integer.valueOf(fileData.length) }));
            }
            continue;
          }
          // The fourth failure of any chunk in a file ends the read without notifying the reader.
          if (tc > 2)
          {
            SenterLog.log("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
            CardReader failedReader = reader;
            CardStatus status = CardStatus.CARD_LOST;
            return Boolean.valueOf(false);
          }
          SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", new Object[] { Integer.valueOf(tc) }));
          tc++;
          // Rewind so the failed chunk is requested again
          pos -= j_len;
        }
      }
      CardReader finishedReader = reader;
      CardStatus status = CardStatus.READ_OK;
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
