package com.welnorix.freight.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorix.freight.R;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URLEncoder;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class X5WebView extends WebView {
    /**
     * Created in initUI and used by chromeClient and onPageFinished.
     */
    ProgressBar progressBar;
    /**
     * The offline overlay, where null means none is shown. onReceivedError builds one only while
     * this is null, and onPageFinished removes it and sets it back to null.
     */
    LinearLayout linearLayout;

    /**
     * Package-private so that X5WebChromeClient can forward progress here after it replaces this
     * client. The bar is visible below 100 and hidden at 100, so 40 shows the bar at 40 percent.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            if (ObjectUtils.isNotEmpty(progressBar) && newProgress != 100) {
                progressBar.setVisibility(VISIBLE);
            } else if (ObjectUtils.isNotEmpty(progressBar)) {
                progressBar.setVisibility(GONE);
            }
        }
    };

    private WebViewClient client = new WebViewClient() {


        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Cancelling the handler stops the load on any certificate error instead of
            // proceeding.
            sslErrorHandler.cancel();//拒绝无效证书
        }

        /**
         * 页面开始加载
         */
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        /**
         * 页面结束加载
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            // A URL ending in login sets FLAG_SECURE on the host window, which blocks screenshots
            // and screen recording. Nothing here clears the flag for later pages. The cast
            // requires the view's context to be an Activity.
            if (url.endsWith("login")) {
                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            //初始化 断网页面
            if (ObjectUtils.isNotEmpty(linearLayout) && isNetworkConnected(getContext())) {
                // Once a page loads with the network back, the overlay is hidden, removed and nulled,
                // so onReceivedError can build a new one later.
                linearLayout.setVisibility(GONE);
                ((ViewGroup) linearLayout.getParent()).removeView(linearLayout);
                linearLayout = null;
                SharedPreferencesUtil.getInstance().removeH5Cache(false);
            }
            // Hides the bar on every finished load, whatever progress was last reported.
            progressBar.setVisibility(GONE);
            super.onPageFinished(webView, url);
        }

        /**
         * 通知webview加载失败
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Only errors while no active network exists build the overlay. Errors while online
            // are just logged.
            Log.e("app", error.getDescription().toString() + " error_code:" + error.getErrorCode());

            if (!isNetworkConnected(getContext())) {
                if (ObjectUtils.isEmpty(linearLayout)) {
                    initConnectErrorView(view);
                }
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * 启动支付宝  支付
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null) return false;

            Log.d("shouldOverride", url);

            try {
                if (url.startsWith("alipays://") && isAliPayInstalled(getContext())) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("alipays://") && !isAliPayInstalled(getContext())) {
                    Toast.makeText(getContext(), R.string.text_uninstall_alipay, Toast.LENGTH_LONG).show();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            view.loadUrl(url);
            return true;
        }

        // Builds the offline overlay and adds it over the page. Callers check that linearLayout is
        // null first, so only one overlay exists at a time.
        public void initConnectErrorView(WebView webView) {
            Context context = getContext();
            // 初始化
            linearLayout = new LinearLayout(context);
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setFitsSystemWindows(true);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.net_error);// 设置图片资源

            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, so the image's placement varies with screen density.
            imageLayoutParams.setMargins(300, 250, 0, 0);
            linearLayout.addView(imageView, imageLayoutParams);
            //显示文案内容
            TextView textView = new TextView(context);
            textView.setText(R.string.connect_error_msg);
            textView.setTextColor(Color.GRAY);
            textView.setTextSize(19);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.topMargin = 150;
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            linearLayout.addView(textView, textLayoutParams);
            //添加按钮
            Button button = new Button(context);
            button.setText(R.string.connect_reset_msg);
            button.setTextSize(20);
            button.setTextColor(Color.DKGRAY);
            button.setTypeface(Typeface.DEFAULT);
            button.setStateListAnimator(null);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //获取当前URL地址
                    String currentUrl = webView.getUrl();
                    //获取原始的URL地址
                    String originalUrl = webView.getOriginalUrl();
                    //获取URL 差异部分
                    String rollBackUrl = StringUtils.difference(originalUrl, currentUrl);
                    // difference returns currentUrl from the first character where it differs from
                    // originalUrl. For example, /h5/#/home against /h5/#/order/7 gives order/7,
                    // which encodes to order%2F7. Encoding without a charset uses the platform
                    // default.
                    String unicodeUrl = URLEncoder.encode(rollBackUrl);
                    Log.i("app", "断网处理回调URL unicode:" + unicodeUrl);
                    //增加回滚 URL 参数
                    if (StringUtils.isEmpty(SharedPreferencesUtil.getInstance().getString("ROLLBACK_URL", ""))) {
                        SharedPreferencesUtil.getInstance().saveString("ROLLBACK_URL", unicodeUrl);
                    }
                    //重新赋值   application scheme
                    String url = "https://h5.freight.example/h5/" + SharedPreferencesUtil.getInstance().getH5Param();
                    // The retry loads the fixed H5 entry with the stored H5 parameter, not the
                    // failed page itself.
                    Log.i("app", "断网处理 重新访问 url:" + url);
                    webView.loadUrl(url);
                }
            });

            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(150, 80, 150, 0);

            linearLayout.addView(button, buttonLayoutParams);
            //添加组建
            addView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };

    /**
     * Constructor used for layout inflation. Unlike the other constructor, it also makes the inner
     * view clickable.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
        initWebViewSettings();
        getView().setClickable(true);
    }

    /**
     * Creates the view from code. It runs the settings before the progress bar, and both steps are
     * needed for the clients to work.
     */
    public X5WebView(Context context) {
        super(context);
        initWebViewSettings();
        initUI();
    }

    private void initUI() {
        //进度条
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The height of 6 is in pixels, which gives a thin bar.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 6);
        addView(progressBar, layoutParams);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        //Client
        setWebViewClient(client);
        // If this chrome client is later replaced, as X5WebChromeClient does, the progress bar
        // only updates if the new client forwards progress here.
        setWebChromeClient(chromeClient);
        //设置
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);//显示放大缩小按键
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);//js自动弹出窗口
        webSetting.setDomStorageEnabled(true);//设置dom 缓存

        webSetting.setAllowFileAccess(true);

        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSetting.setSupportZoom(true);

        webSetting.setUseWideViewPort(true);// 这个很关键

        webSetting.setSupportMultipleWindows(true);

        webSetting.setAppCacheEnabled(true);//是否使用缓存
        webSetting.setGeolocationEnabled(true);//启用地理定位
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);//最大缓存大小
        //清除H5缓存数据
        clearCache(true);
        // With the cache cleared just above, LOAD_NO_CACHE makes every load fetch from the network
        // instead of a stored copy.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //优先渲染
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //关闭网页调试
        setWebContentsDebuggingEnabled(false);
        //缺失显示 优化
        IX5WebViewExtension mWebViewX5 = getX5WebViewExtension();
        // Both extension objects are null-checked before use.
        if (ObjectUtils.isNotEmpty(mWebViewX5)) {
            mWebViewX5.setVerticalTrackDrawable(null);
            //隐藏竖向滚动条
            mWebViewX5.setVerticalScrollBarEnabled(false);
        }
        IX5WebSettingsExtension settingsExtension= getSettingsExtension();
        if (settingsExtension!=null) {
            settingsExtension.setDisplayCutoutEnable(true);//支持刘海
        }
    }

    /**
     * Counts as connected when any active network exists (API 23 and up), whether or not it
     * reaches the internet. A null context counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        return context != null
                && ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork() != null;
    }

    /**
     * 判断是否安装支付宝
     *
     * @return true 已安装 false 未安装
     */
    public static boolean isAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

}
