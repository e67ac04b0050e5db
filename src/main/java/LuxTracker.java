import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
*	A class that registers the current user as a host to the LuxTracker.
*
* @see NetBoss
*/
public class LuxTracker implements Runnable {
    private static final String trackerAddress = "http://tracker.example/lux/";
    /**
     * These fields are static, so they are shared by all instances, and stop acts on whichever
     * thread set them last.
     */
    private static Thread regThread;
    private static boolean initialRun;
    private static boolean registering;
    private NetBoss boss;
    private String name;
    private int numberOfPlayers;

    public LuxTracker(NetBoss boss, String name, int numberOfPlayers) {
        this.boss = boss;
        this.name = name;
        this.numberOfPlayers = numberOfPlayers;
        
        initialRun = true;
        // Set before the thread starts, so a stop that comes first is not undone by run.
        registering = true;
        regThread = new Thread(this);
        regThread.start();
    }
    public void setNumberOfPlayers(int newNum) {
        // The interrupt wakes the thread from its sleep, so it re-registers right away with the
        // new count.
        numberOfPlayers = newNum;
        if (regThread != null)
            regThread.interrupt();
            
    }

    public void run() {
        String contents = "";
        
        // Re-registers every 25 minutes until stop clears registering.
        while (registering) {
            try {
                if (initialRun)
                    boss.print("[Registering with the LuxTracker...]");

                String requestString = trackerAddress + "host.php?version=2.4&name=" + URLEncoder.encode(name) + "&numberOfPlayers=" + numberOfPlayers;
                
                // There is only one wait. If control is still null afterwards, the pass registers
                // without board details.
                if (boss.control == null) {
                    // wait a moment for the game controller if it isn't set up yet
                    try {
                        Thread.sleep(5000);
                    }
                    catch (Throwable t) {
                        System.out.println(t);
                        // woken by stop: the host was removed, so it is not registered again
                        if (!registering)
                            break;
                    }
                }
                try {
                    if (boss.control != null)
                        requestString += "&boardSize=" + boss.control.ops.boardSize +
                                         "&initialCountries=" + boss.control.ops.initialCountries + "&initialArmies=" + boss.control.ops.initialArmies;
                }
                catch (Throwable t) {
                    System.out.println(t);
                }

                URL url = new URL(requestString);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String s; contents = "";
                while ((s = in.readLine()) != null)
                    contents += s;
                in.close();
                
                // if initial then print success
                int start = contents.indexOf("<ip>") + 4;
                int end = contents.indexOf("</ip>");
                if (initialRun)
                    boss.print("[Registered successfully with LuxTracker from address " + contents.substring(start, end) + "]");
            }
            catch (Throwable e) {
                boss.print("[Error connecting to the LuxTracker]");
                e.printStackTrace();
            }
            
            // Cleared even after a failure, so later passes print nothing.
            initialRun = false;
            
            // wait before we re-register
            try {
                // 25 * 60 * 1000 = 1,500,000 ms between registrations.
                Thread.sleep(25 * 60 * 1000);
            }
            catch (Throwable e) {
            }
        }

        // An older thread leaves the flag and the reference of a newer one alone.
        if (regThread == Thread.currentThread()) {
            registering = false;
            regThread = null;
        }
        boss = null;
    }

    public static void stop() {
        // Cleared before the interrupt so the woken thread leaves its loop instead of registering
        // again.
        registering = false;
        if (regThread != null) {
            try {
                URL url = new URL(trackerAddress + "host_remove.php");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String s; String contents = "";
                while ((s = in.readLine()) != null)
                    contents += s;
                in.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Checked again because the thread may have exited while the remove request ran.
            if (regThread != null)
                regThread.interrupt();
        }
    }
    
    // Static helper function that retrieves the current list of hosts from the LuxTracker.
    public static String getHostList() throws MalformedURLException, IOException {
        String contents = "";
            
        URL url = new URL(trackerAddress + "list.php");
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String s;
        while ((s = in.readLine()) != null)
            contents += s;
        in.close();
        
        return contents;
    }
}
