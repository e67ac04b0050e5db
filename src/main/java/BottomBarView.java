/*
 * Paints a black bar that shows one of two things. Normally it shows a turn strip with a colored
 * box for each player, whose width follows a per-player statistic, and a row of clickable tokens
 * that stand for the flux armies. In cards mode it shows only two text lines about the player's
 * cards. setColors must run before the strip is drawn or nextPlayer is called. setFluxBox sizes
 * the selection flags that mouseAction and getNumberSelectedArmies read. drawRect, setFluxBox and
 * getNumberSelectedArmies all break an army count into tokens the same greedy way, so a token
 * index means the same value everywhere.
 */
import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSUserDefaults;

/**
 * Draw the bottom bar for a LuxView.  It shows the turn boxes, the flux armies
 * that can be selected, and information about the player's cards.
 */

public class BottomBarView extends NSView {
    
    //internals
    private int bottomBarHeight;                                                //the bottomBar height
    private NSImage shine;
    
    /**
     * Guards drawing of the turn strip until setColors has supplied colors and allocated widths;
     * clearView turns it back off.
     */
    private boolean colorsAreSet;
    /**
     * Total pixel width shared by all players' boxes, which start at x=3.
     */
    private float useableTurnBoxWidth;
    /**
     * Index of the player whose box is drawn first, at the left edge; nextPlayer wraps it modulo
     * the number of colors.
     */
    private int currentPlayer;
    /**
     * Static, so every bar shares it: 0 sizes boxes by armies, 1 by what each player owns, 2 by
     * income; any other value leaves every width at zero.
     */
    private static int turnBoxMode; //what represents the boxes in turn box
    private float[] widths;
    private NSColor[] colors;
    private int fluxArmies;
    private NSImage oneDude;
    private NSImage fiveDude;
    private NSImage tenDude;
    private NSImage fiftyDude;
    private NSImage hundredDude;
    /**
     * One flag per token, in the left-to-right order drawRect draws them.
     */
    private boolean[] fluxSelected;
    private int dudeWidth = 32;
    private boolean cardsMode;
    private int numCards;
    private int nextSetValue;

    /**
     * Static, yet each constructor builds it again.
     */
    private static NSDictionary smallWhiteText;


    //card information text
    private NSTextField fieldNumberOfCards;
    private NSTextField fieldNextSetValue;
    
    private GameController control;

    /**
     * Takes the bar height from the bounds and reads the saved turnBoxMode. It stacks two
     * borderless, non-selectable 14-pixel text fields near the bottom-left for the card text.
     */
    public BottomBarView(NSRect viewRect, GameController c) {
        super(viewRect);
        control = c;
        bottomBarHeight = (int)this.bounds().height();
        colorsAreSet = false;
        currentPlayer = 0;
        useableTurnBoxWidth = 300;
        turnBoxMode = NSUserDefaults.standardUserDefaults().integerForKey("turnBoxMode");
        
        cardsMode = false;
        nextSetValue = -1;
        
        fluxArmies = 0;
        oneDude = NSImage.imageNamed("token_1.png");
        fiveDude = NSImage.imageNamed("token_5.png");
        tenDude = NSImage.imageNamed("token_10.png");
        fiftyDude = NSImage.imageNamed("token_50.png");
        hundredDude = NSImage.imageNamed("token_100.png");
        shine = NSImage.imageNamed("shine.png");
        
        Object[] atts = new Object[]{"NSFont", "NSColor"};
        Object[] vals = new Object[]{NSFont.systemFontOfSize(11), NSColor.whiteColor()};
        smallWhiteText = new NSDictionary(vals, atts);

        //first line of text, number of cards
        fieldNumberOfCards = new NSTextField(new NSRect(8,17,150,14));
        fieldNumberOfCards.setSelectable(false);
        fieldNumberOfCards.setBordered(false);
        fieldNumberOfCards.setDrawsBackground(false);
        fieldNumberOfCards.setAttributedStringValue(new NSAttributedString("", smallWhiteText));
        this.addSubview(fieldNumberOfCards, 1, null);

        //second line of text, next cardset worth
        fieldNextSetValue = new NSTextField(new NSRect(8,3,200,14));
        fieldNextSetValue.setSelectable(false);
        fieldNextSetValue.setBordered(false);
        fieldNextSetValue.setDrawsBackground(false);
        fieldNextSetValue.setAttributedStringValue(new NSAttributedString("", smallWhiteText));
        this.addSubview(fieldNextSetValue, 1, null);
    }

    /**
     * The number of players is taken as colors.length, so widths gets one slot per color.
     */
    public void setColors(NSColor[] colors) {
        this.colors = colors;
        colorsAreSet = true;
        widths = new float[colors.length];
    }

