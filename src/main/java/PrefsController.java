/*
 * Runs a single preferences window. show loads the nib once, and openPrefs copies the stored user
 * defaults into the controls. windowShouldClose writes every control back, synchronizes the
 * defaults and calls LuxOptions.reloadStatics so the new values take effect. The card options are
 * greyed out while cards are off, and poofs while explosions are off. The agent delay slider
 * applies as soon as it moves.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSSlider;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSUserDefaults;

public class PrefsController extends NSObject {


	NSWindow prefsWindow;
	NSButton updateCheck;
	NSSlider agentDelay;
	NSButton randomStartingPlayer;
	NSMatrix perAttackClick;
	NSMatrix armyAdvancement;
	NSButton useCards;
	NSPopUpButton cardSequence;
	NSTextField cardSequenceWords;
	NSButton cardTransfer;
	NSTextField cardTransferWords;
	NSButton immediateCardCash;
	NSPopUpButton whenShowCards;
	NSTextField whenShowCardsWords;
	NSButton useExplosions;
	NSButton usePoofs;
	NSButton useSound;
	NSButton oneLessArmy;

	/**
	 * Created by the first call to show and reused afterwards, so the nib is loaded at most once.
	 */
	private static PrefsController singleton;

	/**
	 * Private, so windows come only through show, which keeps a single instance.
	 */
	private PrefsController () {
		NSApplication.loadNibNamed("Preferences", this);
	}

	public static void show() {
		if (singleton == null)
			singleton = new PrefsController();

		singleton.openPrefs(singleton);
	}	
	

	public void openPrefs(Object sender) {
		// When the window is already on screen it is only brought to the front, so edits not yet
		// saved are not overwritten by the stored values.
		if (prefsWindow.isVisible()) {
			prefsWindow.makeKeyAndOrderFront(this);
			return;
		}	

		/* Otherwise, set up preferences (possibly uneccisarily) */
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();

		randomStartingPlayer.setState(defs.integerForKey("randomStartingPlayer"));
		updateCheck.setState(defs.integerForKey("updateCheck"));
		agentDelay.setFloatValue(defs.floatForKey("agentDelay"));
		// The stored value is the selected row index; these matrices use column 0.
		perAttackClick.selectCellAtLocation(defs.integerForKey("perAttackClick"), 0);
		armyAdvancement.selectCellAtLocation(defs.integerForKey("armyAdvancement"), 0);

		useCards.setState(defs.integerForKey("useCards"));
		cardSequence.selectItemAtIndex(defs.integerForKey("cardSequence"));
		cardTransfer.setState(defs.integerForKey("cardTransfer"));
		immediateCardCash.setState(defs.integerForKey("immediateCardCash"));
		whenShowCards.selectItemAtIndex(defs.integerForKey("whenShowCards"));

		// Grey out stuff if useCards == false
		if (useCards.state() == NSCell.OffState) {
			cardSequence.setEnabled(false);
			cardSequenceWords.setTextColor(NSColor.lightGrayColor());
			cardTransfer.setEnabled(false);
			immediateCardCash.setEnabled(false);
			cardTransferWords.setTextColor(NSColor.lightGrayColor());
			whenShowCards.setEnabled(false);
			whenShowCardsWords.setTextColor(NSColor.lightGrayColor());
		}
		
		useExplosions.setState(defs.integerForKey("useExplosions"));
		usePoofs.setState(defs.integerForKey("usePoofs"));
		oneLessArmy.setState(defs.integerForKey("oneLessArmy"));
		useSound.setState(defs.integerForKey("useSound"));

		// Grey out usePoofs if explosions not selected
		if (useExplosions.state() == NSCell.OffState)
			usePoofs.setEnabled(false);

		prefsWindow.makeKeyAndOrderFront(this);
	}	
	
	public void setDelay(Object sender) {
		// Applies the slider at once, truncated to an int (250.7 becomes 250), without waiting for
		// the window to close.
		LuxWorld.setDelay((int)agentDelay.floatValue());
	}

	/**
	 * Saves every setting each time the window closes, and returns true so the close goes ahead.
	 */
	public boolean windowShouldClose(NSWindow sender) {
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();

		/* Re-set all prefs */
		defs.setIntegerForKey(randomStartingPlayer.state(), "randomStartingPlayer");
		defs.setIntegerForKey(updateCheck.state(), "updateCheck");
		defs.setFloatForKey(agentDelay.floatValue(), "agentDelay");
		defs.setIntegerForKey(perAttackClick.selectedRow(), "perAttackClick");
		defs.setIntegerForKey(armyAdvancement.selectedRow(), "armyAdvancement");

		defs.setIntegerForKey(useCards.state(), "useCards");
		defs.setIntegerForKey(cardSequence.indexOfSelectedItem(), "cardSequence");
		defs.setIntegerForKey(cardTransfer.state(), "cardTransfer");
		defs.setIntegerForKey(immediateCardCash.state(), "immediateCardCash");
		defs.setIntegerForKey(whenShowCards.indexOfSelectedItem(), "whenShowCards");

		defs.setIntegerForKey(useExplosions.state(), "useExplosions");
		defs.setIntegerForKey(usePoofs.state(), "usePoofs");
		defs.setIntegerForKey(oneLessArmy.state(), "oneLessArmy");
		defs.setIntegerForKey(useSound.state(), "useSound");

		// The defaults are written out before reloadStatics reads them again.
		defs.synchronize();

		LuxOptions.reloadStatics();

		return true;
	}	
	
	public void useCardsClicked(Object sender) {
		// Toggles by whether cardSequence is enabled rather than by the checkbox state, so the two
		// must stay in step for the greying to match the box.
		if (cardSequence.isEnabled()) {
			cardSequence.setEnabled(false);
			cardSequenceWords.setTextColor(NSColor.lightGrayColor());
			cardTransfer.setEnabled(false);
			immediateCardCash.setEnabled(false);
			cardTransferWords.setTextColor(NSColor.lightGrayColor());
			whenShowCards.setEnabled(false);
			whenShowCardsWords.setTextColor(NSColor.lightGrayColor());
		} else {
			cardSequence.setEnabled(true);
			cardSequenceWords.setTextColor(NSColor.blackColor());
			cardTransfer.setEnabled(true);
			immediateCardCash.setEnabled(true);
			cardTransferWords.setTextColor(NSColor.blackColor());
			whenShowCards.setEnabled(true);
			whenShowCardsWords.setTextColor(NSColor.blackColor());
		}	
	}

	public void useExplosionsClicked(Object sender) {

		// Poofs can be chosen only while explosions are on.
		if (useExplosions.state() == NSCell.OffState)
			usePoofs.setEnabled(false);
		else usePoofs.setEnabled(true);

	}
	
}
