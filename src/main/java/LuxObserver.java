/**
 * Something that follows a game's changes through its ViewManager: the map view, the stats, the
 * network connections and the player info window.
 */
public interface LuxObserver
{
	void setCountryOwner(int countryCode, int ownerCode);
	void setCountryArmies(int countryCode, int armies);
	/** Selects a country, or none with -1. */
	void selectCountry(int countryCode);
	void explode(int countryCode);
	void nextPlayer();
	void resetPlayer();
	void gameOver(String endText);
}
