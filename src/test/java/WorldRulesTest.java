/*
 * Checks the game model's rules directly on the LuxWorld of a live two-Human game on a small
 * board. The game is started once for the class and closed after all tests. The world is caught
 * while it waits for the first pick, so the tests set owners, armies, the current player and the
 * turn phase themselves through deal. They then call attack, fortifyArmies, cashCards and the
 * income methods. Card sets and set values are checked on Card and on the world's set counter, and
 * tests that change shared settings restore them in finally.
 */
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the game model rests on (cards, set values, attacks, fortifying, income), checked on
 * the world of a running game of two Human seats, which waits for clicks while the test sets it up.
 */
class WorldRulesTest
{
    private static GameController game;
    private static LuxWorld world;

    @BeforeAll
    static void startGame()
    {
        game = TestHost.startGame("small", "", "Human", "Human");
        world = game.world;
        // stasisMode turns true once the world stops for a human's click, and only then do the
        // tests start changing it.
        TestHost.waitUntil("the first pick", () -> (Boolean) TestHost.get(world, "stasisMode"), 10);
    }

    @AfterAll
    static void closeGame()
    {
        TestHost.closeGame(game);
    }

    /**
     * Odd countries to player 1, even ones to player 0, one army each; player 0's attack phase.
     * Never one owner for all countries at once, which would end the waiting world's game.
     */
    private static void deal()
    {
        // Odd countries go to player 1 first, so whatever owners the last test left, player 0
        // never owns every country at any step of the loops.
        for (int i = 1; i < world.countries.length; i += 2) world.setCountryOwner(i, 1);
        for (int i = 0; i < world.countries.length; i++)
        {
            if (i % 2 == 0) world.setCountryOwner(i, 0);
            world.setCountryArmies(i, 1);
        }
        // Phase 2 is the attack phase the attack test needs; the fortify test moves on to 3 and
        // the cards test to 0.
        world.currentPlayer = 0;
        world.turnPhase = 2;
    }

    /** A country with two neighbours or more. */
    private static int hub()
    {
        // Two neighbours are needed because the fortify test gives one to each player.
        for (Country c : world.countries) if (c.getAdjoiningList().length > 1) return c.getCode();
        throw new AssertionError("no country has two neighbours");
    }

    private static int notNextTo(int country)
    {
        // Returns the first other country that does not border the given one, for the not-adjacent
        // refusals.
        for (Country c : world.countries)
            if (c.getCode() != country && !c.isNextTo(country)) return c.getCode();
        throw new AssertionError("every country borders " + country);
    }

    @Test
    void aSetIsOneSymbolOrThreeAndTheBestSetTakesOwnedCountriesAndKeepsWildcards()
    {
        // The wildcard is symbol 3 on country -1; the other cards use symbols 0 to 2.
        Card wild = new Card(-1, 3);
        assertTrue(Card.isASet(new Card(0, 1), new Card(1, 1), new Card(2, 1)));
        // Three equal symbols or three different ones make a set; two alike and one different do
        // not, unless the third is the wildcard.
        assertTrue(Card.isASet(new Card(0, 0), new Card(1, 1), new Card(2, 2)));
        assertFalse(Card.isASet(new Card(0, 0), new Card(1, 0), new Card(2, 2)));
        assertTrue(Card.isASet(new Card(0, 0), new Card(1, 0), wild));

        Country[] countries = new Country[6];
        // Countries 0 to 2 belong to player 0 and 3 to 5 to player 1, so each player owns the
        // countries named on half the hand.
        for (int i = 0; i < 6; i++) countries[i] = new Country(i, i < 3 ? 0 : 1, null);
        Card[] theirs = {new Card(3, 0), new Card(4, 0), new Card(5, 0)};
        Card[] mine = {new Card(0, 1), new Card(1, 2), new Card(2, 0)};
        Card[] hand = {theirs[0], mine[0], theirs[1], mine[1], theirs[2], mine[2], wild};
        // Each player's best set is the one naming their own countries, and neither takes the
        // wildcard.
        assertArrayEquals(mine, Card.getBestSet(hand, 0, countries));
        assertArrayEquals(theirs, Card.getBestSet(hand, 1, countries));
        // two owned cards and the wildcard would give more armies, but the wildcard is kept
        hand = new Card[] {new Card(0, 1), theirs[0], new Card(1, 1), theirs[1], wild, theirs[2]};
        // Player 0's two owned cards share symbol 1, so only the wildcard could complete them; the
        // three symbol-0 cards are taken instead.
        assertArrayEquals(theirs, Card.getBestSet(hand, 0, countries));

        // Two pairs and no third symbol make no set, and getBestSet returns null.
        Card[] noSet = {new Card(0, 0), new Card(1, 0), new Card(2, 1), new Card(3, 1)};
        assertFalse(Card.containsASet(noSet));
        assertNull(Card.getBestSet(noSet, 0, countries));
    }

