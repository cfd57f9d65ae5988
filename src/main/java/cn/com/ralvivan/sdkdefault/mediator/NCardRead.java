/*
 * Adapts a DeviceSession to the INFCardReader interface, which the constructor builds from the
 * given Handler and Context. Each method forwards to one call on that session.
 * EnableSystemNFCMessage and DisableSystemNFCMessage switch NFC foreground handling on and off. An
 * incoming Intent can be tested with isNFC and then passed to readCardWithIntent or
 * readCardWithIntent_Sync.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.DeviceSession;

public class NCardRead implements INFCardReader {
	private DeviceSession mNFCardReader;

	public NCardRead(Handler handler, Context context) {
		mNFCardReader = new DeviceSession(handler, context);
	}

	/**
	 * 停止获取系统NFC消息
	 */
	@Override
	public void DisableSystemNFCMessage() {
		mNFCardReader.disableNfcForeground();
	}

	/**
	 * 启动获取系统NFC消息,管理多消息的分发
	 */
	@Override
	public boolean EnableSystemNFCMessage() {
		return mNFCardReader.enableNfcForeground();
	}

	/**
	 * 获取本产品设置的软件存储地址
	 */
	@Override
	public String getApplicationPath() {
		return mNFCardReader.getAppFilesPath();
	}

	/**
	 * 同步方式获取读卡返回的信息
	 */
	@Override
	public String getCardInfo() {
		return mNFCardReader.waitForResult();
	}

	/**
	 * 获取读卡服务器地址
	 */
	@Override
	public String getServerAddress() {
		return mNFCardReader.getServerAddress();
	}

	/**
	 * 获取读卡服务器端口号
	 */
	@Override
	public int getServerPort() {
		return mNFCardReader.getServerPort();
	}

	/**
	 * 判断消息类型
	 */
	@Override
	public boolean isNFC(Intent intent) {
		// This check goes through a static method, so it does not depend on the state of the
		// session held in mNFCardReader.
		return DeviceSession.isNfcDiscoveryIntent(intent);
	}

	/**
	 * 同步方式读卡
	 * */
	@Override
	public void readCardWithIntent(Intent intent) {
		// This calls the same session method as readCardWithIntent_Sync but throws away the string
		// it returns.
		mNFCardReader.readCardWithIntent(intent);
	}

	/**
	 * 同步方式读卡并返回结果
	 */
	@Override
	public String readCardWithIntent_Sync(Intent intent) {
		return mNFCardReader.readCardWithIntent(intent);
	}

	/**
	 * 设置客户自定义值
	 */
	@Override
	public void setKey(String key) {
		mNFCardReader.setCustomSim(key);
	}

	/**
	 * 设置读卡服务器地址
	 */
	@Override
	public void setServerAddress(String address) {
		mNFCardReader.setServerAddress(address);
	}

	/**
	 * 设置读卡服务器端口号
	 */
	@Override
	public void setServerPort(int port) {
		mNFCardReader.setServerPort(port);
	}
}
