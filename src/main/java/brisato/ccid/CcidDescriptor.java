/*
 * Keeps a private copy of a descriptor byte array, parses a few bit-flagged bytes from it, and
 * builds a hex text form of it; a separate static check compares a device's USB descriptors
 * against fixed byte tables. load copies the input and then walks it with one shared cursor
 * through three calls to parseOptionalFields. In each call, a header byte's high nibble decides
 * which of up to four following bytes are consumed, and the fourth of those bytes becomes the next
 * header. getData and getHexDump return null until a load has parsed all three groups, and clear
 * drops the stored array and text. isSupportedReader does not use instance state: for each of four
 * accepted values it issues up to three descriptor reads through HardwareInterface.usbGetDesc, and
 * it returns true only if every read succeeds and matches its expected bytes.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

public class CcidDescriptor {
	/**
	 * Private copy of the bytes passed to load, exactly dataLength long; getData hands out this
	 * same array, so a caller that writes into it changes the stored descriptor.
	 */
	private byte[] data;
	private int dataLength;
	/**
	 * Rebuilt by every load that gets past the null or zero-length guard and parses without
	 * throwing; set back to null by clear.
	 */
	private String hexDump;
	/**
	 * Set only after all three header groups have been parsed; while it is false, getData and
	 * getHexDump return null.
	 */
	private boolean loaded = false;
	
	/**
	 * The three headers are chained: header1 is read directly at index 1, while header2 and
	 * header3 are the fourth optional field of the group before them, so each is 0 when the
	 * previous header lacks bit 0x80.
	 */
	private byte header1;
	private byte header2;
	private byte header3;
	/**
	 * Written by load and read directly by callers; clear does not reset them, so they keep the
	 * last parsed values until the next load overwrites them.
	 */
	public byte maxSlots;
	public byte autoConfigFlag;
	public byte voltageSupport;
	public byte protocols;
	public byte defaultClock;
	public byte reserved;
	
