/*
 * Checks a version page for a newer release on a background thread, shows an update window when
 * one exists, and opens web, mail and bundled help pages. awakeFromNib starts an automatic check
 * at most once a week when the preference is on; checkForUpdate marks any other caller as a user
 * request, and run uses that to skip its startup delay and to report when there is no update. The
 * About window and the update window come from nibs loaded with this object as owner, which fills
 * their fields.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

public class UpdateController extends NSObject implements Runnable {
	
	private NSWindow updateNotifyWindow;
	private NSTextField updateVersionField;
	private NSTextField updateChangesField;
	private boolean userRequest = false;
	
	
	public void awakeFromNib() {
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		if (defs.integerForKey("updateCheck")!=0) {
			// check only every week or so
			if ((new Date().getTime()-defs.longForKey("updateCheckLastDate"))>1000*60*60*24*7) {
				defs.setLongForKey(new Date().getTime(),"updateCheckLastDate");
				checkForUpdate(this);
			}
		}
	}
	
	
	public void checkForUpdate(Object sender) {
		// Only an automatic check passes this as sender.
		if (sender!=this) userRequest = true;
		new Thread(this).start();
	}
	
	
	public void run() {
		try {
			// Lowers the thread's priority to keep the network read away from the interface.
			Thread.currentThread().setPriority(Thread.currentThread().getPriority()-1);
			
			if (!userRequest) Thread.sleep(2000);
		
			URL versionPage = new URL("http://games-vendor.example/lux/version/?version="+LuxController.luxVersion);
			BufferedReader in = new BufferedReader(new InputStreamReader(versionPage.openStream()));
			String contents = "", s;
			while ((s = in.readLine()) != null) contents += s;
			in.close();
			
			// Adding 8 skips the length of "<number>" so that the substring starts at the value.
			int start = contents.indexOf("<number>")+8;
			int end = contents.indexOf("</number>");
			float currentVersion = Float.parseFloat((contents.substring(start,end)));
		
			if (currentVersion > LuxController.luxVersion) {
				// Adding 9 skips "<changes>"; '~' characters in the text become line breaks.
				start = contents.indexOf("<changes>")+9;
				end = contents.indexOf("</changes>");
				String changes = contents.substring(start,end).replace('~','\n');
				
				updateExists(currentVersion,changes);
				
			} else if (userRequest) {
				NSAlertPanel.runAlert("No Updates","There are no updates available for Lux at this time.","OK",null,null);
			}
		} catch (Exception e) {
			System.out.println("Lux -> error checking for updates:");
			System.out.println(e);
		}
	}
	
	
	public void updateExists(float currentVersion, String changes) {
		// Loads the nib on every call so that its fields are connected before they are filled.
		NSApplication.loadNibNamed("UpdateAvailable",this);
		updateVersionField.setStringValue(""+currentVersion);
		updateChangesField.setStringValue(changes);
		updateNotifyWindow.makeKeyAndOrderFront(this);
		NSApplication.beep();
	}	
	
	
	public void gotoLuxDownload(Object sender) {
		updateNotifyWindow.close();
		openURL("http://games-vendor.example/lux/download/");
	}
	
	public void gotoLuxBuy(Object sender) { openURL("http://games-vendor.example/lux/buy/"); }
	
	public void gotoForums(Object sender) { openURL("http://games-vendor.example/forums/"); }
	public void gotoLuxHomepage(Object sender) { openURL("http://games-vendor.example/lux/"); }
	public void gotoSillysoftHomepage(Object sender) { openURL("http://games-vendor.example"); }
	
	public void releaseNotes(Object sender) { openURL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/release.html"); }
	
	public void themeNotes(Object sender) { openURL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/themes.html"); }
	
	public void sendEmail(Object sender) {
		openURL("mailto:support@games-vendor.example");
	}
	
	
	public void openURL(String url) {
		try {
			NSWorkspace.sharedWorkspace().openURL(new URL(url));
		} catch (Exception e) {
			// The beep is the only sign to the user that the page did not open.
			System.out.println("Lux -> error trying to open URL ("+url+")");
			// a sound to let the user know that the command didn't work
			NSApplication.beep();
		}
	}	
	
	
	
	private NSWindow aboutWindow;
	private NSTextField aboutScreenVersionString;
	
	public void showAbout(Object sender) {
		// The nib is loaded only once; later calls reuse the connected window.
		if (aboutWindow==null) NSApplication.loadNibNamed("About",this);
		aboutScreenVersionString.setStringValue("Version "+LuxController.luxVersion);
		aboutWindow.makeKeyAndOrderFront(this);
	}
	
	public void toggleUpdateCheck(NSButton sender) {
		// Stores the checkbox state, 1 on and 0 off, which awakeFromNib tests as non-zero.
		NSUserDefaults.standardUserDefaults().setIntegerForKey(sender.state(), "updateCheck");
	}
	
}
