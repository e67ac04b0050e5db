/**
 * Medium. Takes the smallest continent it can hold, keeps its borders strong before anything
 * else, and attacks elsewhere only with a large edge.
 */
public class Yakool extends Pixie
{
	public String name(){return "Yakool";}

	/** Small and lightly held continents first; when choosing, ones the others hold little of. */
	protected double worth(int continent)
	{
		double size = BoardHelper.continentSize(continent, countries);
		return -size - BoardHelper.armiesInContinent(me, false, continent, countries)
				/ (1.0 + BoardHelper.armiesInContinent(me, true, continent, countries));
	}

	protected int forBorders(int numberOfArmies){return rally() ? 0 : numberOfArmies;}

	protected double elsewhere(){return 3;}

	public String youWon(){return "Slow and steady. Yakool always holds its ground.";}
}
