package brisato.ccid;

/**
 * The driver table that Reader.switchMode writes to the reader's store for the T=0 (asynchronous) protocol:
 * the table for readers of version 1.19 and later, and the fallback for older ones. The reader
 * vendor's tables are the reader firmware's own data and can't be had: both are empty here, so the
 * mode switch writes the reader an empty table.
 */
final class ProtocolTableV2 {
    static final byte[] supported = new byte[0];
    static final byte[] fallback = new byte[0];
}
