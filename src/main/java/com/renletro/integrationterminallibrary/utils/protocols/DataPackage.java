/*
 * Models a frame of header (0x55 0xaa unless replaced), two-byte length, command byte, status
 * byte, payload and trailing check byte. Fluent setters fill the fields, allBytes writes them in
 * that order and parse reads them back. The check byte is the XOR of command, status and payload.
 * allBytes writes the stored check byte as is, so it stays 0 unless crc(), calcCRC or crc(byte)
 * ran first.
 */
package com.renletro.integrationterminallibrary.utils.protocols;

import com.renletro.util.PacketUtil;
import com.renletro.integrationterminallibrary.utils.Session;

import java.io.IOException;

public class DataPackage {

	private byte cmd;
	private Session session;
	private byte status;
	private byte[] header = 
		new byte[] {(byte) 0x55,(byte) 0xaa};
	private byte[] datas = new byte[0];
	private byte crc = 0;
	
	public boolean needLog() {
		return this.cmd == (byte) 0x90 ||
		this.cmd == (byte) 0xa5 ||
		this.cmd == (byte) 0xa4 ||
		this.cmd == (byte) 0xf2 ||
		this.cmd == (byte) 0xa6 ||
		this.cmd == (byte) 0xa7;
	}
	
	public DataPackage cmd(byte cmd) {
		this.cmd = cmd;
		return this;
	}
	
	public DataPackage header(byte ... header) {
		this.header = header;
		return this;
	}
	
	public DataPackage crc(byte crc) {
		this.crc = crc;
		return this;
	}
	
	public DataPackage session(Session session) {
		this.session = session;
		return this;
	}
	
	public Session session() {
		return this.session;
	}
	
	public byte[] header() {
		return header;
	}
	
	public byte crc() {
		// 0 means not yet computed, so a nonzero value set or parsed earlier is returned
		// unchanged, while a frame whose XOR really is 0 is recomputed on each call.
		if (crc == 0) {
			calcCRC();
		}
		return crc;
	}
	
	public DataPackage datas(int offset, int len, byte ... datas) {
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
	
	public DataPackage datas(byte ... datas) {
		return datas(0, datas.length, datas);
	}
	
	public byte cmd() {
		return cmd;
	}
	
	public byte[] datas() {
		return datas;
	}
	
	public int length() {
		return datas == null ? 0 : datas.length;
	}
	
	public DataPackage status(byte status) {
		this.status = status;
		return this;
	}
	
	public byte status() {
		return status;
	}
	
	/**
	 * 将数据帧进行解析
	 * @param datas
	 * @param offset
	 * @throws IOException
	 */
	public void parse(byte[] datas, int offset) throws IOException {
		if (offset <= 0) offset = 0;
		// Seven bytes is the smallest frame: header, length, command, status and check byte. A
		// length field pointing past the buffer makes the check-byte read throw an index exception
		// rather than IOException.
		if (datas == null || datas.length - offset < 7) {
			throw new IOException("数据格式不正确，长度应当大于7");
		}
		header(datas[offset], datas[offset + 1]);
		int length = PacketUtil.bytesToInt(false, offset + 2, 2, datas);
		this.cmd = datas[offset + 4];
		this.status = datas[offset + 5];
		datas(offset + 6, length - 2, datas);
		crc = datas[offset + 6 + length - 2];
    }
	
	public void parse(byte[] datas) throws IOException {
		parse(datas, 0);
	}
	
	public byte[] allBytes() {
		byte[] datas = datas();
		// The length field counts command, status and payload, so 3 payload bytes give a length of
		// 5 and a 10-byte buffer.
		byte[] buf = new byte[header.length + 2 + 2 + datas.length + 1];
		
		int offset = 0;
		
		System.arraycopy(header, 0, buf, offset, header.length);
		offset += header.length;
		
		//包长度不包含包头和包长度的2个字节
		System.arraycopy(PacketUtil.intToBytes(datas.length + 2, false), 0, 
				buf, offset, 2);
		offset += 2;
		
		buf[offset] = cmd;
		offset++;
		
		buf[offset] = status;
		offset++;
		
		System.arraycopy(datas, 0, buf, offset, datas.length);
		
		buf[buf.length - 1] = this.crc;
		
		return buf;
	}
	
	public DataPackage calcCRC() {
		// Example: command 0x01, status 0x00 and payload 0x02 0x04 give 0x01^0x00^0x02^0x04 =
		// 0x07. Header and length bytes are not included.
		crc = cmd;
		crc ^= status;
		if (datas != null) {
			for (byte d : datas) {
				crc ^= d;
			}
		}
		return this;
	}
	
}
