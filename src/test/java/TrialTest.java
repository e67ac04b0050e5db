/*
 * Checks the play limit. A started game adds one to the stored regCount3 on its first country
 * click only. Once the count reaches 30, the start button makes no game, beeps and brings the over
 * window to key. Joining a network game never prints Connecting, and a made-up code fails while
 * the count and the limited state stay as they were. The finally block resets the controller field
 * and the stored count, so later tests can still start games.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The trial: each new board's first click counts a game; at 30 no game starts and no code validates. */
class TrialTest
{
    @Test
    void eachBoardCountsOnceAndThirtyGamesLockTheGame()
    {
        LuxController lux = TestHost.lux();
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // The count before this game; the stored regCount3 must end exactly one above it.
        int before = (Integer) TestHost.get(lux, "sharewareCount");
        GameController game = TestHost.startGame("tiny", "", "Human", "Angry");
        try
        {
            game.countryClicked(0, false, false, 1);
            // A second click on the same board must not count again, so the value rises by one,
            // not two.
            game.countryClicked(1, false, false, 1);
            assertEquals(before + 1, defs.integerForKey("regCount3"));
        }
        finally
        {
            TestHost.closeGame(game);
        }

        while ((Integer) TestHost.get(lux, "sharewareCount") < 30) lux.upSharewareCount();
        // The loop raised the count through the controller's own method, and the stored regCount3
        // follows it, as the check for 30 below shows.
        try
        {
            Vector games = (Vector) TestHost.get(lux, "games");
            TestHost.console("menu Game/New Game");
            // Cleared just before the press, so the (beep) found below comes from it and not from
            // earlier output.
            TestHost.clearOutput();
            TestHost.console("press startButton");
            // games is the controller's own Vector and the earlier game was closed, so a size of 0
            // means the press made no game.
            assertEquals(0, games.size());
            NSWindow over = (NSWindow) TestHost.get(lux, "sharewareOverWindow");
            assertTrue(over.isKeyWindow());
            assertTrue(TestHost.output().contains("(beep)"));

            TestHost.console("menu Game/Join Network Game");
            TestHost.console("set ipField 127.0.0.1");
            TestHost.clearOutput();
            TestHost.console("press joinSelectedButton");
            assertTrue(over.isKeyWindow());
            // Only output since the press is searched, so the absence of Connecting shows the join
            // was stopped before any connection began.
            assertFalse(TestHost.output().contains("Connecting"));

            TestHost.console("menu Lux/Enter Code");
            TestHost.console("set registerNameField Some Body");
            TestHost.console("set registerCodeField ABCD-1234-EFGH");
            TestHost.console("press registerButton");
            // The name and code are rejected, and neither regCount3 nor sharewareVersion changes.
            assertEquals("Didn't Validate", ((NSTextField) TestHost.get(lux, "registerAlertText")).stringValue());
            assertEquals(30, defs.integerForKey("regCount3"));
            assertTrue((Boolean) TestHost.get(lux, "sharewareVersion"));
        }
        finally
        {
            // Both the field and regCount3 go back to 0, since other tests start games and would
            // otherwise meet the limit.
            TestHost.set(lux, "sharewareCount", 0);
            defs.setIntegerForKey(0, "regCount3");
            TestHost.console("close");
        }
    }
}
