/*
 * Carries card and transaction data across Binder as a Parcelable: writeToParcel flattens 25
 * fields in one fixed order, and CREATOR rebuilds an instance by reading the same order back
 * through the setters. The parcel carries no names or tags for its fields, so writer and reader
 * must change together. Adding, removing or reordering a field on only one side shifts every value
 * after it. The setters store values as given, with no checks.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInfo implements Parcelable {
    private String cardNumber;
    private int cardType;
    private int cardStatus;
    private long amount;
    private long balance;
    private long limit;
    private long fee;
    private int flags;
    private int retryCount;
    private int pinTries;
    private int channel;
    private int mode;
    private int timeout;
    private int code;
    private int level;
    private int index;
    private long startTime;
    private long endTime;
    private String track1;
    private String track2;
    private String track3;
    private String track4;
    private String remark;
    private String operatorId;
    private String terminalId;

    public CardInfo() {

    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: the card number, two ints, four longs, nine ints, two longs,
     * then seven strings; null strings are allowed and read back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(cardType);
        out.writeInt(cardStatus);
        out.writeLong(amount);
        out.writeLong(balance);
        out.writeLong(limit);
        out.writeLong(fee);
        // The parameter named flags shadows the field, so this. is needed to write the field
        // rather than the write flags.
        out.writeInt(this.flags);
        out.writeInt(retryCount);
        out.writeInt(pinTries);
        out.writeInt(channel);
        out.writeInt(mode);
        out.writeInt(timeout);
        out.writeInt(code);
        out.writeInt(level);
        out.writeInt(index);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeString(track1);
        out.writeString(track2);
        out.writeString(track3);
        out.writeString(track4);
        out.writeString(remark);
        out.writeString(operatorId);
        out.writeString(terminalId);
    }

    /**
     * Raw Creator whose readFrom does the work; createFromParcel and newArray only delegate to the
     * typed helpers.
     */
    public static final Creator CREATOR = new Creator() {
        public CardInfo readFrom(Parcel in) {
            // Starts from the no-arg constructor, so only the setters below fill in each field.
            CardInfo p = new CardInfo();
            // Each read consumes the next slot, so this sequence must mirror writeToParcel
            // exactly; for example, reading startTime as an int would misalign every field after
            // it.
            p.setCardNumber(in.readString());
            p.setCardType(in.readInt());
            p.setCardStatus(in.readInt());
            p.setAmount(in.readLong());
            p.setBalance(in.readLong());
            p.setLimit(in.readLong());
            p.setFee(in.readLong());
            p.setFlags(in.readInt());
            p.setRetryCount(in.readInt());
            p.setPinTries(in.readInt());
            p.setChannel(in.readInt());
            p.setMode(in.readInt());
            p.setTimeout(in.readInt());
            p.setCode(in.readInt());
            p.setLevel(in.readInt());
            p.setIndex(in.readInt());
            p.setStartTime(in.readLong());
            p.setEndTime(in.readLong());
            p.setTrack1(in.readString());
            p.setTrack2(in.readString());
            p.setTrack3(in.readString());
            p.setTrack4(in.readString());
            p.setRemark(in.readString());
            p.setOperatorId(in.readString());
            p.setTerminalId(in.readString());
            return p;
        }

        // Used when an array is unparceled; the slots start null.
        public CardInfo[] newArrayOf(int size) {
            return new CardInfo[size];
        }

		@Override
		public Object createFromParcel(Parcel source) {
			return this.readFrom(source);
		}

		@Override
		public Object[] newArray(int size) {
			return this.newArrayOf(size);
		}
    };

    /**
     * Setters assign without validation; readFrom needs one for every field that is written.
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    /**
     * Sets the field, which has nothing to do with the flags argument of writeToParcel.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public void setPinTries(int pinTries) {
        this.pinTries = pinTries;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTrack4(String track4) {
        this.track4 = track4;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
