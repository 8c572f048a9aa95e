// Replacement for the com.cwy.retrofitdownloadlib library, which no registry serves here: a file
// download over OkHttp on a background thread, reporting to the main thread.
package com.cwy.retrofitdownloadlib.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadHelper {
    private static final DownloadHelper INSTANCE = new DownloadHelper();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    /**
     * GETs url into dir/fileName (dir is created, an old file replaced). Progress is posted each
     * time the percentage changes; a status outside 2xx or any I/O error deletes the partial file
     * and ends in onDownLoadFail.
     */
    public void downloadFile(String url, String dir, String fileName, FileDownloadCallback<File> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            File file = new File(dir, fileName);
            try (Response response = HttpMethods.getInstance().client().newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
                }
                File folder = file.getParentFile();
                if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                long length = body.contentLength();
                int total = length < 0 ? -1 : (int) Math.min(length, Integer.MAX_VALUE);
                int percent = -1;
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int now = length > 0 ? (int) (done * 100 / length) : 0;
                        if (now != percent) {
                            percent = now;
                            main.post(() -> callback.onProgress(now, total));
                        }
                    }
                }
                if (percent != 100) main.post(() -> callback.onProgress(100, total));
                main.post(() -> callback.onDownLoadSuccess(file));
            } catch (Exception e) {
                file.delete();
                main.post(() -> callback.onDownLoadFail(e));
            }
        });
    }
}
