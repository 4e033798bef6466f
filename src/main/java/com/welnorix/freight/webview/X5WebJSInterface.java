/*
 * Connects JavaScript in the app's web view to native Android features: each @JavascriptInterface
 * method takes a string or JSON argument from the page and usually moves to the UI thread with
 * runOnUiThread before it touches views, preferences, services or helper singletons. Results go
 * back to the page either as a return value or as a javascript: URL loaded into the same web view.
 * State shared between calls is the hosting activity, the web view, a WeChat API handle, a lazily
 * built dialog and two static fields that record the tracking mode. receiveH5Token with a user id
 * starts the foreground service and voice warning. removeH5Cache stops location collection, both
 * tracking services and the foreground service. The class is also the EasyPermissions callback
 * target for permission results the activity forwards.
 */
package com.welnorix.freight.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.welnorix.freight.R;
import com.welnorix.freight.activity.ScanActivity;
import com.welnorix.freight.dialog.DialogOneBtn;
import com.welnorix.freight.entity.AmapNaviBean;
import com.welnorix.freight.entity.CheckUpdateBean;
import com.welnorix.freight.entity.DeviceInfoEntity;
import com.welnorix.freight.entity.H5CachedEntity;
import com.welnorix.freight.entity.IntervalBean;
import com.welnorix.freight.entity.RegulatorBean;
import com.welnorix.freight.entity.ShippingInfo;
import com.welnorix.freight.entity.UploadImageBean;
import com.welnorix.freight.listeners.ActionListener;
import com.welnorix.freight.listeners.IH5TokenListener;
import com.welnorix.freight.service.ForegroundService;
import com.welnorix.freight.service.PointLocationService;
import com.welnorix.freight.service.PointLocationTCService;
import com.welnorix.freight.utils.AMapLocationUtil;
import com.welnorix.freight.utils.FreightReportUtil;
import com.welnorix.freight.utils.JudgeAppIsExistUtils;
import com.welnorix.freight.utils.PackageUtils;
import com.welnorix.freight.utils.PermissionUtil;
import com.welnorix.freight.utils.SaveLocationTCUtil;
import com.welnorix.freight.utils.SaveLocationUtil;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.TireWarnUtil;
import com.welnorix.freight.utils.TtsUtil;
import com.welnorix.freight.utils.UploadImageUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * @Description: 功能描述->h5交互处理类
 */
public class X5WebJSInterface implements EasyPermissions.PermissionCallbacks {
    /**
     * Has to be an Activity rather than a plain Context, because methods here call runOnUiThread,
     * getWindow and startActivityForResult on it.
     */
    Activity context;
    X5WebView webView;
    /**
     * Set to 0 by startUpLocation and to 1 by startUpLocationTC on every call. Being static, every
     * instance and every other class see one shared value.
     */
    public static int startUpLocationType = 0;
    public static boolean isStartUpLocation = false;
    /**
     * Request code used for every ScanActivity launch, both from scanQrCode and from
     * onPermissionsGranted, so the scan result comes back to the activity under this value.
     */
    public static final int REQUEST_CODE_SCAN = 3;
    private static final int LOCATION_CODE = 103;
    private static final int CAMERA_CODE = 104;
    /**
     * Built once in the constructor and reused for each mini-program launch.
     */
    private IWXAPI iWXAPI;
    /**
     * Created the first time goToWxApplet finds WeChat missing, then reused by later calls.
     */
    private DialogOneBtn dialogOneBtn;

    /**
     * Can be null; checkUpdate checks it before forwarding.
     */
    private IH5TokenListener mListener;

    /**
     * The web view passed here should be the one this object is registered on, because results are
     * written back into it with loadUrl.
     */
    public X5WebJSInterface(Activity context, X5WebView webView, IH5TokenListener listener) {
        this.context = context;
        this.webView = webView;
        this.mListener = listener;

        iWXAPI = WXAPIFactory.createWXAPI(context,
                "YOUR_WX_APP_ID", true);
    }

