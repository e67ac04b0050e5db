/*
 * Shows one shared window for joining a networked game. The first show loads the "join" nib,
 * restores the saved nickname and makes a double-click in the table call joinSelectedGame. Each
 * show brings the window forward and, unless a fetch is already running, starts run on a
 * background thread. That thread downloads the host list, turns each host element into a
 * dictionary and swaps the finished list into rows. The table data-source methods read rows, and
 * joinSelectedGame connects with a NetBoss to either a typed address or the selected row's IP.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.Vector;

public class JoinGame implements Runnable {

    private NSTextField connectWords;
    private NSProgressIndicator connectBar;
    
    private NSTextField nickField, ipField;
    private NSTableView joinListTable;
    private NSWindow joinWindow;
    /**
     * Created on the first show and reused afterwards, so the nib is loaded once and the window
     * and its fields keep their contents between shows.
     */
    private static JoinGame singleton;
    
    /**
     * One NSDictionary per host, keyed Name, IP, Players, Board, Version, Date; the table columns'
     * identifiers must match these keys, because cells are looked up by identifier.
     */
    private Vector rows = new Vector();
    /**
     * Set in go and cleared at the end of run, so calling show again while a fetch is under way
     * does not start a second thread.
     */
    private static volatile boolean joinListThreadRunning = false;
    
    public static void show() {
        if (singleton == null) 
            singleton = new JoinGame();
        singleton.go();
    }
    
    private JoinGame() {
        // Loading with this as owner fills the outlet fields, so this must come before any field
        // is touched below.
        NSApplication.loadNibNamed("join", this);
        
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        if (defs.objectForKey("joinNick") != null)
            nickField.setStringValue((String)defs.objectForKey("joinNick"));
        // When no nickname was saved, the field is still empty here, so the login name is used, or
        // "noUserNameSet" if that property is missing.
        if ("".equals(nickField.stringValue()))
            nickField.setStringValue(System.getProperty("user.name", "noUserNameSet"));
        joinListTable.setDoubleAction(new NSSelector("joinSelectedGame", new Class[] {Object.class}));
    }
    
    private void go() {
        joinWindow.makeKeyAndOrderFront(singleton);
        
        // Update the list in a background thread and let
        // the user either join the selected game, or manually
        // enter an IP address in the box.
        
        if (! joinListThreadRunning) {
            joinListThreadRunning = true;
            // Threaded animation keeps the bar moving while the fetch runs; the bar is added to
            // the window here and removed again at the end of run.
            connectBar.setUsesThreadedAnimation(true);
            connectBar.startAnimation(this);
            joinWindow.contentView().addSubview(connectBar);
            connectBar.setNeedsDisplay(true);
            connectWords.setStringValue("connecting to the LuxTracker...");
            connectWords.setNeedsDisplay(true);
            
            new Thread(this).start();
        }
    }
    
    public void run() {
        // The pool holds Cocoa objects created on this non-main thread and is popped once the list
        // work is done.
        int myPool = NSAutoreleasePool.push();
        
        // Build up a dictionary for each of the games and place them in the vector
        
        try {
            String contents = LuxTracker.getHostList();
            
            // parse into a new list; the table keeps reading the old one until it is complete
            Vector newRows = new Vector();
            // The order of these keys must match the order of the values in obs below.
            Object[] keys = new Object[] {"Name", "IP", "Players", "Board", "Version", "Date"};
            String host = XML.extract("host", contents);
            // h counts the hosts parsed so far and is also the index passed to XML.extract for the
            // next one; after the first host the label reads "1 hosts found", and the loop ends
            // when extract returns null.
            for (int h=1; host != null; h++) {
                Object[] obs = new Object[] {XML.extract("name", host), XML.extract("ip", host),
                                             XML.extract("numberOfPlayers", host), XML.extract("boardSize", host),
                                             XML.extract("version", host), XML.extract("timestamp", host)};
                                
                newRows.add( new NSDictionary(obs, keys) );
                connectWords.setStringValue(h + " hosts found");
                
                host = XML.extract("host", contents, h);
            }
            
            // display
            rows = newRows;
            joinListTable.reloadData();

        	// Selecting the first row gives joinSelectedGame a target; with no selection and no
        	// typed address it only beeps.
        	if (joinListTable.selectedRow() == -1 && rows.size() > 0)
                joinListTable.selectRow(0, false);
        }
        catch (Throwable t) {
            // Any failure, including parse errors, leaves rows as it was and shows this message
            // instead.
            connectWords.setStringValue("error connecting to the LuxTracker");
            System.out.println("Lux -> Couldn't retrieve the game list from the LuxTracker");
            t.printStackTrace();
        }
        
        NSAutoreleasePool.pop(myPool);
        
        // This cleanup runs after success and failure alike; the flag is cleared last so a later
        // show can start a new fetch.
        connectWords.setNeedsDisplay(true);
        connectBar.stopAnimation(this);
        connectBar.removeFromSuperview();
        joinListThreadRunning = false;
    }

    /**
     * Does nothing while shareware is locked; needs a non-empty trimmed nickname, and stores it in
     * the defaults only after the NetBoss is created.
     */
    public void joinSelectedGame(Object sender) {
        if (LuxController.shared().isSharewareLocked())
            return;
        
        String nick = nickField.stringValue().trim();
        if ("".equals(nick)) {
            NSApplication.beep();
            NSAlertPanel.beginInformationalAlertSheet("The Name Game", null,
                                null, null, joinWindow, null, null, null,
                                null, "You must choose a name.");
            nickField.selectText(this);
            return;
        }
        
		
        // A typed address takes precedence over the table selection.
        String address = ipField.stringValue();
        if ("".equals(address)) {
        	if (joinListTable.selectedRow() == -1) {
                NSApplication.beep();
                return;
            }
        	
            address = (String)((NSDictionary)rows.get(joinListTable.selectedRow())).objectForKey("IP");
        }
        
        new NetBoss(address, nick);
        joinWindow.close();
        NSUserDefaults.standardUserDefaults().setObjectForKey(nick, "joinNick");
    }

    //
    // table delegate info
    //

    public int numberOfRowsInTableView(NSTableView aTableView) {
        return rows.size();
    }

    public Object tableViewObjectValueForLocation(NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) {
        // A column whose identifier is not one of the keys gets null from objectForKey and shows
        // an empty cell.
        return ((NSDictionary)rows.get(rowIndex)).objectForKey(aTableColumn.identifier());
    }
    
    /**
     * Left empty, so cell edits are never stored.
     */
    public void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex) {
    }
    
    //
    // controller/window delegate stuff
    //
    
    public boolean controlTextShouldBeginEditing(NSControl control, NSText fieldEditor) {
        // Returning false refuses text editing in any control that has this object as its
        // delegate.
        return false;
    }
    
    public void windowWillClose(NSNotification aNotification) {
    }
    
    public void tableViewDidClickTableColumn(NSTableView tableView, NSTableColumn tableColumn) {
        System.out.println(tableColumn);
    }

}
