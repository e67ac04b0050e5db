import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.Random;
import java.util.Vector;

public class LuxWorld implements Runnable 
{
	//flag that tells us if each player is a real player or not
	private boolean[] guiControl;

	// Variables needed for multi-threaded instance
	private Thread worldThread;
	private boolean killed=false;
	private static int delay; // how long to wait between player's turns

	//These are some game variables
	private Board board;
	int currentPlayer; //the player who's turn it is
	/**
	 * gamePhase: -1 before run(), 1 choosing countries, 2 initial armies, 3 main play, 4 game
	 * over.
	 */
	int gamePhase;
	/**
	 * turnPhase: -1 before play, 0 cards, 1 placing, 2 attacking, 22 user moving armies in after a
	 * conquest, 3 fortifying.
	 */
	int turnPhase;
	Country[] countries; // this is some pointers to board variables
	private LuxAgent[] agents;
	Vector[] agentsCards; //each agent has their own vector
	private Vector cardDeck;
	private int nextCardSetValue;
	private boolean cardPeakReached; // used for sequence 4		
	int armiesFromCards; // tracks the number of army bonuses each player had
				// from card sets while awaiting deployment
	private boolean tookOverACountry;

	private Random rand;
	private int userArmiesToPlace;
	private int armiesLeftToPlace;
	private int eachPlayerGetsArmies;
	private int userSelectedCountry;
	private int placeInitialPerCall;
	private boolean userAttackWasShifted;
	private boolean userAttackWasCommanded;
	
	//we save this so we can auto-moveinarmies after teh user conquers a country
	private int userAttackedTo;
	private int userAttackedFrom;
	
	//The link with the user
	GameController control;
	
	private boolean stasisMode = false;

	/**
	 * Create the variables necesary to start a game.
	 * @param controlNew The link between the user interface and this class.
	 */	
	public LuxWorld(GameController controlNew)
	{
		placeInitialPerCall = 4;
		control = controlNew;
		userArmiesToPlace = 0;
		userSelectedCountry = -1;
		// The -1 lets incrementCardSetValue() at the end of the constructor set the first set
		// value. control must be assigned before that call because it reads control.ops.
		nextCardSetValue = -1;
		cardPeakReached = false;
		
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		// delay is static, so this preference is shared by every LuxWorld. The float is truncated
		// to whole milliseconds.
		delay = (int)defs.floatForKey("agentDelay");
		
		board = new Board(this);				
		rand = new Random();
		currentPlayer = 0;
		turnPhase = -1;
		gamePhase = -1;
		incrementCardSetValue();
	}
	
	/**
	 * Sets the number of countries the game will have, and builds the card deck for them. Must be called 
	 * before the adjoining countries are set.
	 * @param n The number of countries in the game.
	 */
	public void setNumCountries(int n)
	{
		countries = new Country[n];
		cardDeck = new Vector();
		for(int i=0; i<n; i++)
		{
			countries[i] = new Country(i, -1, this); //-1 will be changed to each player's person
			// Every country gets one card of a random type from 0 to 2.
			cardDeck.add(new Card(i, rand.nextInt(3)));
		}
		
		// One wildcard (code -1, type 3) is added per 15 countries, rounded up. 42 countries give
		// wildcards at i = 0, 15 and 30, so 3 of them in a 45-card deck.
		for(int i=0; i<n; i += 15)
			cardDeck.add(new Card(-1, 3));
	}
	
	/**
	 * Used to set the connections betweeen the countries. This can be called anytime after the 
	 * countries are in place (after setNumCountries());
	 * @param copyCountries A list of pre-filled Country classes.
	 */	
	public void setCountryConnections(Country[] copyCountries)
	{
		for(int i=0; i<countries.length; i++)
		{
			Country[] neibors = copyCountries[i].getAdjoiningList();
			for(int n=0; n<neibors.length; n++)
			{
				// Neighbours are looked up by code in this world's own array, so copyCountries
				// must use the same codes and have at least as many entries.
				countries[i].addToAdjoiningList(countries[neibors[n].getCode()], this);				
			}
		}
	}
	
	/**
	 * Tells this class what continent each country is in. This will be
	 * called after the countries are in place (after setNumCountries()).
	 * @param contCodes the continent code of each country
	 */
	public void setCountryContinents(int[] contCodes)
	{
		for(int i=0; i<countries.length; i++)
		{
			countries[i].setContinentCode(contCodes[i], this); 
			countries[i].setViewManager(control.viewManager);
		}
		
		// The board receives the country array only here, so this must run after
		// setNumCountries().
		board.setCountries(countries);
	}
		
	/**
	 * Sets what countries are adjoining eachother.
	 * @param country The country that the adjoining country is touching.
	 * @param adjoining The country that touches the other country.
	 */
	public void addCountryAdjoining(int country, int adjoining)
	{
		countries[country].addToAdjoiningList(countries[adjoining], this);
	}
		
	/**
	 * Sets the continent bonuses in the Board class.
	 */
	public void setContBonusValues(int[] conts)
	{
		board.setContBonusValues(conts);
	}
	
	/**
	 * Mainly loads the agents, then tells them who they are playing against, and if each opponent is a real player.
	 */
	public void finishCreation()
	{
		//loads the correct agents
		String[] agentTitles = control.ops.playerTypes;		
		agents = new LuxAgent[agentTitles.length];
		guiControl = control.ops.guiControl;
		
		agentsCards = new Vector[agents.length];

		AgentLoader loader = new AgentLoader(new String[]{"/Library/Application Support/Lux/Agents/",
				NSSystem.currentHomeDirectory()+"/Library/Application Support/Lux/Agents/"});
		for(int i=0; i<agents.length; i++)
		{
		
			if(agentTitles[i].equals("Human"))
				agents[i] = new HumanAgent();

			else if(agentTitles[i].equals("BoringAgent"))
				agents[i] = new Boring();

			else
			{
				control.luxView.setLoadText("waking "+agentTitles[i]);
				try
				{
					Class agentClass = loader.loadClass(agentTitles[i]);

					// Any Throwable while loading, constructing, casting or calling name() falls
					// back to a Boring agent.
					agents[i] = (LuxAgent)agentClass.newInstance();
					agents[i].name();
				}
				catch(Throwable e)
				{
					System.out.println("Error in LuxWorld.initAgents() -> could not load agent '"+agentTitles[i]+"', using BoringAgent instead. 65445688");
					System.out.println(e);
					agents[i] = new Boring();					
 				}				
			}
		}
		
		// tell the agents who they are facing
		control.luxView.setLoadText("briefing agents");
		
		board.setAgents(agents); // let the board know about the agents
		board.finished();
		
		for(int i=0; i<agents.length; i++)
		{
			if(killed) return;
			try {agents[i].setPrefs(i, board);}
			catch(Throwable e)
			{
				System.out.println("There was an error setting prefs by "+agents[i].name()+":");
				e.printStackTrace(System.out);
			}
			agentsCards[i] = new Vector();
		}
		
		// This is integer division of the table below: 2 players get 40 each, 3 get 35, 4 get 30,
		// 5 get 25 and 6 get 20.
		eachPlayerGetsArmies = getTotalStartingArmies(agents.length) / agents.length;
	}
	

	/**
	 * A method to tell the user interface what the name of that player is.
	 * @param player The ID number of the player.
	 */	
	public String getPlayerName(int player)
	{
		return control.ops.playerNames[player];
	}
	
	/**
	 * Asks the board who's turn it is.
	 * @return The id number of the player who's turn it is.
	 */	
	public int getCurrentPlayer()
	{
		return currentPlayer;
	}

