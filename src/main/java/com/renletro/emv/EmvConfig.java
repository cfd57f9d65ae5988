/*
 * Holds the settings for one EMV application and moves them across Binder as a Parcelable.
 * writeToParcel flattens the fields in a fixed order, turning booleans into 1 or 0 and the two
 * enums into small integer codes, with -1 for null. CREATOR's readFrom reads that same order back
 * through the setters. The parcel carries no field tags, so the write sequence and the read
 * sequence form one wire format and must be edited together. Setters store values as given, and
 * nothing checks ranges such as minAmount against maxAmount.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * EMV configuration parameters.
 * 
 */
public class EmvConfig implements Parcelable {
    /**
     * AID name.
     */
    private String name;

    /**
     * Key index.
     */
    private byte keyIndex;

    /**
     * AID.
     */
    private String aid;

    /**
     * Application label.
     */
    private String appLabel;

    /**
     * Application version.
     */
    private String appVersion;

    /**
     * Is online.
     */
    private boolean forceOnline;

    /**
     * Is skip pin.
     */
    private boolean skipPin;

    /**
     * Enable Ecash.
     */
    private boolean enableEcash;

    /**
     * Allow QPBOC.
     */
    private boolean allowQpboc;

    /**
     * Is allow offline transaction.
     */
    private boolean allowOffline;

    /**
     * Min amount.
     */
    private int minAmount;

    /**
     * Max amount.
     */
    private int maxAmount;

    /**
     * Floor limit.
     */
    private int floorLimit;

    /**
     * CVM limit.
     */
    private int cvmLimit;

    /**
     * Contactless limit.
     */
    private int contactlessLimit;

    /**
     * Timeout.
     */
    private int timeout;

    /**
     * Merchant name.
     */
    private String merchantName;

    /**
     * Is in debug mode.
     */
    private boolean debugMode;

    /**
     * Is in test mode.
     */
    private boolean testMode;

    /**
     * Country code.
     */
    private int countryCode;

    /**
     * Currency.
     */
    private String currency;

    /**
     * Transaction type.
     */
    private EmvKernelType transType;

    /**
     * Card type.
     */
    private CardType cardType;

