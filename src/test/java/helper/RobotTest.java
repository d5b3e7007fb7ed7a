package helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openqa.selenium.By;

public class RobotTest {
    /** Firefox processes started on a profile of the driver's. */
    static boolean firefoxRunning() throws Exception {
        return new ProcessBuilder("pgrep", "-f", "marionette -no-remote -profile").start().waitFor() == 0;
    }

    @Test
    public void opensLoginPageAndSeesLogin() throws Exception {
        try (StandIn standIn = new StandIn("{}")) {
            Robot robot = new Robot();
            robot.initBrowser();
            try {
                robot.loginZalo();
                assertTrue(robot.getDriver().getCurrentUrl().endsWith("/account/login"));
                assertTrue(robot.getDriver().findElement(By.name("phone_num")).isDisplayed());
                standIn.call("POST", "/account/confirm");
                robot.getDriver().manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS);
                for (int i = 0; i < 20 && robot.getDriver().getCurrentUrl().contains("/account/login"); i++) {
                    Thread.sleep(500);
                }
                assertFalse(robot.getDriver().getCurrentUrl().contains("/account/login"));
            } finally {
                robot.destroy();
            }
            assertFalse(firefoxRunning());
        }
    }
}
