/*
 * Sends one message and a session id as a GET query to the URL in the service.api.url system
 * property, and returns the response body decoded as UTF-8. Callers must handle null, which is
 * returned after a non-200 status or any I/O failure, with the cause logged at info level.
 */
package helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class ServiceAPI {
    static final Logger logger = Logger.getLogger(ServiceAPI.class);

    /** Asks the chat service (setting service.api.url) for a reply; its JSON body, or null when it fails. */
    public String getChatContent(String message, String encodedName) {
        try {
            // URL-encoding both values keeps spaces, accents and "&" in the message from breaking
            // the query string.
            URL url = new URL(System.getProperty("service.api.url") + "?query=" + URLEncoder.encode(message, "UTF-8")
                    + "&sessionId=" + URLEncoder.encode(encodedName, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // This call sends the request, so a refused connection or a timeout throws here and
            // goes to the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (logger.isInfoEnabled()) {
                    logger.info("--------Chat service refused: " + connection.getResponseCode());
                }
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The raw bytes are gathered and decoded once at the end, so a multi-byte UTF-8
                // character split across two reads still decodes correctly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            if (logger.isInfoEnabled()) {
                logger.info("--------Chat service not reached: " + e.getMessage());
            }
            return null;
        }
    }
}
