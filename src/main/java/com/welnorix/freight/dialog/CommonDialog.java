/*
 * Wraps DialogFragment showing so that a dialog is added only when it is not already attached or
 * on screen. The transaction is committed with state loss allowed, and failures go to an optional
 * listener instead of being thrown. Both show overloads end in the transaction-based one, which
 * returns the commit id or -1. Key events are forwarded to a listener set through
 * setOnKeyListener.
 */
package com.welnorix.freight.dialog;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * @description: 封装通用的Dialog的show，以及key点击
 */
public class CommonDialog extends DialogFragment implements DialogInterface.OnKeyListener{
    private ExceptionListener mExceptionListener;
    protected DialogInterface.OnKeyListener mKeyListener;

    protected void setOnExceptionListener(final ExceptionListener mExceptionListener) {
        this.mExceptionListener = mExceptionListener;
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.mKeyListener = onKeyListener;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        show(manager.beginTransaction(), tag);
    }

    @Override
    public int show(final FragmentTransaction transaction, final String tag) {
        // All five fragment states must be false. A second show on an instance that is already
        // added takes the else branch, returns -1 and reports a generic exception.
        if (!isResumed() && !isAdded() && !isVisible()
                && !isRemoving() && !isDetached()) {
            try {
                // commitAllowingStateLoss lets showing go ahead after the host has saved its
                // state, where a plain commit would throw.
                return transaction.add(this, tag).commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "showDialog Failed", e);
                e.printStackTrace();
                if (mExceptionListener != null) {
                    mExceptionListener.onExceptionHappen(e);
                }
            }
            return -1;
        } else {
            if (mExceptionListener != null) {
                mExceptionListener.onExceptionHappen(new Exception("showDialog Failed"));
            }
            return -1;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns false when no key listener is set, which leaves the key unconsumed.
        return mKeyListener != null && mKeyListener.onKey(dialog, keyCode, event);
    }

    protected interface ExceptionListener {
        /**
         * @param e
         *            异常时触发
         */
        void onExceptionHappen(Exception e);

    }
}
