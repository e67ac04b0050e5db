/*
 * Runs one side of a networked game session behind a chat window. In server mode a background
 * thread listens on a fixed TCP port and wraps each accepted socket in a NetConnection; in client
 * mode the thread opens one socket to the given host. Connections join the shared connections list
 * through registerConnection and leave it through connectionLost, and that list drives every
 * broadcast of chat, game start, seeds and player lists. startGame fills random AI seats with
 * connected players and hands each connection its own options plus the GameController, while kill
 * tears down sockets and the listener thread.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public class NetBoss implements Runnable {
    GameController control;
    private Vector connections;
    private Vector playingConnections;
    private int port = 6619;
    private String hostAddress;
    private String userName;
    private boolean server = false;
    /**
     * Ends the accept loop in run; kill sets it before closing the socket.
     */
    private boolean killed = false;
    /**
     * Loaded once for the class: the chat sound plays on received chat when sound is enabled, the
     * join sound when the server accepts a player.
     */
    private static NSSound chatSound = NSSound.soundNamed("Bottle");
    private static NSSound joinSound = NSSound.soundNamed("Purr");

    private boolean internetPublic;

    /**
     * Held so kill can interrupt the listener; null when no server loop is running.
     */
    private Thread serverThread = null;
    private Socket incoming;
    private LuxTracker luxTracker;
    private ServerSocket sock;

    public NSTextField chatField;
    public NSTextView  textField;
    public NSWindow chatWindow;
    public NSView chatView;

    // XXX Hack? To avoid simultaneous shutdown and showing 2 NetBossDrawers.
    private boolean closingForDrawer = false;

    // For when endGame() kills the control.
    private boolean ignoreNextKill = false;

    // Client side: joins the server at the given address.
    public NetBoss(String address, String joinName) {
	userName = joinName;
	connections = new Vector();
	hostAddress = address;
	// The outlet fields used on the next lines and by print are only usable once this nib load has
	// connected them.
	NSApplication.loadNibNamed("chat", this);
	chatWindow.setContentView(chatView);
	chatWindow.setTitle("Chatterbox: "+userName);
	chatWindow.makeKeyAndOrderFront(this);

	// Started after the window is ready because run, seeing server false, calls connectToServer,
	// which prints into the chat view.
	new Thread(this).start();
    }

    public NetBoss(boolean internetPublic) {
	this.internetPublic = internetPublic;
	connections = new Vector();
	userName = LuxController.shared().userName();
	killed = false;

	NSApplication.loadNibNamed("chat", this);

	// Must be set before the thread starts, since run chooses between listening and connecting by
	// this flag.
	server = true;
	(new Thread(this)).start();
    }

    public void setControl(GameController con) {
	control = con;
    }

    // getter
    public String name() {
	return userName;
    }

    public void run() {
	if (!server) {
	    connectToServer();
	    return;
	}

	serverThread = Thread.currentThread();

	try {
	    print("[Starting LuxServer at "+InetAddress.getLocalHost().getHostAddress()+" port "+port+
		  "...]");
	    // A second server on the same port fails here with BindException, which the handler below
	    // reports.
	    sock = new ServerSocket(port);

	    print("[The LuxServer is listening for network players in the background]");
	    print("[Type '/help' for a list of commands]");

	    if (internetPublic)
	            luxTracker = new LuxTracker(this, userName, 1);

	    // A failed accept is only logged and the loop retries; kill closes the socket so accept
	    // throws, and killed then stops the loop.
	    while (!killed) {
		incoming = null;
		try {
		    incoming = sock.accept();
		} catch (SocketException e) {
		    System.out.println("netBoss: "+e);
		}
		catch(Throwable t) {
		    System.out.println("netBoss: "+t);
		}
		if (incoming != null) {
		    new NetConnection(incoming, this, true);
		}
	    }
	} catch (BindException e) {
	    print("[Only one LuxServer may be active at a time]");
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	print("[The LuxServer has shutdown]");

	serverThread = null;
	if (luxTracker != null) {
	    LuxTracker.stop();
	    luxTracker = null;
	}
    }

    // connections call this to register themselves with the boss
    public synchronized void registerConnection(NetConnection n) {

    // Only the server checks names, against its own name and each connected one; e.g. a client
    // named like the host is told so and killed without being added.
    boolean nameConflict = false;
    if (server) {
        if (userName.equals(n.name())) nameConflict = true;
	for (int i = 0; !nameConflict && (i < connections.size()); i++) {
	  if (((NetConnection) connections.get(i)).name().equals(n.name())) {
	      nameConflict = true;
	  }
	}

        if (nameConflict) {
            n.encodeln("<< Somebody is already using the name '"+n.name()+"' >>");
	    n.kill();
	    return;
        }
    }

	connections.add(n);
	if (server) {
		// Add this connection to the chat window
	    if (luxTracker != null)
	        luxTracker.setNumberOfPlayers( connections.size() + 1);
	    joinSound.play();

	    print("<< "+n.name()+" has joined from "+n.ip()+" >>");
	    sendToAll("<< "+n.name()+" has joined >>");
		// A game is running: the new client watches it as a guest
		if (control != null) {
	    print("<< There is a game in progress, "+n.name()+" has guest status until the next game starts >>");
	    sendToAll("<< There is a game in progress, "+n.name()+" has guest status until the next game starts >>");
		    // The order is needed: the client first gets the options, and sendBoardState reads the
		    // controller that getControl attaches, so it can catch up with the running game.
		    n.startGame(control.ops.copyWithGuiControlFor(""));
		    // The client first gets the options, and sendBoardState reads the controller that
		    // getControl attaches, so it can catch up with the running game.
		    n.getControl(control);
		    n.sendBoardState();
		}
	}
    }

    /**
     * Runs on the background thread; on success the new connection registers itself, and each
     * failure only prints a message.
     */
    public void connectToServer() {
	try {
	    print("[Connecting to Lux server at "+hostAddress+" port "+port+"...]");
	    InetAddress host = InetAddress.getByName(hostAddress);
	    Socket outgoing = new Socket(host, port);
	    new NetConnection(outgoing, this, false);
	} catch (ConnectException e) {
	    print("[Connection refused]");
	} catch (UnknownHostException e) {
	    print("[Unknown host: "+hostAddress+"]");
	} catch (Throwable e) {
	    print("[Error: "+e+"]");
	    e.printStackTrace();
	}
    }

    // called by a connection to rebroadcast something it got from the network
    void echoToOthers(NetConnection sender, String command) {
	for (int i = 0; i < connections.size(); i++) {
	    NetConnection n = (NetConnection) connections.get(i);
	    // Skips the sender by identity, so it never gets its own command back.
	    if (n != sender) {
		n.encodeln(command);
	    }
	}
    }

    public void sendChat(Object sender) {
	String command = chatField.stringValue();
	// The field is cleared and reselected before parsing, so even an unknown command leaves an
	// empty field ready for typing.
	chatField.setStringValue("");
	chatField.selectText(this);

	if (command.equals("")) {
	    return;
	} else if (command.startsWith("/") || command.startsWith("\\")) {
	    // Commands are matched by prefix after dropping the slash, so "/helpme" shows help and
	    // "/ending" ends the game.
	    command = command.substring(1);

	    if (command.startsWith("help")) {
		print("Here are commands available to everyone:");
		print(" /help     -    show this list");
		print(" /users   -    show a list of connected people");

		print("Here are commands available to the host only:");
		print(" /start      -    start a new game");
		print(" /end      -    stop the game (go to chat only)");
	    } else if (command.startsWith("start")) {
		if (!server) {
		    print("[Only the server can start the game]");
		    return;
		}
		startGame();
	    } else if (command.startsWith("end")) {
		if (!server) {
		    print("[Only the server can end the game]");
		    return;
		}
		if (control == null) {
		    print("[There is no game going on to end]");
		    return;
		}
		// Each client is told to end first, then the local game is torn down.
		for (int i = 0; i < connections.size(); i++) {
		    NetConnection n = (NetConnection) connections.get(i);
		    n.endGame();
		}
		endGame();
	    } else if (command.startsWith("users")) {
		if (server) {
		    print("<< Player List >>");
		    print("<< "+userName+" >>");
			for (int i = 0; i < connections.size(); i++) {
			    NetConnection n = (NetConnection) connections.get(i);
			    print("<< "+n.name()+" - "+n.ip()+" >>");
			}
		    return;
		} else {
		    // A client has no local list of everyone, so it asks over its connection instead.
		    sendToAll("PLAYERLIST:");
		}
	    } else {
		print("[Unknown command: "+command+"]");
	    }
	} else {
	    print(userName+": "+command);
	    sendToAll("CHAT: "+userName+": "+command);
	}
    }

    void endGame() {
	// killing the control leads back to kill(); make sure that
	// call does not shut down the network as well
	ignoreNextKill = true;
	control.kill(this);
	control = null;

	// Restores the chat view, which prepForDrawer may have replaced with an empty view.
	chatWindow.setContentView(chatView);
	chatWindow.setTitle("Chatterbox: "+userName);
	chatWindow.makeKeyAndOrderFront(this);
	print("[The game was ended by the server]");
    }

    /**
     * Sends the host name first, then each connection's name, without the IP addresses that the
     * host's own /users shows.
     */
    public void sendPlayerList(NetConnection n) {
	n.encodeln("<< Player List >>");
	n.encodeln("<< "+userName+" >>");
    for (int i = 0; i < connections.size(); i++) {
	    NetConnection conn = (NetConnection) connections.get(i);
	    n.encodeln("<< "+conn.name()+" >>");
	}
    }

    // chat was recieved by someone else, put it in our window
    public void recieveChat(String text, NetConnection from) {
	print(text);
		if ( LuxOptions.useSound )
			chatSound.play();
	for (int i = 0; i < connections.size(); i++) {
	    // Relays to every connection except the source, so chat reaches all other clients without
	    // echoing.
	    if (connections.get(i) != from) ((NetConnection) connections.get(i)).encodeln("CHAT: "+text);
	}
    }

    public void sendToAll(String command) {
	for (int i = 0; i < connections.size(); i++) ((NetConnection) connections.get(i)).encodeln(command);
    }

    /**
     * Synchronized because network threads and the UI both print; the view is editable only for
     * the insert.
     */
    public synchronized void print(String text) {
	textField.setEditable(true);
	textField.insertText(text+"\n");
	textField.setEditable(false);
    }

    private LuxOptions getNetOps() {
	LuxController lux = LuxController.shared();
	LuxOptions ops = lux.currentOptions();

	// Replaces random AI seats one per connection in join order; e.g. two connections and three
	// random AI seats turn two seats Human, and the loop also stops when getRandomAIIndex returns
	// -1.
	int replace = ops.getRandomAIIndex();
	int i = 1;
	while ((replace != -1) && (i <= connections.size())) {
	    ops.playerTypes[replace] = "Human";
	    ops.playerNames[replace] = ((NetConnection) connections.get(i-1)).name();
	    i++;
	    replace = ops.getRandomAIIndex();
	}
	ops.ensureProperOrder();
	return ops;
    }

    synchronized void startGame() {
	LuxOptions ops  = getNetOps();
	// A running controller is reused with the new options instead of being rebuilt.
	if (control == null)
	    control = new GameController(ops, true, this);
	else
	    control.takeNewOps(ops);
	// Rebuilt on each start, so guests of the previous game become players.
	playingConnections = new Vector();
	for (int c = 0; c < connections.size(); c++) {
	    NetConnection net = (NetConnection) connections.get(c);
	    // Each client gets a copy marked with its own name for GUI control.
	    net.startGame(ops.copyWithGuiControlFor(net.name()));
	    net.getControl(control);
	    playingConnections.add(net);
	}
    }

    /**
     * Only index weControl is true; an index outside 0..size-1 yields all false.
     */
    private boolean[] newGuiControl(int weControl, int size) {
	boolean[] result = new boolean[size];
	for (int i = 0; i < size; i++) {
	    if (i == weControl) result[i] = true; else result[i] = false;
	}
	return result;
    }

    public void passVote(boolean voteFor){
	// Only the first connection gets the vote; with none it logs and returns.
	NetConnection net = connections.size() > 0 ? (NetConnection) connections.get(0) : null;
	if (net == null) {
	    System.out.println("oops, net is null in NetBoss.passVote");
	    return;
	}
	net.encodeln("PASSVOTE: "+voteFor);
    }

    public void newSeed(int seed) {
	for (int c = 0; c < connections.size(); c++) {
	    NetConnection net = (NetConnection) connections.get(c);
	    net.encodeln("NEWSEED: "+seed);
	}
    }

    // called by a connection when it hears from the other end that they are gone
    public void connectionLost(NetConnection n) {
	// remove returns false when the connection was already dropped, so repeated reports are
	// ignored.
	if (!connections.remove(n)) {
	    return;
	}

	if (server) {
	    if (luxTracker != null) {
	      luxTracker.setNumberOfPlayers(connections.size() + 1);
	    }
	    print("<< "+n.name()+" has exited >>");
	    sendToAll("<< "+n.name()+" has exited >>");

	    if ((playingConnections != null) && (playingConnections.remove(n))) {
		// it was a human connection
		if (control != null) {
		    boolean freeGuests = false;
		    // is there a guest who could take over the player?
		    for (int i = 0; i < connections.size(); i++) {
			// Any connection not in playingConnections is a guest who could take over the lost
			// seat.
			if (!playingConnections.contains(connections.get(i))) {
			    freeGuests = true;
			}
		    }

		    control.lostClient(n.name(), freeGuests);
		}

		System.out.println("Lux -> a player disconnected");
	    } else {
		System.out.println("Lux -> a guest disconnected");
	    }
	}

	// A client whose only link is gone tells the controller the server is lost.
	if (!server && (connections.size() == 0)) {
	    print("[Connection terminated by remote host]");
	    if (control != null) control.lostServer();
	}
    }

    public synchronized void giveGuestPlayer(int playerIndex) {
	// The first guest in join order gets the seat and becomes a player; with no guest nothing is
	// sent.
	for (int i = 0; i < connections.size(); i++) {
	    NetConnection net = (NetConnection) connections.get(i);
	    if (!playingConnections.contains(net)) {
		net.encodeln("takeOverPlayer: "+playerIndex);
		playingConnections.add(net);
		return;
	    }
	}
    }

    // confirm closing well if there is anything attached
    public boolean windowShouldClose(NSWindow sender) {
	// With no connections the window closes at once; otherwise a sheet asks and the close is
	// refused for now.
	if (connections.size() == 0) {
	    return true;
	}

	// Names dismissSheet(NSWindow, int, Object) by its three arguments.
	NSSelector action = new NSSelector("dismissSheet", new Class[]{NSWindow.class, Integer.class, Object.class});
	NSAlertPanel.beginInformationalAlertSheet("Close The Network?", null, "Cancel", null, chatWindow, this, action, null, null, "Are you sure you want to abort the active network connections?");

	return false;
    }

    public void dismissSheet(NSWindow sheet, int returnCode, Object contextInfo) {
	// Only the default button closes the window, which then reaches windowWillClose and kill.
	if (returnCode == NSAlertPanel.DefaultReturn) {
	    chatWindow.close();
	}
    }

    // when closing NetBoss shut down all connections
    public void windowWillClose(NSNotification aNotification) {
	// Set by prepForDrawer so swapping in the drawer does not shut the network down.
	if (closingForDrawer) return;
	kill();
    }

    // if the net boss drawer is being shown
    public void prepForDrawer() {
	closingForDrawer = true;
	chatWindow.close();
	chatWindow.setContentView(new NSView());
	closingForDrawer = false;
    }

    public void kill() {
	// The flag is consumed once, so only the call that endGame's control.kill triggers is skipped.
	if (ignoreNextKill) {
	    ignoreNextKill = false;
	    return;
	}
	control = null;

	print("[Shutting down network]");
	for (int i = 0; i < connections.size(); i++) ((NetConnection) connections.get(i)).kill();
	if (server) {
	    // Set before closing the socket so the accept loop, woken by the resulting exception,
	    // exits instead of retrying.
	    killed = true;
	    try {
		sock.close();
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	    if (serverThread != null) {
		serverThread.interrupt();
	    }
	    serverThread = null;
	}
    }

    void doneInitialArmies() {
	// Broadcast to every connection with no payload after the colon.
	sendToAll("doneInitialArmies:");
    }
}
