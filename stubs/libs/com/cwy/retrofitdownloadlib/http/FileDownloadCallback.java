// Replacement for the com.cwy.retrofitdownloadlib library, which no registry serves here: the
// callbacks of a download, all called on the main thread.
package com.cwy.retrofitdownloadlib.http;

public abstract class FileDownloadCallback<T> {
    public abstract void onDownLoadSuccess(T t);

    public abstract void onDownLoadFail(Throwable e);

    /** progress is a percentage, 0 to 100; total is the size in bytes, -1 when the server gives none. */
    public abstract void onProgress(int progress, int total);
}
