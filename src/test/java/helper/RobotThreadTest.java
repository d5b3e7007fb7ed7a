package helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class RobotThreadTest {
    @Test
    public void stopsAfterAnsweringAndQuitsBrowser() throws Exception {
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
            RobotThread robotThread = new RobotThread();
            robotThread.startThread();
            assertTrue(waitingLogin.await(60, TimeUnit.SECONDS));
            standIn.call("POST", "/account/confirm");
            RobotTest.waitUntil("a friend answered", () -> standIn.call("GET", "/log").contains("Lê Văn Bình"));
            Thread stopper = new Thread(robotThread::stopThread);
            stopper.start();
            stopper.join(90000);
            assertFalse("stopThread() returned", stopper.isAlive());
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ZaloChat")));
            assertFalse(RobotTest.firefoxRunning());
        }
    }
}