	/**
	 * Randomly assigns all the countries to a player.  Called if the initialCountries option is set.
	 */
	public void chooseCountriesRandomly()
	{
		for(int i=0; i<board.getNumberOfCountries() && !killed; i++)
		{
			int temp;
			do{temp = rand.nextInt(countries.length);}
			while (countries[temp].getOwner() != -1);

			// Countries are dealt round-robin to random free spots. The search for a free country
			// always ends, because fewer than all countries have been dealt when it runs.
			countries[temp].setOwner(i%agents.length, this);

			try { Thread.sleep(200); } catch(Throwable e){}
		}
	}
	
	/**
	 * This method chooses a country from the currentPlayer's perspective. A user picks from the interface; an agent
	 * is asked for a country, and a random free country is used if its choice is not valid.
	 */
	public void chooseInitialCountry()
	{
		gamePhase = 1;
		if(guiControl[currentPlayer])
		{
			control.userChooseCountries();
			stasis();
			// nextPlayer(0) skips the turn delay after a GUI player has acted.
			nextPlayer(0);
			return;
		}
		else if(!"Human".equals(agents[currentPlayer].name()) && control.masterControl)
		{
			int choice = -1;
			try{choice = agents[currentPlayer].pickCountry();}
			catch(Throwable e)
			{
				System.out.println("There was an error choosing countries by "+agents[currentPlayer].name()+":");
				e.printStackTrace(System.out);
			}
			// An out-of-range or already owned pick is replaced by a random free country. One
			// always exists while run() keeps calling this.
			if(choice < 0 || choice >= board.getNumberOfCountries() || countries[choice].getOwner() != -1)
			{
				do{choice = rand.nextInt(countries.length);}
				while (countries[choice].getOwner() != -1);
			}
			countries[choice].setOwner(currentPlayer, this);				
			nextPlayer();
		}
		else stasis();
	}
	
	/**
	 * This assigns the current player the country chosen from within the user interface.
	 * If the country is already taken, then this does nothing.
	 * @param c The country code that the user chose.
	 */	
	public void chooseUserCountry(int c)
	{
		// A click on an owned country leaves stasis in place, so the user must pick again.
		if(countries[c].getOwner() == -1)
		{
			countries[c].setOwner(currentPlayer, this);
			stasisMode = false;
			// The interrupt only cuts short the world thread's current sleep; clearing stasisMode
			// is what ends the wait.
			worldThread.interrupt();
		}
	}
	
	/**
	 * Returns the total armies that the agents should get at the beginning of the game. 
	 * @param numberOfPlayers The number of players in the game.
	 * @return Some amount of armies.
	 */	
	public int getTotalStartingArmies(int numberOfPlayers)
	{
		if(numberOfPlayers == 2)
			return 80;
		if(numberOfPlayers == 3)
			return 105;
		if(numberOfPlayers == 4)
			return 120;
		if(numberOfPlayers == 5)
			return 125;
		if(numberOfPlayers == 6)
			return 120;
		
		return -1;
	}
	
	/**
	 * Randomly assigns the agents armies. This is called if the initialArmies option is 0.
	 */	
	private void placeInitialArmiesRandomly()
	{
		int i=0;
		while(!initialArmiesGone() && !killed)
		{
			// randomly choose a country for each player play
			int agent = i%agents.length;
			
			// get the sum of the player's armies
			if(BoardHelper.getPlayerArmies(agent, countries) < eachPlayerGetsArmies && !killed)
			{
				int code;
				// Every player still short of armies must own a country for this search to end.
				// Players already at their total are skipped, but i still advances.
				do{code = rand.nextInt(countries.length);}
				while (countries[code].getOwner() != agent);
				countries[code].addArmy(this);
				try { Thread.sleep(35); } catch(Throwable e){}
			}
			i++;
		}
	}
	
	/**
	 * Goes over the countries again and again, adding one army to each country whose owner still has armies to place.
	 * Used if the initialArmies option is 2.
	 */	
	private void placeInitialArmiesEvenly()
	{
		boolean placedArmy = true;
		while(placedArmy)
		{
			placedArmy = false;
			for(int i=0; i<countries.length && !killed; i++)
			{
				// Armies already on the board count toward eachPlayerGetsArmies. The outer loop
				// stops after a sweep that places nothing.
				if(BoardHelper.getPlayerArmies(countries[i].getOwner(), countries) < eachPlayerGetsArmies)
				{
					countries[i].addArmy(this);
					placedArmy = true;
					try { Thread.sleep(35); } catch(Throwable e){}
				}
			}
		}
	}
	
	/**
	 * Checks if all of the agents have their correct amount of initial armies.
	 * @return true if every agent has all of their armies in place, false if not.
	 */	
	private boolean initialArmiesGone()
	{
		for(int i=0; i<agents.length; i++)
		{
			if(BoardHelper.getPlayerArmies(i, countries) < eachPlayerGetsArmies)
				return false;
		}
		return true;
	}


