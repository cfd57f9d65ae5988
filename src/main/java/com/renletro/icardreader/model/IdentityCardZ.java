/*
 * Holds one decoded ID card's fields for the three card kinds. Static helpers turn a raw record
 * into a field map: they hand off to IDInfoUtil, or for the residence permit decode the bytes as
 * UTF-16LE and parse them with IdCardParser. formatBirth and formatPeriod work only on the date
 * strings passed in. They leave any text that is not exactly eight digits unchanged, so values
 * such as 长期 pass through.
 */
package com.renletro.icardreader.model;

import com.daldero.sunrizetech.srscdlibrary.idcard.IdCardParser;
import com.renletro.integrationterminallibrary.utils.protocols.IDInfoUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A decoded ID card as the readers fill it: the resident card's fields, the foreign permanent
 * resident card's ("I") and the Hong Kong/Macau/Taiwan residence permit's ("J"). A card record is
 * 256 bytes of UCS-2 (little-endian) text fields; byte 248 holds the card type letter.
 */
public class IdentityCardZ {
    /** 0 when the card was read. */
    public int resCode = 0;
    public String name;
    public String gender;
    public String ethnicity;
    /** yyyyMMdd */
    public String birth;
    /** The birth date as the card prints it, e.g. 1990年1月1日. */
    public String birthPrim;
    public String address;
    public String cardNo;
    public String authority;
    /** yyyyMMdd-yyyyMMdd (or -长期) */
    public String period;
    /** The period as the card prints it, e.g. 2010.01.01-2020.01.01. */
    public String periodPrim;
    public String periodStart;
    public String periodEnd;
    /** The photo, as the card holds it. */
    public byte[] avatar;
    /** The card's DN, as hex. */
    public String dn;
    public String UUID;
    public String nfcSignature;
    public String timeTag;
    /** "I" foreign permanent resident card, "J" HK/Macau/Taiwan residence permit, null resident card. */
    public String idType;
    public String CertType;
    public String chineseName;
    public String englishName;
    public String authorityCode;
    public String nationality;
    public String issuanceDate;
    public String expiryDate;
    /** HK/Macau/Taiwan pass number and its issue count. */
    public String PassCardNo;
    public String PassNu;
    public String originalString;
    public byte[] originalBytes;
    public String originalStringNotDecode;
    public byte[] originalBytesNotDecode;

    /** One text field: length bytes from offset, two bytes a character, trimmed. */
    public static String extract(byte[] data, int offset, int length) {
        return IDInfoUtil.extract(data, offset, length);
    }

    /** The fields of a foreign permanent resident card ("I"), keyed as IDInfoUtil keys them. */
    public static Map extractFPRIDInfo(byte[] data, Map map) {
        return IDInfoUtil.extractFPRIDInfo(data, map);
    }

    /**
     * The fields of a Hong Kong/Macau/Taiwan residence permit ("J"): the resident card's layout
     * with the pass number (ID_ACESSNUM) and issue count (ID_SIGNNUM) after the validity dates.
     * A short record gives "" for the fields it lacks.
     */
    public static Map extractGATIDInfo(byte[] data, Map map) {
        // data.length & ~1 rounds the length down to even, so a trailing odd byte is dropped
        // instead of becoming half a UTF-16 character; 257 bytes decode as 256.
        String text = new String(data, 0, data.length & ~1, StandardCharsets.UTF_16LE);
        // A null map gets a fresh HashMap. Otherwise the parsed fields are added to the caller's
        // map, replacing any values already under the same keys.
        if (map == null) {
            map = new HashMap();
        }
        map.putAll(IdCardParser.parseOldIdCard(text));
        return map;
    }

    private static boolean isDate(String s) {
        // Only the shape is checked, eight digits, so a value such as 20231399 also counts as a
        // date.
        return s != null && s.matches("\\d{8}");
    }

    /** yyyyMMdd as the card prints it (1990年1月1日); other text is returned as it is. */
    public String formatBirth(String date) {
        if (!isDate(date)) {
            return date;
        }
        // Integer.parseInt drops the leading zeros of month and day, so 19900101 gives 1990年1月1日.
        return date.substring(0, 4) + "年" + Integer.parseInt(date.substring(4, 6)) + "月"
                + Integer.parseInt(date.substring(6, 8)) + "日";
    }

    /** Two yyyyMMdd dates as the card prints them (2010.01.01-2020.01.01); "长期" stays. */
    public String formatPeriod(String from, String to) {
        // Each side is formatted on its own, so a non-date end passes through: 20100101 and 长期
        // give 2010.01.01-长期.
        return dotted(from) + "-" + dotted(to);
    }

    private static String dotted(String date) {
        if (!isDate(date)) {
            return date;
        }
        // Unlike formatBirth, month and day keep their leading zeros here.
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
    }
}