    /**
     * 跳转微信小程序
     *
     * @param path 小程序内路径
     */
    @JavascriptInterface
    public void goToWxApplet(String path) {
        // A completed check that returns false is the only thing that blocks the launch. If the
        // check throws, the value stays true.
        boolean weixinAvilible = true;
        try {
            weixinAvilible = JudgeAppIsExistUtils.isWeixinAvilible(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 检测失败时也尝试拉起小程序，仅在确认未安装微信时不拉起
            if (weixinAvilible) {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID";
                req.path = path;
                // Always opens the release build of the mini program. The page's path is passed
                // through unchanged.
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                iWXAPI.sendReq(req);
            }
        }
        // Runs after the finally block, so the dialog appears only when the check itself finished
        // and reported no WeChat.
        if (!weixinAvilible) {
            if (dialogOneBtn == null) {
                dialogOneBtn = new DialogOneBtn(context);
            }
            dialogOneBtn.showDialog("温馨提示", "您尚未安装微信或者微信版本过低，请下载登录微信后重试。");
            // The callback is attached again on each show and only closes the dialog.
            dialogOneBtn.setDialogCallback(new DialogOneBtn.DialogCallback() {
                @Override
                public void btnCallback() {
                    dialogOneBtn.dismissDialog();
                }
            });
        }
    }

    /**
     * h5同意权限回调
     */
    @JavascriptInterface
    public void initPermission(String type) {
        Log.i("TAG", "initPermission" + type);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only "0" records consent. Any other value does nothing and never clears a true
                // value saved earlier.
                if ("0".equals(type)) {
                    SharedPreferencesUtil.getInstance().saveBoolean("is_agree_permiss", true);
                }
            }
        });
    }

    /**
     * app多语言同步h5
     */
    @JavascriptInterface
    public void changeLaunguage(String type) {
        Log.i("TAG", "changeLaunguage" + type);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLanguage(type);
            }
        });
    }

    /**
     * 语言切换配置
     */
    private void setLanguage(String languageType) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // A switch on a null String throws NullPointerException. An unknown code leaves the locale
        // as it is but is still saved below, so "fr" keeps the current locale yet stores "fr",
        // while "vn" becomes Locale("vi").
        switch (languageType) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "zh-Hans":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "vn":
                configuration.locale = new Locale("vi");
                break;
            default:
                break;
        }
        // Both branches end in updateConfiguration on the activity's Resources, which is what
        // changes the strings this activity loads afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createConfigurationContext(configuration);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // The raw code is saved under "language", and getCurrentLocation reads the same key for
        // the Google Maps language parameter.
        SharedPreferencesUtil.getInstance().saveString("language", languageType);
    }

    /**
     * 拍照上传图片
     */
    @JavascriptInterface
    public void openTCCamera(String params) {
        Log.e("TAG", params);
        // Parsed before the hop to the UI thread, on the calling thread. A parse failure therefore
        // throws out of the bridge call, and the runnable captures the parsed bean.
        UploadImageBean uploadImageBean = JSONObject.parseObject(params, UploadImageBean.class);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs both storage and camera permission. If either check fails, nothing is
                // opened and nothing is sent back to the page from here.
                if (PermissionUtil.getInstance(context).hasStorage()
                        && PermissionUtil.getInstance(context).hasCamera()) {
                    UploadImageUtil.getInstance(context, webView).openUploadImg(uploadImageBean);
                }
            }
        });
    }

    /**
     * 直接拍照
     */
    @JavascriptInterface
    public void openCamera() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without camera permission the call ends silently. Any photo result is delivered
                // by UploadImageUtil, not by this method.
                if (PermissionUtil.getInstance(context).hasCamera()) {
                    UploadImageUtil.getInstance(context, webView).camera();
                }
            }
        });
    }

    /**
     * TC上报轨迹
     */
    @JavascriptInterface
    public void startUpLocationTC(String node) {
        Log.e("TAG", "startUpLocationTC" + node);
        // Set before the node check, so the mode switches to TC even when the node turns out to be
        // empty.
        startUpLocationType = 1;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty or null node skips all work. The node is stored before checkTrack so
                // that checkTrack sees it, and location permission gates only the checkTrack call,
                // not the store.
                if (!TextUtils.isEmpty(node)) {
                    SaveLocationTCUtil.getInstance(context).setNode(node);

                    if (PermissionUtil.getInstance(context).hasLocation()) {
                        SaveLocationTCUtil.getInstance(context).checkTrack();
                    }
                }
            }
        });
    }

    /**
     * Stops TC reporting. It stores the node and runs checkTrack the same way the start path does,
     * then stops PointLocationTCService. An empty node skips all of it, including the service
     * stop.
     */
    @JavascriptInterface
    public void stopUpLocationTC(String node) {
        Log.e("TAG", "stopUpLocationTC" + node);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(node)) {
                    SaveLocationTCUtil.getInstance(context).setNode(node);
                    SaveLocationTCUtil.getInstance(context).checkTrack();
                    Intent intent = new Intent(context, PointLocationTCService.class);
                    intent.setAction("com.cns.freight.mytcservice");
                    context.stopService(intent);
                }
            }
        });
    }

    /**
     * 开启上报轨迹
     */
    @JavascriptInterface
    public void startUpLocation(String result) {
        Log.e("TAG", "startUpLocation" + result);
        // Switches the shared mode back to plain before the permission check, so the flag changes
        // even if tracking never starts.
        startUpLocationType = 0;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PermissionUtil.getInstance(context).hasLocation()) {
                    IntervalBean intervalBean = JSONObject.parseObject(result, IntervalBean.class);
                    // The page's frequency string goes to collectCheck unchanged and is not
                    // converted or range-checked here.
                    String time = intervalBean.getFrequencTime();
                    SaveLocationUtil.getInstance(context).collectCheck(time);
                }
            }
        });
    }

    /**
     * 停止轨迹上报
     */
    @JavascriptInterface
    public void stopUpLocation() {
        Log.e("TAG", "stopUpLocation");
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the fixed value "1" where startUpLocation sends the page's frequency, then
                // stops PointLocationService.
                SaveLocationUtil.getInstance(context).collectCheck("1");
                Intent intent = new Intent(context, PointLocationService.class);
                intent.setAction("com.cns.freight.myservice");
                context.stopService(intent);
            }
        });
    }

    /**
     * 监管SDK初始化接口
     */
    @JavascriptInterface
    public void initializeRegulatorSDK(String regulatorBeanJson) {
        Log.e("TAG", "初始化监管SDK");
        // fastjson returns null for null or empty input. In that case the first branch below
        // authenticates with the built-in credentials and the "release" environment.
        RegulatorBean regulatorBean = JSONObject.parseObject(regulatorBeanJson, RegulatorBean.class);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (regulatorBean == null) {
                        LocationOpenApi.auth(context, "YOUR_APP_ID", "YOUR_APP_SECURITY",
                                "YOUR_ENTERPRISE_SENDER_CODE", "release", new ActionListener(context, webView));
                    } else {
                        // Credentials and environment come entirely from the page. The
                        // ActionListener gets the web view so the outcome of auth can reach the
                        // page through it.
                        LocationOpenApi.auth(context, regulatorBean.getAndroidAppId(), regulatorBean.getAndroidAppSecurity(),
                                regulatorBean.getAndroidEnterpriseSenderCode(), regulatorBean.getEnvironment(), new ActionListener(context, webView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pushes the last cached location string, stored under AMAP_CURRENT_INFO, into the page's
     * setLocationInfo. When nothing is cached, that function receives an empty string.
     */
    @JavascriptInterface
    public void startUploadLocation() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The stored value is placed between single quotes in the script as it is.
                String locationInfo = SharedPreferencesUtil.getInstance().getString("AMAP_CURRENT_INFO", "");
                Log.e("TAG", "setLocationInfo:" + locationInfo);
                webView.loadUrl("javascript:setLocationInfo('" + locationInfo + "')");
            }
        });
    }

    /**
     * 运单开启接口
     */
    @JavascriptInterface
    public void startInterfaceToDJ(String shippingInfo) {
        Log.i("app", "运单开启" + shippingInfo + "税源地标识");
        // Parsing and the list-to-array copy run on the calling thread, and the list must be
        // present because size() is called on it directly. For example, two notes become a
        // ShippingNoteInfo[2] that is passed on with the driver name, remark and vehicle number.
        ShippingInfo info = JSONObject.parseObject(shippingInfo, ShippingInfo.class);
        ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[info.getShippingNoteInfos().size()];
        info.getShippingNoteInfos().toArray(shippingNoteInfos);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FreightReportUtil.startInterfaceToDJ(context, shippingNoteInfos, webView, info.getDriverName(), info.getRemark(), info.getVehicleNumber());
            }
        });
    }

    /**
     * 运单结束接口
     */
    @JavascriptInterface
    public void stopInterfaceToDJ(String shippingInfo) {
        Log.i("app", "运单结束" + shippingInfo + "税源地标识");
        // Same parsing as the start call. Only the FreightReportUtil method differs.
        ShippingInfo info = JSONObject.parseObject(shippingInfo, ShippingInfo.class);
        ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[info.getShippingNoteInfos().size()];
        info.getShippingNoteInfos().toArray(shippingNoteInfos);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FreightReportUtil.stopInterfaceToDJ(context, shippingNoteInfos, webView, info.getDriverName(), info.getRemark(), info.getVehicleNumber());
            }
        });
    }

    /**
     * 运单重启接口
     */
    @JavascriptInterface
    public void restartInterfaceToDJ(String shippingInfo) {
        Log.i("app", "运单重启" + shippingInfo + "税源地标识");
        // Same pattern again, ending in restartInterfaceToDJ.
        ShippingInfo info = JSONObject.parseObject(shippingInfo, ShippingInfo.class);
        ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[info.getShippingNoteInfos().size()];
        info.getShippingNoteInfos().toArray(shippingNoteInfos);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FreightReportUtil.restartInterfaceToDJ(context, shippingNoteInfos, webView, info.getDriverName(), info.getRemark(), info.getVehicleNumber());
            }
        });
    }

    /**
     * 运单暂停接口
     */
    @JavascriptInterface
    public void pauseInterfaceToDJ(String shippingInfo) {
        Log.i("app", "运单暂停" + shippingInfo + "税源地标识");
        // Same pattern again, ending in pauseInterfaceToDJ.
        ShippingInfo info = JSONObject.parseObject(shippingInfo, ShippingInfo.class);
        ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[info.getShippingNoteInfos().size()];
        info.getShippingNoteInfos().toArray(shippingNoteInfos);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FreightReportUtil.pauseInterfaceToDJ(context, shippingNoteInfos, webView, info.getDriverName(), info.getRemark(), info.getVehicleNumber());
            }
        });
    }

    /**
     * 申请获取定位信息
     */
    @JavascriptInterface
    public void hasLocation() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PermissionUtil.getInstance(context).hasLocation()) {
                    // A new AMapLocationUtil is created on every call, and it is handed the web
                    // view to report to. Without permission, no location request is made here.
                    AMapLocationUtil aMapLocationUtil = new AMapLocationUtil();
                    aMapLocationUtil.initLocation(context, webView);
                }
            }
        });
    }

    /**
     * app拨打电话
     */
    @JavascriptInterface
    public void startNativeCallPhone(String phone) {
        Log.i("app", "拨打电话" + phone);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to press call and no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                context.startActivity(intent);
            }
        });
    }

    /**
     * app弹出toast信息
     */
    @JavascriptInterface
    public void toast(String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown on the UI thread, because toasts created on the JavaScript calling thread
                // have no looper.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * h5登录成功后需要把token等存入缓存
     */
    @JavascriptInterface
    public void receiveH5Token(String params) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //解除window防截屏
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // The cache is saved before the user id is checked, so a payload without a user id
                // still replaces the stored token data.
                H5CachedEntity entity = JSONObject.parseObject(params, H5CachedEntity.class);
                SharedPreferencesUtil.getInstance().saveH5Cache(entity);
                // Only a non-empty user id starts the native side. Calling again with the same
                // data does not start a second foreground service, because startForegroundService
                // checks whether one is already running.
                if (!TextUtils.isEmpty(entity.getUserId())) {
                    TtsUtil.getInstance(context); // a new engine after a logout's shutdown, before anything is spoken
                    startForegroundService();
                    TireWarnUtil.tiredVoiceWarn(context);
                }
            }
        });
    }

    /**
     * 启动前台服务
     */
    private void startForegroundService() {
        try {
            // Skipped when the service is already running.
            if (!PackageUtils.isServiceRunning(context, ForegroundService.class)) {
                Intent service = new Intent(context, ForegroundService.class);
                // Below API 26 nothing is started, since Context.startForegroundService exists
                // only from Android O. Any exception, such as a background start being refused, is
                // logged and swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                }
            }
        } catch (Exception e) {
            Log.d("SDK2.0", "启动前台服务失败：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * h5版本升级
     */
    @JavascriptInterface
    public void checkUpdate(String params) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's update details are parsed on the UI thread. Whether and how to update
                // is left entirely to the listener.
                CheckUpdateBean updateBean = JSONObject.parseObject(params, CheckUpdateBean.class);
                if (mListener != null) {
                    mListener.checkUpdate(updateBean);
                }
            }
        });
    }

    /**
     * 移除h5token等信息
     */
    @JavascriptInterface
    public void removeH5Cache() {
        Log.e("TAG", "removeH5Cache");
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the cached login data first. Plain tracking is then torn down in a fixed
                // order of handler, collection, location and stored data, before its service is
                // stopped.
                SharedPreferencesUtil.getInstance().removeH5Cache(true);
                //停止税源地轨迹上报
                SaveLocationUtil.getInstance(context).stopLocationHandler();
                SaveLocationUtil.getInstance(context).stopCollect();
                SaveLocationUtil.getInstance(context).stopLocation();
                SaveLocationUtil.getInstance(context).cleanLocationData();
                Intent intent = new Intent(context, PointLocationService.class);
                intent.setAction("com.cns.freight.myservice");
                context.stopService(intent);
                //停止tc位置上传定时任务
                SaveLocationTCUtil.getInstance(context).checkTrack();
                Intent intentTc = new Intent(context, PointLocationTCService.class);
                intentTc.setAction("com.cns.freight.mytcservice");
                context.stopService(intentTc);
                //停止前台服务
                stopForegroundService();
            }
        });
    }

    /**
     * 停止前台服务
     */
    private void stopForegroundService() {
        try {
            // Mirrors startForegroundService: it acts only when the service is running, and only
            // on API 26 or higher.
            if (PackageUtils.isServiceRunning(context, ForegroundService.class)) {
                Intent stopService = new Intent(context, ForegroundService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.stopService(stopService);
                }
            }
        } catch (Exception e) {
            Log.d("SDK2.0", "停止前台服务失败：" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 更新图片水印状态
     */
    @JavascriptInterface
    public void updateImageWatter(int status) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status integer is stored as given, with no range check here.
                SharedPreferencesUtil.getInstance().updateImageWatter(status);
            }
        });


    }

    /**
     * Runs on the calling thread and returns its text straight to JavaScript. It returns the
     * open-location message when the GPS provider is off, the empty-location message when no
     * coordinates are cached, a fail message plus coordinates when the address is missing, the
     * address plus coordinates otherwise, and "false" when fine location permission is missing.
     */
    @JavascriptInterface
    public String checkNativeGpsStatus() {
        final StringBuilder addres = new StringBuilder();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location but GPS turned off
        // gets the open-location message.
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsProviderEnabled) {
            return context.getString(R.string.text_open_location);
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==PackageManager.PERMISSION_GRANTED
            ||ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                String mapAddress = SharedPreferencesUtil.getInstance().getString("MAP_ADDRESS", "");
                String latitudeText = SharedPreferencesUtil.getInstance().getString("Latitude","");
                String longitudeText = SharedPreferencesUtil.getInstance().getString("Longitude", "");
                if (TextUtils.isEmpty(latitudeText) || TextUtils.isEmpty(longitudeText)) {
                    return context.getString(R.string.text_empty_location);
                } else {
                    // The cached strings must parse as doubles, or Double.parseDouble throws
                    // NumberFormatException into the bridge call.
                    double longitude = Double.parseDouble(longitudeText);
                    double latitude = Double.parseDouble(latitudeText);
                    // new BigDecimal(double) keeps the exact binary value, and setScale(8,
                    // HALF_UP) rounds it to 8 decimals, so 113.123456789 becomes 113.12345679.
                    BigDecimal bdLongitude = new BigDecimal(longitude);
                    BigDecimal bdLatitude = new BigDecimal(latitude);
                    double scaledLongitude = bdLongitude.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
                    double scaledLatitude = bdLatitude.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
                    if (TextUtils.isEmpty(mapAddress)) {
                        return context.getString(R.string.text_location_fail_msg) + "经度：" + scaledLongitude + "；纬度：" + scaledLatitude;
                    } else {
                        // Builds text such as the address, then CRLF, then
                        // "；经度：113.12345679；纬度：23.1".
                        addres.append(mapAddress);
                        addres.append("\r\n");
                        addres.append("；经度：" + scaledLongitude);
                        addres.append("；纬度：" + scaledLatitude);
                        Log.i("TAG", "SharedPreferencesUtil:   " + addres);
                        // The same text is also pushed to the page's getAddressInfo, escaped
                        // through UploadImageUtil.jsString. Any exception from the push is only
                        // logged.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    webView.loadUrl("javascript:getAddressInfo('" + UploadImageUtil.jsString(addres.toString()) + "')");
                                }catch (Exception e){
                                    Log.i("TAG","exception:"+e.toString());
                                    e.printStackTrace();
                                }
                            }
                        });
                        return addres.toString();
                    }
                }
            }
        }else {
            // Called only for its side effect. Its result is ignored and the page receives
            // "false".
            PermissionUtil.getInstance(context).hasLocation();
        }
        return "false";
    }


    /**
     * 扫一扫
     */
    @JavascriptInterface
    public void scanQrCode() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without camera permission the scanner does not open here. onPermissionsGranted
                // opens it later when a grant arrives through EasyPermissions.
                if(PermissionUtil.getInstance(context).hasCamera()){
                    Intent intent = new Intent(context, ScanActivity.class);
                    ActivityCompat.startActivityForResult(context, intent, REQUEST_CODE_SCAN, null);
                }
            }
        });

    }

    /**
     * h5请求手机内部信息接口
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        // Built synchronously and returned as fastjson text. It carries the app name, version name
        // and code, system version, device, model, MAC address and IP from PackageUtils.
        DeviceInfoEntity deviceInfoEntity = new DeviceInfoEntity(PackageUtils.getAppName(context),
                PackageUtils.getVersionName(context), PackageUtils.getVersionCode(context), PackageUtils.getSystemVersion(),
                PackageUtils.getSystemDevice(), PackageUtils.getSystemModel(), PackageUtils.getLocalMacAddressFromIp(), PackageUtils.getIP(context));
        String info = JSON.toJSONString(deviceInfoEntity);
        Log.i("setDeviceInfo", info);
        return info;
    }

    /**
     * 获取版本名称
     */
    @JavascriptInterface
    public String getVersionName() {
        // Returns a fixed literal and does not read the package, unlike getDeviceInfo, which asks
        // PackageUtils.
        return "2.3.2";
    }


    /**
     * 清理缓存
     */
    @JavascriptInterface
    public void clearWebCache() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clearCache(true) also deletes cached files on disk, and reload then fetches the
                // current page again from the network.
                webView.clearCache(true);
                webView.reload();
            }
        });
    }

    /**
     * 调取高德导航页面
     */
    @JavascriptInterface
    public void openTruckNavigations(String naviBeanJson) {
        Log.e("TAG", "openTruckNavigations:" + naviBeanJson);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Parsed on the UI thread. Fastjson gives null for empty input, and in that case,
                // or without location permission, nothing happens.
                AmapNaviBean bean = JSONObject.parseObject(naviBeanJson, AmapNaviBean.class);
                if (bean != null && PermissionUtil.getInstance(context).hasLocation()) {
                    onNavi(bean);
                }
            }
        });
    }

    /**
     * Asks the fused provider for a single high-accuracy fix. The token below never reports
     * cancellation, so the request runs until the provider answers.
     */
    private void getCurrentLocation(AmapNaviBean bean) {
        // 使用 LocationServices API 客户端获取当前位置
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        Task<Location> currentLocationTask = locationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
            @Override
            public boolean isCancellationRequested() {
                return false;
            }

            @NonNull
            @Override
            public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) {
                return null;
            }
        });
        currentLocationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                String language = SharedPreferencesUtil.getInstance().getString("language", "");
                // A null fix ends the flow silently and no map is opened.
                if (location != null) {
                    LatLng startLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Builds a Google Maps directions URL: the fix as origin, the saved language
                    // code, then the destination appended below.
                    String params = "https://www.google.com/maps/dir/?api=1&origin=" + startLatLng.latitude + "," + startLatLng.longitude + "&language=" + language + "&destination=";
                    // If either coordinate is exactly 0.0, the destination falls back to the
                    // address text. For example, latitude 0.0 with longitude 106.7 sends the
                    // address.
                    if (bean.getLatitude() == 0.0 || bean.getLongitude() == 0.0) {
                        params = params + bean.getAddress();
                    } else {
                        LatLng estLatLng = new LatLng(bean.getLatitude(), bean.getLongitude());
                        params = params + estLatLng.latitude + "," + estLatLng.longitude;
                    }
                    startNaviGoogle(params);
                }
            }
        });
    }

    /**
     * 启动google地图导航
     */
    private void startNaviGoogle(String params) {
        Uri destinationUri = Uri.parse(params);
        Intent intent = new Intent(Intent.ACTION_VIEW, destinationUri);
        // Limits the intent to the Google Maps app. If no activity resolves, the same URL is
        // loaded into the web view on the UI thread instead.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(params);
                }
            });
        }
    }

    /**
     * 高德地图导航
     */
    private void onNavi(AmapNaviBean bean) {
        // Privacy display and consent are declared before the AMapLocationClient is constructed,
        // because the AMap SDK refuses to build a client until both are set.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient aMapLocationClient = null;
        try {
            aMapLocationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        //设置高精度定位模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //不获取近期精度最高的一次定位结果
        option.setOnceLocationLatest(false);
        //设置单次定位
        option.setOnceLocation(true);
        //设置返回地址信息
        option.setNeedAddress(true);
        //关闭模拟定位结果
        option.setMockEnable(false);
        //设置网络超时时间为 20 秒
        option.setHttpTimeOut(20000);
        //关闭缓存机制
        option.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        aMapLocationClient.setLocationOption(option);
        // An effectively final copy, so the lambda can destroy the client after its callback.
        AMapLocationClient client = aMapLocationClient;
        //设置定位监听
        aMapLocationClient.setLocationListener(location -> {
            Log.e("GPS", "----------------------setLocationListener");
            // The null branch only shows a toast. The start point comes from the fix's address and
            // coordinates, the end point from the bean, and there are no waypoints.
            if (location == null) {
                Toast.makeText(context, "用户位置获取失败！", Toast.LENGTH_SHORT).show();
            } else {
                Poi start = new Poi(location.getAddress(), new com.amap.api.maps.model.LatLng(location.getLatitude(), location.getLongitude()), "");
                Poi end = new Poi(bean.getAddress(), new com.amap.api.maps.model.LatLng(bean.getLatitude(), bean.getLongitude()), "");
                // Opens AMap's route page in driver mode, from which the user starts navigation.
                AmapNaviParams params = new AmapNaviParams(start, null, end, AmapNaviType.DRIVER, AmapPageType.ROUTE);
                AmapNaviPage.getInstance().showRouteActivity(context, params, null);
            }
            // The client is destroyed after the first callback, whether or not a fix arrived. With
            // setOnceLocation(true), no further callbacks are expected.
            client.onDestroy();
        });
        //启动定位
        aMapLocationClient.startLocation();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Opens the scanner for any granted request code and ignores which permissions were
        // granted.
        Intent intent = new Intent(context, ScanActivity.class);
        ActivityCompat.startActivityForResult(context, intent, REQUEST_CODE_SCAN, null);
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Shows the system-settings dialog only when at least one of the denied permissions was
        // denied permanently. Otherwise a denial is silent.
        if (EasyPermissions.somePermissionPermanentlyDenied(context, perms)) {
            new AppSettingsDialog.Builder(context).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results reach the two callbacks above only if the host activity forwards its own
        // onRequestPermissionsResult to this method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
