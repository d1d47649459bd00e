// Stand-in for the download task of the file-download library the app was built with (its calls
// match OkDownload's DownloadTask), under the name the app's code uses. Only the calls the app
// makes: it downloads over HttpURLConnection on its own thread and reports to a bfb on the main
// thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class bfd {
    private static String logTag = "bfd";
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private String url;
    private File dir;
    private String fileName;
    private int minIntervalMillis;
    private boolean passIfAlreadyCompleted;
    private volatile boolean canceled;

    public static class a {
        private bfd task = new bfd();

        public a(String url, File dir) {
            task.url = url;
            task.dir = dir;
        }

        // file name in dir
        public a a(String fileName) {
            task.fileName = fileName;
            return this;
        }

        // least milliseconds between two progress calls
        public a a(int minIntervalMillis) {
            task.minIntervalMillis = minIntervalMillis;
            return this;
        }

        // whether a file already as long as the download counts as done
        public a a(boolean passIfAlreadyCompleted) {
            task.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        // build
        public bfd a() {
            return task;
        }
    }

    // Starts every task on its own thread.
    public static void a(bfd[] tasks, final bfb listener) {
        for (final bfd task : tasks) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.download(listener);
                }
            }).start();
        }
    }

    // cancel: the download stops at its next chunk and ends as CANCELED
    public void v() {
        canceled = true;
    }

    private void download(final bfb listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(bfd.this);
            }
        });
        bfp cause = bfp.COMPLETED;
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File file = new File(dir, fileName);
            if (!passIfAlreadyCompleted || file.length() != connection.getContentLengthLong()) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long unreported = 0;
                    long lastReport = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (canceled) {
                            throw new InterruptedIOException("download canceled: " + url);
                        }
                        out.write(buffer, 0, count);
                        unreported += count;
                        // Real time, since the bytes of the skipped calls are summed into the next.
                        long now = System.nanoTime() / 1000000;
                        if (now - lastReport >= minIntervalMillis) {
                            progress(listener, unreported);
                            unreported = 0;
                            lastReport = now;
                        }
                    }
                    if (unreported > 0) {
                        progress(listener, unreported);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(logTag, "download failed: " + e.getMessage());
            e.printStackTrace();
            cause = canceled ? bfp.CANCELED : bfp.ERROR;
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final bfp endCause = cause;
        final Exception endError = error;
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(bfd.this, endCause, endError);
            }
        });
    }

    private void progress(final bfb listener, final long bytes) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.b(bfd.this, 0, bytes);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