	public void placeInitialArmiesPoll()
	{
		if(guiControl[currentPlayer])
		{
			int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer, countries);
			if (leftToPlace > 0)
			{
				// At most placeInitialPerCall (4) armies are placed per turn. With 6 left, a
				// player places 4 now and 2 on his next turn.
				int toPlace = Math.min(placeInitialPerCall, leftToPlace);
				armiesLeftToPlace = toPlace;
				control.luxView.setFluxBox(toPlace);
				control.userPlaceInitialArmies();
				stasis();
				nextPlayer(0);
			}
			else nextPlayer();
		}
		else if(!"Human".equals(agents[currentPlayer].name()) && control.masterControl)
		{
			int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer, countries);
			if (leftToPlace > 0)
			{
				int toPlace = Math.min(placeInitialPerCall, leftToPlace);
				try
				{
					armiesLeftToPlace = toPlace;
					agents[currentPlayer].placeInitialArmies(toPlace);
				}
				catch(Throwable e)
				{
					System.out.println("There was an error placing armies by "+agents[currentPlayer].name()+":");
					e.printStackTrace(System.out);				
				}
			}
			nextPlayer();
		}
		else stasis();
	}

	/**
	 * Adds initial armies by hand onto the board from within the user interface.
	 * The player may choose the mode of how many armies go onto each country at once from within the user interface.
	 * @param country The country hit by the user in the interface.
	 * @param shiftPressed Tells us if the shift key is pressed. True means that all the remaining armies go on the country.
	 * @param numberSelected if shiftPressed is false, tells how many armies should go on the country.
	 */	
	public void placeInitialUserArmies(int country, boolean shiftPressed, int numberSelected)
	{
		if(countries[country].getOwner() == currentPlayer)
		{
			if(shiftPressed)
			{
				countries[country].setArmies(countries[country].getArmies()+armiesLeftToPlace, this);
				armiesLeftToPlace = 0;
				control.luxView.setFluxBox(0);
			}
			else
			{
				countries[country].setArmies(countries[country].getArmies()+numberSelected, this);
				armiesLeftToPlace -= numberSelected;
				control.luxView.setFluxBox(armiesLeftToPlace);
			}
			
			// Stasis is released only when the remaining count is exactly 0.
			if (armiesLeftToPlace == 0)
			{
				stasisMode = false;
				worldThread.interrupt();
			}
		}
	}
	
	/**
	 * Check to see if the game is in the cards phase of a turn.
	 * 
	 * @return true if the current turn phase is the cards phase, false if not.
	 */
	public boolean cardPhase()
	{
		if(turnPhase == 0)		
			return true;
		return false;		
	}
	
	/**
	 * Used to deal with a human agent asking to cash cards. They call this method, which cashes the best sets
	 * automatically.
	 * @param cards The Vector of cards that the user will cash in.
	 * @return true if the user cashed in at least one set, false if not.
	 */
	public boolean cashUserCards(Vector cards)
	{
		boolean cashed = false;
		// A set needs at least 3 cards, and the loop stops as soon as the remaining cards hold no
		// set.
		while(cards.size() > 2)
		{
			Card[] arr = new Card[cards.size()];
			cards.copyInto(arr);
			if(Card.containsASet(arr))
			{
				Card[] set = Card.getBestSet(arr, currentPlayer, countries);				
				if(cashCards(set[0], set[1], set[2]))
				{
					cashed = true;
					// The bonus goes straight into userArmiesToPlace, and armiesFromCards is
					// cleared so it is not counted again.
					userArmiesToPlace+=armiesFromCards;
					control.luxView.setFluxBox(userArmiesToPlace);					
					armiesFromCards = 0;					
					// cashCards already took the set out of the player's hand; this removes it, by
					// identity, from the caller's vector.
					for(int i=cards.size()-1; i>-1; i--)
					{
						if(cards.get(i) == set[0] || cards.get(i) == set[1] || cards.get(i) == set[2])
							cards.removeElementAt(i);
					}
				}
			}
			else
			{
				return cashed;
			}
		}
		return cashed;
		
	}
	
	/**
	 * Cashes in a set of cards for the current player.
	 * @param card1 The first card in the set to cash in.
	 * @param card2 The second card in the set to cash in.
	 * @param card3 The third card in the set to cash in.
	 * @return true if this set of cards worked, and was cashed in. False if those cards aren't a set, the player didn't have them, or it isn't the time to cash.
	 */
	public boolean cashCards(Card card1, Card card2, Card card3)
	{
		// Cashing outside the cards phase is allowed only while the player holds 5 or more cards,
		// which lets forced cashes through.
		if(agentsCards[currentPlayer].size() < 5 && turnPhase != 0)
		{
			System.out.println("oops. cashCards() was called outside of the cardsPhase.");
			return false;
		}
		if(!Card.isASet(card1, card2, card3))
		{
			System.out.println("oops. cashCards() was called with cards that aren't a set.");
			return false;
		}
		if(agentsCards[currentPlayer].contains(card1) && agentsCards[currentPlayer].contains(card2) && agentsCards[currentPlayer].contains(card3))
		{
			// The set is worth the current value before the sequence advances, so the first set
			// cashes the value the constructor set up.
			armiesFromCards += nextCardSetValue;
			incrementCardSetValue();
			networkCashCards(currentPlayer);
			// Each cashed card whose country the player owns adds 2 armies there directly.
			// Wildcards have code -1 and add none.
			if(card1.getCode()!=-1 && countries[card1.getCode()].getOwner() == currentPlayer)
			{
				countries[card1.getCode()].addArmy(this);
				countries[card1.getCode()].addArmy(this);				
			}
			if(card2.getCode()!=-1 && countries[card2.getCode()].getOwner() == currentPlayer)
			{
				countries[card2.getCode()].addArmy(this);
				countries[card2.getCode()].addArmy(this);				
			}
			if(card3.getCode()!=-1 && countries[card3.getCode()].getOwner() == currentPlayer)
			{
				countries[card3.getCode()].addArmy(this);
				countries[card3.getCode()].addArmy(this);				
			}
			
			

			// This walks backwards so removals don't shift indexes not yet visited. It matches by
			// identity, and cashed cards go to the bottom of the deck.
			for(int i=agentsCards[currentPlayer].size()-1; i>-1; i--)
			{
				if(agentsCards[currentPlayer].elementAt(i) == card1 
					|| agentsCards[currentPlayer].elementAt(i) == card2 
					|| agentsCards[currentPlayer].elementAt(i) == card3)
					cardDeck.add(agentsCards[currentPlayer].remove(i));
			}

			return true;
		}
		else
		{
			System.out.println("i don't think so. "+agents[currentPlayer].name()+" called cashCards() with cards that he doesn't have.");
			return false;
		}
	}
	
	/**
	 * A note to any other computer that uses the same game hosted on another computer.
	 * @param player The current player's number that cashed in cards. Each LuxWorld already knows exactly which cards that player has,
	 * so there is not much need to send anything more than that.
	 */
	void networkCashCards(int player)
	{
		try{
		NetBoss boss = control.netBoss;
		// Network errors are printed and swallowed so the turn carries on.
		if(boss != null) boss.sendToAll("playerCashedCards: "+player);
		}catch(Throwable t) {System.out.println("Lux -> in networkCashCards() "+t);}		
	}
		
	/**
	 * Give the current player a card for conquering another country.
	 * 
	 * @param player The player who should get the card.
	 */
	
	void givePlayerCard(int player)
	{
		if(control.ops.useCards)
		{
			// Cards are drawn from the front of the deck. When the deck is empty a fresh wildcard
			// is made, so cards never run out.
			if(cardDeck.size() > 0)
				agentsCards[currentPlayer].addElement(cardDeck.remove(0));
			else
				agentsCards[currentPlayer].addElement(new Card(-1, 3));

		}
	}
	
	/**
	 * If the game is networked, then we need to tell the other games that the current player got a card.
	 * 
	 * @param player The user that got a card.
	 */
	void networkGivePlayerCard(int player)
	{
		if(control.ops.useCards)
		{
			try{
			NetBoss boss = control.netBoss;
			if(boss != null) boss.sendToAll("givePlayerCard: "+currentPlayer);
			}catch(Throwable t) {System.out.println("Lux -> in givePlayerCard() "+t);}		
		}
	}
	
	/**
	 * Returns the current player's cards that he currently has.
	 * @return A card array containing the current player's cards he currently has.
	 */
	public Card[] getCurrentPlayerCards()
	{
		Card[] cards = new Card[agentsCards[currentPlayer].size()];
		agentsCards[currentPlayer].copyInto(cards);
		return cards;
	}
	
	/**
	 * Return the value of the next set of cards that will be cashed.
	 * @return A int value of how many armies the next set of cards will cash for.
	 */
	public int getNextCardSetValue()
	{
		return nextCardSetValue;
	}
	
	/**
	 * Moves the card set value one step along the chosen sequence. It is called at the start of the game, 
	 * when the world is reset, and after a set of cards is cashed.
	 * 
	 * - Sequence 0 = 5,5,5,5...
	 * - Sequence 1 = 4,6,8,10...
	 * - Sequence 2 = 5,10,15,20...
	 * - Sequence 3 = 4,6,8,10,15,20...
	 * - Sequence 4 = 4,6,8,10,15,20,25, then 10,10...
	 * - Any other sequence falls back to 5,5,5...
	 */
	void incrementCardSetValue()
	{
		int cardSequence = control.ops.cardSequence;
		if(cardSequence == 0)
		{
			nextCardSetValue = 5;
		}
		else if (cardSequence == 1)
		{
			// -1 marks "no value yet". The constructor and clearForReuse set it before calling
			// here, so sequences 1 to 4 start at their first value.
			if(nextCardSetValue == -1)
				nextCardSetValue = 4;
			else
				nextCardSetValue += 2;
		}
		else if (cardSequence == 2)
		{
			if(nextCardSetValue == -1)
				nextCardSetValue = 5;
			else
				nextCardSetValue += 5;
		}
		else if (cardSequence == 3)
		{
			if(nextCardSetValue == -1)			
				nextCardSetValue = 4;
			else
			{
				// Sequence 3 adds 2 below 10 and 5 from 10 upward: 4,6,8,10,15,20,25 and so on.
				if(nextCardSetValue < 10)
					nextCardSetValue += 2;
				else
					nextCardSetValue += 5;
			}
		}
		else if (cardSequence == 4)
		{	
			//after the peak is reached, it stays a 10
			if(cardPeakReached)
				nextCardSetValue = 10;
			
			//check for beginning
			else if(nextCardSetValue == -1)			
				nextCardSetValue = 4;
				
			else
			{
				if(nextCardSetValue < 10)
					nextCardSetValue += 2;
				else
					nextCardSetValue += 5;
			}
			
			// Sequence 4 runs 4,6,8,10,15,20,25. Reaching 25 sets the peak flag, so the next call
			// gives 10 and every later call stays at 10.
			if(nextCardSetValue > (24)) //once 25 is reached, later sets are worth 10
				cardPeakReached = true;
			

		}
		else
		{
			System.out.println("ERROR in LuxWorld.incrementCardSetValue() -> no such cardSequence. using 5,5,5...     23111002");
			nextCardSetValue = 5;
		}
	}
	
	/**
	 * The main loop that shifts turn around and plays the game.
	 */
	public void takeTurnsLoop()
	{
		while(!killed)
		{
			if(gameIsOver())
			{
				gameOver(); // this sets the gamePhase to 4
				return; // done
			}
			
			else if(guiControl[currentPlayer])
			{
				if(BoardHelper.playerIsStillInTheGame(currentPlayer, countries)) // don't bother asking him to play if he's dead
				{
					userArmiesToPlace = calculateCurrentPlayerIncome();
					control.luxView.setFluxBox(userArmiesToPlace);
					turnPhase = 0;
					armiesFromCards = 0;
					tookOverACountry = false;
					control.startUserTurn(getCurrentPlayerCards()); // let the user go do his thing
					stasis(); // this gets interrupted once the user ends the turn
					// The user's turn does not end while armies remain to place, so stasis is
					// re-entered until the count is 0 or the world is killed.
					while(userArmiesToPlace != 0 && !killed)
					{
						debug("Lux -> checkpoint 76532234");
						this.stasis();
					}
				}
				// Players who are out of the game still pass the turn on.
				nextPlayer(0);
			}
			else if(!"Human".equals(agents[currentPlayer].name()) && control.masterControl)
			{
				// Computer turns run only on the machine with masterControl and only for agents
				// not named Human. Every other case waits in stasis for the GUI or the network to
				// move play on.
				if(BoardHelper.playerIsStillInTheGame(currentPlayer, countries)) // don't bother asking him to play if he's dead
					takeCurrentComputerPlayersTurn(); // otherwise, go take your turn
				nextPlayer();
			}
			else
				stasis();
		}
	}

	/**
	 * Puts this LuxWorld to sleep until the gui tells us to wake up again.
	 */
	private void stasis()
	{
		stasisMode = true;
		control.luxView.fullDisplay();
		// This checks every 500 ms. An interrupt wakes the sleep early, and the wait also ends
		// once one player owns every country.
		while(stasisMode && !gameIsOver())
		{
			try {Thread.sleep(500);} catch(Throwable e){}
		}
	}

	/**
	 * Does a normal take-turn operation for a computer player: cards, placing, attacking and fortifying.
	 */
	public void takeCurrentComputerPlayersTurn()
	{
		tookOverACountry = false;
		// Cards come first so armiesFromCards is known before the placing budget is set to income
		// plus card bonus.
		currentComputerPlayersCardsPhase();
		armiesLeftToPlace = calculateCurrentPlayerIncome() + armiesFromCards;
		currentComputerPlayersPlacePhase();			
		turnPhase = 2;

		try { agents[currentPlayer].attackPhase(); }
		catch(Throwable e)
		{
			System.out.println("There was an error in "+agents[currentPlayer]+"'s attackPhase():");
			e.printStackTrace(System.out);
		}

		// At most one card is given per turn, however many countries were taken.
		if(tookOverACountry)
		{
			tookOverACountry = false;
			givePlayerCard(currentPlayer);
			networkGivePlayerCard(currentPlayer);																
		}

		turnPhase = 3;
		// Moveable armies are set up only after all attacks are done and just before the fortify
		// phase.
		setUpMoveableArmies();
		try { agents[currentPlayer].fortifyPhase(); }
		catch(Throwable e)
		{
			System.out.println("There was an error in "+agents[currentPlayer]+"'s fortifyPhase():");
			e.printStackTrace(System.out);				
		}
	}

	/**
	 * Do the cards phase for a computer player.
	 */
	private void currentComputerPlayersCardsPhase()
	{
		turnPhase = 0;
		armiesFromCards = 0;
		// The agent gets a copy, so changing it leaves the hand untouched.
		Card[] cards = new Card[agentsCards[currentPlayer].size()];
		agentsCards[currentPlayer].copyInto(cards);
		try { agents[currentPlayer].cardsPhase(cards); }
		catch(Throwable e)
		{
			System.out.println("There was an error in "+agents[currentPlayer]+"'s cardsPhase():");
			e.printStackTrace(System.out);				
		}
		// If an agent ends its cards phase holding more than 4 cards, the best set is cashed for
		// it until it holds 4 or fewer. cashCards lets this through because the hand has 5 or
		// more.
		while(agentsCards[currentPlayer].size() > 4) // force a cash if he still holds too many cards
		{
			Card[] bestSet = Card.getBestSet(getCurrentPlayerCards(), currentPlayer, countries);
			board.cashCards(bestSet[0], bestSet[1], bestSet[2]);
		}
	}
		
	/**
	 * Do the army placing phase of the game for a computer player.
	 */
	private void currentComputerPlayersPlacePhase()
	{
		turnPhase = 1;
		try{agents[currentPlayer].placeArmies(armiesLeftToPlace);}
		catch(Throwable e)
		{
			System.out.println("There was an error in "+agents[currentPlayer]+"'s placeArmies():");
			e.printStackTrace(System.out);		
		}
		if(armiesLeftToPlace > 0)
			System.out.println("agent "+ agents[currentPlayer].name() + " didn't place all of his armies. what a bozo.");
	}
	
	/**
	 * Returns the current player's income.
	 * @return The number of armies the agent currently gets for their income.
	 */
	private int calculateCurrentPlayerIncome()
	{
		return calculatePlayerIncome(currentPlayer);
	}
	
	/**
	 * Ask the stats how much income this player has.
	 * @return The player's income for that turn.
	 */	
	public int calculatePlayerIncome(int player)
	{
		return control.stats.getIncome(player);
	}	

	/**
	 * Place armies that an agent wants to place onto one of his countries. At most the armies he has left 
	 * to place are put down.
	 * 
	 * @param numberOfArmies The number of armies the agent wishes to place
	 * @param countryCode The id number of the country that the agent chose to place the armies on.
	 * @return True if the country is owned by the current player, false if not.
	 */	
	public boolean placeArmies(int numberOfArmies, int countryCode)
	{
		if(countries[countryCode].getOwner() == currentPlayer)
		{
			// Placement is capped by the armies left: asking for 5 with 3 left places 3. Once the
			// budget is spent, a true result can mean nothing was placed.
			int toPlace = Math.min(numberOfArmies, armiesLeftToPlace);
			armiesLeftToPlace -= toPlace;
			countries[countryCode].setArmies(countries[countryCode].getArmies()+toPlace, this);
			return true;
		}
		return false;
	}
	
	/**
	 * Handles when the user selects a country to attack. This method calls innerAttack(), and then deals with the result.
	 * 
	 * @param countryCodeAttacker The id number of the country that is attacking.
	 * @param countryCodeDefender The id number of the country that is being attacked.
	 */	
	private void userAttack(int countryCodeAttacker, int countryCodeDefender)
	{
		userAttackedFrom = countryCodeAttacker;
		userAttackedTo = countryCodeDefender;
		int defendingPlayer = countries[countryCodeDefender].getOwner();
		boolean tillDeath;
		// The command key inverts the attack-till-dead option: tillDeath is true when exactly one
		// of the two is set.
		if((LuxOptions.attackTillDead && !userAttackWasCommanded)
			|| (!LuxOptions.attackTillDead && userAttackWasCommanded))
			tillDeath = true;
		else tillDeath = false;
		int temp;
		do
		{

			temp = innerAttack(countryCodeAttacker, countryCodeDefender, getUserAttackDice());
		}while(tillDeath && temp == 0);


		if(temp == 7)
		{
			tookOverACountry = true;

			if(gameIsOver())return; // just in case;
			if(!BoardHelper.playerIsStillInTheGame(defendingPlayer, countries))
				playerWasEliminated(defendingPlayer);							
			

			// Shift inverts the auto-advance option the same way, so exactly one of these two
			// blocks runs.
			if((LuxOptions.autoAdvance && !userAttackWasShifted)
				|| (!LuxOptions.autoAdvance && userAttackWasShifted))
			{
				// Auto-advance moves all but one army into the conquered country. If that leaves
				// only 1 there, nothing can attack from it, so the selection is cleared.
				countries[countryCodeDefender].setArmies(countries[countryCodeAttacker].getArmies()-1, this);
				countries[countryCodeAttacker].setArmies(1, this);
				if(countries[countryCodeDefender].getArmies() == 1)
				{
					control.viewManager.selectCountry(-1);
					userSelectedCountry = -1;
				}
				else
				{
					control.viewManager.selectCountry(countryCodeDefender);
					userSelectedCountry = countryCodeDefender;						
				}
			}
			if((LuxOptions.autoAdvance && userAttackWasShifted) 
				|| (!LuxOptions.autoAdvance && !userAttackWasShifted))
			{
				// Otherwise up to the attack-dice setting moves in, and the rest goes to the user
				// to split in turnPhase 22. With 10 armies and 3 dice, 3 move in, 1 stays and 6 go
				// to the flux box.
				int movein = Math.min(getUserAttackDice(), countries[countryCodeAttacker].getArmies()-1);
				userArmiesToPlace = countries[countryCodeAttacker].getArmies()- (movein + 1);
				control.luxView.setFluxBox(userArmiesToPlace);						
				countries[countryCodeDefender].setArmies(movein, this);
				countries[countryCodeAttacker].setArmies(1, this);
				if(userArmiesToPlace == 0)
				{
					control.viewManager.selectCountry(countryCodeDefender);
					userSelectedCountry = countryCodeDefender;
					turnPhase = 2;
				}
				else
				{
					control.userMoveInArmies();
					turnPhase = 22;
				}
					
			}
										
		}
		else if(temp == 13)
		{
			control.viewManager.selectCountry(-1);
			userSelectedCountry = -1;
		}
		else
			control.userAttackDraw();			
	}
	
	/**
	 * Returns true if a country was taken last turn after a call to attack().
	 * @return true if the attacker took over the defender.
	 */	
	public boolean tookOverACountry()
	{
		return tookOverACountry;
	}
	
	/**
	 * This attacks a country controled by another player.
	 * 
	 * @param countryCodeAttacker The country attacking the other country.
	 * @param countryCodeDefender The country being attacked.
	 * @param attackTillDead True if the agent wants to attack until his attacking armies becomes one or less, or the defending countries owner has no armies left in that country.
	 * @param numberOfDice The number of dice the attacker wants to roll.
	 */
	
	public int attack(int countryCodeAttacker, int countryCodeDefender, boolean attackTillDead, int numberOfDice)
	{
		if(countryCodeAttacker < 0 || countryCodeAttacker >= board.getNumberOfCountries())
		{
			System.out.println("oops. "+agents[currentPlayer].name()+" called attack() with a bad attacker parameter.");
			return -6;
		}
		if(countryCodeDefender < 0 || countryCodeDefender >= board.getNumberOfCountries())
		{
			System.out.println("oops. "+agents[currentPlayer].name()+" called attack() with a bad defender parameter.");
			return -7;
		}
		if(countries[countryCodeAttacker].getOwner() != currentPlayer)
		{
			System.out.println("oops. "+agents[currentPlayer].name()+" called attack() with a attacker country that they don't own.");
			return -1;
		}
		if(countries[countryCodeDefender].getOwner() == currentPlayer)
		{
			System.out.println("oops. "+agents[currentPlayer].name()+ " called attack() with a defender country that they own.");
			return -2;
		}
		if(turnPhase != 2)
		{
			System.out.println("oops. "+agents[currentPlayer].name()+ " called attack() outside of their attack phase.");
			return -3;
		}
		if(countries[countryCodeAttacker].getArmies() < 2)
		{
			System.out.println("oops. "+agents[currentPlayer].name()+ " called attack() from a country with only 1 army.");
			return -4;
		}
		if(!countries[countryCodeAttacker].isNextTo(countryCodeDefender))
		{
			System.out.println("oops. "+agents[currentPlayer].name()+ " called attack() with two countries that don't touch.");
			return -5;
		}
		if(countries[countryCodeDefender].getArmies() < 1)
		{
			// A defender with fewer than one army is only logged, and the attack still goes ahead.
			System.out.println("Lux ERROR -> it shouldn't be possible to attack a country that has less then one army in it. 3876435231");
		}
				
		int defendingPlayer = countries[countryCodeDefender].getOwner();		
		int temp;
		do{temp = innerAttack(countryCodeAttacker, countryCodeDefender, numberOfDice);}
		while(attackTillDead && temp == 0);

		if(temp == 7)
		{
			tookOverACountry = true;
			// Elimination handling is skipped once the game is won, so no cards move after the
			// last country falls.
			if(!BoardHelper.playerIsStillInTheGame(defendingPlayer, countries) && !gameIsOver())
				playerWasEliminated(defendingPlayer);							
		}
		
		// Every attack that passes the checks pauses for the turn delay.
		try {Thread.sleep(delay);} catch(Throwable e){}		
				
		
		return temp;
	}
	
	/**
	 * Things that need to happen if a player no longer owns any countries
	 */
	private void playerWasEliminated(int eliminatedPlayer)
	{
		if(control.ops.cardTransfer)
		{
			// Each transferred card is announced on its own, one network message per card.
			while(agentsCards[eliminatedPlayer].size() > 0)
			{
				agentsCards[currentPlayer].add(agentsCards[eliminatedPlayer].remove(0));
				networkGivePlayerCard(currentPlayer);
			}
	
			if(guiControl[currentPlayer])
			{
				control.updateCardButton(agentsCards[currentPlayer].size(), (agentsCards[currentPlayer].size() > 4 || Card.containsASet(getCurrentPlayerCards())));
				control.userEliminatedPlayer();
			}
			if(control.ops.immediateCardCash && agentsCards[currentPlayer].size() > 4)
			{
				if(guiControl[currentPlayer])
				{
					// A GUI player is put back in the cards phase to cash before going on.
					turnPhase = 0;
					control.buttonCards(this);
				}
				else
				{
					debug("Lux -> a computer player will be forced to cash cards now");
					// A computer forced to cash mid-attack gets a cards phase and a place phase
					// using only the card armies. It is then returned to its earlier phase so it
					// can keep attacking.
					int oldTurnPhase = turnPhase;
					currentComputerPlayersCardsPhase();
					armiesLeftToPlace = armiesFromCards;
					currentComputerPlayersPlacePhase();
					turnPhase = oldTurnPhase;
				}
			}
					
		}
		else // the eliminated player's cards go back to the deck
		{
			while(agentsCards[eliminatedPlayer].size() > 0)
			{
				cardDeck.add(agentsCards[eliminatedPlayer].remove(0));
			}
		}
	}
		
	/**
	 * This does the fighting portion of the war. It is called by an agent who wants to attack another.
	 * @param countryCodeAttacker the attackers country
	 * @param countryCodeDefender the defending country.
	 */	
	private int innerAttack(int countryCodeAttacker, int countryCodeDefender, int numberOfDice)
	{
		if(countries[countryCodeDefender].getArmies() < 1)
		{
			System.out.println("Lux -> checkpoint 3876213752318");
		}

		int attackDice;
		// The requested dice are used only if 1 to 3 and fewer than the attacking armies.
		// Otherwise it is 3 when there are more than 3 armies, else all but one; asking for 3 from
		// a country with 3 armies rolls 2.
		if(countries[countryCodeAttacker].getArmies() > numberOfDice && numberOfDice < 4 && numberOfDice > 0)
		{
			attackDice = numberOfDice;
		}
		else if(countries[countryCodeAttacker].getArmies() > 3)
		{
			attackDice = 3;
		}
		else
		{
			attackDice = countries[countryCodeAttacker].getArmies() - 1;
		}		
		
		int defendDice;
		if(countries[countryCodeDefender].getArmies() == 1)
		{
			defendDice = 1;
		}
		else
		{
			// The agent is always asked, but for a GUI-controlled defender the defendDice
			// preference replaces its answer. Either way the count is clamped to 1 or 2.
			defendDice = agents[countries[countryCodeDefender].getOwner()].howManyDefenceDice(countryCodeAttacker, countryCodeDefender);
			if(guiControl[countries[countryCodeDefender].getOwner()])
				defendDice = getUserDefendDice();
			if(defendDice > 2) defendDice = 2;
			if(defendDice < 1) defendDice = 1;
		}

		int[]  attackDiceArray = new int[attackDice];
		int[] defendDiceArray = new int[defendDice];
		for(int i=0; i<attackDice; i++)
			attackDiceArray[i] = rand.nextInt(6)+1;
		for(int i=0; i<defendDice; i++)
			defendDiceArray[i] = rand.nextInt(6)+1;

		//sort the dice
		if(attackDice > 1)
		{
			if(attackDiceArray[0] < attackDiceArray[1])
			{
				int temp = attackDiceArray[0];
				attackDiceArray[0] = attackDiceArray[1];
				attackDiceArray[1] = temp;
			}
		}
		if(attackDice == 3)
		{
			if(attackDiceArray[1] < attackDiceArray[2])
			{
				int temp = attackDiceArray[2];
				attackDiceArray[2] = attackDiceArray[1];
				if(attackDiceArray[0] < temp)
				{
					attackDiceArray[1] = attackDiceArray[0];
					attackDiceArray[0] = temp;
				}
				else
					attackDiceArray[1] = temp;
			}
		}
		if(defendDice == 2)
		{
			if(defendDiceArray[0] < defendDiceArray[1])
			{
				int temp = defendDiceArray[0];
				defendDiceArray[0] = defendDiceArray[1];
				defendDiceArray[1] = temp;
			}
		}



		//begin the battle
		int attackerLoses = 0;
		int defenderLoses = 0;

		// Ties go to the defender, because the attacker needs a strictly higher die.
		if(attackDiceArray[0] > defendDiceArray[0])
		{
			defenderLoses++;
			control.viewManager.explode(countryCodeDefender);
		}
		else
		{
			attackerLoses++;
			control.viewManager.explode(countryCodeAttacker);
		}

		// A second pair is compared only when both sides rolled at least two dice, so at most two
		// armies are lost per roll.
		if(defendDice == 2 && attackDice > 1)
		{
			if(attackDiceArray[1] > defendDiceArray[1])
			{
				defenderLoses++;
				control.viewManager.explode(countryCodeDefender);
			}
			else
			{
				attackerLoses++;
				control.viewManager.explode(countryCodeAttacker);
			}
		}


		countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies()-attackerLoses, this);
		countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies()-defenderLoses, this);

		// innerAttack returns 7 when the defender is emptied and taken, 13 when the attacker is
		// left with one army, and 0 when both sides can still fight. Callers repeat on 0 to attack
		// till dead.
		if(countries[countryCodeDefender].getArmies() == 0)
		{
			countries[countryCodeDefender].setOwner(countries[countryCodeAttacker].getOwner(), this);
			// For a GUI player the conquered country comes back still holding 0 armies, and
			// userAttack moves the armies in afterwards.
			if(guiControl[currentPlayer])return 7; // take over country
			int temp = agents[countries[countryCodeAttacker].getOwner()].moveArmiesIn(countryCodeAttacker, countryCodeDefender);
		
			// An agent's move-in is clamped to at least the dice just rolled and at most all but
			// one attacker army. With 3 dice and 8 attacker armies, a request of 1 moves 3 and a
			// request of 20 moves 7.
			if(temp < attackDice)
				temp = attackDice;
			else if(temp > countries[countryCodeAttacker].getArmies() - 1)
				temp = countries[countryCodeAttacker].getArmies() - 1;
			countries[countryCodeDefender].setArmies(temp, this);
			countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies()-temp, this);

			return 7;
		}
		else
		{
			if(countries[countryCodeAttacker].getArmies() == 1)
				return 13;
			return 0;
		}
					
	}
	
	/**
	 * Resets the moveable armies of every country before the fortify phase.
	 */	
	private void setUpMoveableArmies()
	{
		for(int i=0; i<board.getNumberOfCountries(); i++)
			countries[i].copyMoveableArmies(this);
	}
	
	/**
	 * This allows an agent to fortify the countries that they own. It must be called from a country owned
	 * by them, and to a country owned by them as well.  
	 * 
	 * @param numberOfArmies The number of armies the agent wants to move.
	 * @param countryCodeOrigin The country that the agent wants to move from.
	 * @param countryCodeDestination The country that the agent wants to move to.
	 * @return 1 if the armies were moved, or...
	 *	<br>-1 - The agent is trying to move less than one army
	 *	<br>-2 - They don't have origin country
	 *	<br>-3 - They don't have destination country
	 *	<br>-4 - The countries don't touch
	 *	<br>-5 - The origin country doesn't have any moveable armies in it.
	 *	<br>-6 - Origin country is out of bounds
	 *	<br>-8 - Destination country is out of bounds
	 *	<br>-10 - It is not the fortify phase
	 */	
	public int fortifyArmies(int numberOfArmies, int countryCodeOrigin, int countryCodeDestination)
	{
		if(0 > countryCodeOrigin || countryCodeOrigin >= board.getNumberOfCountries())
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with a bad origin country.");
			return -6;
		}
		if(0 > countryCodeDestination || countryCodeDestination >= board.getNumberOfCountries())
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with a bad destination country.");
			return -8;
		}
			
		if(numberOfArmies < 1)
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with a bad number of armies.");
			return -1;
		}
		if(countries[countryCodeOrigin].getOwner() != currentPlayer)
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with an origin country they don't own.");
			return -2;
		}
		if(countries[countryCodeDestination].getOwner() != currentPlayer)
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with an destination country they don't own.");
			return -3;
		}
		if(!countries[countryCodeOrigin].isNextTo(countryCodeDestination))
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with a two countries that don't touch.");
			return -4;
		}
		if(countries[countryCodeOrigin].getMoveableArmies() == 0)
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() with an origin country with 0 movable armies.");
			return -5;
		}
		if(turnPhase != 3)
		{
			System.out.println("oops. "+agents[currentPlayer]+" called fortifyArmies() while outside of the fortifyPhase.");
			return -10;
		}
	
		int numberToMove; 
		// With enough armies the request is moved as is; otherwise all but one leave. An origin
		// with 4 armies and a request of 10 moves 3. Either way no more than its moveable armies go.
		if(countries[countryCodeOrigin].getArmies() > numberOfArmies)
			numberToMove = numberOfArmies;
		else
			numberToMove = countries[countryCodeOrigin].getArmies() - 1;
		numberToMove = Math.min(numberToMove, countries[countryCodeOrigin].getMoveableArmies());
		countries[countryCodeOrigin].setArmies(countries[countryCodeOrigin].getArmies()-numberToMove, this);
		// Moved armies come off the moveable count so they cannot be moved again this turn.
		countries[countryCodeOrigin].setMoveableArmies(countries[countryCodeOrigin].getMoveableArmies()-numberToMove, this);
		countries[countryCodeDestination].setArmies(countries[countryCodeDestination].getArmies()+numberToMove, this);
		
		return 1;
	}
	
	public boolean userCanStartFortifyPhase()
	{
		// Fortifying can start only from the attack phase, not while conquered armies are still
		// being moved in (phase 22).
		if(guiControl[currentPlayer] && turnPhase == 2)
		{
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
			turnPhase = 3;
			setUpMoveableArmies();			
			return true;
		}
		return false;
	}

	private void userStartFortify(int c)
	{
		if(countries[c].getMoveableArmies() > 0)
		{
			userSelectedCountry = c;
			control.viewManager.selectCountry(c);
			// The armies to move are lifted off the origin at once. 5 armies with 5 moveable lifts
			// 4 and leaves 1 showing.
			userArmiesToPlace = Math.min(countries[c].getMoveableArmies(), countries[c].getArmies()-1);
			control.luxView.setFluxBox(userArmiesToPlace);		
			countries[userSelectedCountry].setArmies(countries[c].getArmies() - userArmiesToPlace, this);
		}
	}
	
	private int userFortifyTo(int c, int numberOfArmies)
	{
		if(numberOfArmies < 1)
		{
			return -1;
		}
		if(countries[c].getOwner() != currentPlayer)
		{
			return -3;
		}
		// Clicking the origin itself is allowed and puts armies back without spending moveable
		// armies.
		if(!countries[userSelectedCountry].isNextTo(c) && userSelectedCountry!=c)			
		{
			return -4;
		}
		// Placement is capped by the origin's remaining moveable armies.
		numberOfArmies = Math.min(numberOfArmies, countries[userSelectedCountry].getMoveableArmies());
		countries[c].setArmies(countries[c].getArmies() +numberOfArmies, this);
		userArmiesToPlace -= numberOfArmies;
		control.luxView.setFluxBox(userArmiesToPlace);
		if(userSelectedCountry!=c)
		countries[userSelectedCountry].setMoveableArmies(countries[userSelectedCountry].getMoveableArmies() - numberOfArmies, this);
		
		if(userArmiesToPlace == 0)
		{
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
		}

		return 1;
	}
	
	public void endUserTurn()
	{
		if(guiControl[currentPlayer])
		{
			if(tookOverACountry)
			{
				tookOverACountry = false;
				givePlayerCard(currentPlayer);		
				networkGivePlayerCard(currentPlayer);
			}
			userSelectedCountry = -1;
			stasisMode = false;
			worldThread.interrupt();
		}
	}
	
	/**
	 * This goes to the next player, then waits for the delay.
	 * To change the delay, call LuxWorld.setDelay(newInt)
	 */	
	public void nextPlayer()
	{
		nextPlayer(delay);
	}
	
	/**
	 * synchronized with kill(), so a kill cannot interleave with a change of player.
	 */
	private synchronized void nextPlayer(int turnDelay)
	{		
		turnPhase = 0;
		// This wraps to player 0 after the last player. turnPhase was reset above, so the next
		// player starts in the cards phase.
		currentPlayer = (currentPlayer + 1) % agents.length;
		if(!killed)
		{
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
			control.viewManager.nextPlayer(); // tell the gui who's going now.
		}
		
		stasisMode = false;
		
		try {Thread.sleep(turnDelay);} catch(Throwable e){}
	}
	
	/**
	 * Makes the first player the current player again.
	 */	
	public void resetPlayer()
	{
		currentPlayer = 0;
		if(!killed)
		{
			control.viewManager.resetPlayer();
		}
	}
	
	
	// just a bunch of return methods 
	/**
	 * Returns the board.
	 * @return The board of this world.
	 */
	public Board getBoard(){return board;}
	public String getAgentName(int agentNumber){return agents[agentNumber].name();}
	

	
	/**
	 * See if someone has won the game yet.
	 * @return If someone won the game, her return value will be true.
	 */	
	private boolean gameIsOver()
	{
		int firstCountryOwner = countries[0].getOwner();
		// An unowned first country means countries are still being chosen, so the game cannot be
		// over.
		if(firstCountryOwner == -1) return false;
		for(int i=1; i<board.getNumberOfCountries(); i++)
		{
			if(countries[i].getOwner() != firstCountryOwner)
				return false;
		}
		return true;
	}
	
	/**
	 * This is a method called from the GUI when the user clicks on a country. It handles most things that go on during
	 * the user's turn of the game.
	 * @param c The country code that was hit.
	 * @param shiftPressed true if the shift key was pressed, false if not.
	 * @param commandPressed true if the command (apple) key was pressed, false if not.
	 * @param numberSelected How many armies to move per click; at least 1 is used.
	 */	
	public void countryClicked(int c, boolean shiftPressed, boolean commandPressed, int numberSelected)
	{
		if(!guiControl[currentPlayer]) return; // don't bother if it's not your turn
		// Counts below 1 are treated as 1.
		numberSelected = Math.max(numberSelected, 1);
		if(gamePhase == 1 ) // choose country phase
		{
			chooseUserCountry(c);
		}
		else if(gamePhase == 2)  // initalArmies phase
		{
			placeInitialUserArmies(c, shiftPressed, numberSelected);
		}
		else if(gamePhase == 3) // main phase
		{
			if(turnPhase == 0) // cards phase
			{
				// A click during the cards phase ends it and is then handled again as a placement
				// click.
				turnPhase++;
				countryClicked(c, shiftPressed, commandPressed, numberSelected);
			}
			else if(turnPhase == 1) // place phase
			{
				if(countries[c].getOwner() == currentPlayer)
				{
					if(shiftPressed)
					{
						countries[c].setArmies(countries[c].getArmies()+userArmiesToPlace, this);
						userArmiesToPlace = 0;
					}
						
					else
					{
						countries[c].setArmies(countries[c].getArmies()+ numberSelected, this);
						userArmiesToPlace -= numberSelected;
					}
						
					control.luxView.setFluxBox(userArmiesToPlace);
					if(userArmiesToPlace == 0)
					{
						turnPhase++;
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);
						control.userAttackPhase();
					}
				}
			}
			else if(turnPhase == 2) // attack phase
			{
				// Clicking one's own country with more than one army selects it as the attacker.
				// Any other click attacks from the selection if the target is an adjacent enemy.
				if((userSelectedCountry == -1 || countries[userSelectedCountry].getOwner() == currentPlayer) && (countries[c].getOwner() == currentPlayer) && (countries[c].getArmies() > 1))
				{
					userSelectedCountry = c;
					control.viewManager.selectCountry(c);
				}
				else if(userSelectedCountry != -1)
				{
					userAttackWasShifted = shiftPressed;
					userAttackWasCommanded = commandPressed;
					if(countries[c].isNextTo(userSelectedCountry) && countries[c].getOwner() != currentPlayer)
					{
						userAttack(userSelectedCountry, c);
					}
				}
			}
			else if(turnPhase == 22) // moving armies in after a conquest
			{
				// During move-in only the two countries of the last conquest accept armies.
				if(c==userAttackedFrom || c==userAttackedTo)
				{
					if(shiftPressed)
					{
						countries[c].setArmies(countries[c].getArmies()+userArmiesToPlace, this);
						userArmiesToPlace = 0;
					}
						
					else
					{
						countries[c].setArmies(countries[c].getArmies()+ numberSelected, this);
						userArmiesToPlace -= numberSelected;
					}
						
					control.luxView.setFluxBox(userArmiesToPlace);
					if(userArmiesToPlace == 0)
					{
						turnPhase = 2;
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);
						control.doneMovingIn();
					}					
				}
			}
			else if(turnPhase == 3) // fortify phase
			{
				if(userSelectedCountry==-1)
				{
					if(countries[c].getArmies() > 1 && countries[c].getOwner() == currentPlayer)
					{
						userStartFortify(c);
					}
				}
				else
				{
					if(shiftPressed)
					{
						userFortifyTo(c, userArmiesToPlace);
					}
					else
						userFortifyTo(c, numberSelected);
				}
			}

		}
		
	}

	/**
	 * Ends the game and announces the winner. When this mehtod is called, the gamePhase is set to 4.
	 * It also logs information about the finished game to user preferences.
	 */		
	private void gameOver()
	{
		gamePhase = 4;
		control.viewManager.selectCountry(-1);
		userSelectedCountry = -1;
		// Every country has the same owner here, so country 0's owner is the winner.
		int winner = countries[0].getOwner();		
		if(control.masterControl)
		{
			String youWonText = null;
			try
			{
				youWonText = agents[winner].youWon();
			}
			catch(Throwable e)
			{
				System.out.println("Wowser, "+agents[winner].name()+" is stooopid. He threw an exception in youWon().");					
			}
			if(youWonText == null)
				youWonText = "bee!";
			String winText;
			if(guiControl[winner])
				winText = "The Winner...\n\t\t"+control.ops.playerNames[winner]+"\n\""+youWonText+"\"";						
			else
				winText = "The Winner...\n\t\t"+control.ops.playerNames[winner]+" ("+agents[winner].name()+")"+"\n\""+youWonText+"\"";
			control.viewManager.gameOver(winText);
		}
				

		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		for(int i=0; i<agents.length; i++)
		{
			// Stats are stored as strings keyed by player name and by agent name. The won key is
			// created together with the played key, so the winner's increment below always finds a
			// value.
			if(defs.objectForKey("nameGamesPlayed_"+control.ops.playerNames[i]) == null)
			{
				defs.setObjectForKey("1", "nameGamesPlayed_"+control.ops.playerNames[i]);
				defs.setObjectForKey("0", "nameGamesWon_"+control.ops.playerNames[i]);
			}
			else
			{					
				int played = Integer.parseInt((String)defs.objectForKey("nameGamesPlayed_"+control.ops.playerNames[i]));
				defs.setObjectForKey(Integer.toString(played+1), "nameGamesPlayed_"+control.ops.playerNames[i]);
			}

			if(defs.objectForKey("agentGamesPlayed_"+agents[i].name()) == null)
			{
				defs.setObjectForKey("1", "agentGamesPlayed_"+agents[i].name());
				defs.setObjectForKey("0", "agentGamesWon_"+agents[i].name());
			}
			else
			{					
				int played = Integer.parseInt((String)defs.objectForKey("agentGamesPlayed_"+agents[i].name()));
				defs.setObjectForKey(Integer.toString(played+1), "agentGamesPlayed_"+agents[i].name());
			}
			if(i==winner)
			{
				int won = Integer.parseInt((String)defs.objectForKey("agentGamesWon_"+agents[i].name()));
				defs.setObjectForKey(Integer.toString(won+1), "agentGamesWon_"+agents[i].name());
				won = Integer.parseInt((String)defs.objectForKey("nameGamesWon_"+control.ops.playerNames[i]));
				defs.setObjectForKey(Integer.toString(won+1), "nameGamesWon_"+control.ops.playerNames[i]);
			}
		}
		defs.synchronize();
		control.gameOver();			

	}

	private int getUserAttackDice()
	{
		String temp = (String)NSUserDefaults.standardUserDefaults().objectForKey("attackDice");
		// Defaults to 3 attack dice when the preference is unset.
		if(temp != null) return Integer.parseInt(temp);
		else return 3;
	}
	private int getUserDefendDice()
	{
		String temp = (String)NSUserDefaults.standardUserDefaults().objectForKey("defendDice");
		// Defaults to 2 defence dice when the preference is unset.
		if(temp != null) return Integer.parseInt(temp);
		else return 2;
	}
	
	/**
	 * Changes the mimimum amount of delay between turns.
	 * @param milliseconds The number of milliseconds to wait between turns.
	 */	
	public static void setDelay(int milliseconds){delay = milliseconds;}

	public void setCountryOwner(int countryCode, int ownerCode)
	{
		countries[countryCode].setOwner(ownerCode, this);
	}
	
	public void setCountryArmies(int countryCode, int armies)
	{
		countries[countryCode].setArmies(armies, this);
	}
	
	/**
	 * This is the actual game. This involves
	 * choosing countries, placing armies, and than battling it out until one player is king
	 * of the world map. (Ie, controls every country.)
	 */
	public void run()
	{
		try
		{
			worldThread = Thread.currentThread();

			// first step - assign countries
			gamePhase = 1;
			
			if(killed) return;
			if (control.ops.initialCountries)
			{
				if(control.masterControl)
					chooseCountriesRandomly();
				else
				{
					// On a machine without masterControl the countries are dealt elsewhere; this
					// waits while any country is still owned by -1.
					while(!killed && BoardHelper.playerIsStillInTheGame(-1, countries))
					{
						try{Thread.sleep(500);}catch(Throwable e){}
					}					
				}
			}
			else
			{
				while(!killed && BoardHelper.playerIsStillInTheGame(-1, countries))
				{
					chooseInitialCountry();
				}
			}
			
			
			// second step - put armies
			gamePhase = 2;
			if(killed) return;
				// Modes 0 and 2 run only on the master. Mode 1 polls on every machine, with the
				// master check inside placeInitialArmiesPoll. Anything else waits until
				// doneInitialArmies() moves gamePhase on.
				if(control.ops.initialArmies == 0 && control.masterControl)
				// randomly places the armies for the agents
					placeInitialArmiesRandomly();
				else if (control.ops.initialArmies == 1)
				{
					while(!killed &&  !initialArmiesGone())
					{
						placeInitialArmiesPoll();
					}
				}
				else if(control.ops.initialArmies == 2 && control.masterControl)
				// this line places armies evenly for the agents
					placeInitialArmiesEvenly();
				else
				{
					while(!killed && gamePhase == 2)
					{					
						try {Thread.sleep(1000);}
						catch(Throwable e){System.out.println("Lux -> interupt recieved while waiting for initial armies");}
					}
				}


			gamePhase = 3;
			if(killed) return;
			
			control.doneInitialArmies();
			takeTurnsLoop();
		}
		catch(Throwable t)
		{
			System.out.println("Lux -> caught an exception");
			t.printStackTrace();
		}
		worldThread = null;
	}

	void doneInitialArmies()
	{
		gamePhase = 3;
	}
	
	/**
	 * Shutdown all the threads associated with the board and the agents. This is more of a shallow kill. You should tell your garbage collector to clean up after you.
	 */
	synchronized public void kill()
	{
		killed = true;
		// Clearing stasisMode and interrupting lets a waiting world thread return promptly.
		stasisMode = false;
		if(worldThread != null) worldThread.interrupt();
		control = null;
		board.kill(this);
		board = null;
	}	
	private void debug(String text)
	{
		System.out.println(text);
	}
	
	/**
	 * If you are using a Lux more then once, just call this method to reset it.
	 */
	public void clearForReuse()
	{
		for(int i=0; i<countries.length; i++)
		{
			countries[i].setOwner(-1, this);
			// Countries go back to no owner with 1 army each.
			countries[i].setArmies(1, this);			
		}
		// Held cards go back to the deck.
		for(int i=0; i<agents.length; i++)
		{
			cardDeck.addAll(agentsCards[i]);
			agentsCards[i] = new Vector();
		}
		userArmiesToPlace = 0;
		userSelectedCountry = -1;
		// The sequence is rewound to -1 and the peak flag cleared so incrementCardSetValue()
		// starts again from the first value.
		nextCardSetValue = -1;
		cardPeakReached = false;
		rand = new Random();
		resetPlayer();
		turnPhase = -1;
		gamePhase = -1;
		incrementCardSetValue();
	}

}
