/*
 * Sixteen transaction outcomes that cross processes as their ordinal int. EmvL2ResultCreator
 * rebuilds them by indexing copyValues, so both sides must share the same constant order.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public enum EmvL2Result implements Parcelable {
	/**
	 * 回调继续
	 */
	EMV_L2_CONTINUE,
	/**
	 *  交易终止
	 */
	EMV_L2_TERMINATE,
	/**
	 *  回落
	 */
	EMV_L2_FALLBACK,
	/**
	 * 脱机拒绝
	 */
	EMV_L2_OFFLINE_DENY,
	/**
	 * 脱机接受
	 */
	EMV_L2_OFFLINE_ACCEPT,
	/**
	 * 联机失败
	 */
	EMV_L2_ONLINE_FAILD,
	/**
	 * 联机成功
	 */
	EMV_L2_ONLINE_ACCEPT,
	/**
	 * 联机拒绝
	 */
	EMV_L2_ONLINE_DENY,
	/**
	 * 简单流程结束
	 */
	EMV_L2_SIMPLE_FLOW_END,
	/**
	 * 不支持任何aid
	 */
	EMV_L2_NO_AID_MATCHED,
	/**
	 * 使用其他接口
	 */
	EMV_L2_USE_ANOTHER_INTERFACE,
	/**
	 * 应用锁定
	 */
	EMV_L2_APPLLICATION_BLOCK,
	/**
	 * 卡片锁定
	 */
	EMV_L2_CARD_BLOCK,
	/**
	 * 转QPS
	 */
	EMV_L2_GO_QPS,
	/**
	 * 转磁条
	 */
	EMV_L2_GO_FLASHCARD,
	/**
	 * 未知错误
	 */
	EMV_L2_UNKNOWN_ERROR;

	public static EmvL2Result[] copyValues() {
		return values().clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, e.g. EMV_L2_FALLBACK as 2; inserting or reordering
		// constants changes what an older reader decodes.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator CREATOR = new EmvL2ResultCreator();
}
