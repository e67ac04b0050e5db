/*
 * Shows a table of per-player figures (name, type, countries, armies and income, plus a colour
 * swatch column) in a window loaded from a nib. This object is both the table's data source and
 * the window's delegate. show binds a GameController, sizes the window to the player count and
 * registers as an observer. Owner and army changes then reload the table, and other events are
 * ignored. Closing the window or calling kill releases the controller.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextFieldCell;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

public class PlayerInfoController implements LuxObserver {

	GameController control;
	NSWindow playerInfoWindow;
	NSTableView playerTableView;
	private int numberRows;

	public PlayerInfoController() {
		// The nib named "PlayerInfo" fills the window and table fields, with this object as its
		// owner.
		NSApplication.loadNibNamed("PlayerInfo", this);
	}

	public void show(GameController control) {
		this.control = control;
		numberRows = control.ops.playerNames.length;
		// One extra row for the header: six players give a height of 7*19-2 = 131 points.
		playerInfoWindow.setContentSize(new NSSize(460, (numberRows+1)*19-2));
		playerTableView.reloadData();
		playerInfoWindow.makeKeyAndOrderFront(this);

	    control.viewManager.addObserver(this);
	}

	boolean isActive() {
		return control != null;
	}

    public int numberOfRowsInTableView(NSTableView aTableView) {
        return numberRows;
    }

    /**
     * Picks the value by column identifier. The Color column has empty text because its background
     * is painted in tableViewWillDisplayCell. Any exception, such as a row beyond the arrays,
     * shows an empty cell.
     */
    public Object tableViewObjectValueForLocation(NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) {
    	try {
    		
    		if (aTableColumn.identifier().equals("Color"))
    	        return "";
    		if (aTableColumn.identifier().equals("Player"))
    	        return control.ops.playerNames[rowIndex];
    		if (aTableColumn.identifier().equals("Type"))
    	    	return control.ops.playerTypes[rowIndex];
    		if (aTableColumn.identifier().equals("Countries"))
    	    	return ""+control.stats.getOwned(rowIndex);
    		if (aTableColumn.identifier().equals("Armies"))
    	    	return ""+control.stats.getArmies(rowIndex);
    		if (aTableColumn.identifier().equals("Income"))
    	    	return ""+control.stats.getIncome(rowIndex);
    		
			
    	} catch (Throwable t) {
			System.out.println("Lux -> playerInfo caught an exception: "+t);
			return "";
    	}	
    	System.out.println("Unknown column identifier: "+aTableColumn.identifier());
        return "";
        
    }

    /**
     * Left empty, so edits typed into the table are discarded.
     */
    public void tableViewSetObjectValueForLocation(NSTableView aTableView,
        Object anObject, NSTableColumn aTableColumn, int rowIndex) {
    }

	public void setCountryOwner(int countryCode, int ownerCode) {
		playerTableView.reloadData();
	}
	public void setCountryArmies(int countryCode, int armies) {
		playerTableView.reloadData();
	}
	public void nextPlayer() { }
	public void resetPlayer() { }
	public void selectCountry(int code) { }
	public void explode(int code) { }
	public void gameOver(String endText) { }
		
	/**
	 * Zooming keeps the window's origin and width and sets its height to
	 * rowHeight*(numberRows+3.5); with 17-point rows and six players that is 161.5.
	 */
	public NSRect windowWillUseStandardFrame(NSWindow sender, NSRect defaultFrame) {
		NSRect frame = playerInfoWindow.frame();
		System.out.println("oldframe="+frame);
		NSRect newframe = new NSRect(frame.x(), frame.y(), frame.width(), playerTableView.rowHeight()*(numberRows+3.5f));
		System.out.println("newframe="+newframe);
		return newframe;
	}

	/**
	 * Stops observing, so a closed window receives no more reload calls.
	 */
	public void windowWillClose(NSNotification aNotification) {
		if (control.viewManager != null)
			control.viewManager.removeObserver(this);
		control = null;
	}	

    public void tableViewWillDisplayCell(NSTableView aTableView, Object aCell, NSTableColumn aTableColumn, int rowIndex) {
    	// Paints each Color cell with the colour the board view uses for that player's row index.
    	if (control != null && aTableColumn.identifier().equals("Color")) {
			((NSTextFieldCell)aCell).setBackgroundColor(control.luxView.getColor(rowIndex));
			((NSTextFieldCell)aCell).setDrawsBackground(true);
    	}
    }
    
    void kill() {
    	playerInfoWindow.close();
    	control = null;
    	playerInfoWindow = null;
    	playerTableView = null;
    }
    
}