    public void drawRect(NSRect aRect) {
        NSColor.blackColor().set();
        NSBezierPath.fillRect(aRect);
        
        if (cardsMode) return;
        
        if (colorsAreSet) {
            //get new sizes if any are needed
            calculateWidths();

            float x = 3;
            for (int i = 0; i < widths.length; i++) {
                // Rotates the order so the current player comes first; with 4 players and
                // currentPlayer 2 the boxes go 2, 3, 0, 1.
                int drawBox = (i + currentPlayer) % widths.length;

                colors[drawBox].set();
                NSBezierPath.fillRect(new NSRect(x, 2, widths[drawBox], bottomBarHeight - 4));
                if (widths[drawBox] != 0) x += widths[drawBox];
            }

            //fill remaining
            if (x != 3 && x < useableTurnBoxWidth + 3) {
                NSBezierPath.fillRect(new NSRect(x, 2, useableTurnBoxWidth + 3 - x, bottomBarHeight - 4));
            }

            //draw highlights
            for(int i = 3; i < useableTurnBoxWidth + 3; i+=4) {
                shine.compositeToPoint(new NSPoint(i,1), NSImage.CompositeSourceOver);
            }
        }

        //deal with flux
        if (fluxArmies != 0) {
            // Each token takes the largest value that still fits the remainder. For 67 the tokens
            // are 50, 10, 5, 1, 1, which is the five flags setFluxBox allocates.
            int x = 0;
            int toDraw = fluxArmies;
            NSColor color;
            for (int n = 0; n < fluxSelected.length; n++) {
                //color goes first
                if(fluxSelected[n])
                    NSColor.selectedTextBackgroundColor().set();
                else {
                    // Converting to calibrated RGB lets the components be read, so unselected
                    // tokens sit on half-transparent white.
                    color = NSColor.whiteColor().colorUsingColorSpaceName("NSCalibratedRGBColorSpace");
                    color = NSColor.colorWithCalibratedRGB(color.redComponent(),
                                                           color.greenComponent(), color.blueComponent(),
                                                           color.alphaComponent() * .5f);
                    color.set();
                }
                
                NSBezierPath.fillRect(new NSRect(x, 0, dudeWidth, bottomBarHeight));
                if (toDraw > 99) {
                    hundredDude.compositeToPoint(new NSPoint(x, 0), NSImage.CompositeSourceOver);
                    toDraw -= 100;
                } else if (toDraw > 49) {
                    fiftyDude.compositeToPoint(new NSPoint(x, 0), NSImage.CompositeSourceOver);
                    toDraw -= 50;
                } else if (toDraw > 9) {
                    tenDude.compositeToPoint(new NSPoint(x, 0), NSImage.CompositeSourceOver);
                    toDraw -= 10;
                } else if (toDraw > 4) {
                    fiveDude.compositeToPoint(new NSPoint(x, 0), NSImage.CompositeSourceOver);
                    toDraw -= 5;
                } else if (toDraw > 0) {
                    oneDude.compositeToPoint(new NSPoint(x, 1), NSImage.CompositeSourceOver);
                    toDraw -= 1;
                }
                x += dudeWidth;
            }
        }
    }

    /**
     * Example for mode 0 with armies 10, 30, 0: divideBy is 40, and the widths become 75, 225 and
     * 0 of the 300 pixels. Math.max keeps the divisor at least 1, so when all stats are zero every
     * width stays zero.
     */
    private void calculateWidths() {
        int i;
        for(i = 0; i < widths.length; i++)
            widths[i] = 0;
        
        int divideBy = 0;
        if(turnBoxMode == 0) {
            for(i = 0; i < widths.length; i++) {
                widths[i] = control.stats.getArmies(i);
                divideBy += widths[i];
            }
        }
        else if(turnBoxMode == 1) {
            for(i = 0; i < widths.length; i++) {
                widths[i] = control.stats.getOwned(i);
                divideBy += widths[i];
            }
        }
        else if(turnBoxMode == 2) {
            for(i = 0; i < widths.length; i++) {
                widths[i] = control.stats.getIncome(i);
                divideBy += widths[i];
            }
        }
        
        for(i = 0; i < widths.length; i++) {
            widths[i] = widths[i] * (useableTurnBoxWidth / Math.max(1,divideBy));
        }
    }

    public void nextPlayer() {
        // Uses colors.length, so setColors must have run first. display() redraws at once, where
        // the other setters only mark the view as needing display.
        currentPlayer = (currentPlayer + 1) % colors.length;
        display();
    }
    
    public void resetPlayer() {
        currentPlayer = 0;
        setNeedsDisplay(true);
    }

    public void clearView() {
        colorsAreSet = false;
        fluxArmies = 0;
        currentPlayer = 0;
        cardsMode = false;

        fieldNumberOfCards.setStringValue("");
        fieldNextSetValue.setStringValue("");
        
        display();
    }

