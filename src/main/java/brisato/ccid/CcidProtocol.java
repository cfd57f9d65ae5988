/*
 * Chooses a protocol table from a protocol type byte and a two-byte version. Types 2, 3, 4, 5 and
 * 9 each map to a ProtocolTable class, taking its supported table when the version is at least
 * 1.19 and its fallback table otherwise. Type 1 and any unlisted type mark the instance invalid
 * and leave it without a table.
 */
package brisato.ccid;

public final class CcidProtocol
{
   private static final byte CCID_NO_TRANSPORT_PROTOCOL = 1;
   private static final byte CCID_ASYNC_T0_PROTOCOL = 2;
   private static final byte CCID_ASYNC_T1_PROTOCOL = 3;
   private static final byte CCID_ASYNC_T2_PROTOCOL        = 4;
   private static final byte CCID_ASYNC_T14_PROTOCOL       = 5;
   private static final byte CCID_SYNC_2W_PROTOCOL         = 9;

   /**
    * Lowest version, as {major, minor}, that selects a supported table.
    */
   private static final byte[] minVersion = { 1, 19 };
   public byte[] tableData;
   /**
    * Full array length for a supported table, but 0 for a fallback table even though tableData
    * then points at the fallback array; it also stays 0 for invalid types.
    */
   public int tableLength;
   private boolean valid;

   public CcidProtocol(byte[] version, byte type)
   {
      // Any other length is rejected before the type is examined; a null array throws
      // NullPointerException at this check.
      if (version.length != 2)
        throw new IllegalArgumentException("InvalidVersionArray");

      valid = true;
      switch (type)
      {
      case CCID_NO_TRANSPORT_PROTOCOL:
         valid = false;
         break;
      case CCID_ASYNC_T0_PROTOCOL:
         if (isSupportedVersion(version))
         {
           tableData = ProtocolTableV2.supported;
           tableLength = tableData.length;
         }
         else
         {
           tableData = ProtocolTableV2.fallback;
           tableLength = 0;
         }
         break;
      case CCID_ASYNC_T1_PROTOCOL:
        if (isSupportedVersion(version)) {
          tableData = ProtocolTableV3.supported;
          tableLength = tableData.length;
        } else {
          tableData = ProtocolTableV3.fallback;
           tableLength = 0;
         }
         break;
      case CCID_ASYNC_T2_PROTOCOL:
         if (isSupportedVersion(version))
         {
           tableData = ProtocolTableV3.supported;
           tableLength = tableData.length;
         }
         else
         {
            tableData = ProtocolTableV3.fallback;
           tableLength = 0;
         }
         break;
      case CCID_ASYNC_T14_PROTOCOL:
         if (isSupportedVersion(version))
         {
           tableData = ProtocolTableV5.supported;
           tableLength = tableData.length;
         }
         else
         {
            tableData = ProtocolTableV5.fallback;
           tableLength = 0;
         }
         break;

      case CCID_SYNC_2W_PROTOCOL:
         if (isSupportedVersion(version))
         {
           tableData = ProtocolTableV9.supported;
           tableLength = tableData.length;
         }
         else
         {
            tableData = ProtocolTableV9.fallback;
           tableLength = 0;
         }
         break;

      default:
         valid = false;
      }
      return;
   }

   private static boolean isSupportedVersion(byte[] version)
   {
      // Compares the major byte first, then the minor byte: {2, 0} passes on the major byte alone,
      // {1, 19} passes and {1, 18} fails. Both bytes are signed, so a value from 0x80 up counts as
      // negative and fails.
      return (version[0] >= minVersion[0]) && ((version[0] != minVersion[0]) || (version[1] >= minVersion[1]));
   }

   public final boolean isValid()
   {
      return valid;
   }
}
