/*
 * Adapts a BluetoothHandlerThread to the IBluetoothReader interface, which the constructor builds
 * from the given Handler and Context. Each method forwards to a single call on that object.
 * registerBlueCard and unRegisterBlueCard connect and release through connectBluetooth and
 * finishBluetooth. readCard only starts a read with initSession, while readCard_Sync and
 * getCardInfo return strings from the wrapped object.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.BluetoothHandlerThread;

public class BCardRead implements IBluetoothReader {
	private BluetoothHandlerThread mBlueCardReader;
	
	public BCardRead(Handler handler,Context context){
		mBlueCardReader=new BluetoothHandlerThread(handler, context);
	}
	/**
	 * 获取本产品设置的软件存储地址
	 * */
	@Override
	public String getApplicationPath(){
		return mBlueCardReader.getFilesDirPath();
	}
	/**
	 * 同步方式获取读卡返回的信息
	 * */
	@Override
	public String getCardInfo(){
		return mBlueCardReader.waitForCardJson();
	}
	/**
	 * 获取读卡服务器地址
	 * */
	@Override
	public String getServerAddress(){
		return mBlueCardReader.getHost();
	}
	/**
	 * 获取读卡服务器端口号
	 * */
	@Override
	public  int getServerPort(){
		return mBlueCardReader.getPort();
	}
	/**
	 * 是否已连接（始终返回false）
	 * */
	@Override
	public boolean isConnected(){
		// The wrapped object is never consulted, so this stays false even after registerBlueCard
		// succeeds. Use registerBlueCard's return value to learn whether the connection worked.
		return false;
	}
	/**
	 * 异步方式开始读卡
	 * */
	@Override
	public void readCard(){
		mBlueCardReader.initSession();
	}
	/**
	 * 同步方式读卡
	 * */
	@Override
	public String readCard_Sync(){
		return mBlueCardReader.readIdentityCard();
	}
	/**
	 * 注册蓝牙连接
	 * @param address 蓝牙模块地址
	 * */
	@Override
	public boolean registerBlueCard(String address){
		return mBlueCardReader.connectBluetooth(address);
	}
	/**
	 * 设置客户自定义值
	 * */
	@Override
	public void setKey(String key){
		mBlueCardReader.setCustomImei(key);
	}
	/**
	 * 设置读卡服务器地址
	 * */
	@Override
	public void setServerAddress(String ip){
		mBlueCardReader.setHost(ip);
	}
	/**
	 * 设置读卡服务器端口号
	 * */
	@Override
	public void setServerPort(int port){
		mBlueCardReader.setPort(port);
	}
	/**
	 * 释放蓝牙连接
	 * */
	@Override
	public boolean unRegisterBlueCard(){
		return mBlueCardReader.finishBluetooth();
	}
}
