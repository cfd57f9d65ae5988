/*
 * Holds the command codes the host sends to the terminal as byte arrays, grouped into mechanism,
 * card logic and ID-card commands. The mechanism and ID-card codes are two bytes long. The card
 * power-on, power-off and APDU codes are four bytes long, share the prefix 0x02 0x21 0x01 and
 * differ only in the last byte.
 */
package com.renletro.integrationterminallibrary.utils.protocols;

/**
 * 主机发送命令
 *
 * 主控端PC或其它设备下发命令给终端，终端通过执行命令来完成特定的功能。
 *
 * 主机下发的命令分为同步命令和异步命令：
 * （1）	同步命令：终端在收到命令后，立即执行该命令，并向主控端返回执行结果；
 * （2）	异步命令：终端在收到命令后，立即向主控端返回应答响应该命令，而把真正执行该命令需要等待的时间返回给主控端；当该命令执行完成后，再把结果返回给主控端。
 * 注：同步、异步的区分需要看单条命令的说明。
 *
 */
public enum CmdModel {
	/**
	 * The sole constant; the codes are static fields, so they are read through the type and need
	 * no instance.
	 */
	INSTANCE;

	/********************************************************************/
	/* 机械类命令										                  */
	/********************************************************************/
	/** 终端回初始化位置命令头 */
	public static final byte[] MECHANISM_RESET = { 0x02, 0x01 };
	/** 终端机械复位和卡片复位后返回终端状态命令头 */
	public static final byte[] MECHANISM_GETSTATUS = { 0x02, 0x02 };
	/** 终端回送卡命令头(退卡，UI配合) */
	public static final byte[] MECHANISM_BACK_INCERCARD = { 0x02, 0x03 };
	/** 终端进卡，UI配合命令头 */
	public static final byte[] MECHANISM_FORWARD_INCERCARD = { 0x02, 0x04 };
	/** 终端出卡，UI配合命令头 */
	public static final byte[] MECHANISM_OUTCARD = { 0x02, 0x05 };
	/** 回收卡命令头 */
	public static final byte[] MECHANISM_RECYCLECARD = { 0x02, 0x06 };


	/********************************************************************/
	/* 逻辑类命令											            */
	/********************************************************************/
	/** 卡上电命令头 */
	public static final byte[] MECHANISM_CARD_POWERON = { 0x02, 0x21, 0x01, 0x01 };
	/** 卡下电命令头 */
	public static final byte[] MECHANISM_CARD_POWEROFF = { 0x02, 0x21, 0x01, 0x02 };
	/** 卡APDU命令命令头 */
	public static final byte[] MECHANISM_CARD_APDU = { 0x02, 0x21, 0x01, 0x03 };


	/********************************************************************/
	/* 身份证类命令										                 */
	/********************************************************************/
	/** 身份证模块开启接口命令头 */
	public static final byte[] MECHANISM_ID_OPENID = { 0x03, 0x01 };
	/**
	 * ID-card group code 0x03 0x03, listed between the open and read-info codes.
	 */
	public static final byte[] MECHANISM_ID_AUTHID = { 0x03, 0x03 };
	/** 读取身份证信息命令头 */
	public static final byte[] MECHANISM_ID_READINFO = { 0x03, 0x04 };


}
