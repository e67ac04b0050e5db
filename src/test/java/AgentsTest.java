/*
 * Runs each computer opponent through whole games on a tiny board and checks what a finished game
 * leaves behind. The first test plays five pairs and reads each agent's played and won counters
 * from the user defaults before each game. Afterwards it expects each played count up by one, the
 * pair's combined wins up by exactly one, the winner named in the game-over text, and no refusal
 * or error phrase in the captured output. The second test replays a finished game, then lets
 * autoplay load the next map.
 */
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The ten computer opponents: each plays legal turns to the end of a game, which is ranked under its name. */
class AgentsTest
{
    /**
     * Counters persist in the user defaults across runs, so callers compare before and after
     * values rather than absolute ones.
     */
    private static int played(String agent)
    {
        return NSUserDefaults.standardUserDefaults().integerForKey("agentGamesPlayed_" + agent);
    }

    private static int won(String agent)
    {
        return NSUserDefaults.standardUserDefaults().integerForKey("agentGamesWon_" + agent);
    }

    @Test
    void eachAgentPlaysLegallyToAWinnerAndIsRanked()
    {
        String[][] round = {{"Angry", "Communist"}, {"Stinky", "Cluster"}, {"Pixie", "Shaft"}, {"Yakool", "Bort"}, {"Boscoe", "Quo"}};
        for (String[] pair : round)
        {
            // Snapshot taken before the game starts, so the checks after it see only this game's
            // increments.
            int[] played = {played(pair[0]), played(pair[1])};
            // Wins are summed because either agent may win; exactly one of the two counters must
            // grow.
            int wins = won(pair[0]) + won(pair[1]);
            // Emptied first so the phrase scan after the game sees only this pair's output.
            TestHost.clearOutput();
            GameController game = TestHost.startGame("tiny", "", pair);
            try
            {
                LuxWorld world = game.world;
                TestHost.waitUntil(pair[0] + " against " + pair[1] + " to end", () -> (Boolean) TestHost.get(game, "gameIsOver"), 60);
                // Takes the winner as the owner of country 0, so it depends on the winner holding
                // every country when the game is over.
                String winner = world.getAgentName(world.countries[0].getOwner());
                assertTrue(TestHost.get(game.luxView, "gameOverText").toString().contains("(" + winner + ")"));
                assertEquals(played[0] + 1, played(pair[0]));
                assertEquals(played[1] + 1, played(pair[1]));
                assertEquals(wins + 1, won(pair[0]) + won(pair[1]));
                String out = TestHost.output();
                for (String refusal : new String[] {"oops", "i don't think so", "didn't place all", "There was an error", "Wowser", "caught an exception"})
                    assertFalse(out.contains(refusal), pair[0] + " against " + pair[1] + ": " + out);
            }
            finally
            {
                // Closed even when an assertion fails, so the next pair's game starts without this
                // one.
                TestHost.closeGame(game);
            }
        }
    }

    @Test
    void replayPlaysTheSameMapAndAutoplayStartsTheNextOne()
    {
        int played = played("Angry");
        GameController game = TestHost.startGame("tiny", "", "Angry", "Communist");
        try
        {
            String title = game.boardWindow.title();
            LuxWorld world = game.world;
            // The game has ended once the world thread is gone and Angry's played counter has
            // risen by one.
            TestHost.waitUntil("the end of the game", () -> TestHost.get(world, "worldThread") == null && played("Angry") == played + 1, 60);
            // the reset for the replay puts the cards still held back into the deck
            world.agentsCards[1].add(new Card(-1, 3));
            Vector deck = (Vector) TestHost.get(world, "cardDeck");
            int cards = deck.size();
            for (Vector hand : world.agentsCards) cards += hand.size();
            world.clearForReuse();
            assertEquals(cards, deck.size());
            TestHost.console("menu Options/Autoplay");
            TestHost.console("press buttonReplay");
            TestHost.waitUntil("the end of the replay", () -> played("Angry") == played + 2, 60);
            // A replay reuses the same world object and keeps the window title, and so the board
            // number.
            assertSame(world, game.world);
            assertEquals(title, game.boardWindow.title());

            // autoplay waits 3 s before the next map; it is turned off meanwhile so that map stays the last
            Thread thread = (Thread) TestHost.get(world, "worldThread");
            // A world thread in TIMED_WAITING after game over marks the pause before the next map.
            TestHost.waitUntil("the pause", () -> (Boolean) TestHost.get(game, "gameIsOver") && thread.getState() == Thread.State.TIMED_WAITING, 5);
            TestHost.console("menu Options/Autoplay");
            TestHost.waitUntil("the next map", () -> !title.equals(game.boardWindow.title()), 10);
            assertNotSame(world, game.world);
            assertEquals("Lux (tiny ID#" + game.ops.boardNumber + ")", game.boardWindow.title());
            TestHost.waitUntil("the end of the next map", () -> (Boolean) TestHost.get(game, "gameIsOver") && played("Angry") == played + 3, 60);
        }
        finally
        {
            // Autoplay is stored in the user defaults, so it is switched back off here if the test
            // left it on.
            if ("true".equals(NSUserDefaults.standardUserDefaults().stringForKey("autoplay")))
                TestHost.console("menu Options/Autoplay");
            TestHost.closeGame(game);
        }
    }
}
