/*
 * Drives a card reader reached through a HardwareInterface that holds a USB device, using
 * CcidProtocol for the transfers, AtrParser for the card's reset answer and CcidChannel for link
 * state. The constructor throws IllegalArgumentException when the hardware or device is missing or
 * the device fails verifyDevice. Every command first checks isReady, which needs both hardware and
 * transport to be set, so after destroy each call returns READER_NOT_INITIALED. connect powers the
 * card, parses the ATR, may send a protocol command based on it, and then updates and closes
 * cardLink. Results are the integer codes from Error.
 */
package torrator.ccid;

import android.hardware.usb.UsbDevice;

import brisato.hw.HWType;
import torrator.hw.HardwareInterface;

/**
 * Implementation of reader communication
 */
public class Reader {
	// Card status
	public static final byte SLOT_STATUS_CARD_ACTIVE = 0;
	public static final byte SLOT_STATUS_CARD_INACTIVE = 1;
	public static final byte SLOT_STATUS_CARD_ABSENT = 2;
	// Power switch
	public static final int CCID_POWERON = 1;
	public static final int CCID_POWEROFF = -1;
	// Protocol switch
	public static final byte CCID_PROTOCOL_T0 = 1;
	public static final byte CCID_PROTOCOL_T1 = 2;
	public static final byte CCID_PROTOCOL_NA = 3;

	private ReaderHolder readerHolder = new ReaderHolder(this);
	private byte slotState = SLOT_STATUS_CARD_ABSENT;
	private AtrParser atr;
	private HardwareInterface hardware;
	private CcidProtocol transport; // USB proxy instance for target device;
	private CcidChannel cardLink;
	
	private Debug debug = new Debug();

	/**
	 * Create Reader instance for the given hardware interface
	 * 
	 * @param hw
	 *            : hardware interface holding the USB device
	 * @throws IllegalArgumentException
	 *             if the hardware is missing or the device is not accepted
	 */
	public Reader(HardwareInterface hw) {
		// DBG Level 3
		debug.setLevel(Debug.DBG_WARN | Debug.DBG_ERROR);
		debug.logDebug("ReaderInit");

		// Save the Hardware
		hardware = hw;

		if (hardware == null || hardware.getmDevObj() == null) {
			throw new IllegalArgumentException(
					"Hardware Interface parameter is invalid");
		}
		// transport must exist before verifyDevice runs, because readReaderId checks isReady.
		transport = new CcidProtocol();
		atr = new AtrParser();		
		cardLink = new CcidChannel(null, null, (byte)0x60);

		// An empty message is thrown when the device is rejected.
		if (verifyDevice()) {
		} else {
			throw new IllegalArgumentException("");
		}
	}

	/**
	 * Needs exactly 8 reply bytes and copies bytes 6 and 7 into id, which must hold at least two
	 * bytes. Any transport failure or other length is reported as READER_CMD_FAIL.
	 */
	private int readReaderId(byte[] id) {
		int iRet = Error.READER_CMD_FAIL;
		byte[] cmd = new byte[8];
		byte[] rsp = new byte[18];
		int[] actlen = new int[1];

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}
		
		cmd[0] = 0x40;
		cmd[1] = (byte) 0xC7;
		cmd[2] = 0x0;
		cmd[3] = 0x0;
		cmd[4] = 0x0;
		cmd[5] = 0x0;
		cmd[6] = 0x0;
		cmd[7] = 0x0;

		iRet = transport.transmitFrame(hardware, cmd, 8, rsp, actlen);
		if (iRet == Error.READER_SUCCESSFUL) {
			if (actlen[0] != 8) {
				iRet =  Error.READER_CMD_FAIL;
			} else {
				id[0] = rsp[6];
				id[1] = rsp[7];
				iRet = Error.READER_SUCCESSFUL;
			}
		} else {
			debug.logError("Dbg-R-8:" + Integer.toString(iRet));
			iRet = Error.READER_CMD_FAIL;
		}

