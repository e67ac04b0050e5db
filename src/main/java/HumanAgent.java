/**
 * Stands for a person at the map or over the network. The person plays through the interface, so
 * the turn methods do nothing.
 */
public class HumanAgent implements LuxAgent
{
	public String name(){return "Human";}
	public void setPrefs(int id, Board board){}
	public int pickCountry(){return -1;}
	public void placeInitialArmies(int numberOfArmies){}
	public void cardsPhase(Card[] cards){}
	public void placeArmies(int numberOfArmies){}
	public void attackPhase(){}
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender){return 0;}
	public void fortifyPhase(){}
	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender){return 2;}
	public String youWon(){return null;}
}
