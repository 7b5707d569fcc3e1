/*
 * Downloads a zipped product database for one account, trying the given URLs in order until one
 * succeeds. start spawns a thread that runs downloadUrls through CompletableFuture and waits for
 * it. Each attempt builds a ZipFileDownloadTask and forwards its progress through
 * ThreadMarshaller; a success calls finish, which stores the Last-Modified time in default shared
 * preferences. cancel and isRunning share the volatile downloadTask and cancelRequested fields
 * with the download loop.
 */
package com.welnemex.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import okhttp3.HttpUrl;

class ProductDownloader implements CancelableTask {

    ProductDownloader(List<HttpUrl> urls, long accountId, ProductManager.DownloadListener progressListener, OnErrorListener errorListener) {
        Context ctx = Variable.instance().getConfiguration().getApplicationContext();
        this.contextRef = new WeakReference<>(ctx);
        this.urls = urls;
        this.accountId = accountId;
        this.progressListener = progressListener;
        this.errorListener = errorListener;
    }

    /**
     * Returns a Runnable so it can be handed to ThreadMarshaller; with a null listener it does
     * nothing, otherwise it wraps the cause in a NetworkException with code 9004.
     */
    private static Runnable errorNotifier(final OnErrorListener listener, final Throwable throwable) {
        return () -> {
            if (listener == null) return;
            listener.onError(new NetworkException(9004, "failed downloading products", throwable));
        };
    }

    /**
     * join blocks the spawned thread until every URL attempt has ended.
     */
    private Runnable asyncRunner() {
        return () -> {
            CompletableFuture.runAsync(downloadUrls()).join();
        };
    }

    @Override
    public void cancel() {
        // Before the first task exists, cancel can only set the flag, which downloadUrls checks
        // after building a task and before downloading.
        if (downloadTask == null) {
            cancelRequested = true;
        } else {
            downloadTask.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        // With no task yet this reports running unless a cancel is pending; afterwards it asks the
        // current task, which each URL attempt replaces.
        if (downloadTask == null) {
            return !cancelRequested;
        } else {
            return downloadTask.isRunning();
        }
    }

    /**
     * Each call builds a new single-entry list pairing ".realm" with RealmManager.b(accountId).
     */
    private static List<ZipFileNode> buildNodes(long accountId) {
        List<ZipFileNode> nodes = new ArrayList<>();
        nodes.add(new ZipFileNode(".realm", RealmManager.b(accountId)));
        return nodes;
    }

    private Runnable downloadUrls() {
        return () -> {
            // Try each URL in turn; failure is reported only once the last one has failed.
            for (HttpUrl url : this.urls) {
                try {
                    // The null check on the listener runs inside the dispatched Runnable, not on
                    // the download thread.
                    this.downloadTask = new ZipFileDownloadTask(this.contextRef.get(), RequestFactory.createRequest(url, this.accountId), buildNodes(accountId), (progress) -> {
                        ThreadMarshaller.dispatch(() -> {
                            if (progressListener != null) {
                                progressListener.onProgress(progress);
                            }
                        });
                    });
                    // A cancel that came before this task existed ends the run here, unreported.
                    if (cancelRequested) return;
                    Date lastDate = this.downloadTask.download();
                    finish(false, lastDate);
                    return;
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "network request failed", e);
                    // A failed attempt moves on to the next URL; the last one reports the error.
                    if (url == this.urls.get(this.urls.size() - 1)) {
                        ThreadMarshaller.dispatch(errorNotifier(errorListener, e));
                        finish(true, null);
                    }
                }
            }
        };
    }

    /**
     * Returns at once; the outcome arrives only through the listeners.
     */
    CancelableTask start() {
        Thread t = new Thread(asyncRunner(), "Download Manager");
        t.start();
        return this;
    }


    /**
     * RealmManager.a runs first on success and failure alike; the timestamp is saved only on
     * success with a date, for example under key "42last_product_download" for account 42.
     */
    private void finish(boolean failed, Date lastModified) {
        RealmManager.a(accountId, true);

        if (!failed) {
            if (lastModified != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
                prefs.edit().putLong(accountId + "last_product_download", lastModified.getTime())
                        .apply();
            } else {
                Log.w(TAG, "download response had no Last-Modified header; next sync check will re-download");
            }
        }

        // onComplete receives true on success and is called on the thread running downloadUrls,
        // not through ThreadMarshaller.
        if (progressListener != null) {
            System.gc();
            progressListener.onComplete(!failed);
        }
    }

    private static final String TAG = "Variable-SDK";

    private final WeakReference<Context> contextRef;
    private final List<HttpUrl> urls;
    private final long accountId;
    private final ProductManager.DownloadListener progressListener;
    private final OnErrorListener errorListener;
    /**
     * Both fields are volatile because cancel and isRunning read or write them from other threads
     * while the download loop runs.
     */
    private volatile ZipFileDownloadTask downloadTask;
    private volatile boolean cancelRequested = false;
}
