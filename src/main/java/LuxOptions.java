/*
 * Holds the settings for one game. The constructor takes the per-player arrays and turns colors
 * into strings, which colorPass turns back into colors. It then reads card rules from user
 * defaults and board choices from LuxController's controls. copyWithGuiControlFor makes a variant
 * with different GUI ownership, ensureProperOrder may shuffle the seat order, and ensureSeed fills
 * in a missing board number. The static fields are app-wide preferences refreshed by
 * reloadStatics; being static, they are not part of the serialized state.
 */
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.Serializable;
import java.util.Random;

public class LuxOptions implements Serializable {

	public boolean allowNetworkPlayers;
	public boolean internetPublic;
	
    public String[] playerTypes;
    public String[] playerNames;
    /**
     * Parallel by index with playerTypes, playerNames and colorPassString; randomizePlayers swaps
     * all four together to keep them aligned.
     */
    public boolean[] guiControl;
    
    public String boardSize;
    public boolean initialCountries;
    /**
     * 0 by default, 1 for "placed", 2 for "even".
     */
    public int initialArmies;
    public String[] colorPassString;
    /**
     * -1 marks a number that could not be read; ensureSeed replaces it.
     */
    public int boardNumber;
    
    public boolean useCards;
    public boolean cardTransfer;
    public int cardSequence;
    
    public boolean immediateCardCash;
    
    
    static boolean oneLessArmy;
    static boolean useSound;
    static boolean useExplosions;
    static boolean usePoofs;
    static boolean autoAdvance;
    static boolean attackTillDead;
    static int whenShowCards;
    
    public LuxOptions(String[] playerTypes, String[] playerNames, NSColor[] colorPass, boolean[] guiControl) {
        this.guiControl = guiControl;
        
        this.playerTypes = playerTypes;
        this.playerNames = playerNames;
        
        this.colorPassString = new String[colorPass.length];
        for (int i=0; i<colorPass.length; i++) {
            colorPassString[i] = LuxController.stringFromColor(colorPass[i]);
        }
            
        // Reads the current defaults and window controls, so an options object records the
        // settings as they are at the moment it is built.
        loadInfo();
    }
    
    private void loadInfo() {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // integerForKey gives 0 for a missing key; useCards needs exactly 1, while cardTransfer
        // and immediateCardCash accept any nonzero value.
        this.useCards = (defs.integerForKey("useCards") == 1);
        this.cardSequence = defs.integerForKey("cardSequence");
        this.cardTransfer = (defs.integerForKey("cardTransfer") != 0);
        this.immediateCardCash = (defs.integerForKey("immediateCardCash") != 0);
        
        LuxController lux = LuxController.shared();
        
        this.initialArmies = 0;
        if (lux.initialArmies.titleOfSelectedItem().equals("placed"))
            initialArmies = 1;
        else if (lux.initialArmies.titleOfSelectedItem().equals("even"))
            initialArmies = 2;
        
        this.boardSize = lux.boardSize.titleOfSelectedItem();
        this.initialCountries = lux.initialCountries.titleOfSelectedItem().equals("random");
        try {
            // An empty or non-numeric field, such as "abc", makes parseInt throw and leaves -1.
            this.boardNumber = Integer.parseInt(lux.boardNumber.stringValue());
        }
        catch (Throwable e) {
            this.boardNumber = -1;
        }
        this.allowNetworkPlayers = (lux.allowNetworkPlayers.state() == NSCell.OnState);
        // Public listing is only possible when network players are allowed.
        this.internetPublic = allowNetworkPlayers && (lux.internetPublic.state() == NSCell.OnState);
    }
    
    public NSColor[] colorPass() {
        // A new array of new colors is built on each call from the stored strings.
        NSColor[] colorPass = new NSColor[colorPassString.length];
        for (int i=0; i<colorPass.length; i++)
            colorPass[i] = LuxController.colorFromString(colorPassString[i]);
        return colorPass;
    }
    
