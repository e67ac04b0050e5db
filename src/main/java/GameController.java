/*
 * Runs one game board window. The constructor registers the game with LuxController and loads the
 * board nib, whose awakeFromNib call starts setup on a new thread; that thread builds the LuxWorld
 * and the views, lays out the bottom-bar buttons and then starts the world on a thread of its own.
 * Button actions and map clicks go into the world, and the world calls back into the turn,
 * tutorial and game-over methods, which rearrange the buttons. With a NetBoss, next-map voting, a
 * chat drawer and lost-connection sheets replace the local next-map and replay buttons. The
 * tutorial flags are static, so every board shares them; they are read from user defaults by
 * reloadTutorial and written back when a board is killed.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSDrawer;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;

public class GameController implements Runnable {

// vars for state management.
    ViewManager viewManager;

// vars for sub-objects.
    LuxOptions ops;
    LuxWorld world;
    LuxView luxView;
    BottomBarView bottomBarView;
    /**
     * When true, votes are counted here instead of being passed to netBoss, doneInitialArmies
     * reports to netBoss, and in a network game only this side gets the next-map button after game
     * over.
     */
    boolean masterControl;
    /**
     * Set true at the end of run once setup has finished, and false when takeNewSeed or takeNewOps
     * start loading the next world.
     */
    boolean doneCreation;
    /**
     * While true, windowShouldClose lets the window close without asking, and countryClicked
     * leaves the next-map buttons in place.
     */
    private boolean gameIsOver = false;

    /**
     * True from the end of setup until the first country click, and again after game over; while
     * it is set, buttonCards ignores presses and countryClicked swaps the turn buttons in.
     */
    private boolean buttonNextMapVisible = false;

// PUBLIC interface builder connectors.
    public NSDrawer chatDrawer;
    /**
     * Outlets that the board nib connects; they are used after nib loading and are nulled by kill.
     */
    public NSWindow boardWindow;
    public NSButton buttonCards;
    public NSButton buttonFortify;
    public NSButton buttonEndTurn;
    public NSButton buttonCashSet;
    public NSButton buttonNewGame;
    public NSButton buttonReplay;
    public NSButton buttonNextMap;
    public NSButton buttonVoteNextMap;

// votes for the next map in a network game.
    private int voteCount = 0;

// network info:
    NetBoss netBoss;

// tutorial tracking.
    private static boolean tutorialStart = true;
    /**
     * Each flag is true until its tip has been shown once; the tip methods clear it, and kill
     * saves it so the tip stays hidden in later games.
     */
    private static boolean tutorialStart2 = true;
    private static boolean tutorialStart3 = true;
    private static boolean tutorialPlaceInitialArmies = true;
    private static boolean tutorialAttackDraw = true;
    private static boolean tutorialTookCountry = true;
    private static boolean tutorialEliminatedPlayer = true;
    private static boolean tutorialAttackPhase = true;
    private static boolean tutorialStartTurn = true;
    private static boolean tutorialStartTurnWithSet = true;
    private static boolean tutorialFirstCard = true;
    private static boolean tutorialFirstFortifyPhase = true;
    private static boolean tutorialPlaceInitialArmiesAll = true;
    private static boolean tutorialMoveInArmies = true;
    private static boolean tutorialShowCards = true;
    private static boolean tutorialCashCards = true;
    private static boolean tutorialIncomes = true;
    private static boolean tutorialDoneMovingIn = true;

// stats
    Stats stats;

// sounds
    private static final NSSound yourTurnSound = NSSound.soundNamed("Basso");

