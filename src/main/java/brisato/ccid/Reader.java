/*
 * Drives a USB CCID smart-card reader on one slot. The constructor checks the hardware and device
 * IDs and sets opened, and most public calls then check isDeviceSet and opened before sending
 * commands through CcidTransport. Results are int codes from Error. A CcidDescriptor holds the ATR
 * loaded at power-on and the descriptor values used to build the reader config, and SlotController
 * is notified after connects, status reads, transfers and successful state changes. Usual order:
 * construct, connect, setPower(CCID_POWERON), transmit, setPower(CCID_POWEROFF) or close, then
 * destroy.
 */
package brisato.ccid;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbDevice;
import android.util.Log;

public class Reader
{
	private HardwareInterface hardware;
	/**
	 * Becomes true only at the end of a successful initHardware; nothing here resets it.
	 */
	private boolean opened;
	/**
	 * Slot number passed to every transport call; both constructors set it before initHardware,
	 * because readSlotInfo may already use it there.
	 */
	private byte slot;
	private CcidTransport transport;
	private SlotController slotCtrl;
	/**
	 * Holds the ATR loaded by setPower and the descriptor fields (autoConfigFlag, maxSlots,
	 * voltageSupport, defaultClock, protocols) read when the reader is configured.
	 */
	private CcidDescriptor atr;

	public static final int CCID_POWERON = 1;
	public static final int CCID_POWEROFF = -1;

	/**
	 * Values written by getCardStatus; they match the low two bits of the status byte read from
	 * the reader.
	 */
	public static final byte SLOT_STATUS_CARD_ACTIVE = 0;
	public static final byte SLOT_STATUS_CARD_INACTIVE = 1;
	public static final byte SLOT_STATUS_CARD_ABSENT = 2;

	/**
	 * Values written by getProtocol from the error byte of readDataWithStatus.
	 */
	public static final byte CCID_PROTOCOL_T0 = 1; /* T=0 only */
	public static final byte CCID_PROTOCOL_T1 = 2; /* T=1 only */
	public static final byte CCID_PROTOCOL_NA = 3; /* not available */

	public static final int CardModeASYNC = 1;
	public static final int CardModeI2C = 2;
	public static final int CardModeSLE4428 = 3;
	public static final int CardModeSLE4442 = 4;
	public static final int CardModeAT88SC = 5;
	public static final int CardModeINPHONE = 6;
	public static final int CardModeAT45D041 = 7;
	public static final int CardModeSLE6636 = 8;
	public static final int CardModeAT88SC102 = 9;

	/**
	 * Uses slot 0. The catch rethrows unchanged, so a null or unsupported device reaches the
	 * caller as IllegalArgumentException.
	 */
	public Reader(HardwareInterface hw)
	{
		Log.d("Kill this", "Reader(dev)");

		try
		{
			setSlot((byte) 0);
			initHardware(hw);
		}
		catch(IllegalArgumentException e)
		{
			throw e;
		}
	}

