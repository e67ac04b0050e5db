/*
 * Drives application startup and the new-game setup window. awakeFromNib fills six player-type
 * popups with built-in and user-installed agents, restores the last selections, colors and window
 * frame from user defaults, builds the themes menu, copies bundled boards on first run and starts
 * a bouncing logo animation. currentOptions turns the popup, name and color controls into a
 * LuxOptions, resolving category and random choices to concrete agent names, and createNewGame
 * passes it to a new GameController. A play count, kept both in user defaults and in a separate
 * file, blocks new games until a registration validates. saveSelectionsToDefs writes back the same
 * keys awakeFromNib reads.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSColorWell;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Controller created from the nib; awakeFromNib stores the instance in sharedController so other
 * classes can reach it through shared().
 */
public class LuxController extends NSObject
{

    // CONSTANT
    public static final float luxVersion = 2.4f;

    // SHAREWARE STR
    private static final String sharewareFilename = "/Library/Preferences/.com.apsol.cnt";

    /// SHAREWARE
    private boolean sharewareVersion;
    /**
     * Games played while unregistered; isSharewareLocked refuses new games once this reaches 30.
     */
    private int sharewareCount;
    private NSWindow sharewareOverWindow;
    private NSWindow sharewareNoticeWindow;
    private NSWindow sharewareCodeWindow;
    private NSTextField sharewareGamesPlayedField;
    private NSMenuItem menuRegisterOnline;
    private NSMenuItem menuEnterCode;
    private NSTextField regNameText;
    private NSTextField registerAlertText;

    private NSWindow newGameWindow;

    private NSColorWell color1;
    private NSColorWell color2;
    private NSColorWell color3;
    private NSColorWell color4;
    private NSColorWell color5;
    private NSColorWell color6;
    NSColorWell[] colors;

    private NSPopUpButton kind1;
    private NSPopUpButton kind2;
    private NSPopUpButton kind3;
    private NSPopUpButton kind4;
    private NSPopUpButton kind5;
    private NSPopUpButton kind6;
    /**
     * The three outlet arrays are indexed 0 to 5 for players 1 to 6 and are filled in
     * awakeFromNib, so loops can reach the six numbered outlets by index.
     */
    private NSPopUpButton[] kinds;

    private NSTextField name1;
    private NSTextField name2;
    private NSTextField name3;
    private NSTextField name4;
    private NSTextField name5;
    private NSTextField name6;
    NSTextField[] names;

    public NSButton allowNetworkPlayers;
    public NSButton internetPublic;
    NSPopUpButton boardSize;
    NSTextField boardNumber;
    NSPopUpButton initialCountries;
    NSPopUpButton initialArmies;

    private NSMenuItem usePicturesMenuItem;
    private NSMenuItem themesMenu;
    private Vector randomCacheFilenames;
    private String currentBoardPath;
    private String boardSizeString;
    /**
     * Every selectable agent name: the easy, medium and hard names in that order, then names found
     * in the agent directories; getRandomAI(0) picks from it.
     */
    private Vector allAgents;
    private Vector easyAgents;
    private Vector mediumAgents;
    private Vector hardAgents;
    /**
     * Agent names taken from .class files in the agent directories; the '-- Other --' choice picks
     * from these.
     */
    private Vector moreAgents;
    private Thread currentCreateBoardThread;
    private Thread backgroundCreateBoardThread;

    private Random rand;

    NSMenuItem attackDice1;
    NSMenuItem attackDice2;
    NSMenuItem attackDice3;
    NSMenuItem defendDice1;
    NSMenuItem defendDice2;

    private NSMenuItem menuTurnBoxArmies;
    private NSMenuItem menuTurnBoxCountries;
    private NSMenuItem menuTurnBoxIncomes;
    private NSMenuItem menuQuickTurnBox;

    private static LuxController sharedController;

    NSRunLoop runLoop;
    private NSImageView sillysoftLogo;
    /**
     * Current logo origin; x bounces between minLogoX and maxLogoX while y follows a sine wave
     * around 215.
     */
    private float logoX = 390;
    private float logoY = 215;
    private int minLogoX = 351;
    private int maxLogoX = 437;
    private int minLogoY = 165;
    private int maxLogoY = 265;
    /**
     * Horizontal step; its sign is the direction, and stepLogo moves logoX by ten times it, so one
     * point per tick.
     */
    private float stepX = 0.1f;
    private float stepY = 1;
    /**
     * Phase of the vertical sine wave; it grows by 0.1 each tick whichever way the logo is moving
     * horizontally.
     */
    private float calcX = 390;

    private NSTimer nstimer;
    private NSSelector stepLogoMessage;

    /**
     * True while the animation should keep rescheduling itself; logoStart checks it, so a second
     * call does not start a second timer chain.
     */
    private boolean logoOn = false;

    /**
     * GameController instances added through addGame and removed in killMe; when this empties, the
     * setup window is shown again.
     */
    private Vector games = new Vector();
    /**
     * Set by menuQuit so that games closing during termination do not reopen the setup window.
     */
    private boolean killed = false;
    private NSTextField registerNameField;
    private NSTextField registerCodeField;

