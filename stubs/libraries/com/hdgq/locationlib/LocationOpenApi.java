package com.hdgq.locationlib;

/*
 * Stand-in for the regulator's location SDK (com.hdgq.locationlib): no registry serves it and its
 * platform cannot be had. It keeps the platform's state in memory (one platform per process) and
 * answers from it on the main thread, with only the calls the app makes. Waybills are keyed by
 * shippingNoteNumber and serialNumber; every report that send records stays in the reports list.
 */

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationOpenApi {
    /** The platform's send interval (ms) for a waybill that brings none of its own. */
    static final long DEFAULT_INTERVAL = 60 * 1000;

    private static boolean authorized;
    private static final Map<String, ShippingNoteInfo> running = new LinkedHashMap<>();
    private static final Map<String, ShippingNoteInfo> paused = new LinkedHashMap<>();
    private static final List<ShippingNoteInfo> reports = new ArrayList<>();

    public static void auth(Context context, String appId, String appSecurity, String enterpriseSenderCode,
                            String environment, OnResultListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecurity) || TextUtils.isEmpty(enterpriseSenderCode)) {
            post(() -> listener.onFailure("100001", "鉴权参数不能为空"));
            return;
        }
        authorized = true;
        List<ShippingNoteInfo> list = new ArrayList<>(running.values());
        post(() -> listener.onSuccess(list));
    }

    public static void start(Context context, String vehicleNumber, String driverName, String remark,
                             ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        String[] refusal = check(shippingNoteInfos, running, false);
        if (refusal != null) {
            post(() -> listener.onFailure(refusal[0], refusal[1]));
            return;
        }
        List<ShippingNoteInfo> list = new ArrayList<>();
        for (ShippingNoteInfo note : shippingNoteInfos) {
            ShippingNoteInfo held = new ShippingNoteInfo();
            held.setShippingNoteNumber(note.getShippingNoteNumber());
            held.setSerialNumber(note.getSerialNumber());
            held.setVehicleNumber(vehicleNumber);
            held.setDriverName(driverName);
            held.setInterval(note.getInterval() > 0 ? note.getInterval() : DEFAULT_INTERVAL);
            paused.remove(key(note));
            running.put(key(note), held);
            list.add(held);
        }
        post(() -> listener.onSuccess(list));
    }

    public static void stop(Context context, String vehicleNumber, String driverName, String remark,
                            ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        move(shippingNoteInfos, running, null, listener);
    }

    public static void pause(Context context, String vehicleNumber, String driverName, String remark,
                             ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        move(shippingNoteInfos, running, paused, listener);
    }

    public static void restart(Context context, String vehicleNumber, String driverName, String remark,
                               ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        move(shippingNoteInfos, paused, running, listener);
    }

    /** Records one position report for each of the running waybills and answers them. */
    public static void send(Context context, String vehicleNumber, String driverName, String remark,
                            ShippingNoteInfo[] shippingNoteInfos, OnSendResultListener listener) {
        String[] refusal = check(shippingNoteInfos, running, true);
        if (refusal != null) {
            List<ShippingNoteInfo> asked = Arrays.asList(shippingNoteInfos);
            post(() -> listener.onFailure(refusal[0], refusal[1], asked));
            return;
        }
        List<ShippingNoteInfo> list = new ArrayList<>();
        for (ShippingNoteInfo note : shippingNoteInfos) {
            ShippingNoteInfo held = running.get(key(note));
            ShippingNoteInfo report = new ShippingNoteInfo();
            report.setShippingNoteNumber(held.getShippingNoteNumber());
            report.setSerialNumber(held.getSerialNumber());
            report.setVehicleNumber(vehicleNumber);
            report.setDriverName(driverName);
            report.setInterval(held.getInterval());
            reports.add(report);
            list.add(held);
        }
        post(() -> listener.onSuccess(list));
    }

    /** Moves each waybill held in from into to (to null drops it) and answers them. */
    private static void move(ShippingNoteInfo[] shippingNoteInfos, Map<String, ShippingNoteInfo> from,
                             Map<String, ShippingNoteInfo> to, OnResultListener listener) {
        String[] refusal = check(shippingNoteInfos, from, true);
        if (refusal != null) {
            post(() -> listener.onFailure(refusal[0], refusal[1]));
            return;
        }
        List<ShippingNoteInfo> list = new ArrayList<>();
        for (ShippingNoteInfo note : shippingNoteInfos) {
            ShippingNoteInfo held = from.remove(key(note));
            if (to != null) {
                to.put(key(note), held);
            }
            list.add(held);
        }
        post(() -> listener.onSuccess(list));
    }

    /**
     * Null when the platform is authorized and every waybill is in map (or, with held false, not
     * in it); else the code and message of the refusal.
     */
    private static String[] check(ShippingNoteInfo[] shippingNoteInfos, Map<String, ShippingNoteInfo> map, boolean held) {
        if (!authorized) {
            return new String[]{"100002", "未鉴权，请先调用auth"};
        }
        for (ShippingNoteInfo note : shippingNoteInfos) {
            if (map.containsKey(key(note)) != held) {
                return new String[]{"100003", "运单状态不允许此操作:" + key(note)};
            }
        }
        return null;
    }

    private static String key(ShippingNoteInfo note) {
        return note.getShippingNoteNumber() + "/" + note.getSerialNumber();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
