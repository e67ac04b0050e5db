import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSGraphicsContext;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSSlider;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.util.Random;
import java.util.Vector;

/**  The view that draws the Lux map, the cards and the helper text */

public class LuxView extends NSView implements LuxObserver {

	/* state variables */
	NSSelector flashMessage;
	/**
	 * Run loop taken from LuxController; both the flash timers and the game-over explosion timers
	 * are added to it in the default mode.
	 */
	private NSRunLoop runLoop;
	/**
	 * Countdown for the game-over explosion chain; gameOver sets it to 13 and each randomExplosion
	 * call uses one.
	 */
	private int explosionsLeft;
	/**
	 * Selector for randomExplosion(String), which is the signature NSTimer needs to call back with
	 * its user info object.
	 */
	private NSSelector randomExplosion;

	
	/* special images/sound effects */
	private static final NSSound gameOverSound = NSSound.soundNamed("gameOver");

	/* text and text settings */
	String helperText = null;
	/**
	 * 12 point system font, used for the helper text box.
	 */
	NSDictionary helperTextStyle;
	/**
	 * Only a centred paragraph style, so card names drawn with it keep the default colour.
	 */
	NSDictionary centeredText; 
	/**
	 * 32 point centred game-over text; loadTheme rebuilds it in black when a theme holds a
	 * black.color file and in white otherwise.
	 */
	NSDictionary bigText;
	/**
	 * Shared centred style (alignment 2 is centre in AppKit) reused by bigText and centeredText.
	 */
	private NSMutableParagraphStyle centeredParagraphStyle;

	/* map appearance */
	private NSRect bounds;
	/**
	 * Country outlines indexed by country code; every draw and hit test walks this array.
	 */
	private NSBezierPath shapes[];
	/**
	 * Cached bounds of each shape, used as a cheap test before the exact path test and as the
	 * dirty rectangle when one country changes.
	 */
	private NSRect shapeBounds[];
	/**
	 * Continent index of each country, used to pick its border colour from contColors.
	 */
	private int contCodes[];
	/**
	 * Player index owning each country, or -1 for no owner, which is drawn in translucent white.
	 */
	private int ownerCode[];
	/**
	 * Army count per country; setNumCountries starts each at 1.
	 */
	private int armies[];

	/* my controller */
	GameController control;

	/* background images */
	private NSImage background;
	/**
	 * Land texture that drawForeground paints only inside the country shapes.
	 */
	private NSImage foreground;
	/**
	 * Colour of the extra detail lines: white unless the theme folder holds black.color.
	 */
	private NSColor linesColor;

	/* full screen text messages */
	private String gameOverText;

	/* card system variables */
	private boolean cardsMode;
	/**
	 * Cards being shown; the other card arrays below are parallel to it and rebuilt by each
	 * showCards call.
	 */
	private Card[] cards;
	/**
	 * Name text under each card, re-styled in the owner's colour when the card is highlighted.
	 */
	private NSAttributedString[] cardName;
	/**
	 * Lower-left corner of each card image; for a wild card it stays null until the placement pass
	 * in showCards finds a spot.
	 */
	private NSPoint[]cardPoint;
	/**
	 * Rectangle of each card, used for click hit tests, overlap checks while placing wild cards
	 * and partial redraws.
	 */
	private NSRect[] cardRect;
	/**
	 * Which cards the player has selected; getSelectedCards reads it.
	 */
	private boolean[] cardHighlight;
	/**
	 * True where the card has code -1, marking cards that need a random position.
	 */
	private boolean wildCard[];
	private boolean inCardsPhase;
	/**
	 * Card images indexed by symbol: 0 soldier, 1 tank, 2 jet, 3 wild.
	 */
	private NSImage[] normalCards;
	private NSImage[] hilightedCards;
	/**
	 * Per-player text attributes in the player's solid colour, centred, used for highlighted card
	 * names.
	 */
	private NSDictionary[] playerText;
	
	/* flash countries and drawing */
	private int selectedCountry;
	/**
	 * Pending one-shot flash timer; flash invalidates it before scheduling the next one.
	 */
	private NSTimer nstimer;
	private int whiteTime;
	/**
	 * Milliseconds between flashes of the selected country.
	 */
	private int otherTime;
	/**
	 * While true, drawRect paints only the selected country in white and returns, which is the
	 * flash frame.
	 */
	private boolean selectedIsWhite;
	
	/* customization */
	private NSColor[]colors;
	/**
	 * Border colour per continent, chosen by setNumContinents.
	 */
	private NSColor[]contColors;
	/**
	 * Cyan halo stroked under every continent border.
	 */
	private NSColor contBorderColor;
	/**
	 * Vector of ExtraLine objects, stroked in linesColor over the land.
	 */
	private Vector lines;
	/**
	 * While non-null, drawRect shows only this message on white and mouse clicks are ignored;
	 * setting it to null reveals the map.
	 */
	private String loadText;
	/**
	 * Boxes behind army numbers, 10, 20 or 30 points wide for 1, 2 or 3+ digits and 13 high, moved
	 * to the country centre when drawn.
	 */
	private NSRect oneDigitBox;
	private NSRect twoDigitBox;
	private NSRect threeDigitBox;
	/**
	 * Seed offset for shapeName; clearView sets a new random value so each game gets new card
	 * names while names stay stable within one game.
	 */
	private int cardPlus;


	/* transparency options */
	private boolean quickScreenUpdates;
	/**
	 * Fill alpha for player colours; setColors and setFillAlpha multiply it into each colour.
	 */
	private float shapeAlpha = 0.71f;
	private float borderAlpha = 0.77f;
	private float outlineAlpha = 0.44f;
	/**
	 * The border (7) is narrower than the outline (10), and both are stroked on the path edge
	 * before the fill, so outside the shape the cyan outline shows as a thin band beyond the
	 * continent border.
	 */
	private int borderWidth = 7;
	private int outlineWidth = 10;

	/* filler images (pictures that fill in open areas of the map) */
	private NSImage[] fillerImages;
	/**
	 * Whether the filler picture position was computed for the current theme and layout; drawRect
	 * computes it once when this is false.
	 */
	private boolean placedFiller;
	/**
	 * Position of each filler image, parallel to fillerImages; null means that image is not drawn.
	 */
	private NSPoint[] fillerPoints;

	/* other cool things */
	private Random rand;
	private NSMenuItem themesMenu;
	private NSMenuItem usePicturesMenuItem;
	/**
	 * Subview covering this view that plays the explosion animations and sounds.
	 */
	private AnimationView aniView;
	private String currentTheme;

	/* largest open area found for the filler images */
	NSRect bigRect = null;