    /**
     * Runs once after the nib's outlets are connected, and every outlet used below must be
     * connected by then. setBuiltInDefaults runs first so that the defaults read later have
     * registered fallbacks; for example, kind1 reads 'Human' on a first launch.
     */
    public void awakeFromNib()
    {
        System.out.println("Lux version " + luxVersion + " is now starting " +
                "under user " + System.getProperty("user.name"));
        System.out.println("  -> OS: " + System.getProperty("os.name") +
                " " + System.getProperty("os.version") + " " +
                System.getProperty("os.arch"));
        System.out.println("  -> VM: " + System.getProperty("java.version") +
                " / " + System.getProperty("java.class.version"));
        System.out.println("  -> WD: " + System.getProperty("user.dir"));

        // Published before anything else, so shared() works for the rest of startup.
        sharedController = this;
        setBuiltInDefaults();
        rand = new Random();

        // Copy the numbered outlets into arrays so the loops below can address player k as index
        // k.
        kinds = new NSPopUpButton[6];
        kinds[0] = kind1;
        kinds[1] = kind2;
        kinds[2] = kind3;
        kinds[3] = kind4;
        kinds[4] = kind5;
        kinds[5] = kind6;

        colors = new NSColorWell[6];
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        colors[3] = color4;
        colors[4] = color5;
        colors[5] = color6;

        names = new NSTextField[6];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        names[3] = name4;
        names[4] = name5;
        names[5] = name6;

        // add "Human" to all popups
        for (int i = 0; i < 6; i++)
        {
            kinds[i].addItem("Human");
        }

        // setup categorized dropdown menus
        allAgents = new Vector();
        // Each popup ends up holding: Human; '-- Easy --' and the easy agents; '-- Medium --' and
        // the medium agents; '-- Hard --' and the hard agents; optionally '-- Other --' and the
        // user agents; then '<random>'. The headers are real, selectable items, and currentOptions
        // treats each one as a random agent from that tier.
        easyAgents = new Vector();
        mediumAgents = new Vector();
        hardAgents = new Vector();
        easyAgents.add("Angry");
        easyAgents.add("Communist");
        easyAgents.add("Stinky");
        mediumAgents.add("Cluster");
        mediumAgents.add("Pixie");
        mediumAgents.add("Shaft");
        mediumAgents.add("Yakool");
        hardAgents.add("Bort");
        hardAgents.add("Boscoe");
        hardAgents.add("Quo");

        // add easy
        for (int k = 0; k < 6; k++) kinds[k].addItem("-- Easy --");
        for (int i = 0; i < easyAgents.size(); i++)
        {
            allAgents.add(easyAgents.elementAt(i));
            for (int k = 0; k < 6; k++)
            {
                kinds[k].addItem((String) easyAgents.elementAt(i));
            }
        }
        // add medium
        for (int k = 0; k < 6; k++) kinds[k].addItem("-- Medium --");
        for (int i = 0; i < mediumAgents.size(); i++)
        {
            allAgents.add(mediumAgents.elementAt(i));
            for (int k = 0; k < 6; k++)
            {
                kinds[k].addItem((String) mediumAgents.elementAt(i));
            }
        }
        // add hard
        for (int k = 0; k < 6; k++) kinds[k].addItem("-- Hard --");
        for (int i = 0; i < hardAgents.size(); i++)
        {
            allAgents.add(hardAgents.elementAt(i));
            for (int k = 0; k < 6; k++)
            {
                kinds[k].addItem((String) hardAgents.elementAt(i));
            }
        }
        // add user-defined
        moreAgents = new Vector();
        // The system-wide folder is scanned first, then the per-user one; a path that is missing
        // or is not a directory is skipped.
        String[] agentLocations = {"/Library/Application Support/Lux/Agents",
                NSSystem.currentHomeDirectory() + "/Library/Application Support/Lux/Agents"};

        for (int l = 0; l < agentLocations.length; l++)
        {
            File agentsDir = new File(agentLocations[l]);
            if (agentsDir != null && agentsDir.isDirectory())
            {
                String[] filenames = agentsDir.list();
                for (int i = 0; i < filenames.length; i++)
                {
                    if (filenames[i].endsWith(".class"))
                    {
                        // Strip the six characters of '.class', so 'MyAgent.class' becomes
                        // 'MyAgent'; the stripped name is what the popup shows and what
                        // currentOptions passes on as the agent type.
                        allAgents.addElement(filenames[i].substring(0, filenames[i].length() - 6));
                        moreAgents.addElement(filenames[i].substring(0, filenames[i].length() - 6));
                    }
                }
            }
        }
        // The '-- Other --' header is added only when at least one user agent exists, so
        // currentOptions never draws from an empty moreAgents.
        if (moreAgents.size() > 0)
        {
            for (int k = 0; k < 6; k++) kinds[k].addItem("-- Other --");
            for (int i = 0; i < moreAgents.size(); i++)
            {
                for (int k = 0; k < 6; k++)
                {
                    kinds[k].addItem((String) moreAgents.elementAt(i));
                }
            }
        }
        // '<random>' draws from allAgents, which includes user agents.
        for (int k = 0; k < 6; k++) kinds[k].addItem("<random>");
        // players 3-6 are special
        for (int k = 2; k < 6; k++) kinds[k].addItem("<no player>");

        // A saved title that matches no item leaves the popup with no selection, which the loop
        // below repairs.
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        kind1.selectItemWithTitle((String) defs.objectForKey("kind1"));
        kind2.selectItemWithTitle((String) defs.objectForKey("kind2"));
        kind3.selectItemWithTitle((String) defs.objectForKey("kind3"));
        kind4.selectItemWithTitle((String) defs.objectForKey("kind4"));
        kind5.selectItemWithTitle((String) defs.objectForKey("kind5"));
        kind6.selectItemWithTitle((String) defs.objectForKey("kind6"));
        for (int k = 0; k < 6; k++)
        {
            // fall back when the saved type is no longer in the list
            if (kinds[k].selectedItem() == null) kinds[k].selectItemAtIndex(1);
        }

        // A name key the user never saved falls back to the value registered in
        // setBuiltInDefaults.
        name1.setStringValue((String) defs.objectForKey("name1"));
        name2.setStringValue((String) defs.objectForKey("name2"));
        name3.setStringValue((String) defs.objectForKey("name3"));
        name4.setStringValue((String) defs.objectForKey("name4"));
        name5.setStringValue((String) defs.objectForKey("name5"));
        name6.setStringValue((String) defs.objectForKey("name6"));

        // Only color1 is tested, because saveSelectionsToDefs writes all six color keys together;
        // each value is parsed by colorFromString as 'r/g/b'.
        if (defs.objectForKey("color1") != null)
        {
            for (int i = 0; i < 6; i++)
            {
                colors[i].setColor(colorFromString(defs.objectForKey("color" + (i + 1))));
            }
        }

        // integerForKey gives 0 for a missing key, which is the off state; setBuiltInDefaults
        // writes 1 for both keys on first launch.
        allowNetworkPlayers.setState(defs.integerForKey("allowNetworkPlayers"));
        internetPublic.setState(defs.integerForKey("internetPublic"));

        if (defs.objectForKey("initialCountries") != null)
            initialCountries.selectItemWithTitle((String) defs.objectForKey("initialCountries"));
        if (defs.objectForKey("initialArmies") != null)
            initialArmies.selectItemWithTitle((String) defs.objectForKey("initialArmies"));

        if (defs.objectForKey("boardSize") != null)
            boardSize.selectItemWithTitle((String) defs.objectForKey("boardSize"));

        // The same key that windowWillClose writes; the value is NSRect's string form, parsed back
        // with fromString.
        String posString = (String) NSUserDefaults.standardUserDefaults()
                .objectForKey("boardSizesmallRect");
        if (posString != null)
            newGameWindow.setFrame(NSRect.fromString(posString), false);

        // Assume unregistered until the stored name and code validate.
        sharewareVersion = true;

        // Play count from defaults; 0 when the key is absent.
        sharewareCount = defs.integerForKey("regCount3");
        // check for permanent registration
        if (EsellerateWrapper.validRegistration(defs.stringForKey("regName"), defs.stringForKey("regCode")))
        {
            sharewareVersion = false;
            // A registered copy drops both registration menu items, which share one menu.
            NSMenu menu = menuRegisterOnline.menu();
            menu.removeItem(menuRegisterOnline);
            menu.removeItem(menuEnterCode);
            regNameText.setStringValue(defs.stringForKey("regName"));
        }
        else
        {
            // use the higher of the count in the defaults and the count file
            try
            {
                BufferedReader in =
                        new BufferedReader(new FileReader(sharewareFilename));
                String input = in.readLine();
                in.close();
                // Taking the larger count means, for example, that defaults at 12 and file at 20
                // give 20. A missing file, an empty first line (parseInt of null throws) or
                // non-numeric text falls into the empty catch and keeps the defaults count.
                sharewareCount = Math.max(Integer.parseInt(input), sharewareCount);
            }
            catch (Throwable e)
            {
            }
        }
        // stepLogo takes one String argument, so the selector signature names String.
        stepLogoMessage = new NSSelector("stepLogo",
                new Class[]{String.class});
        // Kept for scheduleLogo, which adds each one-shot timer to this run loop.
        runLoop = NSRunLoop.currentRunLoop();


        // Enable or disable the internet checkbox to match the network checkbox restored above.
        toggleAllowNetworkPlayers(this);
        newGameWindow.makeKeyAndOrderFront(this);
        // Must come after the selector and run-loop setup above, since scheduleLogo uses both.
        logoStart();

        if (sharewareVersion)
        {
            // Shows text such as '12 / 30 games.'.
            sharewareGamesPlayedField.setStringValue(sharewareCount + " / 30 games.");
            sharewareNoticeWindow.makeKeyAndOrderFront(this);
        }

        if (defs.integerForKey("usePictures") == 1)
            usePicturesMenuItem.setState(NSCell.OnState);

        // THEMES
        Vector themes = new Vector();

        // Each subdirectory of these three folders counts as a theme, named after the folder.
        String[] themeLocations = {NSBundle.mainBundle().bundlePath() 
                            + "/Contents/Resources/Themes",
                            "/Library/Application Support/Lux/Themes",
                            NSSystem.currentHomeDirectory() 
                            + "/Library/Application Support/Lux/Themes"};

        for (int l = 0; l < themeLocations.length; l++)
        {
            File themesDir = new File(themeLocations[l]);
            if (themesDir != null && themesDir.isDirectory())
            {
                File[] theThemes = themesDir.listFiles();
                for (int i = 0; i < theThemes.length; i++)
                    if (theThemes[i].isDirectory())
                        themes.add(theThemes[i].getName());
            }
        }
        // bubble sort, case-insensitive
        boolean madeChange = true;
        // Passes repeat until one makes no swap. A swap removes the later name and reinserts it at
        // i, so ['ocean', 'Desert'] becomes ['Desert', 'ocean'] because the comparison ignores
        // case.
        while (madeChange)
        {
            madeChange = false;
            for (int i = 0; i < themes.size() - 1; i++)
            {
                if (((String) themes.get(i))
                        .compareToIgnoreCase((String) themes.get(i + 1))
                        > 0)
                {
                    themes.add(i, themes.remove(i + 1));
                    madeChange = true;
                }
            }
        }
        // Not null here, because setBuiltInDefaults writes 'Ocean' when the key is missing.
        String selectedTheme = (String) defs.objectForKey("theme");
        NSMenu menu = themesMenu.submenu();
        menu.removeItemAtIndex(0); // remove dummy item
        // Each theme item sends changeTheme with the menu item as its argument; the empty key
        // equivalent gives no shortcut.
        NSSelector action = new NSSelector("changeTheme",
                new Class[]{Object.class});
        for (int i = 0; i < themes.size(); i++)
        {
            NSMenuItem m = menu.addItem((String) themes.get(i), action, "");
            if (selectedTheme.equals(themes.get(i)))
            {
                m.setState(NSCell.OnState);
            }
        }

        // Dice choices are not restored: every launch resets them to 3 attack and 2 defend, both
        // in defaults and in the menu check marks.
        defs.setObjectForKey("2", "defendDice");
        defs.setObjectForKey("3", "attackDice");
        defendDice2.setState(NSCell.OnState);
        attackDice3.setState(NSCell.OnState);

        // A value of 0 or a missing key checks 'armies', 1 checks 'countries' and 2 checks
        // 'incomes', the same mapping that menuTurnBoxChange writes.
        int turnBoxValue = defs.integerForKey("turnBoxMode");
        if (turnBoxValue == 2) menuTurnBoxIncomes.setState(NSCell.OnState);
        else if (turnBoxValue == 1) menuTurnBoxCountries.setState(NSCell.OnState);
        else menuTurnBoxArmies.setState(NSCell.OnState);

        // Stored as the string 'true'; any other value or a missing key leaves the item unchecked.
        if (defs.objectForKey("quickScreenUpdates") != null &&
                ((String) defs.objectForKey("quickScreenUpdates")).equals("true"))
            menuQuickTurnBox.setState(NSCell.OnState);

        /************************************************/
        // Create the Application Support directory for the boards
        // and copy the bundled boards into it on first creation
        /************************************************/
        File appSupportBoardDir = new File(NSSystem.currentHomeDirectory() +
                "/Library/Application Support/Lux/Boards/Random/");
        // mkdirs returns true only when it creates the directory, so the bundled boards are copied
        // only on the launch that creates it; an existing directory is left untouched.
        if (appSupportBoardDir.mkdirs())
        {
            System.out.println("Lux -> copying files over");
            File bundleBoardDir = new File(NSBundle.mainBundle().bundlePath()
                    + "/Contents/Resources/Boards");
            // Copies in 512-byte chunks, and read returns -1 at end of file to end the loop. A
            // failure on one board is logged, and the loop goes on to the next board.
            byte buf[] = new byte[512];
            File[] theBoards = bundleBoardDir.listFiles();
            for (int i = 0; i < theBoards.length; i++)
            {
                try
                {
                    FileInputStream in =
                            new FileInputStream(theBoards[i]);
                    FileOutputStream out =
                            new FileOutputStream(appSupportBoardDir.getPath()
                                    + "/" + theBoards[i].getName());

                    int numRead = in.read(buf);
                    while (numRead > 0)
                    {
                        out.write(buf, 0, numRead);
                        numRead = in.read(buf);
                    }
                    in.close();
                    out.close();
                }
                catch (Throwable e)
                {
                    System.out.println("Error copying board files: " + e);
                }
            }
        }
    }

