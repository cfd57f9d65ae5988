/*
 * Reacts to state changes of the preview mask, mirroring each one to the fragment and, when
 * present, to the preview thread. State 2 starts liveness capture: it stops media codec recording
 * when that is enabled, signals the preview handler, marks the live start, starts face capture and
 * the wave animation, and may move the status to UPLOAD. State 0 only records a prepare time.
 */
package com.webank.facelight.ui.callback;

import android.view.View;

import com.tencent.youtufacelive.IYTMaskStateListener;
import com.webank.facelight.R;
import com.webank.facelight.config.FaceVerifyConfig;
import com.webank.facelight.tools.VerifyRecorder;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.normal.tools.WLogger;
import com.webank.record.WeMediaManager;

class MaskStateListener implements IYTMaskStateListener {

    final FaceVerifyFragment owner;

    MaskStateListener(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int state) {
        // Callbacks can arrive after the fragment is detached or while its activity is closing. In
        // both cases the state is dropped without touching any view.
        if (owner.getActivity() == null) {
            WLogger.d(FaceVerifyFragment.TAG, "mPreviewMask onStateChanged getActivity is null");
            return;
        }
        if (owner.getActivity().isFinishing()) {
            WLogger.d(FaceVerifyFragment.TAG, "mPreviewMask onStateChanged Activity is finishing!");
            return;
        }
        WLogger.e(FaceVerifyFragment.TAG, "onStateChanged state=" + state);
        owner.updateMaskState(state);
        owner.maskState = state;

        if (owner.previewThread == null) {
            return;
        }

        owner.previewThread.setState(state);
        if (state == 2) {

            if (FaceVerifyConfig.getInstance().useMediaCodec()) {
                WeMediaManager.getInstance().stop(true);
            }
            // 如果handler不为空 ,则数据准备接收；
            if (owner.previewHandler == null) {
                return;
            }
            owner.previewHandler.sendEmptyMessage(2);

            owner.liveStarted = true;
            VerifyRecorder.getInstance().setDefenseStartTime(System.currentTimeMillis());
            owner.promptText.setText(R.string.wbcf_verify);
            owner.startFaceCapture();
            // 计算波动动画的起止高度
            owner.faceView.getDynamicWave().setVisibility(View.VISIBLE);
            float top = owner.faceView.getHeadBorderRect().top;
            float bottom = owner.faceView.getHeadBorderRect().bottom;
            float height = owner.faceView.getHeight();
            // For example, a view height of 1000 with a head border from top 200 to bottom 600
            // gives init 400 and end 400. Init is the space below the border and end is the
            // border's height.
            float init = height - bottom;
            float end = bottom - top;
            WLogger.d(FaceVerifyFragment.TAG, "top=" + top + ";bottom=" + bottom + ";height=" + height + ";init=" + init + ";end =" + end);
            owner.faceView.getDynamicWave().setInitHeight(init);
            owner.faceView.getDynamicWave().setEndHeight(bottom - top);
            owner.faceView.getDynamicWave().startWave(5000, 0.6f);
            VerifyRecorder.getInstance().setWaveStartTime(System.currentTimeMillis());

            // The same canUpload check also runs in UploadCallback, so either callback may move
            // the status to UPLOAD.
            boolean ready = owner.canUpload();

            if (ready) {
                WLogger.d(FaceVerifyFragment.TAG, "face live end go to upload");
                owner.statusManager.changeStatus(FaceVerifyStatus.Status.UPLOAD);
            }
        } else if (state == 0) {
            VerifyRecorder.getInstance().setPrepareTime(System.currentTimeMillis());
        }
    }
}
