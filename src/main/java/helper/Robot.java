/*
 * Drives a Firefox browser through Selenium to work a Zalo web chat session. initBrowser must run
 * first, because every other method uses the driver it creates. loginZalo then opens the login
 * page and waits for the phone field, but does not fill it in. zaloChat walks the conversation
 * list and posts one reply per conversation: a random RandomString line for group rooms whose
 * title matches two names, or the speech text that ServiceAPI returns for any other chat.
 * addFriend accepts up to seven pending requests on the contact tab, and destroy closes the
 * browser.
 */
package helper;

import entity.RandomString;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Robot {
    static final Logger logger = Logger.getLogger(Robot.class);

    protected WebDriver driver;

    public WebDriver getDriver() {
        return driver;
    }

    public void setDriver(WebDriver driver) {
        this.driver = driver;
    }

    /**
     * Relative path, resolved against the process working directory.
     */
    private String geckodriver() {
        return "./libs/geckodriver";
    }

    private boolean isLogin = false;

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public void initBrowser() {
        if (logger.isInfoEnabled()) {
            logger.info("------------------**  Init the browser **---------------------");
        }
        // These properties are set before the FirefoxDriver is built, since the driver reads the
        // geckodriver path when it is constructed; the log file setting sends Firefox's own log
        // output to /dev/null.
        System.setProperty("webdriver.gecko.driver", geckodriver());
        System.setProperty("webdriver.firefox.marionette", "true");
        System.setProperty("webdriver.firefox.logfile", "/dev/null");
        FirefoxOptions firefoxOptions = new FirefoxOptions();
        FirefoxBinary firefoxBinary = new FirefoxBinary();
        firefoxOptions.setBinary(firefoxBinary);
        FirefoxProfile ffprofile = new FirefoxProfile();
        // Turning off web notifications keeps the browser's permission prompt from covering the
        // page.
        ffprofile.setPreference("dom.webnotifications.enabled", false);
        firefoxOptions.setCapability("firefox_profile", ffprofile);
        firefoxOptions.setCapability("marionette", true);
        driver = new FirefoxDriver(firefoxOptions);
        // With a 10 second implicit wait, each findElement polls up to ten seconds before it
        // throws NoSuchElementException.
        driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
    }

    public void loginZalo() {
        // The zalo.url system property, when set, overrides the default address.
        getDriver().navigate().to(System.getProperty("zalo.url", "https://chat.zalo.me"));
        try {
            // This raises the implicit wait to 50 seconds for the rest of the session, so any
            // later findElement in zaloChat or addFriend may block that long on an element that is
            // missing.
            getDriver().manage().timeouts().implicitlyWait(50, TimeUnit.SECONDS);

            if (logger.isInfoEnabled()) {
                logger.info("---------Begin login to Zalo");
            }

            // If the phone field is not visible within 15 seconds, the TimeoutException is caught
            // and only logged, and the caller carries on. RobotThread then detects login by
            // polling the URL.
            WebDriverWait wait = new WebDriverWait(getDriver(), 15);
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//input[@name=\"phone_num\"]")));
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("---------Login page not ready", e);
            }
        }
    }

    public void zaloChat() {
        WebDriverWait wait = new WebDriverWait(getDriver(), 15);

        // If the tab never becomes visible, the TimeoutException escapes zaloChat to the catch in
        // RobotThread.run, which ends the whole session.
        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("message-tab")));
        WebElement messageTab = getDriver().findElement(By.id("message-tab"));
        if (messageTab.isDisplayed()) {
            if (logger.isInfoEnabled()) {
                logger.info("\n\n--------Click to message-tab....");
            }
            messageTab.click();
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("\n\n--------Not see message-tab....");
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("--------Begin chat with friends......\n");
        }

        WebElement conversationList = getDriver().findElement(By.id("conversationListId"));

        // The list is read once per call. A click can leave these references stale, and any
        // exception on one item, stale or not, is swallowed by the catch at the end of the loop
        // body so the loop moves on to the next index.
        List<WebElement> conversations = conversationList.findElements(By.className("item"));
        if (logger.isInfoEnabled()) {
            logger.info("--------childElementsRoot......" + conversations.size());
        }
        ServiceAPI serviceAPI = new ServiceAPI();
        if (conversations.size() > 0) {
            for (int ix = 0; ix < conversations.size(); ix++) {
                try {
                    WebElement chatElement = conversations.get(ix);
                    String chatText = chatElement.getText();
                    // The stranger-messages entry and the friend-list entry are skipped by
                    // matching their text.
                    if (!chatText.contains("Tin nhắn từ người lạ") && !chatText.contains("Danh sách kết bạn")) {
                        // Together with the 3 second pause at the end of the body, each handled
                        // conversation costs at least 8 seconds.
                        Thread.sleep(5000);

                        chatElement.click();

                        // Title and preview are read from the list item rather than the opened
                        // chat, so the message text is the preview shown in the list.
                        WebElement titleElement = chatElement.findElement(By.className("item-title"));
                        WebElement messageElement = chatElement.findElement(By.className("item-message"));
                        if (logger.isInfoEnabled()) {
                            logger.info("\n--------titleElement......" + titleElement.getText());
                            logger.info("\n--------messageElement......" + messageElement.getText());
                        }

                        String strFriendName = titleElement.getText();
                        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("richInput")));
                        WebElement chatbox = getDriver().findElement(By.id("richInput"));

                        // Group rooms get a random canned line instead of a service reply
                        if (strFriendName.contains("Hà Nội") || strFriendName.contains("Đồng hương")) {
                            if (chatbox.isDisplayed()) {
                                RandomString randomString = new RandomString();
                                String chatMessage = randomString.getRandomStr();
                                chatbox.click();
                                // The text is typed, then after a one-second pause RETURN submits
                                // it.
                                chatbox.sendKeys(chatMessage);
                                Thread.sleep(1000);
                                chatbox.sendKeys(Keys.RETURN);
                                if (logger.isInfoEnabled()) {
                                    logger.info("\n\n\n--------đã gửi tin nhắn tới phòng chát \n\n\n");
                                }
                                Thread.sleep(2000);
                            } else {
                                if (logger.isInfoEnabled()) {
                                    logger.info("\n\n--------Not found chat form....");
                                }
                            }
                        } else {
                            // The name is encoded from its bytes in the platform default charset;
                            // for example "An" becomes the bytes 0x41 0x6E and encodes to "QW4=".
                            String encoded = Base64.getEncoder().encodeToString(strFriendName.getBytes());

                            // The list preview text and the encoded name go to ServiceAPI. A null
                            // result is handled below by leaving contentComment null.
                            String contentCommentJSON = serviceAPI.getChatContent(messageElement.getText(), encoded);
                            String contentComment = null;
                            try {
                                if (contentCommentJSON != null) {
                                    // The reply is read only from the shape
                                    // {"result":{"fulfillment":{"speech":...}}}. If any level is
                                    // missing, contentComment stays null and nothing is sent.
                                    JSONObject jsonResponse = new JSONObject(contentCommentJSON);
                                    if (jsonResponse.has("result")) {
                                        JSONObject jsonResults = jsonResponse.getJSONObject("result");
                                        if (jsonResults.has("fulfillment")) {
                                            JSONObject jsonFulfillment = jsonResults.getJSONObject("fulfillment");
                                            if (jsonFulfillment.has("speech")) {
                                                // If speech is not a string, the cast throws
                                                // ClassCastException, which is not a JSONException.
                                                // It escapes to the outer catch and skips the rest
                                                // of this conversation, including the 3 second
                                                // pause.
                                                contentComment = (String) jsonFulfillment.get("speech");
                                                if (logger.isInfoEnabled()) {
                                                    logger.info("\n ----------- contentComment -------------" + contentComment);
                                                    logger.info("\n ----------- jsonFulfillment -------------" + jsonFulfillment);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed body prints its stack trace only when info logging
                                // is on. Either way contentComment stays null.
                                if (logger.isInfoEnabled()) {
                                    e.printStackTrace();
                                }
                            }
                            if (contentComment == null) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("\n\n--------No answer from the chat service....");
                                }
                            } else if (chatbox.isDisplayed()) {
                                chatbox.click();
                                chatbox.sendKeys(contentComment);
                                Thread.sleep(1000);
                                chatbox.sendKeys(Keys.RETURN);
                                if (logger.isInfoEnabled()) {
                                    logger.info("\n\n\n--------đã gửi tin nhắn, nghỉ trong 5 giây....." + contentComment + "\n\n\n");
                                }
                                Thread.sleep(2000);
                            } else {
                                if (logger.isInfoEnabled()) {
                                    logger.info("\n\n--------Not found chat form....");
                                }
                            }
                        }
                    }
                    // This pause also runs for skipped stranger and friend-list entries.
                    Thread.sleep(3000);
                } catch (Exception ignore){}
            }
        }
    }

    public void addFriend() {
        WebDriverWait wait = new WebDriverWait(getDriver(), 15);

        // As in zaloChat, a timeout here propagates out and ends the session in RobotThread.run.
        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("contact-tab")));
        WebElement contactTab = getDriver().findElement(By.id("contact-tab"));

        if (contactTab.isDisplayed()) {
            if (logger.isInfoEnabled()) {
                logger.info("\n\n--------Click to contact....");
            }

            contactTab.click();
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("\n\n--------Not see contact....");
            }
        }

        List<WebElement> friendButtons = getDriver().findElements(By.className("fr-button"));
        if (logger.isInfoEnabled()) {
            logger.info("--------Number of friend confirm is......" + friendButtons.size());
        }

        if (friendButtons.size() > 0) {
            // Caps the work per call at seven buttons.
            int limitFriendTime = friendButtons.size();
            if(limitFriendTime > 7){
                limitFriendTime = 7;
            }
            for (int ix = 0; ix < limitFriendTime; ix++) {
                try {
                    WebElement friendConfirmElement = friendButtons.get(ix);
                    String friendContent = friendConfirmElement.getText();
                    // Only visible buttons whose text contains "Đồng ý" are clicked; all others
                    // are passed over.
                    if (friendContent.contains("Đồng ý") && friendConfirmElement.isDisplayed()) {
                        if (logger.isInfoEnabled()) {
                            logger.info("\n\n--------Click to confirm add friend....");
                        }
                        friendConfirmElement.click();
                        Thread.sleep(1000);
                        // When the rename input is absent, findElement throws
                        // NoSuchElementException after the implicit wait. The catch below swallows
                        // it, so the refresh and recount are skipped for that request.
                        WebElement changeName = getDriver().findElement(By.id("groupNameInput--change"));
                        if(changeName != null) {
                            changeName.sendKeys(Keys.RETURN);
                        }
                        // After a refresh every earlier element reference is stale, so the contact
                        // tab is located again and clicked to return to the request list.
                        getDriver().navigate().refresh();
                        contactTab = getDriver().findElement(By.id("contact-tab"));
                        contactTab.click();
                        Thread.sleep(1000);
                        // The refresh drops the accepted request: the next one now stands at ix, one fewer to go
                        friendButtons = getDriver().findElements(By.className("fr-button"));
                        ix--;
                        // With ten pending requests that all show the accept text, limitFriendTime
                        // starts at 7. ix stays at 0 while the limit falls 7, 6, ... down to 0, so
                        // at most seven requests are accepted per call.
                        limitFriendTime--;
                    }
                }catch (Exception ignore){}

            }
        }

    }

    public void destroy() {
        // After quit the driver session is gone, and the Robot cannot be reused without another
        // initBrowser.
        driver.quit();
    }
}
