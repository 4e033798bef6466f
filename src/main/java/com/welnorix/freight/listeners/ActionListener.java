/*
 * Listens for results of location-SDK actions and reports them to a web page by calling the page's
 * setActionResult and setCurrentInformation JavaScript functions. Each report first takes one AMap
 * location fix, and getCurLocationInfo sets the label field that goes with every call. With the
 * poll flag set, onSuccess changes the static dataList by action type: start adds notes, stop and
 * pause remove them, and restart re-adds stored rows. Without the flag, onSuccess loads matching
 * database rows into dataList and starts a thread that posts a message each second. On each
 * message the handler calls sendInterfaceToDJ for every note whose interval has elapsed, and
 * successful sends are stored in the database and written back into dataList.
 */
package com.welnorix.freight.listeners;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.welnorix.freight.AppAplication;
import com.welnorix.freight.db.DatabaseHelper;
import com.welnorix.freight.entity.DataModel;
import com.welnorix.freight.entity.DataPollModel;
import com.welnorix.freight.entity.Information;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.UploadImageUtil;
import com.welnorix.freight.webview.X5WebView;
import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The SDK calls onSuccess or onFailure on this listener once an action completes.
 */
public class ActionListener implements OnResultListener {
    private Context mContext;
    /**
     * Set only by the poll constructor. It chooses which branch onSuccess takes.
     */
    private boolean flag;
    /**
     * Compared in onSuccess against "start", "stop", "pause" and "restart", and passed to sendType
     * as the action name.
     */
    private String type;
    /**
     * The first entry supplies the driver name and vehicle number put into the Information JSON.
     * sendInterfaceToDJ replaces this list with the notes the send returned.
     */
    private List<ShippingNoteInfo> shippingList = new ArrayList<>();
    X5WebView x5WebView;
    private String vechicleNumber;
    private String driverName;
    private String remark;
    /**
     * The note most recently handed to a send by the handler. sendType adds it when shippingList
     * is empty, so that get(0) has an entry.
     */
    ShippingNoteInfo currShippingNoteInfo;

    /**
     * Leaves flag false and shippingList empty, so onSuccess takes the branch that loads database
     * rows and starts the polling thread.
     */
    public ActionListener(Context mContext, X5WebView x5WebView) {
        this.mContext = mContext;
        this.flag = false;
        this.x5WebView = x5WebView;
    }

    public ActionListener(Context mContext,
                          boolean poll,
                          String vechicleNumber,
                          String driverName,
                          String remark,
                          X5WebView x5WebView,
                          String type,
                          List<ShippingNoteInfo> shippingNoteInfos) {
        this.mContext = mContext;
        this.flag = poll;
        this.x5WebView = x5WebView;
        this.vechicleNumber = vechicleNumber;
        this.driverName = driverName;
        this.remark = remark;
        this.type = type;
        // The caller's list object itself is held, so the fallback add in sendType lands in it.
        this.shippingList = shippingNoteInfos;
    }

