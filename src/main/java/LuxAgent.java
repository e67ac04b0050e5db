/**
 * A player of the game. LuxWorld calls these methods on the agent whose turn it is; the agent acts
 * through the Board it is given in setPrefs.
 */
public interface LuxAgent
{
	/** The agent's name, shown and ranked. */
	String name();

	/** Called once before play: the agent's player number and its view of the world. */
	void setPrefs(int id, Board board);

	/** Returns the code of a free country to take. Any other answer gets a random free one. */
	int pickCountry();

	/** Places that many armies on its own countries before the first turn. */
	void placeInitialArmies(int numberOfArmies);

	/** The start of a turn: the agent may cash a set of these cards. */
	void cardsPhase(Card[] cards);

	/** Places that many armies on its own countries. */
	void placeArmies(int numberOfArmies);

	/** Attacks as it likes. */
	void attackPhase();

	/** After a conquest: how many armies move from the attacker into the taken country. */
	int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender);

	/** Moves armies between its own neighbouring countries as it likes. */
	void fortifyPhase();

	/** Defends with 1 or 2 dice. */
	int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender);

	/** A line of its own when it has won, or null. */
	String youWon();
}
