/*
 * Provides a non-cancelable spinner kept as one shared instance. getInstance rebinds it to the
 * calling activity, show attaches it to that activity's fragment manager, and hide dismisses it
 * only while it is added.
 */
package com.welnorix.freight.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

/**
 * 加载中弹窗，全局一个实例；show 走 CommonDialog 的带保护的 show。
 */
public class LoadingDialog extends CommonDialog {
    private static LoadingDialog mInstance;
    private FragmentActivity mActivity;

    public static LoadingDialog getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new LoadingDialog();
        }
        // The cast requires a FragmentActivity, and the last caller's activity replaces the
        // previous one, so show uses whichever activity asked most recently.
        mInstance.mActivity = (FragmentActivity) activity;
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(inflater.getContext());
    }

    public void show() {
        show(mActivity.getSupportFragmentManager(), "LoadingDialog");
    }

    public void hide() {
        // Skips dismissal when the dialog is not attached; the state-loss variant lets hide run
        // even after the activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
