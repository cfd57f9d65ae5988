/*
 * Mutable parcelable holder of eight transaction fields, filled through setters and written in a
 * fixed order that EmvTransDataCreator reads back.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public class EmvTransData implements Parcelable {
	/**
	 * 主账号
	 */
	private String pan;
	/**
	 * 交易金额
	 */
	private int amount;
	/**
	 * 货币代码
	 */
	private int currencyCode;
	/**
	 * 终端类型
	 */
	private int terminalType;
	/**
	 * 二磁道数据
	 */
	private String track2;
	/**
	 * 三磁道数据
	 */
	private String track3;
	/**
	 * 参考号
	 */
	private String refNo;
	/**
	 * 授权码
	 */
	private String authCode;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the wire format: pan, the three ints, then the four remaining
		// Strings. The creator must read in the same sequence, and swapping two writes of the same
		// type would swap their values silently.
		dest.writeString(pan);
		dest.writeInt(amount);
		dest.writeInt(currencyCode);
		dest.writeInt(terminalType);
		dest.writeString(track2);
		dest.writeString(track3);
		dest.writeString(refNo);
		dest.writeString(authCode);
	}

	/**
	 * A raw Creator whose readFromParcel builds a new instance on each call.
	 */
	public static final Parcelable.Creator CREATOR = new EmvTransDataCreator();

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setTerminalType(int terminalType) {
		this.terminalType = terminalType;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
}
