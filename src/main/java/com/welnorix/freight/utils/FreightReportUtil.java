/*
 * Provides four entry points, one per action. Each forwards the same vehicle, driver, remark and
 * waybill array to the matching LocationOpenApi call. Each call also gets a new ActionListener
 * built from the activity, true, the web view, the action name and a List view of the same array.
 * That lets results for the action be reported back to the page under that name.
 */
package com.welnorix.freight.utils;

import android.app.Activity;

import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.welnorix.freight.listeners.ActionListener;
import com.welnorix.freight.webview.X5WebView;

import java.util.Arrays;

/**
 * 运单上报监管平台：开启、结束、重启、暂停，结果由轮询的 ActionListener 回给页面
 */
public class FreightReportUtil {

    /**
     * Arrays.asList wraps the array without copying, so the listener sees any later changes to the
     * array's elements.
     */
    public static void startInterfaceToDJ(Activity context, ShippingNoteInfo[] shippingNoteInfos, X5WebView webView,
                                          String driverName, String remark, String vehicleNumber) {
        // These methods take driverName, remark, vehicleNumber, but LocationOpenApi and
        // ActionListener both take vehicleNumber first; keep that reordering when adding an
        // action.
        LocationOpenApi.start(context, vehicleNumber, driverName, remark, shippingNoteInfos,
                new ActionListener(context, true, vehicleNumber, driverName, remark, webView, "start", Arrays.asList(shippingNoteInfos)));
    }

    public static void stopInterfaceToDJ(Activity context, ShippingNoteInfo[] shippingNoteInfos, X5WebView webView,
                                         String driverName, String remark, String vehicleNumber) {
        LocationOpenApi.stop(context, vehicleNumber, driverName, remark, shippingNoteInfos,
                new ActionListener(context, true, vehicleNumber, driverName, remark, webView, "stop", Arrays.asList(shippingNoteInfos)));
    }

    public static void restartInterfaceToDJ(Activity context, ShippingNoteInfo[] shippingNoteInfos, X5WebView webView,
                                            String driverName, String remark, String vehicleNumber) {
        LocationOpenApi.restart(context, vehicleNumber, driverName, remark, shippingNoteInfos,
                new ActionListener(context, true, vehicleNumber, driverName, remark, webView, "restart", Arrays.asList(shippingNoteInfos)));
    }

    public static void pauseInterfaceToDJ(Activity context, ShippingNoteInfo[] shippingNoteInfos, X5WebView webView,
                                          String driverName, String remark, String vehicleNumber) {
        LocationOpenApi.pause(context, vehicleNumber, driverName, remark, shippingNoteInfos,
                new ActionListener(context, true, vehicleNumber, driverName, remark, webView, "pause", Arrays.asList(shippingNoteInfos)));
    }
}