    @Override
    public void onFailure(String code, String message) {
        Log.i("ActionListener", "onFailure:code=" + code + "-----message=" + message);
        // Only code "110001" also shows a toast. Every failure is still reported to the page
        // below.
        if (code.equals("110001")) {
            Toast.makeText(x5WebView.getContext(), "code=" + code + ",message=" + message, Toast.LENGTH_SHORT).show();
        }
        // ObjectUtils.isNotEmpty is false for null, so nothing is reported when there is no web
        // view.
        if (ObjectUtils.isNotEmpty(x5WebView)) {
            getOnceLocation(x5WebView.getContext(),
                    new OnFreightCallbackListener() {
                        @Override
                        public void onCallback(AMapLocation location) {
                            // Must run before the JavaScript call, because it sets the label that
                            // the call sends.
                            String amapInfo = getCurLocationInfo(location);
                            Log.i("TAG", "getAddressInfo:   " + amapInfo);
                            //检查gps设置
                            if (isLocationEnabled(x5WebView.getContext())) {
                                ((Activity) x5WebView.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread, since the web view is driven from
                                        // there.
                                        Log.e("TAG", "setActionResult:" + "---onFailure" + amapInfo + "---" + code + message);
                                        // The arguments are false, the location string, an empty
                                        // info string, the code and message joined with no
                                        // separator, and the label. For example, code "110001"
                                        // with message "x" gives "110001x".
                                        x5WebView.loadUrl("javascript:setActionResult(false,'" +
                                                UploadImageUtil.jsString(amapInfo) +
                                                "','" + "" +
                                                "','" + UploadImageUtil.jsString(code + message) +
                                                "','" + label + "')");
                                    }
                                });
                            } else {
                                ((Activity) x5WebView.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("TAG", "setActionResult:" + "---onFailure" + code + message);
                                        // With location services off, the location argument is
                                        // sent as an empty string, and only the error text is
                                        // passed.
                                        x5WebView.loadUrl("javascript:setActionResult(false,'" +
                                                "" + "','" +
                                                "" +
                                                "','" + UploadImageUtil.jsString(code + message) +
                                                "','" + label + "')");
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Static, so all instances share it. Each instance's handler walks this same list on every
     * tick, so notes added through one listener are also polled by another listener's thread.
     */
    private static List<DataPollModel> dataList = new ArrayList<>();
    private int time = 0;
    /**
     * 1 after a fix whose latitude and longitude are both nonzero, 0 otherwise. It is the last
     * argument of every JavaScript call and starts at 1.
     */
    private int label = 1;

    @Override
    public void onSuccess(List<ShippingNoteInfo> list) {
        // Stays the empty string when the SDK passes null, so the page receives '' for the note
        // list.
        String shippingNoteInfoStr = "";
        if (list != null) {
            shippingNoteInfoStr = JSONObject.toJSONString(list);
            Log.i("ActionListener", "onSuccess:" + shippingNoteInfoStr);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(mContext);
        // Opened before the branch because the restart case and the non-poll branch both read all
        // rows through it.
        dbHelper.openReadLink();
        // The poll flag, together with a non-null web view, selects the reporting branch.
        // Everything else falls to the database-loading branch.
        if (flag &&
                ObjectUtils.isNotEmpty(x5WebView)) {
            // An effectively final copy, so the anonymous callback can capture it.
            String finalShippingNoteInfoStr = shippingNoteInfoStr;
            getOnceLocation(mContext, new OnFreightCallbackListener() {
                @Override
                public void onCallback(AMapLocation location) {
                    // Called before infoStr is built, so that the label sent below reflects this
                    // fix.
                    final String currInfo = getCurLocationInfo(location);
                    String address = getAddressInfo(location);
                    String currLatitude = location.getLatitude() + "";
                    String currLongitude = location.getLongitude() + "";
                    // The driver and vehicle come from the first entry of shippingList, not from
                    // the constructor's driverName and vehicle-number fields.
                    String infoStr = JSONObject.toJSONString(new Information(
                            remark,
                            shippingList.get(0).getDriverName(),
                            address,
                            currLongitude,
                            currInfo,
                            shippingList.get(0).getVehicleNumber(),
                            currLatitude,
                            type,
                            shippingList));
                    // Location services decide whether the location string is sent or left as ''.
                    // The info and note JSON are sent either way.
                    if (isLocationEnabled(x5WebView.getContext())) {
                        x5WebView.loadUrl("javascript:setActionResult(true,'" + UploadImageUtil.jsString(currInfo) + "','" + UploadImageUtil.jsString(infoStr) + "','" + UploadImageUtil.jsString(finalShippingNoteInfoStr) + "','" + label + "')");
                    } else {
                        x5WebView.loadUrl("javascript:setActionResult(true,'" + "" + "','" + UploadImageUtil.jsString(infoStr) + "','" + UploadImageUtil.jsString(finalShippingNoteInfoStr) + "','" + label + "')");
                    }
                    // Queues setCurrentInformation on the UI thread after setActionResult has been
                    // issued.
                    sendType(type, location);
                    // start adds each note from the SDK's list, keyed by serial number plus
                    // shipping note number.
                    if (type.equals("start")) {
                        // With entries already present, a note is added only when its key is not
                        // found. When dataList is empty, every entry is added without the check.
                        if (dataList.size() > 0) {
                            for (ShippingNoteInfo info : list) {
                                // only poll notes that are not polled yet
                                boolean exists = false;
                                for (DataPollModel dm : dataList) {
                                    if (info.getSerialNumber().equals(dm.getSerialNumber())
                                            && info.getShippingNoteNumber().equals(dm.getShippingNoteNumber())) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    dataList.add(new DataPollModel(info.getShippingNoteNumber(), info.getSerialNumber(), info, remark));
                                }
                            }
                        } else {
                            for (ShippingNoteInfo info : list) {
                                dataList.add(new DataPollModel(info.getShippingNoteNumber(), info.getSerialNumber(), info, remark));
                            }
                        }
                    } else if (type.equals("stop")) {
                        // stop keeps only the entries whose key matches no note in shippingList,
                        // the constructor's list, not the SDK's. For example, with dataList
                        // holding A and B and shippingList holding B, the result holds only A.
                        List<DataPollModel> remainingList = new ArrayList<>();
                        if (dataList != null && dataList.size() > 0) {
                            // continue polled skips straight to the next entry, so matched entries
                            // never reach remainingList.
                            polled:
                            for (DataPollModel dm : dataList) {
                                for (ShippingNoteInfo info : shippingList) {
                                    if (info.getSerialNumber().equals(dm.getSerialNumber())
                                            && info.getShippingNoteNumber().equals(dm.getShippingNoteNumber())) {
                                        continue polled;
                                    }
                                }
                                remainingList.add(dm);
                            }
                        }
                        // Replaces the static list. The handler iterates the new list on its next
                        // tick, and other instances see the change as well.
                        dataList = remainingList;
                    } else if (type.equals("pause")) {
                        // pause filters exactly as stop does, so paused notes stop being polled.
                        List<DataPollModel> remainingList = new ArrayList<>();
                        if (dataList != null && dataList.size() > 0) {
                            polled:
                            for (DataPollModel dm : dataList) {
                                for (ShippingNoteInfo info : shippingList) {
                                    if (info.getSerialNumber().equals(dm.getSerialNumber())
                                            && info.getShippingNoteNumber().equals(dm.getShippingNoteNumber())) {
                                        continue polled;
                                    }
                                }
                                remainingList.add(dm);
                            }
                        }
                        dataList = remainingList;
                    } else if (type.equals("restart")) {
                        // restart reads every stored row and adds an entry for each row that
                        // matches a returned note, keeping the row's stored remark. Existing
                        // entries are not checked for the same key.
                        List<DataModel> dataModelList = dbHelper.queryAll();
                        for (DataModel dataModel : dataModelList) {
                            for (ShippingNoteInfo info : list) {
                                if (dataModel.getSerialNumber().equals(info.getSerialNumber())
                                        && dataModel.getShippingNoteNumber().equals(info.getShippingNoteNumber())) {
                                    dataList.add(new DataPollModel(dataModel.getShippingNoteNumber(), dataModel.getSerialNumber(), info, dataModel.getRemark()));
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // Non-poll path: rows that match a returned note by both keys become poll entries that
            // carry the row's remark.
            List<DataModel> dbList = dbHelper.queryAll();
            Log.i("ActionListener", "onSuccess: 烦恼会=" + JSONObject.toJSONString(list));
            for (DataModel dataModel : dbList) {
                for (ShippingNoteInfo info : list) {
                    if (dataModel.getSerialNumber().equals(info.getSerialNumber())
                            && dataModel.getShippingNoteNumber().equals(info.getShippingNoteNumber())) {
                        dataList.add(new DataPollModel(dataModel.getShippingNoteNumber(),
                                info.getSerialNumber(), info, dataModel.getRemark()));
                    }
                }
            }
            // Starts the thread only if it is not running, because calling start on an already
            // started Thread throws IllegalThreadStateException.
            if (!mThread.isAlive()) {
                mThread.start();
            }
        }
    }

    /**
     * From KitKat on, it reads LOCATION_MODE and returns false when the mode is off or the setting
     * is missing. On older versions, any non-empty allowed-provider string counts as enabled.
     */
    private static boolean isLocationEnabled(Context mContext) {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The message code the polling thread posts and the handler checks.
     */
    public static final int UPDATE = 1;
    /**
     * On each tick, each entry's count goes up by one. When the count reaches interval/1000, it
     * resets to 0 and a send is made. With an interval of 30000, counts 1 to 29 are stored, and
     * the 30th tick sends, so the note is sent about every 30 seconds.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE) {
                for (DataPollModel dataPollModel : dataList) {
                    int count = dataPollModel.getCount() + 1;
                    Log.i("handleMessage", JSONObject.toJSONString(dataPollModel));
                    if (count >= (dataPollModel.getShippingNoteInfo().getInterval() / 1000)) {
                        count = 0;
                        dataPollModel.setCount(count);
                        // Recorded before the send so that sendType has a fallback note when
                        // shippingList is empty.
                        currShippingNoteInfo = dataPollModel.getShippingNoteInfo();
                        // Sends one note at a time using the application context. A null or empty
                        // remark becomes "".
                        sendInterfaceToDJ(AppAplication.instance, new ShippingNoteInfo[]{dataPollModel.getShippingNoteInfo()}, dataPollModel.getShippingNoteInfo().getVehicleNumber(), dataPollModel.getShippingNoteInfo().getDriverName(), TextUtils.isEmpty(dataPollModel.getRemark()) ? "" : dataPollModel.getRemark(), x5WebView);
                    } else {
                        dataPollModel.setCount(count);
                    }
                }
                // Reached only for UPDATE messages. Other codes are ignored entirely.
                super.handleMessage(msg);
            }
        }
    };
    /**
     * Sleeps 1000 ms and then posts UPDATE to the handler, repeating forever. An interrupt is
     * printed and the loop keeps going.
     */
    private Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = UPDATE;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Passes the notes to LocationOpenApi.send. On success it takes a fix and reports a "send"
     * action, stores each returned note as JSON in the database, and writes the returned note into
     * every dataList entry with the same key.
     */
    public void sendInterfaceToDJ(Context mContext,
                                  ShippingNoteInfo[] shippingNoteInfos,
                                  String vechicleNumber,
                                  String driverName,
                                  String remark,
                                  X5WebView x5WebView) {
        LocationOpenApi.send(mContext, vechicleNumber, driverName, remark, shippingNoteInfos, new OnSendResultListener() {
            @Override
            public void onSuccess(List<ShippingNoteInfo> list) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(mContext);
                getOnceLocation(mContext, new OnFreightCallbackListener() {
                    @Override
                    public void onCallback(AMapLocation location) {
                        // Assigned inside the location callback, just before sendType reads it, so
                        // the report lists the notes this send returned.
                        shippingList = list;
                        sendType("send", location);
                    }
                });
                // This local list shadows the static field, so the static list is reached below as
                // ActionListener.dataList.
                List<DataModel> dataList = new ArrayList<>();
                for (ShippingNoteInfo noteInfo : list) {
                    String shippingNoteInfoString = JSONObject.toJSONString(noteInfo);
                    dataList.add(new DataModel(noteInfo.getShippingNoteNumber(),
                            noteInfo.getSerialNumber(), shippingNoteInfoString));
                }
                dbHelper.insert(dataList);
                // Later sends for these entries then use the note object the SDK returned instead
                // of the one that was sent.
                for (DataPollModel dataPoll : ActionListener.dataList) {
                    for (ShippingNoteInfo info : list) {
                        if (dataPoll.getSerialNumber().equals(info.getSerialNumber())
                                && dataPoll.getShippingNoteNumber().equals(info.getShippingNoteNumber())) {
                            dataPoll.setShippingNoteInfo(info);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String code, String message, List<ShippingNoteInfo> list) {
                // A failure is only logged. The handler has already reset the count, so the next
                // try waits a full interval.
                Log.i("sendInterfaceToDJ", code + "=====" + message);
            }
        });
    }

    /**
     * Builds the Information JSON from the fix, the first note of shippingList and actionType. It
     * then calls setCurrentInformation(actionType, info, label) on the UI thread.
     */
    private void sendType(String actionType, AMapLocation aMapLocation) {
        ((Activity) x5WebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String address = getAddressInfo(aMapLocation);
                String curInfo = getCurLocationInfo(aMapLocation);
                String latitude = aMapLocation.getLatitude() + "";
                String longitude = aMapLocation.getLongitude() + "";
                // If the list is empty, it falls back to the last polled note so the get(0) calls
                // below find an entry.
                if (shippingList.size() == 0) {
                    shippingList.add(currShippingNoteInfo);
                }
                String infoStr = JSONObject.toJSONString(new Information(
                        remark,
                        shippingList.get(0).getDriverName(),
                        address,
                        longitude,
                        curInfo,
                        shippingList.get(0).getVehicleNumber(),
                        latitude,
                        actionType,
                        shippingList));
                x5WebView.loadUrl("javascript:setCurrentInformation('" + actionType + "','" + UploadImageUtil.jsString(infoStr) + "','" + label + "')");
            }
        });
    }

    /**
     * Asks for a single high-accuracy fix with address details, with mock locations refused,
     * caching off and a 20-second HTTP timeout. The callback receives the result only when it is
     * non-null.
     */
    private void getOnceLocation(Context mContext, OnFreightCallbackListener callbackListener) {
        // The AMap privacy show and agree flags are set before the client is constructed.
        AMapLocationClient.updatePrivacyShow(mContext, true, true);
        AMapLocationClient.updatePrivacyAgree(mContext, true);
        //声明AMapLocationClient类对象
        AMapLocationClient locationClient = null;
        AMapLocationClientOption locationOption = null;
        //初始化定位
        try {
            // The constructor is declared to throw. Any exception is only printed, and
            // locationClient stays null.
            locationClient = new AMapLocationClient(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //初始化AMapLocationClientOption对象
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 是否返回最新位置信息
        locationOption.setOnceLocationLatest(false);
        //获取一次定位结果
        locationOption.setOnceLocation(true);
        //设置是否返回地址信息
        locationOption.setNeedAddress(true);
        //不允许模拟位置
        locationOption.setMockEnable(false);
        // 单位是毫秒
        locationOption.setHttpTimeOut(20000);
        //关闭缓存机制
        locationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //设置定位回调监听
        AMapLocationClient client = locationClient;
        // The lambda destroys the client on its first result, because the request is one-shot.
        locationClient.setLocationListener(aMapLocation -> {
            client.onDestroy();
            Log.e("GPS", "----------------------getLocation");
            // A null result shows a toast and returns, so the callback, and with it any page
            // report, never runs.
            if (aMapLocation == null) {
                Toast.makeText(mContext, "用户位置获取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (callbackListener != null) {
                callbackListener.onCallback(aMapLocation);
            }
        });
        //启动定位
        locationClient.startLocation();
    }

    /**
     * Joins province, city, district, street and street number with no separators. A null part
     * appears as "null" through string concatenation.
     */
    private String getAddressInfo(AMapLocation location) {
        return location.getProvince() +
                location.getCity() +
                location.getDistrict() +
                location.getStreet() +
                location.getStreetNum();
    }

    private String getCurLocationInfo(AMapLocation loc) {
        StringBuilder addressInfo = new StringBuilder();
        addressInfo.append(loc.getProvince());
        addressInfo.append(loc.getCity());
        addressInfo.append(loc.getDistrict());
        addressInfo.append(loc.getStreet());
        addressInfo.append(loc.getStreetNum());
        addressInfo.append("@");
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        addressInfo.append(latitude);
        addressInfo.append("@");
        addressInfo.append(longitude);
        if (latitude != 0 && longitude != 0) {
            label = 1;
            SharedPreferencesUtil.getInstance().saveString("freight_location", addressInfo.toString());
            return addressInfo.toString();
        } else {
            label = 0;
            return SharedPreferencesUtil.getInstance().getString("freight_location", "");
        }
    }
}
