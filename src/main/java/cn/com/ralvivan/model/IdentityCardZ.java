package cn.com.ralvivan.model;

/**
 * Holds the same card data as IdentityCard under other field names, with the validity as one
 * period string.
 */
public class IdentityCardZ {
	public byte[] Fingerprint;
	public String SAMID;
	/** 姓名 */
	public String name;
	/** 性别 */
	public String sex;
	/** 民族 */
	public String ethnicity;
	/** 出生日期 */
	public String birth;
	/** 住址 */
	public String address;
	/** 公民身份证号码 */
	public String cardNo;
	/** 签发机关 */
	public String authority;
	/** 有效期限 */
	public String period;
	/** 证件照 */
	public byte[] avatar;
	/** 设备编号 */
	public String dn;
}
