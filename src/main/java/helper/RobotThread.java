/*
 * Runs one Robot session on a background thread, controlled by the volatile running flag.
 * startThread sets the flag and starts a thread named "ZaloChat"; run opens the browser, waits
 * until the page leaves the login URL, then loops accepting friends and replying to chats.
 * stopThread clears the flag and joins the thread. The browser is closed once the loop ends or
 * after an exception is caught.
 */
package helper;

import java.util.Random;

import org.apache.log4j.Logger;

public class RobotThread implements Runnable {
    private Thread thread;

    /**
     * Declared volatile so that the write made by stopThread on the caller's thread is seen by the
     * loop in run.
     */
    private volatile boolean running;

    private String threadName = "Automation";

    private String link;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    final static Logger logger = Logger.getLogger(RobotThread.class);

    public synchronized void startThread() {
        running = true;
        thread = new Thread(this, "ZaloChat");
        thread.start();
    }

    public synchronized void stopThread() {
        running = false;

        try {
            // stopThread must follow startThread, since thread is null before that. join blocks
            // until run returns, which can take a whole zaloChat pass, because the flag is only
            // checked between rounds.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Robot robot = new Robot();
        robot.initBrowser();

        boolean waitingLogin = true;

        try {
            robot.loginZalo();
            while(waitingLogin){

                // While the URL still contains "/account/login", the loop logs and rechecks every
                // 2 seconds, waiting for the user to log in.
                String currentUrl = robot.getDriver().getCurrentUrl();

                if(!currentUrl.contains("/account/login")){
                    waitingLogin = false;
                    if (logger.isInfoEnabled()) {
                        logger.info("--------Login zalo to zalo had been success......");
                    }

                    // After login is detected, a 20 second pause comes before the first round.
                    Thread.sleep(20000);

                    if (logger.isInfoEnabled()) {
                        logger.info("-----Continue with chat.....");
                    }

                    // Each round runs addFriend at random and zaloChat every time, then rechecks
                    // the flag, so clearing it stops the loop only after the current round ends.
                    while(isRunning()){
                        // Accept friend requests on roughly one round in four
                        int addFriendRoll = new Random().nextInt(4);
                        if (addFriendRoll == 0) {
                            robot.addFriend();
                            Thread.sleep(2000);
                        }

                        robot.zaloChat();

                        Thread.sleep(2000);
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info("-----End of session!.....");
                    }

                }else {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------Waiting to login zalo......");
                    }
                }

                Thread.sleep(2000);
            }
        } catch (Exception e) {
            logger.error("-----Stopped by an error.....", e);
        }
        robot.destroy();
    }
}
