// Stand-in for PRDownloader (com.mindorks.android:prdownloader), which no registry here serves.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;
import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.Progress;
import com.downloader.httpclient.HttpClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: written to "<fileName>.temp" in dirPath, resumed from that file's length with a
 * Range request, renamed to fileName when complete. Callbacks arrive on the main thread.
 */
public final class DownloadRequest {
    private static final int MAX_REDIRECTS = 10;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, DownloadRequest> RUNNING = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String dirPath;
    private final String fileName;
    private final HttpClient httpClient;
    private final int connectTimeout;
    private final int readTimeout;
    private String url;
    private long downloadedBytes;
    private OnProgressListener progressListener;
    private volatile boolean cancelled;

    public DownloadRequest(String url, String dirPath, String fileName, HttpClient httpClient,
                           int connectTimeout, int readTimeout) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.httpClient = httpClient;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String getUrl() { return url; }

    public String getUserAgent() { return "PRDownloader"; }

    public Map<String, List<String>> getHeaders() { return null; }

    public long getDownloadedBytes() { return downloadedBytes; }

    public int getConnectTimeout() { return connectTimeout; }

    public int getReadTimeout() { return readTimeout; }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        // Ids here count up with each start, whereas PRDownloader derives the id from url, dirPath
        // and fileName.
        int id = NEXT_ID.getAndIncrement();
        RUNNING.put(id, this);
        EXECUTOR.execute(() -> {
            Error error = run();
            RUNNING.remove(id);
            if (cancelled) return;
            mainHandler.post(() -> {
                if (cancelled) return;
                if (error == null) listener.onDownloadComplete();
                else listener.onError(error);
            });
        });
        return id;
    }

    /**
     * Only the flag is set and the .temp file stays, unlike PRDownloader's cancel, which deletes
     * it.
     */
    public static void cancel(int id) {
        DownloadRequest request = RUNNING.remove(id);
        if (request != null) request.cancelled = true;
    }

    private Error run() {
        File temp = new File(dirPath, fileName + ".temp");
        HttpClient client = httpClient.clone();
        try {
            new File(dirPath).mkdirs();
            downloadedBytes = temp.exists() ? temp.length() : 0;
            client.connect(this);
            int code = client.getResponseCode();
            for (int i = 0; i < MAX_REDIRECTS && code >= 300 && code < 400; i++) {
                String location = client.getResponseHeader("Location");
                if (location == null) break;
                url = new URL(new URL(url), location).toString();
                client.close();
                client = client.clone();
                client.connect(this);
                code = client.getResponseCode();
            }
            if (code >= 300) {
                return new Error(code, readError(client), null);
            }
            // A 200 to a Range request carries the whole file: start over.
            boolean append = code == 206 && downloadedBytes > 0;
            if (!append) downloadedBytes = 0;
            long length = client.getContentLength();
            long total = length < 0 ? -1 : length + downloadedBytes;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = client.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) return null;
                    out.write(buffer, 0, read);
                    downloadedBytes += read;
                    postProgress(downloadedBytes, total);
                }
            }
            postProgress(downloadedBytes, total);
            File target = new File(dirPath, fileName);
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                return new Error(0, null, new IOException("Cannot rename " + temp + " to " + target));
            }
            return null;
        } catch (Exception e) {
            return new Error(0, null, e);
        } finally {
            client.close();
        }
    }

    private void postProgress(long current, long total) {
        OnProgressListener listener = progressListener;
        if (listener == null) return;
        Progress progress = new Progress(current, total);
        mainHandler.post(() -> {
            if (!cancelled) listener.onProgress(progress);
        });
    }

    private static String readError(HttpClient client) throws IOException {
        InputStream err = client.getErrorStream();
        if (err == null) return null;
        try (InputStream in = err) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }
}
