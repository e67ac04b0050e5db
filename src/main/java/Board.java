/**
 * The agents' view of the world. Every change goes through LuxWorld's checked methods, so an
 * agent cannot break a rule. The world fills it in while the map is built; after finished() the
 * setters do nothing.
 */
public class Board
{
	private LuxWorld world;
	private Country[] countries;
	private int[] contBonus;
	private LuxAgent[] agents;
	private boolean finished = false;

	public Board(LuxWorld world)
	{
		this.world = world;
	}

	public void setCountries(Country[] countries)
	{
		if(!finished) this.countries = countries;
	}

	public void setContBonusValues(int[] contBonus)
	{
		if(!finished) this.contBonus = contBonus;
	}

	public void setAgents(LuxAgent[] agents)
	{
		if(!finished) this.agents = agents;
	}

	/** Locks the board. */
	public void finished()
	{
		finished = true;
	}

	/** Drops the references. Only the board's own world may kill it. */
	public void kill(LuxWorld w)
	{
		if(w != world) return;
		world = null;
		countries = null;
		contBonus = null;
		agents = null;
	}

	public Country[] getCountries(){return countries;}
	public int getNumberOfCountries(){return countries.length;}
	public int getNumberOfContinents(){return contBonus.length;}
	public int getContinentBonus(int continent){return contBonus[continent];}
	public int getNumberOfPlayers(){return agents.length;}

	/** The armies the player would get at the start of a turn now. */
	public int getPlayerIncome(int player){return world.calculatePlayerIncome(player);}

	/** The armies the next cashed set is worth. */
	public int getNextCardSetValue(){return world.getNextCardSetValue();}

	/** Cashes a set of the current player's cards (see LuxWorld.cashCards). */
	public boolean cashCards(Card a, Card b, Card c){return world.cashCards(a, b, c);}

	/** Places armies on a country of the current player (see LuxWorld.placeArmies). */
	public boolean placeArmies(int numberOfArmies, int countryCode)
	{
		return world.placeArmies(numberOfArmies, countryCode);
	}

	/**
	 * Attacks with 3 dice (see LuxWorld.attack).
	 * @return 7 if the defender was taken, 13 if the attacker is down to one army, 0 if both can
	 * still fight, negative for a refused attack.
	 */
	public int attack(int attackerCode, int defenderCode, boolean attackTillDead)
	{
		return world.attack(attackerCode, defenderCode, attackTillDead, 3);
	}

	/** Moves armies between two neighbours of the current player (see LuxWorld.fortifyArmies). */
	public int fortifyArmies(int numberOfArmies, int originCode, int destinationCode)
	{
		return world.fortifyArmies(numberOfArmies, originCode, destinationCode);
	}

	/** True if the current player has taken a country this turn. */
	public boolean tookOverACountry(){return world.tookOverACountry();}
}
