/*
 * Connects a web page's file-upload request to the camera or the photo picker, and hands the
 * chosen image back to the page. A chrome client stores the page's pending callback on the shared
 * instance, in mUploadMessage or mUploadCallbackAboveL, and then calls openFileChooseProcess. The
 * dialog starts a camera or gallery activity, and the host activity passes the result into
 * onActivityResult. onActivityResult delivers a URI to the page, watermarked and inserted into
 * MediaStore in one branch, and then nulls the callback. Cancel, denied permission and handled
 * results each answer the stored callback, with a value or null, and clear it. Because the fields
 * live on one singleton, only one upload request is tracked at a time, and a new one overwrites
 * the old.
 */
package com.welnorix.freight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welnorix.freight.R;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 文件选择上传辅助类
 */
public class WebAndriodUtil {

    /**
     * Absolute path of the photo the camera is asked to write. chooseCamera sets it and
     * onActivityResult decodes it, so it must keep its value until the camera result comes back.
     */
    private String filePath;

    /**
     * URI given to the camera as EXTRA_OUTPUT for filePath. In the branch of onActivityResult
     * without "11", this exact URI is what the page receives.
     */
    public Uri fileUri;

    /**
     * 拍照
     */
    private static final int REQUEST_CODE_CAMERA = 2;

    /**
     * 相册图片
     */
    private static final int REQUEST_CODE_ALBUM = 1;

    /**
     * Pending single-URI callback from openFileChooser. X5WebChromeClient sets it before the
     * dialog opens, and it is nulled once it has been answered.
     */
    public ValueCallback<Uri> mUploadMessage;

    /**
     * Pending array callback from onShowFileChooser. When both callbacks are set, onActivityResult
     * answers this one and skips mUploadMessage through its else-if chains.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Holder idiom: the nested class is only initialized on the first getInstance call, and the
     * JVM runs that initialization once.
     */
    private static class  SingletonHolder {
        static final WebAndriodUtil INSTANCE = new WebAndriodUtil();
    }

