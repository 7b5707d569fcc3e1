/*
 * Runs one blocking download. It executes the Retrofit call, streams the body through Counting
 * into a ZipInputStream, and writes each file entry where ZipFileNode.resolve says. Progress flows
 * from Counting's byte count through report, which drops repeats, to the listener: 0 comes first,
 * and 100 comes only after the last entry. A Retrofit Call runs only once and lastPercent is per
 * instance, so each instance serves one download.
 */
package com.welnemex.util.zip;

import android.content.Context;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads a zip synchronously on the calling thread and unpacks its entries where the node says,
 * reporting progress 0..100 by bytes received.
 */
public class ZipFileDownloadTask {
    private final Call<ResponseBody> call;
    private final ZipFileNode node;
    private final ProgressListener listener;
    private final long timeoutSeconds;

    /** context is the caller's app context; the node names where the entries go. */
    public ZipFileDownloadTask(Context context, Call<ResponseBody> call, ZipFileNode node,
                               ProgressListener listener, long timeoutSeconds) {
        this.call = call;
        this.node = node;
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void download() throws IOException {
        // The whole call, including reading the body, must finish within the timeout.
        call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS);
        Response<ResponseBody> response = call.execute();
        // A failed status or an empty body ends the download before anything is written; the error
        // body is closed so its connection is released.
        if (!response.isSuccessful() || response.body() == null) {
            if (response.errorBody() != null) response.errorBody().close();
            throw new IOException("Download failed: HTTP " + response.code());
        }
        try (ResponseBody body = response.body();
             ZipInputStream zip = new ZipInputStream(new Counting(body.byteStream(), body.contentLength()))) {
            report(0);
            int files = 0;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent directories are created
                // below, so zips without directory entries still unpack.
                if (entry.isDirectory()) continue;
                File file = node.resolve(entry.getName());
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one file.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                files++;
            }
            // A zip holding only directories, or nothing, counts as a failure, and 100 is never
            // reported for it.
            if (files == 0) throw new IOException("Download contained no files");
            report(100);
            Log.d("Variable-SDK", "unpacked " + files + " files from the download");
        }
    }

    /**
     * Starts at -1 so the first report(0) always reaches the listener.
     */
    private int lastPercent = -1;

    private void report(int percent) {
        if (listener != null && percent != lastPercent) {
            lastPercent = percent;
            listener.onProgress(percent);
        }
    }

    /** Counts the bytes read so progress follows the transfer, when the length is known. */
    private final class Counting extends FilterInputStream {
        private final long length;
        private long count;

        Counting(InputStream in, long length) {
            super(in);
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) advance(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) advance(n);
            return n;
        }

        private void advance(long n) {
            // Counts the compressed bytes taken from the network. With an unknown length (-1)
            // nothing is reported between 0 and 100; with a length of 1000, reaching 345 bytes
            // reports 34.
            count += n;
            // 100 is reported only once everything is unpacked.
            if (length > 0) report((int) Math.min(99, count * 100 / length));
        }
    }
}
