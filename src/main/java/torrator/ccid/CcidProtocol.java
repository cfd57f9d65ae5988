/*
 * Builds ten-byte command headers: byte 0 is the message type, byte 6 a sequence number, and bytes
 * 7 to 9 parameters, with a payload after them for some types. It sends them over a UsbTransport
 * or a HardwareInterface and checks the reply's type byte and the status in byte 7. Each exchange
 * returns 0 on success and 1 when a send, a read, the reply type or length check fails, or an
 * exception is thrown. It returns 2 when the status flags an error, and lastError then keeps that
 * status shifted left 8 plus byte 8. The public methods fix the type and parameters and delegate
 * to one of four private builders. Only transferCommand reads through receiveResponse, which keeps
 * polling while byte 7 is 128.
 */
package torrator.ccid;

import torrator.hw.HardwareInterface;

public class CcidProtocol {
    /**
     * Shared by every instance. Each new CcidProtocol sets it back to 0, which restarts numbering
     * for existing instances too. As a byte it wraps from 127 to -128.
     */
    private static byte staticSequence = 0;
    public byte flags;
    public byte[] buffer;
    /**
     * Set to 0 at the start of each exchange and written only when a reply's status flags an
     * error, so after a success or a transport failure it reads 0.
     */
    private int lastError;
    public byte status;
    /**
     * Used only by transmitUsb and counted per instance, separately from staticSequence.
     */
    private byte sequence;
    private Debug logger;

    public CcidProtocol() {
        staticSequence = 0;
        this.status = 0;
        this.buffer = new byte[2];
        this.flags = 0;
        this.logger = new Debug();
        this.logger.setLevel(3);
        this.sequence = 0;
    }

    /**
     * params needs 3 bytes, and slotStatus and errorCode need one each. A shorter array throws
     * inside the try and gives 1. slotStatus[0] is written from reply byte 7 even when the result
     * is 2.
     */
    private int transmitUsb(UsbTransport transport, byte commandCode,
                           byte[] params, byte[] slotStatus, byte[] errorCode) {
        int result;
        byte[] request = new byte[10];
        byte[] response = new byte[10];
        int[] responseLength = new int[1];
        this.lastError = 0;

        try {
            request[0] = commandCode;
            request[1] = 0;
            request[2] = 0;
            request[3] = 0;
            request[4] = 0;
            request[5] = 0;
            // Post-increment puts the current value in the header and advances the counter for the
            // next call.
            request[6] = this.sequence++;
            request[7] = params[0];
            request[8] = params[1];
            request[9] = params[2];
            responseLength[0] = 10;
            // Short-circuit order matters: no read happens after a failed write, and the type
            // check runs only on a reply that was read.
            if (transport.write(request, 10) &&
                transport.read(response, responseLength) &&
                (response[0] & 0xFF) == 129) {
                int statusByte = response[7] & 0xFF;
                slotStatus[0] = response[7];
                // Only the upper four bits of the status decide the outcome: 0x02 passes, 0x41
                // fails.
                if ((statusByte & 0xF0) == 0) {
                    errorCode[0] = response[9];
                    result = 0;
                } else {
                    // For example, status 0x41 with byte 8 equal to 0xFE gives 0x41FE, which is
                    // 16894.
                    this.lastError = (statusByte << 8) + (response[8] & 0xFF);
                    result = 2;
                }
            } else {
                result = 1;
            }
        } catch (Exception e) {
            result = 1;
        }
        return result;
    }

