/*
 * Runs app.Main end to end on its own thread, with standard input replaced by a pipe, and checks
 * that one newline shuts everything down. A log4j appender on the RobotThread logger releases a
 * latch when "Waiting to login" is logged. This lets the test confirm the login only once the
 * robot is waiting for it. After a reply to a friend appears in the server log, the test writes a
 * newline and expects Main to return. By then the named worker thread and Firefox must both be
 * gone.
 */
package helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Main;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class RobotThreadTest {
    @Test
    public void mainStartsAndStopsOnEnter() throws Exception {
        CountDownLatch waitingLogin = new CountDownLatch(1);
        Logger.getLogger(RobotThread.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getRenderedMessage().contains("Waiting to login")) {
                    waitingLogin.countDown();
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        try (StandIn standIn = new StandIn(RobotTest.DATA)) {
            PipedOutputStream enter = new PipedOutputStream();
            // This must be set before Main starts, since Main builds its Scanner on System.in.
            System.setIn(new PipedInputStream(enter));
            Thread main = new Thread(() -> Main.main(new String[0]));
            main.start();
            assertTrue(waitingLogin.await(60, TimeUnit.SECONDS));
            standIn.call("POST", "/account/confirm");
            RobotTest.waitUntil("a friend answered", () -> standIn.call("GET", "/log").contains("Lê Văn Bình"));
            enter.write('\n');
            enter.flush();
            // join returns after 90 seconds even if Main is still running, so the isAlive check
            // below decides the result.
            main.join(90000);
            assertFalse("app.Main ended", main.isAlive());
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ZaloChat")));
            assertFalse(RobotTest.firefoxRunning());
        }
    }
}