		return iRet;
	}

	/**
	 * Copies reply bytes 32, 33 and 34 into status, error and prot. The 300-byte buffer makes
	 * those offsets valid whatever the reply length.
	 */
	private int readStatusBytes(byte[] status, byte[] error, byte[] prot) {
		int iRet = Error.READER_CMD_FAIL;
		byte[] rbuf = new byte[300], sbuf = new byte[8];
		int[] actlen = new int[1];

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}
		
		sbuf[0] = 0x40;
		sbuf[1] = 0x56;
		sbuf[2] = 0x00;
		sbuf[3] = sbuf[4] = sbuf[5] = sbuf[6] = sbuf[7] = 0;

		iRet = transport.transmitFrame(hardware, sbuf, 8, rbuf, actlen);
		if (iRet == Error.READER_SUCCESSFUL) {
			status[0] = rbuf[32];
			error[0] = rbuf[33];
			prot[0] = rbuf[34];
			iRet = Error.READER_SUCCESSFUL;
		} else {
			debug.logError("Dbg-R-9:" + Integer.toString(iRet));
			iRet = Error.READER_CMD_FAIL;
		}
		debug.logDebug("Dbg-R-:10=" + Integer.toHexString(prot[0]));

		return iRet;
	}

	private boolean isReady() {
		boolean bRet = false;

		if (hardware != null && transport != null) {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Verify device by VID, PID
	 */
	private boolean verifyDevice() {
		boolean bRet = false;

		HWType type = hardware.getHWType();
		switch (type) {
		case eUSB: {
			byte[] rId = new byte[2];
			
			UsbDevice d = (UsbDevice) hardware.getmDevObj();
			debug.logDebug("Dbg-R-19:");
			if (d.getVendorId() == 0x058F) {
				if (d.getProductId() == 0x9520) {
					bRet = true;
				} else {// Other products must answer the reader id request
					int iRet = readReaderId(rId);
					if (iRet == Error.READER_SUCCESSFUL) {
						bRet = true;
					}
				}
			}
		}
			break;
		default:
			debug.logError("Dbg-R-18:");
			break;
		}
		return bRet;
	}

	/**
	 * Send PPS command to reader
	 * 
	 * @return result of the command, or Error.READER_SUCCESSFUL when no
	 *         command was sent
	 */
	private int sendProtocolCommand() {
		int iRet = Error.READER_SUCCESSFUL;
		int commandLen = 5;
		byte[] status = new byte[1], error = new byte[1], atrprot = new byte[1];
		byte[] cmd = null;
		byte[] rsp = null;
		int[] actlen = new int[1];
		
		debug.logDebug("Dbg-R-15:");
		// The result code is not checked; only the protocol byte it fills decides what happens
		// next.
		readStatusBytes(status, error, atrprot);

		// Nothing is sent unless that byte equals 0x97, and in that case success is returned.
		if (atrprot[0] == (byte) 0x97) {
			// The protocol from the ATR goes to the transport next to a 5-byte command when it is
			// 0, a 7-byte command when it is 1, and otherwise a zero length with no buffers.
			byte[] prot = { atr.protocol };
			if (atr.protocol == 0x00) {
				commandLen = 5;

				cmd = new byte[commandLen];
				rsp = new byte[commandLen];

				cmd[0] = (byte) (0xFF & 0x96);
				cmd[1] = (byte) 0x00;
				cmd[2] = atr.tc1;
				cmd[3] = atr.tc2;
				cmd[4] = atr.checksum;
				debug.logDebug("[0] = " + Integer.toHexString(cmd[0]));
				debug.logDebug("[1] = " + Integer.toHexString(cmd[1]));
				debug.logDebug("[2] = " + Integer.toHexString(cmd[2]));
				debug.logDebug("[3] = " + Integer.toHexString(cmd[3]));
				debug.logDebug("[4] = " + Integer.toHexString(cmd[4]));
			} else if (atr.protocol == 0x01) {
				commandLen = 7;

				cmd = new byte[commandLen];
				rsp = new byte[commandLen];

				cmd[0] = (byte) (0xFF & 0x96);// 0x96 => PPS command
				cmd[1] = (byte) 0x00;// 0x0 => default slot
				cmd[2] = atr.tc1;// Request TC1
				cmd[3] = atr.tb3;// Request TB3
				cmd[4] = atr.checksum;
				cmd[5] = atr.ta3;
				cmd[6] = (byte) 0x00;

				debug.logDebug("[0] = " + Integer.toHexString(cmd[0]));
				debug.logDebug("[1] = " + Integer.toHexString(cmd[1]));
				debug.logDebug("[2] = " + Integer.toHexString(cmd[2]));
				debug.logDebug("[3] = " + Integer.toHexString(cmd[3]));
				debug.logDebug("[4] = " + Integer.toHexString(cmd[4]));
				debug.logDebug("[5] = " + Integer.toHexString(cmd[5]));
				debug.logDebug("[6] = " + Integer.toHexString(cmd[6]));

			} else {
				commandLen = 0;
			}
			
			iRet = transport.sendDataCommand(hardware, cmd, commandLen, rsp, actlen, prot);
			debug.logDebug("Dbg-R-16::" + iRet);
		}
		return iRet;
	}

	public int close() {
		byte[] bLastError = new byte[1];
		int iRet = Error.READER_SUCCESSFUL;
		debug.logDebug("close()");

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		// This is the same transport call setPower uses for power off. Only on success are the ATR
		// cleared, the holder dropped and the link closed.
		iRet = transport.getCardStatus(hardware);
		if (iRet != Error.READER_SUCCESSFUL) {
			debug.logError("Dbg-R-17: error code:"
					+ Integer.toString(bLastError[0]));
		}else{
			atr.reset();
			readerHolder = null;			
			cardLink.close();
		}

		return iRet;
	}

	/**
	 * Power on the card and fetch ATR
	 * 
	 * @return Error.READER_SUCCESSFUL or error code
	 */
	public int connect() {
		int iRet = Error.READER_SUCCESSFUL;
		int[] atrLen = new int[1];
		byte[] atrBytes = new byte[64];

		debug.logDebug("Dbg-R-3:");
		// Check handle validation
		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		// The 64-byte buffer receives the ATR, and atrLen holds its length for AtrParser.
		iRet = transport.sendCommandByte(hardware,
				(byte) 0, atrBytes, atrLen);
		if (iRet == Error.READER_SUCCESSFUL) {
			atr.setAtr(atrBytes, atrLen[0]);
			debug.logDebug("Dbg-R-2:" + Integer.toString(atrLen[0]));
			debug.logDebug("Dbg-R-1:" + atr.getAtrString());

			// Set PPS
			sendProtocolCommand();

			byte[] status = new byte[3];
			// A zero first status byte marks the link as disconnected; any other value marks it as
			// connected.
			cardLink.readData(iRet, status, status.length);
			if( status[0] == 0){
				cardLink.setConnected(false);
			}else{
				cardLink.setConnected(true);
			}
			
			// iRet is still READER_SUCCESSFUL on this path, so cardLink is always closed after a
			// successful power-on.
			if ( iRet == Error.READER_SUCCESSFUL ) {
				cardLink.close();				
			}				
		} else {
			debug.logError("Dbg-R-4::" + Integer.toHexString(iRet));
		}

		return iRet;
	}

	/**
	 * After this, isReady is false and getAtr returns null.
	 */
	public void destroy() {
		atr.reset();
		transport = null;
		hardware = null;
		return;
	}

	/**
	 * Escape mode. Sends the command to the reader unchanged.
	 * 
	 * @param cmd
	 * @param cmd_len
	 * @param rsp
	 * @param rsp_len
	 * @return Error.READER_SUCCESSFUL or error code
	 */
	public int escape(byte[] cmd, int cmd_len, byte[] rsp, int[] rsp_len) {
		int iRet = Error.READER_SUCCESSFUL;

		debug.logDebug("Escape()");
		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		byte[] sequence = { 50, 70, 0, 0, 64, -15, 0 };	
		// cardLink is queried before the arguments are checked, so this runs even when the call
		// then returns READER_INVALID_PARAMETER.
		cardLink.queryState(sequence, sequence.length, cmd_len);
		if ((cmd == null) || (rsp == null) || (rsp_len == null)) {
			return Error.READER_INVALID_PARAMETER;
		}
		iRet = transport.transmitFrame(hardware, cmd, cmd_len, rsp, rsp_len);

		return iRet;
	}

	/**
	 * Return ATR
	 * 
	 * @return
	 */
	public byte[] getAtr() {
		return atr.getAtrBytes();
	}

	/**
	 * Return ATR
	 * 
	 * @return
	 */
	public String getAtrString() {
		return atr.getAtrString();
	}

	/**
	 * Get slot state. The states are: Active, inactive, Absent.
	 */
	public int getCardStatus(byte[] status) {
		int iRet = Error.READER_SUCCESSFUL;
		byte[] currState = new byte[1], error = new byte[1];

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		if (status == null) {
			return Error.READER_INVALID_PARAMETER;
		}

		// READER_CMD_FAIL from sendBlock is turned into success, so the slot state is still
		// reported.
		iRet = transport.sendBlock(hardware, currState, error);
		if( iRet == Error.READER_CMD_FAIL ){
			iRet = Error.READER_SUCCESSFUL;
		}
		
		byte[] sequence = { 0x64, 0x01, 0x00, 0x03, (byte) 0xC0, 0x01, 0x01 };	
		cardLink.queryLength(sequence, sequence.length);
		
		// Only the low two bits are used; for example 0x42 becomes 2, which is Absent. Value 3
		// matches no case and leaves status unchanged.
		switch (currState[0] & 0x03) {
		case SLOT_STATUS_CARD_ACTIVE:
			status[0] = SLOT_STATUS_CARD_ACTIVE; // Active
			break;
		case SLOT_STATUS_CARD_INACTIVE:
			status[0] = SLOT_STATUS_CARD_INACTIVE; // Inactive
			break;
		case SLOT_STATUS_CARD_ABSENT:
			status[0] = SLOT_STATUS_CARD_ABSENT; // Absent
			break;
		default:
			break;
		}

		return iRet;
	}

	/**
	 * Get the last failure reason.
	 * 
	 * @return the last failure code, or Error.READER_NOT_INITIALED
	 */
	public int getCmdFailCode() {
		return !isReady() ? Error.READER_NOT_INITIALED : transport
				.getLastError();
	}

	public HardwareInterface getCurrentDev() {
		debug.logDebug("Dbg-R-7:");

		return hardware;
	}

	/**
	 * Get current PPS(Protocol parameters)
	 */
	public int getProtocol(byte[] prot) {
		int iRet = Error.READER_SUCCESSFUL;
		byte[] cmd = new byte[7];
		byte[] temp = new byte[1];
		int[] actLen = new int[1];

		if (prot == null) {
			return Error.READER_INVALID_PARAMETER;
		}

		// Initialize the prot
		prot[0] = CCID_PROTOCOL_NA;

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		// The 7-byte command stays all zero. A reply byte of 0 maps to T0, 1 to T1, and anything
		// else keeps NA.
		iRet = transport.sendWithResponse(hardware, cmd, actLen, temp);
		if (iRet == Error.READER_SUCCESSFUL) {
			if (temp[0] == 0) {
				prot[0] = CCID_PROTOCOL_T0;
			} else if (temp[0] == 1) {
				prot[0] = CCID_PROTOCOL_T1;
			}
		}

		return iRet;
	}

	/**
	 * Notify ICC to be power ON / OFF
	 * 
	 * @param op
	 *            : 1 => ICC power ON -1 => ICC power OFF
	 * @return Error.READER_SUCCESSFUL or error code
	 */
	public int setPower(int op) {
		int iRet = Error.READER_SUCCESSFUL;
		int[] atrLen = new int[1];
		// This local array hides the atr field, so the ATR from power-on is not given to the
		// AtrParser.
		byte[] atr = new byte[64];

		debug.logDebug("Dbg-R-5:[" + op + "]");
		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		if (op == CCID_POWERON) {
			// Power-on sends transport.flags instead of the fixed 0 that connect uses.
			iRet = transport.sendCommandByte(hardware, transport.flags, atr,
					atrLen);
		} else if (op == CCID_POWEROFF) {
			iRet = transport.getCardStatus(hardware);
		} else {
			iRet = Error.READER_INVALID_PARAMETER;
		}
		
		if( iRet == Error.READER_SUCCESSFUL ){
			cardLink.close();
		}

		return iRet;
	}

	/**
	 * Unified Data transmit. ICC would carry out specified transmit data
	 * protocol (Denoted by the current protocol)
	 * 
	 * @param cmd
	 * @param cmd_len
	 * @param rsp
	 * @param rsp_len
	 * @return Error.READER_SUCCESSFUL or error code
	 */
	public int transmit(byte[] cmd, int cmd_len, byte[] rsp, int[] rsp_len) {
		debug.logDebug("transmit()");
		int iRet = Error.READER_SUCCESSFUL;

		if (!isReady()) {
			return Error.READER_NOT_INITIALED;
		}

		if ((cmd == null) || (rsp == null) || (rsp_len == null)) {
			return Error.READER_INVALID_PARAMETER;
		}

		// The transport's own status and buffer fields are passed with the caller's command.
		iRet = transport.sendRawCommand(hardware, transport.status,
				transport.buffer, cmd, cmd_len, rsp, rsp_len);
		
		byte[] sequence = { 0x32, 0x41, 0x00, 0x00, 0x00, (byte)0xF2, 0x01 };	
		// cardLink is updated with the command length whether or not the transfer succeeded.
		cardLink.queryState(sequence, sequence.length, cmd_len);

		return iRet;
	}
}