    /**
     * Uses the same header and reply checks as transmitUsb, but runs over a HardwareInterface and
     * takes its numbers from the shared staticSequence.
     */
    private int sendSimpleCommand(HardwareInterface hardware,
                                  byte commandCode,
                                  byte[] params,
                                  byte[] slotStatus,
                                  byte[] errorCode) {
        int result;
        byte[] request = new byte[10];
        byte[] response = new byte[10];
        int[] responseLength = new int[1];

        this.logger.logDebug("Dbg-D-5:" + Integer.toHexString(commandCode));
        this.lastError = 0;

        try {
            request[0] = commandCode;
            request[1] = 0;
            request[2] = 0;
            request[3] = 0;
            request[4] = 0;
            request[5] = 0;
            request[6] = staticSequence++;
            request[7] = params[0];
            request[8] = params[1];
            request[9] = params[2];
            responseLength[0] = 10;

            if (hardware.Tx(request, 10) &&
                hardware.Rx(response, responseLength) &&
                (response[0] & 0xFF) == 129) {
                int statusByte = response[7] & 0xFF;
                slotStatus[0] = response[7];
                if ((statusByte & 0xF0) == 0) {
                    errorCode[0] = response[9];
                    result = 0;
                } else {
                    this.lastError = (statusByte << 8) + (response[8] & 0xFF);
                    result = 2;
                }
            } else {
                result = 1;
            }
        } catch (Exception e) {
            // The loop body runs once: it logs the exception and leaves with result 1.
            while (true) {
                this.logger.logError("Dbg-D-6;" + Integer.toHexString(commandCode) +
                        " Exception : " + e.getMessage());
                try {
                    result = 1;
                    break;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
        return result;
    }

    /**
     * Data goes after the ten-byte header, and errorCode[0] is sent as header byte 7, so the
     * caller supplies it; on success it is overwritten with reply byte 9. The 271-byte reply
     * buffer allows up to 261 payload bytes, which responseBuffer must be able to hold.
     */
    private int sendCommand(HardwareInterface hardware,
                                byte commandCode,
                                byte[] data,
                                int dataLength,
                                byte[] responseBuffer,
                                int[] responseLength,
                                byte[] errorCode) {
        byte[] request = new byte[dataLength + 10];
        byte[] response = new byte[271];
        int[] maxResponseLength = new int[1];

        this.logger.logDebug("Dbg-D-5:" + Integer.toHexString(commandCode));
        this.lastError = 0;

        try {
            request[0] = commandCode;
            // Only the low byte of the length is stored and byte 2 stays 0, so a length of 300 is
            // sent as 44.
            request[1] = (byte) dataLength;
            request[2] = 0;
            request[3] = 0;
            request[4] = 0;
            request[5] = 0;
            request[6] = staticSequence++;
            request[7] = errorCode[0];
            request[8] = 0;
            request[9] = 0;
            maxResponseLength[0] = 271;

            // A null data array works only with dataLength 0, since the loop then never reads it.
            for (int idx = 0; idx < dataLength; idx++)
                request[idx + 10] = data[idx];

            if (!hardware.Tx(request, dataLength + 10))
                return 1;

            if (!hardware.Rx(response, maxResponseLength))
                return 1;

            if ((response[0] & 0xFF) == 130) {
                int statusByte = response[7] & 0xFF;
                if ((statusByte & 0xF0) != 0) {
                    this.lastError = (statusByte << 8) + (response[8] & 0xFF);
                    return 2;
                }
                // If Rx reports fewer than 10 bytes, this length goes negative and the copy loop
                // does nothing.
                responseLength[0] = maxResponseLength[0] - 10;
                errorCode[0] = response[9];
                for (int idx = 0; idx < maxResponseLength[0] - 10; idx++)
                    responseBuffer[idx] = response[idx + 10];
                return 0;
            }
            return 1;
        } catch (Exception e) {
            // The loop body runs once, logging and returning 1.
            while (true) {
                this.logger.logError("Dbg-D-6;" + Integer.toHexString(commandCode) +
                        " Exception : " + e.getMessage());
                try {
                    return 1;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
    }

    /**
     * Unlike the other builders, the payload length spans header bytes 1 and 2, and the three
     * parameter bytes come from header. The reply is read through receiveResponse, so it must have
     * type 128.
     */
    private int transferCommand(HardwareInterface hardware,
                                byte commandCode,
                                byte[] header,
                                byte[] data,
                                int dataLength,
                                byte[] responseBuffer,
                                int[] responseLength) {
        int result;
        byte[] request = new byte[dataLength + 10];
        byte[] response = new byte[271];
        int[] maxResponseLength = new int[1];

        this.logger.logDebug("Dbg-D-5:" + Integer.toHexString(commandCode));
        this.lastError = 0;

        try {
            request[0] = commandCode;
            // Little-endian split: a length of 300 gives byte 1 = 44 and byte 2 = 1.
            request[1] = (byte) (dataLength % 256);
            request[2] = (byte) (dataLength / 256);
            request[3] = 0;
            request[4] = 0;
            request[5] = 0;
            request[6] = staticSequence++;
            request[7] = header[0];
            request[8] = header[1];
            request[9] = header[2];

            for (int idx = 0; idx < dataLength; idx++)
                request[idx + 10] = data[idx];

            maxResponseLength[0] = 271;
            if (!hardware.Tx(request, dataLength + 10)) {
                result = 1;
            } else {
                result = receiveResponse(hardware, response, maxResponseLength);
                if (result == 0) {
                    int statusByte = response[7] & 0xFF;
                    // Only the top two bits count as an error here, so a status of 0x20 succeeds,
                    // though the 0xF0 checks elsewhere reject it.
                    if ((statusByte & 0xC0) != 0) {
                        result = 2;
                        this.lastError = (statusByte << 8) + (response[8] & 0xFF);
                    } else {
                        responseLength[0] = maxResponseLength[0] - 10;
                        for (int idx = 0; idx < maxResponseLength[0] - 10; idx++)
                            responseBuffer[idx] = response[idx + 10];
                        result = 0;
                    }
                }
            }
        } catch (Exception e) {
            while (true) {
                this.logger.logError("Dbg-D-6;" + Integer.toHexString(commandCode) +
                        " Exception : " + e.getMessage());
                try {
                    result = 1;
                    break;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
        return result;
    }

    // Reads a response, polling again while the reader reports status 0x80 in byte 7
    private int receiveResponse(HardwareInterface hardware, byte[] response, int[] responseLength) {
        // Starts as failure, so every exit except the one on a status other than 128 returns 1.
        int result = 1;
        while (true) {
            try {
                if (!hardware.Rx(response, responseLength)) {
                    break;
                }
            } catch (Exception e) {
                this.logger.logError(" Exception : " + e.getMessage());
                break;
            }
            // A reported length over the 271-byte buffer counts as failure before any byte is
            // examined.
            if (responseLength[0] > 271) {
                this.logger.logDebug("Dbg-D-1;");
                break;
            } else if ((response[0] & 0xFF) != 128) {
                this.logger.logError("Dbg-D-4;");
                break;
            } else if ((response[7] & 0xFF) != 128) {
                result = 0;
                break;
            } else {
                this.logger.logDebug("Dbg-D-2;");
                try {
                    // Waits 80 ms before polling again. No limit on the number of polls appears
                    // here, and an interrupted sleep is logged and the loop goes on.
                    Thread.sleep(80L);
                } catch (InterruptedException e2) {
                    this.logger.logError("Dbg-D-3; Exception : " + e2.getMessage());
                }
                // The length is both input and output of Rx, so it is set back to the full
                // 271-byte limit before the next read.
                responseLength[0] = 271;
            }
        }
        return result;
    }

    public int getLastError() {
        return this.lastError;
    }

    /**
     * Sends type 0x63 with zero parameters over USB and returns only the code; the slot status and
     * error byte are discarded.
     */
    public int getSlotStatus(UsbTransport transport) {
        byte[] slotStatus = new byte[1];
        byte[] errorCode = new byte[2];
        byte[] param = new byte[3];
        this.logger.logDebug("Dbg-D-22:");
        return transmitUsb(transport, (byte) 0x63, param, slotStatus, errorCode);
    }

    /**
     * Sends type 0x65 with zero parameters. On success errorCode[0] gets reply byte 9, and
     * slotStatus[0] gets byte 7 even when the result is 2.
     */
    public int exchangeWithUsb(UsbTransport transport, byte[] slotStatus, byte[] errorCode) {
        byte[] param = new byte[3];
        this.logger.logDebug("Dbg-D-23:");
        return transmitUsb(transport, (byte) 0x65, param, slotStatus, errorCode);
    }

    /**
     * Runs the same 0x63 exchange as getSlotStatus, but over a HardwareInterface with the shared
     * sequence.
     */
    public int getCardStatus(HardwareInterface hardware) {
        byte[] slotStatus = new byte[1];
        byte[] errorCode = new byte[2];
        byte[] param = new byte[3];
        this.logger.logDebug("Dbg-D-8:");
        return sendSimpleCommand(hardware, (byte) 0x63, param, slotStatus, errorCode);
    }

    /**
     * params needs at least 2 bytes. The command byte and those two become header bytes 7 to 9 of
     * a type 0x6F message, followed by dataLength bytes of data.
     */
    public int sendRawCommand(HardwareInterface hardware,
                               byte commandCode,
                               byte[] params,
                               byte[] data,
                               int dataLength,
                               byte[] responseBuffer,
                               int[] responseLength) {
        byte[] header = new byte[3];
        this.logger.logDebug("Dbg-D-10:");
        header[0] = commandCode;
        header[1] = params[0];
        header[2] = params[1];
        return transferCommand(hardware, (byte) 0x6F, header, data, dataLength, responseBuffer, responseLength);
    }

    /**
     * Sends type 0x62 with no payload, so the null data is never read; commandCode becomes header
     * byte 7.
     */
    public int sendCommandByte(HardwareInterface hardware,
                                byte commandCode,
                                byte[] responseBuffer,
                                int[] responseLength) {
        byte[] header = new byte[3];
        this.logger.logDebug("Dbg-D-7;");
        header[0] = commandCode;
        return transferCommand(hardware, (byte) 0x62, header, null, 0, responseBuffer, responseLength);
    }

    /**
     * Type 0x6B with all three parameter bytes 0 and a two-byte length. The reply must have type
     * 131, and it passes when the upper four status bits are 0.
     */
    public int transmitFrame(HardwareInterface hardware,
                             byte[] data,
                             int dataLength,
                             byte[] responseBuffer,
                             int[] responseLength) {
        int result;
        byte[] request = new byte[dataLength + 10];
        byte[] response = new byte[271];
        int[] maxResponseLength = new int[1];

        this.logger.logDebug("Dbg-D-14:");
        this.lastError = 0;

        try {
            request[0] = 0x6B;
            request[1] = (byte) (dataLength % 256);
            request[2] = (byte) (dataLength / 256);
            request[3] = 0;
            request[4] = 0;
            request[5] = 0;
            request[6] = staticSequence++;
            request[7] = 0;
            request[8] = 0;
            request[9] = 0;

            for (int idx = 0; idx < dataLength; idx++)
                request[idx + 10] = data[idx];

            maxResponseLength[0] = 271;
            if (!hardware.Tx(request, dataLength + 10)) {
                return 1;
            }
            if (!hardware.Rx(response, maxResponseLength)) {
                return 1;
            }
            if ((response[0] & 0xFF) != 131) {
                return 1;
            }
            int statusByte = response[7] & 0xFF;
            if ((statusByte & 0xF0) == 0) {
                for (int idx = 0; idx < maxResponseLength[0] - 10; idx++)
                    responseBuffer[idx] = response[idx + 10];
                responseLength[0] = maxResponseLength[0] - 10;
                return 0;
            }
            this.lastError = (statusByte << 8) + (response[8] & 0xFF);
            result = 2;
        } catch (Exception e) {
            result = 1;
            this.logger.logError("Dbg-D-24:: " + e.getMessage());
        }
        return result;
    }

    /**
     * Type 0x61 goes through sendCommand, so only dataLength modulo 256 reaches the header, and
     * errorCode[0] is sent as byte 7.
     */
    public int sendDataCommand(HardwareInterface hardware,
                               byte[] data,
                               int dataLength,
                               byte[] responseBuffer,
                               int[] responseLength,
                               byte[] errorCode) {
        byte[] request = new byte[dataLength + 10];
        this.logger.logDebug("Dbg-D-13:");
        return sendCommand(hardware, (byte) 0x61, data, dataLength, responseBuffer, responseLength, errorCode);
    }

    /**
     * Type 0x65 over a HardwareInterface, filling the caller's slotStatus and errorCode as
     * exchangeWithUsb does.
     */
    public int sendBlock(HardwareInterface hardware, byte[] slotStatus, byte[] errorCode) {
        byte[] param = new byte[3];
        this.logger.logDebug("Dbg-D-9;");
        return sendSimpleCommand(hardware, (byte) 0x65, param, slotStatus, errorCode);
    }

    /**
     * errorCode[0] is zeroed first so header byte 7 is 0. The type 0x6C request has no payload,
     * and the reply must have type 130.
     */
    public int sendWithResponse(HardwareInterface hardware,
                                byte[] responseBuffer,
                                int[] responseLength,
                                byte[] errorCode) {
        this.logger.logDebug("Dbg-D-11;");
        errorCode[0] = 0;
        return sendCommand(hardware, (byte) 0x6C, null, 0, responseBuffer, responseLength, errorCode);
    }
}
