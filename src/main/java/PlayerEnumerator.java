/**
 * Steps through the countries one player owns.
 */
public class PlayerEnumerator implements CountryEnumerator
{
	private int player;
	private Country[] countries;
	/**
	 * Starts one before the first index so that the constructor's advance lands on the first owned
	 * country; once it passes the array's end, hasNext is false.
	 */
	private int next = -1;

	public PlayerEnumerator(int player, Country[] countries)
	{
		this.player = player;
		this.countries = countries;
		advance();
	}

	/**
	 * Steps at least once, so next never returns the same country twice.
	 */
	private void advance()
	{
		do next++;
		while(next < countries.length && countries[next].getOwner() != player);
	}

	public boolean hasNext()
	{
		return next < countries.length;
	}

	public Country next()
	{
		Country country = countries[next];
		advance();
		return country;
	}
}