	/**  The only constructor */
	public LuxView(NSRect frame, GameController con) {
		// After super, bounds() reflects the frame so the cached bounds below match the view.
		super(frame);
		control = con;
		bounds = bounds();

		rand = new Random();
		quickScreenUpdates = false;
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		// The preference is stored as the string "true" or "false" by setQuickScreenUpdates.
		if ((defs.objectForKey("quickScreenUpdates") != null)
				&& (((String)defs.objectForKey("quickScreenUpdates")).equals("true"))) {
			quickScreenUpdates = true;
		}

		// -1 means no country is selected, so no flash is scheduled.
		selectedCountry = -1;
		selectedIsWhite = false;
		cardsMode = false;
		whiteTime = 50;
		otherTime = 1000;

		// Both card arrays are indexed by card symbol; index 3 holds the wild card image.
		normalCards = new NSImage[4];
		hilightedCards = new NSImage[4];
		normalCards[0] = NSImage.imageNamed("card_soldier.png");
		hilightedCards[0] = NSImage.imageNamed("card_soldier_over.png");
		normalCards[1] = NSImage.imageNamed("card_tank.png");
		hilightedCards[1] = NSImage.imageNamed("card_tank_over.png");
		normalCards[2] = NSImage.imageNamed("card_jet.png");
		hilightedCards[2] = NSImage.imageNamed("card_jet_over.png");
		normalCards[3] = NSImage.imageNamed("card_wild.png");
		hilightedCards[3] = NSImage.imageNamed("card_wild_over.png");

		lines = new Vector();

		loadText = "Creating The Game...";
		oneDigitBox = new NSRect(new NSPoint(0,0), new NSSize(10,13));
		twoDigitBox = new NSRect(new NSPoint(0,0), new NSSize(20,13));
		threeDigitBox = new NSRect(new NSPoint(0,0), new NSSize(30,13));

		/* NSString and NSParagraphStyle (text styling) */
		Object[]atts = {"NSFont"};
		Object[] vals = {NSFont.systemFontOfSize(12)};
		helperTextStyle = new NSDictionary(vals, atts);

		centeredParagraphStyle = new NSMutableParagraphStyle();
		centeredParagraphStyle.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
		centeredParagraphStyle.setAlignment(2);
		centeredText = new NSDictionary(centeredParagraphStyle,"NSParagraphStyle");

		atts = new Object[]{"NSFont", "NSColor", "NSParagraphStyle"};
		vals = new Object[]{NSFont.systemFontOfSize(32), NSColor.whiteColor(), centeredParagraphStyle};
		bigText = new NSDictionary(vals, atts);

		// The selector takes one String argument to match flash(String).
		flashMessage = new NSSelector(	"flash", 
				new Class[] {String.class});

		// The foreground must exist before setFrame below, because setFrame resizes it
		// unconditionally.
		foreground = NSImage.imageNamed("land2.jpg");
		foreground.setScalesWhenResized(true);
		linesColor = NSColor.whiteColor();

		runLoop = LuxController.shared().runLoop;
		randomExplosion = new NSSelector(	"randomExplosion", 
				new Class[] {String.class});
		
		// The animation view must be created before setFrame, which resizes it.
		aniView = new AnimationView(bounds);
		addSubview(aniView);

		setFrame(frame);
		// loadText is still set here, so loadTheme only records the filler pictures and leaves
		// their placement to the first real draw.
		loadTheme((String)NSUserDefaults.standardUserDefaults().objectForKey("theme"));
		// Registers with the controller's view manager so this view receives LuxObserver calls.
		control.viewManager.addObserver(this);
	}
	
	/**  returns the current theme */
	public String getTheme() {
		return currentTheme;
	}
	
	/**  called when a user chooses a theme from the menu */
	public void changeTheme(NSMenuItem sender) {
		if (sender.state() == NSCell.OnState) {
			return;
		}
		NSMenu menu = sender.menu();
		for (int i=0; i<menu.numberOfItems(); i++) {
			menu.itemAtIndex(i).setState(NSCell.OffState);
		}
		sender.setState(NSCell.OnState);
		loadTheme(sender.title());
		NSUserDefaults.standardUserDefaults().setObjectForKey(sender.title(), "theme");
	}

	
	/** loads all the images and such from the Themes in Lux.app and the Application Support folders */
	private void loadTheme(String named) {
		// A null name, as when no theme preference exists, falls back to the Ocean theme.
		if (named == null) {
			named = "Ocean"; 
		}
		currentTheme = named;
		// Reset to defaults so a theme without a background or black.color file does not inherit
		// them from the previous theme.
		background = null;
		linesColor = NSColor.whiteColor();
		bigText = new NSDictionary(
				new Object[]{NSFont.systemFontOfSize(32), NSColor.whiteColor(), centeredParagraphStyle},
				new Object[]{"NSFont", "NSColor", "NSParagraphStyle"});

		// The app bundle, then the shared, then the user's Application Support folder; a later
		// background file replaces an earlier one, while filler pictures from all three are kept.
		String[] themeLocations = new String[] {
				NSBundle.mainBundle().bundlePath() + "/Contents/Resources/Themes/" + named,
				"/Library/Application Support/Lux/Themes/" + named,
				NSSystem.currentHomeDirectory() + "/Library/Application Support/Lux/Themes/" + named
		};

		Vector fillerPicts = new Vector();
		for (int l=0;l<themeLocations.length;l++) {
			try {
				File themeDir = new File(themeLocations[l]);
				// Folders that do not exist are skipped, so a theme can live in any one of the
				// three places.
				if ((themeDir == null) || (!themeDir.isDirectory())) {
					continue;
				}
				File[] themeFiles = themeDir.listFiles();
				for (int i=0; i<themeFiles.length; i++) {
					if (themeFiles[i].getName().equalsIgnoreCase("black.color")) {
						linesColor = NSColor.blackColor();
						bigText = new NSDictionary(
								new Object[]{NSFont.systemFontOfSize(32), NSColor.blackColor(), centeredParagraphStyle},
								new Object[]{"NSFont", "NSColor", "NSParagraphStyle"});
					} else if (themeFiles[i].getName().startsWith("background.")) {
						background = new NSImage(themeFiles[i].getPath(), false);
						background.setScalesWhenResized(true);
						background.setSize(bounds.size());
					} else {
						try {
							fillerPicts.add(new NSImage(themeFiles[i].getPath(), true));
						} catch (Throwable e) {
							System.out.println(themeFiles[i].getName()+" could not be loaded as an image file");
						}
					}
				}
			} catch (Exception e) {}
		}
		// New arrays sized to the pictures found, with no positions yet.
		fillerPoints = new NSPoint[fillerPicts.size()];
		fillerImages = new NSImage[fillerPicts.size()];
		for (int i=0;i<fillerPicts.size();i++) {
			fillerImages[i] = (NSImage) fillerPicts.get(i);
			fillerPoints[i] = null;
		}

		// When the map is already showing (loadText null) the picture is placed and the view
		// redrawn at once; otherwise drawRect places it on its first draw.
		placedFiller = false;
		if (loadText == null) {
			placeFillerImages();
			setNeedsDisplay(true);
		}
	}
	
	/**  turns on/off the filler images in the map */
	public void togglePictures(Object sender) {
		// State 1 is on, so turning off clears all positions and turning on recomputes one.
		if ((((NSMenuItem)sender).state()) == 1) {
			((NSMenuItem)sender).setState(NSCell.OffState);
			for (int i=0;i<fillerPoints.length;i++) {
				fillerPoints[i] = null;
			}
		} else {
			((NSMenuItem)sender).setState(NSCell.OnState);
			placedFiller = false;
			// The preference is written before placeFillerImages because that method returns early
			// while "usePictures" reads 0.
			NSUserDefaults.standardUserDefaults().setIntegerForKey(((NSMenuItem)sender).state(), "usePictures");
			placeFillerImages();
		}
		setNeedsDisplay(true);
		NSUserDefaults.standardUserDefaults().setIntegerForKey(((NSMenuItem)sender).state(), "usePictures");
	}
	
