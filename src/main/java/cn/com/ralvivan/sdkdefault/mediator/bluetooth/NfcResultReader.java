/*
 * Waits briefly, holding the cache instance's monitor, for the response stored under one key, then
 * returns it or throws when none appeared.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 结果返回
 *
 */
public final class NfcResultReader implements Callable {

	/**
	 * 重试次数
	 */
	private int retryCount = 0;
	/**
	 * 结果缓存
	 */
	private Map responses;
	/**
	 * 关键字
	 */
	private int key;
	/**
	 * 运行锁
	 */
	private NfcResultCache bluetoothLock;

	/**
	 * 初始化
	 * 
	 * @param outer
	 * @param target
	 * @param results
	 * @param key
	 */
	NfcResultReader(NfcResultCache outer, NfcResultCache target, Map results, int key) {
	    responses = results;
	    this.key = key;
	    bluetoothLock = target;
	}

	@Override
	public final Object call() throws Exception
	{
		synchronized (bluetoothLock)
		{
			// Each pass sleeps 12 ms, and the second sleep breaks the loop, so the wait is about
			// 24 ms; an interrupt logs and loops without counting. Only a missing entry throws, so
			// a short one is returned.
			while (responses.get(key) == null || ((byte[]) responses.get(key)).length < 2)
			{
				try
				{
					Thread.sleep(12);
					retryCount++;
					if (retryCount >= 2) {
						 break;
						
					}
					 continue;
					
				} catch (InterruptedException interruptedException)
				{
					SenterLog.log("SENTER.NFC_CARD_LOG", "Interrupted!");
				}

			}

			if (responses.get(key) == null)
			{
				throw new Exception("NFC卡读取失败!");

			}
		}

		return responses.get(key);
	}
}
