/*
 * Shows one top-anchored tips dialog at a time from static methods, holding it only through a weak
 * reference so it can be collected with its activity. showTipsDialog reuses the held dialog when
 * its context is the given activity. Otherwise it dismisses that dialog and builds a new one, then
 * fills in the title and message. dismissDialog clears the reference before dismissing, so the
 * next show always starts with a new dialog.
 */
package com.welnorix.freight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnorix.freight.R;

import java.lang.ref.WeakReference;

public class CustomDialog {

    /**
     * Shared by both methods; get() returns null once the reference is cleared or the dialog is
     * collected, which both methods treat as no dialog held.
     */
    private static WeakReference<Dialog> dialogWeakReference ;



    /**
     * 功能描述：显示文本信息弹出框
     */
    public static void showTipsDialog(Activity activity, String title, String msg,
                                      boolean... isCancelable) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getContext() != activity) {
                dismissDialog();
                // Dropping the local reference makes the next block build a fresh dialog on the
                // given activity.
                dialog = null;
            }
        }
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialogWeakReference = new WeakReference<>(dialog);

        }
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_custom_toast_text_layout, null);
        TextView titleTextView = contentView.findViewById(R.id.tv_dialog_title);
        TextView msgTextView =   contentView.findViewById(R.id.tv_dialog_message);
        titleTextView.setText(title);
        msgTextView.setText(msg);
        dialog.setContentView(contentView);
        // The first vararg decides cancelability: showTipsDialog(a, t, m, true) makes the dialog
        // cancelable, while passing nothing leaves it non-cancelable.
        if (isCancelable != null && isCancelable.length > 0) {
            dialog.setCancelable(isCancelable[0]);
        } else {
            dialog.setCancelable(false);
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width, content height, pinned to the top, with a transparent background.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        dialog.show();
    }


    private static Dialog getDialog() {
        return dialogWeakReference == null ? null : dialogWeakReference.get();
    }

    public static void dismissDialog() {
        Dialog dialog = getDialog();
        if(dialog == null) {
            return;
        }
        // Clearing first means that a dismiss that throws still leaves no stale dialog for later
        // calls.
        dialogWeakReference.clear();
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
