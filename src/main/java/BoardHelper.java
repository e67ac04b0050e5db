/**
 * Static helpers that answer questions about a board's countries. Used by LuxWorld and the agents.
 */
public class BoardHelper
{
	/** The total number of armies on the countries the player owns. */
	public static int getPlayerArmies(int player, Country[] countries)
	{
		int armies = 0;
		for(int i=0; i<countries.length; i++)
			if(countries[i].getOwner() == player)
				armies += countries[i].getArmies();
		return armies;
	}

	/** True while the player owns a country. Player -1 asks whether any country is unowned. */
	public static boolean playerIsStillInTheGame(int player, Country[] countries)
	{
		for(int i=0; i<countries.length; i++)
			if(countries[i].getOwner() == player)
				return true;
		return false;
	}

	/** True if the player owns every country of the continent. */
	public static boolean playerOwnsContinent(int player, int continent, Country[] countries)
	{
		for(int i=0; i<countries.length; i++)
			if(countries[i].getContinent() == continent && countries[i].getOwner() != player)
				return false;
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Helpers shared by the built-in computer agents. A "mask" marks countries by their code.

	/** How many countries the player owns. */
	public static int countriesOwned(int player, Country[] countries)
	{
		int n = 0;
		for(Country c : countries)
			if(c.getOwner() == player) n++;
		return n;
	}

	/** How many countries of the continent the player owns; player -1 counts the free ones. */
	public static int ownedInContinent(int player, int continent, Country[] countries)
	{
		int n = 0;
		for(Country c : countries)
			if(c.getContinent() == continent && c.getOwner() == player) n++;
		return n;
	}

	/** How many countries the continent has. */
	public static int continentSize(int continent, Country[] countries)
	{
		int n = 0;
		for(Country c : countries)
			if(c.getContinent() == continent) n++;
		return n;
	}

	/** The armies in the continent, of the player (mine true) or of everybody else. */
	public static int armiesInContinent(int player, boolean mine, int continent, Country[] countries)
	{
		int n = 0;
		for(Country c : countries)
			if(c.getContinent() == continent && (c.getOwner() == player) == mine) n += c.getArmies();
		return n;
	}

	/** How many countries of the continent touch a country outside it: the borders to hold. */
	public static int continentBorders(int continent, Country[] countries)
	{
		int n = 0;
		for(Country c : countries)
		{
			if(c.getContinent() != continent) continue;
			for(Country a : c.getAdjoiningList())
				if(a.getContinent() != continent) { n++; break; }
		}
		return n;
	}

	/** How many neighbours belong to a player other than the country's owner. */
	public static int enemyNeighbours(Country c)
	{
		int n = 0;
		for(Country a : c.getAdjoiningList())
			if(a.getOwner() != c.getOwner()) n++;
		return n;
	}

	/** True when the country touches a country of another player. */
	public static boolean isBorder(Country c)
	{
		return enemyNeighbours(c) > 0;
	}

	/** The threat on a country: the armies other players hold next to it. */
	public static int threat(Country c)
	{
		int n = 0;
		for(Country a : c.getAdjoiningList())
			if(a.getOwner() != c.getOwner()) n += a.getArmies();
		return n;
	}

	/** Marks the countries of the player (mine true) or of everybody else (mine false). */
	public static boolean[] ownedMask(int player, boolean mine, Country[] countries)
	{
		boolean[] mask = new boolean[countries.length];
		for(int i=0; i<countries.length; i++)
			mask[i] = (countries[i].getOwner() == player) == mine;
		return mask;
	}

	/** Marks the countries of the continent that the player does not own. */
	public static boolean[] enemiesInContinent(int player, int continent, Country[] countries)
	{
		boolean[] mask = ownedMask(player, false, countries);
		for(int i=0; i<countries.length; i++)
			mask[i] &= countries[i].getContinent() == continent;
		return mask;
	}

	/** Marks the countries of other players that touch a marked country. */
	public static boolean[] enemiesTouching(int player, boolean[] area, Country[] countries)
	{
		boolean[] mask = new boolean[countries.length];
		for(int i=0; i<countries.length; i++)
			if(area[i])
				for(Country a : countries[i].getAdjoiningList())
					if(a.getOwner() != player) mask[a.getCode()] = true;
		return mask;
	}

	/**
	 * Steps from each country to the nearest marked one, walking only through countries of the
	 * player 'via' (-1 walks through any). Unreachable countries get Integer.MAX_VALUE.
	 */
	public static int[] distances(boolean[] targets, int via, Country[] countries)
	{
		int[] dist = new int[countries.length];
		int[] queue = new int[countries.length];
		int head = 0, tail = 0;
		for(int i=0; i<countries.length; i++)
		{
			dist[i] = targets[i] ? 0 : Integer.MAX_VALUE;
			if(targets[i]) queue[tail++] = i;
		}
		while(head < tail)
		{
			int c = queue[head++];
			for(Country a : countries[c].getAdjoiningList())
				if(dist[a.getCode()] == Integer.MAX_VALUE && (via == -1 || a.getOwner() == via))
				{
					dist[a.getCode()] = dist[c] + 1;
					queue[tail++] = a.getCode();
				}
		}
		return dist;
	}

	/** Marks the player's largest group of countries connected through its own countries. */
	public static boolean[] largestGroup(int player, Country[] countries)
	{
		boolean[] best = new boolean[countries.length], seen = new boolean[countries.length];
		int bestSize = 0;
		for(int i=0; i<countries.length; i++)
		{
			if(seen[i] || countries[i].getOwner() != player) continue;
			boolean[] start = new boolean[countries.length];
			start[i] = true;
			int[] dist = distances(start, player, countries);
			boolean[] group = new boolean[countries.length];
			int size = 0;
			for(int k=0; k<countries.length; k++)
				if(dist[k] != Integer.MAX_VALUE) { group[k] = seen[k] = true; size++; }
			if(size > bestSize) { bestSize = size; best = group; }
		}
		return best;
	}

	/**
	 * A free country for the choosing phase, in the continent (anywhere for -1): the one touching
	 * most of the player's countries and fewest of the others'. -1 if there is none.
	 */
	public static int pickFree(int player, int continent, Country[] countries)
	{
		int best = -1, bestScore = Integer.MIN_VALUE;
		for(Country c : countries)
		{
			if(c.getOwner() != -1 || (continent != -1 && c.getContinent() != continent)) continue;
			int score = 0;
			for(Country a : c.getAdjoiningList())
				score += a.getOwner() == player ? 3 : a.getOwner() == -1 ? 0 : -1;
			if(score > bestScore) { bestScore = score; best = c.getCode(); }
		}
		return best;
	}

	/**
	 * Cashes the best set while the hand holds one and has at least minCards cards (3: every
	 * set). Returns how many sets were cashed.
	 */
	public static int cashSets(Board board, Card[] cards, int player, int minCards)
	{
		int sets = 0;
		while(cards.length >= Math.max(3, minCards) && Card.containsASet(cards))
		{
			Card[] set = Card.getBestSet(cards, player, board.getCountries());
			if(set == null || !board.cashCards(set[0], set[1], set[2])) break;
			Card[] rest = new Card[cards.length-3];
			int n = 0;
			for(Card c : cards)
				if(c != set[0] && c != set[1] && c != set[2]) rest[n++] = c;
			cards = rest;
			sets++;
		}
		return sets;
	}

	/**
	 * Attacks from a to d only while it is legal: to the end when keep is 1 or less, else one
	 * roll at a time while a has more than keep armies. True if d was taken.
	 */
	public static boolean fight(Board board, Country a, Country d, int keep)
	{
		int player = a.getOwner();
		while(d.getOwner() != player && a.getArmies() > Math.max(1, keep) && a.isNextTo(d.getCode()))
		{
			int result = board.attack(a.getCode(), d.getCode(), keep <= 1);
			if(result == 7) return true;
			if(result != 0) return false;
		}
		return false;
	}

	/**
	 * Makes the best qualifying attack again and again until none is left: an own country with
	 * at least ratio * defender + lead armies attacks a marked neighbour of another player, the
	 * biggest edge first. A cautious attack rolls once and looks again, so it stops when the odds
	 * turn, unless it is overwhelming; otherwise it fights to the end. Returns how many countries
	 * were taken.
	 */
	public static int attackLoop(Board board, int player, boolean[] targets, double ratio, int lead,
			boolean cautious)
	{
		Country[] countries = board.getCountries();
		int taken = 0;
		for(int guard=0; guard<100000; guard++)
		{
			Country from = null, to = null;
			double bestEdge = 0;
			for(Country a : countries)
			{
				if(a.getOwner() != player || a.getArmies() < 2) continue;
				for(Country d : a.getAdjoiningList())
				{
					double edge = a.getArmies() - ratio * d.getArmies() - lead + 1;
					if(d.getOwner() != player && targets[d.getCode()] && edge > bestEdge)
					{
						from = a;
						to = d;
						bestEdge = edge;
					}
				}
			}
			if(from == null) break;
			int result = board.attack(from.getCode(), to.getCode(), !cautious || from.getArmies() > 3 * to.getArmies() + 2);
			if(result == 7) taken++;
			else if(result < 0) break;
		}
		return taken;
	}

	/**
	 * Armies to move into a conquered country: all if the attacking country no longer touches an
	 * enemy, the fewest if the conquered one touches none, else split by the threat on each.
	 */
	public static int moveInByThreat(Country attacker, Country conquered)
	{
		int spare = attacker.getArmies() - 1;
		if(!isBorder(attacker)) return spare;
		if(!isBorder(conquered)) return 0;
		int ta = threat(attacker), tc = threat(conquered);
		return (int)((long)spare * (tc + 1) / (ta + tc + 2)) + 1;
	}

	/** Moves the moveable armies of the player's inner countries one step toward its borders. */
	public static void fortifyOutward(Board board, int player)
	{
		Country[] countries = board.getCountries();
		boolean[] border = new boolean[countries.length];
		for(int i=0; i<countries.length; i++)
			border[i] = countries[i].getOwner() == player && isBorder(countries[i]);
		int[] dist = distances(border, player, countries);
		for(Country c : countries)
		{
			int spare = Math.min(c.getMoveableArmies(), c.getArmies() - 1), i = c.getCode();
			if(c.getOwner() != player || spare < 1 || dist[i] == 0 || dist[i] == Integer.MAX_VALUE) continue;
			for(Country a : c.getAdjoiningList())
				if(a.getOwner() == player && dist[a.getCode()] < dist[i])
				{
					board.fortifyArmies(spare, i, a.getCode());
					break;
				}
		}
	}

	/**
	 * Where to put armies against the marked countries: the player's country with the biggest edge
	 * over a marked neighbour of another player; failing that the one nearest to a marked country;
	 * failing that the one with the biggest edge over any enemy; at last any of its countries.
	 */
	public static Country frontFor(int player, boolean[] targets, Country[] countries)
	{
		for(int pass=0; pass<2; pass++)
		{
			Country best = null;
			int bestEdge = Integer.MIN_VALUE;
			for(Country c : countries)
				if(c.getOwner() == player)
					for(Country a : c.getAdjoiningList())
						if(a.getOwner() != player && (pass == 1 || targets[a.getCode()])
								&& c.getArmies() - a.getArmies() > bestEdge)
						{
							best = c;
							bestEdge = c.getArmies() - a.getArmies();
						}
			if(best != null) return best;
			if(pass == 0)
			{
				int[] dist = distances(targets, -1, countries);
				for(Country c : countries)
					if(c.getOwner() == player && dist[c.getCode()] != Integer.MAX_VALUE && (best == null
							|| dist[c.getCode()] < dist[best.getCode()]
							|| (dist[c.getCode()] == dist[best.getCode()] && c.getArmies() > best.getArmies())))
						best = c;
				if(best != null) return best;
			}
		}
		for(Country c : countries)
			if(c.getOwner() == player) return c;
		return null;
	}

	/**
	 * Places up to n armies on the player's border countries (only those of continents it owns,
	 * if asked) that hold fewer armies than the threat on them, the biggest shortfall first.
	 * Returns the armies left to place.
	 */
	public static int shoreUp(Board board, int player, int n, boolean ownedContinentsOnly)
	{
		Country[] countries = board.getCountries();
		while(n > 0)
		{
			Country worst = null;
			int worstGap = 0;
			for(Country c : countries)
			{
				int gap = threat(c) + 1 - c.getArmies();
				if(c.getOwner() == player && gap > worstGap
						&& (!ownedContinentsOnly || playerOwnsContinent(player, c.getContinent(), countries)))
				{
					worst = c;
					worstGap = gap;
				}
			}
			if(worst == null) break;
			int put = Math.min(n, worstGap);
			board.placeArmies(put, worst.getCode());
			n -= put;
		}
		return n;
	}

	/** True if the player holds more than factor times the armies of every other player. */
	public static boolean isStronger(int player, double factor, Country[] countries, int players)
	{
		int mine = getPlayerArmies(player, countries);
		for(int p=0; p<players; p++)
			if(p != player && getPlayerArmies(p, countries) * factor >= mine) return false;
		return true;
	}

	/**
	 * Keeps an agent's stall record; call it at the end of each attack phase. stall[0] counts the
	 * turns in a row that ended without more countries than the turn before; stall[1] keeps that
	 * count of countries.
	 */
	public static void countStall(int player, int[] stall, Country[] countries)
	{
		int owned = countriesOwned(player, countries);
		stall[0] = owned > stall[1] ? 0 : stall[0] + 1;
		stall[1] = owned;
	}

	/**
	 * True when an agent should go for anybody at any edge, so that no game stalls: after three
	 * stalled turns, or when it holds more than twice the armies of every other player.
	 */
	public static boolean mustRally(int player, int[] stall, Board board)
	{
		return stall[0] >= 3 || isStronger(player, 2, board.getCountries(), board.getNumberOfPlayers());
	}
}
