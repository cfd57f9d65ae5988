/*
 * Base of the SR card readers: subclasses supply the link (a CardReader) and the ID-card SDK call,
 * and this class turns the SDK's answer into an IdentityCardZ and runs the SIM operations. Each
 * SIM method powers the card on first and then lets MobileCardOperator run its script; the
 * operator was built with this object as its CardTransmitter, and transmitCard wraps each APDU in
 * a CardPacket on the link.
 */
package sunrise;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;
import com.renletro.packet.CardPacket;
import com.renletro.reader.CardReader;
import com.renletro.reader.ManagerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SR card reader (Bluetooth or USB OTG): the SIM card in its slot is reached through the
 * reader's link (a CardReader) and run with the SIM scripts of MobileCardOperator; an ID card on
 * it is read by the ID-card reader SDK, whose answer is the card as JSON or a failure number.
 */
public abstract class SRCardReader implements CardTransmitter {
    /** The reader link's state() while it is open. */
    private static final int CONNECTED = 3;

    protected final ManagerInfo managerInfo;
    protected final CardReader reader;
    private final MobileCardOperator operator = new MobileCardOperator(this);

    protected SRCardReader(ManagerInfo managerInfo, CardReader reader) {
        this.managerInfo = managerInfo;
        this.reader = reader;
    }

    /** The ID-card reader SDK's answer: the card's JSON, or its failure number. */
    protected abstract String readIdCardJson();

    /** The ID card on the reader; resCode 0 when it was read, else the SDK's failure number. */
    public IdentityCardZ readCardSync() {
        IdentityCardZ card = new IdentityCardZ();
        String answer = readIdCardJson();
        try {
            JSONObject json = new JSONObject(answer);
            // optString answers an empty string for a missing key, so absent fields come through
            // as blanks rather than failing the read.
            card.name = json.optString("name");
            card.gender = json.optString("sex");
            card.ethnicity = json.optString("ethnicity");
            card.birth = json.optString("birth");
            card.address = json.optString("address");
            card.cardNo = json.optString("cardNo");
            card.authority = json.optString("authority");
            card.period = json.optString("period");
            card.dn = json.optString("dn");
            JSONArray avatar = json.optJSONArray("avatar");
            if (avatar != null) {
                card.avatar = new byte[avatar.length()];
                for (int i = 0; i < avatar.length(); i++) {
                    // Each entry is cast to a byte, so 255 becomes -1; an entry that isn't a
                    // number throws JSONException, the whole answer then fails to parse as a
                    // number, and resCode ends as -1 with the fields already set left in place.
                    card.avatar[i] = (byte) avatar.getInt(i);
                }
            }
            card.resCode = 0;
        } catch (JSONException e) {
            try {
                // An answer that isn't a JSON object is taken as the failure number: "-3" gives
                // resCode -3, and text that isn't a number gives -1.
                card.resCode = Integer.parseInt(answer.trim());
            } catch (RuntimeException notNumber) {
                card.resCode = -1;
            }
        }
        return card;
    }

    public boolean connectStatus() {
        return reader.state() == CONNECTED;
    }

    public boolean cardPowerOn() {
        CardPacket atr = reader.cardPowerOn();
        return atr != null && atr.getStatus() == 0;
    }

    @Override
    public byte[] transmitCard(byte[] commandApdu) {
        CardPacket answer = reader.transmitAPDU(new CardPacket().setData(commandApdu));
        // A missing answer or any non-zero status becomes null for the operator.
        return answer == null || answer.getStatus() != 0 ? null : answer.getData();
    }

    @Override
    public void cardPowerOff() {
        // Closes the whole reader link rather than powering only the card down.
        reader.close();
    }

    /** "0" for a blank card, "-1" for a written one or a failed read. */
    public String queryImsi() {
        // The power-on result is ignored; the script runs either way.
        cardPowerOn();
        return operator.queryImsi();
    }

    /** The ICCID and the card type ("1" written, "0" blank); retCode "-1" when unread. */
    public IDReadCardInfo readCardInfo() {
        IDReadCardInfo info = new IDReadCardInfo();
        cardPowerOn();
        String all = operator.readAllInfo();
        // Splits at the first colon: "ABC:1" gives ICCID "ABC" and CARDTYPE "1"; with no colon, or
        // one at the start, retCode keeps the value IDReadCardInfo gives it.
        int colon = all.indexOf(':');
        if (colon > 0) {
            info.ICCID = all.substring(0, colon);
            info.CARDTYPE = all.substring(colon + 1);
            info.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
        }
        return info;
    }

    /** Runs the write script and writes the IMSI and number: "0", or the failed step's error. */
    public String writeScaleCard(String option, String iccid, String imsi, String number) {
        cardPowerOn();
        return operator.insertCard(option, iccid, imsi, number);
    }

    public String queryPhoneNumber() {
        cardPowerOn();
        return operator.queryPhoneNumber();
    }
}
