import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSTimer;

import java.util.Random;

/*
 *This class handles the explosion animations.
 *
 *It loads an array of explosions and a set of explosion sounds.  It spawns animations on
 *request by checking which spots are open in the animationPoint array
 */
public class AnimationView extends NSView {
	NSSelector  drawMessage;
    private NSTimer     nstimer;
    private NSRunLoop   runLoop;
    private NSImage[]   animations;
    private int[]       animationFrameTotal;
    private NSSize      aniframeSize = new NSSize(100, 100);
    private NSPoint[]   animationPoint;
    private int[]       animationFrame;
    private int[]       animationNumber;
    private Random      rand;
    private NSSound[]	explosionSounds = new NSSound[10];

    /**
    *This is my constructor, it loads the animation images, explosion sounds, and other things
    */
    public AnimationView(NSRect aRect) {
        super(aRect);
        
        //load some sounds
        int m=0;
        // m must not pass 10, the fixed length of explosionSounds.
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack01.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack02.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack03.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack01.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack02.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack03.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack01.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack02.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack01.aiff",false);
        explosionSounds[m++] = new NSSound(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/attack02.aiff",false);
        
        animations = new NSImage[3];
        animations[0] = NSImage.imageNamed("explosion1.png");
        animations[1] = NSImage.imageNamed("explosion2.png");
        animations[2] = NSImage.imageNamed("poof_hor.png");
        animationFrameTotal = new int[animations.length];
        animationFrameTotal[0] = 16;      //change this if it changes in the image
        animationFrameTotal[1] = 21;      //change this if it changes in the image
        animationFrameTotal[2] = 5;	//change this if it changes in the image

        animationPoint = new NSPoint[20];
        animationFrame = new int[animationPoint.length];
        animationNumber = new int[animationPoint.length];

        // The selector must match drawMe's single String parameter, or the timer cannot call it.
        drawMessage = new NSSelector("drawMe", new Class[]{String.class});
        runLoop = LuxController.shared().runLoop;
        rand = new Random();
    }

    /*
     *Play a random explosion sound
     */
	public void explosionSound() {
		// attack01 and attack02 each fill 4 of the 10 entries and attack03 fills 2, which weights
		// the random pick.
		int num = rand.nextInt(explosionSounds.length);
		explosionSounds[num].play ();
	}

    /*
     *This allocates arrays and positions for an explosion
     */
    public void explosionCenteredAt(NSPoint centeredAt) {
        // Only 20 animation slots exist. When all are in use, the request is dropped without any
        // effect.
        for (int i = 0; i < animationPoint.length; i++) {
            if (animationPoint[i] == null) {
                // The stored point is the corner of a 100x100 frame, offset so the explosion is
                // centred. For example, a centre of (200,300) gives a corner at (150,250).
                animationPoint[i] = new NSPoint(centeredAt.x() - 50, centeredAt.y() - 50);
                animationFrame[i] = 0;
                
                // The roll sets the odds: 0-4 picks explosion1 (50%), 5-7 picks explosion2 (30%),
                // and 8-9 picks the poof if poofs are on, otherwise explosion1 (20%).
                int aniChoice = rand.nextInt(10);
                if (aniChoice < 5) animationNumber[i] = 0;
                else if (aniChoice < 8) animationNumber[i] = 1;
                else if(LuxOptions.usePoofs) animationNumber[i] = 2;
                else animationNumber[i] = 0;
                
                activateDrawTimer();
                return;
            }
        }
    }

    /*
     *This creates a delayed message to call drawMe after a small period of time.
     */
    public void activateDrawTimer() {
        if (nstimer != null) {
            nstimer.invalidate();
        }

        // This is a single-shot timer with a 1 ms delay. Any pending timer is invalidated first,
        // so at most one tick is ever queued.
        nstimer = new NSTimer(.001, this, drawMessage, this, false);
        // The timer fires only while the run loop is in the default mode.
        runLoop.addTimerForMode(nstimer, "NSDefaultRunLoopMode");
    }

    /*
     *Draw (updates the pictures being displayed and renews the redraw requests)
     */
    public void drawMe(String dummy) {
        // A tick that finds any slot still in use schedules another tick. The tick after the last
        // slot is freed finds none and stops.
        if (advanceFrames() == true) {
            activateDrawTimer();
        } else {
            // With the timer cleared, the next activateDrawTimer has nothing to invalidate.
            nstimer = null;
        }
    }

    /*
     *Advance the animation to the next frame, or delete it if it's done.
     */
    private boolean advanceFrames() {
        boolean active = false;
        for (int i = 0; i < animationPoint.length; i++) {
            if (animationPoint[i] != null) {
                active = true;
                
                // Other animations advance 1 to 4 frames per tick, so the count can jump past the
                // last frame. That is why the end test below uses >= rather than ==.
                if(animationNumber[i] == 2) animationFrame[i]++;	//drop poofs are slower than explosions
                else animationFrame[i] += rand.nextInt(4) + 1;	//animating slightly out of sync
                
                // The slot is invalidated before it may be freed, so the redraw after the last
                // frame erases it.
                setNeedsDisplay(new NSRect(animationPoint[i],aniframeSize));
                
                if (animationFrame[i] >= animationFrameTotal[animationNumber[i]]) {
                    animationPoint[i] = null; //clean this animation slot
                }
            }
        }
        return active; //if true then this animator will be called again
    }

    /*
     *When the rightmouse button is pressed, it should highlight stuff too, so we pass along into the (->parent)->mouseAction code
     */
    public void rightMouseDown(NSEvent e) {
        ((LuxView) superview()).mouseAction(e, true);
    }

    /*
     *This draws all the active animations from their stored locations
     */
    public void drawRect(NSRect aRect) {
        for (int i = 0; i < animationPoint.length; i++) {
            if (animationPoint[i] != null) {
                // Each image is a horizontal strip of 100-pixel frames, so frame 3 is read from
                // x=300. The counts in animationFrameTotal must match these strips.
                animations[animationNumber[i]].compositeToPointFromRect(animationPoint[i],
                        new NSRect(new NSPoint(animationFrame[i]*100, 0), aniframeSize),
                        NSImage.CompositeSourceOver);
            }
        }
    }
}