    @Test
    void cardsCashOnlyInTheCardsPhaseUnlessFiveAreHeld()
    {
        // deal leaves player 0 in phase 2, outside the cards phase.
        deal();
        Vector hand = world.agentsCards[0];
        Card[] set = {new Card(1, 0), new Card(3, 0), new Card(5, 0)};
        for (Card c : set) hand.add(c);
        // Read before cashing; armiesFromCards must equal this value afterwards.
        int value = world.getNextCardSetValue();
        try
        {
            // Holding only three cards outside the cards phase, the cash is refused and the hand
            // keeps all three.
            assertFalse(world.cashCards(set[0], set[1], set[2]));
            assertEquals(3, hand.size());
            hand.add(new Card(7, 1));
            hand.add(new Card(9, 2));
            // Five cards held allow the cash even in the attack phase, leaving two.
            assertTrue(world.cashCards(set[0], set[1], set[2]));
            assertEquals(2, hand.size());
            assertEquals(value, world.armiesFromCards);
            // in the cards phase three are enough
            world.turnPhase = 0;
            hand.add(new Card(11, 0));
            // The two left over (symbols 1 and 2) and the new symbol 0 are three different
            // symbols, a set.
            assertTrue(world.cashCards((Card) hand.get(0), (Card) hand.get(1), (Card) hand.get(2)));
            assertEquals(0, hand.size());
        }
        finally
        {
            // The shared hand and armies are cleared, so later tests start with no cards.
            hand.clear();
            world.armiesFromCards = 0;
        }
    }

    @Test
    void setValuesFollowTheChosenSequence()
    {
        // One row per cardSequence value from 0 to 4, giving the first nine set values; sequence 3
        // rises by 2 up to 10, then by 5.
        int[][] values = {
                {5, 5, 5, 5, 5, 5, 5, 5, 5},
                {4, 6, 8, 10, 12, 14, 16, 18, 20},
                {5, 10, 15, 20, 25, 30, 35, 40, 45},
                {4, 6, 8, 10, 15, 20, 25, 30, 35},
                {4, 6, 8, 10, 15, 20, 25, 10, 10}};
        int sequence = game.ops.cardSequence;
        try
        {
            for (int s = 0; s < values.length; s++)
            {
                game.ops.cardSequence = s;
                // -1 with the peak flag off restarts the counter, and each incrementCardSetValue
                // then moves to the next value in the row.
                TestHost.set(world, "nextCardSetValue", -1);
                TestHost.set(world, "cardPeakReached", false);
                for (int i = 0; i < values[s].length; i++)
                {
                    world.incrementCardSetValue();
                    assertEquals(values[s][i], world.getNextCardSetValue(), "sequence " + s + ", set " + (i + 1));
                }
            }
        }
        finally
        {
            // The sequence is put back and the counter restarted and moved once to its first
            // value, as the loop's first step does.
            game.ops.cardSequence = sequence;
            TestHost.set(world, "nextCardSetValue", -1);
            TestHost.set(world, "cardPeakReached", false);
            world.incrementCardSetValue();
        }
    }

    @Test
    void attacksAreRefusedOutOfTurnAndTheDiceFollowTheArmies()
    {
        deal();
        // a has neighbours, d is its first neighbour and far does not border a.
        int a = hub(), d = world.countries[a].getAdjoiningList()[0].getCode(), far = notNextTo(a);
        world.setCountryOwner(a, 0);
        world.setCountryOwner(d, 1);
        world.setCountryOwner(far, 1);
        world.setCountryArmies(a, 5);
        world.setCountryArmies(d, 5);
        int n = world.countries.length;
        // Each refusal has its own code: -6 a bad attacker, -7 a defender out of range, -1 an
        // attacker the current player doesn't own, -2 a target the attacker owns, -5 a target not
        // adjacent, -3 the wrong phase, and -4 only one army.
        assertEquals(-6, world.attack(-1, d, false, 3));
        assertEquals(-7, world.attack(a, n, false, 3));
        assertEquals(-1, world.attack(d, a, false, 3));
        assertEquals(-2, world.attack(a, a, false, 3));
        assertEquals(-5, world.attack(a, far, false, 3));
        world.turnPhase = 1;
        assertEquals(-3, world.attack(a, d, false, 3));
        world.turnPhase = 2;
        world.setCountryArmies(a, 1);
        assertEquals(-4, world.attack(a, d, false, 3));

        // 2 armies roll one die, whatever is asked, so one army falls
        world.setCountryArmies(a, 2);
        // The total is 2 + 5 = 7 before; one die means one army falls in all, leaving 6.
        world.attack(a, d, false, 3);
        assertEquals(6, world.countries[a].getArmies() + world.countries[d].getArmies());
        // 3 armies roll 2 dice; 2 or 3 dice against 2: two armies fall
        world.setCountryArmies(a, 3);
        world.setCountryArmies(d, 5);
        // The total is 3 + 5 = 8 before, two armies fall, and 6 remain.
        world.attack(a, d, false, 3);
        assertEquals(6, world.countries[a].getArmies() + world.countries[d].getArmies());
        world.setCountryArmies(a, 10);
        world.setCountryArmies(d, 10);
        // 0 comes back while both sides stand, and two of the 20 armies fall, leaving 18.
        assertEquals(0, world.attack(a, d, false, 3));
        assertEquals(18, world.countries[a].getArmies() + world.countries[d].getArmies());
        // till dead: on until the country falls
        world.setCountryArmies(a, 60);
        world.setCountryArmies(d, 20);
        // With 60 against 20 the attack goes on until d falls; it returns 7 instead of 0, and d
        // passes to player 0.
        assertEquals(7, world.attack(a, d, true, 3));
        assertEquals(0, world.countries[d].getOwner());
    }

