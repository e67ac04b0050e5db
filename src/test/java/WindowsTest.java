/*
 * Drives the Preferences, Rankings, Options menus and Player Info windows through console
 * commands. It checks both what the windows show and what lands in the user defaults and static
 * settings. Each test saves the defaults it touches and restores them in finally. Tests that start
 * a game also put back sharewareCount and regCount3, which a game's first click raises. Player
 * Info rows are compared with counts computed from the running world before and after one round of
 * country picks.
 */
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The windows and menus: Preferences, Rankings, the Options menus and Player Info. */
class WindowsTest
{
    /**
     * The same standard defaults the program reads and writes, so the checks below see the
     * program's own settings.
     */
    private final NSUserDefaults defs = NSUserDefaults.standardUserDefaults();

    @Test
    void preferencesShowGreySaveAndSetTheDelay()
    {
        // Saved before cards are forced off, so the greyed card controls can be checked from a
        // known state.
        int useCards = defs.integerForKey("useCards"), sequence = defs.integerForKey("cardSequence");
        int sound = defs.integerForKey("useSound");
        defs.setIntegerForKey(0, "useCards");
        try
        {
            TestHost.console("menu Lux/Preferences");
            PrefsController prefs = (PrefsController) TestHost.getStatic(PrefsController.class, "singleton");
            assertFalse(prefs.cardSequence.isEnabled());
            assertFalse(prefs.whenShowCards.isEnabled());
            // Turning cards on enables the card controls that depend on it.
            TestHost.console("press useCards");
            assertTrue(prefs.cardSequence.isEnabled() && prefs.cardTransfer.isEnabled());
            // The second entry of the sequence pop-up, stored as index 1 and checked below.
            TestHost.console("set cardSequence 4, 6, 8, 10, 12...");
            TestHost.console("press useSound");
            TestHost.console("set agentDelay 50");
            // The delay reaches LuxWorld's static at once, before the window closes.
            assertEquals(50, TestHost.getStatic(LuxWorld.class, "delay"));
            TestHost.console("close");

            // Closing hides the window; the checks below read what its controls left in the
            // defaults.
            assertFalse(prefs.prefsWindow.isVisible());
            assertEquals(1, defs.integerForKey("useCards"));
            assertEquals(1, defs.integerForKey("cardSequence"));
            // useSound was pressed once, so 0 becomes 1 and 1 becomes 0, and LuxOptions.useSound
            // follows the new value.
            assertEquals(1 - sound, defs.integerForKey("useSound"));
            assertEquals(sound == 0, LuxOptions.useSound);
            assertEquals(50f, defs.floatForKey("agentDelay"));
        }
        finally
        {
            defs.setIntegerForKey(useCards, "useCards");
            defs.setIntegerForKey(sequence, "cardSequence");
            defs.setIntegerForKey(sound, "useSound");
            defs.setFloatForKey(0, "agentDelay");
            // The world's static delay and LuxOptions' statics are reset as well, since the test
            // changed them alongside the defaults.
            LuxWorld.setDelay(0);
            LuxOptions.reloadStatics();
        }
    }

