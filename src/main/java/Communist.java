/**
 * Easy. Spreads its armies one at a time over its weakest border countries, attacks only at two
 * to one, shares half of the armies with a conquered country and fortifies by evening out
 * neighbouring countries. When it stops gaining ground (or is far stronger) it rallies
 * everything on one front and attacks at any edge.
 */
public class Communist implements LuxAgent
{
	private int me;
	private int[] stall = new int[2];
	private Board board;

	public String name(){return "Communist";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
	}

	public int pickCountry(){return BoardHelper.pickFree(me, -1, board.getCountries());}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 5);}

	private boolean rally()
	{
		return BoardHelper.mustRally(me, stall, board);
	}

	public void placeArmies(int numberOfArmies)
	{
		Country[] countries = board.getCountries();
		if(rally())
		{
			board.placeArmies(numberOfArmies, BoardHelper.frontFor(me, BoardHelper.ownedMask(me, false, countries), countries).getCode());
			return;
		}
		for(int n=0; n<numberOfArmies; n++)
		{
			Country weakest = null;
			for(Country c : countries)
				if(c.getOwner() == me && BoardHelper.isBorder(c) && (weakest == null || c.getArmies() < weakest.getArmies()))
					weakest = c;
			board.placeArmies(1, weakest.getCode());
		}
	}

	public void attackPhase()
	{
		boolean[] enemies = BoardHelper.ownedMask(me, false, board.getCountries());
		BoardHelper.attackLoop(board, me, enemies, 2, 0, false);
		if(rally())
			BoardHelper.attackLoop(board, me, enemies, 1, 1, false);
		BoardHelper.countStall(me, stall, board.getCountries());
	}

	/** Equal shares for both comrades. */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return board.getCountries()[countryCodeAttacker].getArmies() / 2;
	}

	/** A country gives half its lead to each poorer neighbour that is a border (or if it is inner itself). */
	public void fortifyPhase()
	{
		for(Country c : board.getCountries())
		{
			if(c.getOwner() != me) continue;
			for(Country a : c.getAdjoiningList())
			{
				int share = Math.min((c.getArmies() - a.getArmies()) / 2, c.getMoveableArmies());
				if(a.getOwner() == me && share > 0 && (BoardHelper.isBorder(a) || !BoardHelper.isBorder(c)))
					board.fortifyArmies(share, c.getCode(), a.getCode());
			}
		}
	}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "The means of production now belong to the people. All of them.";}
}
