/*
 * Hosts the H5 page in an X5WebView and links it to native code. onCreate registers the JS
 * interface under the name "android", sets a chrome client and loads the page with a stored
 * parameter. It also prefetches an advert and starts location if fine location is already granted.
 * Scan results go back into the page as a scanResult JavaScript call, and every other activity
 * result goes to WebAndriodUtil. Permission results go to PermissionUtil first; a camera result is
 * then passed to the JS interface, and a granted location request starts location. As the
 * IH5TokenListener, the activity receives the page's update offer through checkUpdate.
 */
package com.welnorix.freight.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welnorix.freight.R;
import com.welnorix.freight.dialog.DialogOneBtn;
import com.welnorix.freight.entity.CheckUpdateBean;
import com.welnorix.freight.listeners.IH5TokenListener;
import com.welnorix.freight.utils.AMapLocationUtils;
import com.welnorix.freight.utils.AdvertUtils;
import com.welnorix.freight.utils.PackageUtils;
import com.welnorix.freight.utils.PermissionUtil;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.WebAndriodUtil;
import com.welnorix.freight.webview.X5WebChromeClient;
import com.welnorix.freight.webview.X5WebJSInterface;
import com.welnorix.freight.webview.X5WebView;

/**
 * 承载 H5 页面的主界面
 */
public class MainActivity extends AppCompatActivity implements IH5TokenListener {
    private X5WebView mWebView;
    private X5WebJSInterface mJsInterface;
    private DialogOneBtn mDialogOneBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        // The activity is passed twice: as the context and as the IH5TokenListener whose
        // checkUpdate this class implements.
        mJsInterface = new X5WebJSInterface(this, mWebView, this);
        mWebView.addJavascriptInterface(mJsInterface, "android");
        mWebView.setWebChromeClient(new X5WebChromeClient(this));
        // The stored parameter is appended to the fixed base as it is, with no separator or
        // encoding added.
        mWebView.loadUrl("https://h5.freight.example/h5/" + SharedPreferencesUtil.getInstance().getH5Param());
        //预加载下一次启动的广告
        AdvertUtils.getInstance().getNewestAdvert(this);
        // Location starts here only if the permission is already held; otherwise it starts later,
        // after a REQUEST_CODE_ADDRESS grant in onRequestPermissionsResult.
        if (PermissionUtil.getInstance(this).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            AMapLocationUtils.getInstance(this).getLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == X5WebJSInterface.REQUEST_CODE_SCAN) {
            // With no data intent the page is not called, and either way the scan request code
            // returns early, so WebAndriodUtil never receives it.
            if (data != null) {
                mWebView.loadUrl("javascript:scanResult('" + data.getStringExtra("scanResult") + "')");
            }
            return;
        }
        WebAndriodUtil.getInstance().onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtil.REQUEST_CODE_CAMERA) {
            mJsInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Checks the permission again instead of reading grantResults, so location starts only
        // when fine location is actually granted now.
        if (requestCode == PermissionUtil.REQUEST_CODE_ADDRESS && PermissionUtil.getInstance(this).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            AMapLocationUtils.getInstance(this).getLocation();
        }
    }

    /**
     * 版本升级提示：版本号不同时弹窗，按钮跳转浏览器下载
     */
    @Override
    public void checkUpdate(CheckUpdateBean bean) {
        // Equal version names mean no dialog; bean.getVersionName() must be non-null, or this line
        // throws.
        if (bean.getVersionName().equals(PackageUtils.getVersionName(this))) {
            return;
        }
        // One dialog is reused across calls, and its callback is replaced on each call, so the
        // button opens the latest download address.
        if (mDialogOneBtn == null) {
            mDialogOneBtn = new DialogOneBtn(this);
        }
        mDialogOneBtn.showDialog("版本更新", bean.getContent());
        mDialogOneBtn.setDialogCallback(new DialogOneBtn.DialogCallback() {
            @Override
            public void btnCallback() {
                mDialogOneBtn.dismissDialog();
                // Hands the download address to whichever app handles ACTION_VIEW for that Uri.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getDownloadUrl())));
            }
        });
    }
}
