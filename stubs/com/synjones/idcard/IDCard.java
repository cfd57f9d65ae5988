/*
 * Stand-in for the ID-card reader vendor's card object (the vendor SDK can't be had): a resident
 * ID card as the reader module gives it, the 256-byte text (UCS-2 fields, decoded by the app's
 * IDInfoUtil) and the WLT photo (decoded by DecodeWlt). The module reads no fingerprint, so the
 * fingerprint description is empty.
 */
package com.synjones.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.com.shptbm.idcr.DecodeWlt;

import com.renletro.integrationterminallibrary.utils.protocols.IDInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class IDCard {

    private final Map<String, String> fields;
    private final byte[] wlt;

    public IDCard(byte[] text, byte[] photo) {
        fields = IDInfoUtil.extractIDInfo(text, null);
        wlt = photo;
    }

    private String field(String key) {
        String value = fields.get(key);
        return value == null ? "" : value;
    }

    private static String dotted(String date) {
        return date.length() == 8 ? date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6) : date;
    }

    public String getName() {
        return field("ID_NAME");
    }

    public String getSex() {
        return field("ID_GENDER_NAME");
    }

    public String getNation() {
        return field("ID_NATION_NAME");
    }

    /** yyyyMMdd */
    public String getBirthday() {
        return field("ID_BIRTHDAY");
    }

    public String getYearOfBirth() {
        return getBirthday().length() == 8 ? getBirthday().substring(0, 4) : "";
    }

    public String getMonthOfBirth() {
        return getBirthday().length() == 8 ? getBirthday().substring(4, 6) : "";
    }

    public String getDayOfBirth() {
        return getBirthday().length() == 8 ? getBirthday().substring(6) : "";
    }

    public String getAddress() {
        return field("ID_ADDRESS");
    }

    public String getIDCardNo() {
        return field("ID_NUMBER");
    }

    public String getGrantDept() {
        return field("ID_ASSIGN_ORG");
    }

    /** yyyy.MM.dd */
    public String getUserLifBebinWithPoint() {
        return dotted(field("ID_VALID_FROM"));
    }

    /** yyyy.MM.dd, or 长期 */
    public String getUserLifEndWithPoint() {
        return dotted(field("ID_VALID_TO"));
    }

    public String getFpDescription() {
        return "";
    }

    /** The address added after issue (the text's last field). */
    public String getAppendAddress() {
        return field("ID_ADDRESS_NEW");
    }

    /** The photo decoded from its WLT form, or null when it can't be. */
    public Bitmap getPhoto() {
        try {
            File wltFile = File.createTempFile("idcard", ".wlt");
            File bmpFile = new File(wltFile.getPath() + ".bmp");
            try (FileOutputStream out = new FileOutputStream(wltFile)) {
                out.write(wlt);
            }
            int decoded = new DecodeWlt().Wlt2Bmp(wltFile.getPath(), bmpFile.getPath());
            byte[] bmp = decoded == 1 ? Files.readAllBytes(bmpFile.toPath()) : null;
            Bitmap photo = bmp == null ? null : BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
            wltFile.delete();
            bmpFile.delete();
            return photo;
        } catch (IOException e) {
            return null;
        }
    }

    /** The photo as Base64 JPEG ("" without a photo); name is the card holder's. */
    public String getPhotoBase64String(Bitmap photo, String name) {
        if (photo == null) {
            return "";
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
}
