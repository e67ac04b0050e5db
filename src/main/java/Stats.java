/**
 * Caches per-player army totals, owned-country counts and incomes, and recomputes each one only
 * when it is requested after being marked dirty. The constructor registers it as an observer of
 * the view manager, whose ownership and army callbacks set the dirty flags. getIncome recounts
 * owned countries first if needed, because income comes from them. kill unregisters the observer
 * and drops the arrays, so no getter may be called afterwards.
 */
public class Stats implements LuxObserver {
	
	GameController control;
	// caching variables
	private boolean[] armiesDirty;
	private boolean ownedDirty; 
	private boolean incomesDirty;
	private int[] armies, owned, incomes;
	
	
	public Stats(GameController control) {
		this.control = control;
		int players = control.ops.playerNames.length;
		
		// cache variables: start everything dirty
		armiesDirty = new boolean[players];
		for (int i=0; i<players; i++) armiesDirty[i] = true;
		ownedDirty = true;
		incomesDirty = true;
		
		armies = new int[players];
		owned = new int[players];
		incomes = new int[players];
		
		control.viewManager.addObserver(this);
	}
	
	public void setCountryOwner(int countryCode, int ownerCode) {
		// owned counts and incomes become invalid
		ownedDirty = true;
		incomesDirty = true;
		
		// a newly conquered country holding a single army changes the new owner's army total
		if ((ownerCode != -1) && (control.world.countries[countryCode].getArmies() == 1)) 
			armiesDirty[ownerCode] = true;
	}
	
	public void setCountryArmies(int countryCode, int armies) {
		int owner = control.world.countries[countryCode].getOwner();
		if (owner != -1) armiesDirty[owner]=true;
	}
	
	public void nextPlayer() {}
	public void resetPlayer() {
		// recount every player's armies on next request
		for (int i=0; i<armies.length; i++) armiesDirty[i]=true;
	}
	public void gameOver(String endText) {}
	public void selectCountry(int code) {}
	public void explode(int code) {}
	
	
	// recounted only when marked dirty
	public int getArmies(int player) {
		if (armiesDirty[player]) {
			armies[player] = 0;
			// The armies of each country the enumerator yields are summed.
			CountryEnumerator ownedCountries = new PlayerEnumerator(player, control.world.countries);
			while (ownedCountries.hasNext()) armies[player] += ownedCountries.next().getArmies();
			armiesDirty[player] = false;
		}
		return armies[player];
	}
	
	public int getOwned(int player) {
		if (ownedDirty) { 
			countOwned();
		}
		return owned[player];
	}
	
	// recount how many countries each player owns
	private synchronized void countOwned() {
		// The flag stays set while the recount runs and is cleared only when it finishes.
		ownedDirty = true;
		for (int p=0; p<owned.length; p++) {
			owned[p]=0;
		}
		Country[] countries = control.world.countries;
		for (int i=0; i<countries.length; i++) {
			int owner = countries[i].getOwner();
			if (owner != -1) owned[owner]++;
		}
		ownedDirty = false;
	}
	
	public int getIncome(int player) {
		if (incomesDirty) { 
			if (ownedDirty) countOwned();
			Country[] countries = control.world.countries;
			Board board = control.world.getBoard();
			
			for (int p=0; p<incomes.length; p++) {
				// Base income is one per three countries, never below 3: 14 countries give 4, 7
				// give 3; each continent held entirely adds its bonus, and a player with no
				// countries gets 0.
				if (owned[p]>=1) {
					incomes[p] = owned[p]/3;
					// overly-fancy way of: if (incomes[p]<3) incomes[p]=3;
					incomes[p] = Math.max(incomes[p],3);
					for (int i=0; i<board.getNumberOfContinents(); i++) {
						if (BoardHelper.playerOwnsContinent(p, i, countries)) {
							incomes[p] += board.getContinentBonus(i);
						}
					}
				} else incomes[p] = 0;
			}

			incomesDirty = false;
		}
		return incomes[player];
	}
	
	/**
	 * Unregisters first, so that no callback reaches the nulled arrays.
	 */
	void kill() {
		if (control.viewManager != null) control.viewManager.removeObserver(this);
		control = null;
		owned = null;
		armies = null;
		incomes = null;
		armiesDirty = null;
	}
	
}