    /**
     * Starts the animation only if it is not already running, so repeated showNewGameWindow calls
     * keep a single timer chain.
     */
    private void logoStart()
    {
        if (logoOn == false)
        {
            logoOn = true;
            scheduleLogo(120);
        }
    }

    /**
     * Invalidates the pending one-shot timer and clears logoOn, so no further tick is scheduled.
     */
    private void logoStop()
    {
        nstimer.invalidate();
        logoOn = false;
    }

    /**
     * Timer callback, one tick every 120 ms; the argument is not read. y is 215 plus 50 times the
     * sine of calcX, so it stays within 165 to 265. x moves by 10*stepX and reflects off the
     * bounds: reaching 437.5 past maxLogoX 437 sets x to 436.5 and reverses stepX.
     */
    public void stepLogo(String dummy)
    {
        calcX = calcX + Math.abs(stepX);
        logoX = logoX + 10 * stepX;
        logoY = 215 + 50 * (float) Math.sin(calcX);

        if (logoX < minLogoX)
        {
            logoX = minLogoX + (minLogoX - logoX);
            stepX = -1 * stepX;
        }
        else if (logoX > maxLogoX)
        {
            logoX = maxLogoX - (logoX - maxLogoX);
            stepX = -1 * stepX;
        }

        sillysoftLogo.setFrameOrigin(new NSPoint(logoX, logoY));
        sillysoftLogo.setNeedsDisplay(true);
        // Each timer fires once, so the next tick is scheduled only while logoOn is still true.
        nstimer.invalidate();
        if (logoOn) scheduleLogo(120);
    }

