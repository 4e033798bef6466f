/*
 * Connects X5 WebView file-input events to WebAndriodUtil. Each file-chooser hook stores the
 * page's callback on the shared instance, then opens the camera/album dialog on the held activity.
 * The results come back through WebAndriodUtil.onActivityResult. Progress events are forwarded to
 * the X5WebView's own chrome client.
 */
package com.welnorix.freight.webview;

import android.app.Activity;
import android.net.Uri;

import com.welnorix.freight.utils.WebAndriodUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * X5 web 图片选取处理
 */
public class X5WebChromeClient extends WebChromeClient {
    Activity activity;

    public X5WebChromeClient(Activity activity){
        this.activity=activity;
    }

    /**
     * The cast requires that the view is an X5WebView.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // MainActivity replaces X5WebView's own chrome client, so its progress bar is driven from here.
        ((X5WebView) view).chromeClient.onProgressChanged(view, newProgress);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        WebAndriodUtil.getInstance().mUploadMessage = uploadMsg;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        WebAndriodUtil.getInstance().mUploadMessage = uploadMsg;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
    }

    /**
     * Returning true tells the WebView that the app will answer filePathCallback itself, which
     * WebAndriodUtil does later.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        WebAndriodUtil.getInstance().mUploadCallbackAboveL = filePathCallback;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
        return true;
    }
}
