/*
 * Base for the SDK's fragments. It inflates a shared frame holding a title bar and a content
 * container, then calls the subclass's initViews(). Subclasses fill the container with addLayout()
 * and look up views inside it with findView() or findViewWithClick(). The order in onCreateView
 * matters: the container must be found before any lookup, and initViews() must run last.
 */
package com.webank.facelight.ui.callback;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.webank.facelight.R;
import com.webank.facelight.ui.component.TitleBar;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Container inside the base layout; every lookup in this class searches only below it.
     */
    private LinearLayout contentLayout;
    /**
     * Kept from onCreateView so addLayout() can inflate later. addLayout() therefore only works
     * after onCreateView has run.
     */
    private LayoutInflater layoutInflater;
    private TitleBar titleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        View inflate = layoutInflater.inflate(R.layout.wbcf_base_fragment_layout, container, false);
        contentLayout = (LinearLayout) inflate.findViewById(R.id.wbcf_contain);
        // The title bar is looked up through findView, so it is searched below the content
        // container. If the id is not there, titleBar stays null.
        titleBar = (TitleBar) findView(R.id.wbcf_title_bar);
        // Runs after both fields are set, so subclasses can call findView and addLayout inside
        // initViews().
        initViews();
        return inflate;
    }

    /**
     * 初始化控件，由子类实现，在onCreateView中调用
     */
    public abstract void initViews();

    /**
     * 查找View
     *
     * @param id   控件的id
     * @param <VT> View类型
     * @return 返回相应的View
     */
    public <VT> VT findView(int id) {
        // The cast is unchecked. A wrong VT surfaces as a ClassCastException at the caller's
        // assignment, not here.
        return (VT) contentLayout.findViewById(id);
    }

    /**
     * 查找View,并设置onClick监听
     *
     * @param id   控件的id
     * @param <VT> View类型
     * @return 返回相应的View
     */
    public <VT extends View> VT findViewWithClick(int id) {
        // An id not found below the container yields null, and setOnClickListener then throws.
        VT t = (VT) contentLayout.findViewById(id);
        t.setOnClickListener(this);
        return t;
    }

    /**
     * 添加布局
     *
     * @return 内容布局
     */
    public View addLayout(int layoutID) {
        // Inflating with a null parent drops the root layout params from the XML, so MATCH_PARENT
        // for both sizes is set by hand before adding.
        View inflate = layoutInflater.inflate(layoutID, null);
        inflate.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.addView(inflate);
        // Returns the container, not the newly inflated view.
        return contentLayout;
    }

    /**
     * 隐藏titleBar
     */
    public void hideTitleBar() {
        titleBar.setVisibility(LinearLayout.GONE);
    }

    @Override
    public void onClick(View view) {

    }
}