    /**
     * Counts tokens with the same greedy split as drawRect. For 67 that is 0 + 1 + 1 + 1 + 2 = 5
     * tokens. Every new count clears all selection.
     */
    public void setFluxBox(int i) {
        fluxArmies = i;
        int numPictures = fluxArmies / 100;
        numPictures += (fluxArmies % 100) / 50;
        numPictures += (fluxArmies % 50) / 10;
        numPictures += (fluxArmies % 10) / 5;
        numPictures += (fluxArmies % 5);
        if(numPictures < 0)
            System.out.println("Lux -> ERROR. setFluxBox(" + i + ")");
        fluxSelected = new boolean[numPictures];
        
        for(int f = 0; f < fluxSelected.length; f++) {
            fluxSelected[f] = false;
        }
        display();
    }
    
    public int getFluxArmies() {
        return fluxArmies;
    }
    
    public void rightMouseDown(NSEvent e) {
        mouseAction(e, true);
    }
    /**
     * Holding shift or control keeps the other tokens' selection and toggles only the clicked one.
     */
    public void mouseDown(NSEvent e) {
        //shift or control adds to the current selection
        if((e.modifierFlags() & NSEvent.ShiftKeyMask) != 0 ||
                    (e.modifierFlags() & NSEvent.ControlKeyMask) != 0)
            mouseAction(e, true);
        else mouseAction(e, false);
    }
    /**
     * Picks the first token whose right edge is at or past the click. With 32-pixel tokens, x=70
     * falls in token 2, which covers 64 to 96. A click past the last token leaves inPict at -1, so
     * a plain click clears every token and a shifted one changes nothing.
     */
    private void mouseAction(NSEvent e, boolean shifted) {
        
        //don't deal with flux clicks if there is no flux
        if(fluxArmies <= 0) return;
        
        NSPoint loc = convertPointFromView(e.locationInWindow(), null);
        int inPict = -1;
        int n;
        for(n = 0; n < fluxSelected.length; n++) {
            if(loc.x() <= (n + 1) * dudeWidth) {
                inPict = n;
                break;
            }
        }
        for(n = 0; n < fluxSelected.length; n++) {
            if(!shifted)
                fluxSelected[n] = false;
            if(n == inPict)
                fluxSelected[n] = !fluxSelected[n];
        }
        
        setNeedsDisplay(true);
    }
    
    /**
     * Walks the same greedy split so that flag n matches the value drawn at n. For 67 with tokens
     * 0 and 2 selected, the result is 50 + 5 = 55.
     */
    public int getNumberSelectedArmies() {
        if(fluxArmies <= 0) return 0;
        int number = 0;
        int toDraw = fluxArmies;
        for (int n = 0; n < fluxSelected.length; n++) {
            
            if(toDraw > 99) {
                if(fluxSelected[n]) number += 100;
                toDraw -= 100;
            }
            else if(toDraw > 49) {
                if(fluxSelected[n]) number += 50;
                toDraw -= 50;
            }
            else if(toDraw > 9) {
                if(fluxSelected[n]) number += 10;
                toDraw -= 10;
            }
            else if(toDraw > 4) {
                if(fluxSelected[n]) number += 5;
                toDraw -= 5;
            }
            else if(toDraw > 0) {
                if(fluxSelected[n]) number += 1;
                toDraw--;
            }
        }
        return number;
    }

    /**
     * drawRect returns right after the black fill in this mode, so the strip and tokens vanish.
     * The text fields are subviews, so they still show.
     */
    public void showCards(int numCards, int nextSetValue) {
        cardsMode = true;
        this.numCards = numCards;
        this.nextSetValue = nextSetValue;

        if(numCards == 1)
            fieldNumberOfCards.setAttributedStringValue(new NSAttributedString("You have 1 card.", smallWhiteText));
        else fieldNumberOfCards.setAttributedStringValue(new NSAttributedString("You have " + numCards + " cards.", smallWhiteText));
        fieldNextSetValue.setAttributedStringValue(new NSAttributedString("The next card set is worth " + nextSetValue + " armies.", smallWhiteText));
        
        setNeedsDisplay(true);
    }

    /**
     * Empties both text fields and brings back the strip and tokens at the next draw.
     */
    public void hideCards() {
        cardsMode = false;
        
        fieldNumberOfCards.setStringValue("");
        fieldNextSetValue.setStringValue("");
        
        setNeedsDisplay(true);
    }
    
    /**
     * Changes the mode for every bar. It takes effect at the next redraw, since calculateWidths
     * reads the mode each time, but this method asks for no redraw.
     */
    public static void setTurnBoxMode(int newTurnBoxMode) {
        turnBoxMode = newTurnBoxMode;
    }
    
    /**
     * Drops the controller; calculateWidths reads the stats through it.
     */
    void kill() {
        control = null;
    }
    
    /**
     * The view is opaque: drawRect always paints aRect black first.
     */
    public boolean isOpaque() {
        return true;
    }
}
