package com.melvevex.apphelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Blocking download of a URL into a file or a stream; run it off the UI thread.
 * Progress: onCallback(Long totalBytes, 0) once (-1 when unknown), then onCallback(Long receivedBytes, 1).
 */
public class DownloadFile {
    /**
     * Volatile so that cancel() from another thread is seen by the read loop.
     */
    private volatile boolean cancelled = false;
    private Callback progress;

    /**
     * This form has no progress callback, and nothing outside can cancel it.
     */
    public static boolean downloadToFile(String url, File out) {
        return new DownloadFile().download(url, out);
    }

    public boolean downloadWithProgressCallback(String url, File out, Callback callback) {
        progress = callback;
        return download(url, out);
    }

    public void setOnProgressCallback(Callback callback) {
        progress = callback;
    }

    /** Stops a running download; it then returns false. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean download(String url, File out) {
        return download(url, out, null);
    }

    /**
     * Downloads url into out, through a temp file renamed on success, or, when out is null, into
     * os (closed afterwards). Returns false on error or cancel, leaving no partial file.
     */
    public boolean download(String url, File out, OutputStream os) {
        File tmp = null;
        InputStream in = null;
        URLConnection conn = null;
        try {
            URL u = new URL(url);
            // HttpURLConnection does not follow redirects that switch between http and https.
            for (int i = 0; ; i++) {
                conn = u.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Non-HTTP connections such as file: have no status code to check.
                if (!(conn instanceof HttpURLConnection)) break;
                int code = ((HttpURLConnection) conn).getResponseCode();
                // Follows at most 5 redirects, resolving a relative Location against the current
                // URL; after that, a 3xx response is saved as the body.
                if (code >= 300 && code < 400 && i < 5 && conn.getHeaderField("Location") != null) {
                    u = new URL(u, conn.getHeaderField("Location"));
                    ((HttpURLConnection) conn).disconnect();
                    continue;
                }
                if (code >= 400) return false;
                break;
            }
            if (out != null) {
                File dir = out.getAbsoluteFile().getParentFile();
                if (dir != null) dir.mkdirs();
                // The thread id in the name stops two threads writing the same out from sharing
                // one part file.
                tmp = new File(dir, out.getName() + "." + Thread.currentThread().getId() + ".part");
                os = new FileOutputStream(tmp);
            }
            // getContentLength gives -1 when the server sends no length.
            if (progress != null) progress.onCallback((long) conn.getContentLength(), 0);
            in = conn.getInputStream();
            byte[] buf = new byte[16384];
            long received = 0, lastReport = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelled) return false;
                os.write(buf, 0, n);
                received += n;
                // Progress is reported at most every 100 ms; the final total is reported after the
                // loop.
                if (progress != null && System.currentTimeMillis() - lastReport > 100) {
                    lastReport = System.currentTimeMillis();
                    progress.onCallback(received, 1);
                }
            }
            os.close();
            if (progress != null) progress.onCallback(received, 1);
            if (tmp != null) {
                // The old file is removed first, so the rename does not depend on overwriting it.
                out.delete();
                if (!tmp.renameTo(out)) return false;
                // Cleared so the finally block keeps the renamed file.
                tmp = null;
            }
            // A cancel after the last read still returns false, though the file is already in
            // place.
            return !cancelled;
        } catch (Exception e) {
            MyLog.log(e);
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            // Removes the part file after any error, failed rename or cancel.
            if (tmp != null) tmp.delete();
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        }
    }
}
