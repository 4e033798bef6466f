/*
 * Fetches advert metadata from a remote endpoint and keeps the advert media in the app's external
 * cache directory, reporting local file paths through listeners. Videos are saved as
 * video-<fileNo>.mp4, and the last requested number is kept under video_file_no. Images are saved
 * as image<index>.jpg by list position. initVideo and initImage return cached files when present
 * and otherwise fall back to DownloadTask downloads. getAdvert hands the parsed response to a
 * caller, and getNewestAdvert prefetches the newest media with no listener. Both network methods
 * cast their context to Activity to post work to the UI thread.
 */
package com.welnorix.freight.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welnorix.freight.entity.AdvertResponse;
import com.welnorix.freight.http.Http;
import com.welnorix.freight.listeners.OnCallbackListener;
import com.welnorix.freight.listeners.OnImageCallbackListener;
import com.welnorix.freight.listeners.OnMultiImageCallbackListener;
import com.welnorix.freight.listeners.OnVideoCallbackListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AdvertUtils {


    /**
     * Holder-class singleton: the instance is created lazily and thread-safely when getInstance
     * first touches SingletonHolder.
     */
    private static class SingletonHolder {
        static final AdvertUtils INSTANCE = new AdvertUtils();
    }

    public static AdvertUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initVideo(Context context, String linkUrl, String fileNo, OnVideoCallbackListener listener) {
        // The file number is recorded before the cache check or any download, whatever the
        // outcome. getNewestAdvert compares against this value.
        SharedPreferencesUtil.getInstance().saveString("video_file_no", fileNo);
        String path = FileUtil.getExternalCachePath(context).concat("/")
                .concat("video").concat("-" + fileNo).concat(".mp4");
        File file = new File(path);
        // Any existing file with this name counts as cached. Its duration comes from getDuration,
        // which may be 0.
        if (file.exists()) {
            listener.onCallback(path, getDuration(path));
        } else {
            downLoadVideo(context, linkUrl, path, listener);
        }
    }

    public void downLoadVideo(Context context, String linkUrl, String path, OnVideoCallbackListener listener) {
        DownloadTask task = new DownloadTask(context, path);
        task.execute(linkUrl);
        // After the task reports completion, success is judged only by whether the target file
        // exists. A null listener is allowed; getNewestAdvert passes one.
        task.setCallbackListener(new OnCallbackListener() {
            @Override
            public void onCallback() {
                if (listener != null) {
                    File f = new File(path);
                    if (f.exists()) {
                        listener.onCallback(path, getDuration(path));
                    } else {
                        listener.onFailCallback();
                    }
                }
            }
        });
    }

    /**
     * Starts one download per entry at the same time. Paths enter imgList in completion order, not
     * list order, and every completion adds its path, even if that file is missing. The listener
     * fires once, when the count reaches list.size(). With an empty list it never fires.
     */
    public void downLoadMultiImage(Context context, List<AdvertResponse.Data.ImageData> list, OnMultiImageCallbackListener listener) {
        List<String> imgList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String linkUrl = list.get(i).getLinkAddress();
            String path = FileUtil.getExternalCachePath(context).concat("/")
                    .concat("image").concat(i + "").concat(".jpg");
            DownloadTask task = new DownloadTask(context, path);
            task.execute(linkUrl);
            task.setCallbackListener(new OnCallbackListener() {
                @Override
                public void onCallback() {
                    if (listener != null) {
                        // imgList is shared by all the callbacks in this call and counts completed
                        // tasks.
                        imgList.add(path);
                        if (imgList.size() == list.size()) {
                            listener.onCallback(imgList);
                        }
                    }
                }
            });
        }
    }

    /**
     * Single-file variant of the video download without the duration lookup. A missing file after
     * completion leads to onFailCallback.
     */
    public void downLoadImage(Context context, String linkUrl, String path, OnImageCallbackListener listener) {
        DownloadTask task = new DownloadTask(context, path);
        task.execute(linkUrl);
        task.setCallbackListener(new OnCallbackListener() {
            @Override
            public void onCallback() {
                if (listener != null) {
                    File f = new File(path);
                    if (f.exists()) {
                        listener.onCallback(path);
                    } else {
                        listener.onFailCallback();
                    }
                }
            }
        });
    }

    /**
     * Checks image0.jpg, image1.jpg and so on in order, and calls back once if every file exists.
     * On the first missing file, the partial list is dropped and the whole list is downloaded
     * again. For example, if image0 exists and image1 is missing, both are fetched. With an empty
     * list the listener is never called.
     */
    public void initImage(Context context, List<AdvertResponse.Data.ImageData> list, OnMultiImageCallbackListener listener) {
        List<String> imgList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String path = FileUtil.getExternalCachePath(context).concat("/")
                    .concat("image").concat(i + "").concat(".jpg");
            File file = new File(path);
            if (file.exists()) {
                imgList.add(path);
                if (imgList.size() == list.size()) {
                    listener.onCallback(imgList);
                }
            } else {
                downLoadMultiImage(context, list, listener);
                return;
            }
        }
    }

    /**
     * Reads the duration metadata as a string of milliseconds and parses it. Any exception gives
     * 0, including an unreadable file or a null value that makes parseInt throw. The retriever is
     * released in the finally block on both paths.
     */
    public int getDuration(String path) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void getAdvert(Context context, CallbackListener listener) {
        // Sends a POST with an empty JSON body; the request carries no parameters.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .url("https://advert.example/api-platform/openapi/api/advertising/getAdvertising")
                .post(body)
                .build();
        // enqueue runs the call asynchronously, and both callbacks run on an OkHttp background
        // thread.
        Http.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "fail:" + e.getMessage());
                if (listener != null) {
                    // On network failure the listener receives null on that background thread, not
                    // on the UI thread.
                    listener.callback(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The response body can be read only once, so it is read into a string before
                    // parsing.
                    String responseResult = response.body().string();
                    AdvertResponse advertResponse = new Gson().fromJson(responseResult, AdvertResponse.class);
                    if (listener != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.callback(advertResponse);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.callback(null);
                    }
                }
            }
        });
    }


    /**
     * Prefetch only: it parses with fastjson and then, on the UI thread, downloads a new video or
     * all images so that a later initVideo or initImage finds them cached. Nothing is reported
     * back.
     */
    public void getNewestAdvert(Context context) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .url("https://advert.example/api-platform/openapi/api/advertising/getAdvertising")
                .post(body)
                .build();
        Http.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read outside the try block, so an IOException here propagates out of onResponse
                // and nothing is downloaded.
                String responseResult = response.body().string();
                try {
                    AdvertResponse advertResponse = JSONObject.parseObject(responseResult, AdvertResponse.class);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (advertResponse == null) return;
                            AdvertResponse.Data data = advertResponse.getData();
                            if (data == null) return;
                            String type = data.getType();//图片、视频
                            if ("video".equals(type)) {
                                String saveNo = SharedPreferencesUtil.getInstance().getString("video_file_no", "");
                                String fileNo = data.getFileNo();
                                String path = FileUtil.getExternalCachePath(context).concat("/")
                                        .concat("video").concat("-" + fileNo).concat(".mp4");
                                // Downloads only when the number differs from the one initVideo
                                // saved, e.g. saved "12" and received "13" fetches video-13.mp4.
                                // downLoadVideo does not update video_file_no, so repeated calls
                                // download again until initVideo records the new number.
                                if (!saveNo.equals(fileNo)) {
                                    downLoadVideo(context, data.getLinkAddress(), path, null);
                                }
                            } else if ("image".equals(type)) {
                                List<AdvertResponse.Data.ImageData> attachQueryList = data.getAttachQueryList();
                                if (attachQueryList == null || attachQueryList.size() <= 0) return;
                                // Downloads every image again with no listener, overwriting
                                // image0.jpg onward by position.
                                getInstance().downLoadMultiImage(context, attachQueryList, null);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Receives the parsed response, or null when the request or the parsing fails.
     */
    public interface CallbackListener {
        void callback(AdvertResponse advertResponse);
    }
}
