/*
 * Tests network play with a host and guests in one JVM, driving the program through console
 * commands and direct calls. host() fills the New Game sheet for a human seat against Angry with
 * network players allowed, then waits until its NetBoss logs that it is listening on the port.
 * Guests are further NetBoss objects connecting to 127.0.0.1. The fields snapshot the first seat's
 * name, the two network checkboxes and the game counter when each test instance is made, and
 * restoreSeats() puts them back in every test's finally block. Each test ends by waiting for port
 * 6619 to be free, so the next test can listen on it.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Network play: a host (NetBoss server on port 6619) and a guest in the same JVM, and the tracker. */
class NetworkTest
{
    /**
     * JUnit 5 makes a new instance for each test method by default, so these snapshots hold the
     * values seen just before that test.
     */
    private final LuxController lux = TestHost.lux();
    private final Vector games = (Vector) TestHost.get(lux, "games");
    private final NSTextField name1 = ((NSTextField[]) TestHost.get(lux, "names"))[0];
    private final String name = name1.stringValue();
    private final int allow = lux.allowNetworkPlayers.state(), listed = lux.internetPublic.state();
    /**
     * Restored by restoreSeats(), together with the "regCount3" default, so the test games are not
     * counted.
     */
    private final int played = (Integer) TestHost.get(lux, "sharewareCount");

    /** Hosts a game of Hoster (Human) against Angry on a tiny board, as a user does. */
    private GameController host(boolean listed)
    {
        TestHost.console("menu Game/New Game");
        TestHost.console("set kind1 Human");
        TestHost.console("set name1 Hoster");
        TestHost.console("set kind2 Angry");
        // Seats 3 to 6 are emptied, leaving just the two players.
        for (int i = 3; i <= 6; i++) TestHost.console("set kind" + i + " <no player>");
        TestHost.console("set boardSize tiny");
        // An empty board number lets the game pick a new map.
        TestHost.console("set boardNumber \"\"");
        TestHost.console("set initialCountries random");
        TestHost.console("set initialArmies random");
        TestHost.console("set allowNetworkPlayers 1");
        TestHost.console("set internetPublic " + (listed ? 1 : 0));
        // The game count before starting, so the game added by the start button is the last
        // element.
        int before = games.size();
        TestHost.console("press startButton");
        TestHost.waitUntil("the host's game", () -> games.size() > before, 5);
        GameController game = (GameController) games.lastElement();
        // Waiting for the listening line keeps guests from connecting before the server accepts
        // them.
        TestHost.waitUntil("the server", () -> log(game.netBoss).contains("listening for network players"), 10);
        return game;
    }

    private static String log(NetBoss boss)
    {
        // The NetBoss text view holds the chat and protocol lines that the tests search.
        return boss.textField.string();
    }

    private static void chat(NetBoss boss, String line)
    {
        boss.chatField.setStringValue(line);
        // Calling sendChat with the field acts like the user pressing return in it.
        boss.sendChat(boss.chatField);
    }

