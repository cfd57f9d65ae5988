/*
 * Builds and parses a frame whose command field carries its own length. The frame is laid out as
 * two header bytes, a two-byte total length, a two-byte command length, the command, one status
 * byte, a two-byte data length, the data and one trailing check byte. setCmd and setDatas keep
 * cmdLen, dataLen and allLen in step with the arrays. allBytes writes the fields in that order,
 * and resolve reads them back into the same fields. The check byte is not computed here; it is
 * only carried through setCrc or resolve.
 */
package com.renletro.integrationterminallibrary.utils.protocols;

import com.renletro.util.PacketUtil;

public class CMDDataPackage {

	private byte[] header = {(byte) 0x55,(byte) 0xaa};
	private byte[] datas = new byte[0];
	private byte[] cmd = new byte[0];
	/**
	 * Counts the bytes from the command-length field through the data, leaving out the header,
	 * this field itself and the check byte; refreshAllLen recomputes it whenever cmdLen or dataLen
	 * changes.
	 */
	private int allLen = 0;
	private int cmdLen = 0;
	private int dataLen = 0;
	private byte status;
	private byte crc = 0;

	/**
	 * Copies up to len bytes from offset into a fresh array, trimming len to what the source
	 * holds; if the trimmed length is negative the old array is kept.
	 */
	private CMDDataPackage datas(int offset, int len, byte... datas) {
		int l = len;
		if (offset + len > datas.length) {
			l = datas.length - offset;
		}
		if (l >= 0) {
			this.datas = new byte[l];
			System.arraycopy(datas, offset, this.datas, 0, l);
		}
		return this;
	}

	private CMDDataPackage cmd(int offset, int len, byte... datas) {
		int l = len;
		if (offset + len > datas.length) {
			l = datas.length - offset;
		}
		if (l >= 0) {
			this.cmd = new byte[l];
			System.arraycopy(datas, offset, this.cmd, 0, l);
		}
		return this;
	}

	public byte[] getDatas() {
		return datas;
	}

	public byte[] getCmd() {
		return cmd;
	}

	public byte getStatus() {
		return status;
	}

	public byte getCrc() {
		return crc;
	}

	public int getCmdLen() {
		return cmdLen;
	}

	private CMDDataPackage setCmdLen(int cmdLen) {
		this.cmdLen = cmdLen;
		refreshAllLen();
		return this;
	}

	/**
	 * A null argument is ignored; otherwise the bytes are copied, so later changes to the caller's
	 * array do not reach the frame.
	 */
	public CMDDataPackage setCmd(byte... cmd) {
		if (cmd != null) {
			setCmdLen(cmd.length);
			cmd(0, cmd.length, cmd);
		}
		return this;
	}

	public CMDDataPackage setDatas(byte... datas) {
		if (datas != null) {
			setDataLen(datas.length);
			datas(0, datas.length, datas);
		}
		return this;
	}

	public CMDDataPackage setStatus(byte status) {
		this.status = status;
		return this;
	}

	public CMDDataPackage setCrc(byte crc) {
		this.crc = crc;
		return this;
	}

	public int getDataLen() {
		return dataLen;
	}

	private CMDDataPackage setDataLen(int dataLen) {
		this.dataLen = dataLen;
		refreshAllLen();
		return this;
	}

	/**
	 * For a 2-byte command and 3 data bytes the buffer is 2+2+2+2+1+2+3+1 = 15 bytes and the
	 * total-length field holds 2+2+1+2+3 = 10.
	 */
	public byte[] allBytes() {
		// 包头 + 包长度 + 命令长度 + 命令 + 状态字 + 数据长度 + 数据 + crc
		byte[] buf = new byte[header.length + 2 + 2 + cmdLen + 1 + 2 + dataLen + 1];

		int offset = 0;

		System.arraycopy(header, 0, buf, offset, header.length);
		offset += header.length;

		// Only the first two bytes that PacketUtil.intToBytes returns are written; resolve reads
		// the same two-byte width back.
		System.arraycopy(PacketUtil.intToBytes(allLen, false), 0, buf, offset, 2);
		offset += 2;

		System.arraycopy(PacketUtil.intToBytes(cmdLen, false), 0, buf, offset, 2);
		offset += 2;

		System.arraycopy(cmd, 0, buf, offset, cmdLen);
		offset += cmdLen;

		buf[offset] = status;
		offset++;

		System.arraycopy(PacketUtil.intToBytes(dataLen, false), 0, buf, offset, 2);
		offset += 2;

		System.arraycopy(datas, 0, buf, offset, dataLen);

		buf[buf.length - 1] = this.crc;

		return buf;
	}

	/**
	 * Reads fields at fixed positions and relies on the embedded command and data lengths; input
	 * shorter than they imply throws an index exception, which the catch passes on unchanged. The
	 * total-length field is stored but not compared with the others.
	 */
	public CMDDataPackage resolve(byte... allData) throws Exception {
		int offset = 0;
		try {
			System.arraycopy(allData, offset, this.header, 0, 2);
			offset += 2;
			allLen = PacketUtil.bytesToInt(false, offset, 2, allData);
			offset += 2;
			cmdLen = PacketUtil.bytesToInt(false, offset, 2, allData);
			offset += 2;
			cmd = new byte[cmdLen];
			System.arraycopy(allData, offset, cmd, 0, cmdLen);

			// Equals the running offset, since header, total length and command length take 6
			// bytes before the command.
			offset = cmdLen + 6;
			status = allData[offset];
			offset++;

			dataLen = PacketUtil.bytesToInt(false, offset, 2, allData);
			offset += 2;
			datas = new byte[dataLen];

			System.arraycopy(allData, offset, datas, 0, dataLen);
			// Taken from the last byte of the input, not from the position after the data, so any
			// bytes past the frame would change it.
			setCrc(allData[allData.length - 1]);
			return this;
		} catch (Exception e) {
			throw e;
		}
	}

	private void refreshAllLen() {
		allLen = cmdLen + 2 + 1 + 2 + dataLen;
	}
}