    /**
     * Builds a non-repeating timer that sends stepLogoMessage to this object after delayInMillis,
     * so 120 becomes 0.12 seconds, and adds it in the default run-loop mode.
     */
    private void scheduleLogo(int delayInMillis)
    {
        nstimer =
                new NSTimer(delayInMillis / 1000.0, this, stepLogoMessage,
                        this, false);
        runLoop.addTimerForMode(nstimer, "NSDefaultRunLoopMode");
    }


    /**
     * registerDefaults only supplies fallbacks for keys the user has never set and writes nothing.
     * The blocks below write values once, and each group is keyed on one sentinel: if
     * randomStartingPlayer is absent, all eight game-rule keys are written together. kind6's
     * fallback '-- Hard --' makes player 6 a random hard agent by default.
     */
    private void setBuiltInDefaults()
    {
        Object[] obs = {"Human", "Angry", "Pixie", "Cluster", "Yakool",
                        "-- Hard --", System.getProperty("user.name", "noUserNameSet"),
                        "Kubli Khan", "Ritz", "Ziggy", "Mononoke",
                        "Lux Luthor", "medium"};
        Object[] keys = {"kind1", "kind2", "kind3", "kind4", "kind5", "kind6",
                         "name1", "name2", "name3", "name4", "name5", "name6",
                         "boardSize"};

        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.registerDefaults(new NSDictionary(obs, keys));
        // Autoplay is switched off at every launch, whatever the last session chose.
        defs.setBooleanForKey(false, "autoplay");

        // this is meant for first time users only
        if (defs.objectForKey("boardSizetinyRect") == null)
        {
            // Window frames for each board size, all at origin 120,150, with sizes from 600x300 up
            // to 1000x700.
            defs.setObjectForKey(new NSRect(120, 150, 600, 300).toString(),
                    "boardSizetinyRect");
            defs.setObjectForKey(new NSRect(120, 150, 675, 400).toString(),
                    "boardSizesmallRect");
            defs.setObjectForKey(new NSRect(120, 150, 750, 500).toString(),
                    "boardSizemediumRect");
            defs.setObjectForKey(new NSRect(120, 150, 850, 600).toString(),
                    "boardSizelargeRect");
            defs.setObjectForKey(new NSRect(120, 150, 1000, 700).toString(),
                    "boardSizehugeRect");
        }

        if (defs.objectForKey("randomStartingPlayer") == null)
        {
            defs.setIntegerForKey(1, "randomStartingPlayer");
            defs.setIntegerForKey(1, "scaleCountryBonus");
            defs.setIntegerForKey(1, "updateCheck");
            defs.setFloatForKey(400, "agentDelay");
            defs.setIntegerForKey(0, "perAttackClick");
            defs.setIntegerForKey(0, "armyAdvancement");
            defs.setIntegerForKey(1, "useCards");
            defs.setIntegerForKey(0, "cardSequence");
        }
        if (defs.objectForKey("cardTransfer") == null)
        {
            defs.setIntegerForKey(1, "cardTransfer");
        }
        if (defs.objectForKey("immediateCardCash") == null)
        {
            defs.setIntegerForKey(0, "immediateCardCash");
        }

        if (defs.objectForKey("usePictures") == null)
            defs.setIntegerForKey(1, "usePictures");

        if (defs.objectForKey("theme") == null)
            defs.setObjectForKey("Ocean", "theme");

        if (defs.objectForKey("useExplosions") == null)
        {
            defs.setIntegerForKey(1, "useExplosions");
            defs.setIntegerForKey(1, "oneLessArmy");
            defs.setIntegerForKey(0, "whenShowCards");
        }
        if (defs.objectForKey("useSound") == null)
            defs.setIntegerForKey(1, "useSound");

        if (defs.objectForKey("allowNetworkPlayers") == null)
        {
            defs.setIntegerForKey(1, "allowNetworkPlayers");
            defs.setIntegerForKey(1, "internetPublic");
        }

        // Called last, after every default above is registered or written.
        LuxOptions.reloadStatics();
    }