    private static boolean portFree()
    {
        // The port counts as free if it can be bound. try-with-resources closes the socket at
        // once, so the probe does not hold the port itself.
        try (ServerSocket s = new ServerSocket(6619))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Both boards show the host's map: same countries, neighbours, continents, owners and armies. */
    private static void assertSameMap(GameController a, GameController b)
    {
        // Built from a's board number, so both titles matching shows the guest got the host's map
        // number.
        String title = "Lux (tiny ID#" + a.ops.boardNumber + ")";
        // Also waits for both worlds to reach phase 3 before comparing countries.
        TestHost.waitUntil("both boards", () -> title.equals(a.boardWindow.title()) && title.equals(b.boardWindow.title())
                && a.world.gamePhase == 3 && b.world.gamePhase == 3, 30);
        Country[] x = a.world.countries, y = b.world.countries;
        assertEquals(x.length, y.length);
        for (int i = 0; i < x.length; i++)
        {
            assertEquals(x[i].getContinent(), y[i].getContinent());
            // Codes are compared in list order, not sorted, so the neighbour order must match as
            // well.
            assertEquals(codes(x[i]), codes(y[i]));
        }
        // Owners and armies reach the other board over the connection after the map does, so they
        // are polled rather than checked once.
        TestHost.waitUntil("the same owners and armies", () -> {
            for (int i = 0; i < x.length; i++)
                if (x[i].getOwner() != y[i].getOwner() || x[i].getArmies() != y[i].getArmies()) return false;
            return true;
        }, 10);
    }

    private static String codes(Country c)
    {
        return Arrays.toString(Arrays.stream(c.getAdjoiningList()).mapToInt(Country::getCode).toArray());
    }

    private void restoreSeats()
    {
        // The New Game sheet is opened so the name field and checkboxes can be reset, then closed
        // again.
        TestHost.console("menu Game/New Game");
        name1.setStringValue(name);
        lux.allowNetworkPlayers.setState(allow);
        lux.internetPublic.setState(listed);
        TestHost.console("close");
        TestHost.set(lux, "sharewareCount", played);
        NSUserDefaults.standardUserDefaults().setIntegerForKey(played, "regCount3");
    }

    /** The player seated at that board places its income on one of its countries by a click and ends its turn. */
    private static void playTurn(GameController game, GameController other, int player)
    {
        TestHost.waitUntil("the turn of player " + player, () -> game.world.currentPlayer == player
                && (Integer) TestHost.get(game.world, "userArmiesToPlace") > 0, 10);
        Country mine = Arrays.stream(game.world.countries).filter(c -> c.getOwner() == player).findFirst().get();
        // The expected total assumes that the click, with true as its second argument, places
        // every army left at once.
        int armies = mine.getArmies() + (Integer) TestHost.get(game.world, "userArmiesToPlace");
        game.countryClicked(mine.getCode(), true, false, 1);
        game.buttonEndTurn(null);
        // The turn counts as done only when the other board shows the new army count and another
        // current player.
        TestHost.waitUntil("the other board", () -> other.world.countries[mine.getCode()].getArmies() == armies
                && other.world.currentPlayer != player, 10);
    }

    @Test
    void hostAndGuestChatStartVoteAndTheHostTakesOverTheLostGuest()
    {
        GameController host = host(false);
        NetBoss server = host.netBoss;
        try
        {
            // Connects a guest named Guest to the host's server on this machine.
            NetBoss guest = new NetBoss("127.0.0.1", "Guest");
            TestHost.waitUntil("the guest", () -> log(server).contains("<< Guest has joined from 127.0.0.1 >>"), 10);
            TestHost.waitUntil("the guest's view of the game", () -> guest.control != null, 10);
            assertTrue(log(guest).contains("Guest has guest status until the next game starts"));

            // A second connection under a name in use, whether a guest's or the host's, is refused
            // and disconnected.
            for (String taken : new String[] {"Guest", "Hoster"})
            {
                NetBoss refused = new NetBoss("127.0.0.1", taken);
                TestHost.waitUntil("the refusal", () -> log(refused).contains("[Connection terminated by remote host]"), 10);
                assertTrue(log(refused).contains("<< Somebody is already using the name '" + taken + "' >>"));
                refused.chatWindow.close();
            }

            chat(server, "hello guest");
            TestHost.waitUntil("the host's chat", () -> log(guest).contains("Hoster: hello guest"), 5);
            chat(guest, "hi host");
            TestHost.waitUntil("the guest's chat", () -> log(server).contains("Guest: hi host"), 5);
            // The guest's player list shows names only; the server's list also shows each guest's
            // address.
            chat(guest, "/users");
            TestHost.waitUntil("the player list", () -> log(guest).contains("<< Hoster >>\n<< Guest >>"), 5);
            chat(server, "/users");
            assertTrue(log(server).contains("<< Player List >>\n<< Hoster >>\n<< Guest - 127.0.0.1 >>"));
            chat(guest, "/start");
            assertTrue(log(guest).contains("[Only the server can start the game]"));

            // /start seats the guest in the computer seat
            GameController view = guest.control;
            // After /start both seats are Human and seat 1 is named Guest. Only the guest's board
            // controls seat 1, and the host's board controls only seat 0.
            chat(server, "/start");
            assertEquals(List.of("Human", "Human"), List.of(host.ops.playerTypes));
            assertEquals("Guest", host.ops.playerNames[1]);
            TestHost.waitUntil("the guest's seat", () -> view.ops.guiControl[1] && !view.ops.guiControl[0], 10);
            assertFalse(host.ops.guiControl[1]);
            assertSameMap(host, view);

            // a turn each by clicks, the host's and then the guest's: each board follows the other
            playTurn(host, view, 0);
            playTurn(view, host, 1);

            // the guest's vote is half of the two humans: both load the same next map
            int board = host.ops.boardNumber;
            view.buttonVoteNextMap.setState(1);
            view.buttonVote(view.buttonVoteNextMap);
            TestHost.waitUntil("the next map", () -> host.ops.boardNumber != board && host.ops.boardNumber != -1, 10);
            assertSameMap(host, view);

            // the guest's program closes: the host is offered its nation
            TestHost.clearOutput();
            TestHost.closeGame(view);
            TestHost.waitUntil("the lost client", () -> TestHost.output().contains("sheet \"Client Lost\""), 10);
            // Taking over hands the lost guest's seat to the host's board.
            String answer = TestHost.console("answer Take It Over");
            assertTrue(answer.contains("<< 'Hoster' is now controlling player 'Guest' >>"), answer);
            assertTrue(host.ops.guiControl[1]);

            // /end removes the host's game from the game list but leaves the server's chat window
            // open.
            chat(server, "/end");
            assertFalse(games.contains(host));
            assertTrue(log(server).endsWith("[The game was ended by the server]\n"));
            assertTrue(server.chatWindow.isVisible());
            server.chatWindow.close();
            TestHost.waitUntil("port 6619 to be free", NetworkTest::portFree, 10);
        }
        finally
        {
            TestHost.closeGame(host);
            if (server.chatWindow.isVisible()) server.chatWindow.close();
            restoreSeats();
        }
    }

    @Test
    void aPublicGameIsListedOnTheTrackerAndJoinedFromTheList() throws IOException
    {
        // An HTTP server on any free port (0) with the arguments "2.4" and "". The standard
        // http.proxyHost and http.proxyPort properties route HTTP requests through it, so the
        // tracker talks to it.
        HttpServer web = new WebStandIn("2.4", "").start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + web.getAddress().getPort());
        GameController host = null;
        try
        {
            host = host(true);
            NetBoss server = host.netBoss;
            TestHost.waitUntil("the registration", () -> log(server).contains(
                    "[Registered successfully with LuxTracker from address 127.0.0.1]"), 15);

            // Any list load already running must finish first, so opening the Join window starts a
            // fresh one.
            TestHost.waitUntil("no list loading", () -> !(Boolean) TestHost.getStatic(JoinGame.class, "joinListThreadRunning"), 30);
            TestHost.console("menu Game/Join Network Game");
            JoinGame join = (JoinGame) TestHost.getStatic(JoinGame.class, "singleton");
            NSTextField words = (NSTextField) TestHost.get(join, "connectWords");
            TestHost.waitUntil("the host list", () -> words.stringValue().equals("1 hosts found")
                    && !(Boolean) TestHost.getStatic(JoinGame.class, "joinListThreadRunning"), 10);
            assertTrue(TestHost.console("look").contains("row 0: Name=Hoster IP=127.0.0.1 Players=1 Board=tiny Version=2.4"));
            TestHost.console("set nickField Lister");
            // The address field is emptied so the join uses the selected row of the host list.
            TestHost.console("set ipField \"\"");
            TestHost.console("press joinSelectedButton");
            TestHost.waitUntil("the guest", () -> log(server).contains("<< Lister has joined from 127.0.0.1 >>"), 10);
            // The tracker's host list must show two players once Lister has joined.
            TestHost.waitUntil("the new count", () -> hosts().contains("<numberOfPlayers>2</numberOfPlayers>"), 10);
            // the tracker's next interrupt must find it asleep again, not still reading the answer
            Thread tracker = (Thread) TestHost.getStatic(LuxTracker.class, "regThread");
            // A thread whose stack holds a method starting with "sleep" has finished reading its
            // answer and is waiting again.
            TestHost.waitUntil("the tracker's sleep", () -> Arrays.stream(tracker.getStackTrace())
                    .anyMatch(f -> f.getMethodName().startsWith("sleep")), 10);

            // the guest leaves, then the host: the tracker counts down and drops the game
            TestHost.waitUntil("the guest's view of the game", () -> viewOf(server) != null, 10);
            TestHost.closeGame(viewOf(server));
            TestHost.waitUntil("the count back", () -> hosts().contains("<numberOfPlayers>1</numberOfPlayers>"), 10);
            TestHost.closeGame(host);
            TestHost.waitUntil("port 6619 to be free", NetworkTest::portFree, 10);
            TestHost.waitUntil("the removal", () -> !hosts().contains("<host>"), 10);
        }
        finally
        {
            if (host != null) TestHost.closeGame(host);
            // Proxy properties are JVM-wide, so they are cleared before the HTTP server stops.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            web.stop(0);
            restoreSeats();
        }
    }

