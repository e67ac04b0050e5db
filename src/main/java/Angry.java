/**
 * Easy. Piles all its armies on the country with the most enemy neighbours, attacks every weaker
 * neighbour (the biggest first) until one side is spent, moves everything in and never fortifies.
 */
public class Angry implements LuxAgent
{
	private int me;
	private Board board;

	public String name(){return "Angry";}

	public void setPrefs(int id, Board board)
	{
		me = id;
		this.board = board;
	}

	/** The free country with the most neighbours: the most to fight. */
	public int pickCountry()
	{
		Country best = null;
		for(Country c : board.getCountries())
			if(c.getOwner() == -1 && (best == null || c.getAdjoiningList().length > best.getAdjoiningList().length))
				best = c;
		return best == null ? -1 : best.getCode();
	}

	public void placeInitialArmies(int numberOfArmies){placeArmies(numberOfArmies);}

	public void cardsPhase(Card[] cards){BoardHelper.cashSets(board, cards, me, 3);}

	public void placeArmies(int numberOfArmies)
	{
		Country best = null;
		for(Country c : board.getCountries())
			if(c.getOwner() == me && (best == null || BoardHelper.enemyNeighbours(c) > BoardHelper.enemyNeighbours(best)
					|| (BoardHelper.enemyNeighbours(c) == BoardHelper.enemyNeighbours(best) && c.getArmies() > best.getArmies())))
				best = c;
		board.placeArmies(numberOfArmies, best.getCode());
	}

	/** Again and again, the biggest enemy neighbour that one of its countries outnumbers, to the end. */
	public void attackPhase()
	{
		for(int guard=0; guard<10000; guard++)
		{
			Country from = null, to = null;
			for(Country a : board.getCountries())
				if(a.getOwner() == me)
					for(Country d : a.getAdjoiningList())
						if(d.getOwner() != me && a.getArmies() > d.getArmies()
								&& (to == null || d.getArmies() > to.getArmies() || (d == to && a.getArmies() > from.getArmies())))
						{
							from = a;
							to = d;
						}
			if(from == null) return;
			BoardHelper.fight(board, from, to, 1);
		}
	}

	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return board.getCountries()[countryCodeAttacker].getArmies() - 1;
	}

	public void fortifyPhase(){}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "GRRRAAAH! Who's next?! Anybody?!";}
}