    @Test
    void fortifyingIsRefusedOutOfTurnAndArmiesMoveOncePerTurn()
    {
        deal();
        int a = hub();
        world.setCountryOwner(a, 0);
        Country[] next = world.countries[a].getAdjoiningList();
        int mine = next[0].getCode(), theirs = next[1].getCode(), far = notNextTo(a);
        world.setCountryOwner(mine, 0);
        world.setCountryOwner(theirs, 1);
        world.setCountryOwner(far, 0);
        world.setCountryArmies(a, 6);
        world.setCountryArmies(mine, 2);
        // The fortify phase can start from player 0's attack phase, and turnPhase becomes 3.
        assertTrue(world.userCanStartFortifyPhase());
        assertEquals(3, world.turnPhase);

        int n = world.countries.length;
        // Refusal codes: -6 a bad source, -8 a target out of range, -1 zero armies, -2 a source
        // not owned, -3 a target not owned, -4 not adjacent, and below -10 the wrong phase.
        assertEquals(-6, world.fortifyArmies(1, -1, mine));
        assertEquals(-8, world.fortifyArmies(1, a, n));
        assertEquals(-1, world.fortifyArmies(0, a, mine));
        assertEquals(-2, world.fortifyArmies(1, theirs, a));
        assertEquals(-3, world.fortifyArmies(1, a, theirs));
        assertEquals(-4, world.fortifyArmies(1, a, far));
        world.turnPhase = 2;
        assertEquals(-10, world.fortifyArmies(1, a, mine));
        world.turnPhase = 3;

        // Two of a's six armies move, leaving a with 4 and mine with 2 + 2 = 4.
        assertEquals(1, world.fortifyArmies(2, a, mine));
        assertEquals(4, world.countries[mine].getArmies());
        // asking for all moves all but one
        assertEquals(1, world.fortifyArmies(4, a, mine));
        assertEquals(1, world.countries[a].getArmies());
        assertEquals(7, world.countries[mine].getArmies());
        // the armies that came in stay there this turn: only the one moveable army leaves
        assertEquals(1, world.fortifyArmies(6, mine, a));
        assertEquals(6, world.countries[mine].getArmies());
        assertEquals(-5, world.fortifyArmies(1, mine, a));
        // armies that moved once are spent even if the country is reinforced
        world.setCountryArmies(a, 5);
        // The same -5 that mine gave just above.
        assertEquals(-5, world.fortifyArmies(1, a, mine));
    }

    @Test
    void incomeIsAThirdOfTheCountriesAtLeastThreePlusWholeContinents()
    {
        deal();
        Country[] countries = world.countries;
        Board board = world.getBoard();
        int lone = 0;
        while (BoardHelper.continentSize(countries[lone].getContinent(), countries) < 2) lone++;
        world.setCountryOwner(lone, 1);
        // Player 0 owns all but one country: a third of that, rounded down, plus the bonus of
        // every continent but the broken one. With 40 countries, 39 / 3 = 13 before the bonuses.
        int expected = (countries.length - 1) / 3;
        for (int c = 0; c < board.getNumberOfContinents(); c++)
            if (c != countries[lone].getContinent()) expected += board.getContinentBonus(c);
        // Set after the lone country, so player 0 takes all the others whatever deal gave.
        for (Country c : countries) if (c.getCode() != lone) world.setCountryOwner(c.getCode(), 0);
        assertEquals(expected, game.getPlayerIncome(0));
        // One country is far below nine, so player 1 gets the minimum of 3.
        assertEquals(3, game.getPlayerIncome(1));
    }
}
