package eu.telnovel.sunrisealarm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.dratara.base.player.PlayerService;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the outside world do for the app under Robolectric: the bound player
 * service, the downloader's provider, playable media, an HTTP server on localhost:8642 and time
 * for background threads.
 */
public final class Host {
    private static HttpServer server;
    // path -> {content type, body}
    private static final Map<String, Object[]> served = new ConcurrentHashMap<>();

    private Host() {}

    /** Call before starting an activity: bindService then hands it this real service. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, PlayerService.class));
        // bindService gets this binder and, with the next line, calls onServiceConnected at once
        // instead of posting it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // every source is 60 s long and prepared 10 ms after prepareAsync
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // the manifest's provider, which Android creates at the app's start
        Robolectric.setupContentProvider(OkDownloadProvider.class, "eu.telnovel.sunrisealarm.com.liulishuo.okdownload");
        return service;
    }

    /** setDataSource on that url throws IOException, which the service reports as an error. */
    public static void failSource(String url) {
        // The exception is keyed on the url as a data source, so only that exact url fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("failSource " + url));
    }

    /** Serves body at path from http://localhost:8642; other paths answer 404. */
    public static void serve(String path, String contentType, byte[] body) {
        served.put(path, new Object[]{contentType, body});
        // One server answers every path; later calls only add to the map.
        if (server != null) {
            return;
        }
        try {
            // The port is fixed, so if it is taken, create throws and the failure is rethrown
            // unchecked; a backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            Object[] answer = served.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", (String) answer[0]);
                // The exact length is sent before the body is written.
                exchange.sendResponseHeaders(200, ((byte[]) answer[1]).length);
                exchange.getResponseBody().write((byte[]) answer[1]);
            }
            exchange.close();
        });
        server.start();
    }

    public static void stopServer() {
        if (server != null) {
            // stop(0) does not wait for open exchanges; the map is cleared so the next test starts
            // with no paths.
            server.stop(0);
            server = null;
        }
        served.clear();
    }

    /**
     * Runs the main looper (its clock moving with real time) for up to 2 s, so work that background
     * threads post back gets done; returns early once the looper has been quiet for 300 ms and no
     * plain worker thread ("Thread-N", as new Thread() names them) is alive.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // Example: 40 steps of 50 ms cap it near 2 s, and 6 quiet steps in a row make the 300 ms.
        for (int step = 0; step < 40 && (quiet < 6 || workerAlive()); step++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            // A step is busy if the looper has work now or a task due within the next 50 ms; a
            // next time of 0 means nothing is queued.
            boolean due = !looper.isIdle() || (next > 0 && next <= SystemClock.uptimeMillis() + 50);
            quiet = due ? 0 : quiet + 1;
            // The looper clock is moved 50 ms and 50 ms of real time pass, so background threads
            // keep pace with it.
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning early.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs whatever is still due, also when the 40 steps ran out.
        looper.idle();
    }

    private static boolean workerAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only default names like "Thread-3" count; named threads are ignored.
            if (thread.isAlive() && thread.getName().matches("Thread-\\d+")) {
                return true;
            }
        }
        return false;
    }
}
