import java.util.Vector;

/**
 * Passes a game's changes on to every LuxObserver. There is one per GameController.
 */
public class ViewManager
{
	private Vector observers = new Vector();

	/** Adds an observer once; adding it again changes nothing. */
	public synchronized void addObserver(LuxObserver observer)
	{
		if(!observers.contains(observer))
			observers.add(observer);
	}

	public void removeObserver(LuxObserver observer)
	{
		observers.remove(observer);
	}

	/** A snapshot, because observers come and go on other threads while calls are passed on. */
	private LuxObserver[] observers()
	{
		return (LuxObserver[])observers.toArray(new LuxObserver[0]);
	}

	public void selectCountry(int countryCode)
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].selectCountry(countryCode);
	}

	public void explode(int countryCode)
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].explode(countryCode);
	}

	public void nextPlayer()
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].nextPlayer();
	}

	public void resetPlayer()
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].resetPlayer();
	}

	public void gameOver(String endText)
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].gameOver(endText);
	}

	public void setCountryOwner(int countryCode, int ownerCode)
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].setCountryOwner(countryCode, ownerCode);
	}

	public void setCountryArmies(int countryCode, int armies)
	{
		LuxObserver[] obs = observers();
		for(int i=0; i<obs.length; i++)
			obs[i].setCountryArmies(countryCode, armies);
	}

	/** Drops every observer; later calls reach no one. */
	public void kill()
	{
		observers.clear();
	}
}
