package com.renletro.emv;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface driven by EmvL2CallBackStub; the codes it dispatches are 1 onMessage, 2
 * onResult, 3 onProgress, 4 onFinish, 5 onStrings, 6 onPair.
 */
public interface EmvL2CallBack extends IInterface {
	/**
	 * 执行过程时回调通知函数
	 *
	 * @param pBundle 更新状态信息
	 */
	void onProgress(Bundle pBundle) throws RemoteException;

	/**
	 * 回调结果
	 *
	 * @param pBundle 结果
	 */
	void onResult(Bundle pBundle) throws RemoteException;

	/**
	 * EMV 执行结束时调用
	 *
	 * @param pBundle 结束时结果
	 */
	void onFinish(Bundle pBundle) throws RemoteException;

	/**
	 * 回调字符串数组
	 */
	void onStrings(String[] pStrings) throws RemoteException;

	/**
	 * 回调名称和值
	 */
	void onPair(String name, String value) throws RemoteException;

	/**
	 * 提示消息
	 */
	void onMessage(String msg) throws RemoteException;
}
