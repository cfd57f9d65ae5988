package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;

import java.util.concurrent.Callable;

/**
 * Reads every file listed in FrameCodec.bufferSizes from the card in chunks of at most 80 bytes
 * and stores each finished file in NfcResultCache.responses under its index.
 */
final class IdCardReadTask
  implements Callable
{
  private NfcResultCache owner;
  
  IdCardReadTask(NfcResultCache cache)
  {
    owner = cache;
  }
  
  public final Boolean readFiles()
  {
    // Holding the owner's monitor is required for the notify calls; every exit path notifies so a
    // thread waiting on the owner is woken whether the read succeeded or failed.
    synchronized (owner)
    {
      int fileCount = FrameCodec.bufferSizes.length;
      byte[] frame = FrameCodec.readCardFrame;
      for (int j = 0; j < fileCount; j++)
      {
        SenterLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", new Object[] { Integer.valueOf(j) }) + "---" + ByteUtils.toHex(FrameCodec.commandFrames[j]));
        // A send result of 248 is treated as a failed write and aborts the whole read.
        if (owner.write(FrameCodec.prefixLength(FrameCodec.commandFrames[j])) == 248)
        {
          owner.notify();
          return Boolean.valueOf(false);
        }
        if (FrameCodec.isAllFF(FrameCodec.readFrame(owner)))
        {
          owner.notify();
          return Boolean.valueOf(false);
        }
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
          // The offset goes into bytes 2 and 3 with the bytes of intToBytes swapped; the shared
          // readCardFrame is mutated in place, so concurrent users of it would clash without the
          // lock.
          frame[2] = offset[1];
          frame[3] = offset[0];
          int chunkLength;
          // The last chunk carries only the remainder, e.g. a 1024-byte file gives twelve 80-byte
          // chunks and one 64-byte chunk at offset 960.
          if (pos + 80 > fileLength)
          {
            chunkLength = fileLength - pos;
            frame[4] = ((byte)(fileLength - pos));
            pos = fileLength;
          }
          else
          {
            frame[4] = 80;
            pos += 80;
            chunkLength = 80;
          }
          SenterLog.log("SENTER.DEVICE_LOG", "请求:" + ByteUtils.toHex(frame));
          if (owner.write(FrameCodec.prefixLength(frame)) == 248)
          {
            owner.notify();
            SenterLog.log("SENTER.DEVICE_LOG", "c");
            return Boolean.valueOf(false);
          }
          byte[] response = FrameCodec.readFrame(owner);
          if (FrameCodec.isAllFF(response))
          {
            SenterLog.log("SENTER.DEVICE_LOG", "d");
            owner.notify();
            return Boolean.valueOf(false);
          }
          byte[] payload = FrameCodec.truncateToLength(response);
          SenterLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHex(payload));
          // A short reply is retried up to three times per file; retryCount is not reset between chunks,
          // so the budget is shared by all chunks of one file.
          if (FrameCodec.readLength(payload) < chunkLength + 2)
          {
            if (retryCount <= 2)
            {
              SenterLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", new Object[] { Integer.valueOf(retryCount) }));
              retryCount++;
              // Rewind so the failed chunk is requested again
              pos -= chunkLength;
              continue;
            }
            owner.notify();
            SenterLog.log("SENTER.DEVICE_LOG", "retun >2");
            return Boolean.valueOf(false);
          }
          // The payload's first two bytes are skipped, so the copy needs at least chunkLength + 2 bytes
          // in the payload.
          System.arraycopy(payload, 2, fileData, start, chunkLength);
          if (start + 80 > fileLength) {
            start = fileLength;
          } else {
            start += 80;
          }
          // A file is published only after its last chunk arrives, so responses never holds a
          // partial file.
          if (pos == fileLength)
          {
            NfcResultCache.responses.put(j, fileData);
            SenterLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.toHex(fileData) + String.format("%d", new Object[] { Integer.valueOf(fileData.length) }));
          }
        }
      }
      SenterLog.log("SENTER.DEVICE_LOG", "ok");
      owner.notify();
      return Boolean.valueOf(true);
    }
  }
  
  @Override
  public final Object call()
  {
    return readFiles();
  }
}
