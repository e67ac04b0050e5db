/*
 * Shows a table of win/loss records kept in the user defaults, one row per player name or per
 * agent, and lets the user sort it, switch between the two views and clear either set. show()
 * creates the single instance, whose constructor loads the nib that fills the window, table and
 * button fields. showRankings and switchRankings rebuild the rows through setupData and then sort
 * them by percentage through reorder. Each row is a dictionary keyed by column identifier, which
 * the table callbacks read directly. lastId remembers the last sorted column, so a second click on
 * the same column reverses the rows instead of sorting them again.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.Enumeration;
import java.util.Vector;

public class RankingController {
	
	private NSWindow rankingsWindow;
	/**
	 * Must not be used before the constructor's nib load has filled it in.
	 */
	private NSTableView rankingsTableView;	// name,played,won,lost,%
	/**
	 * Kept equal to rows.size(); the sort loops and the table row count rely on it.
	 */
	private int numberRows;
	private Vector rows;
	private static RankingController singleton;
	/**
	 * A null value forces the next reorder to do a full sort rather than a reversal.
	 */
	String lastId;
	
	private NSButton switchButton, clearButton;
	private boolean byName = true; // otherwise by agent
	
	
	public static void show() {
		if (singleton==null) singleton = new RankingController();
		singleton.showRankings(singleton);
	}
	
	
	private RankingController() {
		// Loading with this as owner connects the nib's outlets to the window, table and button
		// fields, so every later call depends on it.
		NSApplication.loadNibNamed("Rankings",this);
		
		rankingsTableView.setTarget(this);
		// Table clicks call reorder with a single String argument, which it ignores.
		rankingsTableView.setAction(new NSSelector("reorder", new Class[] { String.class }));
	}
	
	
	public void reorder(String dummy) {
		// selectedColumn returns -1 when no column is selected.
		if (rankingsTableView.selectedColumn()==-1) return;  // no column selected
		
		NSTableColumn selColumn = (NSTableColumn) rankingsTableView.tableColumns().objectAtIndex(rankingsTableView.selectedColumn());
		String id = (String) selColumn.identifier();
		
		// if id is the same as lastId, then reverse the order instead of redoing the ordering
		if (id.equals(lastId)) {
			// Each pass swaps positions i and n-1-i: for [a,b,c,d], i=0 gives [d,a,b,c] and then
			// [d,b,c,a]; i=1 gives [d,c,b,a].
			for (int i=0; i<numberRows/2; i++) {
				rows.add(i,rows.remove(numberRows-(i+1)));
				rows.add(numberRows-(i+1),rows.remove(i+1));
			}
			
		} else {
			
			// while a switch has occured: bubble sort
			boolean madeChange = true;
			// Text columns sort ascending ignoring case; the others hold numbers stored as
			// Strings, so they are parsed and sorted highest first.
			while (madeChange) {
				madeChange = false;
				for (int i=0; i<numberRows-1; i++) {
					if (id.equals("Name") || id.equals("Agent")) {
						if (((String)(((NSDictionary)rows.get(i)).objectForKey(id))).compareToIgnoreCase((String)(((NSDictionary)rows.get(i+1)).objectForKey(id))) > 0) {
							// Removing i+1 and inserting it at i swaps the two neighbours.
							rows.add(i, rows.remove(i+1));
							madeChange = true;
						}
					} else {	// numeric columns, highest first
						if (Float.parseFloat((String)(((NSDictionary)rows.get(i)).objectForKey(id))) < Float.parseFloat((String)(((NSDictionary)rows.get(i+1)).objectForKey(id)))) {
							rows.add(i, rows.remove(i+1));
							madeChange = true;
						}
					}
				}
			}
			
		}
		lastId = id;
		
		rankingsTableView.reloadData();
	}
	
	
	public void showRankings(Object sender) {
		lastId = null;
		// Stored inverted because switchRankings flips it straight back, so the shown view matches
		// the saved preference.
		byName = !NSUserDefaults.standardUserDefaults().booleanForKey("rankByName");
		switchRankings(this);
		
		// Resizes the window to fit the new row count.
		rankingsWindow.setFrame(windowWillUseStandardFrame(rankingsWindow, null), false);
		rankingsWindow.makeKeyAndOrderFront(this);
	}
	
	
	private void setupData() {
		
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		NSDictionary all = defs.dictionaryRepresentation();
		Enumeration enumerator = all.keyEnumerator();

		
		rows = new Vector();
		numberRows = 0;
    
		if (byName) {
			Object[] keys = { "Name", "Played", "Won", "Lost", "Percentage" };
			while (enumerator .hasMoreElements()) { 
				String key= (String) enumerator.nextElement(); 
				// The prefix is 16 characters long, so substring(16) is the name, and its wins sit
				// under the matching "nameGamesWon_" key.
				if (key.startsWith("nameGamesPlayed_")) {
					String name = key.substring(16);
					int played = defs.integerForKey(key);
					int won = defs.integerForKey("nameGamesWon_"+name);
					int lost = played-won;
					float percent = ((float) (100*won)/played);
					// Rounds to two decimals: won 2 of 3 gives 66.666…, then 6667 after rounding,
					// then 66.67. With played 0 and won 0 the division yields NaN, which
					// Math.round turns into 0.0.
					percent = ((float) (Math.round(percent*100)))/100;
					numberRows++;
					Object[] obs = { name, ""+played, ""+won, ""+lost, ""+percent };
					rows.add(new NSDictionary(obs,keys));
				}
			}
		} else {
			Object[] keys = { "Agent", "Played", "Won", "Lost", "Percentage" };
			while (enumerator .hasMoreElements()) { 
				String key= (String) enumerator.nextElement(); 
				if (key.startsWith("agentGamesPlayed_")) {
					// The prefix is 17 characters long, so substring(17) is the agent name.
					String name = key.substring(17);
					int played = defs.integerForKey(key);
					int won = defs.integerForKey("agentGamesWon_"+name);
					int lost = played-won;
					float percent = ((float) (100*won))/played;
					percent = ((float) (Math.round(percent*100)))/100;
					Object[] obs = { name, ""+played, ""+won, ""+lost, ""+percent };
					rows.add(new NSDictionary(obs,keys));
					numberRows++;
				}
			}
		}
	}
	
	
	public void switchRankings(Object sender) {
		byName = !byName;
		lastId = null;
		
		// Saves the new mode so that the next showRankings restores it.
		NSUserDefaults.standardUserDefaults().setBooleanForKey(byName,"rankByName");
		if (byName) {
			((NSTableColumn) rankingsTableView.tableColumns().objectAtIndex(0)).setIdentifier("Name");
      ((NSTableColumn) rankingsTableView.tableColumns().objectAtIndex(0)).headerCell().setStringValue("Name");
			switchButton.setTitle("View By Agent");
			clearButton.setTitle("Clear Name Rankings");
		} else {
			((NSTableColumn) rankingsTableView.tableColumns().objectAtIndex(0)).setIdentifier("Agent");
      ((NSTableColumn) rankingsTableView.tableColumns().objectAtIndex(0)).headerCell().setStringValue("Agent");
			switchButton.setTitle("View By Name");
			clearButton.setTitle("Clear Agent Rankings");
		}
		
		setupData();
		
		// Selects the Percentage column; because lastId was just cleared, reorder sorts it highest
		// first.
		rankingsTableView.selectColumn(4,false);
		reorder("dummy");
		rankingsTableView.reloadData();
	}
	
	
	public void clearRankings(Object sender) {
    String message;
    if (byName) message = "Are you sure you want to clear all name-based rankings?";
    else message = "Are you sure you want to clear all agent-based rankings?";
		// When dismissed, the sheet calls sheetDidEnd on this object.
		NSAlertPanel.beginInformationalAlertSheet("Clear Rankings", "Yes", "Cancel", null, rankingsWindow, this, new NSSelector("sheetDidEnd", new Class[] { NSWindow.class, int.class, Object.class }), null, null, message);
  }
  
  
  public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
    // DefaultReturn is the first button, "Yes"; Cancel leaves the defaults untouched.
    if (returnCode == NSAlertPanel.DefaultReturn) {
    
    NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		NSDictionary all = defs.dictionaryRepresentation();
		Enumeration enumerator = all.keyEnumerator();
		
		while (enumerator.hasMoreElements()) { 
			String key= (String) enumerator.nextElement(); 
			// Only the current mode's played and won keys are removed, so the other view's records
			// survive.
			if (byName && key.startsWith("nameGamesPlayed_")) {
				defs.removeObjectForKey(key);
				defs.removeObjectForKey("nameGamesWon_"+key.substring(16));
			} else if (!byName && key.startsWith("agentGamesPlayed_")) {
				defs.removeObjectForKey(key);
				defs.removeObjectForKey("agentGamesWon_"+key.substring(17));
			}
		}
		
		setupData();
		rankingsTableView.reloadData();
		}
  }
	
	
	public int numberOfRowsInTableView(NSTableView aTableView) {
		return numberRows;
	}
	
	public Object tableViewObjectValueForLocation(NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) {
		// Column identifiers double as row dictionary keys.
		return ((NSDictionary) rows.get(rowIndex)).objectForKey(aTableColumn.identifier());
	}
	
	/**
	 * Empty together with the method below, so cells cannot be edited.
	 */
	public void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex) {}
	
	public boolean controlTextShouldBeginEditing(NSControl control, NSText fieldEditor) {return false;}



	public NSRect windowWillUseStandardFrame(NSWindow sender, NSRect defaultFrame) {
		
		NSRect frame = rankingsWindow.frame();
		// Keeps the origin and width and sizes the height to the rows, e.g. 10 rows of 17 points
		// gives 155+170 = 325.
		NSRect newframe = new NSRect(frame.x(),frame.y(),frame.width(),155+rankingsTableView.rowHeight()*numberRows);
		System.out.println("newframe="+newframe);
		return newframe;
	}
	
}