    public void ensureSeed() {
        if (boardNumber != -1)
            return;
        
        // An explicitly entered number is kept; only -1 is replaced with a seed chosen for the
        // board size.
        this.boardNumber = LoadBoard.pickGoodSeed(boardSize);
    }
    
    public LuxOptions copyWithGuiControlFor(String guiName) {
        // Every slot whose name equals guiName gets true, so duplicate names all get GUI control;
        // every other slot gets false.
        boolean[] newGuiControl = new boolean[guiControl.length];
        for (int i=0; i<guiControl.length; i++)
            if (guiName.equals(playerNames[i]))
                newGuiControl[i] = true;
            else
                newGuiControl[i] = false;
        // The copy constructor reuses the player, name and color arrays by reference; only
        // guiControl is a new array.
        return new LuxOptions(this, newGuiControl);                
    }
    
    private LuxOptions(LuxOptions other, boolean[] guiControl) {
        this.guiControl = guiControl;
        
        this.playerTypes = other.playerTypes;
        this.playerNames = other.playerNames;
        this.boardSize = other.boardSize;
        this.initialCountries = other.initialCountries;
        this.initialArmies = other.initialArmies;
        this.boardNumber = other.boardNumber;
        this.colorPassString = other.colorPassString;
        
        this.useCards = other.useCards;
        this.cardSequence = other.cardSequence;
        this.cardTransfer = other.cardTransfer;
        this.immediateCardCash = other.immediateCardCash;
        
        this.allowNetworkPlayers = other.allowNetworkPlayers;
        this.internetPublic = other.internetPublic;
    }
    
    public LuxOptions ensureProperOrder() {
        if (NSUserDefaults.standardUserDefaults().integerForKey("randomStartingPlayer") == 1)
            randomizePlayers();
        
        // Returns this so the call can be chained.
        return this;
    }
    
    private void randomizePlayers() {
        // Three swaps per player: with 4 players there are 12 swaps, each picking an index 0 to 3
        // (picking 0 swaps slot 0 with itself) and exchanging it with slot 0.
        int times = playerTypes.length * 3;
        
        Random rand = new Random();
        for (int i=0; i<times; i++) {
            // swap a random player into the first slot
            int swapIndex = rand.nextInt(playerTypes.length);
            String temp = playerTypes[swapIndex];
            playerTypes[swapIndex] = playerTypes[0];
            playerTypes[0] = temp;
            
            temp = playerNames[swapIndex];
            playerNames[swapIndex] = playerNames[0];
            playerNames[0] = temp;
            
            temp = colorPassString[swapIndex];
            colorPassString[swapIndex] = colorPassString[0];
            colorPassString[0] = temp;
            
            boolean tempBool = guiControl[swapIndex];
            guiControl[swapIndex] = guiControl[0];
            guiControl[0] = tempBool;
        }
    }
    
    int getRandomAIIndex() {
        Random rand = new Random();
        // Starts at a random seat and wraps around; with 5 players and start 3 it checks 3, 4, 0,
        // 1, 2 and returns the first whose type is not "Human".
        int start = rand.nextInt(playerNames.length);
        for (int i=0; i<playerNames.length; i++) {
            int lookAt = (start + i) % playerNames.length;
            if (! playerTypes[lookAt].equals("Human"))
                return lookAt;
        }
        
        return -1; // no AIs
    }
    
    static void reloadStatics() {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Some default keys differ from the field names: armyAdvancement sets autoAdvance, and
        // perAttackClick sets attackTillDead.
        oneLessArmy = (defs.integerForKey("oneLessArmy") == 1);
        useSound = (defs.integerForKey("useSound") == 1);
        useExplosions = (defs.integerForKey("useExplosions") == 1);
        usePoofs = (defs.integerForKey("usePoofs") == 1);
        autoAdvance = (defs.integerForKey("armyAdvancement") == 1);
        attackTillDead = (defs.integerForKey("perAttackClick") == 1);
        whenShowCards = defs.integerForKey("whenShowCards");
    }

}
