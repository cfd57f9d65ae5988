/*
 * Holds the decoded fields as public values and derives age and validity from the yyyyMMdd strings
 * against the device clock. Both helpers compare dates as plain strings, which orders them
 * correctly only because the format is fixed-width digits.
 */
package com.daldero.sunrizetech.srscdlibrary.idcard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One ID card as SmartCardHelper reads it from the dispenser service: the resident card's fields,
 * the foreign permanent resident card's ("I") and the Hong Kong/Macau/Taiwan residence permit's
 * ("J"), the raw text and the photo's bytes. Dates are yyyyMMdd; an end date may be "长期".
 */
public class CardInfo {
    public String rawData;
    /** "" resident card, "I" foreign permanent resident card, "J" residence permit. */
    public String typeMark;
    public String subType;
    public String name;
    public String chineseName;
    public String englishName;
    public String gender;
    public String nation;
    public String nationName;
    public String birthDate;
    public int age;
    public String address;
    public String cardNumber;
    public String issuedAt;
    public String assignOrg;
    /** validFrom-validTo */
    public String validPeriod;
    public String validFrom;
    public String validTo;
    public String foreignValidFrom;
    public String foreignValidTo;
    /** True while today lies within the validity period. */
    public boolean validity;
    public String accessNum;
    public String signNum;
    public byte[] pictureBytes;

    private static String today() {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII so they compare with the card's.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Full years from the yyyyMMdd birthday to today; -1 for a birthday that is no date. */
    public static int calcAge(String birthday) {
        if (birthday == null || !birthday.matches("\\d{8}")) {
            return -1;
        }
        String today = today();
        // Takes the year difference first, then one less if this year's birthday is still ahead:
        // born 19900615, today 20240301 gives 34, and "0301" < "0615" makes it 33.
        int age = Integer.parseInt(today.substring(0, 4)) - Integer.parseInt(birthday.substring(0, 4));
        return today.substring(4).compareTo(birthday.substring(4)) < 0 ? age - 1 : age;
    }

    /** True when today lies from the start date to the end date, both yyyyMMdd; "长期" never ends. */
    public static boolean calcValidity(String from, String to) {
        String today = today();
        // A null start gives false, and an end of "长期" leaves only the start checked; for example
        // 20200101 to 20300101 on 20240301 is valid.
        return from != null && from.compareTo(today) <= 0
                && ("长期".equals(to) || to != null && today.compareTo(to) <= 0);
    }
}
