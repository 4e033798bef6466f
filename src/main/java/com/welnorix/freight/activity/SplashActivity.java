/*
 * Launch screen that shows an advert at most once per 24 hours before opening MainActivity.
 * onCreate compares the current time with the cur_time preference. If a day has passed, showAdvert
 * fetches the advert and picks either a video or an image banner; any failure or empty response
 * goes straight to openMain. Image ads run a countdown of two seconds per image on the skip
 * button, and video ads end through a delayed handler. Every route to MainActivity goes through
 * openMain, which sets hasGoto, cancels any countdown, starts MainActivity and finishes, so the
 * skip button, the timer and the handler can all call it.
 */
package com.welnorix.freight.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnorix.freight.R;
import com.welnorix.freight.entity.AdvertResponse;
import com.welnorix.freight.listeners.OnMultiImageCallbackListener;
import com.welnorix.freight.listeners.OnVideoCallbackListener;
import com.welnorix.freight.utils.AdvertUtils;
import com.welnorix.freight.utils.SharedPreferencesUtil;
import com.welnorix.freight.utils.TtsUtil;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private Banner mBanner;
    private VideoView mVideoView;
    private TextView mTvSkip;
    private List<String> imgList = new ArrayList<>();
    private CountDownTimer mCountDownTimer;
    /**
     * Set by openMain so the delayed video callback can tell that the screen was already left, for
     * example through skip.
     */
    private boolean hasGoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TtsUtil.getInstance(this);
        long time = SharedPreferencesUtil.getInstance().getLong("cur_time", 0L);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. With the default 0 when nothing is
        // stored, the first launch qualifies.
        boolean hasDay = (System.currentTimeMillis() - time) >= 24 * 60 * 60 * 1000;
        if (hasDay) {
            showAdvert();
        } else {
            openMain();
        }
    }

    private void showAdvert() {
        AdvertUtils.getInstance().getAdvert(SplashActivity.this, response -> {
            if (response == null) {
                openMain();
                return;
            }
            if (response.isSuccess()) {
                // Views are looked up only on this success branch, and showImage, showVideo and
                // the skip button all rely on them being set here.
                mBanner = findViewById(R.id.banner);
                mVideoView = findViewById(R.id.videoView);
                mTvSkip = findViewById(R.id.tv_skip);
                mTvSkip.setOnClickListener(view -> openMain());
                AdvertResponse.Data data = response.getData();
                if (data == null) {
                    openMain();
                    return;
                }
                if ("video".equals(data.getType())) {
                    showVideo(data.getLinkAddress(), data.getFileNo());
                } else {

                    List<AdvertResponse.Data.ImageData> attachQueryList = data.getAttachQueryList();
                    if (attachQueryList != null && attachQueryList.size() > 0) {
                        showImage(data.getAttachQueryList());
                    } else {
                        openMain();
                    }
                }
            } else {
                openMain();
            }
        });
    }

    private void openMain() {
         // The flag and the timer cancel make later triggers harmless: the video handler checks
         // hasGoto, and the image timer can no longer reach onFinish.
         hasGoto = true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        SplashActivity.this.finish();
    }

    private void showImage(List<AdvertResponse.Data.ImageData> attachQueryList) {
        imgList.clear();
        AdvertUtils.getInstance().initImage(SplashActivity.this, attachQueryList, new OnMultiImageCallbackListener() {
            @Override
            public void onCallback(List<String> images) {
                imgList.addAll(images);
                openImage();
            }
        });
    }

    private void openImage() {
        // The timestamp is saved only once an ad is actually displayed, so a failed fetch or an
        // empty ad leaves the next launch free to try again.
        SharedPreferencesUtil.getInstance().saveLong("cur_time", System.currentTimeMillis());
        mVideoView.setVisibility(View.GONE);
        mBanner.setVisibility(View.VISIBLE);
        mTvSkip.setVisibility(View.VISIBLE);
        mBanner.setAdapter(new BannerImageAdapter<String>(imgList) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                // Decodes the local file for the bound position straight into a bitmap on every
                // bind.
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(imgList.get(position)));
            }
        }).start();
        startCountDownTimer();
    }

    private void startCountDownTimer() {
        // Two seconds per image: three images give 6000 ms of countdown.
        long millisInFuture = imgList.size() * 2 * 1000L;

        mCountDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so a tick at 5,998 ms shows 5.
                int second = (int) (millisUntilFinished / 1000);
                mTvSkip.setText("跳过（" + second + "S）");
            }

            @Override
            public void onFinish() {
                mTvSkip.setText("跳过（0S）");
                openMain();
            }
        }.start();
    }

    private void showVideo(String linkAddress, String fileNo) {
        AdvertUtils.getInstance().initVideo(SplashActivity.this, linkAddress, fileNo, new OnVideoCallbackListener() {
            @Override
            public void onCallback(String filePath, int duration) {
                openVideo(filePath, duration);
            }

            @Override
            public void onFailCallback() {
                openMain();
            }
        });
    }

    private void openVideo(String filePath, int duration) {
        SharedPreferencesUtil.getInstance().saveLong("cur_time", System.currentTimeMillis());
        mVideoView.setVisibility(View.VISIBLE);
        mTvSkip.setVisibility(View.VISIBLE);
        mBanner.setVisibility(View.GONE);
        mVideoView.setVideoPath(filePath);
        mVideoView.setOnPreparedListener((MediaPlayer mediaPlayer) -> {
            mediaPlayer.start();
        });
        // Leaves the splash after the duration given by initVideo's callback, unless openMain has
        // already run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasGoto) {
                    return;
                }
                openMain();
            }
        }, duration);
    }
}
