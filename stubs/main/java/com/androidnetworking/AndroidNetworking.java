package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.ANRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

/**
 * Stand-in for Fast Android Networking (stubs/: no version of it is served): file downloads made
 * with OkHttp, tagged so that cancel(tag) stops them, their listeners called on the main thread.
 */
public class AndroidNetworking {

    static OkHttpClient client;
    static final Map<Object, List<ANRequest>> RUNNING = new ConcurrentHashMap<>();

    public static void initialize(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Stops every request with this tag; each delivers onError with "requestCancelledError". */
    public static void cancel(Object tag) {
        List<ANRequest> requests = RUNNING.remove(tag);
        if (requests != null) {
            for (ANRequest request : requests) {
                request.cancel();
            }
        }
    }

    /** For ANRequest: the shared client, the main thread and the register of running requests. */
    public static OkHttpClient client() {
        if (client == null) {
            throw new IllegalStateException("AndroidNetworking.initialize(context) was not called");
        }
        return client;
    }

    public static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void started(Object tag, ANRequest request) {
        if (tag != null) {
            RUNNING.computeIfAbsent(tag, t -> new CopyOnWriteArrayList<>()).add(request);
        }
    }

    public static void finished(Object tag, ANRequest request) {
        List<ANRequest> requests = tag == null ? null : RUNNING.get(tag);
        if (requests != null) {
            requests.remove(request);
        }
    }
}