	/**  sets the colors of the players */
	public void setColors(NSColor[] newColors) {
		// Fill colours are stored with shapeAlpha applied, while card text for the same player
		// uses the original colour; the bottom bar receives the translucent array.
		colors = new NSColor[newColors.length];
		playerText = new NSDictionary[newColors.length];
		NSMutableParagraphStyle para = new NSMutableParagraphStyle();
		para.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
		para.setAlignment(2);
		for (int i=0; i<newColors.length; i++) {
			colors[i] = transparent(newColors[i], shapeAlpha);
			Object[] atts = {"NSColor", "NSParagraphStyle"};
			Object[] vals = {newColors[i], para};
			playerText[i] = new NSDictionary(vals, atts);
		}
		control.bottomBarView.setColors(colors);
	}
	
	/**  gets the color used for player #player in the map */
	public NSColor getColor(int player) {
		// Returns the player's colour at full opacity, undoing the fill alpha.
		return solid(colors[player]);
	}

	/**  sets the array telling what continent each country is in */
	public void setCountryContinents(int[] codes) {
		contCodes = codes;
	}

	/**  manually sets the color of player number (player) to (color) */
	public void setColor(int player, NSColor color) {
		colors[player] = transparent(color, shapeAlpha);
		setNeedsDisplay(true);
	}