    @Test
    void aLostServerEndsTheGuestsGame()
    {
        GameController host = host(false);
        try
        {
            NetBoss guest = new NetBoss("127.0.0.1", "Guest");
            // doneCreation is awaited, so the guest's game is fully built before the host goes
            // away.
            TestHost.waitUntil("the guest's view of the game", () -> guest.control != null && guest.control.doneCreation, 10);
            GameController view = guest.control;
            TestHost.clearOutput();
            // Closing the host's game drops the connection and shows a Connection Lost sheet on
            // the guest's side.
            TestHost.closeGame(host);
            TestHost.waitUntil("the lost server", () -> TestHost.output().contains(
                    "sheet \"Connection Lost\": The network connection to the server was lost."), 10);
            assertTrue(log(guest).contains("[Connection terminated by remote host]"));
            // Answering the sheet removes the guest's game from the game list.
            TestHost.console("answer OK");
            assertFalse(games.contains(view));
            TestHost.waitUntil("port 6619 to be free", NetworkTest::portFree, 10);
        }
        finally
        {
            TestHost.closeGame(host);
            restoreSeats();
        }
    }

    /** The guest's game in this JVM: the one that joined that server. */
    private GameController viewOf(NetBoss server)
    {
        // Iterates a snapshot array, because the game list can change while games open and close.
        for (Object g : games.toArray())
            if (((GameController) g).netBoss != server && !((GameController) g).masterControl) return (GameController) g;
        return null;
    }

    private static String hosts()
    {
        // Returns the host list text from the tracker.
        try
        {
            return LuxTracker.getHostList();
        }
        catch (IOException e)
        {
            // On failure the exception text is returned, so the polling conditions just fail and
            // retry instead of throwing.
            return e.toString();
        }
    }
}
