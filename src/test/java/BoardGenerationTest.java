/*
 * Checks map generation in two ways. The first test pins the tiny board's window frame through the
 * "boardSizetinyRect" default and starts a two-human game. It records the picked board number, the
 * layout and one country's shape bounds, then restarts with that number in a larger frame. It
 * expects the same layout with only the drawing scaled, and restores the saved default in a
 * finally block. The second test builds LoadBoard directly for all five sizes and 300 seeds each,
 * checking the country count, the bonuses and whether the map is connected.
 */
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Board generation (LoadBoard): a size and a number give one map, whatever the window; every map is whole. */
class BoardGenerationTest
{
    /** Each country's continent and neighbour codes, then each continent's bonus. */
    private static List<String> layout(LuxWorld world)
    {
        // Neighbour codes are sorted, so two maps compare equal even when their adjoining lists
        // come in another order.
        List<String> layout = new ArrayList<>();
        for (Country c : world.countries)
        {
            int[] near = Arrays.stream(c.getAdjoiningList()).mapToInt(Country::getCode).sorted().toArray();
            layout.add(c.getContinent() + " " + Arrays.toString(near));
        }
        Board board = world.getBoard();
        for (int k = 0; k < board.getNumberOfContinents(); k++) layout.add("bonus " + board.getContinentBonus(k));
        return layout;
    }

    @Test
    void oneSizeAndNumberGiveTheSameMapAtAnyWindowSize()
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Kept to be written back at the end of the test, whatever happens in between.
        String saved = defs.stringForKey("boardSizetinyRect");
        // The second frame is 1.5 times the first in width and height, so the scaled positions can
        // be predicted.
        NSRect first = new NSRect(100, 100, 600, 300), second = new NSRect(50, 80, 900, 450);
        try
        {
            // Stored in NSRect's string form, which is also what the frame check below compares.
            defs.setObjectForKey(first.toString(), "boardSizetinyRect");
            GameController game = TestHost.startGame("tiny", "", "Human", "Human");
            int number = game.ops.boardNumber;
            List<String> layout;
            NSRect shape;
            try
            {
                // An empty board number makes the game pick one, and that number must be
                // non-negative.
                assertTrue(number >= 0, "a number was picked");
                assertEquals("Lux (tiny ID#" + number + ")", game.boardWindow.title());
                assertEquals(first.toString(), game.boardWindow.frame().toString());
                assertEquals(12, game.world.countries.length);
                Board board = game.world.getBoard();
                int[] count = new int[board.getNumberOfContinents()];
                for (Country c : game.world.countries) count[c.getContinent()]++;
                // Each continent's bonus equals its number of countries, e.g. a continent of 4
                // countries gives a bonus of 4.
                for (int k = 0; k < count.length; k++) assertEquals(count[k], board.getContinentBonus(k));
                layout = layout(game.world);
                shape = ((NSRect[]) TestHost.get(game.luxView, "shapeBounds"))[5];
                assertTrue(TestHost.console("look").contains("shape at "), "look shows the countries");
            }
            finally
            {
                TestHost.closeGame(game);
            }

            defs.setObjectForKey(second.toString(), "boardSizetinyRect");
            // Passing the recorded number asks for the same map again instead of a new pick.
            game = TestHost.startGame("tiny", "" + number, "Human", "Human");
            try
            {
                assertEquals("Lux (tiny ID#" + number + ")", game.boardWindow.title());
                assertEquals(second.toString(), game.boardWindow.frame().toString());
                // The whole layout, continents, neighbours and bonuses, must not depend on the
                // window size.
                assertEquals(layout, layout(game.world));
                NSRect again = ((NSRect[]) TestHost.get(game.luxView, "shapeBounds"))[5];
                // x scales with width: a midX of 200 becomes 300. The y scale leaves 34 out of
                // both heights, so a midY of 133 becomes 133 * 416 / 266 = 208.
                assertEquals(shape.midX() * 900 / 600, again.midX(), 0.01f, "only the drawing is scaled");
                assertEquals(shape.midY() * (450 - 34) / (300 - 34), again.midY(), 0.01f);
            }
            finally
            {
                TestHost.closeGame(game);
            }
        }
        finally
        {
            // Written back even when an assertion fails, since the default outlives the test run.
            defs.setObjectForKey(saved, "boardSizetinyRect");
        }
    }

    @Test
    void everySizeGivesConnectedMapsWhoseBonusesCountTheirCountries()
    {
        // Expected country counts, indexed like LoadBoard.SIZES from 0 to 4.
        int[] countries = {12, 20, 30, 42, 60};
        for (int size = 0; size < 5; size++)
            for (int seed = 0; seed < 300; seed++)
            {
                LoadBoard map = new LoadBoard(size, seed);
                String which = LoadBoard.SIZES[size] + " #" + seed;
                int n = map.rects.length;
                assertEquals(countries[size], n, which);
                int[] count = new int[map.bonus.length];
                // Counts each continent's countries from the per-country continent codes; the
                // bonus array must match element for element.
                for (int c : map.contCodes) count[c]++;
                assertArrayEquals(count, map.bonus, which);

                // Breadth-first search from country 0: queue holds countries in the order they are
                // found, and found is both their count and the queue's end.
                boolean[] reached = new boolean[n];
                int[] queue = new int[n];
                int found = 1;
                reached[0] = true;
                for (int q = 0; q < found; q++)
                    for (int b = 0; b < n; b++)
                    {
                        // Each adjacency cell must match its mirror. Once the map is connected,
                        // every row is visited, so the whole matrix is checked.
                        assertEquals(map.adjoining[queue[q]][b], map.adjoining[b][queue[q]], which);
                        if (map.adjoining[queue[q]][b] && !reached[b])
                        {
                            reached[b] = true;
                            queue[found++] = b;
                        }
                    }
                // Only if every country was reached from country 0 is the map one connected piece.
                assertEquals(n, found, which + " is connected");
            }
    }
}
