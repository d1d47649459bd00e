package eu.telnovel.sunrisealarm;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric (the host here): `mvn -q test-compile exec:java`. See AppRun.
 */
public class Launcher {
    /**
     * JUnitCore.run adds no text listener, so failures are printed here or not at all.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppRun.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Robolectric leaves its main thread running, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