    /** The first column of each row the key window's table shows. */
    private static List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        // Each row in the look output reads as row N: Column=value and so on; the pattern keeps
        // the first value, so row 0: Name=Cy Played=10 gives Cy.
        Matcher m = Pattern.compile("row \\d+: \\w+=(\\S+)").matcher(TestHost.console("look"));
        while (m.find()) rows.add(m.group(1));
        return rows;
    }

    private static void clickHeader(NSTableView table, int column)
    {
        NSRect f = table.frame();
        // Clicks the middle of a column, taking all columns as equal in width: with 5 columns,
        // column 1 is at x + width * 1.5 / 5. y sits 8 points in from y + height, where the header
        // is clicked.
        float x = f.x() + f.width() * (column + 0.5f) / table.tableColumns().count();
        TestHost.console("click " + x + " " + (f.y() + f.height() - 8));
    }

    @Test
    void rankingsByNameAndAgentSortReverseAndClear()
    {
        // Every existing ranking key is saved and removed, so only the five records below show;
        // finally puts them all back.
        Map<String, String> saved = new HashMap<>();
        for (Enumeration e = defs.dictionaryRepresentation().keyEnumerator(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            if (key.startsWith("nameGames") || key.startsWith("agentGames")) saved.put(key, defs.stringForKey(key));
        }
        saved.keySet().forEach(defs::removeObjectForKey);
        // Each record is kind, name, played, won; the percentage is won over played, so bob's 2 of
        // 3 gives 66.67.
        String[][] records = {{"name", "Ann", "4", "1"}, {"name", "bob", "3", "2"}, {"name", "Cy", "10", "9"},
                {"agent", "Angry", "5", "0"}, {"agent", "Quo", "2", "2"}};
        for (String[] r : records)
        {
            defs.setObjectForKey(r[2], r[0] + "GamesPlayed_" + r[1]);
            defs.setObjectForKey(r[3], r[0] + "GamesWon_" + r[1]);
        }
        defs.setBooleanForKey(true, "rankByName");
        try
        {
            TestHost.console("menu Game/Rankings");
            Object rankings = TestHost.getStatic(RankingController.class, "singleton");
            NSTableView table = (NSTableView) TestHost.get(rankings, "rankingsTableView");
            // Cy has 9 of 10, bob 2 of 3 and Ann 1 of 4, so the best record comes first whether
            // ranked by wins or by percentage.
            assertEquals(List.of("Cy", "bob", "Ann"), rows());
            assertTrue(TestHost.console("look").contains("Name=bob Played=3 Won=2 Lost=1 Percentage=66.67"));
            // Column 1 is Played: one click orders it highest first (Cy 10, Ann 4, bob 3), and a
            // second click reverses it.
            clickHeader(table, 1);
            assertEquals(List.of("Cy", "Ann", "bob"), rows());
            clickHeader(table, 1);
            assertEquals(List.of("bob", "Ann", "Cy"), rows());
            // Column 0 orders by name without regard to case, since bob falls between Ann and Cy.
            clickHeader(table, 0);
            assertEquals(List.of("Ann", "bob", "Cy"), rows());

            // Switches to the agent records, where Quo's 2 of 2 comes before Angry's 0 of 5.
            TestHost.console("press switchButton");
            assertEquals(List.of("Quo", "Angry"), rows());
            TestHost.console("press clearButton");
            // Cancel keeps the records; only Yes removes them, and only the agent ones, as the
            // name key checked below shows.
            TestHost.console("answer Cancel");
            assertEquals(2, rows().size());
            TestHost.console("press clearButton");
            TestHost.console("answer Yes");
            assertEquals(List.of(), rows());
            assertNull(defs.objectForKey("agentGamesWon_Quo"));
            assertEquals(10, defs.integerForKey("nameGamesPlayed_Cy"));
            TestHost.console("press switchButton");
            assertEquals(List.of("Cy", "bob", "Ann"), rows());
        }
        finally
        {
            TestHost.console("close");
            for (String[] r : records)
            {
                defs.removeObjectForKey(r[0] + "GamesPlayed_" + r[1]);
                defs.removeObjectForKey(r[0] + "GamesWon_" + r[1]);
            }
            saved.forEach((k, v) -> defs.setObjectForKey(v, k));
        }
    }

    /** The human (player 0) picks a free country; the computer players then pick theirs. */
    private static void pickCountry(GameController game)
    {
        // Takes the lowest-numbered country with no owner, which getOwner marks as -1.
        Country[] countries = game.world.countries;
        int free = 0;
        while (countries[free].getOwner() != -1) free++;
        long owned = Arrays.stream(countries).filter(c -> c.getOwner() != -1).count();
        game.countryClicked(free, false, false, 1);
        // Each player, the human included, gains exactly one country in the round, so the owned
        // count must rise by the number of player names.
        TestHost.waitUntil("the others' picks", () -> Arrays.stream(countries).filter(c -> c.getOwner() != -1).count()
                == owned + game.ops.playerNames.length, 10);
    }

    @Test
    void optionsMenusSetDiceTurnBoxThemeAndAppearance() throws Exception
    {
        LuxController lux = TestHost.lux();
        // The dice menus store their choice as a string and tick only the chosen item; the test
        // then goes back to 3 and 2, the defaults StartTest checks.
        TestHost.console("menu Options/Attack Dice/2");
        TestHost.console("menu Options/Defend Dice/1");
        assertEquals("2", defs.stringForKey("attackDice"));
        assertEquals("1", defs.stringForKey("defendDice"));
        assertEquals(List.of(0, 1, 0, 1, 0), List.of(lux.attackDice1.state(), lux.attackDice2.state(),
                lux.attackDice3.state(), lux.defendDice1.state(), lux.defendDice2.state()));
        TestHost.console("menu Options/Attack Dice/3");
        TestHost.console("menu Options/Defend Dice/2");

        TestHost.console("menu Options/Turn Box/incomes");
        // incomes is mode 2 and armies is mode 0, kept in both BottomBarView's static and the
        // defaults.
        assertEquals(2, TestHost.getStatic(BottomBarView.class, "turnBoxMode"));
        assertEquals(2, defs.integerForKey("turnBoxMode"));
        assertEquals(0, ((NSMenuItem) TestHost.get(lux, "menuTurnBoxArmies")).state());
        TestHost.console("menu Options/Turn Box/armies");
        assertEquals(0, TestHost.getStatic(BottomBarView.class, "turnBoxMode"));

        // a second theme in the user's folder, with its item as awakeFromNib adds one
        File theme = new File(TestHost.HOME, "Library/Application Support/Lux/Themes/Volcano");
        // The folder under the temporary home holds one file, black.color; the new item reuses
        // Ocean's action, so choosing it runs the same theme switch.
        theme.mkdirs();
        new File(theme, "black.color").createNewFile();
        NSMenu themes = ((NSMenuItem) TestHost.get(lux, "themesMenu")).submenu();
        NSMenuItem ocean = themes.itemWithTitle("Ocean");
        NSMenuItem volcano = themes.addItem("Volcano", ocean.action(), "");
        // Saved because starting a game raises the count; finally restores both the field and
        // regCount3.
        int count = (Integer) TestHost.get(lux, "sharewareCount");
        GameController game = TestHost.startGame("tiny", "", "Human", "Angry");
        try
        {
            pickCountry(game);
            TestHost.console("menu Options/Themes/Volcano");
            assertEquals("Volcano", game.luxView.getTheme());
            assertEquals("Volcano", defs.stringForKey("theme"));
            // stringFromColor writes red/green/blue, so 0.0/0.0/0.0 is black.
            assertEquals("0.0/0.0/0.0", LuxController.stringFromColor((NSColor) TestHost.get(game.luxView, "linesColor")));
            assertEquals(List.of(0, 1), List.of(ocean.state(), volcano.state()));
            TestHost.console("menu Options/Themes/Ocean");
            assertEquals("Ocean", game.luxView.getTheme());
            assertEquals(List.of(1, 0), List.of(ocean.state(), volcano.state()));

            // moving the fill slider twice sets the alpha of the players' colours, it does not compound it
            TestHost.console("set fillAlphaSlider 0.5");
            TestHost.console("set fillAlphaSlider 0.5");
            // Each shape line in the look output ends in red/green/blue/alpha, and shapes coloured
            // 1/1/1 are skipped. After one pick each, two players' countries remain, each at 0.5
            // after two moves of the slider, where compounding would give 0.25.
            Matcher shape = Pattern.compile("shape at .* colour ([\\d.]+/[\\d.]+/[\\d.]+)/([\\d.]+)")
                    .matcher(TestHost.console("look"));
            List<String> alphas = new ArrayList<>();
            while (shape.find()) if (!shape.group(1).equals("1/1/1")) alphas.add(shape.group(2));
            assertEquals(List.of("0.5", "0.5"), alphas);
        }
        finally
        {
            TestHost.closeGame(game);
            TestHost.set(lux, "sharewareCount", count);
            defs.setIntegerForKey(count, "regCount3");
            themes.removeItem(volcano);
            new File(theme, "black.color").delete();
            theme.delete();
            defs.setObjectForKey("Ocean", "theme");
        }
    }

    @Test
    void playerInfoListsStatsAndFollowsTheGame()
    {
        LuxController lux = TestHost.lux();
        int count = (Integer) TestHost.get(lux, "sharewareCount");
        // Three seats are filled, so rows 0 to 2 are compared.
        GameController game = TestHost.startGame("tiny", "", "Human", "Angry", "Pixie");
        try
        {
            TestHost.console("menu Game/Player Info");
            // The first look comes before any country is owned, the second after one round of
            // picks.
            for (int look = 0; look < 2; look++)
            {
                if (look == 1) pickCountry(game);
                String table = TestHost.console("look");
                for (int p = 0; p < 3; p++)
                {
                    int owned = 0, armies = 0;
                    for (Country c : game.world.countries)
                        if (c.getOwner() == p)
                        {
                            owned++;
                            armies += c.getArmies();
                        }
                    // The row is built from the world's own numbers, so it must match whatever the
                    // picks were; the Color column prints empty.
                    String row = "row " + p + ": Color= Player=" + game.ops.playerNames[p] + " Type="
                            + game.ops.playerTypes[p] + " Countries=" + owned + " Armies=" + armies
                            + " Income=" + game.world.calculatePlayerIncome(p);
                    assertTrue(table.contains(row), row + "\n" + table);
                }
            }
        }
        finally
        {
            TestHost.closeGame(game);
            TestHost.set(lux, "sharewareCount", count);
            defs.setIntegerForKey(count, "regCount3");
        }
    }
}
