/*
 * Owns one child server process for a test's lifetime: call sends plain HTTP requests to it and
 * close ends it. The system properties are process-wide, so the most recently built StandIn
 * decides where all code under test connects.
 */
package helper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

/** Runs stubs/zalo.py on a free port with the given DATA, and points the settings at it. */
class StandIn implements AutoCloseable {
    final String url;
    private final Process process;

    StandIn(String data) throws Exception {
        Path file = Files.createTempFile("zalo", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 makes the system choose a free port, which is released here so the script
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("python3", "stubs/zalo.py", "" + port, file.toString()).inheritIO().start();
        url = "http://127.0.0.1:" + port;
        // Tries to connect up to 100 times with 100 ms pauses, about 10 seconds. If the server
        // never answers, the loop simply ends and the constructor still returns.
        for (int i = 0; i < 100; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        System.setProperty("zalo.url", url);
        System.setProperty("service.api.url", url + "/query");
    }

    String call(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token. An empty body throws NoSuchElementException instead.
            return body.useDelimiter("\\A").next();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
