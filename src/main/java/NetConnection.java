/*
 * Runs one network link of the game over a connected socket, on its own thread. The constructor
 * starts the thread, and run performs a handshake of "LUXCONNECT-<version>:<name>" lines: the
 * server side waits and answers, and the client side speaks first. It then registers with the
 * NetBoss and reads newline-terminated text commands, dispatching each through decode until killed
 * or the stream ends. Outgoing traffic goes through encodeln, from the observer callbacks that
 * mirror local board changes and from startGame and gameOver, which follow a text header with a
 * serialized object on the same stream. Received objects pass through openObjectInput's class-name
 * filter.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class NetConnection extends Thread implements LuxObserver {

	/**
	 * Sent in the handshake; the server refuses clients whose version is lower and only warns when
	 * it is higher.
	 */
	private static final float networkVersion = 0.4f;

	private Socket sock;
	private OutputStream out;
	private InputStream in;
	private NetBoss netBoss;
	/**
	 * The thread running run; the observer callbacks compare against it so that changes applied
	 * from received commands are not sent back.
	 */
	private Thread listenThread;
	private boolean killed = false;
	private String remoteName;
	/**
	 * Stays null until an OPS: command builds a controller or getControl supplies one, and is
	 * cleared again on ENDGAME:, so game commands arriving outside a game reach a null controller.
	 */
	private GameController control;
	private boolean server;

	public NetConnection(Socket s, NetBoss netBoss, boolean server) {
		sock = s;
		this.netBoss = netBoss;
		this.server = server;
		start();
	}

	public String name() {
		return remoteName;
	}
	public String ip() {
		return sock.getInetAddress().getHostAddress();
	}

	public void run() {
		listenThread = Thread.currentThread();
		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
			String input;
				
			if (server) {	
				/* Server: Expect a connection string from the client.
				 * Verify it and exchange usernames */
				input = readLine();
				if (input == null || !input.startsWith("LUXCONNECT-")) {
					sock.close();
					return;
				}
				
				// "LUXCONNECT-" is 11 characters, so the version is the text from index 11 to the
				// colon; "LUXCONNECT-0.4:Bob" gives 0.4 and a remote name of "Bob".
				float remoteVersion = Float.parseFloat(input.substring(11, input.indexOf(":")));
	
				if (remoteVersion < networkVersion) {
					/* Answer with the client's own version so it can show the notice below */
					encodeln("LUXCONNECT-"+remoteVersion+":"+netBoss.name());
					// The client reads the reply above as a normal handshake, and these lines
					// start with "<", so its decode prints them before the socket closes.
					encodeln("<< You are using a version of Lux with an outdated network protocol. >>");
					encodeln("<< Please go to http://updates.example to download a new version. >>");
					sock.close();
					return;
				}
					

				// The server replies with its own version only after the check passed, and it
				// registers the connection only after replying.
				encodeln("LUXCONNECT-"+networkVersion+":"+netBoss.name());
				remoteName = input.substring(input.indexOf(":")+1);
				netBoss.registerConnection(this);

				if (networkVersion < remoteVersion)
					System.out.println("Lux -> Warning: Client '"+remoteName+"' is using a more recent networkVersion. They have "+remoteVersion+" and we have "+networkVersion);					
				
			} else {	
				/* CLIENT - Send a hello string and expect a response */
				encodeln("LUXCONNECT-"+networkVersion+":"+netBoss.name());
				input = readLine();
				if (input == null || !input.startsWith("LUXCONNECT-")) {
					netBoss.print("[Bad negotiation: Aborting connection]");
					sock.close();
					return;
				}
	
				remoteName = input.substring(input.indexOf(":")+1);
				netBoss.registerConnection(this);
				
				float remoteVersion = Float.parseFloat(input.substring(11, input.indexOf(":")));
				// The client warns on any mismatch but keeps the link; refusing is left to the
				// server.
				if (remoteVersion != networkVersion) {
					System.out.println("Lux -> Warning: '"+remoteName+
						"' is using a different networkVersion. They have "+remoteVersion+
						" and we have "+networkVersion);
				}
		
			}	
			
			
			// readLine returns null at end of stream or on a read error, which ends the link.
			// Exceptions from decode are caught per line, so one malformed command does not drop
			// the connection.
			while (!killed) {
				input = readLine();
				if (input == null) {
					kill();
				} else {
					try {
						decode(input);
					} catch (Throwable t) {
						System.out.println("decode failed with input of ("+input+"): "+t);
						t.printStackTrace();
					}	
				}	
			}	
			in.close();
			out.close();
			sock.close();
	
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			System.out.println("netConnection.run caught an exception");
			e.printStackTrace();
			netBoss.print("[Connection error]");
		}
		// Runs after every exit path. kill returns at once if it already ran, and killed is forced
		// true so the loop condition stays false.
		kill();
		netBoss = null;
		try { sock.close(); } catch (Exception e) { }
		sock = null;
		listenThread = null;
		control = null;
		killed = true;
	}
	

	public void decode (String command) {
		StringTokenizer tok = new StringTokenizer(command, " ");

		int tokenCount = tok.countTokens();
		if (tokenCount == 0) {
			System.out.println("Lux -> decode was called with 0 tokens");
			return;
		}	
		
		String[] params = new String[tokenCount];
		for (int i = 0; i < params.length; i++)
			params[i] = tok.nextToken();
		
		if (params[0].equals("CHAT:")) {
			// Offset 6 skips "CHAT: ", so the chat text keeps its own spaces, which the token
			// array would split.
			netBoss.recieveChat(command.substring(6), this);
		} else if (params[0].equals("setCountryOwner:")) {
			// For example, "setCountryOwner: 5 2" makes player 2 the owner of country 5.
			control.world.setCountryOwner(Integer.parseInt(params[1]), Integer.parseInt(params[2]));
		} else if (params[0].equals("setCountryArmies:")) {
			control.world.setCountryArmies(Integer.parseInt(params[1]), Integer.parseInt(params[2]));
		} else if (params[0].equals("selectCountry:")) {
			control.viewManager.selectCountry(Integer.parseInt(params[1]));			
		} else if (params[0].equals("explode:")) {
			control.viewManager.explode(Integer.parseInt(params[1]));
		} else if (params[0].equals("nextPlayer:")) {
			control.world.nextPlayer();
		} else if (params[0].equals("resetPlayer:")) {
			control.world.resetPlayer();
		} else if (params[0].equals("gameOver:")) {
			try {
				// The header line is followed by a serialized String on the same input stream,
				// read through the filtered object stream.
				ObjectInputStream objectIn = openObjectInput();
				String gameOverText = (String)objectIn.readObject();
				control.viewManager.gameOver(gameOverText);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("OPS:")) {
			try {	
				ObjectInputStream objectIn = openObjectInput();
				LuxOptions ops = (LuxOptions)objectIn.readObject();
				
				// The first options create a controller, and later ones update the same one. The
				// controller is handed to the NetBoss and this link observes it. The listening
				// thread then blocks until the world exists, so no further commands are read
				// meanwhile.
				if (control == null) {
					control = new GameController(ops, false, netBoss);
				} else {
					control.takeNewOps(ops);
				}	
				netBoss.setControl(control);
				
				control.viewManager.addObserver(this);
				waitForWorldCreation();
				
			} catch (Throwable e) {
				netBoss.print("[ERROR recieving game options]");
				e.printStackTrace();
			}
		} else if (params[0].equals("KILL:")) {
			kill();
		} else if (params[0].equals("PASSVOTE:")) {
			// Only the exact text "true" counts as a yes vote.
			control.recieveVote("true".equals(params[1]));
		} else if (params[0].equals("NEWSEED:")) {
			control.takeNewSeed(Integer.parseInt(params[1]));
			waitForWorldCreation();
		} else if (params[0].equals("PLAYERLIST:")) {
			netBoss.sendPlayerList(this);
		} else if (params[0].equals("ENDGAME:")) {
			netBoss.endGame();
			control = null;
		} else if (params[0].equals("doneInitialArmies:")) {
			control.world.doneInitialArmies();
		} else if (command.startsWith("<")) {
			netBoss.print(command);
		} else if (params[0].equals("takeOverPlayer:")) {
			int playerIndex = Integer.parseInt(params[1]);
			control.takeOverPlayer(playerIndex);
			netBoss.print("[You have been given control of player '"+control.ops.playerNames[playerIndex]+"']");
		} else if (params[0].equals("playerCashedCards:")) {
			// A cashed set is the first three cards of the player's vector. Each remove(0) shifts
			// the rest down, so three calls remove the original elements 0, 1 and 2. The server
			// forwards the command to its other connections so every copy of the world stays in
			// step.
			int player = Integer.parseInt(params[1]);
			Vector cards = control.world.agentsCards[player];
			
			cards.remove(0);
			cards.remove(0);
			cards.remove(0);
			
			control.world.incrementCardSetValue();
			if (server) {
				netBoss.echoToOthers(this, command);
			}
		} else if (params[0].equals("givePlayerCard:")) {
			int player = Integer.parseInt(params[1]);
			control.world.givePlayerCard(player);
			
			if (server) {
				netBoss.echoToOthers(this, command);
			}		
		} else {
			System.out.println("Lux -> Unknown network command: "+command);
		}
	}

	/**
	 * Tells the peer the game ended and detaches from the controller.
	 */
	void endGame() {
		encodeln("ENDGAME:");
		control = null;
	}	
	
	/**
	 * Replays the whole board to the peer: owner and armies for each country, then one nextPlayer:
	 * for each index below currentPlayer (three when it is 3), then doneInitialArmies: once the
	 * phase is past 2.
	 */
	public synchronized void sendBoardState() {
		/* First, blast the current country ownership */
		Country[] countries = control.world.countries;
		for (int i = 0; i < countries.length; i++) {
			encodeln("setCountryOwner: "+i+" "+countries[i].getOwner());
			encodeln("setCountryArmies: "+i+" "+countries[i].getArmies());
		}
		
		/* Now advance to the current player */
		int currentPlayer = control.world.currentPlayer;
		for (int i = 0; i < currentPlayer; i++) 
			encodeln("nextPlayer:");

		/* Now, if we've already moved into the real phase of the game,
		 * let the player know */
		if (control.world.gamePhase > 2)
			encodeln("doneInitialArmies:");
		
		
	}
	
	/**
	 * Opens a new object stream over the raw input for each payload, matching the sender, which
	 * opens a new ObjectOutputStream for each object. Every class named in the stream must pass
	 * isAcceptedClassName before it is resolved.
	 */
	private ObjectInputStream openObjectInput() throws IOException {
		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAcceptedClassName(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in network stream");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Array prefixes are stripped first. "[I" leaves "I", one letter, which is a primitive and
	 * accepted. "[Ljava.lang.String;" becomes "java.lang.String". Names without a dot are
	 * accepted, as are names directly in java.lang: "java.lang." is 10 characters, so any dot from
	 * index 10 on, as in "java.lang.reflect.Proxy", rejects it. "java.util.Vector" is also
	 * rejected.
	 */
	private static boolean isAcceptedClassName(String name) {
		if (name.startsWith("[")) {
			while (name.startsWith("["))
				name = name.substring(1);
			if (name.length() == 1)
				return true;
			if (name.startsWith("L") && name.endsWith(";"))
				name = name.substring(1, name.length() - 1);
		}
		/* Lux's own classes and the core java.lang types */
		if (name.indexOf('.') == -1)
			return true;
		return name.startsWith("java.lang.") && name.indexOf('.', 10) == -1;
	}

	/**
	 * Polls every 500 ms with no time limit and blocks the calling thread until the controller
	 * reports its world is created.
	 */
	private void waitForWorldCreation() {
		while (!control.doneCreation) {
			try {
				Thread.sleep(500);
			} catch (Throwable e) {
				System.out.println("While waiting for LuxWorld to finish creation: "+e);
			}
		}
	}
	
	
	/**
	 * Observer callbacks forward only changes made on other threads. The same change applied by
	 * decode on the listening thread is skipped, so it is not echoed to its sender.
	 */
	public void setCountryOwner(int countryCode, int ownerCode) {
		if (Thread.currentThread() != listenThread) {
			encodeln("setCountryOwner: "+countryCode+" "+ownerCode);
		}	
	}	

	public void setCountryArmies(int countryCode, int armies) {
		if (Thread.currentThread() != listenThread) {
			encodeln("setCountryArmies: "+countryCode+" "+armies);
		}			
	}	

	public void selectCountry(int code) {	
		if (Thread.currentThread() != listenThread) {
			encodeln("selectCountry: "+code);
		}	
	}

	public void nextPlayer() {
		if (Thread.currentThread() != listenThread) {
			encodeln("nextPlayer:");
		}	
	}

	public void resetPlayer() {
		if (Thread.currentThread() != listenThread) {
			encodeln("resetPlayer:");
		}	
	}

	/**
	 * The header line and the serialized text are written under this object's lock, so other
	 * synchronized writers cannot insert lines between them.
	 */
	public synchronized void gameOver(String endText) {
		if (Thread.currentThread() != listenThread) {
			encodeln("gameOver:");
			try {
				ObjectOutputStream objectOut = new ObjectOutputStream(out);
				objectOut.writeObject(endText);
				objectOut.flush();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
		}	
	}

    public void explode(int code) {
		if (Thread.currentThread() != listenThread) {
			encodeln("explode: "+code);
    	}

	}
	
	/**
	 * Attaches an existing controller and starts mirroring its view events to the peer.
	 */
	public void getControl(GameController control) {
		this.control = control;
		control.viewManager.addObserver(this);
	}
		
	
	/**
	 * Sends OPS: followed by the serialized options. The receiver creates or updates its
	 * controller from them and then waits for its world.
	 */
	public synchronized void startGame(LuxOptions ops) {
		try {
			encodeln("OPS:");
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(ops);
			objectOut.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}	
	}	
	

	/**
	 * Does its work only once. It tells the peer KILL:, reports the loss to the NetBoss once, and
	 * closes the socket, which makes a blocked read fail so readLine returns null and the read
	 * loop stops.
	 */
	public synchronized void kill() {
		if (killed) return;
		killed = true;
		if (control != null && control.viewManager != null)
			control.viewManager.removeObserver(this);
		encodeln("KILL:");
		if (netBoss != null) {
			netBoss.connectionLost(this);
			netBoss = null;
		}	
		try { sock.close(); } catch (Exception e) { }
		listenThread = null;
	}
	
	/**
	 * Writes each message as one line in the platform's default charset. On failure it calls kill,
	 * except for "KILL:" itself, because kill sends that message and would otherwise loop back
	 * here.
	 */
	synchronized void encodeln(String message) {
		try {
			out.write((message+"\n").getBytes());
			out.flush();
		} catch (Throwable e) {
			System.out.println("Lux -> caught ("+e+") in encodeln("+message+")");
			if (!"KILL:".equals(message)) kill();
		}	
	}
	
	/**
	 * Reads one byte at a time and ends a line at either "\r" or "\n". A "\r\n" pair therefore
	 * also yields an empty line, which decode reports as having 0 tokens. Each byte becomes one
	 * char, so only single-byte characters come through unchanged.
	 */
	private String readLine() {
		/* Returns null on error */
		try {
			StringBuffer buf = new StringBuffer();
			boolean done = false;
			int next;
			char n;
			while (!done) {
				next = in.read();
				if (next == -1) {
					System.out.println("Lux -> read() got a -1 (EOS) buf="+buf);
					return null;
				}
				n = (char)next;
				if (n == '\r' || n == '\n') {
					done = true;
				} else {
					buf.append(n);
				}
			}
			return buf.toString();
		} catch (Throwable t) {
			System.out.println("Lux -> readLine() got "+t);
			return null;
		}		
	}
	
	public String toString() {
		if (server) return "<NC - Server of RM: "+remoteName+">";
		return "<NC - Client of RM: "+remoteName+">";
	}

}
