// Stand-in for the image loader the app was built with (a singleton that loads a URL into an
// ImageView), under the name the app's code uses. Only the calls the app makes: it fetches over
// HttpURLConnection, decodes with BitmapFactory off the main thread and sets the bitmap on the main
// thread.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class bhs {
    private static String logTag = "bhs";
    private static bhs instance;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    // The newest load for each view; touched on the main thread only.
    private Map<ImageView, Object> pendingLoads = new WeakHashMap<ImageView, Object>();

    // the one instance
    public static synchronized bhs b() {
        if (instance == null) {
            instance = new bhs();
        }
        return instance;
    }

    // Cancels the load still pending for this view.
    public void a(ImageView view) {
        pendingLoads.remove(view);
    }

    // Loads url into view; a later load or a cancel for the same view drops this one.
    public void a(final String url, final ImageView view) {
        final Object load = new Object();
        pendingLoads.put(view, load);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(logTag, "image load failed: " + url);
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingLoads.get(view) != load) {
                            return;
                        }
                        pendingLoads.remove(view);
                        if (result != null) {
                            view.setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }
}
