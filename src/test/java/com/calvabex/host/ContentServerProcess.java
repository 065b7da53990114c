/*
 * Makes sure an HTTP server answers at BASE, launching stubs/server/ContentServer.java in a child
 * JVM at most once per test JVM and polling until it responds.
 */
package com.calvabex.host;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the content stand-in server (stubs/server/ContentServer.java) once for the test JVM, on the
 * port that res/xml/remote_config_defaults.xml points BaseUrl at, unless one already answers there.
 */
public final class ContentServerProcess {
    public static final String BASE = "http://127.0.0.1:8765/";
    private static Process process;

    private ContentServerProcess() {
    }

    /**
     * Synchronized so two callers cannot launch two children. A server that already answers, even
     * one started elsewhere, is used as is.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (answers()) return;
        if (process == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/server/ContentServer.java", "8765", "stubs/server/data")
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/content-server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        // Polls up to 300 times at 100 ms each, about 30 s, before giving up.
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new IllegalStateException("content server did not start: target/content-server.log");
    }

    /**
     * Only a 200 from sections/1 counts; a refused connection or any other exception means the
     * server is not up yet.
     */
    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "sections/1").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
