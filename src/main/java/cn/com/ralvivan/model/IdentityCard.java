package cn.com.ralvivan.model;

/**
 * Plain data holder for one card read; every field is public and nothing is filled or checked
 * here.
 */
public class IdentityCard {
	public byte[] Fingerprint;
	public String SAMID;
	/** 姓名 */
	public String name;
	/** 性别 */
	public String sex;
	/** 出生日期 */
	public String birthday;
	/** 住址 */
	public String address;
	/** 证件号码 */
	public String number;
	/** 签发机关 */
	public String signedBy;
	/** 有效期间，开始时间 */
	public String startDate;
	/** 有效期间，结束时间 */
	public String endDate;
	/** 民族 */
	public String ehtnic;
	/** 身份证头像照片 */
	public byte[] picture;

	public String DN;// 设备编号
}