    /**
     * Returns the shared instance, so the chrome client that stores callbacks and the code that
     * forwards results both work on the same fields.
     */
    public static WebAndriodUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 打开文件选择器
     *
     */
    public void openFileChooseProcess(Activity activity) {
        // Index 0 is the camera and index 1 the album, matching the which check below. Cancelling
        // the dialog without a choice runs ReOnCancelListener, which answers the page with null.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setOnCancelListener(new ReOnCancelListener());
        alertDialog.setItems(new CharSequence[]{activity.getString(R.string.text_camera),
                        activity.getString(R.string.text_select_album)},
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice checks its permission first. Without it, the page still gets
                        // a null answer, so the stored callback is not left set.
                        if (which == 0) {
                            if(PermissionUtil.getInstance(activity).hasCamera()) {
                                chooseCamera(activity);
                            }else{
                                callBackEmptyResult();
                            }
                        } else {
                            if(PermissionUtil.getInstance(activity).hasStorage()) {
                                chooseAlbumPic(activity);
                            }else{
                                callBackEmptyResult();
                            }
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * Sends null to each callback that is set and clears it. It is used when the camera or storage
     * permission is missing.
     */
    private void callBackEmptyResult() {
        if (ObjectUtils.isNotEmpty(this.mUploadMessage)) {
            this.mUploadMessage.onReceiveValue(null);
            this.mUploadMessage = null;
        }
        if (ObjectUtils.isNotEmpty(this.mUploadCallbackAboveL)) {
            this.mUploadCallbackAboveL.onReceiveValue(null);
            this.mUploadCallbackAboveL = null;
        }
    }

    /**
     * 取消时回调处理.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        /**
         * Runs when the dialog is cancelled without a choice. It does the same clearing as
         * callBackEmptyResult, so the next chooser starts with no stale callback.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

            if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }

            if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        }

    }

    /**
     * 选择一张图片.
     */
    private void chooseAlbumPic(Activity activity) {

        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        // generateWatermarkImg later needs exactly that when it reads the returned URI through the
        // ContentResolver.
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        innerIntent.setType("image/*");

        // REQUEST_CODE_ALBUM sends the returned result to the album branch of onActivityResult.
        activity.startActivityForResult(Intent.createChooser(innerIntent, "相册"), REQUEST_CODE_ALBUM);
    }

    /**
     * 照相.
     */
    private void chooseCamera(Activity activity) {

        String rightNow = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        String fileName = rightNow + ".jpg";

        // The path is stored in the field because the camera app writes the photo there, and
        // onActivityResult decodes it afterwards.
        filePath = getPhotoPath() + fileName;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".fileprovider", new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);//保存到外部存储器里面

        // REQUEST_CODE_CAMERA makes onActivityResult read the photo back from filePath.
        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 获取拍摄图片路径
     */
    private String getPhotoPath() {
        // The directory ends in a slash, so chooseCamera can append the file name directly.
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 解析回调结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent, Context context) {

        // The release string selects the handling mode. When it contains "11", the image is
        // decoded, optionally watermarked, inserted into MediaStore, and that new URI is returned.
        // Otherwise the camera's fileUri or the picker's URI is returned unchanged.
        if(Build.VERSION.RELEASE.contains("11")){
            // A stored value above 0 turns watermarking on. It is reset to 0 at the end of this
            // branch, so it applies to only one upload.
            int imageWatter= SharedPreferencesUtil.getInstance().getImageWatter();
            // A failed or cancelled result is answered and cleared here. With a single callback
            // set, the request-code branches below then find it null and do nothing.
            if(resultCode!=Activity.RESULT_OK){
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    mUploadCallbackAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    mUploadCallbackAboveL = null;
                }else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    // Decodes the full photo the camera wrote to filePath. Camera photos get mark
                    // 100 for the watermark, while album images use 50.
                    Bitmap bitmap =  BitmapFactory.decodeFile(filePath);
                    Uri[] results = null;
                    if(imageWatter>0) {
                        Bitmap watermarkedBitmap = generateWatermarkImg(context,bitmap,100);
                        // insertImage stores the bitmap as a new gallery image and returns its
                        // content URI as a string, which is parsed and sent. The title is IMG
                        // followed by the current time's toString.
                        results = new Uri[]{Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null))};
                    }else{
                        results = new Uri[]{Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "IMG" + Calendar.getInstance().getTime(), null))};
                    }
                    mUploadCallbackAboveL.onReceiveValue(results);
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    Uri resultUri = null;
                    if(imageWatter>0){
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, BitmapFactory.decodeFile(filePath),100);
                        resultUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(),null));
                    }else{
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        resultUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "IMG" + Calendar.getInstance().getTime() , null));
                    }
                    mUploadMessage.onReceiveValue(resultUri);
                    mUploadMessage = null;
                }
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    // parseResult gives the picker's URIs. defaultIfNull prefers the watermarked
                    // URI when one was made; otherwise the unmodified results go through.
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    Uri[] watermarkedResults = null;
                    if(imageWatter>0) {
                        // The watermark is built from intent.getData(), the result's primary URI,
                        // so the watermarked answer holds one image.
                        Bitmap watermarkedBitmap = generateWatermarkImg(context,  intent.getData(),50);
                        watermarkedResults = new Uri[]{Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null))};
                    }
                    mUploadCallbackAboveL.onReceiveValue(ObjectUtils.defaultIfNull(watermarkedResults, results));
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {

                    // A null intent or a non-OK result gives null, which the page receives as no
                    // file.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    Uri watermarkedResult = null;
                    if(imageWatter>0) {
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, result,50);
                        watermarkedResult = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null));
                    }
                    mUploadMessage.onReceiveValue(ObjectUtils.defaultIfNull(watermarkedResult, result));
                    mUploadMessage = null;
                }
            }
            // Clears the watermark flag after every result in this branch, whichever request it
            // was.
            SharedPreferencesUtil.getInstance().updateImageWatter(0);
        }else {
            // The photo was written to fileUri through EXTRA_OUTPUT, so that URI, not intent data,
            // is what the page gets.
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{fileUri});
                        mUploadCallbackAboveL = null;
                    } else if (mUploadMessage != null) {
                        //调用onReceiveValue将结果回传给WebView
                        mUploadMessage.onReceiveValue(fileUri);
                        mUploadMessage = null;
                    } else {
                        // The toast appears when a result arrives with no pending callback, for
                        // example after the callback was already answered.
                        Toast.makeText(context, R.string.text_not_data, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (mUploadCallbackAboveL != null) {
                        // On a cancelled camera result, the array callback gets parseResult's
                        // value, while the single-URI callback gets null.
                        mUploadCallbackAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                        mUploadCallbackAboveL = null;
                    } else if (mUploadMessage != null) {
                        //调用onReceiveValue将结果回传给WebView
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    } else {
                        Toast.makeText(context, R.string.text_not_data, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (requestCode == REQUEST_CODE_ALBUM) {
                if (mUploadCallbackAboveL != null) {
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent); // 这里uri可能为空
                    mUploadCallbackAboveL.onReceiveValue(results);
                    mUploadCallbackAboveL = null;
                } else if (mUploadMessage != null) {
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    Toast.makeText(context, R.string.text_not_data, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 根据原图 生成水印
     */
    private Bitmap generateWatermarkImg(Context context,Uri uri,float mark) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream even if decoding throws. The watermark text is the
        // stored MAP_ADDRESS string, or empty if it is unset. If opening the stream fails, bitmap
        // is still null and null is returned.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
            bitmap = FileUtil.CreateBitmapWithWatermark(bitmap,FileUtil.CreateWatermark(SharedPreferencesUtil.getInstance().getString("MAP_ADDRESS",""),mark));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 根据原图 生成水印
     */
    private Bitmap generateWatermarkImg(Context context,Bitmap bitmap,float mark) {
        // Applies the same MAP_ADDRESS watermark to a bitmap that is already decoded, as camera
        // photos are.
        bitmap = FileUtil.CreateBitmapWithWatermark(bitmap,FileUtil.CreateWatermark(SharedPreferencesUtil.getInstance().getString("MAP_ADDRESS",""),mark));
        return bitmap;
    }

}