    /**
     * Parses the 'r/g/b' form that stringFromColor writes; '1.0/0.5/0.0' gives red 1, green 0.5,
     * blue 0 with alpha 1. Fewer than three fields, or non-numeric text, throws.
     */
    public static NSColor colorFromString(Object defsString)
    {
        StringTokenizer tok = new StringTokenizer((String) defsString, "/");
        return NSColor.colorWithCalibratedRGB(Float.parseFloat(tok.nextToken()),
                Float.parseFloat(tok.nextToken()),
                Float.parseFloat(tok.nextToken()), 1f);
    }

    /**
     * Alpha is dropped; colorFromString sets it back to 1.
     */
    public static String stringFromColor(NSColor color)
    {
        return color.redComponent() + "/" + color.greenComponent() + "/" + color.blueComponent();
    }


    /**
     * Diffcode 0 picks from allAgents, 1 from easy, 3 from medium and 5 from hard; 2 and 4 draw
     * uniformly from the union of two tiers. With 3 easy and 4 medium agents, code 2 draws pos in
     * 0..6, and pos 5, past the 3 easy entries, returns mediumAgents[2], 'Yakool'. Any other code
     * logs and returns null.
     */
    String getRandomAI(int diffcode)
    {
        switch (diffcode)
        {
            case 0:
                return (String) allAgents.get(rand.nextInt(allAgents.size()));
            case 1:
                return (String) easyAgents.get(rand.nextInt(easyAgents.size()));
            case 2:
            {
                int pos = rand.nextInt(easyAgents.size() + mediumAgents.size());
                if (pos < easyAgents.size()) return (String) easyAgents.get(pos);
                return (String) mediumAgents.get(pos - easyAgents.size());
            }
            case 3:
                return (String) mediumAgents.get(rand.nextInt(mediumAgents.size()));
            case 4:
            {
                int pos = rand.nextInt(hardAgents.size() + mediumAgents.size());
                if (pos < hardAgents.size()) return (String) hardAgents.get(pos);
                return (String) mediumAgents.get(pos - hardAgents.size());
            }
            case 5:
                return (String) hardAgents.get(rand.nextInt(hardAgents.size()));
            default:
                System.out.println("Lux -> ERROR in getRandomAI(). bad diffcode (" + diffcode + ").");
                return null;
        }
    }

