/*
 * Stand-in for a resident ID card (it can't be had): the card's fields, its WLT photo and serial,
 * and the card itself on an NFC-B reader (cn.com.ralvivan.standin.IdCardTag). The photo is a
 * placeholder: 1024 bytes drawn from the card number. The runner's line
 * "tag com.renletro.reader.standin.ResidentCard [fields]" holds one to the phone's NFC reader.
 */
package com.renletro.reader.standin;

import android.nfc.Tag;

import cn.com.ralvivan.standin.IdCardTag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class ResidentCard {

    /**
     * The card used when none is given: name, sex code, ethnic code, birth date, address, number,
     * issuing authority, valid from, valid to.
     */
    public static final String[] SAMPLE = {"张三", "1", "01", "19900101", "北京市东城区景山前街4号",
            "110101199001011234", "北京市公安局东城分局", "20100101", "20300101"};

    /** The card's fields: those given, or SAMPLE when none are. */
    public static String[] fields(String[] given) {
        return given == null || given.length == 0 ? SAMPLE : given;
    }

    /** The card with these fields (SAMPLE when none), as a tag on the phone's NFC reader. */
    public static Tag tag(String[] fields) {
        String[] f = fields(fields);
        return new IdCardTag(serial(f), IdCardTag.text(f), photo(f)).toTag();
    }

    /** The WLT photo: 1024 bytes from the card number. */
    public static byte[] photo(String[] fields) {
        byte[] photo = new byte[1024];
        new Random(fields[5].hashCode()).nextBytes(photo);
        return photo;
    }

    /** The card's 16-byte serial, from its number. */
    public static byte[] serial(String[] fields) {
        try {
            return MessageDigest.getInstance("MD5").digest(fields[5].getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
