/**
 * The fallback agent. It plays plain, legal turns through its Board: it stacks every army on its
 * strongest border country, attacks weaker neighbours from its strongest country and moves
 * everything in.
 */
public class Boring implements LuxAgent
{
	private int id;
	private Board board;

	public String name(){return "BoringAgent";}

	public void setPrefs(int id, Board board)
	{
		this.id = id;
		this.board = board;
	}

	/** The first free country. */
	public int pickCountry()
	{
		Country[] countries = board.getCountries();
		for(int i=0; i<countries.length; i++)
			if(countries[i].getOwner() == -1)
				return i;
		return -1;
	}

	public void placeInitialArmies(int numberOfArmies)
	{
		placeArmies(numberOfArmies);
	}

	public void cardsPhase(Card[] cards)
	{
		Card[] set = Card.getBestSet(cards, id, board.getCountries());
		if(set != null)
			board.cashCards(set[0], set[1], set[2]);
	}

	/** Everything goes on the strongest own country that borders an enemy. */
	public void placeArmies(int numberOfArmies)
	{
		Country[] countries = board.getCountries();
		Country best = null;
		for(int i=0; i<countries.length; i++)
			if(countries[i].getOwner() == id && (best == null || better(countries[i], best)))
				best = countries[i];
		board.placeArmies(numberOfArmies, best.getCode());
	}

	/** Bordering an enemy first, then more armies. */
	private boolean better(Country a, Country b)
	{
		if(bordersEnemy(a) != bordersEnemy(b))
			return bordersEnemy(a);
		return a.getArmies() > b.getArmies();
	}

	private boolean bordersEnemy(Country country)
	{
		Country[] near = country.getAdjoiningList();
		for(int i=0; i<near.length; i++)
			if(near[i].getOwner() != id)
				return true;
		return false;
	}

	/**
	 * Attacks till dead from its strongest country that has a weaker enemy neighbour, into the
	 * strongest such neighbour, again and again.
	 */
	public void attackPhase()
	{
		Country[] countries = board.getCountries();
		while(true)
		{
			Country from = null, to = null;
			for(int i=0; i<countries.length; i++)
			{
				if(countries[i].getOwner() != id)
					continue;
				Country[] near = countries[i].getAdjoiningList();
				for(int n=0; n<near.length; n++)
					if(near[n].getOwner() != id && near[n].getArmies() < countries[i].getArmies() && (from == null
							|| countries[i].getArmies() > from.getArmies() || countries[i] == from && near[n].getArmies() > to.getArmies()))
					{
						from = countries[i];
						to = near[n];
					}
			}
			if(from == null || board.attack(from.getCode(), to.getCode(), true) < 0)
				return;
		}
	}

	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender)
	{
		return board.getCountries()[countryCodeAttacker].getArmies() - 1;
	}

	public void fortifyPhase(){}

	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}

	public String youWon(){return "Boring, but it works.";}
}
