/*
 * Renders the front and back of an ID card as images and saves them as files. createCardImages
 * first copies the card's fields into instance fields through populateFields. Each build method
 * then draws text, and on the front the avatar, at fixed pixel positions onto a template image
 * from assets. Both results are written as JPEG into a temp directory under the app's files
 * directory, and the File objects are returned in an ImageResult. The instance fields hold only
 * the most recently passed card, and buildBackImage rewrites the validity fields while drawing.
 */
package sunrise;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import com.renletro.util.SessionIds;
import com.renletro.bp.ImageResult;
import com.renletro.bp.ResultStatus;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.SrLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class IdCardImageMaker {
  private Context context;
  private String name;
  private String gender;
  private String ethnicity;
  private String birthDate;
  private String address;
  private String cardNumber;
  private byte[] avatar;
  private String authority;
  private String validFrom;
  private String validTo;

  public IdCardImageMaker(Activity mContext) {
    this.context = mContext;

  }
  public IdCardImageMaker(Context mContext) {
    this.context = mContext;
  }
  /**
   * 制作身份证图片
   */
  private Bitmap buildFrontImage() throws Exception {

    // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy of the template is made before a
    // Canvas can draw on it.
    AssetManager am = context.getResources().getAssets();
    InputStream is = am.open("on.jpg");
    Bitmap bitmap = BitmapFactory.decodeStream(is);

    Bitmap image = bitmap.copy(Bitmap.Config.ARGB_8888, true);

    Bitmap avatarImg = IDImageUtil.dealIDImage(avatar);

    Canvas canvas = new Canvas(image);
    Paint paint = new Paint();
    paint.setTextSize(43);
    // Positions are pixel baselines in the template, such as x=187, y=119 for the name.
    canvas.drawText(name, 187, 119, paint);

    paint.setTextSize(34);
    canvas.drawText(gender, 187, 193, paint);
    canvas.drawText(ethnicity, 375, 193, paint);

    // 住址处理
    int len = address.length();
    // The address wraps every 11 characters onto up to three lines: a 30-character address is
    // drawn as characters 0-10, 11-21 and 22-29 at y=340, 388 and 428.
    if (len > 22) { // 不规则身份证
      canvas.drawText(address.substring(0, 11), 187, 340, paint);
      canvas.drawText(address.substring(11, 22), 187, 388, paint);
      canvas.drawText(address.substring(22), 187, 428, paint);
    } else if (len > 11) {// 普通身份证
      canvas.drawText(address.substring(0, 11), 187, 340, paint);
      canvas.drawText(address.substring(11), 187, 388, paint);
    } else {
      canvas.drawText(address, 187, 340, paint);
    }

    String byear = "";
    String bmonth = "";
    String bday = "";
    // A blank birthDate, or one that is neither 8 characters long nor contains 年, falls back to
    // the card number, whose characters 6-9, 10-11 and 12-13 are used as year, month and day.
    if (SessionIds.isBlank(birthDate)) {
      byear = cardNumber.substring(6, 10);
      bmonth = cardNumber.substring(10, 12);
      bday = cardNumber.substring(12, 14);
    } else {
      if (birthDate.length() == 8) {
        byear = birthDate.substring(0, 4);
        bmonth = birthDate.substring(4, 6);
        bday = birthDate.substring(6);
      } else {
        if (birthDate.indexOf("年") != -1) {
          byear = birthDate.substring(0, birthDate.indexOf("年"));
          // If 年 is present but 月 or 日 is not, indexOf returns -1 and substring throws, and
          // createCardImages turns that into an error result.
          bmonth = birthDate.substring(birthDate.indexOf("年") + 1, birthDate.indexOf("月"));
          bday = birthDate.substring(birthDate.indexOf("月") + 1, birthDate.indexOf("日"));
        } else {
          byear = cardNumber.substring(6, 10);
          bmonth = cardNumber.substring(10, 12);
          bday = cardNumber.substring(12, 14);
        }

      }
    }

    paint.setTextSize(37);
    canvas.drawText(byear, 187, 266, paint);
    canvas.drawText(bmonth, 330, 266, paint);
    canvas.drawText(bday, 415, 266, paint);

    paint.setTextSize(45);
    canvas.drawText(cardNumber, 330, 525, paint);

    Matrix matrix = new Matrix();
    matrix.setScale(600, 85.0f, 290, 356);
    // The 290x356 avatar region is drawn into the rectangle at (600,85), which is 870x1068, so it
    // is scaled exactly 3x both ways; the draw filter turns on bitmap filtering for that scaling.
    Rect src = new Rect(0, 0, 290, 356);
    Rect dst = new Rect(600, 85, 1470, 1153);

    paint.setAntiAlias(true);// 设置画笔的锯齿效果
    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
        | Paint.FILTER_BITMAP_FLAG));
    canvas.drawBitmap(avatarImg, src, dst, paint);

    return image;
  }

  /**
   * 制作身份证背面图片
   */
  private Bitmap buildBackImage() throws Exception {

    AssetManager am = context.getResources().getAssets();
    InputStream is = am.open("off.jpg");
    Bitmap bitmap = BitmapFactory.decodeStream(is);

    Bitmap image = bitmap.copy(Bitmap.Config.ARGB_8888, true);

    Canvas canvas = new Canvas(image);
    Paint paint = new Paint();
    paint.setTextSize(33);
    canvas.drawText(authority, 405, 457, paint);

    // An 8-character value gets dots after characters 4 and 6, so ABCDEFGH becomes ABCD.EF.GH;
    // values of any other length are drawn as they are.
    if (validFrom.length() == 8) {
      validFrom =
          validFrom.substring(0, 4) + "." + validFrom.substring(4, 6) + "."
              + validFrom.substring(6);
    }
    if (validTo.length() == 8) {
      validTo =
          validTo.substring(0, 4) + "." + validTo.substring(4, 6) + "." + validTo.substring(6);
    }
    paint.setTextSize(32);
    canvas.drawText(validFrom + "-" + validTo, 405, 530, paint);

    return image;
  }

  private void populateFields(IdentityCardZ idcardZ) {

    this.name = idcardZ.name;
    this.gender = idcardZ.gender;
    // Every 族 is removed from the ethnicity before it is drawn.
    this.ethnicity = idcardZ.ethnicity.replace("族", "");
    this.birthDate = idcardZ.birth;
    this.address = idcardZ.address;
    this.cardNumber = idcardZ.cardNo;
    this.avatar = idcardZ.avatar;
    this.authority = idcardZ.authority;
    // period is read as a start in characters 0-7, a separator at 8, and an end from 9 on: a
    // 17-character period gives the end 9-16, and a period shorter than 16 gives everything after
    // index 8, such as "AAAAAAAA-XX" giving "XX".
    this.validFrom = idcardZ.period.substring(0, 8);
    if (idcardZ.period.length() < 16) {
      validTo = idcardZ.period.substring(9, idcardZ.period.length());
    } else {
      this.validTo = idcardZ.period.substring(9, 17);
    }
  }

  /**
   * 制作身份证图片
   */
  public Object createCardImages(IdentityCardZ idCard) {
    // This runs before the try, so a null card or malformed field throws straight to the caller
    // instead of becoming an error result.
    populateFields(idCard);
    ImageResult responseResult = null;
    try {
      String targetFilepath = "temp/";
      // Created on first use; each call overwrites the same on.jpg and off.jpg in it.
      File targetPath = new File(context.getFilesDir(), targetFilepath);
      if (!targetPath.exists()) {
        targetPath.mkdirs();
      }
      String targetFileName = "on.jpg";
      File targetFile = new File(targetPath, targetFileName);
      Bitmap idcardFrontImg = buildFrontImage();
      try {
        BufferedOutputStream bos =
            new BufferedOutputStream(new FileOutputStream(targetFile));
        idcardFrontImg.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
      } catch (IOException e) {
        // A write failure is only printed; the result still reports success and lists the file.
        e.printStackTrace();
      }

      String targetBackFileName = "off.jpg";
      File targetBackFile = new File(targetPath, targetBackFileName);
      Bitmap idcardBackImg = buildBackImage();
      try {
        BufferedOutputStream bos =
            new BufferedOutputStream(new FileOutputStream(targetBackFile));
        idcardBackImg.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // The map holds File objects under "cardon" (front) and "cardoff" (back), with status 0.
      Map<String, Object> returnMap = new HashMap<String, Object>();
      returnMap.put("cardon", targetFile);
      returnMap.put("cardoff", targetBackFile);
      responseResult = new ImageResult(new ResultStatus(0, "生成成功"), returnMap);


    } catch (Exception e) {
      // Any exception from building, such as a missing asset or a bad birth date, gives status -1
      // with the exception message and a null map.
      SrLog.logErrorWithTag("IDCardImg", "身份证照片生成报错===========================================");
      responseResult = new ImageResult(new ResultStatus(-1, "错误：" + e.getMessage()), null);
    }
    return responseResult;
  }
}
