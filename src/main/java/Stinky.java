import java.util.Random;
import java.util.Vector;

/**
 * Easy. Picks, places, attacks, moves and fortifies at random among the legal moves, a few fights
 * a turn and one more every ten turns. Only when far ahead does it set its mind on winning.
 */
public class Stinky implements LuxAgent
{
	private int me, turns;
	private Board board;
	private Random rand = new Random();

	public String name(){return "Stinky";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
	}

	/** A random country of the owner (-1 for a free one) with at least minArmies, on a border if asked, or null. */
	private Country any(int owner, int minArmies, boolean border)
	{
		Vector<Country> found = new Vector<Country>();
		for(Country c : board.getCountries())
			if(c.getOwner() == owner && c.getArmies() >= minArmies && (!border || BoardHelper.isBorder(c))) found.add(c);
		return found.isEmpty() ? null : found.get(rand.nextInt(found.size()));
	}

	/** Far ahead, it sets its mind on winning: it places, attacks and fortifies toward the enemy. */
	private boolean leading()
	{
		return BoardHelper.isStronger(me, 1.5, board.getCountries(), board.getNumberOfPlayers());
	}

	public int pickCountry()
	{
		Country c = any(-1, 0, false);
		return c == null ? -1 : c.getCode();
	}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 5 - rand.nextInt(3));}

	public void placeArmies(int numberOfArmies)
	{
		Country[] countries = board.getCountries();
		board.placeArmies(numberOfArmies, (leading() ? BoardHelper.frontFor(me, BoardHelper.ownedMask(me, false, countries), countries) : any(me, 0, true)).getCode());
	}

	public void attackPhase()
	{
		for(int fights = 1 + rand.nextInt(3) + turns++ / 10; fights > 0; fights--)
		{
			Vector<Country[]> pairs = new Vector<Country[]>();
			for(Country c : board.getCountries())
				if(c.getOwner() == me && c.getArmies() > 1)
					for(Country a : c.getAdjoiningList())
						if(a.getOwner() != me) pairs.add(new Country[]{c, a});
			if(pairs.isEmpty()) break;
			Country[] pair = pairs.get(rand.nextInt(pairs.size()));
			BoardHelper.fight(board, pair[0], pair[1], rand.nextInt(3));
		}
		if(leading())
			BoardHelper.attackLoop(board, me, BoardHelper.ownedMask(me, false, board.getCountries()), 1, 1, false);
	}

	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return rand.nextInt(board.getCountries()[countryCodeAttacker].getArmies());
	}

	public void fortifyPhase()
	{
		if(leading())
		{
			BoardHelper.fortifyOutward(board, me);
			return;
		}
		Country c = any(me, 2, false);
		if(c == null || c.getMoveableArmies() < 1) return;
		for(Country a : c.getAdjoiningList())
			if(a.getOwner() == me && rand.nextBoolean())
			{
				board.fortifyArmies(1 + rand.nextInt(Math.min(c.getMoveableArmies(), c.getArmies() - 1)), c.getCode(), a.getCode());
				return;
			}
	}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 1 + rand.nextInt(2);}

	public String youWon(){return "Wait, I won? Something smells funny. Oh, that's me.";}
}
