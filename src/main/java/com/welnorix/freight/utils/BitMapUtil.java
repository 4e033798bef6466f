/*
 * Holds two helpers for image upload. getPicturePathFromUri turns a picked Uri into a readable
 * file path, and compressPicture decodes that file with a power-of-two sample size, so the long
 * side ends up near or below 1280 pixels.
 */
package com.welnorix.freight.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片压缩与路径工具
 */
public class BitMapUtil {
    private static final String TAG = "BitMapUtil";
    /**
     * 压缩后长边不超过此值
     */
    private static final int MAX_SIDE = 1280;

    /**
     * 按 inSampleSize 缩小解码，用于上传
     */
    public static Bitmap compressPicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. For an
        // unreadable file both are -1, so side is -1, the loop never runs and the second decode
        // returns null.
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles until the scaled long side fits. Example: 4000 px gives 4000/1=4000,
        // 4000/2=2000, 4000/4=1000 ≤ 1280, so the sample size is 4 and the result is about 1000
        // px.
        while (side / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        // Must be reset, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * file:// 直接返回路径；其他 Uri 把内容复制到缓存目录，返回副本路径，失败返回 null
     */
    public static String getPicturePathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every call writes to the same file name, so a new pick overwrites the previous copy;
        // finish with one path before picking again.
        File file = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "getPicturePathFromUri failed", e);
            return null;
        }
    }
}
