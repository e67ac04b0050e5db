/**
 * Hard. Plays like Bort, but spends its armies on the front where its odds are best and moves
 * armies from quiet borders to threatened ones.
 */
public class Quo extends Bort
{
	public String name(){return "Quo";}

	/** The own country with the best odds (own armies plus the new ones over the defender's) against an enemy neighbour; aims count double. */
	protected Country front(int numberOfArmies)
	{
		boolean[] aims = aims();
		Country best = null;
		double bestOdds = 0;
		for(Country c : countries)
			if(c.getOwner() == me)
				for(Country a : c.getAdjoiningList())
				{
					double odds = (c.getArmies() + numberOfArmies) / (double)a.getArmies() * (aims[a.getCode()] ? 2 : 1);
					if(a.getOwner() != me && odds > bestOdds)
					{
						best = c;
						bestOdds = odds;
					}
				}
		return best != null ? best : super.front(numberOfArmies);
	}

	/** After Bort's fortifying, each quiet border sends its armies beyond the threat on it to the neighbouring border that falls shortest. */
	public void fortifyPhase()
	{
		super.fortifyPhase();
		for(Country c : countries)
		{
			int spare = Math.min(c.getMoveableArmies(), c.getArmies() - 1 - BoardHelper.threat(c));
			if(c.getOwner() != me || spare < 1 || !BoardHelper.isBorder(c)) continue;
			Country needy = null;
			for(Country a : c.getAdjoiningList())
				if(a.getOwner() == me && BoardHelper.threat(a) >= a.getArmies()
						&& (needy == null || BoardHelper.threat(a) - a.getArmies() > BoardHelper.threat(needy) - needy.getArmies()))
					needy = a;
			if(needy != null)
				board.fortifyArmies(Math.min(spare, BoardHelper.threat(needy) - needy.getArmies() + 1), c.getCode(), needy.getCode());
		}
	}

	public String youWon(){return "Quo ante bellum? No. Quo after bellum: everything.";}
}
