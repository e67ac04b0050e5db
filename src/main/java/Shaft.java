/**
 * Medium. Hunts the player with the fewest countries to knock them out and take their cards:
 * picks and places next to them, attacks them first and pushes everything forward.
 */
public class Shaft implements LuxAgent
{
	private int me;
	private int[] stall = new int[2];
	private Board board;
	private Country[] countries;

	public String name(){return "Shaft";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
		countries = board.getCountries();
	}

	/** The other player still playing with the fewest countries (fewest armies among equals), or -1. */
	private int prey()
	{
		int best = -1, fewest = Integer.MAX_VALUE;
		for(int p=0; p<board.getNumberOfPlayers(); p++)
		{
			int n = BoardHelper.countriesOwned(p, countries) * 10000 + BoardHelper.getPlayerArmies(p, countries);
			if(p != me && BoardHelper.playerIsStillInTheGame(p, countries) && n < fewest)
			{
				best = p;
				fewest = n;
			}
		}
		return best;
	}

	/** The free country touching most of the prey's countries. */
	public int pickCountry()
	{
		int prey = prey(), best = -1, most = 0;
		for(Country c : countries)
		{
			int n = 0;
			for(Country a : c.getAdjoiningList())
				if(a.getOwner() == prey) n++;
			if(c.getOwner() == -1 && n > most)
			{
				best = c.getCode();
				most = n;
			}
		}
		return best != -1 ? best : BoardHelper.pickFree(me, -1, countries);
	}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 4);}

	public void placeArmies(int numberOfArmies)
	{
		board.placeArmies(numberOfArmies, BoardHelper.frontFor(me, BoardHelper.ownedMask(prey(), true, countries), countries).getCode());
	}

	public void attackPhase()
	{
		for(int p = prey(); p != -1 && BoardHelper.attackLoop(board, me, BoardHelper.ownedMask(p, true, countries), 1, 1, false) > 0; p = prey());
		boolean rally = BoardHelper.mustRally(me, stall, board);
		BoardHelper.attackLoop(board, me, BoardHelper.ownedMask(me, false, countries), rally ? 1 : 1.5, rally ? 1 : 2, true);
		BoardHelper.countStall(me, stall, countries);
	}

	/** Everything goes forward unless the conquered country is safe. */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return BoardHelper.isBorder(countries[countryCodeDefender]) ? countries[countryCodeAttacker].getArmies() - 1 : 0;
	}

	public void fortifyPhase(){BoardHelper.fortifyOutward(board, me);}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "Another one knocked out and cleaned out. Shaft always finishes the job.";}
}