    /**
     * Builds four parallel lists with one entry per player slot, skipping '<no player>', so their
     * length is the player count. Header and '<random>' choices become a concrete agent name,
     * drawn afresh on each call. Only slots titled 'Human' are marked as GUI-controlled.
     */
    public LuxOptions currentOptions()
    {
        // create vector

        Vector agentTypes = new Vector();
        Vector agentColors = new Vector();
        Vector agentNames = new Vector();
        Vector guiControlled = new Vector();

        for (int k = 0; k < 6; k++)
        {
            if (kinds[k].titleOfSelectedItem().equals("<random>"))
            {
                agentTypes.addElement(getRandomAI(0));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                guiControlled.addElement(new Boolean(false));
            }
            else if (kinds[k].titleOfSelectedItem().equals("-- Easy --"))
            {
                agentTypes.addElement(getRandomAI(1));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                guiControlled.addElement(new Boolean(false));
            }
            else if (kinds[k].titleOfSelectedItem().equals("-- Medium --"))
            {
                agentTypes.addElement(getRandomAI(3));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                guiControlled.addElement(new Boolean(false));
            }
            else if (kinds[k].titleOfSelectedItem().equals("-- Hard --"))
            {
                agentTypes.addElement(getRandomAI(5));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                guiControlled.addElement(new Boolean(false));
            }
            else if (kinds[k].titleOfSelectedItem().equals("-- Other --"))
            {
                // Reachable only when moreAgents is non-empty, since awakeFromNib adds the '--
                // Other --' item only then.
                int ai = rand.nextInt(moreAgents.size());
                agentTypes.addElement(moreAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                guiControlled.addElement(new Boolean(false));
            }
            else if (!kinds[k].titleOfSelectedItem().equals("<no player>"))
            {
                // Any other title is a concrete agent name or 'Human', passed on as the type
                // unchanged.
                agentTypes.addElement(kinds[k].titleOfSelectedItem());
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
                if (kinds[k].titleOfSelectedItem().equals("Human"))
                    guiControlled.addElement(new Boolean(true));
                else
                    guiControlled.addElement(new Boolean(false));
            }
        }

        // create arrays

        String[] typePass = new String[agentTypes.size()];
        // Each vector is copied in the same order, so index i describes one player in all four
        // arrays.
        agentTypes.copyInto(typePass);
        String[] namePass = new String[agentNames.size()];
        agentNames.copyInto(namePass);
        NSColor[] colorPass = new NSColor[agentColors.size()];
        agentColors.copyInto(colorPass);
        boolean[] controlPass = new boolean[guiControlled.size()];
        for (int b = 0; b < controlPass.length; b++)
        {
            controlPass[b] = ((Boolean) guiControlled.get(b)).booleanValue();
        }

        int armyPlacement = 0;
        if (initialArmies.titleOfSelectedItem().equals("placed"))
            armyPlacement = 1;
        else if (initialArmies.titleOfSelectedItem().equals("even"))
            armyPlacement = 2;

        // A blank name becomes 'noname' plus 0..999, and each later duplicate gets a random 0..999
        // suffix appended, so two 'Ziggy' entries can become 'Ziggy' and 'Ziggy417'.
        for (int i = 0; i < namePass.length; i++)
        {
            if (namePass[i].trim().equals("")) namePass[i] = "noname" + rand.nextInt(1000);
            for (int j = i + 1; j < namePass.length; j++)
                if (namePass[i].equals(namePass[j])) namePass[j] += rand.nextInt(1000);
        }

        LuxOptions ops = new LuxOptions(typePass, namePass, colorPass, controlPass);
        ops.ensureSeed();
        return ops;
    }

    /**
     * Blocks only an unregistered copy with 30 or more counted games: it shows the over window,
     * beeps and returns true.
     */
    boolean isSharewareLocked()
    {
        if (sharewareVersion && sharewareCount >= 30)
        {
            sharewareOverWindow.makeKeyAndOrderFront(this);
            NSApplication.beep();
            return true;
        }
        return false;
    }

    /**
     * Closes the setup window and stops the logo before the game starts. A NetBoss is created only
     * when network players are allowed, with its flag taken from the internet checkbox. The new
     * GameController is not kept here; games grows only through addGame.
     */
    public void createNewGame(final Object sender)
    {
        if (isSharewareLocked()) return;
        newGameWindow.close();
        logoStop();
        NetBoss netBoss = null;
        if (allowNetworkPlayers.state() == NSCell.OnState)
        {
            netBoss = new NetBoss(internetPublic.state() == NSCell.OnState);
        }
        new GameController(currentOptions().ensureProperOrder(),
                true, netBoss);
    }

    /**
     * Tracks a running game so that killMe can tell when the last one ends.
     */
    public void addGame(GameController gc)
    {
        games.add(gc);
    }

    public void showNewGameWindow(Object sender)
    {
        logoStart();
        newGameWindow.makeKeyAndOrderFront(this);
    }

    /**
     * Sets every tutorial flag to the string 'false', then has GameController reread them.
     */
    public void stopTutorial(Object sender)
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setObjectForKey("false", "tutorialStart");
        defs.setObjectForKey("false", "tutorialStart2");
        defs.setObjectForKey("false", "tutorialStart3");
        defs.setObjectForKey("false", "tutorialPlaceInitialArmies");
        defs.setObjectForKey("false", "tutorialAttackDraw");
        defs.setObjectForKey("false", "tutorialTookCountry");
        defs.setObjectForKey("false", "tutorialEliminatedPlayer");
        defs.setObjectForKey("false", "tutorialAttackPhase");
        defs.setObjectForKey("false", "tutorialStartTurn");
        defs.setObjectForKey("false", "tutorialStartTurnWithSet");
        defs.setObjectForKey("false", "tutorialFirstCard");
        defs.setObjectForKey("false", "tutorialFirstFortifyPhase");
        defs.setObjectForKey("false", "tutorialPlaceInitialArmiesAll");
        defs.setObjectForKey("false", "tutorialMoveInArmies");
        defs.setObjectForKey("false", "tutorialShowCards");
        defs.setObjectForKey("false", "tutorialCashCards");
        defs.setObjectForKey("false", "tutorialIncomes");
        defs.setObjectForKey("false", "tutorialDoneMovingIn");
        GameController.reloadTutorial();
    }

