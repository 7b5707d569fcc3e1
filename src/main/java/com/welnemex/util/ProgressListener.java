/*
 * A single-method callback that ZipFileDownloadTask calls as a download advances.
 */
package com.welnemex.util;

/** Progress of a long task such as a calibration download, in percent (0..100). */
public interface ProgressListener {
    void onProgress(int percent);
}
