/*
 * Screen that reads a QR or barcode either from the live camera or from a picture chosen in the
 * gallery, and returns the decoded text the same way for both sources. onCreate wires the back and
 * album buttons and starts DefaultCameraScan on previewView. Camera hits arrive in
 * onScanResultCallback, and gallery picks arrive in onActivityResult, where the image is decoded
 * on a worker thread. Both paths set result code 3 on an Intent whose action and extra are both
 * named scanResult, send that Intent as a local broadcast, and finish. Permission results go
 * through PermissionUtil and then doNext, which may send the user to the app's settings page.
 */
package com.welnorix.freight.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnorix.freight.R;
import com.welnorix.freight.utils.BitMapUtil;
import com.welnorix.freight.utils.PermissionUtil;
import com.google.zxing.Result;
import com.king.zxing.CameraScan;
import com.king.zxing.DefaultCameraScan;
import com.king.zxing.ViewfinderView;
import com.king.zxing.util.CodeUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class ScanActivity extends AppCompatActivity implements CameraScan.OnScanResultCallback {


    /**
     * Request code that ties the gallery chooser started in chooseAlbumPic to the branch in
     * onActivityResult; any other request code is ignored there.
     */
    private static final int REQUEST_CODE_ALBUM = 0x0001;

    private PreviewView previewView;
    ImageView mIvBack;
    private ViewfinderView viewfinderView;
    private CameraScan mCameraScan;
    private Toast mToast;
    TextView mTvAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        mIvBack = findViewById(R.id.iv_back);
        mTvAlbum = findViewById(R.id.tv_album);
        previewView = findViewById(R.id.previewView);
        viewfinderView = findViewById(R.id.viewfinderView);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when hasStorage reports true; when it reports false, this
                // handler does nothing more.
                if (PermissionUtil.getInstance(ScanActivity.this).hasStorage()) {
                    chooseAlbumPic(ScanActivity.this);
                }
            }
        });
        initScan();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner created by initScan before the activity is torn down; mCameraScan
        // is set in onCreate.
        mCameraScan.release();
        super.onDestroy();
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the toast already shown
     * instead of stacking a second one.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToast.setText(msg);
        mToast.show();
    }

    private void initScan() {
        mCameraScan = new DefaultCameraScan(this, previewView);
        // Registers this activity for decoded results, turns on vibration for a hit and starts the
        // camera feeding previewView; the chain works because each setter returns the CameraScan.
        mCameraScan.setOnScanResultCallback(this)
                .setVibrate(true)
                .startCamera();
    }

    private void chooseAlbumPic(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.text_album)), REQUEST_CODE_ALBUM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil sees the result first, and then doNext decides whether a settings prompt
        // is needed.
        PermissionUtil.getInstance(ScanActivity.this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode);
    }

    private void doNext(int requestCode) {
        if (requestCode == 1636) {
            // After a request returns, this pair of results (no rationale needed, yet the
            // permission is still missing) is what Android reports once the user has refused with
            // "don't ask again". The app's settings page is then the only place to grant it.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    &&!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                new AlertDialog.Builder(this).setMessage("您已禁止了存储权限，需要到设置里面打开权限").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI points the details screen at this app.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create().show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked here. A null data Intent, as when nothing is picked, shows a
        // toast instead.
        if (requestCode == REQUEST_CODE_ALBUM) {
            if (data != null) {
                // Resolving the file path and decoding the image happen on a worker thread. The
                // result is then posted back to the UI thread for setResult, the broadcast and
                // finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = data.getData();
                        String path = BitMapUtil.getPicturePathFromUri(ScanActivity.this, uri);
                        final String result = CodeUtils.parseCode(path);
                        Log.i("ScanResult", "result:" + result);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("scanResult");
                                intent.putExtra("scanResult", result);
                                // The decoded text is sent twice: as result code 3 to the caller
                                // and as a local broadcast. Unlike the camera path, it is sent
                                // without an emptiness check.
                                setResult(3, intent);
                                LocalBroadcastManager.getInstance(ScanActivity.this).sendBroadcast(intent);
                                finish();
                            }
                        });
                    }
                }).start();

            } else {
                Toast.makeText(this, R.string.text_not_data, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public boolean onScanResultCallback(Result result) {
        // Only a non-empty decode ends the scan; an empty text returns without closing the
        // activity.
        if (!TextUtils.isEmpty(result.getText())) {
            Intent intent = new Intent("scanResult");
            intent.putExtra("scanResult", result.getText());
            setResult(3, intent);
            LocalBroadcastManager.getInstance(ScanActivity.this).sendBroadcast(intent);
            finish();
        }
        return false;
    }
}
