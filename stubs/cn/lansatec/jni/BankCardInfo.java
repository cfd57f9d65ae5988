/*
 * Stand-in for the lansatec bank-card library's result (cn.lansatec.jni.BankCardInfo), which can't
 * be had here.
 */
package cn.lansatec.jni;

public class BankCardInfo {
    public String bankName;
    public String cardName;
    public String cardNum;
    public String cardType;
}