    /**
     * Writes the same keys as stopTutorial but with 'true'; both lists need to change together
     * when a tutorial flag is added.
     */
    public void restartTutorial(Object sender)
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setObjectForKey("true", "tutorialStart");
        defs.setObjectForKey("true", "tutorialStart2");
        defs.setObjectForKey("true", "tutorialStart3");
        defs.setObjectForKey("true", "tutorialPlaceInitialArmies");
        defs.setObjectForKey("true", "tutorialAttackDraw");
        defs.setObjectForKey("true", "tutorialTookCountry");
        defs.setObjectForKey("true", "tutorialEliminatedPlayer");
        defs.setObjectForKey("true", "tutorialAttackPhase");
        defs.setObjectForKey("true", "tutorialStartTurn");
        defs.setObjectForKey("true", "tutorialStartTurnWithSet");
        defs.setObjectForKey("true", "tutorialFirstCard");
        defs.setObjectForKey("true", "tutorialFirstFortifyPhase");
        defs.setObjectForKey("true", "tutorialPlaceInitialArmiesAll");
        defs.setObjectForKey("true", "tutorialMoveInArmies");
        defs.setObjectForKey("true", "tutorialShowCards");
        defs.setObjectForKey("true", "tutorialCashCards");
        defs.setObjectForKey("true", "tutorialIncomes");
        defs.setObjectForKey("true", "tutorialDoneMovingIn");
        GameController.reloadTutorial();
    }

    /**
     * Flips the item's check mark and stores the new state as the string 'true' or 'false'.
     */
    public void toggleAutoplay(NSMenuItem sender)
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        if (sender.state() == NSCell.OnState)
        {
            sender.setState(NSCell.OffState);
            defs.setObjectForKey("false", "autoplay");
        }
        else
        {
            sender.setState(NSCell.OnState);
            defs.setObjectForKey("true", "autoplay");
        }
    }

    /**
     * Maps the item title to 0, 1 or 2, the values awakeFromNib reads back; an unknown title logs
     * and uses 0. Every other item in the same menu is unchecked, so the whole menu acts as one
     * radio group.
     */
    public void menuTurnBoxChange(NSMenuItem sender)
    {
        int turnBoxMode;
        if (sender.title().equals("armies")) turnBoxMode = 0;
        else if (sender.title().equals("countries")) turnBoxMode = 1;
        else if (sender.title().equals("incomes")) turnBoxMode = 2;
        else
        {
            System.out.println("Error in LuxController.menuTurnBoxChange() -> unknown option");
            turnBoxMode = 0;
        }

        NSUserDefaults.standardUserDefaults().setIntegerForKey(turnBoxMode, "turnBoxMode");
        NSArray items = sender.menu().itemArray();
        for (int i = 0; i < items.count(); i++)
            if (items.objectAtIndex(i) != sender)
                ((NSMenuItem) items.objectAtIndex(i)).setState(NSCell.OffState);
            else
                ((NSMenuItem) items.objectAtIndex(i)).setState(NSCell.OnState);

        BottomBarView.setTurnBoxMode(turnBoxMode);
    }

    public void showRankings(Object sender)
    {
        RankingController.show();
    }

    public void showPreferences(Object sender)
    {
        PrefsController.show();
    }

    /**
     * Stores the item's own title under attackDice, the key that awakeFromNib sets to '3', and
     * leaves only the chosen item checked.
     */
    public void attackDiceChange(Object sender)
    {
        attackDice1.setState(NSCell.OffState);
        attackDice2.setState(NSCell.OffState);
        attackDice3.setState(NSCell.OffState);
        NSUserDefaults.standardUserDefaults().setObjectForKey(((NSMenuItem) sender).title(), "attackDice");
        ((NSMenuItem) sender).setState(NSCell.OnState);
    }

    /**
     * Same scheme as attackDiceChange, with two items and the defendDice key.
     */
    public void defendDiceChange(Object sender)
    {
        defendDice1.setState(NSCell.OffState);
        defendDice2.setState(NSCell.OffState);
        NSUserDefaults.standardUserDefaults().setObjectForKey(((NSMenuItem) sender).title(), "defendDice");
        ((NSMenuItem) sender).setState(NSCell.OnState);
    }

    /**
     * Enables internetPublic only while allowNetworkPlayers is on.
     */
    public void toggleAllowNetworkPlayers(Object sender)
    {
        internetPublic.setEnabled(allowNetworkPlayers.state() == NSCell.OnState);
    }

    /**
     * Writes every key that awakeFromNib restores for the setup window, with colors as 'r/g/b'
     * strings, and synchronizes so they reach disk now.
     */
    private void saveSelectionsToDefs()
    {
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setObjectForKey(kind1.titleOfSelectedItem(), "kind1");
        defs.setObjectForKey(kind2.titleOfSelectedItem(), "kind2");
        defs.setObjectForKey(kind3.titleOfSelectedItem(), "kind3");
        defs.setObjectForKey(kind4.titleOfSelectedItem(), "kind4");
        defs.setObjectForKey(kind5.titleOfSelectedItem(), "kind5");
        defs.setObjectForKey(kind6.titleOfSelectedItem(), "kind6");
        defs.setObjectForKey(name1.stringValue(), "name1");
        defs.setObjectForKey(name2.stringValue(), "name2");
        defs.setObjectForKey(name3.stringValue(), "name3");
        defs.setObjectForKey(name4.stringValue(), "name4");
        defs.setObjectForKey(name5.stringValue(), "name5");
        defs.setObjectForKey(name6.stringValue(), "name6");
        for (int i = 0; i < 6; i++)
            defs.setObjectForKey(stringFromColor(colors[i].color()), "color" + (i + 1));
        defs.setObjectForKey(initialCountries.titleOfSelectedItem(), "initialCountries");
        defs.setObjectForKey(initialArmies.titleOfSelectedItem(), "initialArmies");
        defs.setObjectForKey(boardSize.titleOfSelectedItem(), "boardSize");
        defs.setIntegerForKey(allowNetworkPlayers.state(), "allowNetworkPlayers");
        defs.setIntegerForKey(internetPublic.state(), "internetPublic");
        defs.synchronize();
    }

    /**
     * killed is set first so that games closing during shutdown do not reopen the setup window
     * through killMe. An unregistered copy writes its play count to both defaults and the count
     * file before defaults are synchronized and the application terminates.
     */
    public void menuQuit(final Object sender)
    {
        killed = true;

        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        saveSelectionsToDefs();

        if (sharewareVersion)
        {
            defs.setIntegerForKey(sharewareCount, "regCount3");
            // also keep the count in a separate file
            try
            {
                PrintWriter file =
                        new PrintWriter(new FileWriter(sharewareFilename));
                file.println(sharewareCount);
                file.close();
            }
            catch (Throwable e)
            {
                System.out.println("Lux -> error 42. the world is doomed...");
            }
        }

        defs.synchronize();
        LuxTracker.stop();
        System.out.println("Lux is now exiting");
        NSApplication.sharedApplication().terminate(this);
    }

    /**
     * Increments the count and synchronizes at once, so it survives without a clean quit; the
     * count file itself is written only in menuQuit.
     */
    public void upSharewareCount()
    {
        sharewareCount++;
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setIntegerForKey(sharewareCount, "regCount3");
        defs.synchronize();
    }

    /**
     * On a valid name and code: stores both, zeroes the count, closes the three notice windows,
     * removes the registration menu items and deletes the count file. Otherwise it beeps and shows
     * a message in the alert field.
     */
    public void registerCode(Object sender)
    {
        if (EsellerateWrapper.validRegistration(registerNameField.stringValue(),
                registerCodeField.stringValue()))
        {
            regNameText.setStringValue(registerNameField.stringValue());
            sharewareVersion = false;
            sharewareCount = 0;

            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            defs.setObjectForKey(registerCodeField.stringValue(), "regCode");
            defs.setObjectForKey(registerNameField.stringValue(), "regName");
            defs.setIntegerForKey(sharewareCount, "regCount3");
            defs.synchronize();

            sharewareOverWindow.close();
            sharewareNoticeWindow.close();
            sharewareCodeWindow.close();

            NSMenu menu = menuRegisterOnline.menu();
            menu.removeItem(menuRegisterOnline);
            menu.removeItem(menuEnterCode);

            try
            {
                File hidden = new File(sharewareFilename);
                hidden.delete();
            }
            catch (Throwable e)
            {
                System.out.println("Lux -> couldn't fully clean the count.");
            }
        }
        else
        {
            NSApplication.beep();
            registerAlertText.setStringValue("Didn't Validate");
        }
    }

    /**
     * Null until awakeFromNib has run.
     */
    public static LuxController shared()
    {
        return sharedController;
    }

    /**
     * Stops the logo, saves the setup window frame under boardSizesmallRect (the key awakeFromNib
     * restores it from), then saves all current selections.
     */
    public void windowWillClose(NSNotification aNotification)
    {
        logoStop();
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setObjectForKey(newGameWindow.frame().toString(), "boardSizesmallRect");
        saveSelectionsToDefs();
    }

    /**
     * Drops the finished game; the setup window reappears only when no game remains and no quit is
     * in progress.
     */
    public void killMe(GameController dead)
    {
        games.remove(dead);
        if (!killed && games.size() == 0)
        {
            showNewGameWindow(this);
        }
    }

    /**
     * Fixed at six, matching the six player slots.
     */
    int desiredNumberOfPlayers()
    {
        return 6;
    }

    /**
     * Checks only the item whose title equals theme and saves theme as the default; a name with no
     * matching item leaves every item unchecked but is still saved.
     */
    public void updateThemesMenu(String theme)
    {
        NSMenu menu = themesMenu.submenu();
        for (int i = 0; i < menu.numberOfItems(); i++)
        {
            menu.itemAtIndex(i).setState(NSCell.OffState);
            if (theme.equals(menu.itemAtIndex(i).title()))
                menu.itemAtIndex(i).setState(NSCell.OnState);
        }
        NSUserDefaults.standardUserDefaults().setObjectForKey(theme, "theme");
    }

    public void joinNetGame(Object sender)
    {
        newGameWindow.close();
        JoinGame.show();
    }

    /**
     * returns the name of the first human player with a name,
     * otherwise the system user name
     */
    String userName()
    {
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i].titleOfSelectedItem().equals("Human") &&
                    !"".equals(names[i].stringValue().trim()))
                return names[i].stringValue();
        // Human slots with blank or whitespace-only names are passed over; if the system name is
        // blank as well, a 'ServerDude' name with a 0..99 suffix is returned.
        String systemUserName = System.getProperty("user.name", "noUserNameSet");
        if (!"".equals(systemUserName.trim())) return systemUserName;
        return "ServerDude" + rand.nextInt(100);
    }

}
