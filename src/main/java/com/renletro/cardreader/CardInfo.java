/*
 * Carries the result of a card read (a status byte, a card number and four track strings) across
 * Binder by flattening them into a Parcel and rebuilding them through CREATOR. writeToParcel and
 * readFromParcel must visit the fields in the same order and with the same types, because a Parcel
 * holds no field names.
 */
package com.renletro.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInfo implements Parcelable {
  private byte status;
  private String cardNumber;
  private String track1;
  private String track2;
  private String track3;
  private String track4;
  /**
   * Rebuilds a CardInfo by reading the byte first and then the five strings in exactly the order
   * writeToParcel wrote them. Swapping two reads would silently put one track's text into another
   * field.
   */
  public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
    public CardInfo readFromParcel(Parcel parcel) {
      CardInfo cardInfo = new CardInfo();
      cardInfo.setStatus(parcel.readByte());
      cardInfo.setCardNumber(parcel.readString());
      cardInfo.setTrack1(parcel.readString());
      cardInfo.setTrack2(parcel.readString());
      cardInfo.setTrack3(parcel.readString());
      cardInfo.setTrack4(parcel.readString());
      return cardInfo;
    }

    public CardInfo[] createArray(int i) {
      return new CardInfo[i];
    }

    @Override
    public CardInfo createFromParcel(Parcel parcel) {
      return this.readFromParcel(parcel);
    }

    @Override
    public CardInfo[] newArray(int i) {
      return this.createArray(i);
    }
  };


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeByte(this.status);
    parcel.writeString(this.cardNumber);
    parcel.writeString(this.track1);
    parcel.writeString(this.track2);
    parcel.writeString(this.track3);
    parcel.writeString(this.track4);
  }

  public  void setStatus(byte b) {
    this.status = b;
  }

  public  void setCardNumber(String str) {
    this.cardNumber = str;
  }

  public  void setTrack1(String str) {
    this.track1 = str;
  }

  public  void setTrack2(String str) {
    this.track2 = str;
  }

  public  void setTrack3(String str) {
    this.track3 = str;
  }

  public  void setTrack4(String str) {
    this.track4 = str;
  }

}
