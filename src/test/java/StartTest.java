/*
 * Checks start-up. Once the New Game window is open, each of the six seat pop-ups lists Human and
 * then the computer players grouped by difficulty, plus <random>. Only seats three to six also
 * offer <no player>. The Themes and dice menus start with their defaults ticked. The test then
 * sets two seats, closes the window and plants an agent name no pop-up lists for seat five. It
 * loads the main nib again and checks that the new controller brings the seats back from the user
 * defaults.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The start: MainMenu's awakeFromNib fills the seats and the menus and restores the saved seats. */
class StartTest
{
    /**
     * Collects the title of every item in menu order, heading items such as -- Easy -- included,
     * so the first fourteen can be compared as one list.
     */
    private static List<String> titles(NSPopUpButton popup)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.numberOfItems(); i++) titles.add(popup.itemAtIndex(i).title());
        return titles;
    }

    @Test
    void seatsAndMenusAreFilledAndSavedSeatsComeBack()
    {
        TestHost.console("menu Game/New Game");
        LuxController lux = TestHost.lux();
        NSPopUpButton[] kinds = (NSPopUpButton[]) TestHost.get(lux, "kinds");
        for (int k = 0; k < 6; k++)
        {
            List<String> titles = titles(kinds[k]);
            assertEquals(List.of("Human", "-- Easy --", "Angry", "Communist", "Stinky", "-- Medium --", "Cluster",
                    "Pixie", "Shaft", "Yakool", "-- Hard --", "Bort", "Boscoe", "Quo"), titles.subList(0, 14));
            assertTrue(titles.contains("<random>"));
            // Seats are counted from one in the message, so k from 2 to 5 are seats three to six.
            assertEquals(k >= 2, titles.contains("<no player>"), "seat " + (k + 1));
        }
        NSMenuItem themes = (NSMenuItem) TestHost.get(lux, "themesMenu");
        assertEquals("Ocean", themes.submenu().itemAtIndex(0).title());
        // State 1 is the ticked state: Ocean, the first theme, starts chosen, and the dice start
        // at three attacking and two defending.
        assertEquals(1, themes.submenu().itemAtIndex(0).state());
        assertEquals(1, ((NSMenuItem) TestHost.get(lux, "attackDice3")).state());
        assertEquals(1, ((NSMenuItem) TestHost.get(lux, "defendDice2")).state());

        TestHost.console("set kind3 Bort");
        TestHost.console("set kind4 <random>");
        TestHost.console("close");
        // No seat pop-up lists this name, so after the reload seat five ends at index 1 instead of
        // on a missing title.
        NSUserDefaults.standardUserDefaults().setObjectForKey("LongGoneAgent", "kind5");
        // Loading again builds a new controller, as assertNotSame proves below, and its
        // awakeFromNib reads the seats back.
        NSApplication.loadNibNamed("MainMenu", NSApplication.sharedApplication());
        // The reload leaves the same thing open that TestHost's set-up closes after its own load.
        TestHost.console("close");
        LuxController again = TestHost.lux();
        assertNotSame(lux, again);
        kinds = (NSPopUpButton[]) TestHost.get(again, "kinds");
        assertEquals("Bort", kinds[2].titleOfSelectedItem());
        assertEquals("<random>", kinds[3].titleOfSelectedItem());
        assertEquals(1, kinds[4].indexOfSelectedItem());
    }
}
