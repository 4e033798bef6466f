/*
 * Holds image file helpers. saveBitmapFile writes a JPEG at quality 90 into the cache directory
 * under a time-stamped name. CreateWatermark renders text into a transparent bitmap sized to that
 * text. CreateBitmapWithWatermark draws such a bitmap over the bottom-left of a mutable copy of
 * the source image.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件与水印工具
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 把 bitmap 存为缓存目录里的 JPEG 并返回该文件
     */
    public static File saveBitmapFile(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapFile failed", e);
        }
        // The file is returned even if writing failed, so it may be missing or only partly
        // written.
        return file;
    }

    /**
     * 把文字画成水印图，mark 为字号（相机 100，相册 50），图高随之
     */
    public static Bitmap CreateWatermark(String text, float mark) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(mark);
        paint.setShadowLayer(mark / 10, 0, 0, Color.BLACK);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Padding and shadow scale with the text size: mark 100 gives padding 25 and shadow radius
        // 10; mark 50 gives padding 12 and radius 5.
        int padding = (int) (mark / 4);
        int width = (int) Math.ceil(paint.measureText(text)) + padding * 2;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + padding * 2;
        Bitmap watermark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so the baseline at padding minus ascent puts the tops of the glyphs
        // just below the top padding.
        new Canvas(watermark).drawText(text, padding, padding - fm.ascent, paint);
        return watermark;
    }

    /**
     * 在原图副本左下角画上水印，水印比原图宽时按原图宽缩小
     */
    public static Bitmap CreateBitmapWithWatermark(Bitmap src, Bitmap watermark) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        int w = Math.min(result.getWidth(), watermark.getWidth());
        // Keeps the aspect ratio. A 2000x200 watermark on a 1000-wide image gives w=1000 and
        // h=200*1000/2000=100; multiplying before dividing avoids truncating to 0.
        int h = watermark.getHeight() * w / watermark.getWidth();
        // Anchored to the left and bottom edges; only the copy is drawn on, and src is left
        // unchanged.
        Rect dst = new Rect(0, result.getHeight() - h, w, result.getHeight());
        new Canvas(result).drawBitmap(watermark, null, dst, null);
        return result;
    }

    /**
     * 应用的外部缓存目录路径
     */
    public static String getExternalCachePath(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, and this line
        // then throws NullPointerException.
        return context.getExternalCacheDir().getPath();
    }
}