// Public methods
	public final void load(byte[] data, int dataLength)
	{
		// A null array or a zero length returns at once and leaves every field as it was,
		// including the previous copy, dump and loaded flag. A dataLength larger than data.length
		// makes arraycopy throw, and a negative one makes the allocation throw.
		if (data == null || dataLength == 0) return;
		
		// Load data
		this.data = new byte[dataLength];
		this.dataLength = dataLength;
		// Working on a copy means later changes to the caller's array do not alter what was parsed
		// or dumped.
		System.arraycopy(data, 0, this.data, 0, dataLength);		
		
		// Parse properties
		if (this.data != null && this.dataLength != 0)
		{
			// These one-element arrays act as out-parameters: parseOptionalFields writes up to
			// four optional bytes into them, and the same four are reused for each of the three
			// groups.
			byte[] byte1 = new byte[1];
			byte[] byte2 = new byte[1];
			byte[] byte3 = new byte[1];
			byte[] byte4 = new byte[1];
			// Shared read cursor: each parseOptionalFields call advances it past the bytes it
			// consumed, so each group starts right after the previous one. Byte 0 is never read,
			// and the first header sits at index 1.
			int[] dataPosition = new int[1];
			// Get header byte
			dataPosition[0] = 1;
			// Example: if data[1] is 0xC0, bits 0x40 and 0x80 are set, so the call below reads
			// maxSlots from data[2] and header2 from data[3] and leaves the cursor at 4. Any bytes
			// consumed for fields 1 and 2 of this group only advance the cursor.
			header1 = this.data[(dataPosition[0]++)];	
			// Get optional fields
			parseOptionalFields(header1, byte1, byte2, byte3, byte4, dataPosition);
			// maxSlots is 0 when header1 lacks bit 0x40.
			maxSlots = byte3[0];
			header2 = byte4[0];
			// -- autoconfig flag
			autoConfigFlag = (byte) (header2 & 1);
			// Get optional fields
			parseOptionalFields(header2, byte1, byte2, byte3, byte4, dataPosition);
			// The second group keeps only its third field and its fourth field, the latter
			// becoming the next header.
			voltageSupport = byte3[0];
			header3 = byte4[0];
			// In the third group only the first two fields are stored; its third and fourth
			// fields, if flagged, are read but not kept.
			parseOptionalFields(header3, byte1, byte2, byte3, byte4, dataPosition);
			
			// If header3 lacks 0x10 or 0x20, the matching value stays 0, because
			// parseOptionalFields zeroes every output before reading.
			protocols = byte1[0];
			defaultClock = byte2[0];
			reserved = 0;			
			// This line is reached only if every flagged byte existed. A flag pointing past the
			// end of the copy throws ArrayIndexOutOfBoundsException earlier, after data and
			// dataLength were already replaced but before loaded or hexDump change.
			loaded = true;
		}
		// Create hex dump
		String dump = "";
		String row = "";
		int i = 0,cur = 0;
		String hex;
		data = this.data;
		while (i < dataLength)
		{
			// Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString yields
			// "ff" rather than eight digits; the following step pads a single digit such as "a" to
			// "0a".
			hex = Integer.toHexString(data[i] & 0xFF);
			hex = (hex.length() == 1) ? "0" + hex : hex;
			// cur counts the bytes seen. On the first byte cur is 0 and row is still the empty
			// literal, so nothing is flushed; on bytes 16, 32 and so on, the previous 16-entry row
			// is flushed before the current byte starts a new row. The comparison with "" is by
			// reference, and it works because row is only ever reset to that same literal.
			if (cur++ % 16 == 0 && row != "")
			{
				dump += row;
				row = "";
			}
			row += (hex.toUpperCase() + " ");
			i++;
		}
		// Flushes the last, possibly partial row; with 20 bytes this adds the final 4 entries.
		if (row != "") dump += row;
			hexDump = dump;
	}
	
	public final byte[] getData()
	{
		// Returns the stored array itself, not a copy; the result is null before the first
		// completed load and after clear.
		if (!loaded) return null;
		return data;		
	}
	
	public final String getHexDump()
	{
		// The result is null under the same conditions as getData; otherwise it is the text built
		// by the last completed load.
		if (!loaded) return null;
		return hexDump;
	}
	
	public final void clear()
	{
		// Resetting loaded makes both getters return null again; the public parsed bytes and
		// dataLength are left untouched.
		loaded = false;
		data = null;
		hexDump = null;
	}
	
	// Helper methods
	// Reads the fields flagged by the high nibble of bits, advancing dataPosition past each one read
	private void parseOptionalFields(byte bits, byte[] byte1, byte[] byte2, byte[] byte3, byte[] byte4, int[] dataPosition)
	{
		// Zeroing first means that a field whose flag bit is clear reads as 0 instead of keeping
		// the value left from the previous group.
		byte1[0] = 0;
		byte2[0] = 0;
		byte3[0] = 0;
		byte4[0] = 0;
		
		// Fields are taken in the fixed order 0x10, 0x20, 0x40, 0x80, one byte each, so the flag
		// bits decide both which fields exist and where the later ones sit. Bits 0x01 to 0x08 are
		// ignored here. Example: bits 0x50 read byte1 at the cursor and byte3 at the next index,
		// advancing the cursor by two.
		if ((bits & 0x10) != 0)
		{
			byte1[0] = data[(dataPosition[0]++)];
		}
		if ((bits & 0x20) != 0)
		{
			byte2[0] = data[(dataPosition[0]++)];
		}
		if ((bits & 0x40) != 0)
		{
			byte3[0] = data[(dataPosition[0]++)];
		}
		if ((bits & 0x80) != 0) {
			byte4[0] = data[(dataPosition[0]++)];
		}
	}

	// Compares the device's USB descriptors with the ones expected for the given value
	protected static boolean isSupportedReader(HardwareInterface hw, int value)
	{
		// result stays false for any value that has no case below.
		boolean result = false;
		// All the case bodies share one switch block, so desc, buffer, bufferLen, dataBuff and
		// correct are declared in the first case and only reassigned in the later ones. Moving the
		// first case or putting its body in braces would leave the other cases without
		// declarations.
		switch (value)
		{
		default:
			break;
		case 38176:  // 0x00009520
			// Expected bytes for the first read; every index not assigned below stays 0, so the
			// device must return zeros at those positions too.
			byte[] desc = new byte[93];
			desc[0] = 9;
			desc[1] = 2;
			desc[2] = 93;
			desc[4] = 1;
			desc[5] = 1;
			desc[7] = ((byte)128);
			desc[8] = 25;
			desc[9] = 9;
			desc[10] = 4;
			desc[13] = 3;
			desc[14] = 11;
			desc[18] = 54;
			desc[19] = 33;
			desc[21] = 1;
			desc[23] = 3;
			desc[24] = 3;
			desc[28] = 116;
			desc[29] = 14;
			desc[32] = 116;
			desc[33] = 14;
			desc[36] = 1;
			desc[37] = ((byte)218);
			desc[38] = 38;
			desc[41] = 72;
			desc[42] = ((byte)219);
			desc[43] = 4;
			desc[45] = 53;
			desc[46] = ((byte)254);
			desc[50] = 7;
			desc[58] = ((byte)190);
			desc[59] = 4;
			desc[60] = 2;
			desc[62] = 15;
			desc[63] = 1;
			desc[66] = ((byte)255);
			desc[67] = ((byte)255);
			desc[71] = 1;
			desc[72] = 7;
			desc[73] = 5;
			desc[74] = ((byte)129);
			desc[75] = 3;
			desc[76] = 4;
			desc[78] = 32;
			desc[79] = 7;
			desc[80] = 5;
			desc[81] = 2;
			desc[82] = 2;
			desc[83] = 16;
			desc[86] = 7;
			desc[87] = 5;
			desc[88] = ((byte)131);
			desc[89] = 2;
			desc[90] = 16;
			// Fresh 255-byte buffers are made for each request, large enough for the longest
			// expected table of 212 bytes; bufferLen is a one-element holder preset to the number
			// of bytes expected.
			byte[] buffer = new byte[255];
			int[] bufferLen = new int[1];
			byte[] dataBuff = new byte[255];
			bufferLen[0] = 93;
			// A false return skips the comparison and leaves correct false, which also skips the
			// remaining two reads.
			boolean correct = hw.usbGetDesc(buffer, 128, 6, 512, 0, dataBuff, bufferLen);
			if (correct)
			{
				correct = true;
				// Compares the first desc.length bytes of buffer with the table and stops at the
				// first mismatch; bytes beyond that length are not checked.
				int i = 0;
				for (;;)
				{
					if (i >= desc.length) break;
					if (buffer[i] != desc[i])
					{
						correct = false;
						break;
					}
					i++;
				}
			}
			if (correct)
			{
				// Second read, attempted only when the first matched; its expected table has four
				// bytes, the last two of which must be 0.
				desc = new byte[4];
				desc[0] = 116;
				desc[1] = 14;
				buffer = new byte[255];
				bufferLen = new int[1];
				dataBuff = new byte[255];
				bufferLen[0] = 4;
				correct = hw.usbGetDesc(buffer, 161, 2, 0, 0, dataBuff, bufferLen);
				if (correct)
				{
					correct = true;
					int i = 0;
					for (;;)
					{
						if (i >= desc.length) break;
						if (buffer[i] != desc[i])
						{
							correct = false;
							break;
						}
						i++;
					}
				}
				if (correct)
				{
					// Third read, reached only after the first two matched; it expects 212 bytes,
					// again with every unassigned position required to be 0.
					desc = new byte[212];
					desc[0] = 15;
					desc[1] = 7;
					desc[4] = ((byte)197);  
					desc[5] = 7;
					desc[8] = 105;
					desc[9] = 9;
					desc[12] = ((byte)183);  
					desc[13] = 9;
					desc[16] = ((byte)243);  
					desc[17] = 12;
					desc[20] = 29;
					desc[21] = 14;
					desc[24] = ((byte)138);
					desc[25] = 15;
					desc[28] = ((byte)210);
					desc[29] = 18;
					desc[32] = 109;
					desc[33] = 19;
					desc[36] = ((byte)231);  
					desc[37] = 25;
					desc[40] = 59;
					desc[41] = 28;
					desc[44] = 21;
					desc[45] = 31;
					desc[48] = ((byte)163);  
					desc[49] = 37;
					desc[52] = ((byte)218);  
					desc[53] = 38;
					desc[56] = ((byte)206);  
					desc[57] = 51;
					desc[60] = 117;
					desc[61] = 56;
					desc[64] = 42;
					desc[65] = 62;
					desc[68] = 71;
					desc[69] = 75;
					desc[72] = ((byte)180);  
					desc[73] = 77;
					desc[76] = ((byte)176);  
					desc[77] = 84;
					desc[80] = 63;
					desc[81] = 93;
					desc[84] = ((byte)155);  
					desc[85] = 103;
					desc[88] = ((byte)234);  
					desc[89] = 112;
					desc[92] = ((byte)143);
					desc[93] = 116;
					desc[96] = 84;
					desc[97] = 124;
					desc[100] = 37;
					desc[101] = ((byte)141);
					desc[104] = ((byte)142);
					desc[105] = ((byte)150);
					desc[108] = 105;
					desc[109] = ((byte)155);
					desc[112] = 95;
					desc[113] = ((byte)169);
					desc[116] = 49;
					desc[117] = ((byte)188);  
					desc[120] = 67;
					desc[121] = ((byte)194);
					desc[124] = 55;
					desc[125] = ((byte)207);
					desc[128] = ((byte)213);
					desc[129] = ((byte)225);
					desc[132] = 29;
					desc[133] = ((byte)233);
					desc[136] = ((byte)168);
					desc[137] = ((byte)248);
					desc[140] = 4;
					desc[141] = 3;
					desc[142] = 1;
					desc[144] = 74;
					desc[145] = 26;
					desc[146] = 1;
					desc[148] = 27;
					desc[149] = 45;
					desc[150] = 1;
					desc[152] = ((byte)210);
					desc[153] = 54;
					desc[154] = 1;
					desc[156] = ((byte)191);
					desc[157] = 82;
					desc[158] = 1;
					desc[160] = 98;
					desc[161] = 120;
					desc[162] = 1;
					desc[164] = ((byte)134);
					desc[165] = ((byte)132);
					desc[166] = 1;
					desc[168] = 109;
					desc[169] = ((byte)158);
					desc[170] = 1;
					desc[172] = ((byte)169);
					desc[173] = ((byte)195);
					desc[174] = 1;
					desc[176] = 59;
					desc[177] = ((byte)210); 
					desc[178] = 1;
					desc[180] = 8;
					desc[181] = 6;
					desc[182] = 2;
					desc[184] = ((byte)147);
					desc[185] = 52;
					desc[186] = 2;
					desc[188] = 55;
					desc[189] = 90;
					desc[190] = 2;
					desc[192] = ((byte)164);
					desc[193] = 109;
					desc[194] = 2;
					desc[196] = 13;
					desc[197] = 9;
					desc[198] = 3;
					desc[200] = ((byte)218);
					desc[201] = 60;
					desc[202] = 3;
					desc[204] = 82;
					desc[205] = ((byte)135);
					desc[206] = 3;
					desc[208] = 72;
					desc[209] = ((byte)219);
					desc[210] = 4;
					buffer = new byte[255];
					bufferLen = new int[1];
					dataBuff = new byte[255];
					bufferLen[0] = 212;
					correct = hw.usbGetDesc(buffer, 161, 3, 0, 0, dataBuff, bufferLen);
					if (correct)
					{
						correct = true;
						int i = 0;
						for (;;)
						{
							if (i >= desc.length) break;
							if (buffer[i] != desc[i])
							{
								correct = false;
								break;
							}
							i++;
						}
					}
				}
			}
			// result becomes true only if correct is still true here, meaning all three reads
			// succeeded and matched; any failure or mismatch leaves result false.
			if (correct) result = true;
			break;
		// Runs the same three reads and comparisons as the case above; the first table differs
		// only at index 22, which is 1 instead of 0.
		case 38178:    // 0x00009522
			desc = new byte[93];
			desc[0] = 9;
			desc[1] = 2;
			desc[2] = 93;
			desc[4] = 1;
			desc[5] = 1;
			desc[7] = ((byte)128);
			desc[8] = 25;
			desc[9] = 9;
			desc[10] = 4;
			desc[13] = 3;
			desc[14] = 11;
			desc[18] = 54;
			desc[19] = 33;
			desc[21] = 1;
			desc[22] = 1;
			desc[23] = 3;
			desc[24] = 3;
			desc[28] = 116;
			desc[29] = 14;
			desc[32] = 116;
			desc[33] = 14;
			desc[36] = 1;
			desc[37] = ((byte)218);
			desc[38] = 38;
			desc[41] = 72;
			desc[42] = ((byte)219); 
			desc[43] = 4;
			desc[45] = 53;
			desc[46] = ((byte)254);
			desc[50] = 7;
			desc[58] = ((byte)190);
			desc[59] = 4;
			desc[60] = 2;
			desc[62] = 15;
			desc[63] = 1;
			desc[66] = ((byte)255);
			desc[67] = ((byte)255);
			desc[71] = 1;
			desc[72] = 7;
			desc[73] = 5;
			desc[74] = ((byte)129);
			desc[75] = 3;
			desc[76] = 4;
			desc[78] = 32;
			desc[79] = 7;
			desc[80] = 5;
			desc[81] = 2;
			desc[82] = 2;
			desc[83] = 16;
			desc[86] = 7;
			desc[87] = 5;
			desc[88] = ((byte)131);
			desc[89] = 2;
			desc[90] = 16;
			buffer = new byte[255];
			bufferLen = new int[1];
			dataBuff = new byte[255];
			bufferLen[0] = 93;
			correct = hw.usbGetDesc(buffer, 128, 6, 512, 0, dataBuff, bufferLen);
			if (correct)
			{
				correct = true;
				int i = 0;
				for (;;)
				{
					if (i >= desc.length) break;
					if (buffer[i] != desc[i])
					{
						correct = false;
						break;
					}
					i++;
				}
			}
			if (correct)
			{
				desc = new byte[4];
				desc[0] = 116;
				desc[1] = 14;
				buffer = new byte[255];
				bufferLen = new int[1];
				dataBuff = new byte[255];
				bufferLen[0] = 4;
				correct = hw.usbGetDesc(buffer, 161, 2, 0, 0, dataBuff, bufferLen);
				if (correct)
				{
					correct = true;
					int i = 0;
					for (;;)
					{
						if (i >= desc.length) break;
						if (buffer[i] != desc[i])
						{
							correct = false;
							break;
						}
						i++;
					}
				}
				if (correct)
				{
					desc = new byte[212];
					desc[0] = 15;
					desc[1] = 7;
					desc[4] = ((byte)197);
					desc[5] = 7;
					desc[8] = 105;
					desc[9] = 9;
					desc[12] = ((byte)183);
					desc[13] = 9;
					desc[16] = ((byte)243);
					desc[17] = 12;
					desc[20] = 29;
					desc[21] = 14;
					desc[24] = ((byte)138);
					desc[25] = 15;
					desc[28] = ((byte)210);
					desc[29] = 18;
					desc[32] = 109;
					desc[33] = 19;
					desc[36] = ((byte)231);
					desc[37] = 25;
					desc[40] = 59;
					desc[41] = 28;
					desc[44] = 21;
					desc[45] = 31;
					desc[48] = ((byte)163);
					desc[49] = 37;
					desc[52] = ((byte)218);
					desc[53] = 38;
					desc[56] = ((byte)206);
					desc[57] = 51;
					desc[60] = 117;
					desc[61] = 56;
					desc[64] = 42;
					desc[65] = 62;
					desc[68] = 71;
					desc[69] = 75;
					desc[72] = ((byte)180);
					desc[73] = 77;
					desc[76] = ((byte)176);
					desc[77] = 84;
					desc[80] = 63;
					desc[81] = 93;
					desc[84] = ((byte)155);
					desc[85] = 103;
					desc[88] = ((byte)234);
					desc[89] = 112;
					desc[92] = ((byte)143);
					desc[93] = 116;
					desc[96] = 84;
					desc[97] = 124;
					desc[100] = 37;
					desc[101] = ((byte)141);
					desc[104] = ((byte)142);
					desc[105] = ((byte)150);
					desc[108] = 105;
					desc[109] = ((byte)155);
					desc[112] = 95;
					desc[113] = ((byte)169);
					desc[116] = 49;
					desc[117] = ((byte)188);
					desc[120] = 67;
					desc[121] = ((byte)194);
					desc[124] = 55;
					desc[125] = ((byte)207);
					desc[128] = ((byte)213);
					desc[129] = ((byte)225);
					desc[132] = 29;
					desc[133] = ((byte)233);
					desc[136] = ((byte)168);
					desc[137] = ((byte)248);
					desc[140] = 4;
					desc[141] = 3;
					desc[142] = 1;
					desc[144] = 74;
					desc[145] = 26;
					desc[146] = 1;
					desc[148] = 27;
					desc[149] = 45;
					desc[150] = 1;
					desc[152] = ((byte)210);
					desc[153] = 54;
					desc[154] = 1;
					desc[156] = ((byte)191);
					desc[157] = 82;
					desc[158] = 1;
					desc[160] = 98;
					desc[161] = 120;
					desc[162] = 1;
					desc[164] = ((byte)134);
					desc[165] = ((byte)132);
					desc[166] = 1;
					desc[168] = 109;
					desc[169] = ((byte)158);
					desc[170] = 1;
					desc[172] = ((byte)169);
					desc[173] = ((byte)195);
					desc[174] = 1;
					desc[176] = 59;
					desc[177] = ((byte)210);
					desc[178] = 1;
					desc[180] = 8;
					desc[181] = 6;
					desc[182] = 2;
					desc[184] = ((byte)147);
					desc[185] = 52;
					desc[186] = 2;
					desc[188] = 55;
					desc[189] = 90;
					desc[190] = 2;
					desc[192] = ((byte)164);
					desc[193] = 109;
					desc[194] = 2;
					desc[196] = 13;
					desc[197] = 9;
					desc[198] = 3;
					desc[200] = ((byte)218);
					desc[201] = 60;
					desc[202] = 3;
					desc[204] = 82;
					desc[205] = ((byte)135);
					desc[206] = 3;
					desc[208] = 72;
					desc[209] = ((byte)219);
					desc[210] = 4;
					buffer = new byte[255];
					bufferLen = new int[1];
					dataBuff = new byte[255];
					bufferLen[0] = 212;
					correct = hw.usbGetDesc(buffer, 161, 3, 0, 0, dataBuff, bufferLen);
					if (correct)
					{
						correct = true;
						int i = 0;
						for (;;)
						{
							if (i >= desc.length) break;
							if (buffer[i] != desc[i])
							{
								correct = false;
								break;
							}
							i++;
						}
					}
				}
			}
			if (correct) result = true;
			break;
		// Differs from the first case's first table at index 60 (4 instead of 2) and at index 62
		// (16 instead of 15); the second and third tables are the same.
		case 38181:    // 0x00009525
			desc = new byte[93];
			desc[0] = 9;
			desc[1] = 2;
			desc[2] = 93;
			desc[4] = 1;
			desc[5] = 1;
			desc[7] = ((byte)128);
			desc[8] = 25;
			desc[9] = 9;
			desc[10] = 4;
			desc[13] = 3;
			desc[14] = 11;
			desc[18] = 54;
			desc[19] = 33;
			desc[21] = 1;
			desc[23] = 3;
			desc[24] = 3;
			desc[28] = 116;
			desc[29] = 14;
			desc[32] = 116;
			desc[33] = 14;
			desc[36] = 1;
			desc[37] = ((byte)218);
			desc[38] = 38;
			desc[41] = 72;
			desc[42] = ((byte)219);
			desc[43] = 4;
			desc[45] = 53;
			desc[46] = ((byte)254);
			desc[50] = 7;
			desc[58] = ((byte)190);
			desc[59] = 4;
			desc[60] = 4;
			desc[62] = 16;
			desc[63] = 1;
			desc[66] = ((byte)255);
			desc[67] = ((byte)255);
			desc[71] = 1;
			desc[72] = 7;
			desc[73] = 5;
			desc[74] = ((byte)129);
			desc[75] = 3;
			desc[76] = 4;
			desc[78] = 32;
			desc[79] = 7;
			desc[80] = 5;
			desc[81] = 2;
			desc[82] = 2;
			desc[83] = 16;
			desc[86] = 7;
			desc[87] = 5;
			desc[88] = ((byte)131);
			desc[89] = 2;
			desc[90] = 16;
			buffer = new byte[255];
			bufferLen = new int[1];
			dataBuff = new byte[255];
			bufferLen[0] = 93;
			correct = hw.usbGetDesc(buffer, 128, 6, 512, 0, dataBuff, bufferLen);
			if (correct)
			{
				correct = true;
				int i = 0;
				for (;;)
				{
					if (i >= desc.length) break;
					if (buffer[i] != desc[i])
					{
						correct = false;
						break;
					}
					i++;
				}
			}
			if (correct)
			{
				desc = new byte[4];
				desc[0] = 116;
				desc[1] = 14;
				buffer = new byte[255];
				bufferLen = new int[1];
				dataBuff = new byte[255];
				// Taking the length from desc.length gives 4 here, the same value the earlier
				// cases set as a literal.
				bufferLen[0] = desc.length;
				correct = hw.usbGetDesc(buffer, 161, 2, 0, 0, dataBuff, bufferLen);
				if (correct)
				{
					correct = true;
					int i = 0;
					for (;;)
					{
						if (i >= desc.length) break;
						if (buffer[i] != desc[i])
						{
							correct = false;
							break;
						}
						i++;
					}
				}
				if (correct)
				{
					desc = new byte[212];
					desc[0] = 15;
					desc[1] = 7;
					desc[4] = ((byte)197);
					desc[5] = 7;
					desc[8] = 105;
					desc[9] = 9;
					desc[12] = ((byte)183);
					desc[13] = 9;
					desc[16] = ((byte)243);
					desc[17] = 12;
					desc[20] = 29;
					desc[21] = 14;
					desc[24] = ((byte)138);
					desc[25] = 15;
					desc[28] = ((byte)210);
					desc[29] = 18;
					desc[32] = 109;
					desc[33] = 19;
					desc[36] = ((byte)231);
					desc[37] = 25;
					desc[40] = 59;
					desc[41] = 28;
					desc[44] = 21;
					desc[45] = 31;
					desc[48] = ((byte)163);
					desc[49] = 37;
					desc[52] = ((byte)218);
					desc[53] = 38;
					desc[56] = ((byte)206);
					desc[57] = 51;
					desc[60] = 117;
					desc[61] = 56;
					desc[64] = 42;
					desc[65] = 62;
					desc[68] = 71;
					desc[69] = 75;
					desc[72] = ((byte)180);
					desc[73] = 77;
					desc[76] = ((byte)176);
					desc[77] = 84;
					desc[80] = 63;
					desc[81] = 93;
					desc[84] = ((byte)155);
					desc[85] = 103;
					desc[88] = ((byte)234);
					desc[89] = 112;
					desc[92] = ((byte)143);
					desc[93] = 116;
					desc[96] = 84;
					desc[97] = 124;
					desc[100] = 37;
					desc[101] = ((byte)141);
					desc[104] = ((byte)142);
					desc[105] = ((byte)150);
					desc[108] = 105;
					desc[109] = ((byte)155);
					desc[112] = 95;
					desc[113] = ((byte)169);
					desc[116] = 49;
					desc[117] = ((byte)188);
					desc[120] = 67;
					desc[121] = ((byte)194);
					desc[124] = 55;
					desc[125] = ((byte)207);
					desc[128] = ((byte)213);
					desc[129] = ((byte)225);
					desc[132] = 29;
					desc[133] = ((byte)233);
					desc[136] = ((byte)168);
					desc[137] = ((byte)248);
					desc[140] = 4;
					desc[141] = 3;
					desc[142] = 1;
					desc[144] = 74;
					desc[145] = 26;
					desc[146] = 1;
					desc[148] = 27;
					desc[149] = 45;
					desc[150] = 1;
					desc[152] = ((byte)210);
					desc[153] = 54;
					desc[154] = 1;
					desc[156] = ((byte)191);
					desc[157] = 82;
					desc[158] = 1;
					desc[160] = 98;
					desc[161] = 120;
					desc[162] = 1;
					desc[164] = ((byte)134);
					desc[165] = ((byte)132);
					desc[166] = 1;
					desc[168] = 109;
					desc[169] = ((byte)158);
					desc[170] = 1;
					desc[172] = ((byte)169);
					desc[173] = ((byte)195);
					desc[174] = 1;
					desc[176] = 59;
					desc[177] = ((byte)210);
					desc[178] = 1;
					desc[180] = 8;
					desc[181] = 6;
					desc[182] = 2;
					desc[184] = ((byte)147);
					desc[185] = 52;
					desc[186] = 2;
					desc[188] = 55;
					desc[189] = 90;
					desc[190] = 2;
					desc[192] = ((byte)164);
					desc[193] = 109;
					desc[194] = 2;
					desc[196] = 13;
					desc[197] = 9;
					desc[198] = 3;
					desc[200] = ((byte)218);
					desc[201] = 60;
					desc[202] = 3;
					desc[204] = 82;
					desc[205] = ((byte)135);
					desc[206] = 3;
					desc[208] = 72;
					desc[209] = ((byte)219);
					desc[210] = 4;
					buffer = new byte[255];
					bufferLen = new int[1];
					dataBuff = new byte[255];
					// desc.length is 212 here, matching the literal used in the first two cases.
					bufferLen[0] = desc.length;
					correct = hw.usbGetDesc(buffer, 161, 3, 0, 0, dataBuff, bufferLen);
					if (correct)
					{
						correct = true;
						int i = 0;
						for (;;)
						{
							if (i >= desc.length) break;
							if (buffer[i] != desc[i])
							{
								correct = false;
								break;
							}
							i++;
						}
					}
				}
			}
			if (correct) result = true;
			break;
		// Combines both differences in the first table: index 22 is 1 as in 38178, and indexes 60
		// and 62 are 4 and 16 as in 38181.
		case 38182:    // 0x00009526
			desc = new byte[93];
			desc[0] = 9;
			desc[1] = 2;
			desc[2] = 93;
			desc[4] = 1;
			desc[5] = 1;
			desc[7] = ((byte)128);
			desc[8] = 25;
			desc[9] = 9;
			desc[10] = 4;
			desc[13] = 3;
			desc[14] = 11;
			desc[18] = 54;
			desc[19] = 33;
			desc[21] = 1;
			desc[22] = 1;
			desc[23] = 3;
			desc[24] = 3;
			desc[28] = 116;
			desc[29] = 14;
			desc[32] = 116;
			desc[33] = 14;
			desc[36] = 1;
			desc[37] = ((byte)218);
			desc[38] = 38;
			desc[41] = 72;
			desc[42] = ((byte)219);
			desc[43] = 4;
			desc[45] = 53;
			desc[46] = ((byte)254);
			desc[50] = 7;
			desc[58] = ((byte)190);
			desc[59] = 4;
			desc[60] = 4;
			desc[62] = 16;
			desc[63] = 1;
			desc[66] = ((byte)255);
			desc[67] = ((byte)255);
			desc[71] = 1;
			desc[72] = 7;
			desc[73] = 5;
			desc[74] = ((byte)129);
			desc[75] = 3;
			desc[76] = 4;
			desc[78] = 32;
			desc[79] = 7;
			desc[80] = 5;
			desc[81] = 2;
			desc[82] = 2;
			desc[83] = 16;
			desc[86] = 7;
			desc[87] = 5;
			desc[88] = ((byte)131);
			desc[89] = 2;
			desc[90] = 16;
			buffer = new byte[255];
			bufferLen = new int[1];
			dataBuff = new byte[255];
			bufferLen[0] = 93;
			correct = hw.usbGetDesc(buffer, 128, 6, 512, 0, dataBuff, bufferLen);
			if (correct)
			{
				correct = true;
				int i = 0;
				for (;;)
				{
					if (i >= desc.length) break;
					if (buffer[i] != desc[i])
					{
						correct = false;
						break;
					}
					i++;
				}
			}
			if (correct)
			{
				desc = new byte[4];
				desc[0] = 116;
				desc[1] = 14;
				buffer = new byte[255];
				bufferLen = new int[1];
				dataBuff = new byte[255];
				bufferLen[0] = desc.length;
				correct = hw.usbGetDesc(buffer, 161, 2, 0, 0, dataBuff, bufferLen);
				if (correct)
				{
					correct = true;
					int i = 0;
					for (;;)
					{
						if (i >= desc.length) break;
						if (buffer[i] != desc[i])
						{
							correct = false;
							break;
						}
						i++;
					}
				}
				if (correct)
				{
					desc = new byte[212];
					desc[0] = 15;
					desc[1] = 7;
					desc[4] = ((byte)197);
					desc[5] = 7;
					desc[8] = 105;
					desc[9] = 9;
					desc[12] = ((byte)183);
					desc[13] = 9;
					desc[16] = ((byte)243);
					desc[17] = 12;
					desc[20] = 29;
					desc[21] = 14;
					desc[24] = ((byte)138);
					desc[25] = 15;
					desc[28] = ((byte)210);
					desc[29] = 18;
					desc[32] = 109;
					desc[33] = 19;
					desc[36] = ((byte)231);
					desc[37] = 25;
					desc[40] = 59;
					desc[41] = 28;
					desc[44] = 21;
					desc[45] = 31;
					desc[48] = ((byte)163);
					desc[49] = 37;
					desc[52] = ((byte)218);
					desc[53] = 38;
					desc[56] = ((byte)206);
					desc[57] = 51;
					desc[60] = 117;
					desc[61] = 56;
					desc[64] = 42;
					desc[65] = 62;
					desc[68] = 71;
					desc[69] = 75;
					desc[72] = ((byte)180);
					desc[73] = 77;
					desc[76] = ((byte)176);
					desc[77] = 84;
					desc[80] = 63;
					desc[81] = 93;
					desc[84] = ((byte)155);
					desc[85] = 103;
					desc[88] = ((byte)234);
					desc[89] = 112;
					desc[92] = ((byte)143);
					desc[93] = 116;
					desc[96] = 84;
					desc[97] = 124;
					desc[100] = 37;
					desc[101] = ((byte)141);
					desc[104] = ((byte)142);
					desc[105] = ((byte)150);
					desc[108] = 105;
					desc[109] = ((byte)155);
					desc[112] = 95;
					desc[113] = ((byte)169);
					desc[116] = 49;
					desc[117] = ((byte)188);
					desc[120] = 67;
					desc[121] = ((byte)194);
					desc[124] = 55;
					desc[125] = ((byte)207);
					desc[128] = ((byte)213);
					desc[129] = ((byte)225);
					desc[132] = 29;
					desc[133] = ((byte)233);
					desc[136] = ((byte)168);
					desc[137] = ((byte)248);
					desc[140] = 4;
					desc[141] = 3;
					desc[142] = 1;
					desc[144] = 74;
					desc[145] = 26;
					desc[146] = 1;
					desc[148] = 27;
					desc[149] = 45;
					desc[150] = 1;
					desc[152] = ((byte)210);
					desc[153] = 54;
					desc[154] = 1;
					desc[156] = ((byte)191);
					desc[157] = 82;
					desc[158] = 1;
					desc[160] = 98;
					desc[161] = 120;
					desc[162] = 1;
					desc[164] = ((byte)134);
					desc[165] = ((byte)132);
					desc[166] = 1;
					desc[168] = 109;
					desc[169] = ((byte)158);
					desc[170] = 1;
					desc[172] = ((byte)169);
					desc[173] = ((byte)195);
					desc[174] = 1;
					desc[176] = 59;
					desc[177] = ((byte)210);
					desc[178] = 1;
					desc[180] = 8;
					desc[181] = 6;
					desc[182] = 2;
					desc[184] = ((byte)147);
					desc[185] = 52;
					desc[186] = 2;
					desc[188] = 55;
					desc[189] = 90;
					desc[190] = 2;
					desc[192] = ((byte)164);
					desc[193] = 109;
					desc[194] = 2;
					desc[196] = 13;
					desc[197] = 9;
					desc[198] = 3;
					desc[200] = ((byte)218);
					desc[201] = 60;
					desc[202] = 3;
					desc[204] = 82;
					desc[205] = ((byte)135);
					desc[206] = 3;
					desc[208] = 72;
					desc[209] = ((byte)219);
					desc[210] = 4;
					buffer = new byte[255];
					bufferLen = new int[1];
					dataBuff = new byte[255];
					bufferLen[0] = desc.length;
					correct = hw.usbGetDesc(buffer, 161, 3, 0, 0, dataBuff, bufferLen);
					if (correct)
					{
						correct = true;
						int i = 0;
						for (;;)
						{
							if (i >= desc.length) break;
							if (buffer[i] != desc[i])
							{
								correct = false;
								break;
							}
							i++;
						}
					}
				}
			}
			// The same outcome rule as the other cases: the result is true only after all three
			// reads matched.
			if (correct) { result = true; }
			break;
		}
		// An unknown value and a failed or mismatched read both give false, so a caller cannot
		// tell them apart from the return value.
		return result;
	}

}
