/**
 * Medium. Goes after the continent where it holds the largest share: picks, places and attacks
 * there first, then holds the borders of the continents it owns. Yakool and Bort build on it.
 */
public class Pixie implements LuxAgent
{
	protected int me;
	protected int[] stall = new int[2];
	protected Board board;
	protected Country[] countries;

	public String name(){return "Pixie";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
		countries = board.getCountries();
	}

	/** How much it wants a continent: the share of it that it holds, the smaller among equals. */
	protected double worth(int continent)
	{
		int size = BoardHelper.continentSize(continent, countries);
		return (double)BoardHelper.ownedInContinent(me, continent, countries) / size - size / 1000.0;
	}

	/** The continent worth most of those it doesn't own (with a free country when choosing), or -1. */
	protected int target(boolean choosing)
	{
		int best = -1;
		for(int cont=0; cont<board.getNumberOfContinents(); cont++)
			if(BoardHelper.continentSize(cont, countries) > 0 && !BoardHelper.playerOwnsContinent(me, cont, countries)
					&& (!choosing || BoardHelper.ownedInContinent(-1, cont, countries) > 0)
					&& (best == -1 || worth(cont) > worth(best)))
				best = cont;
		return best;
	}

	/** When it stops gaining ground, or is far stronger, it goes for anybody (see BoardHelper.mustRally). */
	protected boolean rally()
	{
		return BoardHelper.mustRally(me, stall, board);
	}

	/** The countries to place against and attack first. */
	protected boolean[] aims()
	{
		int t = target(false);
		return t == -1 || rally() ? BoardHelper.ownedMask(me, false, countries) : BoardHelper.enemiesInContinent(me, t, countries);
	}

	/** How many of the armies go first to the borders of its continents that fall short. */
	protected int forBorders(int numberOfArmies){return numberOfArmies / 2;}

	/** The edge it wants before attacking outside its aims. */
	protected double elsewhere(){return 2;}

	/** Where the armies not needed on the borders go. */
	protected Country front(int numberOfArmies){return BoardHelper.frontFor(me, aims(), countries);}

	public int pickCountry(){return BoardHelper.pickFree(me, target(true), countries);}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 5);}

	public void placeArmies(int numberOfArmies)
	{
		int rest = numberOfArmies - forBorders(numberOfArmies);
		rest += BoardHelper.shoreUp(board, me, numberOfArmies - rest, true);
		if(rest > 0) board.placeArmies(rest, front(rest).getCode());
	}

	public void attackPhase()
	{
		int lead = rally() ? 1 : 2;
		while(BoardHelper.attackLoop(board, me, aims(), 1, lead, true) > 0);
		BoardHelper.attackLoop(board, me, BoardHelper.ownedMask(me, false, countries), elsewhere(), 2, true);
		BoardHelper.countStall(me, stall, countries);
	}

	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return BoardHelper.moveInByThreat(countries[countryCodeAttacker], countries[countryCodeDefender]);
	}

	public void fortifyPhase(){BoardHelper.fortifyOutward(board, me);}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "A little pixie dust on every continent. Sparkly!";}
}
