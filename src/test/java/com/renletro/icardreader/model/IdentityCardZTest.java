/*
 * Builds ID-card text records as the reader receives them and checks that IDInfoUtil and
 * IdentityCardZ pull out the fields and format them. The record helper lays out fixed-width fields
 * in a 256-byte block. A resident record goes through IDInfoUtil.extractIDInfo; a permit, marked
 * by the letter at byte 248, goes through IdentityCardZ.extractGATIDInfo. The second test also
 * covers unknown codes, text that is not a date, and a record cut short.
 */
package com.renletro.icardreader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.integrationterminallibrary.utils.protocols.IDInfoUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The ID-card record fields as NfcIdCardReader reads them into IdentityCardZ. */
public class IdentityCardZTest {

    /** Fixed-width text fields, two bytes (UCS-2 little-endian) a character, padded with spaces. */
    private static byte[] record(String... fieldsAndWidths) {
        // Arguments alternate text and width in characters; for example, "张三","15" takes 30 bytes.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            int width = Integer.parseInt(fieldsAndWidths[i + 1]);
            StringBuilder field = new StringBuilder(fieldsAndWidths[i]);
            // Pads with spaces up to the width; longer text is kept whole and shifts every later
            // field.
            while (field.length() < width) {
                field.append(' ');
            }
            text.append(field);
        }
        // The result is always 256 bytes: shorter text is zero-filled and longer text cut off.
        return Arrays.copyOf(text.toString().getBytes(StandardCharsets.UTF_16LE), 256);
    }

    @Test
    public void residentCardRecordFillsTheCardFields() {
        // The widths add up to 128 characters, exactly 256 bytes; the last field is blank, so the
        // two bytes at 248 are a space, which extract returns as "".
        byte[] rec = record("张三", "15", "1", "1", "01", "2", "19900101", "8", "北京市东城区景山前街4号", "35",
                "110101199001011234", "18", "北京市公安局东城分局", "15", "20100101", "8", "20200101", "8", "", "18");

        // NfcIdCardReader reads the type letter first; a resident card has none.
        assertEquals("", IdentityCardZ.extract(rec, 248, 2));
        // Gender code 1 maps to 男 and nation code 01 to 汉族.
        Map result = IDInfoUtil.extractIDInfo(rec, null);
        IdentityCardZ card = new IdentityCardZ();
        card.name = (String) result.get("ID_NAME");
        card.gender = (String) result.get("ID_GENDER_NAME");
        card.ethnicity = (String) result.get("ID_NATION_NAME");
        // formatBirth drops the leading zeros of month and day (19900101 gives 1990年1月1日);
        // formatPeriod keeps them and joins the dotted dates with a dash.
        card.birthPrim = card.formatBirth((String) result.get("ID_BIRTHDAY"));
        card.periodPrim = card.formatPeriod((String) result.get("ID_VALID_FROM"), (String) result.get("ID_VALID_TO"));

        assertEquals("张三", card.name);
        assertEquals("男", card.gender);
        assertEquals("汉族", card.ethnicity);
        assertEquals("北京市东城区景山前街4号", result.get("ID_ADDRESS"));
        assertEquals("110101199001011234", result.get("ID_NUMBER"));
        assertEquals("北京市公安局东城分局", result.get("ID_ASSIGN_ORG"));
        assertEquals("1990年1月1日", card.birthPrim);
        assertEquals("2010.01.01-2020.01.01", card.periodPrim);
    }

    @Test
    public void permitRecordsAndBadOrShortRecords() {
        // A Hong Kong/Macau/Taiwan permit: type J at byte 248, pass number and issue count after the dates.
        byte[] permit = record("李四", "15", "2", "1", "", "2", "19851231", "8", "香港", "35", "810000198512310020", "18",
                "公安部出入境管理局", "15", "20190101", "8", "20240101", "8", "H12345678", "9", "01", "2", "", "3", "J", "1");
        // The 110 characters of the resident fields plus 9, 2 and 3 more put J at character 124,
        // which is byte 248.
        assertEquals("J", IdentityCardZ.extract(permit, 248, 2));
        Map gat = IdentityCardZ.extractGATIDInfo(permit, null);
        assertEquals("李四", gat.get("ID_NAME"));
        // Gender code 2 maps to 女; the pass number and the issue count come back under their own
        // keys.
        assertEquals("女", gat.get("ID_GENDER_NAME"));
        assertEquals("H12345678", gat.get("ID_ACESSNUM"));
        assertEquals("01", gat.get("ID_SIGNNUM"));

        // Unknown codes keep the code and give no name; text that is not a date stays as it is.
        byte[] bad = record("王五", "15", "7", "1", "99", "2", "1990", "8");
        Map resident = IDInfoUtil.extractIDInfo(bad, null);
        // Neither 7 nor 99 is a known code.
        assertEquals("7", resident.get("ID_GENDER_CODE"));
        assertNull(resident.get("ID_GENDER_NAME"));
        assertNull(resident.get("ID_NATION_NAME"));
        IdentityCardZ card = new IdentityCardZ();
        // 1990 is not an eight-digit date, so it comes back unchanged; 长期 as the end date is kept
        // as is after the dotted start.
        assertEquals("1990", card.formatBirth((String) resident.get("ID_BIRTHDAY")));
        assertEquals("2010.01.01-长期", card.formatPeriod("20100101", "长期"));

        // A record cut short after the name: the fields it lacks come back empty.
        Map cut = IdentityCardZ.extractGATIDInfo(Arrays.copyOf(permit, 41), null);
        assertEquals("李四", cut.get("ID_NAME"));
        assertEquals("", cut.get("ID_NUMBER"));
        assertEquals("", cut.get("ID_ACESSNUM"));
    }
}
