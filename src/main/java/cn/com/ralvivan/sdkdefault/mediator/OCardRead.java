/*
 * Adapts an NfcDevice to the IOTGCardReader interface, which the constructor builds from the given
 * Handler and Context. Each method forwards to a single call on it. registerOTGCard opens the USB
 * device. readCard only calls prepareSession, while readCard_Sync returns the string from
 * readIdCard.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.NfcDevice;

public class OCardRead implements
		IOTGCardReader {
	private NfcDevice mOTGCardReader;
	public OCardRead(Handler handler, Context context){
		mOTGCardReader=new NfcDevice(handler, context);
	}
	/**
	 * 获取本产品设置的软件存储地址
	 * */
	@Override
	public String getApplicationPath(){
		return mOTGCardReader.getFilesDirPath();
	}
	/**
	 * 同步方式获取读卡返回的信息
	 * */
	@Override
	public String getCardInfo(){
		return mOTGCardReader.waitForCardJson();
	}
	/**
	 * 获取读卡服务器地址
	 * */
	@Override
	public String getServerAddress(){
		return mOTGCardReader.getHost();
	}
	/**
	 * 获取读卡服务器端口号
	 * */
	@Override
	public int getServerPort(){
		return mOTGCardReader.getPort();
	}
	/**
	 * 异步方式开始读卡
	 * */
	@Override
	public void readCard(){
		mOTGCardReader.prepareSession();
	}
	/**
	 * 同步方式读卡
	 * */
	@Override
	public String readCard_Sync(){
		return mOTGCardReader.readIdCard();
	}
	/**
	 * 注册OTG连接
	 * */
	@Override
	public boolean registerOTGCard(){
		return mOTGCardReader.openUsbDevice();
	}
	/**
	 * 设置客户自定义值
	 * */
	@Override
	public void setKey(String key){
		// The interface's generic key is stored on the device through setCustomId.
		mOTGCardReader.setCustomId(key);
	}
	/**
	 * 设置读卡服务器地址
	 * */
	@Override
	public void setServerAddress(String ip){
		mOTGCardReader.setHost(ip);
	}
	/**
	 * 设置读卡服务器端口号
	 * */
	@Override
	public void setServerPort(int port){
		mOTGCardReader.setPort(port);
	}
}
