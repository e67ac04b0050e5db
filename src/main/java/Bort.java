/**
 * Hard. Goes for the continent worth most for the borders it must hold, cashes cards as soon as
 * it can, keeps every border of its continents above the threat facing it and breaks the
 * continents of other players. Boscoe and Quo build on it.
 */
public class Bort extends Pixie
{
	public String name(){return "Bort";}

	/** Bonus per border to hold, times the odds of taking what it doesn't hold yet. */
	protected double worth(int continent)
	{
		double perBorder = (board.getContinentBonus(continent) + 1.0) / (BoardHelper.continentBorders(continent, countries) + 1);
		double mine = BoardHelper.armiesInContinent(me, true, continent, countries);
		return perBorder * (mine + 1) / (mine + BoardHelper.armiesInContinent(me, false, continent, countries) + 1);
	}

	/** Marks the countries of continents that another player (the given one, unless -1) owns whole. */
	protected boolean[] continentsOf(int player)
	{
		boolean[] mask = new boolean[countries.length];
		for(Country c : countries)
			mask[c.getCode()] = c.getOwner() != me && (player == -1 || c.getOwner() == player)
					&& BoardHelper.playerOwnsContinent(c.getOwner(), c.getContinent(), countries);
		return mask;
	}

	/** Its target continent and every continent another player holds. */
	protected boolean[] aims()
	{
		boolean[] aims = super.aims(), others = continentsOf(-1);
		for(int i=0; i<aims.length; i++)
			aims[i] |= others[i];
		return aims;
	}

	/** The borders get what they need, but a third always goes to the attack. */
	protected int forBorders(int numberOfArmies){return numberOfArmies - numberOfArmies / 3;}

	/** Without a conquest this turn it takes an easy country for the card. */
	protected double elsewhere(){return board.tookOverACountry() ? 2.5 : 1.2;}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 3);}

	public void attackPhase()
	{
		BoardHelper.attackLoop(board, me, continentsOf(-1), 1, 2, true);
		super.attackPhase();
	}

	public String youWon(){return "Bort has computed the odds. They were in Bort's favour.";}
}
