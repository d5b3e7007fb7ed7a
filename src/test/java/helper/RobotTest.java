/*
 * Drives one Robot browser against a StandIn server loaded with DATA, and checks the login, the
 * chat replies and the accepted friend requests. The server starts before the browser, and the
 * browser logs in once for the whole class. The static robot and its page state carry over between
 * tests, so the test1 to test3 prefixes together with NAME_ASCENDING fix the order they run in.
 * Teardown closes the browser and the server, then checks that no driver-started Firefox is left.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entity.RandomString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.By;

/** One browser through the login, the chat round and the friend requests, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RobotTest {
    /**
     * Exactly two replies are expected, so the conversation titled as from a stranger and the one
     * with an empty message must both get no answer.
     */
    static final String DATA = "{\"conversations\": [{\"title\": \"Lê Văn Bình\", \"message\": \"Tối nay đi ăn phở không?\"},"
            + " {\"title\": \"Phòng chat Hà Nội\", \"message\": \"Chào cả nhà\"}, {\"title\": \"Tin nhắn từ người lạ\", \"message\": \"Xin chào\"},"
            + " {\"title\": \"Phạm Thu Trang\", \"message\": \"\"}], \"requests\": [\"Trần Thị Mai\", \"Đỗ Minh Quân\"]}";
    private static StandIn standIn;
    private static Robot robot = new Robot();

    /** Whether a Firefox started by the driver is still running. */
    static boolean firefoxRunning() throws Exception {
        // pgrep exits with status 0 only when some process's full command line matches the
        // pattern.
        return new ProcessBuilder("pgrep", "-f", "marionette -no-remote -profile").start().waitFor() == 0;
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 500 ms for up to 180 tries, about 90 seconds, then checks once more so that
        // a late success still passes and a timeout fails with the given message.
        for (int i = 0; i < 180 && !done.call(); i++) {
            Thread.sleep(500);
        }
        assertTrue(what, done.call());
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn(DATA);
        robot.initBrowser();
        robot.loginZalo();
    }

    @AfterClass
    public static void stop() throws Exception {
        robot.destroy();
        standIn.close();
        assertFalse(firefoxRunning());
    }

    @Test
    public void test1LoginPageUntilConfirmed() throws Exception {
        assertTrue(robot.getDriver().getCurrentUrl().endsWith("/account/login"));
        assertTrue(robot.getDriver().findElement(By.name("phone_num")).isDisplayed());
        // Marks the login as confirmed on the server, after which the robot is expected to move
        // off the login page.
        standIn.call("POST", "/account/confirm");
        waitUntil("login left", () -> !robot.getDriver().getCurrentUrl().contains("/account/login"));
    }

    @Test
    public void test2AnswersFriendsAndRooms() throws Exception {
        robot.zaloChat();
        JSONArray sent = new JSONObject(standIn.call("GET", "/log")).getJSONArray("sent");
        assertEquals(sent.toString(), 2, sent.length());
        JSONObject friend = sent.getJSONObject(0), room = sent.getJSONObject(1);
        assertEquals("Lê Văn Bình", friend.getString("to"));
        assertEquals("Chào Lê Văn Bình, bạn vừa nói: Tối nay đi ăn phở không?", friend.getString("text"));
        assertEquals("Phòng chat Hà Nội", room.getString("to"));
        RandomString lines = new RandomString();
        lines.setListStr();
        // The room reply is not fixed text, so the test only requires it to be one of the lines
        // loaded by setListStr.
        assertTrue(room.getString("text"), lines.getListStr().contains(room.getString("text")));
    }

    @Test
    public void test3AcceptsFriendRequests() throws Exception {
        robot.addFriend();
        // Both requests must be accepted, in the order DATA lists them.
        assertEquals("[\"Trần Thị Mai\",\"Đỗ Minh Quân\"]", new JSONObject(standIn.call("GET", "/log")).getJSONArray("accepted").toString());
    }
}
