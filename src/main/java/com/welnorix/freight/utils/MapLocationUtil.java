/*
 * Gets the device's last known position from the fused location provider, turns it into an address
 * through the Google geocoding web service, and stores the address and coordinates in shared
 * preferences. getCurrentLocation starts the chain, and the class registers itself as the
 * completion listener, so onComplete receives the location task. getGeoCode then sends an
 * asynchronous HTTP request, and its callback parses the JSON with DirectionsJSONParser before
 * writing four preference keys. Callers get nothing back: results exist only in the stored
 * preferences once the callback has run, and every failure is only logged.
 */
package com.welnorix.freight.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.welnorix.freight.http.Http;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MapLocationUtil implements OnCompleteListener<Location> {

    private static MapLocationUtil mInstance;
    private final FusedLocationProviderClient mLocationProviderClient;
    private final Context mContext;

    private MapLocationUtil(Context context) {
        // The application context is stored so that this process-wide instance does not keep the
        // caller's activity alive.
        mContext = context.getApplicationContext();
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    /**
     * Only the application context of the first call's context is kept. Contexts passed later are ignored.
     */
    public static MapLocationUtil getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MapLocationUtil.class) {
                if (mInstance == null) {
                    mInstance = new MapLocationUtil(context);
                }
            }
        }
        return mInstance;
    }

    public void getCurrentLocation() {
        // getLastLocation can complete with a null location when no recent fix exists, and
        // onComplete then does nothing.
        mLocationProviderClient.getLastLocation().addOnCompleteListener(this);
    }

    @Override
    public void onComplete(Task<Location> task) {
        try {
            // getResult throws if the task failed, and the catch below absorbs that, so a failed
            // lookup only prints a stack trace.
            Location location = task.getResult();
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                getGeoCode(lat, lng);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getGeoCode(final double lat, final double lng) {
        // The coordinates are joined with Double's string form, so latitude 31.2 and longitude
        // 121.5 give "latlng=31.2,121.5".
        final String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+ lat+","+ lng +"&key=YOUR_GOOGLE_MAPS_API_KEY";
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json;charset:utf-8")
                .url(url)
                .get()
                .build();
        // enqueue returns at once, and the callback below runs later on an OkHttp worker thread
        // rather than the main thread.
        Http.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG","onFailure:"+e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // the response's string form carries the request URL with the API key
                Log.e("TAG","onResponse:"+response.code());
                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // this once.
                    JSONObject json = new JSONObject(response.body().string());
                    String address = new DirectionsJSONParser().parserGeoCode(json);
                    StringBuffer info = new StringBuffer();
                    info.append(address);
                    SharedPreferencesUtil.getInstance().saveString("MAP_ADDRESS", info.toString());
                    info.append("@");
                    info.append(lat);
                    info.append("@");
                    info.append(lng);
                    SharedPreferencesUtil.getInstance().saveString("AMAP_CURRENT_INFO", info.toString());
                    SharedPreferencesUtil.getInstance().saveString("Latitude", "" + lat);
                    SharedPreferencesUtil.getInstance().saveString("Longitude", "" + lng);
                    Log.e("onResponse", info.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