// player info
    private PlayerInfoController playerInfo;

    /**
     * Fields are set before the nib loads because nib loading calls awakeFromNib, which starts the
     * game and reads ops, the world and the views. netBoss gets this controller through setControl
     * first, so it can call back into the game.
     */
    public GameController(LuxOptions ops, boolean masterControl, NetBoss netBoss) {
        LuxController.shared().addGame(this);
        this.ops = ops;
        this.masterControl = masterControl;
        this.netBoss = netBoss;
        if (netBoss != null) {
            netBoss.setControl(this);
        }
        this.viewManager = new ViewManager();
        this.stats = new Stats(this);

        // Static, so this also resets the tutorial state of any other open board.
        reloadTutorial();
        NSApplication.loadNibNamed("board", this);
    }

    /**
     * A missing key counts as true, so a fresh defaults database shows every tip. Only the exact
     * string "true" also gives true; "false" or any other stored value gives false.
     */
    private static boolean getBooleanFromDefs(String key) {
        String result = NSUserDefaults.standardUserDefaults().stringForKey(key);
        if (result == null || result.equals("true")) {
            return true;
        }
        return false;
    }

    public void awakeFromNib() {
        startGame();
    }

    /**
     * Called once through awakeFromNib and again by playNextMap for each new map. On later calls
     * the existing views are resized instead of replaced.
     */
    public void startGame() {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Each board size keeps its own saved frame. For example, a boardSize of "small" reads the
        // key "boardSizesmallRect", which windowDidMove writes.
        String posString = (String) defs.objectForKey("boardSize" + ops.boardSize + "Rect");
        // The frame comes from user defaults under the same key that windowDidMove saves to.
        boardWindow.setFrame(NSRect.fromString(posString), false);

        if (luxView == null) {
            // The bottom 34 points hold the button bar and the map fills the rest. For an 800 by
            // 600 frame, the map view starts at y 34 with height 566 and the bar spans y 0 to 34.
            luxView = new LuxView(new NSRect(0, 34, boardWindow.frame().width(), boardWindow.frame().height() - 34), this);
            bottomBarView = new BottomBarView(new NSRect(0, 0, boardWindow.frame().width(), 34), this);
        } else {
            luxView.setFrame(new NSRect(0, 34, boardWindow.frame().width(), boardWindow.frame().height() - 34));
            bottomBarView.setFrame(new NSRect(0, 0, boardWindow.frame().width(), 34));
        }
        (new Thread(this)).start();
    }

    /**
     * Runs on the thread that startGame creates, so the slow board generation happens off the
     * caller's thread.
     */
    public void run() {
        luxView.setLoadText("Initializing...");
        boardWindow.contentView().addSubview(luxView, 1, null);
        boardWindow.contentView().addSubview(bottomBarView, 1, null);
        world = new LuxWorld(this);
        boardWindow.makeKeyAndOrderFront(this);

        // The board is loaded into the new world before finishCreation completes it, so this order
        // must be kept.
        new LoadBoard(this);
        world.finishCreation();

        // This background thread has no autorelease pool of its own; the pool collects the
        // autoreleased font, color, dictionary and string made here and releases them at pop.
        int myPool = com.apple.cocoa.foundation.NSAutoreleasePool.push();
        luxView.setColors(ops.colorPass());
        Object[] atts = {"NSFont", "NSColor"};
        Object[] vals = {NSFont.systemFontOfSize(13), NSColor.whiteColor()};
        buttonVoteNextMap.setAttributedTitle(new NSAttributedString("Vote For Next Map", new NSDictionary(vals, atts)));
        com.apple.cocoa.foundation.NSAutoreleasePool.pop(myPool);
        luxView.setLoadText(null);

        // Turn buttons start out disabled, and the board starts in next-map mode until the first
        // country click.
        killUserButtons();
        buttonNextMapVisible = true;

        // In a network game the local turn, replay and next-map buttons are taken off the bar;
        // voting and the chat drawer replace them.
        if (netBoss != null) {
            buttonCards.removeFromSuperview();
            buttonFortify.removeFromSuperview();
            buttonEndTurn.removeFromSuperview();
            buttonCashSet.removeFromSuperview();
            buttonNewGame.removeFromSuperview();
            buttonReplay.removeFromSuperview();
            buttonNextMap.removeFromSuperview();

            voteCount = 0;
            boolean weControlSomeone = false;
            // The vote button is offered only if at least one player slot is controlled from this
            // machine; otherwise next-map mode is switched off at once.
            for (int i=0; i<ops.guiControl.length; i++) {
                weControlSomeone = weControlSomeone || ops.guiControl[i];
            }
            if (weControlSomeone) {
                bottomBarView.addSubview(buttonVoteNextMap);
                buttonVoteNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-152, 8));
            } else {
                buttonNextMapVisible = false;
            }
            
            netBoss.prepForDrawer();
            chatDrawer.setContentView(netBoss.chatView);
            NSSelector openMessage = new NSSelector("open", new Class[] { });
            // The drawer is opened by a zero-interval, non-repeating timer on LuxController's run
            // loop, so open runs from that loop and not from this setup thread.
            LuxController.shared().runLoop.addTimerForMode(new NSTimer(0, chatDrawer, openMessage, null, false), "NSDefaultRunLoopMode");
        } else {
            bottomBarView.addSubview(buttonNextMap);
            buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-122, -1));
        }

        boardWindow.makeKeyAndOrderFront(this);
        gameIsOver = false;
        // A player-info panel left open from the previous map is shown again for the new world.
        if (playerInfo!=null && playerInfo.isActive()) {
            playerInfo.show(this);
        }
        (new Thread(world)).start();
        doneCreation = true;
        boardWindow.setTitle("Lux (" + ops.boardSize + " ID#" + ops.boardNumber + ")");
        new LoadBoard();
    }

    public void toggleChatDrawer(Object sender) {
        chatDrawer.toggle(this);
    }

    /**
     * The window is the sheet's delegate and close is the end selector, so dismissing the alert
     * closes the board.
     */
    public void lostServer() {
        boardWindow.makeKeyAndOrderFront(this);
        NSApplication.beep();
        NSSelector action = new NSSelector("close", new Class[] { });
        NSAlertPanel.beginInformationalAlertSheet("Connection Lost", null, null, null, boardWindow, boardWindow, action, null, null, "The network connection to the server was lost. This game will now be aborted.");
    }

    /**
     * Holds the departed client's name between lostClient and dismissClientLostSheet, which clears
     * it.
     */
    private String lostClientName;
    public void lostClient(String clientName, boolean freeGuests) {
        lostClientName = clientName;
        boardWindow.makeKeyAndOrderFront(this);
        NSApplication.beep();
        NSSelector action = new NSSelector("dismissClientLostSheet", new Class[] { NSWindow.class, Integer.class, Object.class });
        // Only the guest variant passes this controller as contextInfo; dismissClientLostSheet
        // uses that to tell the two button layouts apart, since "Take It Over" is the default
        // button in one and the other button in the other.
        if (freeGuests) {
            NSAlertPanel.beginInformationalAlertSheet("Client Lost", "Give To A Guest", "Abort The Game", "Take It Over", boardWindow, this, action, null, this, "The client '" + clientName + "' has exited the game. What would you like to do with the nation he controlled?");
        } else {
            NSAlertPanel.beginInformationalAlertSheet("Client Lost", "Take It Over", "Abort The Game", null, boardWindow, this, action, null, null, "The client '" + clientName + "' has exited the game. What would you like to do with the nation he controlled?");
        }
    }

    /**
     * The alternate return is "Abort The Game" in both variants. A null context, or any code other
     * than the default, means "Take It Over". A context with the default return means "Give To A
     * Guest".
     */
    public void dismissClientLostSheet(NSWindow sheet, int returnCode, Object contextInfo) {
        if (returnCode == NSAlertPanel.AlternateReturn) {
            boardWindow.close();
        } else {
            if (contextInfo == null || returnCode != NSAlertPanel.DefaultReturn) {
                // Every player whose name matches and whose type is "Human" is handled, so more
                // than one slot with that name are all taken over.
                for (int i=0; i<ops.playerNames.length; i++) {
                    if (ops.playerNames[i].equals(lostClientName)) {
                        if (ops.playerTypes[i].equals("Human")) {
                            takeOverPlayer(i);
                        }
                    }
                }
            } else {
                // Same name and type match as above, but each matching slot is handed to netBoss
                // as a guest player.
                for (int i=0; i<ops.playerNames.length; i++) {
                    if (ops.playerNames[i].equals(lostClientName)) {
                        if (ops.playerTypes[i].equals("Human")) {
                            netBoss.giveGuestPlayer(i);
                        }
                    }
                }
            }
        }
        lostClientName = null;
    }

    /**
     * Marks the slot as controlled by this machine's GUI. If that player holds the turn,
     * world.nextPlayer is called. The notice is printed locally and also sent to every other
     * client.
     */
    void takeOverPlayer(int playerIndex) {
        ops.guiControl[playerIndex] = true;
        if (world.currentPlayer == playerIndex) {
            world.nextPlayer();
        }
        netBoss.print("<< '"  + netBoss.name() + "' is now controlling player '" + ops.playerNames[playerIndex] + "' >>");
        netBoss.sendToAll("<< '"  + netBoss.name() + "' is now controlling player '" + ops.playerNames[playerIndex] + "' >>");
    }

    /**
     * Reads every flag through getBooleanFromDefs, so any key never saved comes back true and its
     * tip shows again.
     */
    public static void reloadTutorial() {
        tutorialStart = getBooleanFromDefs("tutorialStart");
        tutorialStart2 = getBooleanFromDefs("tutorialStart2");
        tutorialStart3 = getBooleanFromDefs("tutorialStart3");
        tutorialPlaceInitialArmies = getBooleanFromDefs("tutorialPlaceInitialArmies");
        tutorialAttackDraw = getBooleanFromDefs("tutorialAttackDraw");
        tutorialTookCountry = getBooleanFromDefs("tutorialTookCountry");
        tutorialEliminatedPlayer = getBooleanFromDefs("tutorialEliminatedPlayer");
        tutorialAttackPhase = getBooleanFromDefs("tutorialAttackPhase");
        tutorialStartTurn = getBooleanFromDefs("tutorialStartTurn");
        tutorialStartTurnWithSet = getBooleanFromDefs("tutorialStartTurnWithSet");
        tutorialFirstCard = getBooleanFromDefs("tutorialFirstCard");
        tutorialFirstFortifyPhase = getBooleanFromDefs("tutorialFirstFortifyPhase");
        tutorialPlaceInitialArmiesAll = getBooleanFromDefs("tutorialPlaceInitialArmiesAll");
        tutorialMoveInArmies = getBooleanFromDefs("tutorialMoveInArmies");
        tutorialShowCards = getBooleanFromDefs("tutorialShowCards");
        tutorialCashCards = getBooleanFromDefs("tutorialCashCards");
        tutorialIncomes = getBooleanFromDefs("tutorialIncomes");
        tutorialDoneMovingIn = getBooleanFromDefs("tutorialDoneMovingIn");
    }

    /**
     * Successive calls show the three opening tips in order, one per call; after that each call
     * clears the helper text.
     */
    public void userChooseCountries() {
        if (tutorialStart) {
            tutorialStart = false;
            luxView.setHelperText("Welcome to Lux. I'm Timmy the tutorial box. I'll be giving you a few tips as you start out.\nThe first thing that happens in each game is the players choose their initial countries.\nSo click a country to pick it.");
        } else if (tutorialStart2) {
            tutorialStart2 = false;
            luxView.setHelperText("When selecting countries, you want to build a base to expand from.\nTry and choose countries that are all close to each other.");
        } else if (tutorialStart3) {
            tutorialStart3 = false;
            luxView.setHelperText("The path to victory usually starts out by taking over a continent.\nSo try and position yourself towards that end.\n(Continents are distinguished by the color of the country border)");
        } else {
            luxView.setHelperText(null);
        }
    }

    /**
     * The first call shows the placement tip and the second shows the shift-click tip. After that
     * no branch runs and the helper text is left as it is.
     */
    public void userPlaceInitialArmies() {
        if (tutorialPlaceInitialArmies) {
            tutorialPlaceInitialArmies = false;
            luxView.setHelperText("Once all the countries have been picked, it's time to place your initial armies.\nThe number you get depends on the number of players in the game,\nand you place them 4 at a time until they are all gone.");
        } else if (tutorialPlaceInitialArmiesAll) {
            tutorialPlaceInitialArmiesAll = false;
            luxView.setHelperText("You can place all your armies in one country by\nholding the shift key or clicking the right mouse button.");
        }
    }

    /**
     * Like the other single-tip methods below, this shows its text only while its flag is still
     * set and leaves the helper text alone afterwards.
     */
    public void userEliminatedPlayer() {
        if (tutorialEliminatedPlayer) {
            tutorialEliminatedPlayer = false;
            luxView.setHelperText("Since you just totally eliminated that player from the game,\nyou get all the cards they had (if any).");
        }
    }

    public void userAttackDraw() {
        if (tutorialAttackDraw) {
            tutorialAttackDraw = false;
            luxView.setHelperText("Don't lose heart if you don't win right away. Each click is actually a battle of\nepic proportions involving blitzkriegs, sieges, personal heroics and some dice rolls.\nOften it will take more than one attack to beat down the opposition.\n(In the preferences you can set it to automatically attack until someone has won)");
        }
    }

    public void userTookCountry() {
        if (tutorialTookCountry) {
            tutorialTookCountry = false;
            luxView.setHelperText("Huzzah!!!");
        }
    }

    public void userMoveInArmies() {
        if (tutorialMoveInArmies) {
            tutorialMoveInArmies = false;
            luxView.setHelperText("Congratulations, you just conquered an enemy country.\nNow you must choose how many armies to advance to your new territory.\n(In the preferences you can set it to automatically move in everyone)");
        }
    }

    /**
     * Called after armies have been moved in; the tip lists what the player can do next.
     */
    public void doneMovingIn() {
        if (tutorialDoneMovingIn) {
            tutorialDoneMovingIn = false;
            luxView.setHelperText("You now have three possible courses of action...\nYou can continue to attack and spread the glory of your name.\nYou can enter the fortify phase and move your armies around between your countries.\nOr you could end your turn and let the other guys go.");
        }
    }

    public void userAttackPhase() {
        if (tutorialAttackPhase) {
            tutorialAttackPhase = false;
            luxView.setHelperText("Now it's time to take over the world.\nThe flashing country has been activated. Click on a neighbor to invade.");
        }
    }

    /**
     * hasSet is also true for more than four cards, even with no matching set, so with five cards
     * the Cards button takes Return. Only the first matching tip in the chain is shown; if none
     * applies the helper text is cleared.
     */
    public void startUserTurn(Card[] cards) {
        giveUserButtons();
        boolean hasSet = cards.length>4 || Card.containsASet(cards);
        updateCardButton(cards.length, hasSet);
        if (LuxOptions.useSound) {
            yourTurnSound.play();
        }

        if (tutorialStartTurn) {
            tutorialStartTurn = false;
            luxView.setHelperText("It is now the start of your turn. Each turn you recieve an income of armies.\nThe minimum is 3 per turn. You get more armies if you own more land.");
        } else if (hasSet && tutorialStartTurnWithSet) {
            tutorialStartTurnWithSet = false;
            luxView.setHelperText("Notice that when you have a cashable card set\nthe Cards button becomes the default button.\nYou can only cash cards in before you place any armies,\nso you might want to take a peak.");
        } else if (tutorialFirstCard && cards.length == 1) {
            tutorialFirstCard = false;
            luxView.setHelperText("Since you took over a country last turn you recieved a card.\nWhen you get  a set of 3 matching cards you can cash them in.");
        } else if (tutorialIncomes) {
            tutorialIncomes = false;
            luxView.setHelperText("The number of armies you get at the start of each turn is as follows:\nFor every three countries you own you get 1 army (but you always get at least 3).\nPlus for each full continent you own you get bonus armies equal to the number of countries in that continent.");
        } else {
            luxView.setHelperText(null);
        }

        // The card panel opens by itself when there are more than four cards, or when
        // whenShowCards is 1 and a set exists, 2 and there are any cards, or 3. For example,
        // whenShowCards 2 with a single card opens it.
        if (cards.length > 4 || (LuxOptions.whenShowCards==1 && hasSet) || (LuxOptions.whenShowCards==2 && cards.length>0) || (LuxOptions.whenShowCards==3)) {
            buttonCards(this);
        }
    }

    /**
     * A key equivalent of "\r" makes the Cards button answer the Return key, which marks it as the
     * button to press.
     */
    public void updateCardButton(int numberCards, boolean hasSet) {
        buttonCards.setTitle("Cards (" + numberCards + ")");
        if (hasSet) {
            buttonCards.setKeyEquivalent("\r");
        } else {
            buttonCards.setKeyEquivalent("");
        }
    }


    /**
     * performClose goes through windowShouldClose, so a game in progress asks for confirmation
     * first.
     */
    public void buttonGameOptions(Object sender) {
        boardWindow.performClose(this);
    }

    /**
     * Toggles the card panel. Presses are ignored in next-map mode and when the current player is
     * not controlled from this machine.
     */
    public void buttonCards(Object sender) {
        if (buttonNextMapVisible || !ops.guiControl[world.getCurrentPlayer()]) {
            return;
        }

        luxView.setHelperText(null);
        if (luxView.cardsMode()) {

            // Hiding is refused with a beep when the player holds more than four cards and either
            // immediateCardCash is on or turnPhase is 0. For example, six cards at turnPhase 0
            // keep the panel open until a set is cashed.
            if (world.getCurrentPlayerCards().length>4 && (ops.immediateCardCash || (world.turnPhase==0) )) {
                NSApplication.beep();
                return;
            } else {
                luxView.hideCards();
                buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
                buttonCards.setKeyEquivalent("");
                buttonCashSet.setEnabled(false);
                buttonCashSet.removeFromSuperview();
                // Hiding the panel puts Fortify and End Turn back where Cash Set was.
                bottomBarView.addSubview(buttonFortify);
                bottomBarView.addSubview(buttonEndTurn);
            }
        } else {


            Card[] cards = world.getCurrentPlayerCards();
            // Cashing is allowed during the world's card phase, or at any time when more than four
            // cards are held and immediateCardCash is on.
            boolean canCash = world.cardPhase() || (cards.length>4 && ops.immediateCardCash);
            
            luxView.showCards(cards, canCash, Card.getBestSet(cards, world.getCurrentPlayer(), world.countries));
            if (tutorialShowCards && cards.length>0) {
                tutorialShowCards = false;
                luxView.setHelperText("Each card is associated with the country that it has on it.\nIf you own the country on a card that you cash you'll get bonus armies in that country.");
            }
            buttonCards.setKeyEquivalent("\r");
            if (canCash) {
                // When a set is present, Return moves off Cards and Cash Set is enabled. With more
                // than four cards Cards is also disabled, so the panel cannot be hidden without
                // cashing.
                if (Card.containsASet(cards)) {
                    if (tutorialCashCards) {
                        tutorialCashCards = false;
                        luxView.addHelperText("A cashable set of cards is made up of either three cards with\nall the same symbol, or three cards each with different symbols.\nA random set is automatically selected for you if you have one.");
                    }
                    buttonCards.setKeyEquivalent("");
                    buttonCashSet.setEnabled(true);
                    if (cards.length>4) {
                        buttonCards.setEnabled(false);
                    }
                }
            } else {
                if (cards.length > 2) {
                    luxView.addHelperText("NOTE: You can only cash in cards at the very start of your turn.");
                }
            }
            buttonCards.setTitle("Hide Cards");
            // While the panel is open, Cash Set takes the place of Fortify and End Turn on the
            // bar.
            buttonFortify.removeFromSuperview();
            buttonEndTurn.removeFromSuperview();
            bottomBarView.addSubview(buttonCashSet);
            buttonCashSet.setFrameOrigin(new NSPoint(luxView.bounds().width()-100, -1));
        }
    }

    /**
     * world.cashUserCards judges the selected cards. On success the bar is restored and the card
     * count and Return key are recomputed from the remaining cards; on failure it only beeps.
     */
    public void buttonCashSet(Object sender) {
        if (world.cashUserCards(luxView.getSelectedCards())) {
            luxView.hideCards();
            luxView.setHelperText(null);
            buttonCards.setEnabled(true);
            Card[] curCards = world.getCurrentPlayerCards();
            updateCardButton(curCards.length, Card.containsASet(curCards));
            buttonCashSet.setEnabled(false);
            buttonCashSet.removeFromSuperview();
            bottomBarView.addSubview(buttonFortify);
            bottomBarView.addSubview(buttonEndTurn);

            Card[] cards = world.getCurrentPlayerCards();
            boolean hasSet = cards.length>4 || Card.containsASet(cards);
            // Same auto-show rule as startUserTurn, so a player still holding more than four cards
            // after cashing sees the panel open again.
            if (cards.length > 4 || (LuxOptions.whenShowCards==1 && hasSet) || (LuxOptions.whenShowCards==2 && cards.length>0) || (LuxOptions.whenShowCards==3)) {
                buttonCards(this);
            }
        } else {
            NSApplication.beep();
        }
    }

    public void buttonFortify(Object sender) {
        // Refused while the card panel is open or when the world says fortifying cannot start now.
        // On success the button is disabled, so fortify is entered once, and Return moves to End
        // Turn.
        if (luxView.cardsMode() || !world.userCanStartFortifyPhase()) {
            NSApplication.beep();
        } else {
            buttonFortify.setEnabled(false);
            buttonCards.setKeyEquivalent("");
            buttonEndTurn.setKeyEquivalent("\r");

            if (tutorialFirstFortifyPhase) {
                tutorialFirstFortifyPhase = false;
                luxView.setHelperText("You can fortify your armies into neighboring countries that you own.\nStart by selecting the country you want to move from and then place your armies in the desired neighbor country.\nNOTE: Your guys get tired with all this moving around, so they can only be fortified once per turn.");
            } else {
                luxView.setHelperText(null);
            }
        }
    }

    public void buttonEndTurn(Object sender) {
        // A turn cannot end while the card panel is open or while getFluxArmies reports armies
        // still in motion.
        if (luxView.cardsMode() || luxView.getFluxArmies()!=0) {
            NSApplication.beep();
        } else {
            luxView.setHelperText(null);
            world.endUserTurn();
            killUserButtons();
            buttonCards.setKeyEquivalent("");
            buttonEndTurn.setKeyEquivalent("");
            luxView.setFluxBox(0);
            luxView.hideCards();
        }
    }

    /**
     * Clears the view and the world, then reruns the same world on a new thread. Any failure is
     * printed and answered with a beep, so the board stays open.
     */
    public void buttonReplayMap(Object sender) {
        gameIsOver = false;
        buttonReplay.removeFromSuperview();
        buttonNewGame.removeFromSuperview();
        try {
            luxView.clearViewForReuse();
            world.clearForReuse();
            (new Thread(world)).start();
        } catch (Throwable ex) {
            System.out.println("Lux -> the board failed to reload:");
            ex.printStackTrace();
            NSApplication.beep();
        }
    }

    /**
     * In a network game netBoss starts the next game; locally the board number is reset and the
     * next map is built in this window.
     */
    public void buttonNextMap(Object sender) {
        if (netBoss != null) {
            buttonNextMap.removeFromSuperview();
            netBoss.startGame();
        } else {
            ops.boardNumber = -1;
            playNextMap();
        }
    }


    /**
     * The toggle state is the vote: on votes for the next map, off withdraws the vote. The master
     * counts it directly and a client forwards it to netBoss.
     */
    public void buttonVote(NSButton sender) {
        boolean voteFor = (sender.state() == NSCell.OnState);
        if (masterControl) {
            recieveVote(voteFor);
        } else {
            netBoss.passVote(voteFor);
        }
    }

    /**
     * A vote passes once voters make up at least half of the players of type "Human". With 4
     * humans, 2 votes pass because 2*2 >= 4; with 3 humans, 1 vote fails because 2 < 3, and 2
     * pass. On a pass a fresh seed is made, sent to the clients and applied here.
     */
    public void recieveVote(boolean voteFor) {
        if (voteFor) {
            voteCount++;
            int humanCount = 0;
            for (int i=0; i<ops.playerTypes.length; i++) {
                if ("Human".equals(ops.playerTypes[i])) {
                    humanCount++;
                }
            }
            if (voteCount*2 >= humanCount) {
                ops.boardNumber = -1;
                ops.ensureSeed();
                netBoss.newSeed(ops.boardNumber);
                takeNewSeed(ops.boardNumber);
            }
        } else {
            voteCount--;
        }
    }

    /**
     * Loads the next world from the given seed and sets the vote toggle back to off for the new
     * map.
     */
    public void takeNewSeed(int seed) {
        netBoss.print("[The vote has won. Loading the next world]");
        doneCreation = false;
        ops.boardNumber = seed;
        buttonVoteNextMap.setState(NSCell.OffState);
        playNextMap();
    }

    /**
     * Replaces the whole options object before reloading, so the next world is built from the new
     * settings.
     */
    public void takeNewOps(LuxOptions ops) {
        this.ops = ops;
        netBoss.print("[Loading the next world]");
        doneCreation = false;
        buttonVoteNextMap.setState(NSCell.OffState);
        playNextMap();
    }



    /**
     * The old world is killed before startGame builds a new one, because startGame reuses the
     * views and does not stop an existing world thread.
     */
    private void playNextMap() {
        luxView.setLoadText("dumping the suck-a-junk");
        luxView.clearView();
        if (world != null) {
            world.kill();
            world = null;
        }
        buttonNewGame.removeFromSuperview();
        buttonReplay.removeFromSuperview();
        startGame();
    }

    public void countryClicked(int country, boolean shiftPressed, boolean commandPressed, int numberSelected) {
        // The first click after setup leaves next-map mode: the vote and next-map buttons go and
        // the turn buttons come in. They are right-aligned 100, 193 and 286 points from the right
        // edge, 93 points apart.
        if (buttonNextMapVisible && !gameIsOver) {
            buttonNextMapVisible = false;
            buttonNextMap.removeFromSuperview();
            buttonVoteNextMap.removeFromSuperview();
            bottomBarView.addSubview(buttonEndTurn);
            bottomBarView.addSubview(buttonFortify);
            bottomBarView.addSubview(buttonCards);

            buttonEndTurn.setFrameOrigin(new NSPoint(luxView.bounds().width()-100, -1));
            buttonFortify.setFrameOrigin(new NSPoint(luxView.bounds().width()-193, -1));
            buttonCards.setFrameOrigin(new NSPoint(luxView.bounds().width()-286, -1));

            LuxController.shared().upSharewareCount();
        }

        luxView.setHelperText(null);
        // The click always reaches the world, including the click that ended next-map mode.
        world.countryClicked(country, shiftPressed, commandPressed, numberSelected);
    }

    /**
     * Enables the turn buttons and refreshes the card count from the current player's hand.
     */
    public void giveUserButtons() {
        buttonEndTurn.setEnabled(true);
        buttonCards.setEnabled(true);
        buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
        buttonFortify.setEnabled(true);
    }

    public void killUserButtons() {
        buttonEndTurn.setEnabled(false);
        buttonCards.setEnabled(false);
        buttonFortify.setEnabled(false);
    }

    public void setDelay(int delay) {
        if (world != null) {
            world.setDelay(delay);
        }
    }

    /**
     * In a network game only the master gets the next-map button; a client keeps whatever the bar
     * already shows. Locally, Replay, New Game and Next Map are placed from the right edge.
     */
    public void gameOver() {
        buttonCards.removeFromSuperview();
        buttonFortify.removeFromSuperview();
        buttonEndTurn.removeFromSuperview();

        if (netBoss != null) {
            if (masterControl) {
                bottomBarView.addSubview(buttonNextMap);
                buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-122, -1));
            }
        } else {
            bottomBarView.addSubview(buttonReplay);
            bottomBarView.addSubview(buttonNewGame);
            bottomBarView.addSubview(buttonNextMap);

            buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-122, -1));
            buttonReplay.setFrameOrigin(new NSPoint(luxView.bounds().width()-237, -1));
            buttonNewGame.setFrameOrigin(new NSPoint(luxView.bounds().width()-352, -1));
        }

        buttonNextMapVisible = true;
        gameIsOver = true;

        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // With the autoplay default set, the calling thread waits three seconds and then starts
        // the next map, unless a click or a button has left next-map mode meanwhile.
        if (defs.booleanForKey("autoplay")) {
            try {
                Thread.sleep(3000);
            } catch (Throwable ex) {
            }
            if (buttonNextMapVisible) {
                buttonNextMap(this);
            }
        }

    }

    void doneInitialArmies() {
        if (masterControl && netBoss != null) {
            netBoss.doneInitialArmies();
        }
    }

    /**
     * Both of these hand the query straight to the world, so they must not be called after kill
     * has nulled it.
     */
    public int getPlayerIncome(int player) {
        return world.calculatePlayerIncome(player);
    }

    public int getNextCardSetValue() {
        return world.getNextCardSetValue();
    }

    /**
     * When netBoss is the sender, only the window is closed; closing calls windowWillClose, which
     * comes back here with this as the sender and does the full teardown.
     */
    public void kill(Object sender) {
        if (sender == netBoss) {
            // server has closed the connection.
            boardWindow.close();
            return;
        }

        LuxController.shared().killMe(this);

        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Flags are saved as the strings "true" or "false", the form that getBooleanFromDefs reads
        // back.
        defs.setObjectForKey(tutorialStart + "","tutorialStart");
        defs.setObjectForKey(tutorialStart2 + "","tutorialStart2");
        defs.setObjectForKey(tutorialStart3 + "","tutorialStart3");
        defs.setObjectForKey(tutorialPlaceInitialArmies + "","tutorialPlaceInitialArmies");
        defs.setObjectForKey(tutorialAttackDraw + "","tutorialAttackDraw");
        defs.setObjectForKey(tutorialTookCountry + "","tutorialTookCountry");
        defs.setObjectForKey(tutorialEliminatedPlayer + "","tutorialEliminatedPlayer");
        defs.setObjectForKey(tutorialAttackPhase + "","tutorialAttackPhase");
        defs.setObjectForKey(tutorialStartTurn + "","tutorialStartTurn");
        defs.setObjectForKey(tutorialStartTurnWithSet + "","tutorialStartTurnWithSet");
        defs.setObjectForKey(tutorialFirstCard + "","tutorialFirstCard");
        defs.setObjectForKey(tutorialFirstFortifyPhase + "","tutorialFirstFortifyPhase");
        defs.setObjectForKey(tutorialPlaceInitialArmiesAll + "","tutorialPlaceInitialArmiesAll");
        defs.setObjectForKey(tutorialMoveInArmies + "","tutorialMoveInArmies");
        defs.setObjectForKey(tutorialShowCards + "","tutorialShowCards");
        defs.setObjectForKey(tutorialCashCards + "","tutorialCashCards");
        defs.setObjectForKey(tutorialIncomes + "","tutorialIncomes");
        defs.setObjectForKey(tutorialDoneMovingIn + "","tutorialDoneMovingIn");
        // synchronize writes the flags to disk now, before the rest of the teardown.
        defs.synchronize();

        // The world is stopped before the views it draws into are killed and removed.
        world.kill();
        world = null;
        viewManager.kill();
        viewManager = null;
        luxView.kill();
        luxView.removeFromSuperview();
        luxView = null;
        bottomBarView.kill();
        bottomBarView.removeFromSuperview();
        bottomBarView = null;

        ops = null;

        if (netBoss != null) {
            netBoss.kill();
            netBoss = null;
        }

        if (playerInfo != null) {
            playerInfo.kill();
            playerInfo = null;
        }

        if (stats != null) {
            stats.kill();
            stats = null;
        }

        // The buttons are pulled from whichever bar holds them, then every outlet is nulled so the
        // closed window's controls are not kept.
        buttonNextMap.removeFromSuperview();
        buttonCards.removeFromSuperview();
        buttonFortify.removeFromSuperview();
        buttonEndTurn.removeFromSuperview();
        buttonCashSet.removeFromSuperview();
        buttonNewGame.removeFromSuperview();
        buttonReplay.removeFromSuperview();
        buttonVoteNextMap.removeFromSuperview();

        boardWindow = null;
        buttonCards = null;
        buttonFortify = null;
        buttonEndTurn = null;
        buttonCashSet = null;
        buttonNewGame = null;
        buttonReplay = null;
        buttonNextMap = null;
        buttonVoteNextMap = null;
    }

    private void debug(String text) {
        System.out.println(text);
    }