	public Reader(HardwareInterface hw, byte slot)
	{
		Log.d("Kill this", "Reader(dev), slot");

		try
		{
			setSlot(slot);
			initHardware(hw);
		}
		catch(IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Reads two bytes of slot information from the reader.
	 * 
	 * @param slotInfo
	 * @return {@link Error#READER_SUCCESSFUL}, {@link Error#READER_CMD_FAIL} or {@link Error#READER_NOT_INITIALED}
	 */
	private int readSlotInfo(byte[] slotInfo)
	{
		// Any non-zero transport result, or a reply whose length is not exactly 8 bytes, gives
		// READER_CMD_FAIL.
		int result = Error.READER_CMD_FAIL;
		int ret;

		byte[] rbuf = new byte[18];
		int[] rlen = new int[1];

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		byte[] getCardSlotInfoCmd = new byte[8];
		getCardSlotInfoCmd[0] = 64;
		getCardSlotInfoCmd[1] = -57;
		getCardSlotInfoCmd[2] = 0;
		getCardSlotInfoCmd[3] = 0;
		getCardSlotInfoCmd[4] = 0;
		getCardSlotInfoCmd[5] = 0;
		getCardSlotInfoCmd[6] = 0;
		getCardSlotInfoCmd[7] = 0;
		ret = transport.sendCommandRaw(hardware, slot, getCardSlotInfoCmd, getCardSlotInfoCmd.length, rbuf, rlen);
		if(ret != 0)
		{
			return Error.READER_CMD_FAIL;
		}

		// Only bytes 6 and 7 of the 8-byte reply are kept; switchMode uses them as the version
		// input to CcidProtocol.
		if(rlen[0] == 8)
		{
			slotInfo[0] = rbuf[6];
			slotInfo[1] = rbuf[7];
			result = Error.READER_SUCCESSFUL;
		}

		if(result != Error.READER_SUCCESSFUL)
			return result;

		return Error.READER_SUCCESSFUL;
	}

	/**
	 * Only USB devices with vendor ID 0x58F can open. Product IDs 0x9520 to 0x9526 are checked by
	 * CcidDescriptor.isSupportedReader, and other products must answer readSlotInfo. Any other
	 * hardware type or vendor leaves isOpen false, which clears the fields and throws.
	 */
	private void initHardware(HardwareInterface hw)
	{
		this.hardware = hw;
		this.opened = false;

		if(this.hardware == null || this.hardware.getmDevObj() == null)
			throw new IllegalArgumentException("Hardware Interface parameter is invalid");
		this.transport = new CcidTransport();
		this.atr = new CcidDescriptor();
		slotCtrl = new SlotController(null, null, (byte) 0x60);

		boolean isOpen = false;

		// Example: for eUSB, hwTypeOrdinalMap gives 2, so case 2 runs. eEMPTY maps to 1 and eRS232
		// to 3, and neither has a case.
		switch(hwTypeOrdinalMap()[hw.getHWType().ordinal()])
		{
			case 2: // HWType.eUSB:
				byte[] slotinfo = new byte[2];
				UsbDevice usbDev = (UsbDevice) hw.getmDevObj();
				if(usbDev.getVendorId() == 0x58F)
				{
					if(usbDev.getProductId() >= 0x9520 && usbDev.getProductId() <= 0x9526)
					{
						isOpen = CcidDescriptor.isSupportedReader(this.hardware, usbDev.getProductId());
					}
					else
					{
						int ret = readSlotInfo(slotinfo);
						if(ret == 0)
							isOpen = true;
					}
				}
				break;
		}

		if(!isOpen)
		{
			this.hardware = null;
			this.transport = null;
			this.atr = null;
			throw new IllegalArgumentException("reader not support");
		}

		this.opened = true;
	}

	private boolean isDeviceSet()
	{
		return hardware == null ? false : hardware.IsDevSet();
	}

	static private int[] hwTypeOrdinals = null;

	/**
	 * Builds the HWType-ordinal-to-case table once and caches it. A constant missing at run time
	 * raises NoSuchFieldError and is skipped, leaving 0 in its entry, which matches no case.
	 */
	static private int[] hwTypeOrdinalMap()
	{
		int[] ret = hwTypeOrdinals;
		if(ret == null)
		{
			ret = new int[HWType.values().length];
			try
			{
				ret[HWType.eEMPTY.ordinal()] = 1;
			}
			catch(NoSuchFieldError e)
			{
			}
			try
			{
				ret[HWType.eRS232.ordinal()] = 3;
			}
			catch(NoSuchFieldError e)
			{
			}
			try
			{
				ret[HWType.eUSB.ordinal()] = 2;
			}
			catch(NoSuchFieldError e)
			{
			}
			hwTypeOrdinals = ret;
		}
		return ret;
	}

	/**
	 * Clears the stored ATR before asking the transport for status. A non-zero status is returned
	 * as-is, without notifying slotCtrl.
	 */
	public int close()
	{
		int ret;

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		this.atr.clear();

		ret = transport.getStatus(hardware, slot);
		if(ret != 0)
		{
			return ret;
		}

		slotCtrl.onStateChanged();

		return Error.READER_SUCCESSFUL;
	}

	/**
	 * Of the getCardStatus results, only READER_TRANSMIT_ERROR aborts. Any other result still
	 * notifies slotCtrl and returns success.
	 */
	public int connect()
	{
		int ret;

		byte[] slotStatus;

		slotStatus = new byte[1]; // 查询得到卡槽状态
		ret = Error.READER_NOT_INITIALED;
		if(isDeviceSet() && opened)
		{
			ret = getCardStatus(slotStatus);
			if(ret == Error.READER_TRANSMIT_ERROR)
			{
				return ret;
			}

			slotCtrl.onConnect();
			slotCtrl.onStateChanged();
			ret = Error.READER_SUCCESSFUL;
		}
		return ret;
	}

	/**
	 * Drops the descriptor, transport and hardware references. After this, isDeviceSet is false,
	 * so calls that check it return READER_NOT_INITIALED.
	 */
	public void destroy()
	{
		this.atr.clear();
		this.atr = null;
		this.transport = null;
		this.hardware = null;
	}

	/**
	 * Sends pduIn as a raw reader command and returns the transport code. The reply goes to pduOut
	 * with its length in pduOutLen[0]. slotCtrl is notified before the null check, so a rejected
	 * call still counts as a transfer.
	 */
	public int escape(byte[] pduIn, int pduInLen, byte[] pduOut, int[] pduOutLen)
	{
		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;
		if(!opened)
			return Error.READER_NOT_SUPPORT;

		byte[] cmd = new byte[7];
		cmd[0] = '2';
		cmd[1] = 'F';
		cmd[2] = 0;
		cmd[3] = 0;
		cmd[4] = '@';
		cmd[5] = -15;
		cmd[6] = 0;

		slotCtrl.onTransfer();

		if(pduIn == null || pduOut == null || pduOutLen == null)
			return Error.READER_INVALID_PARAMETER;

		return transport.sendCommandRaw(hardware, slot, pduIn, pduInLen, pduOut, pduOutLen);
	}

	/**
	 * Returns the ATR loaded by the last successful power-on; power-off and close clear it.
	 */
	public byte[] getAtr()
	{
		if(!opened)
			return null;
		return this.atr.getData();
	}

	public String getAtrString()
	{
		if(!opened)
			return null;
		return this.atr.getHexDump();
	}

	/**
	 * Reads one status byte from the slot and decodes it into cardStatus[0].
	 */
	public int getCardStatus(byte[] cardStatus)
	{
		int ret;
		byte[] rbuf, err;
		rbuf = new byte[1];
		err = new byte[1];

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		if(cardStatus == null)
			return Error.READER_INVALID_PARAMETER;

		ret = transport.readData(hardware, slot, rbuf, err);
		// The transport value 0x02 is treated as success. The slot state is decoded below whatever
		// readData returned.
		if(ret == 0x02)
			ret = Error.READER_SUCCESSFUL;

		byte[] cmd = new byte[7];
		cmd[0] = 'd';
		cmd[1] = 1;
		cmd[2] = 0;
		cmd[3] = 3;
		cmd[4] = -64;
		cmd[5] = 1;
		cmd[6] = 1;

		slotCtrl.onStatusRead();

		// Example: a status byte of 0x42 masks to 2, so cardStatus[0] becomes
		// SLOT_STATUS_CARD_ABSENT. 0x03 masks to 3, which leaves the caller's value as it was.
		switch(rbuf[0] & 0x03)
		{
			case SLOT_STATUS_CARD_ACTIVE:
				cardStatus[0] = SLOT_STATUS_CARD_ACTIVE;
				break;
			case SLOT_STATUS_CARD_INACTIVE:
				cardStatus[0] = SLOT_STATUS_CARD_INACTIVE;
				break;
			case SLOT_STATUS_CARD_ABSENT:
				cardStatus[0] = SLOT_STATUS_CARD_ABSENT;
				break;
			default: // 03 leaves the status unchanged
				break;
		}

		return ret;
	}

	public int getCmdFailCode()
	{
		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		return transport.getErrorCode();
	}

	public HardwareInterface getCurrentDev()
	{
		return hardware;
	}

	/**
	 * slotStatus[0] starts as CCID_PROTOCOL_NA and stays so on a transport failure or an error
	 * byte other than 0 or 1. The transport code is returned either way.
	 */
	public int getProtocol(byte[] slotStatus)
	{
		int ret;
		byte[] rbuf = new byte[7];
		byte[] err = new byte[1];
		int[] rlen = new int[1];

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		if(slotStatus == null)
			return Error.READER_INVALID_PARAMETER;

		slotStatus[0] = CCID_PROTOCOL_NA;

		ret = transport.readDataWithStatus(hardware, slot, rbuf, rlen, err);
		if(ret == Error.READER_SUCCESSFUL)
		{
			if(err[0] == 0x00)
				slotStatus[0] = CCID_PROTOCOL_T0;
			else
			{
				if(err[0] == 0x01)
					slotStatus[0] = CCID_PROTOCOL_T1;
			}
		}
		return ret;
	}

	/**
	 * An exception from getSerialNumber is reported the same way as a false return:
	 * READER_CMD_FAIL.
	 */
	public int getSN(byte[] SN, byte[] length)
	{
		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		if(SN == null || length == null)
			return Error.READER_INVALID_PARAMETER;

		boolean ret = false;
		int status = Error.READER_CMD_FAIL;

		try
		{
			ret = hardware.getSerialNumber(SN, length);
		}
		catch(Exception ex)
		{
			// reported as a failed read
		}

		if(ret)
			status = Error.READER_SUCCESSFUL;

		return status;
	}

	/**
	 * CCID_POWERON powers the slot and loads the ATR, and CCID_POWEROFF powers it down and clears
	 * the ATR. Any other action gives READER_INVALID_PARAMETER. The return value comes only from
	 * sendPayload or getStatus; the later status query and config transfer never change it.
	 */
	public int setPower(int action)
	{
		int[] rlen = new int[1];
		byte[] rbuf = new byte[64];
		int result;

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		if(action == CCID_POWERON)
		{
			result = this.transport.sendPayload(hardware, slot, (byte) 0, rbuf, rlen);
			if(result == Error.READER_SUCCESSFUL)
			{
				// Only the first rlen[0] bytes of the 64-byte buffer form the ATR.
				atr.load(rbuf, rlen[0]);

				{
					byte[] status = new byte[1];
					byte[] err = new byte[1];
					byte[] hbuf = new byte[300];
					int ret, hlen[] = new int[1];

					if(isDeviceSet())
					{
						byte[] getOperateStatusCmd = new byte[8];
						getOperateStatusCmd[0] = 64;
						getOperateStatusCmd[1] = 86;
						getOperateStatusCmd[2] = 0;
						getOperateStatusCmd[3] = 0;
						getOperateStatusCmd[4] = 0;
						getOperateStatusCmd[5] = 0;
						getOperateStatusCmd[6] = 0;
						getOperateStatusCmd[7] = 0;
						ret = transport.sendCommandRaw(hardware, slot, getOperateStatusCmd, getOperateStatusCmd.length,
								hbuf, hlen);
						// The value left in status[0] is hbuf[34], because it is assigned after
						// hbuf[32].
						if(ret == 0)
						{
							status[0] = hbuf[32];
							err[0] = hbuf[33];
							status[0] = hbuf[34];
						}
						else
						{
							ret = Error.READER_CMD_FAIL;
						}
					}
					else
					{
						ret = Error.READER_NOT_INITIALED;
					}

					byte[] cfg = null;
					byte[] softAutoFlag = null;
					int cfgLen;

					if(ret == 0)
					{ // success
						if(status[0] == (byte) 151) // need config
						{
							softAutoFlag = new byte[1];
							softAutoFlag[0] = (byte) this.atr.autoConfigFlag;

							// autoConfigFlag picks the config layout. 0 sends 5 bytes carrying
							// maxSlots and voltageSupport. 1 sends 7 bytes carrying maxSlots,
							// defaultClock and protocols. Any other value sends a null buffer of
							// length 0. softAutoFlag carries the flag itself in every case.
							if(atr.autoConfigFlag == 0)
							{
								cfg = new byte[5];
								rbuf = new byte[5];
								rlen = new int[1];
								cfgLen = 5;

								cfg[0] = (byte) 150;
								cfg[1] = 0;
								cfg[2] = (byte) atr.maxSlots;
								cfg[3] = (byte) atr.voltageSupport;
								cfg[4] = 0;
							}
							else
							{
								if(atr.autoConfigFlag == 1)
								{
									cfg = new byte[7];
									rbuf = new byte[7];
									rlen = new int[1];
									cfgLen = 7;

									cfg[0] = (byte) 150;
									cfg[1] = 0;
									cfg[2] = (byte) atr.maxSlots;
									cfg[3] = (byte) atr.defaultClock;
									cfg[4] = 0;

									cfg[5] = atr.protocols;
									cfg[6] = 0;
								}
								else
								{
									cfg = null;
									rbuf = null;
									rlen = new int[1];
									cfgLen = 0;
								}
							}
							// The transfer's return value is ignored.
							transport.transferData(hardware, slot, cfg, cfgLen, rbuf, rlen, softAutoFlag);
						}
					}
				}
			}
		}
		else
		{
			if(action == CCID_POWEROFF)
			{
				result = this.transport.getStatus(hardware, slot);
				// The ATR is cleared even when getStatus fails.
				this.atr.clear();
			}
			else
			{
				result = Error.READER_INVALID_PARAMETER;
			}
		}

		if(result == Error.READER_SUCCESSFUL) // set slot controller
			slotCtrl.onStateChanged();

		return result;
	}

	public void setSlot(byte s)
	{
		this.slot = s;
	}

	/**
	 * Reads the two slot-info bytes, sends the mode command, and then, if CcidProtocol accepts the
	 * version and mode, writes its table to the reader in 256-byte blocks and reads back up to
	 * 2048 bytes. Only a failed mode command or an exception turns the result into
	 * READER_CMD_FAIL; results of the block writes and reads are not returned.
	 */
	public int switchMode(byte mode)
	{
		final int STORE_SIZE = 2048;
		final int BLOCK_SIZE = 256;

		int[] rlen;
		byte[] ioBuf;
		byte[] ver;

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		ver = new byte[2];
		// The two slot-info bytes feed CcidProtocol, so a failed read stops the call before any mode
		// command is sent.
		int ret = readSlotInfo(ver);
		if(ret != 0)
		{
			return Error.READER_CMD_FAIL;
		}

		rlen = new int[1];
		ioBuf = new byte[16];

		byte[] desMode = new byte[8];
		desMode[0] = 64;
		desMode[1] = 80;
		desMode[2] = mode;
		desMode[3] = 0;
		desMode[4] = 0;
		desMode[5] = 0;
		desMode[6] = 0;
		desMode[7] = 0;
		int result = Error.READER_SUCCESSFUL;
		ret = transport.sendCommandRaw(hardware, slot, desMode, desMode.length, ioBuf, rlen);
		if(ret != 0)
			result = Error.READER_CMD_FAIL;

		try
		{
			CcidProtocol protocol = new CcidProtocol(ver, mode);
			if(!protocol.isValid())
			{
				// An invalid CcidProtocol returns the mode command's result without any block
				// transfer.
				return result;
			}

			byte[] blockBuf;
			int off;

			blockBuf = new byte[BLOCK_SIZE];
			ioBuf = new byte[STORE_SIZE];
			if(isDeviceSet())
			{
				boolean encode = true;

				// ***encode
				off = 0;
				int i;
				int blockNo = 0, len;
				boolean needEncode = true;

				while(needEncode)
				{
					for(i = 0; i < BLOCK_SIZE; i++)
						blockBuf[i] = 0;
					// The last block is shorter. Example: with tableLength 600, blocks 0 and 1
					// take 256 bytes each and block 2 takes 88, with the rest of blockBuf left
					// zero.
					if((off + BLOCK_SIZE) >= protocol.tableLength)
						len = protocol.tableLength - off;
					else
						len = BLOCK_SIZE;

					if(encode)
					{
						System.arraycopy(protocol.tableData, off, blockBuf, 0, len);
					}

					if(isDeviceSet())
					{
						rlen = new int[1];
						byte[] buf = new byte[264];

						buf[0] = 64;
						buf[1] = -60;
						buf[2] = (byte) blockNo;
						buf[3] = 0;
						buf[4] = 0;
						buf[5] = 0;
						buf[6] = 0;
						buf[7] = 0;

						// Each write command is an 8-byte header carrying the block number,
						// followed by the full 256-byte block, 264 bytes in all.
						System.arraycopy(blockBuf, 0, buf, 8, BLOCK_SIZE);

						ret = transport.sendCommandRaw(hardware, slot, buf, buf.length, null, rlen);
					}
					blockNo++;
					// The offset is blockNo times 256. In the 600-byte example, after block 2 it
					// is 768, which is at least 600, so writing stops. The 2048 limit stops
					// writing at block 8 at most.
					off = (blockNo << 8);
					if(off >= protocol.tableLength || off >= STORE_SIZE)
						needEncode = false;
				}

				// ***read
				off = 0;
				boolean needRead = true;
				blockNo = 0;
				while(needRead)
				{
					for(i = 0; i < BLOCK_SIZE; i++)
						blockBuf[i] = 0;
					len = BLOCK_SIZE;

					rlen = new int[1];
					rlen[0] = len;

					if(isDeviceSet())
					{
						byte[] buf = new byte[8];

						buf[0] = 64;
						buf[1] = -59;
						buf[2] = (byte) blockNo;

						buf[3] = 0;
						buf[4] = 0;
						buf[5] = 0;
						buf[6] = 0;
						buf[7] = 0;
						// Asks for 10 bytes more than a block, 266 in all.
						rlen[0] = rlen[0] + 10;

						ret = transport.sendCommandRaw(hardware, slot, buf, buf.length, blockBuf, rlen);
					}
					else
					{
						ret = Error.READER_NOT_INITIALED;
					}

					if(ret == 0)
					{
						// Copies as many bytes as the reply reported, so the offset advances by
						// rlen[0]. Reading stops once 2048 bytes are stored or at the first failed
						// read.
						for(i = 0; i < rlen[0]; i++)
							ioBuf[(off + i)] = blockBuf[i];
						blockNo++;
						off += rlen[0];
						needRead = off < STORE_SIZE;
					}
					else
					{
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			result = Error.READER_CMD_FAIL;
		}

		return result;
	}

	/**
	 * Sends the APDU through transferCommand, using the transport's own response buffer, and
	 * returns its status unchanged. slotCtrl is notified whether or not the transfer succeeded.
	 */
	public int transmit(byte[] apdu, int apduIn, byte[] apduOut, int[] apduOutLen)
	{
		int status;

		if(!isDeviceSet())
			return Error.READER_NOT_INITIALED;

		if(!opened)
			return Error.READER_NOT_SUPPORT;

		if(apdu == null || apduOut == null || apduOutLen == null)
			return Error.READER_INVALID_PARAMETER;

		status = this.transport.transferCommand(hardware, slot, (byte) 0, this.transport.responseBuffer,
				apdu, apduIn, apduOut, apduOutLen);

		byte[] escCmd = new byte[7];
		escCmd[0] = '2';
		escCmd[1] = 'A';
		escCmd[2] = 0;
		escCmd[3] = 0;
		escCmd[4] = 0;
		escCmd[5] = -14;
		escCmd[6] = 1;

		slotCtrl.onTransfer();

		return (status);
	}

}
