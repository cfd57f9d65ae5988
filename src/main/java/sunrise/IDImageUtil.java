/*
 * Converts ID-card photo data into bitmaps, byte arrays or Base64 JPEG text, and rewrites bitmaps
 * pixel by pixel for background transparency. Input of exactly 1024 bytes is decoded through the
 * temp-file path: decodeImage writes it to a fixed file in java.io.tmpdir and has
 * DecodeWlt.Wlt2Bmp write a PNG beside it, then decodeImageToFileInputStream opens that PNG and
 * deletes both files. Because the two file names are fixed, every call shares and overwrites the
 * same temp files. Card images themselves are built by IdCardImageMaker.
 */
package sunrise;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import cn.com.shptbm.idcr.DecodeWlt;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.RemoteLog;
import com.renletro.reader.SrLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 身份证图片处理
 */
public class IDImageUtil {
    /**
     * bitmap转为base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null when bitmap is null or an IOException occurs; otherwise holds the JPEG at
        // quality 100, encoded with Base64.DEFAULT, which breaks the text into lines.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the written bytes.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a second time is harmless for a ByteArrayOutputStream.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 处理身份证头像
     */
    public static Bitmap dealIDImage(byte[] image) {
        Bitmap bm = null;
        try {
            // Exactly 1024 bytes goes through the DecodeWlt conversion; any other length is
            // decoded directly as an image format BitmapFactory reads. A null array throws inside
            // the try and yields null.
            if (image.length == 1024) {
                FileInputStream fis = decodeImageToFileInputStream(image);
                bm = BitmapFactory.decodeStream(fis);
            } else {
                bm = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * 处理身份证头像
     */
    public static byte[] dealIDImageToByteArray(byte[] image) {
        byte[] out = null;
        try {
            // Same routing as dealIDImage: decoded bytes are copied into memory in 4096-byte
            // chunks, while any other length is returned as the same array, not a copy.
            if (image.length == 1024) {
                FileInputStream fis = decodeImageToFileInputStream(image);
                // Null when the conversion or the file open failed, so out stays null.
                if (fis != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = fis.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    fis.close();
                    out = bos.toByteArray();
                }
            } else {
                // 原图
                out = image;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 解码图片
     */
    private static void decodeImage(byte[] image) {
        // Fixed names, so each call overwrites the previous call's files.
        String wltPath = System.getProperty("java.io.tmpdir") + "/123.wlt";
        String toPath = System.getProperty("java.io.tmpdir") + "/123.png";
        // Removing the old PNG first means a failed conversion leaves no stale photo from an
        // earlier card for the reader to open.
        new File(toPath).delete();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(wltPath));
            try {
                fos.write(image);

                // The file must be complete and closed before Wlt2Bmp reads it.
                fos.close();
            } catch (IOException e) {

                e.printStackTrace();
                // No conversion runs; the caller then finds no PNG and gets a null stream.
                return;
            }

            DecodeWlt wlt = new DecodeWlt();
            wlt.Wlt2Bmp(wltPath, toPath);

        } catch (FileNotFoundException e) {
            RemoteLog.logError("解码头像失败");
            SrLog.logInfo("解码头像失败");
            e.printStackTrace();
        } catch (Throwable e) {
            RemoteLog.logError("解码头像失败，不支持64位处理器");
            SrLog.logInfo("解码头像失败，不支持64位处理器");
            e.printStackTrace();

        }
    }

    /**
     * 解码图片成流
     */
    private static FileInputStream decodeImageToFileInputStream(byte[] image) {

        // Must run before the PNG is opened below.
        decodeImage(image);

        FileInputStream fis = null;
        try {
            // Remains null if the conversion produced no PNG.
            fis =
                    new FileInputStream(System.getProperty("java.io.tmpdir")
                            + "/123.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The open stream still reads the photo; its files go now.
        new File(System.getProperty("java.io.tmpdir") + "/123.png").delete();
        new File(System.getProperty("java.io.tmpdir") + "/123.wlt").delete();
        return fis;

    }

    /**
     * 人体剪影
     */
    public static Bitmap getImageToChange(Bitmap img) {
        // Output has the same size as the input, with an alpha channel so pixels can be made
        // transparent.
        Bitmap bitmap2 = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        if (img != null) {
            // 获取图片尺寸
            int width = img.getWidth();
            int height = img.getHeight();
            int pixG = 0;
            int pixR = 0;
            int pixB = 0;
            // 图片广度的alhpa(透明度)的临时变量
            int pixalpha = 0;

            int pixColor = 0;
            // 图片逐行扫描
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    pixColor = img.getPixel(j, i);

                    pixG = Color.green(pixColor);
                    pixR = Color.red(pixColor);
                    pixB = Color.blue(pixColor);
                    pixalpha = Color.alpha(pixColor);
                    // Near-white pixels become fully transparent but keep their colour: (R230,
                    // G240, B250) gets alpha 0, while (R224, G255, B255) is copied unchanged
                    // because red is below 225.
                    if (pixG >= 225 && pixR >= 225 && pixB >= 225) {
                        pixalpha = 0;
                    }
                    bitmap2.setPixel(j, i, Color.argb(pixalpha, pixR, pixG, pixB));
                }
            }
        }

        return bitmap2;
    }

    /**
     * 人像处理
     */
    public static Bitmap getImageToChange2(Bitmap img) {
        Bitmap bitmap2 = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        if (img != null) {
            // 获取图片尺寸
            int width = img.getWidth();
            int height = img.getHeight();
            int pixG = 0;
            int pixR = 0;
            int pixB = 0;
            // 图片广度的alhpa(透明度)的临时变量
            int pixalpha = 0;

            int pixColor = 0;
            // 图片逐行扫描
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    pixColor = img.getPixel(j, i);

                    pixG = Color.green(pixColor);
                    pixR = Color.red(pixColor);
                    pixB = Color.blue(pixColor);
                    pixalpha = Color.alpha(pixColor);
                    // Fully transparent pixels become opaque white and all others are copied, so
                    // running getImageToChange and then this method turns near-white background
                    // into pure white.
                    if (pixalpha == 0) {
                        pixalpha = 255;
                        pixG = pixR = pixB = 255;
                    }
                    bitmap2.setPixel(j, i, Color.argb(pixalpha, pixR, pixG, pixB));
                }
            }
        }

        return bitmap2;
    }

    /**
     * 制作身份证图片
     */
    public static Object makeIDImage(Activity mContext, IdentityCardZ idcardZ) {
        // Both overloads build an IdCardImageMaker from the context and return whatever
        // createCardImages yields, typed only as Object.
        IdCardImageMaker maker = new IdCardImageMaker(mContext);
        return maker.createCardImages(idcardZ);
        
    }

    /**
     * 制作身份证图片
     * 
     */
    public static Object makeIDImage(Context mContext, IdentityCardZ idcardZ) {
        IdCardImageMaker maker = new IdCardImageMaker(mContext);
        return maker.createCardImages(idcardZ);
    }
}