// delegate methods

    public boolean windowShouldClose(NSWindow sender) {
        // While a game is running the close is held back and a sheet asks first; dismissSheet
        // closes the window if the user agrees.
        if (gameIsOver) {
            return true;
        } else {
            NSSelector action = new NSSelector("dismissSheet", new Class[] { NSWindow.class, Integer.class, Object.class });
            NSAlertPanel.beginInformationalAlertSheet("Abort This Game?", null, "Cancel", null, boardWindow, this, action, null, null, "Are you sure you want to exit?");
            return false;
        }
    }

    public void dismissSheet(NSWindow sheet, int returnCode, Object contextInfo) {
        // Only the default button closes the board. "Cancel" comes back as the alternate return.
        if (returnCode == NSAlertPanel.DefaultReturn) {
            boardWindow.close();
        }
    }

    /**
     * Every path that closes the board ends here, so closing the window always runs kill.
     */
    public void windowWillClose(NSNotification aNotification) {
        kill(this);
    }                            

    public void windowDidBecomeKey(NSNotification aNotification) {
        // Keeps the themes menu in step with the theme of the board that just became active.
        LuxController.shared().updateThemesMenu(luxView.getTheme());
    }                             

    public void windowDidMove(NSNotification aNotification) {
        // Saves the frame under the per-size key that startGame reads, so the next board of that
        // size opens in the same place.
        NSUserDefaults.standardUserDefaults().setObjectForKey(boardWindow.frame().toString(), "boardSize" + ops.boardSize + "Rect");
    }                            

    public void showPlayerInfo(Object sender) {
        // Does nothing once kill has nulled the world.
        if (world == null) { // paranoid crash stopper.
            return;
        }
        // The panel is created on first use and reused afterwards; run shows it again on a new map
        // if it is still active.
        if (playerInfo == null) {
            playerInfo = new PlayerInfoController();
        }
        playerInfo.show(this);
    }

}
