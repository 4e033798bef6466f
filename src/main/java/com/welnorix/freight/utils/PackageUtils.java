/*
 * Collects app and device facts through static helpers. Package-manager lookups give the name,
 * version name and version code, falling back to an empty string or 0; Build fields give the OS
 * and hardware. A scan of network interfaces gives an IP and a MAC. Both use getLocalInetAddress,
 * so they describe the same interface and both are empty when there is no non-loopback IPv4
 * address. isServiceRunning looks up the given class in the running-service list for this package.
 */
package com.welnorix.freight.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 应用及设备信息工具类
 */
public class PackageUtils {

    /**
     * Looks up this app's own package with flags 0, which is enough for versionName, versionCode
     * and applicationInfo.
     */
    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 获取应用名称
     */
    public static String getAppName(Context context) {
        try {
            return getPackageInfo(context).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Failure yields an empty string rather than null, so callers can compare or
            // concatenate the result without a null check.
            return "";
        }
    }

    /**
     * 获取版本名称
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取版本号
     */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 获取系统版本
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备名
     */
    public static String getSystemDevice() {
        return Build.DEVICE;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 本机第一个非回环IPv4地址，没有时为null
     */
    private static InetAddress getLocalInetAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4, so IPv6 and loopback entries are skipped; the
                    // first match in interface order is returned.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据IP所在网卡获取MAC地址，没有时为空串
     */
    public static String getLocalMacAddressFromIp() {
        StringBuilder mac = new StringBuilder();
        try {
            InetAddress address = getLocalInetAddress();
            // Resolves the interface that owns the chosen address; getHardwareAddress can return
            // null, and the result is then empty.
            byte[] bytes = address == null ? null : NetworkInterface.getByInetAddress(address).getHardwareAddress();
            if (bytes != null) {
                for (byte b : bytes) {
                    // Each byte becomes two upper-case hex digits joined by colons, e.g. 0x0A,
                    // 0xFF gives 0A:FF. %02X prints a negative Byte as its unsigned value, so
                    // every byte takes exactly two digits.
                    mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return mac.toString();
    }

    /**
     * 获取IP地址，没有时为空串
     */
    public static String getIP(Context context) {
        InetAddress address = getLocalInetAddress();
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * 本应用的该服务是否在运行
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list. From Android 8 on, getRunningServices
        // returns only the caller's own services; the package-name check also keeps other apps'
        // services out on older versions.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(info.service.getPackageName())
                    && serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
