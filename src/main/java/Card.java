/**
 * A card: the country it shows and its symbol (0, 1 or 2). A wildcard has code -1 and symbol 3.
 */
public class Card
{
	private int code;
	private int symbol;

	public Card(int code, int symbol)
	{
		this.code = code;
		this.symbol = symbol;
	}

	public int getCode(){return code;}
	public int getSymbol(){return symbol;}

	/** Three of one symbol or three different symbols make a set; a wildcard fits any. */
	public static boolean isASet(Card a, Card b, Card c)
	{
		if(a.symbol == 3 || b.symbol == 3 || c.symbol == 3)
			return true;
		if(a.symbol == b.symbol && b.symbol == c.symbol)
			return true;
		return a.symbol != b.symbol && b.symbol != c.symbol && a.symbol != c.symbol;
	}

	/** True if any three of the cards make a set. */
	public static boolean containsASet(Card[] cards)
	{
		for(int i=0; i<cards.length; i++)
			for(int j=i+1; j<cards.length; j++)
				for(int k=j+1; k<cards.length; k++)
					if(isASet(cards[i], cards[j], cards[k]))
						return true;
		return false;
	}

	/**
	 * The set to cash: the one with the fewest wildcards, then the one with the most countries the
	 * player owns (each gives 2 armies there).
	 * @return Three cards, or null if the cards hold no set.
	 */
	public static Card[] getBestSet(Card[] cards, int player, Country[] countries)
	{
		Card[] best = null;
		int bestScore = Integer.MIN_VALUE;
		for(int i=0; i<cards.length; i++)
			for(int j=i+1; j<cards.length; j++)
				for(int k=j+1; k<cards.length; k++)
				{
					Card[] set = {cards[i], cards[j], cards[k]};
					if(!isASet(set[0], set[1], set[2]))
						continue;
					int score = 0;
					for(int n=0; n<3; n++)
					{
						if(set[n].code == -1)
							score -= 10;
						else if(countries[set[n].code].getOwner() == player)
							score++;
					}
					if(score > bestScore)
					{
						best = set;
						bestScore = score;
					}
				}
		return best;
	}
}
