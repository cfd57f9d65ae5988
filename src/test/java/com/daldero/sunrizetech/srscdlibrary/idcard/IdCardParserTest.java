package com.daldero.sunrizetech.srscdlibrary.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/** The dispenser's card text, as SmartCardHelper hands each of the three card kinds to the parser. */
public class IdCardParserTest {

    /** Fixed-width fields: text, width, text, width... */
    private static String record(String... fieldsAndWidths) {
        // Pairs are read two at a time, so an odd count throws on the missing width.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            // "%-Ns" pads each value on the right with spaces to N chars, so record("AB", "4")
            // gives "AB  ". A Chinese character counts as one char, and a value longer than N is
            // kept whole, which would shift every later field.
            text.append(String.format("%-" + fieldsAndWidths[i + 1] + "s", fieldsAndWidths[i]));
        }
        return text.toString();
    }

    @Test
    public void residentCardFieldsAndCodeNames() {
        // The widths add up to 110 chars: name 0–14, gender 15, nation 16–17, birthday 18–25,
        // address 26–60, number 61–78, office 79–93, valid-from 94–101, valid-to 102–109.
        String card = record("王小明", "15", "1", "1", "01", "2", "19900307", "8", "北京市海淀区中关村大街1号", "35",
                "110108199003071234", "18", "北京市公安局海淀分局", "15", "20150310", "8", "长期", "8");
        Map<String, String> map = IdCardParser.parseIdCard(card);
        assertEquals("王小明", map.get("ID_NAME"));
        assertEquals("男", map.get("ID_GENDER_NAME"));
        assertEquals("汉族", map.get("ID_NATION_NAME"));
        assertEquals("19900307", map.get("ID_BIRTHDAY"));
        assertEquals("北京市海淀区中关村大街1号", map.get("ID_ADDRESS"));
        assertEquals("110108199003071234", map.get("ID_NUMBER"));
        assertEquals("北京市公安局海淀分局", map.get("ID_ASSIGN_ORG"));
        assertEquals("20150310", map.get("ID_VALID_FROM"));
        assertEquals("长期", map.get("ID_VALID_TO"));
        // With nothing after offset 110, the parser leaves ID_ADDRESS_NEW out of the map instead
        // of putting it in empty.
        assertFalse(map.containsKey("ID_ADDRESS_NEW"));
        // The type letter's place (124) is blank on a resident card.
        assertEquals("", IdCardParser.substr(String.format("%-128s", card), 124, 1));

        // A new address after the dates; an unknown nation code and a field past the end.
        Map<String, String> moved = IdCardParser.parseIdCard(card.substring(0, 16) + "58" + card.substring(18) + record("上海市", "18"));
        // The moved card has "58" in place of the nation code at 16–17, and an 18-char address
        // appended at 110.
        assertEquals("上海市", moved.get("ID_ADDRESS_NEW"));
        // An unmapped nation code gives a null name, not the raw code.
        assertNull(moved.get("ID_NATION_NAME"));
        // Cutting at 100 ends the text inside valid-from (94–101); the partial field reads back
        // empty, not as its first six chars.
        assertEquals("", IdCardParser.parseIdCard(card.substring(0, 100)).get("ID_VALID_FROM"));
    }

    @Test
    public void foreignPermanentResidentCardI() {
        // The fields before the type letter add up to 60+1+15+3+15+8+8+8+2+4 = 124, so "I" lands
        // at offset 124.
        String card = record("SMITH, JOHN", "60", "1", "1", "123456789012345", "15", "USA", "3", "约翰", "15",
                "20200101", "8", "20300101", "8", "19800515", "8", "01", "2", "1500", "4", "I", "1");
        Map<String, String> map = IdCardParser.parseTravelPermit(card);
        assertEquals("SMITH, JOHN", map.get("ID_NAME"));
        assertEquals("男", map.get("ID_GENDER_NAME"));
        assertEquals("123456789012345", map.get("ID_NUMBER"));
        assertEquals("美国", map.get("ID_NATION_NAME"));
        assertEquals("约翰", map.get("ID_CHINESE_NAME"));
        assertEquals("20200101", map.get("ID_VALID_FROM"));
        assertEquals("20300101", map.get("ID_VALID_TO"));
        assertEquals("19800515", map.get("ID_BIRTHDAY"));
        assertEquals("1500", map.get("ID_ASSIGN_ORG"));
        assertEquals("I", map.get("ID_CARD_TYPE"));
        assertEquals("I", IdCardParser.substr(card, 124, 1));
    }

    @Test
    public void residencePermitJ() {
        // Here the nation field is two blanks and the last width-3 field is empty; the widths
        // again total 124 before "J".
        String card = record("李四", "15", "2", "1", "", "2", "19851231", "8", "香港特别行政区", "35",
                "810000198512310020", "18", "公安部出入境管理局", "15", "20190101", "8", "20240101", "8",
                "H12345678", "9", "01", "2", "", "3", "J", "1");
        Map<String, String> map = IdCardParser.parseOldIdCard(card);
        assertEquals("李四", map.get("ID_NAME"));
        assertEquals("女", map.get("ID_GENDER_NAME"));
        assertEquals("香港特别行政区", map.get("ID_ADDRESS"));
        assertEquals("810000198512310020", map.get("ID_NUMBER"));
        assertEquals("H12345678", map.get("ID_ACESSNUM"));
        assertEquals("01", map.get("ID_SIGNNUM"));
        // A blank nation code leaves ID_NATION_NAME out altogether, unlike the unknown code on the
        // resident card, which gives null.
        assertFalse(map.containsKey("ID_NATION_NAME"));
        assertEquals("J", IdCardParser.substr(card, 124, 1));
    }
}
