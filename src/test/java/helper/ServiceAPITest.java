/*
 * Checks ServiceAPI against a StandIn started with empty data. A reply must contain both the
 * message and the decoded name. An error status or an unreachable port must give null. NAME is the
 * Base64 form of UTF-8 text, which is how the session id is passed.
 */
package helper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceAPITest {
    private static StandIn standIn;
    private static final String NAME = Base64.getEncoder().encodeToString("Nguyễn Thị Hương".getBytes(StandardCharsets.UTF_8));

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn("{}");
    }

    @AfterClass
    public static void stop() {
        standIn.close();
    }

    @Test
    public void replyCarriesMessageAndName() {
        String json = new ServiceAPI().getChatContent("Hôm nay trời đẹp & vui?", NAME);
        String speech = new JSONObject(json).getJSONObject("result").getJSONObject("fulfillment").getString("speech");
        assertTrue(speech, speech.contains("Hôm nay trời đẹp & vui?") && speech.contains("Nguyễn Thị Hương"));
    }

    @Test
    public void refusedOrUnreachableServiceGivesNull() {
        // This relies on the server refusing an empty message with a non-200 status.
        assertNull(new ServiceAPI().getChatContent("", NAME));
        // Port 1 on loopback is expected to have no listener, so the connection fails and the
        // catch path returns null. The finally block restores the URL for later tests.
        System.setProperty("service.api.url", "http://127.0.0.1:1/query");
        try {
            assertNull(new ServiceAPI().getChatContent("Chào", NAME));
        } finally {
            System.setProperty("service.api.url", standIn.url + "/query");
        }
    }
}
