/*
 * Checks the update check against a local HTTP server that serves a version page, reached by
 * pointing the http proxy properties at it. The menu check shows an update window with the version
 * and changes when the page announces 2.5. When the page announces 2.4, the version the About box
 * shows, it gives a no-updates alert. The start-up check in awakeFromNib is tested on its own: it
 * fetches only when the last check date is more than a week old, and then stamps the date with the
 * current time. The Help items are checked to open their web and mail addresses.
 */
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Updates: the vendor's version page (the web stand-in) read by "Check For Updates" and at start; About; Help. */
class UpdateTest
{
    /** Runs with the web stand-in announcing that version, reached through the proxy setting. */
    private static void withVersionPage(String version, String changes, Runnable body) throws IOException
    {
        // Getting the controller ensures the program has started, and waiting for any running
        // check keeps one already under way from reading this page.
        TestHost.lux();
        TestHost.waitUntil("no update check", () -> !checking(), 30);
        // Port 0 lets the system pick a free port, which is read back for the proxy port.
        HttpServer web = new WebStandIn(version, changes).start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + web.getAddress().getPort());
        try
        {
            body.run();
        }
        finally
        {
            // Cleared after the body so later HTTP requests in the JVM go direct again; the server
            // stops with no grace delay.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            web.stop(0);
        }
    }

    private static boolean checking()
    {
        // A check is running while any live thread has UpdateController.run on its stack, found by
        // scanning every thread's stack trace.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("UpdateController") && f.getMethodName().equals("run")));
    }

    @Test
    void checkForUpdatesShowsANewerVersionAndOtherwiseSaysSo() throws IOException
    {
        withVersionPage("2.5", "Faster maps~Fewer bugs", () -> {
            TestHost.console("menu Lux/Check For Updates");
            // The key window is listed first, marked (key), so this waits until the update window
            // is open and key.
            TestHost.waitUntil("the update window", () -> TestHost.console("windows").startsWith("\"Update Available\" (key)"), 10);
            String look = TestHost.console("look");
            assertTrue(look.contains("updateVersionField text field \"2.5\""), look);
            // The tilde in the page's changes becomes a line break in the field, which look prints
            // as \n.
            assertTrue(look.contains("updateChangesField text field \"Faster maps\\nFewer bugs\""), look);
            assertTrue(TestHost.console("press downloadButton").contains("open URL: http://games-vendor.example/lux/download/"));
            // Pressing download opens the download address and closes the update window.
            assertFalse(TestHost.console("windows").contains("Update Available"));
        });
        withVersionPage("2.4", "", () -> {
            TestHost.clearOutput();
            TestHost.console("menu Lux/Check For Updates");
            // The answer is waited for because the check runs on another thread and reports
            // through an alert line in the output.
            TestHost.waitUntil("the answer", () -> TestHost.output().contains(
                    "alert \"No Updates\": There are no updates available for Lux at this time."), 10);
            assertFalse(TestHost.console("windows").contains("Update Available"));
        });

        TestHost.console("menu Lux/About");
        assertTrue(TestHost.console("look").contains("aboutScreenVersionString text field \"Version 2.4\""));
        TestHost.console("close");
        assertTrue(TestHost.console("menu Help/Home Page").contains("open URL: http://games-vendor.example/lux/"));
        assertTrue(TestHost.console("menu Help/Send E-mail").contains("open URL: mailto:support@games-vendor.example"));
    }

    @Test
    void theStartChecksOnlyWhenAWeekHasPassed() throws IOException
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Both settings are saved here and put back in finally, since the test overwrites them.
        long last = defs.longForKey("updateCheckLastDate");
        int check = defs.integerForKey("updateCheck");
        withVersionPage("2.5", "", () -> {
            UpdateController start = new UpdateController();
            try
            {
                defs.setIntegerForKey(1, "updateCheck");
                // Six days is under a week, so awakeFromNib must not check and leaves the date
                // exactly as it was.
                long sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
                defs.setLongForKey(sixDaysAgo, "updateCheckLastDate");
                start.awakeFromNib();
                assertEquals(sixDaysAgo, defs.longForKey("updateCheckLastDate"));

                // Eight days is over a week, so the check runs, shows its window and stamps the
                // date, checked to within one minute of now.
                defs.setLongForKey(System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "updateCheckLastDate");
                start.awakeFromNib();
                TestHost.waitUntil("the update window", () -> TestHost.get(start, "updateNotifyWindow") != null
                        && ((NSWindow) TestHost.get(start, "updateNotifyWindow")).isVisible(), 10);
                assertTrue(System.currentTimeMillis() - defs.longForKey("updateCheckLastDate") < 60000);
            }
            finally
            {
                // The window exists only once a check has shown it, so it is closed only then.
                if (TestHost.get(start, "updateNotifyWindow") != null)
                    ((NSWindow) TestHost.get(start, "updateNotifyWindow")).close();
                defs.setLongForKey(last, "updateCheckLastDate");
                defs.setIntegerForKey(check, "updateCheck");
            }
        });
    }
}
