/*
 * Asks PackageManager for the WeChat package's info and treats NameNotFoundException as not
 * installed; on Android 11 and later the answer also depends on the app's package visibility
 * declarations.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 判断第三方应用是否安装
 */
public class JudgeAppIsExistUtils {

    /**
     * 微信是否已安装
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
