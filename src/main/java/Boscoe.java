/** Hard. Plays like Bort, but first breaks the continents of the player with the highest income. */
public class Boscoe extends Bort
{
	public String name(){return "Boscoe";}

	/** The other player still playing with the highest income, or -1. */
	private int richest()
	{
		int best = -1;
		for(int p=0; p<board.getNumberOfPlayers(); p++)
			if(p != me && BoardHelper.playerIsStillInTheGame(p, countries)
					&& (best == -1 || board.getPlayerIncome(p) > board.getPlayerIncome(best)))
				best = p;
		return best;
	}

	/** The richest player's continents where they touch its own countries, or Bort's aims. */
	protected boolean[] aims()
	{
		boolean[] his = continentsOf(richest()), near = BoardHelper.enemiesTouching(me, BoardHelper.ownedMask(me, true, countries), countries);
		boolean any = false;
		for(int i=0; i<his.length; i++)
			any |= his[i] &= near[i];
		return any ? his : super.aims();
	}

	public void attackPhase()
	{
		BoardHelper.attackLoop(board, me, continentsOf(richest()), 1, 2, true);
		super.attackPhase();
	}

	public String youWon(){return "Nobody gets rich on my watch. Except Boscoe.";}
}