	/**  set the number of continents in the game */
	public void setNumContinents(int numContinents) {
		// Builds one border colour per continent from two palettes, drawn without repeats.
		contBorderColor = transparent(NSColor.cyanColor(), outlineAlpha);
		contColors = new NSColor[numContinents];
		NSColor[] possibleContColors1 = new NSColor[]{
				NSColor.colorWithCalibratedRGB(0.5f, 0, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 0.5f, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 0, 0.5f, borderAlpha),
				NSColor.colorWithCalibratedRGB(1, 1, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(1, 0, 0.75f, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 0.75f, 1, borderAlpha),
				NSColor.colorWithCalibratedRGB(0.5f, 0, 0.5f, borderAlpha),
				NSColor.colorWithCalibratedRGB(1, 0.5f, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 0, 0, borderAlpha)};
		NSColor[] possibleContColors2 = new NSColor[]{
				NSColor.colorWithCalibratedRGB(1, 0, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 1, 0, borderAlpha),
				NSColor.colorWithCalibratedRGB(0, 0, 1, borderAlpha),
				transparent(NSColor.darkGrayColor(), borderAlpha),
				transparent(NSColor.lightGrayColor(), borderAlpha),
				transparent(NSColor.brownColor(), borderAlpha)};
		// Seeding with the board number makes the same board get the same continent colours each
		// time.
		rand.setSeed(control.ops.boardNumber);
		int i;
		// The first palette supplies up to 9 colours; a chosen slot is nulled and the do-while
		// redraws until it hits an unused slot, which ends because fewer colours are taken than
		// the palette holds. For 11 continents, 9 come from this palette and 2 from the second.
		for (i=0; (i<contColors.length)&&(i<possibleContColors1.length); i++) {
			int choice;
			do {
				choice = rand.nextInt(possibleContColors1.length);
			} while (possibleContColors1[choice] == null);
			contColors[i] = possibleContColors1[choice];
			possibleContColors1[choice] = null;
		}
		// Continents past the 9th take the second palette's 6 colours, and any beyond 15 are
		// black.
		for ( ; i<contColors.length; i++) {
			if (i >= possibleContColors1.length + possibleContColors2.length) {
				contColors[i] = transparent(NSColor.blackColor(), borderAlpha);
				if (numContinents > 12) {System.out.println("LuxView.setContColors() -> not enough colors. using black.");}
			} else {
				int choice;
				do {
					choice = rand.nextInt(possibleContColors2.length);
				} while (possibleContColors2[choice] == null);
				contColors[i] = possibleContColors2[choice];
				possibleContColors2[choice] = null;
			}
		}
	}

	/**  returns a color with it's alpha component changed */
	private NSColor transparent(NSColor color, float alpha) {
		// Converts to calibrated RGB so the component getters work, then multiplies the existing
		// alpha: white with factor 0.71 gives alpha 0.71, and cyan already at 0.44 dimmed by 0.5
		// gives 0.22.
		color = color.colorUsingColorSpaceName("NSCalibratedRGBColorSpace");
		return NSColor.colorWithCalibratedRGB(
				color.redComponent(),
				color.greenComponent(),
				color.blueComponent(),
				color.alphaComponent()*alpha);
	}

	/**  returns the solid (alpha = 1.0) version of the color */
	private NSColor solid(NSColor color) {
		color = color.colorUsingColorSpaceName("NSCalibratedRGBColorSpace");
		return NSColor.colorWithCalibratedRGB(
				color.redComponent(),
				color.greenComponent(),
				color.blueComponent(),
				1.0f);
	}

	/**  defines the number of countries in the board */
	public void setNumCountries(int n) {
		// Allocates the per-country arrays; setShapes writes into shapeBounds, so this call must
		// come first for each board.
		shapes = new NSBezierPath[n];
		shapeBounds = new NSRect[n];
		ownerCode = new int[n];
		armies = new int[n];
		for (int i=0; i<n; i++) {
			// New countries start unowned and with 1 army.
			ownerCode[i] = -1;
			armies[i] = 1;
		}
	}
	
	/**  sets all the shapes of the country (new board) */
	public void setShapes(NSBezierPath[] newshapes) {
		// Replaces the whole array and caches each path's bounds for hit tests and dirty
		// rectangles.
		shapes = newshapes;
		for (int i=0; i<shapes.length; i++) {
			shapeBounds[i] = shapes[i].bounds();
		}
	}
	
	/**  sets the lines drawn on the map (new board) */
	public void setLines(Vector linesNew) {
		lines = linesNew;
	}

	/**  clears many, but not all, of the view's class variables */
	public void clearView() {
		// Resets state for a new game; the new cardPlus changes every card name, and
		// selectCountry(-1) lets the flash chain die at its next tick.
		lines = new Vector();
		cardsMode = false;
		cardPlus = new Random().nextInt();
		gameOverText = null;
		placedFiller = false;
		helperText = null;
		selectCountry(-1);
		control.bottomBarView.clearView();
	}

	/**  clears some things after victory etc, but not a new game */
	public void clearViewForReuse() {
		// Unlike clearView, keeps lines, card names and selection, and only hides game-over text,
		// helper text and cards.
		cardsMode = false;
		gameOverText = null;
		placedFiller = false;
		helperText = null;
		setNeedsDisplay(true);
	}

	/**  Sets the size of the view */
	public void setFrame(NSRect frameRect) {
		// Keeps the cached bounds, the animation view and both images matched to the new size, so
		// the background copies in drawRect line up with the view.
		super.setFrame(frameRect);
		bounds = bounds();
		aniView.setFrame(bounds);
		if (background != null) {
			background.setSize(bounds.size());
		}
		foreground.setSize(bounds.size());
		setNeedsDisplay(true);
	}
	
	/**  Sets the shape of one country */
	public void setShape(int j, NSBezierPath shape) {
		shapes[j] = shape;
		shapeBounds[j] = shape.bounds();
	}
	
	/**  Adds an detail line between two points */
	public void addLineBetweenPoints(NSPoint p1, NSPoint p2) {
		lines.addElement(new ExtraLine(p1, p2));
	}

	/**  Sets the loading text shown instead of the map (null shows the map) */
	public void setLoadText(String text) {
		loadText = text;
		setNeedsDisplay(true);
	}
	
	/**  replaces the helper text */
	public void setHelperText(String text) {
		// A null text means the default "<player>'s turn" message for the current player.
		if (text == null) { 
			text = control.ops.playerNames[control.world.getCurrentPlayer()]+"'s turn";
		}
		if (!text.equals(helperText)) {
			// Only a changed text is redrawn; the dirty height uses the larger line count at 17
			// points per line so a shorter new message also erases the old box, for example 3 old
			// lines and 1 new give a 51 point tall rectangle.
			setNeedsDisplay(new NSRect(10,10,bounds.width(),17*Math.max(countLines(text), countLines(helperText))));
			helperText = text;
		}
	}
	
	/**  adds a line to the current helper text */
	public void addHelperText(String text) {
		if (helperText == null) {
			helperText = text;
		} else {
			// Each added text becomes a new line, which countLines uses to size the box.
			helperText = helperText+"\n"+text;
		}
		setNeedsDisplay(new NSRect(10,10,bounds.width(),17*countLines(helperText)));
	}

	/**  Manually force a full update/redraw on all the view's contents */
	public void fullDisplay() {
		// Draws immediately instead of waiting for the next display pass, for this view and the
		// bottom bar.
		display();
		control.bottomBarView.display();
	}

	/**  Draws the entire drawRect (when forced to display) */
	public void drawRect(NSRect aRect) {
		// Flash frame: while flash has selectedIsWhite set, only the selected shape is painted
		// white and nothing else is drawn.
		if ((selectedCountry != -1) && (selectedIsWhite)) {
			NSColor.whiteColor().set();
			shapes[selectedCountry].fill();
			return;
		}
		if (loadText != null) {
			NSColor.whiteColor().set();
			NSBezierPath.fillRect(aRect);
			NSAttributedString str = new NSAttributedString(loadText);
			// The loading message is drawn a third of the way across and halfway up.
			NSPoint drawAt = new NSPoint(bounds.width()/3.0f, bounds.height()/2.0f);
			NSGraphics.drawAttributedString(str,drawAt);
			return;
		}
		if (background != null) {
			// Copies only the dirty part of the background.
			background.compositeToPointFromRect(aRect.origin(), aRect, NSImage.CompositeSourceOver);
		} else {
			NSColor.whiteColor().set();
			NSBezierPath.fillRect(aRect);
		}
		// Drawing order matters: background, land inside countries, lines, filler picture, then
		// the country layers on top.
		drawForeground(aRect);
		linesColor.set();
		for (int i=0;i<lines.size();i++) {
			NSBezierPath.strokeLineFromPoint(((ExtraLine)lines.elementAt(i)).start(), ((ExtraLine)lines.elementAt(i)).end());
		}
		if (fillerPoints != null) {
			// Placement needs the final bounds and shapes, so it runs lazily on the first draw
			// after a theme or layout change.
			if (!placedFiller) {
				placeFillerImages();
				placedFiller = true;
			}
			for (int f=0;f<fillerPoints.length;f++) {
				if (fillerPoints[f] != null) {
					fillerImages[f].compositeToPoint(fillerPoints[f], NSImage.CompositeSourceOver);
				}
			}
		}

		if (cardsMode) {
			// Card mode: the whole map is dimmed, then only countries that have cards get
			// full-strength outline, border and a solid owner fill, and the cards are drawn over
			// them.
			dimmedShapes(0.5f);
			for (int i=0; i<cards.length; i++){
				int code = cards[i].getCode();
				if (code != -1) {
					contBorderColor.set();
					shapes[code].setLineWidth(outlineWidth);
					shapes[code].stroke();	
				}
			}
			for (int i=0; i<cards.length; i++){
				int code = cards[i].getCode();
				if (code != -1) {
					contColors[contCodes[code]].set();
					shapes[code].setLineWidth(borderWidth);
					shapes[code].stroke();	
				}
			}
			for (int i=0;i<cards.length;i++){
				int code = cards[i].getCode();
				if (code != -1) {
					solid(colors[ownerCode[code]]).set();
					shapes[code].fill();
				}
			}
			for (int i=0;i<cards.length;i++){
				int code = cards[i].getCode();
				int symbol = cards[i].getSymbol();
				// Wild cards have symbol 3, the fourth image; a symbol of -1 is shown the same way.
				if (symbol == -1) { symbol = 3; }
				// Highlighted cards use the alternate image; the name goes in a 170 by 16 strip 82
				// points above the card origin.
				if (cardHighlight[i]) {
					hilightedCards[symbol].compositeToPoint(cardPoint[i], NSImage.CompositeSourceOver);
				} else {
					normalCards[symbol].compositeToPoint(cardPoint[i], NSImage.CompositeSourceOver);
				}
				NSRect drawInRect = new NSRect(cardPoint[i].x(),cardPoint[i].y()+82,170,16);
				NSGraphics.drawAttributedString(cardName[i],drawInRect);
			}
			drawHelperText();
			return;
		}

		// Three separate passes (halo, continent border, owner fill) so every fill lands after all
		// strokes and a neighbour's stroke never covers a country's fill; only countries whose
		// cached bounds meet the dirty rectangle are repainted.
		for (int i=0;i<shapes.length;i++) { 
			if (shapeBounds[i].intersectsRect(aRect)) {
				// Line join style 1 is the round join.
				shapes[i].setLineJoinStyle(1);
				contBorderColor.set();
				shapes[i].setLineWidth(outlineWidth);
				shapes[i].stroke();
			}
		}
		for (int i=0; i<shapes.length; i++) { 
			if (shapeBounds[i].intersectsRect(aRect)) {
				contColors[contCodes[i]].set();
				shapes[i].setLineWidth(borderWidth);
				shapes[i].stroke();
			}
		}
		for (int i=0;i<shapes.length;i++) { 
			if (shapeBounds[i].intersectsRect(aRect)) {
				if (ownerCode[i] != -1) {
					colors[ownerCode[i]].set();
				} else {
					transparent(NSColor.whiteColor(), 0.75f).set();
				}
				shapes[i].fill();
			}
		}
		// Game-over text replaces the army numbers and helper text.
		if (gameOverText != null) {
			/* full screen "game over" text */
			NSGraphics.drawAttributedString(
					new NSAttributedString(gameOverText,bigText),
					new NSRect(40,0,bounds().width()-80,bounds().height()*3f/4f));
			return;
		}
		for (int i=0;i<shapes.length;i++) {
			/* numbers in the countries */
			if ((armies[i] > 1) || ((armies[i] > 0) && (!LuxOptions.oneLessArmy))) {
				NSPoint textBoxPoint = getCenterOf(i);
				int showNum;
				if (LuxOptions.oneLessArmy) {
					showNum = armies[i]-1;
				} else {
					showNum = armies[i];
				}
				NSRect textBox;
				if (showNum < 10) {
					// The box is offset by (-2, +1) from the centre point where the number itself
					// is drawn.
					textBox = oneDigitBox.rectByOffsettingRect(textBoxPoint.x() - 2, textBoxPoint.y() + 1);
				} else if (showNum < 100) {
					textBox = twoDigitBox.rectByOffsettingRect(textBoxPoint.x() - 2, textBoxPoint.y() + 1);
				} else {
					textBox = threeDigitBox.rectByOffsettingRect(textBoxPoint.x() - 2, textBoxPoint.y() + 1);
				}
				NSColor.blackColor().set();
				NSBezierPath.strokeRect(textBox);
				NSColor.whiteColor().set();
				NSBezierPath.fillRect(textBox);
				NSAttributedString str = new NSAttributedString(""+showNum);
				NSGraphics.drawAttributedString(str,getCenterOf(i));
			}
		}
		drawHelperText();
	}

	/**  draws the foreground image inside the country shapes only */
	private void drawForeground(NSRect aRect) {
		// For each country in the dirty rectangle, clips to its path, fills white and copies the
		// matching part of the land image, so the land shows only inside countries; save and
		// restore keep each clip from affecting later drawing.
		if (foreground != null) {
			for (int i=0; i<shapes.length; i++) { 
				if (shapeBounds[i].intersectsRect(aRect)) {
					NSGraphicsContext.currentContext().saveGraphicsState();
					shapes[i].setClip();
					NSColor.whiteColor().set();
					NSBezierPath.fillRect(aRect);
					foreground.compositeToPointFromRect(aRect.origin(), aRect, NSImage.CompositeSourceOver);
					NSGraphicsContext.currentContext().restoreGraphicsState();
				}
			} 
		}
	}

	/**  draws the little text box and all the text in the helperText variable */
	private void drawHelperText() {
		// Draws a box at (10,10) as wide as the text plus 10 and 17 points per line, in
		// translucent white with a black frame, then the text at (15,12).
		if (helperText == null) { return; }
		NSAttributedString helper = new NSAttributedString(helperText,helperTextStyle);
		int lines = countLines(helperText);
		NSRect helperBox = new NSRect(10,10,NSGraphics.sizeOfAttributedString(helper).width() + 10, 17*lines);
		NSColor.blackColor().set();
		NSBezierPath.strokeRect(helperBox);
		transparent(NSColor.whiteColor(), 0.75f).set();
		NSBezierPath.fillRect(helperBox);
		NSPoint drawAt = new NSPoint(15.0f,12.0f);
		NSGraphics.drawAttributedString(helper, drawAt);
	}

	/**  counts the number of lines in a String (delimited by '\n' characters) */
	private int countLines(String text) {
		// Returns 1 plus the number of newline characters, and 0 for null: "a\nb" finds the
		// newline at 1, counts 2, resumes at 2 and stops. The empty string gives 1.
		if (text == null) { return 0; }
		int lines = 1;
		for (int i=0; i<text.length(); i++) {
			i = text.indexOf('\n',i);
			if (i == -1) {
				break;
			}
			lines++;
		}
		return lines;
	}

	/**  draws the outline and shapes at a low alpha value (cloudy appearance) */
	private void dimmedShapes(float dimmedAlpha) {
		// Same three layers as the normal map, but for all countries and at reduced alpha; borders
		// are dimmed further to 0.6 of the factor.
		for (int i=0; i<shapes.length; i++) {
			transparent(contBorderColor, dimmedAlpha).set();
			shapes[i].setLineWidth(outlineWidth);
			shapes[i].stroke();
		}
		for (int i=0; i<shapes.length; i++) {
			transparent(contColors[contCodes[i]], dimmedAlpha*0.6f).set();
			shapes[i].setLineWidth(borderWidth);
			shapes[i].stroke();
		}
		for (int i=0;i<shapes.length;i++) {
			transparent(colors[ownerCode[i]], dimmedAlpha).set();
			shapes[i].fill();
		}
	}

    /** This message is sent when the user clicks on a country,
        to make that country flash */
	synchronized public void selectCountry(int country) {
		// Reselecting the same country does nothing. The old selection's area is repainted to
		// remove any white frame; a new selection starts flashing on the next run loop pass.
		if (selectedCountry == country) {
			return;
		}
		if (selectedCountry != -1) {
			setNeedsDisplay(shapeBounds[selectedCountry]);
		}
		selectedCountry = country;
		if (selectedCountry != -1) {
			selectedIsWhite = false;
			scheduleFlash(0);
		}
	}
    
    /** schedules the next flash of the selected country */
	private void scheduleFlash(int delayInMillis)  {
		// NSTimer takes seconds, so 1000 ms gives 1.0 s between flashes and 0 fires on the next
		// run loop pass. The timer does not repeat.
		nstimer = new NSTimer(delayInMillis/1000.0, this, flashMessage, this, false);
		runLoop.addTimerForMode(nstimer, "NSDefaultRunLoopMode");
	}
    
    /** This message is sent when the timer fires and the object should flash. */
	synchronized public void flash(String dummy) {
		// Each tick shows the white frame and repaints the country synchronously with displayRect,
		// then schedules the next tick after otherTime ms; in card mode it keeps ticking without
		// drawing. Once selectedCountry is -1 no new timer is scheduled, which ends the chain.
		if (selectedCountry != -1) {
			if (!cardsMode) {
				selectedIsWhite = true;
				displayRect(shapeBounds[selectedCountry]);
				selectedIsWhite = false;
				displayRect(shapeBounds[selectedCountry]);
			}
			nstimer.invalidate();
			scheduleFlash(otherTime);
		}
	}

    /**  highlights the next player in the bar at the bottom */
	public void nextPlayer() {
		// Advances the highlighted player and resets the helper text to the new player's turn
		// message.
		control.bottomBarView.nextPlayer();
		setHelperText(null);
	}

	/**  the next player will be the first player on the list */
	public void resetPlayer() {
		control.bottomBarView.resetPlayer();
		setHelperText(null);
	}

    /** Returns a center point in the given country */
	private NSPoint getCenterOf(int s) {
		// Tries the centre of the country's bounding box, then points at one and three quarters of
		// the width and of the height, and returns the first that lies inside the path. For box
		// (0,0,100,40) it tries (50,20), (25,20), (75,20), (50,10), (50,30), and falls back to
		// (50,20) even if outside.
		NSRect bounds = shapeBounds[s];
		NSPoint center;

		center = new NSPoint(bounds.x()+bounds.width()/2f, bounds.y()+bounds.height()/2f);
		if (shapes[s].containsPoint(center)) { return center; }
		center = new NSPoint(bounds.x()+bounds.width()/4f, bounds.y()+bounds.height()/2f);
		if (shapes[s].containsPoint(center)) { return center; }
		center = new NSPoint(bounds.x()+bounds.width()*3f/4f, bounds.y()+bounds.height()/2f);
		if (shapes[s].containsPoint(center)) { return center; }
		center = new NSPoint(bounds.x()+bounds.width()/2f, bounds.y()+bounds.height()/4f);
		if (shapes[s].containsPoint(center)) { return center; }

		center = new NSPoint(bounds.x()+bounds.width()/2f, bounds.y()+bounds.height()*3f/4f);
		if (shapes[s].containsPoint(center)) { return center; }

		return new NSPoint(bounds.x()+bounds.width()/2f, bounds.y()+bounds.height()/2f);
	}
	
	/* handles right-click mac messages */
    public void rightMouseDown(NSEvent e) {
    	// A right click is handled exactly like a click with shift held.
    	mouseAction(e, true);
	}
    
    /**  handles mousedown messages */
	public void mouseDown(NSEvent e) {
		// Shift or control turns a click into the secondary action, the same as a right click.
		if (((e.modifierFlags() & NSEvent.ShiftKeyMask) == 0) 
				&& ((e.modifierFlags() & NSEvent.ControlKeyMask) == 0)) {
			mouseAction(e, false);
		} else {
			mouseAction(e, true);
		}
	}

	/**  handles mouse clicks and taps */
	public void mouseAction(NSEvent e, boolean shiftPressed) {
		// Clicks are ignored while the loading message is showing.
		if (loadText != null) { 
			return; 
		}
		NSPoint loc = convertPointFromView(e.locationInWindow(), null);
		if (cardsMode) {
			// Cards are scanned from last to first, the reverse of drawing order, so the card
			// drawn on top receives the click.
			for (int i = cards.length-1; i>-1; i--) {
				if (cardRect[i].containsPoint(loc, false)) {
					cardHighlight[i] = !cardHighlight[i];
					if (cardHighlight[i] && (cards[i].getCode() != -1)) {
						// A highlighted territory card shows its name in the owner's colour;
						// unhighlighting returns it to the plain centred style.
						cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),
								playerText[ownerCode[cards[i].getCode()]]);
					} else {
						cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),centeredText);
					}
					setNeedsDisplay(cardRect[i]);
					return;
				}
			}
		} else {
			// The army count normally comes from the bottom bar; on a plain click command caps it
			// at 5 and option at 10 of the flux armies, with option winning when both are held.
			int selectedArmies = control.bottomBarView.getNumberSelectedArmies();
			boolean commandPressed = (e.modifierFlags() & NSEvent.CommandKeyMask) != 0;
			if (!shiftPressed) {
				if ((e.modifierFlags() & NSEvent.CommandKeyMask) != 0) {
					selectedArmies = Math.min(5,control.bottomBarView.getFluxArmies());
				}
				if ((e.modifierFlags() & NSEvent.AlternateKeyMask) != 0) {
					selectedArmies = Math.min(10,control.bottomBarView.getFluxArmies());
				}
			}

			/* scan the countries in a random direction */
			if (Math.random() > 0.5) {
				for (int i=0;i<shapes.length;i++) {
					if (shapeBounds[i].containsPoint(loc, false)) {
						if (shapes[i].containsPoint(loc)) {
							control.countryClicked(i, shiftPressed, commandPressed, selectedArmies);
							return;
						}
					}
				}
			} else {
				for (int i=shapes.length-1;i>-1;i--) {
					if (shapeBounds[i].containsPoint(loc, false)) {
						if (shapes[i].containsPoint(loc)) {
							control.countryClicked(i, shiftPressed, commandPressed, selectedArmies);
							return;
						}
					}
				}
			}
		}
	}

	/**  passes this call on to the bottom bar */
	public void setFluxBox(int i){
		control.bottomBarView.setFluxBox(i);
	}

	/**  passes this call on to the bottom bar */
	public int getFluxArmies(){
		return control.bottomBarView.getFluxArmies();
	}

	/**  change the owner (player/color) of the country <CODE>country</CODE> */
	public void setCountryOwner(int country, int owner) {
		// Owner -1 is accepted and marks the country unowned; anything outside the country or
		// player range is reported and ignored.
		if ((country < 0) || (owner < -1) || (country >= shapes.length) || (owner >= colors.length)) {
			System.out.println("Lux -> luxView.setCountryOwner("+country+", "+owner+") bad call");
			return;
		}
		ownerCode[country] = owner;
		// Quick updates repaint the country and bottom bar immediately; otherwise they are only
		// marked dirty and repainted on the next display pass.
		if (quickScreenUpdates) {
			displayRect(shapeBounds[country]);
			control.bottomBarView.display();
		} else {
			setNeedsDisplay(shapeBounds[country]);
			control.bottomBarView.setNeedsDisplay(true);
		}
	}

	/**  change the number of armies on country <CODE>country</CODE>
	 *   to new number <CODE>newArmies</CODE> */
	public void setCountryArmies(int country, int newArmies) {
		// Negative counts or unknown countries are reported and ignored.
		if ((country < 0) || (newArmies < 0) || (country >= shapes.length)) {
			System.out.println("Lux -> luxView.setCountryArmies("+country+", "+newArmies+") bad call");
			return;
		}
		armies[country] = newArmies;
		if (quickScreenUpdates) {
			displayRect(shapeBounds[country]);
			control.bottomBarView.display();
		} else {
			setNeedsDisplay(shapeBounds[country]);
			control.bottomBarView.setNeedsDisplay(true);
		}
	}

	/**  toggles quick screen updates from its menu item */
	public void setQuickScreenUpdates(Object sender) {
		if (((NSMenuItem)sender).state() == NSCell.OnState) {
			((NSMenuItem)sender).setState(NSCell.OffState);
			quickScreenUpdates = false;
		} else {
			((NSMenuItem)sender).setState(NSCell.OnState);
			quickScreenUpdates = true;
		}
		// Saved as the string "true" or "false", the form the constructor reads.
		NSUserDefaults.standardUserDefaults().setObjectForKey(""+quickScreenUpdates,"quickScreenUpdates");
	}

	/**  shows the player's cards (the card phase) */
	public void showCards(Card[] thecards, boolean inPhase, Card[] selected) {
		// Territory cards are placed over their country first, then wild cards at random spots
		// that avoid them, then pre-selected cards are highlighted.
		inCardsPhase = inPhase;
		cards = thecards;
		cardRect = new NSRect[cards.length];
		cardName = new NSAttributedString[cards.length];
		cardPoint = new NSPoint[cards.length];
		cardHighlight = new boolean[cards.length];
		wildCard = new boolean[cards.length];
		for (int i=0;i<cards.length;i++){
			cardHighlight[i] = false;
			if (cards[i].getCode() == -1) {
				wildCard[i] = true;
				cardPoint[i] = null;
				cardName[i] = new NSAttributedString("Wild Card",centeredText);
			} else {
				wildCard[i] = false;
				// The card origin is 85 points left and 60 below the centre of the country's
				// bounds.
				cardPoint[i] = new NSPoint(
						shapeBounds[cards[i].getCode()].midX()-85,
						shapeBounds[cards[i].getCode()].midY()-60);
				cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),centeredText);
				cardRect[i] = new NSRect(cardPoint[i], normalCards[0].size());
			}
		}
		// Each wild card starts at a random spot, needing a view wider than 200 and taller than
		// 150 since nextInt rejects a bound of zero or less, then slides right past every placed
		// card it overlaps; if it runs off the right edge a new random spot is tried. Placed wild
		// cards count as placed, so later wild cards avoid them too.
		for (int i=0; i<cards.length; i++){
			if (wildCard[i]) {
				boolean placedCard = false;
				int tries = 0;
				while (!placedCard) {
					NSRect placerRect = new NSRect(new NSPoint(
							rand.nextInt((int)(bounds.width()-200)),
							rand.nextInt((int)(bounds.height()-150))),
							normalCards[0].size());
					while ((placerRect.maxX() < bounds.maxX()) && (!placedCard)) {
						boolean conflicted = false;
						for (int c=0; c<cards.length;c++) {
							if (cardPoint[c] != null) {
								if (placerRect.intersectsRect(cardRect[c])) {
									placerRect = placerRect.rectByOffsettingRect(cardRect[c].maxX()-placerRect.x(), 0);
									conflicted = true;
								}
							}
						}
						// After more than 30 failed starts, the position reached is accepted even
						// if it still overlaps.
						if ((!conflicted) || (tries > 30)) {
							cardPoint[i] = placerRect.origin();
							cardRect[i] = placerRect;
							placedCard = true;
						}
					}
					tries++;
				}
			}
		}
		if (inPhase && (selected != null)) {
			for (int i=0; i<cards.length; i++) {
				// Matching is by identity against the first three entries of selected, so that
				// array needs at least three entries.
				if ((cards[i] == selected[0]) || (cards[i] == selected[1]) || (cards[i] == selected[2])) {
					cardHighlight[i] = true;
					if (cards[i].getCode() != -1) {
						cardName[i] = new NSAttributedString(shapeName(cards[i].getCode()),
								playerText[ownerCode[cards[i].getCode()]]);
					}
				}
			}
		}
		cardsMode = true;
		setNeedsDisplay(true);
		// The bottom bar is told how many cards there are and what the next set is worth.
		control.bottomBarView.showCards(cards.length, control.getNextCardSetValue());
	}
	
	/**  ends the card phase */
	public void hideCards() {
		// Drops the card arrays, so getSelectedCards must not be called again until showCards
		// runs.
		cardsMode = false;
		cards = null;
		cardRect = null;
		cardName = null;
		cardPoint = null;
		cardHighlight = null;
		setNeedsDisplay(true);
		control.bottomBarView.hideCards();
	}

	/**  returns a vector of all the selected cards */
	public Vector getSelectedCards() {
		// Selected cards are returned in the order of the cards array.
		Vector selected = new Vector();
		for (int i=0; i<cards.length; i++) {
			if (cardHighlight[i]) {
				selected.add(cards[i]);
			}
		}
		return selected;
	}

	/**  returns true when in Card Phase, otherwise, returns false */
	public boolean cardsMode() {
		return cardsMode;
	}

	/**  returns a made-up name for each shape, used on the cards;
	 *     it's a pseudo-random function of the index */
	private String shapeName(int index) {
		if (index == -1) { return "Wild Card"; }

		String[] preModifiers = { "New ", "Old ", "Upper ", "Lower ", "Republic of ",
				"United ", "East ", "West ", "North ", "South ", "Free "};
		String[] starts = { "Uz", "Cyp", "Can", "Lat", "Russ", "Mex", "Per", "Braz",
				"Slov", "Chin", "Jap", "Cauc", "Green", "Is", "Proc", "Ken", "Con",
				"Afr", "Aus", "Ore", "Ark", "Flon", "Vir", "Qu\u00e9b", "R\u00fct",
				"S\u00f8r", "Ital", "Spok", "Khaz", "Djib", "Chech", "Kol", "Mus", "Cthon", "Q", "El" };
		String[] ends = { "ica", "aq", "ane", "\u00e9", "ubi", "go", "an", "a", "il", "land", 
				"ya", "ia", "ico", "stan", "istan", "ada", "u", "us", "isis", "alia", "\u00f8n", "\u00fck", 
				"egon", "ypt", "emnos", "\u00e9c"};
		String[] postModifiers = { " Kingdom", " Duchy", " Proper", " Vale", " Valley", " Heights", " Minor", " Knell" };

		// Seeded with index plus cardPlus, so a country gets the same name every time within a
		// game. A first draw below 30 gives prefix+start+end (30%), 30 to 44 gives
		// start+end+suffix (15%), and the rest give start+end (55%).
		Random rand = new Random(index + cardPlus);
		String name = null;

		int format = rand.nextInt(100);
		if (format < 30) {
			name =	preModifiers[rand.nextInt(preModifiers.length)]+
			starts[rand.nextInt(starts.length)]+ends[rand.nextInt(ends.length)];
		} else if (format < 45) {
			name =	starts[rand.nextInt(starts.length)]+ends[rand.nextInt(ends.length)]+
			postModifiers[rand.nextInt(postModifiers.length)];
		} else {
			name =	starts[rand.nextInt(starts.length)]+ends[rand.nextInt(ends.length)];
		}
		return name;
	}

	/**  places one randomly chosen filler image in the most open place of the map */
	private void placeFillerImages() {
		// Positions are cleared first, so with pictures off or no pictures nothing is drawn.
		for (int f=0;f<fillerImages.length;f++) {
			fillerPoints[f] = null;
		}
		// integerForKey returns 0 when the key is missing, so pictures stay off until the menu
		// item turns them on.
		if (NSUserDefaults.standardUserDefaults().integerForKey("usePictures") == 0) {
			return;
		}
		if (fillerImages.length == 0) {
			return;
		}

		// The map is sampled on a 20 point grid; a cell is free when its corner point is in no
		// country. An 800 by 600 view gives a 40 by 30 grid.
		int topX = (int) (bounds.width() / 20f);
		int topY = (int) (bounds.height() / 20f);
		boolean[][] free = new boolean[topX][topY];

		for (int x=0; x<topX; x++) {
			for (int y=0; y<topY; y++) {
				if (isInShapes(new NSPoint(x*20,y*20)) == -1) {
					free[x][y] = true;
				} else {
					free[x][y] = false;
				}
			}
		}

		int bigArea = 0;
		bigRect = null;
		// From each free cell, grows the height while the next cell in that column is free and,
		// for each height, grows the width while every cell of the next column within that height
		// is free. The largest area with sides within 2:1 of each other is kept: 6 by 4 cells
		// gives 120 by 80 points and qualifies, since 6 is at most 8 and 4 is at most 12.
		for (int x=0;x<topX;x++) {
			for (int y=0;y<topY;y++) {
				if (free[x][y]) {
					int width = 0;
					int height = 0;
					while ((height + y + 1 < topY) && free[x][y+height+1]) {
						height++;
						width = 0;
						boolean stillGrowingWidth = true;
						while (stillGrowingWidth && (x+width < topX)) {
							for (int h=0;(h<height)&&stillGrowingWidth;h++) {
								if (!free[x+width][y+h]) {
									stillGrowingWidth = false;
								}
							}
							if (stillGrowingWidth) {
								width++;
							}
						}
						int area = width*height*20*20;
						if ((area > bigArea) && (width <= 2*height) && (height <= 2*width)) {
							bigArea = area;
							bigRect = new NSRect(x*20, y*20, width*20, height*20);
						}
					}
				}
			}
		}


		/* place the images in the biggest rectangle available */
		if (bigRect == null) {
			return;
		}
		boolean placedImage = false;
		// Starts at a random picture and wraps around, centring each in bigRect until one clears
		// every country's bounds and any other picture and has a positive origin; the loop stops
		// after the first success, so at most one picture is shown.
		int start = rand.nextInt(fillerImages.length);
		for (int fi=0; (fi<fillerImages.length)&&(!placedImage); fi++) {
			int f = (fi + start) % (fillerImages.length);
			if (fillerPoints[f] == null) {
				NSRect fillerRect = new NSRect(
						new NSPoint(
								bigRect.midX()-fillerImages[f].size().width()/2, 
								bigRect.midY()-fillerImages[f].size().height()/2), 
								fillerImages[f].size());
				if (rectIsClearOfStuff(fillerRect) && (fillerRect.x() > 0) && (fillerRect.y() > 0)) { 
					fillerPoints[f] = fillerRect.origin();
					placedImage = true;
				}
			}
		}
	}
	
	/**  returns the index of the country containing the point, or -1 */
	private int isInShapes(NSPoint p) {
		// Returns the first country in index order whose bounds and path both contain the point.
		for (int i=0; i<shapes.length; i++) {
			if (shapeBounds[i].containsPoint(p, false)) {
				if (shapes[i].containsPoint(p)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**  checks that the rect doesn't overlap any other filler images or the bounds
	 *	   of any of the shapes in the game */
	private boolean rectIsClearOfStuff(NSRect r) {
		// Uses country bounding boxes, so a picture must also stay out of the empty corners of
		// those boxes.
		for (int i=0; i<shapes.length; i++) {
			if (r.intersectsRect(shapeBounds[i])) {
				return false;
			}
		}
		for (int f=0;f<fillerImages.length;f++) {
			if (fillerPoints[f] != null) {
				if (r.intersectsRect(new NSRect(fillerPoints[f],fillerImages[f].size()))) {
					return false;
				}
			}
		}
		return true;
	}
	

	/**  checks to see isn't within a 3times larger rect of any filler images
	 *   * NOT USED */
	private boolean conflictsWithFiller(NSRect placerRect) {
		NSRect bufferRect = new NSRect(
				placerRect.x()-placerRect.width(),
				placerRect.y()-placerRect.height(),
				placerRect.width()*3,
				placerRect.height()*3);
		for (int f=0;f<fillerImages.length;f++) {
			if (fillerPoints[f] != null) {
				if (bufferRect.intersectsRect(new NSRect(fillerPoints[f],fillerImages[f].size()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**  initiates the "game-over" signal */
	public void gameOver(String endText) {
		// Stores the text drawn over the map, stops the flash chain, plays the sound and, with
		// explosions on, starts a chain of 13 at once.
		gameOverText = endText;
		selectCountry(-1);
		if (LuxOptions.useSound) { gameOverSound.play(); }
		if (LuxOptions.useExplosions) { 
			explosionsLeft = 13;
			runLoop.addTimerForMode(new NSTimer(0,this,randomExplosion,this, false),
					"NSDefaultRunLoopMode");
		}
		setNeedsDisplay(true);
	}
	
	/**  explodes a random country and schedules the next explosion */
	public void randomExplosion(String dummy) {
		// Each call explodes one random country and schedules the next call 0.1 seconds later; the
		// chain ends when the count reaches 0.
		if (explosionsLeft <= 0) {
			return;
		}
		explode(rand.nextInt(shapes.length));
		explosionsLeft--;
		runLoop.addTimerForMode(new NSTimer(0.1,this,randomExplosion,this, false),
				"NSDefaultRunLoopMode");
	}

	/**  informs display system that transparency is not allowed in this view */
	public boolean isOpaque() { 
		// Tells AppKit that nothing behind this view needs drawing.
		return true;
	}
	
	/* appearance tuning actions (sliders) */
	public void setOutlineAlpha(NSSlider sender) {
		outlineAlpha = sender.floatValue();
		// Rebuilds the cyan halo at the new alpha; width changes take effect on the next draw
		// because drawRect sets the width before every stroke.
		contBorderColor = transparent(NSColor.cyanColor(), outlineAlpha);
		setNeedsDisplay(true);
		System.out.println("outlineAlpha: "+outlineAlpha);
	}
	public void setOutlineWidth(NSSlider sender) {
		outlineWidth = sender.intValue();
		setNeedsDisplay(true);
		System.out.println("outlineWidth: "+outlineWidth);
	}
	public void setBorderAlpha(NSSlider sender) {
		borderAlpha = sender.floatValue();
		// Each colour is made solid and then given the new alpha, so it replaces the old value
		// instead of multiplying it: 0.77 followed by 0.5 gives 0.5, not 0.385.
		for (int i=0; i<contColors.length; i++) {
			contColors[i] = transparent(solid(contColors[i]),borderAlpha);
		}
		setNeedsDisplay(true);
		System.out.println("borderAlpha: "+borderAlpha);
	}
	public void setBorderWidth(NSSlider sender) {
		borderWidth = sender.intValue();
		setNeedsDisplay(true);
		System.out.println("borderWidth: "+borderWidth);
	}
	public void setFillAlpha(NSSlider sender){
		shapeAlpha = sender.floatValue();
		// Same replace-not-multiply step for player fill colours, then the bottom bar receives the
		// new array so both views match.
		for (int i=0; i<colors.length; i++) {
			colors[i] = transparent(solid(colors[i]),shapeAlpha);
		}
		setNeedsDisplay(true);
		control.bottomBarView.setColors(colors);
		control.bottomBarView.setNeedsDisplay(true);
		System.out.println("shapeAlpha: "+shapeAlpha);
	}
	private void debug(String text) {
		System.out.println(text);
	}

    /**  explodes at a random point inside the given country */
	public void explode(int code) {
		// Sound is played even with explosions off.
		if (LuxOptions.useExplosions) { 
			// The point is inset 10 points from the bounding box; a box of 21 points or less
			// explodes 10 points in from its corner.
			NSPoint loc = new NSPoint(
					shapeBounds[code].x()+10+rand.nextInt(Math.max(1, (int)shapeBounds[code].width()-20)), 
					shapeBounds[code].y()+10+rand.nextInt(Math.max(1, (int)shapeBounds[code].height()-20)));
			aniView.explosionCenteredAt(loc);
		}
		if (LuxOptions.useSound) {
			aniView.explosionSound();
		}
	}

	/**
	 * Returning true lets the view receive the keyDown events below.
	 */
	public boolean acceptsFirstResponder() {
		return true;
	}

	public void keyDown(NSEvent e) {
		// c, f and e trigger the cards, fortify and end-turn buttons; any other key goes to the
		// window.
		String key = e.characters();
		if (key.equals("c")) {
			control.buttonCards(this);
		} else if (key.equals("f")) {
			control.buttonFortify(this);
		} else if (key.equals("e")) {
			control.buttonEndTurn(this);
		}
		else {
			window().keyDown(e);
		}
	}

	void kill() {
		// Drops the controller reference; methods that use control must not be called after this.
		control = null;
	}

}
