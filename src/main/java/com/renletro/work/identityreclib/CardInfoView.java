/*
 * Fills an activity's text and image views with the fields of an IDCard, or resets them to bare
 * labels when no card is given. Each text is a label string from the activity's resources followed
 * by the card value, so the activity must stay valid while the view is used.
 */
package com.renletro.work.identityreclib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.synjones.idcard.IDCard;

public class CardInfoView {
    Activity mActivity;
    private TextView textViewName;
    private TextView textViewSex;
    private TextView textViewNation;
    private TextView textViewBirthday;
    private TextView textViewAddress;
    private TextView textViewPIDNo;
    private TextView textViewGrantDept;
    private TextView textViewUserLife;
    private ImageView imageViewPhoto;
    private TextView tvFpAndAppendAdd;
    /**
     * Holds the last photo shown, either decoded from the card or the bundled fallback drawable.
     */
    Bitmap bmp;

    public CardInfoView(Activity activity){
        mActivity = activity;
    }

    /**
     * A null card resets every text view to its label alone and shows the default photo drawable.
     */
    public void showCardView(IDCard idcard) {
        if (idcard != null){
            textViewName.setText(mActivity.getString(R.string.sdtname)+idcard.getName());
            textViewSex.setText(mActivity.getString(R.string.sdtsex)+idcard.getSex());
            textViewNation.setText(mActivity.getString(R.string.sdtnation)+idcard.getNation());
            // The year, month and day are joined with the Chinese year, month and day characters
            // after the label.
            textViewBirthday.setText(mActivity.getString(R.string.sdtbirthday)+idcard.getYearOfBirth()+"年"+idcard.getMonthOfBirth()+"月"+idcard.getDayOfBirth()+"日");
            textViewAddress.setText(mActivity.getString(R.string.sdtaddress)+idcard.getAddress());
            textViewPIDNo.setText(mActivity.getString(R.string.sdtpidno)+idcard.getIDCardNo());
            textViewGrantDept.setText(mActivity.getString(R.string.sdtgrantdept)+idcard.getGrantDept());
            // The validity period is shown as the start and end values joined by a hyphen.
            textViewUserLife.setText(mActivity.getString(R.string.sdtuserlife) + idcard.getUserLifBebinWithPoint()+"-"+idcard.getUserLifEndWithPoint());
            // The fingerprint description and the appended address share one line, separated by a
            // comma.
            tvFpAndAppendAdd.setText(mActivity.getString(R.string.append_msg) + idcard.getFpDescription()+","+idcard.getAppendAddress());
            try {
                bmp = idcard.getPhoto();//解码照片校验
                // When the card yields no photo, the bundled photo drawable is decoded and shown
                // instead.
                if (bmp == null) {
                    Resources res = mActivity.getResources();
                    bmp = BitmapFactory.decodeResource(res, R.drawable.photo);
                }
                imageViewPhoto.setImageBitmap(bmp);
                // Only requests garbage collection after the bitmap swap; the runtime may ignore
                // it.
                System.gc();
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }

        } else {
            textViewName.setText(mActivity.getString(R.string.sdtname));
            textViewSex.setText(mActivity.getString(R.string.sdtsex));
            textViewNation.setText(mActivity.getString(R.string.sdtnation));
            textViewBirthday.setText(mActivity.getString(R.string.sdtbirthday));
            textViewAddress.setText(mActivity.getString(R.string.sdtaddress));
            textViewPIDNo.setText(mActivity.getString(R.string.sdtpidno));
            textViewGrantDept.setText(mActivity.getString(R.string.sdtgrantdept));
            textViewUserLife.setText(mActivity.getString(R.string.sdtuserlife));
            tvFpAndAppendAdd.setText(mActivity.getString(R.string.append_msg));
            imageViewPhoto.setImageResource(R.drawable.photo);

        }

    }

}
