package com.androidnetworking.common;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Part of the Fast Android Networking stand-in (stubs/): a download of a URL into dirPath/fileName.
 */
public class ANRequest {

    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private DownloadProgressListener progressListener;
    private volatile Call call;
    private volatile boolean cancelled;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        tag = builder.tag;
    }

    /**
     * Only a tag can be set on this builder, unlike the library's DownloadBuilder, which also
     * takes headers, query parameters and a priority.
     */
    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    public void startDownload(DownloadListener listener) {
        AndroidNetworking.started(tag, this);
        call = AndroidNetworking.client().newCall(new Request.Builder().url(url).build());
        if (cancelled) {
            call.cancel();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, new ANError(0, cancelled ? REQUEST_CANCELLED_ERROR : CONNECTION_ERROR, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response body = response) {
                    if (!body.isSuccessful()) {
                        fail(listener, new ANError(body.code(), RESPONSE_FROM_SERVER_ERROR, null));
                        return;
                    }
                    long total = body.body().contentLength();
                    new File(dirPath).mkdirs();
                    try (InputStream in = body.body().byteStream(); OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (progressListener != null) {
                                long bytes = done;
                                AndroidNetworking.onMainThread(() -> progressListener.onProgress(bytes, total));
                            }
                        }
                    }
                    AndroidNetworking.finished(tag, ANRequest.this);
                    AndroidNetworking.onMainThread(listener::onDownloadComplete);
                } catch (IOException e) {
                    fail(listener, new ANError(0, cancelled ? REQUEST_CANCELLED_ERROR : CONNECTION_ERROR, e));
                }
            }
        });
    }

    private void fail(DownloadListener listener, ANError error) {
        AndroidNetworking.finished(tag, this);
        AndroidNetworking.onMainThread(() -> listener.onError(error));
    }
}
