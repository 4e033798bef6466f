/*
 * Lets a page in the app's X5WebView pick or shoot one photo, shrink it and upload it, then
 * reports back by calling the page's JavaScript function uploadImage with 'true' or 'false' and a
 * text. openUploadImg chooses the gallery, the camera or a chooser dialog. The chosen file is
 * compressed by Luban into the cache directory, then sent as a multipart POST with the stored
 * token. Network callbacks arrive on OkHttp threads and move to the Activity's UI thread before
 * touching the dialog or the WebView; jsString escapes every text placed into those JavaScript
 * calls.
 */
package com.welnorix.freight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welnorix.freight.R;
import com.welnorix.freight.dialog.LoadingDialog;
import com.welnorix.freight.entity.UpImageModel;
import com.welnorix.freight.entity.UploadImageBean;
import com.welnorix.freight.http.Http;
import com.welnorix.freight.webview.X5WebView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class UploadImageUtil {
    private final Activity mContext;
    /**
     * Shared instance tied to one Activity and one WebView.
     */
    private static UploadImageUtil mInstance;
    private static final MediaType MEDIA_TYPE_JEPG = MediaType.parse("image/jpeg");
    private X5WebView mWebView;

    public static UploadImageUtil getInstance(Activity context, X5WebView webView) {
        // Identity comparison: a different Activity or WebView replaces the instance, so a new
        // screen gets an instance that reports to its own WebView.
        if (mInstance == null || mInstance.mContext != context || mInstance.mWebView != webView) {
            synchronized (UploadImageUtil.class) {
                if (mInstance == null || mInstance.mContext != context || mInstance.mWebView != webView) {
                    mInstance = new UploadImageUtil(context, webView);
                }
            }
        }
        return mInstance;
    }

    private UploadImageUtil(Activity context, X5WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    public void openUploadImg(UploadImageBean uploadImageBean) {
        String type = uploadImageBean.getType();
        // Type "1" opens the gallery and "2" the camera; anything else, including null, shows the
        // chooser.
        if ("1".equals(type)) {
            galleryTC(uploadImageBean.getUploadUrl());
        } else if ("2".equals(type)) {
            cameraTC(uploadImageBean.getUploadUrl() );
        } else {
            showChooseDialog(uploadImageBean.getUploadUrl());
        }
    }

    /**
     * 选择图片
     */
    public void galleryTC(String uploadUrl) {
        PictureSelector.create(mContext)
                .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎
                .imageSpanCount(4)// 每行显示个数
                .maxSelectNum(1)
                .isCamera(false)
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        if (result != null) {
                            // Only the first result is used; realPath is preferred, with path as
                            // the fallback when realPath is null.
                            LocalMedia media = (LocalMedia) result.get(0);
                            if (media != null) {
                                if (media.getRealPath() != null) {
                                    compressTCImg(media.getRealPath(),uploadUrl);
                                } else {
                                    compressTCImg(media.getPath(),uploadUrl);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    /**
     * 相机拍摄
     */
    public void cameraTC(String uploadUrl) {
        // Same result handling as galleryTC, but the photo comes straight from the camera.
        PictureSelector.create(mContext)
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        if (result != null) {
                            LocalMedia media = (LocalMedia) result.get(0);
                            if (media != null) {
                                if (media.getRealPath() != null) {
                                    compressTCImg(media.getRealPath(),uploadUrl);
                                } else {
                                    compressTCImg(media.getPath(),uploadUrl);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void camera() {
        // Unlike cameraTC, this goes through compressImg's Bitmap path instead of Luban and
        // uploads to a fixed file endpoint rather than a page-supplied address.
        PictureSelector.create(mContext)
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(List result) {
                        if (result != null) {
                            LocalMedia media = (LocalMedia) result.get(0);
                            if (media != null) {
                                if (media.getRealPath() != null) {
                                    compressImg(media.getRealPath());
                                } else {
                                    compressImg(media.getPath());
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void compressTCImg(String path,String uploadUrl) {
        // Integer division truncates: a 3,500,000-byte file logs "3M", and anything under
        // 1,048,576 bytes logs "0M".
        Log.e("luban compress before", new File(path).length() / 1024 / 1024 + "M");
        Luban.with(mContext)
                .load(path)
                .ignoreBy(1024)
                .setTargetDir(getPath())
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Empty paths and GIF files (matched by a case-insensitive extension
                        // check) are excluded from compression.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        Log.e("luban compress after", file.length() / 1024 + "kb");
                        // The resulting file is uploaded to the address the page supplied.
                        uploadImage(file,uploadUrl);
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        // A compression error reaches the page as a 'false' result with the
                        // escaped exception text; no upload starts, and the loading dialog has not
                        // been shown yet.
                        mWebView.loadUrl("javascript:uploadImage('false','" + jsString(e.toString()) + "')");
                    }
                }).launch();
    }

    private void compressImg(String path) {
        // Compression and saving run on the calling thread before the upload is queued.
        Bitmap bitmap = BitMapUtil.compressPicture(path);
        File file = FileUtil.saveBitmapFile(mContext, bitmap);
        uploadImage(file,"https://api.freight.example/thirdparty/api/file/uploadFile");
    }

    private void uploadImage(File file,String uploadUrl) {
        String token = SharedPreferencesUtil.getInstance().getString("TOKEN", "");
        // The dialog is shown before the request, and every outcome path below hides it again.
        LoadingDialog.getInstance(mContext).show();
        // The file name has one-second resolution, so two uploads in the same second get the same
        // name.
        String photoName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        RequestBody imageBody = RequestBody.create(MEDIA_TYPE_JEPG, file);
        RequestBody requestBody = new MultipartBody
                .Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", photoName, imageBody)
                .build();

        Request request = new Request
                .Builder()
                .addHeader("X-Access-Token", token)
                .url(uploadUrl)
                .post(requestBody)
                .build();
        OkHttpClient client = Http.getInstance();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a worker thread, so the Toast, dialog and WebView calls are
                // moved to the UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                        mWebView.loadUrl("javascript:uploadImage('false','" + jsString(e.toString()) + "')");
                        LoadingDialog.getInstance(mContext).hide();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final String responseResult;
                try {
                    // The body is read here, off the UI thread. A read error is routed to
                    // onFailure, so it gets the same toast, page report and hidden dialog.
                    responseResult = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.e("TAG","response:"+responseResult);
                            JSONObject object = (JSONObject) JSONObject.parse(responseResult);
                            UpImageModel upImageModel = JSONObject.toJavaObject(object, UpImageModel.class);
                            // A null model is reported to the page as a failure with a fixed
                            // message.
                            if (upImageModel == null) {
                                LoadingDialog.getInstance(mContext).hide();
                                mWebView.loadUrl("javascript:uploadImage('false','" + "数据为空" + "')");
                                return;
                            }
                            // An answer marked unsuccessful passes its own message to the page.
                            if (!upImageModel.isSuccess()) {
                                LoadingDialog.getInstance(mContext).hide();
                                mWebView.loadUrl("javascript:uploadImage('false','" + jsString(upImageModel.getMessage()) + "')");
                                return;
                            }
                            LoadingDialog.getInstance(mContext).hide();
                            // On success the data is turned into a string (null becomes "null")
                            // and sent as the second argument.
                            mWebView.loadUrl("javascript:uploadImage('true','" + jsString(String.valueOf(upImageModel.getData())) + "')");
                        } catch (Exception e) {
                            e.printStackTrace();
                            mWebView.loadUrl("javascript:uploadImage('false','" + jsString(e.toString()) + "')");
                            LoadingDialog.getInstance(mContext).hide();
                        }
                    }
                });
            }
        });

    }

    /** value as a single-quoted JavaScript string in a javascript: address holds it. */
    public static String jsString(String value) {
        // A null value becomes the text "null" instead of throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // Each input character is handled exactly once, so backslashes added by escaping
                // are never escaped again.
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '&'
                            || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private String getPath() {
        // The path always ends in "/image/". The result of mkdirs is not checked; it is false both
        // on failure and when the folder already exists.
        String basePath = mContext.getCacheDir().getPath() + "/image/";
        File myPath = new File(basePath);
        myPath.mkdirs();
        return basePath;
    }

    /**
     * 弹窗选择相机与图库
     */
    private void showChooseDialog(String uploadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(new CharSequence[]{mContext.getString(R.string.text_camera), mContext.getString(R.string.text_select_album)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // Item 0 is the camera and item 1 the album. A picker opens only when
                // PermissionUtil's check returns true; otherwise this click does nothing more
                // here.
                if (pos == 0) {
                    if (PermissionUtil.getInstance(mContext).hasCamera()) {
                        cameraTC(uploadUrl);
                    }
                } else {
                    if (PermissionUtil.getInstance(mContext).hasStorage()) {
                        galleryTC(uploadUrl);
                    }
                }
            }
        });
        builder.show();
    }
}
