import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A local game of two Human seats, played by clicks on the map and the bottom bar, the cards and
 * the keys. Nothing moves on its own, so the test waits for the world to wait for the next click.
 */
class HumanTurnTest
{
    private static void awaitClick(String what, LuxWorld world, BooleanSupplier state)
    {
        TestHost.waitUntil(what, () -> (Boolean) TestHost.get(world, "stasisMode") && state.getAsBoolean(), 10);
    }

    private static int ownedBy(LuxWorld world, int player)
    {
        for (Country c : world.countries) if (c.getOwner() == player) return c.getCode();
        throw new AssertionError("player " + player + " owns nothing");
    }

    private static int armies(LuxWorld world, int country)
    {
        return world.countries[country].getArmies();
    }

    @Test
    void twoHumansPickPlaceAttackMoveInFortifyEndTurnAndCashCards()
    {
        LuxController lux = TestHost.lux();
        int gamesCounted = (Integer) TestHost.get(lux, "sharewareCount");
        GameController game = TestHost.startGame("tiny", "", "Human", "Human");
        LuxWorld world = game.world;
        BottomBarView bar = game.bottomBarView;
        try
        {
            // one click picks a free country for the player whose turn it is
            for (int picks = 0; picks < world.countries.length; picks++)
            {
                awaitClick("a pick", world, () -> world.gamePhase == 1);
                int player = world.currentPlayer, free = ownedBy(world, -1);
                game.countryClicked(free, false, false, 1);
                assertEquals(player, world.countries[free].getOwner());
            }

            // initial armies come 4 a round: a click places the armies chosen, shift the rest
            awaitClick("initial armies", world, () -> world.gamePhase == 2);
            int mine = ownedBy(world, world.currentPlayer), before = armies(world, mine);
            assertEquals(4, bar.getFluxArmies());
            game.countryClicked(mine, false, false, 2);
            assertEquals(before + 2, armies(world, mine));
            assertEquals(2, bar.getFluxArmies());
            game.countryClicked(mine, true, false, 1);
            assertEquals(before + 4, armies(world, mine));
            while (true)
            {
                awaitClick("the next round", world, () -> world.gamePhase >= 2);
                if (world.gamePhase == 3) break;
                game.countryClicked(ownedBy(world, world.currentPlayer), true, false, 1);
            }
            assertEquals(40, BoardHelper.getPlayerArmies(0, world.countries));
            assertEquals(40, BoardHelper.getPlayerArmies(1, world.countries));

            // the turn: income to place, then attack from a country of 100 armies
            awaitClick("the first turn", world, () -> world.turnPhase == 0);
            int a = world.currentPlayer, b = 1 - a;
            assertEquals(game.getPlayerIncome(a), bar.getFluxArmies());
            assertTrue(game.buttonEndTurn.isEnabled());
            int from = 0, to = world.countries[0].getAdjoiningList()[0].getCode();
            world.setCountryOwner(from, a);
            world.setCountryOwner(to, b);
            game.countryClicked(from, true, false, 1);
            assertEquals(2, world.turnPhase);
            assertEquals(0, bar.getFluxArmies());
            world.setCountryArmies(from, 100);
            world.setCountryArmies(to, 20);
            // a plain click rolls once (3 dice against 2); command attacks till one side is done
            game.countryClicked(to, false, LuxOptions.attackTillDead, 1);
            assertEquals(118, armies(world, from) + armies(world, to));
            assertEquals(b, world.countries[to].getOwner());
            game.countryClicked(to, LuxOptions.autoAdvance, !LuxOptions.attackTillDead, 1);
            assertEquals(a, world.countries[to].getOwner());

            // without auto-advance the dice move in and the rest waits in the bar's tokens
            assertEquals(22, world.turnPhase);
            assertEquals(1, armies(world, from));
            assertEquals(3, armies(world, to));
            int flux = bar.getFluxArmies();
            assertTrue(flux > 50 && flux < 100, "armies to move in: " + flux);
            TestHost.console("click 10 17");
            int token = bar.getNumberSelectedArmies();
            assertEquals(50, token);
            game.countryClicked(to, false, false, token);
            assertEquals(3 + token, armies(world, to));
            assertEquals(flux - token, bar.getFluxArmies());
            game.countryClicked(from, true, false, 1);
            assertEquals(1 + flux - token, armies(world, from));
            assertEquals(2, world.turnPhase);

            // Fortify: armies that arrived this turn stay where they are
            game.buttonFortify(game);
            assertEquals(3, world.turnPhase);
            assertFalse(game.buttonFortify.isEnabled());
            int stay = armies(world, to);
            game.countryClicked(from, false, false, 1);
            assertEquals(flux - token, bar.getFluxArmies());
            game.countryClicked(to, true, false, 1);
            assertEquals(1, armies(world, from));
            game.countryClicked(to, false, false, 1);
            assertEquals(stay - 1, bar.getFluxArmies());
            game.countryClicked(to, true, false, 1);
            assertEquals(0, bar.getFluxArmies());

            // End Turn: a card for the conquest; the other player comes with five cards in hand
            for (int i = 0; i < 5; i++) world.agentsCards[b].add(new Card(from, i < 3 ? 0 : 1));
            game.buttonEndTurn(game);
            assertEquals(1, world.agentsCards[a].size());
            awaitClick("the second turn", world, () -> world.currentPlayer == b && world.turnPhase == 0);
            int income = bar.getFluxArmies(), value = game.getNextCardSetValue();

            // more than 4 cards: they show by themselves and stay until a set is cashed
            assertTrue(game.luxView.cardsMode());
            assertFalse(game.buttonCards.isEnabled());
            game.buttonCards(game);
            assertTrue(game.luxView.cardsMode());
            game.buttonCashSet(game);
            assertFalse(game.luxView.cardsMode());
            assertEquals(2, world.agentsCards[b].size());
            assertEquals(1, ((Card) world.agentsCards[b].get(0)).getSymbol());
            assertEquals(1, ((Card) world.agentsCards[b].get(1)).getSymbol());
            assertEquals(income + value, bar.getFluxArmies());
            assertEquals("Cards (2)", game.buttonCards.title());

            // the keys: c shows and hides the cards, e ends the turn
            TestHost.console("key c");
            assertTrue(game.luxView.cardsMode());
            TestHost.console("key c");
            assertFalse(game.luxView.cardsMode());

            // shift advances all but one army at once
            int p = ownedBy(world, b), q = world.countries[p].getAdjoiningList()[0].getCode();
            game.countryClicked(p, true, false, 1);
            world.setCountryOwner(q, a);
            world.setCountryArmies(p, 60);
            world.setCountryArmies(q, 1);
            game.countryClicked(q, !LuxOptions.autoAdvance, !LuxOptions.attackTillDead, 1);
            assertEquals(b, world.countries[q].getOwner());
            assertEquals(1, armies(world, p));
            assertEquals(2, world.turnPhase);
            TestHost.console("key e");
            awaitClick("the third turn", world, () -> world.currentPlayer == a && world.turnPhase == 0);
            assertEquals(3, world.agentsCards[b].size());
        }
        finally
        {
            TestHost.closeGame(game);
            TestHost.set(lux, "sharewareCount", gamesCounted);
            NSUserDefaults.standardUserDefaults().setIntegerForKey(gamesCounted, "regCount3");
        }
    }
}
