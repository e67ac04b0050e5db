/*
 * Compiles a small agent from source into the agents folder under the test home and writes a file
 * of plain text named Broken.class beside it. It then reloads the main menu so that the seat
 * pop-ups list both agents after "-- Other --", which follows Quo. A tiny game between the two
 * then runs to its end. The test checks that Pluck ran from its own AgentLoader, that Broken
 * played as BoringAgent with a console message, and that Pluck printed its first placement and
 * first attack. The finally block closes the game, empties and removes the folder, and reloads the
 * menu so that later tests see the built-in list.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Agent loading: a user's agent class in ~/Library/Application Support/Lux/Agents shows and plays; one that fails to load plays as Boring. */
class AgentLoadingTest
{
    /**
     * Places all its armies on its largest country that borders an enemy, and attacks wherever it
     * outnumbers the defender. It prints only its first placement result and its first attack
     * result, which the test looks for in the output.
     */
    private static final String PLUCK =
            "public class Pluck implements LuxAgent {\n"
            + "  private int me; private Board board; private boolean placed, attacked;\n"
            + "  public String name() { return \"Pluck\"; }\n"
            + "  public void setPrefs(int id, Board board) { me = id; this.board = board; }\n"
            + "  public int pickCountry() { return -1; }\n"
            + "  public void placeInitialArmies(int n) { placeArmies(n); }\n"
            + "  public void cardsPhase(Card[] cards) { }\n"
            + "  public void placeArmies(int n) {\n"
            + "    Country best = null;\n"
            + "    for (Country c : board.getCountries())\n"
            + "      for (Country d : c.getAdjoiningList())\n"
            + "        if (c.getOwner() == me && d.getOwner() != me && (best == null || c.getArmies() > best.getArmies())) best = c;\n"
            + "    boolean done = board.placeArmies(n, best.getCode());\n"
            + "    if (!placed) System.out.println(\"Pluck placed \" + done);\n"
            + "    placed = true;\n"
            + "  }\n"
            + "  public void attackPhase() {\n"
            + "    for (Country c : board.getCountries())\n"
            + "      for (Country d : c.getAdjoiningList())\n"
            + "        if (c.getOwner() == me && d.getOwner() != me && c.getArmies() > d.getArmies()) {\n"
            + "          int result = board.attack(c.getCode(), d.getCode(), true);\n"
            + "          if (!attacked) System.out.println(\"Pluck attacked \" + result);\n"
            + "          attacked = true;\n"
            + "        }\n"
            + "  }\n"
            + "  public int moveArmiesIn(int a, int d) { return board.getCountries()[a].getArmies() - 1; }\n"
            + "  public void fortifyPhase() { }\n"
            + "  public int howManyDefenceDice(int a, int d) { return 2; }\n"
            + "  public String youWon() { return \"Plucky.\"; }\n"
            + "}\n";

    /**
     * The item titles in menu order, so that positions such as that of "-- Other --" can be
     * compared.
     */
    private static List<String> titles(NSPopUpButton popup)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.numberOfItems(); i++) titles.add(popup.itemAtIndex(i).title());
        return titles;
    }

    /** Loads MainMenu again, as a new start of the program does, so the seats list the agents folder. */
    private static void restart()
    {
        NSApplication.loadNibNamed("MainMenu", NSApplication.sharedApplication());
        TestHost.console("close");
    }

    @Test
    void aUsersAgentPlaysAndOneThatFailsToLoadPlaysAsBoring() throws Exception
    {
        File agents = new File(TestHost.HOME, "Library/Application Support/Lux/Agents");
        File source = new File(Files.createTempDirectory("agentsrc").toFile(), "Pluck.java");
        Files.writeString(source.toPath(), PLUCK);
        // The directory or jar that holds the game's classes, put on the compiler's class path so
        // that Pluck can see LuxAgent, Board and Country.
        String classes = new File(LuxAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        agents.mkdirs();
        GameController game = null;
        try
        {
            // An exit code of zero means Pluck.class was written straight into the agents folder.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-cp", classes, "-d", agents.getPath(), source.getPath()));
            // The contents are not class bytes, so loading Broken must fail.
            Files.writeString(new File(agents, "Broken.class").toPath(), "not a class");
            restart();
            List<String> titles = titles(((NSPopUpButton[]) TestHost.get(TestHost.lux(), "kinds"))[1]);
            int other = titles.indexOf("-- Other --");
            assertTrue(other > titles.indexOf("Quo"));
            // Only the two user agents follow "-- Other --", in either order, hence the set
            // comparison.
            assertEquals(Set.of("Broken", "Pluck"), Set.copyOf(titles.subList(other + 1, other + 3)));

            TestHost.clearOutput();
            // started is a final copy of game so that the lambda below can read it.
            GameController started = game = TestHost.startGame("tiny", "", "Pluck", "Broken");
            LuxWorld world = game.world;
            TestHost.waitUntil("the end of the game", () -> (Boolean) TestHost.get(started, "gameIsOver"), 60);
            assertEquals("Pluck", world.getAgentName(0));
            // The class must come from AgentLoader rather than the class path, which proves it was
            // loaded from the agents folder.
            assertInstanceOf(AgentLoader.class, ((LuxAgent[]) TestHost.get(world, "agents"))[0].getClass().getClassLoader());
            assertEquals("BoringAgent", world.getAgentName(1));
            String out = TestHost.output();
            assertTrue(out.contains("could not load agent 'Broken', using BoringAgent instead"), out);
            assertTrue(out.contains("Pluck placed true"), out);
            assertTrue(out.contains("Pluck attacked "), out);
            assertFalse(out.contains("oops"), out);
        }
        finally
        {
            if (game != null) TestHost.closeGame(game);
            // Runs even when an assertion fails, so no user agent is left behind for other tests.
            for (File f : agents.listFiles()) f.delete();
            agents.delete();
            restart();
        }
    }
}
