/**
 * Medium. Grows its largest connected group of countries: picks next to it, places on and attacks
 * from its border, and fortifies inner armies outward.
 */
public class Cluster implements LuxAgent
{
	private int me;
	private int[] stall = new int[2];
	private Board board;

	public String name(){return "Cluster";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
	}

	/** The enemy countries that touch the largest group (any enemy when rallying). */
	private boolean[] targets()
	{
		Country[] countries = board.getCountries();
		if(BoardHelper.mustRally(me, stall, board))
			return BoardHelper.ownedMask(me, false, countries);
		return BoardHelper.enemiesTouching(me, BoardHelper.largestGroup(me, countries), countries);
	}

	public int pickCountry(){return BoardHelper.pickFree(me, -1, board.getCountries());}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 4);}

	public void placeArmies(int numberOfArmies)
	{
		board.placeArmies(numberOfArmies, BoardHelper.frontFor(me, targets(), board.getCountries()).getCode());
	}

	public void attackPhase()
	{
		while(BoardHelper.attackLoop(board, me, targets(), 1.2, 1, true) > 0);
		BoardHelper.countStall(me, stall, board.getCountries());
	}

	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		Country[] countries = board.getCountries();
		return BoardHelper.moveInByThreat(countries[countryCodeAttacker], countries[countryCodeDefender]);
	}

	public void fortifyPhase(){BoardHelper.fortifyOutward(board, me);}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "One big happy cluster. Just the way I like it.";}
}