    /**
     * Construction.
     */
    public EmvConfig() {
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled by
     *         the Parcelable.
     */
    public int describeContents() {
        // No file descriptors are written, so no special-content flags apply.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May
     *              be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format read by readFrom: name, the keyIndex byte, three strings,
        // five flags, six ints, merchantName, two flags, countryCode, currency, then the two enum
        // codes.
        dest.writeString(name);
        // Paired with readByte in readFrom, so values from -128 to 127 round-trip unchanged.
        dest.writeByte(keyIndex);
        dest.writeString(aid);
        dest.writeString(appLabel);
        dest.writeString(appVersion);
        // Booleans go out as ints, with true as 1 and false as 0.
        dest.writeInt(forceOnline ? 1 : 0);
        dest.writeInt(skipPin ? 1 : 0);
        dest.writeInt(enableEcash ? 1 : 0);
        dest.writeInt(allowQpboc ? 1 : 0);
        dest.writeInt(allowOffline ? 1 : 0);
        dest.writeInt(minAmount);
        dest.writeInt(maxAmount);
        dest.writeInt(floorLimit);
        dest.writeInt(cvmLimit);
        dest.writeInt(contactlessLimit);
        dest.writeInt(timeout);
        dest.writeString(merchantName);
        // Also sent as 1 or 0, but read back with a non-zero test.
        dest.writeInt(debugMode ? 1 : 0);
        dest.writeInt(testMode ? 1 : 0);
        dest.writeInt(countryCode);
        dest.writeString(currency);

        // A null transType is written as -1; readFrom has no case for -1, so the field stays null
        // on the other side.
        if (transType == null) {
            dest.writeInt(-1);
        } else switch (transType) {
            case SIMPLE:
                dest.writeInt(0);
                break;
            case PBOC:
                dest.writeInt(1);
                break;
            case ECASH:
                dest.writeInt(2);
                break;
            case QPBOC:
                dest.writeInt(3);
                break;
            case QPBOC_ONLINE:
                dest.writeInt(4);
                break;
            case EC_QUERY:
                dest.writeInt(5);
                break;
        }

        // Same scheme for cardType: ICC is 0, PICC is 1 and null is -1.
        if (cardType == null) {
            dest.writeInt(-1);
        } else switch (cardType) {
            case ICC:
                dest.writeInt(0);
                break;
            case PICC:
                dest.writeInt(1);
                break;
        }
    }

    /**
     * Used to make this class parcelable.
     */
    public static final Creator CREATOR = new Creator() {
        // Mirrors writeToParcel slot for slot; any mismatch shifts every later field.
        public EmvConfig readFrom(Parcel in) {
            EmvConfig p = new EmvConfig();
            p.setName(in.readString());
            p.setKeyIndex(in.readByte());
            p.setAid(in.readString());
            p.setAppLabel(in.readString());
            p.setAppVersion(in.readString());
            // These five flags are true only for exactly 1, so a stray 2 would read as false.
            p.setForceOnline(in.readInt() == 1);
            p.setSkipPin(in.readInt() == 1);
            p.setEnableEcash(in.readInt() == 1);
            p.setAllowQpboc(in.readInt() == 1);
            p.setAllowOffline(in.readInt() == 1);
            p.setMinAmount(in.readInt());
            p.setMaxAmount(in.readInt());
            p.setFloorLimit(in.readInt());
            p.setCvmLimit(in.readInt());
            p.setContactlessLimit(in.readInt());
            p.setTimeout(in.readInt());
            p.setMerchantName(in.readString());
            // debugMode and testMode treat any non-zero int as true; the writer only ever sends 0
            // or 1, so both tests agree on data it produced.
            p.setDebugMode(in.readInt() != 0);
            p.setTestMode(in.readInt() != 0);
            p.setCountryCode(in.readInt());
            p.setCurrency(in.readString());

            // Decodes the transType code; -1 or any unknown code matches no case and leaves
            // transType null, as the constructor left it.
            switch (in.readInt()) {
                case 0:
                    p.setTransType(EmvKernelType.SIMPLE);
                    break;
                case 1:
                    p.setTransType(EmvKernelType.PBOC);
                    break;
                case 2:
                    p.setTransType(EmvKernelType.ECASH);
                    break;
                case 3:
                    p.setTransType(EmvKernelType.QPBOC);
                    break;
                case 4:
                    p.setTransType(EmvKernelType.QPBOC_ONLINE);
                    break;
                case 5:
                    p.setTransType(EmvKernelType.EC_QUERY);
                    break;
            }

            // Last slot: 0 gives ICC, 1 gives PICC, and anything else leaves cardType null.
            switch (in.readInt()) {
                case 0:
                    p.setCardType(CardType.ICC);
                    break;
                case 1:
                    p.setCardType(CardType.PICC);
                    break;
            }
            return p;
        }

        // Typed array factory behind newArray; its elements start null.
        public EmvConfig[] newArrayOf(int size) {
            return new EmvConfig[size];
        }

		@Override
		public Object createFromParcel(Parcel source) {
			// Raw Creator entry point for unparceling, which delegates to the typed readFrom.
			return this .readFrom(source);
		}

		@Override
		public Object[] newArray(int size) {
			return this.newArrayOf(size);
		}
    };

    /**
     * Set AID name.
     *
     * @param name
     */
    public void setName(String name) {
        // The first string written, so it sits at the front of the parcel.
        this.name = name;
    }

    /**
     * Set key index.
     *
     * @param keyIndex
     */
    public void setKeyIndex(byte keyIndex) {
        // readFrom passes the byte straight from the parcel, with no range check.
        this.keyIndex = keyIndex;
    }

    /**
     * Set AID.
     *
     * @param aid
     */
    public void setAid(String aid) {
        this.aid = aid;
    }

    /**
     * Set application label.
     *
     * @param appLabel
     */
    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    /**
     * Set application version.
     *
     * @param appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Set if online.
     *
     * @param forceOnline
     */
    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    /**
     * Set if skip pin.
     *
     * @param skipPin
     */
    public void setSkipPin(boolean skipPin) {
        this.skipPin = skipPin;
    }

    /**
     * Enable Ecash.
     *
     * @param enableEcash
     */
    public void setEnableEcash(boolean enableEcash) {
        this.enableEcash = enableEcash;
    }

    /**
     * Allow QPBOC.
     *
     * @param allowQpboc
     */
    public void setAllowQpboc(boolean allowQpboc) {
        this.allowQpboc = allowQpboc;
    }

    /**
     * Enable offline transaction.
     *
     * @param allowOffline
     */
    public void setAllowOffline(boolean allowOffline) {
        // Stored as given; the parcel sends it as 1 or 0.
        this.allowOffline = allowOffline;

    }

    /**
     * Set the minimum amount.
     *
     * @param minAmount
     */
    public void setMinAmount(int minAmount) {
        // Stored unchecked; nothing here compares it with maxAmount or rejects negatives.
        this.minAmount = minAmount;
    }

    /**
     * Set the maximum amount.
     *
     * @param maxAmount
     */
    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * Set the floor limit.
     *
     * @param floorLimit
     */
    public void setFloorLimit(int floorLimit) {
        this.floorLimit = floorLimit;
    }

    /**
     * Set the CVM limit.
     *
     * @param cvmLimit
     */
    public void setCvmLimit(int cvmLimit) {
        this.cvmLimit = cvmLimit;
    }

    /**
     * Set the contactless limit.
     *
     * @param contactlessLimit
     */
    public void setContactlessLimit(int contactlessLimit) {
        this.contactlessLimit = contactlessLimit;
    }

    /**
     * Set the timeout.
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        // Stored unchecked like the other int limits and sent as a plain int.
        this.timeout = timeout;
    }

    /**
     * Set the merchant name.
     *
     * @param merchantName
     */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Set if is debug mode.
     *
     * @param debugMode
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Set if is test mode.
     *
     * @param testMode
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Set the country code.
     *
     * @param countryCode
     */
    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Set the currency code.
     *
     * @param currency
     */
    public void setCurrency(String currency) {
        // Sent as a string, separate from the int countryCode.
        this.currency = currency;
    }

    /**
     * Set transaction type.
     *
     * @param transType
     */
    public void setTransType(EmvKernelType transType) {
        // Null is allowed; it is sent as -1, which reads back as null.
        this.transType = transType;
    }

    /**
     * Set card type.
     *
     * @param cardType
     */
    public void setCardType(CardType cardType) {
        // Null is allowed and round-trips as null through the -1 code.
        this.cardType = cardType;
    }
}
