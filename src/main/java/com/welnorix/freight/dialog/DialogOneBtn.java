/*
 * Shows a one-button message dialog through a separate inner Dialog built with base_dialog_style,
 * not through this Dialog itself. showDialog creates the inner dialog once and reapplies its
 * layout on each call. It then shows the dialog and binds the title, the content and the button,
 * whose tap is passed to the callback set by setDialogCallback.
 */
package com.welnorix.freight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.welnorix.freight.R;

public class DialogOneBtn extends Dialog {

    /**
     * Created on the first showDialog and reused after that; dismissDialog acts only on this
     * dialog.
     */
    private Dialog mDialog;
    private Context mContext;
    private DialogCallback mDialogCallback;

    public DialogOneBtn(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public DialogOneBtn(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public Dialog showDialog(String title, String content) {
        if (mDialog == null) {
            mDialog = new Dialog(mContext, R.style.base_dialog_style);
        }
        mDialog.setContentView(R.layout.dialog_one_btn);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        TextView tvBtn = mDialog.findViewById(R.id.tv_btn);
        tvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check here, so setDialogCallback must be called before the
                // button can be tapped.
                mDialogCallback.btnCallback();
            }
        });
        TextView tvTitle = mDialog.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent = mDialog.findViewById(R.id.tv_content);
        tvContent.setText(content);
        return mDialog;
    }

    public void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    public void setDialogCallback(DialogCallback dialogCallback) {
        this.mDialogCallback = dialogCallback;
    }

    public interface DialogCallback {
        void btnCallback();
    }
}
