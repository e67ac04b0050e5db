/**
 * One country of the map. Anyone may read it, but only the LuxWorld that created it can change
 * it: every setter takes that world as a key and does nothing for any other caller.
 */
public class Country
{
	private int code;
	private int owner;
	private int armies = 1;
	private int moveableArmies;
	private int continent;
	private Country[] adjoining = new Country[0];
	private LuxWorld world;
	private ViewManager viewManager;

	/**
	 * @param code The country's number, its index in the world's country array.
	 * @param owner The owning player, or -1 for none.
	 * @param world The world allowed to change this country.
	 */
	public Country(int code, int owner, LuxWorld world)
	{
		this.code = code;
		this.owner = owner;
		this.world = world;
	}

	public int getCode(){return code;}
	public int getOwner(){return owner;}
	public int getArmies(){return armies;}
	/** The armies that may still be fortified from here this turn. */
	public int getMoveableArmies(){return moveableArmies;}
	public int getContinent(){return continent;}
	/** The countries this one borders. */
	public Country[] getAdjoiningList(){return adjoining;}

	/** True if this country borders the country with that code. */
	public boolean isNextTo(int countryCode)
	{
		for(int i=0; i<adjoining.length; i++)
			if(adjoining[i].code == countryCode)
				return true;
		return false;
	}

	/** From now on owner and army changes are reported to the ViewManager. */
	public void setViewManager(ViewManager viewManager)
	{
		this.viewManager = viewManager;
	}

	public void setOwner(int newOwner, LuxWorld key)
	{
		if(key != world) return;
		owner = newOwner;
		if(viewManager != null) viewManager.setCountryOwner(code, owner);
	}

	public void setArmies(int newArmies, LuxWorld key)
	{
		if(key != world) return;
		armies = newArmies;
		if(viewManager != null) viewManager.setCountryArmies(code, armies);
	}

	public void addArmy(LuxWorld key)
	{
		setArmies(armies+1, key);
	}

	public void setMoveableArmies(int newMoveable, LuxWorld key)
	{
		if(key == world) moveableArmies = newMoveable;
	}

	/** Before the fortify phase: every army but one may move. */
	public void copyMoveableArmies(LuxWorld key)
	{
		if(key == world) moveableArmies = armies - 1;
	}

	public void setContinentCode(int newContinent, LuxWorld key)
	{
		if(key == world) continent = newContinent;
	}

	/** Adds a neighbour, once. */
	public void addToAdjoiningList(Country country, LuxWorld key)
	{
		if(key != world || isNextTo(country.code)) return;
		Country[] longer = new Country[adjoining.length+1];
		System.arraycopy(adjoining, 0, longer, 0, adjoining.length);
		longer[adjoining.length] = country;
		adjoining = longer;
	}
}
