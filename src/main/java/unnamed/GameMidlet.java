/*
 * Hosts the game as a FakeMIDlet. Construction builds and starts an m bound to this object,
 * startApp makes that m current through FakeDisplay, and destroyApp clears its running flag before
 * calling notifyDestroyed.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class GameMidlet extends FakeMIDlet {

    public m canvas;

    public GameMidlet() {
	    canvas = new m(this);
	    canvas.start();
    }

    public void startApp() {
        FakeDisplay.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitGame();
        notifyDestroyed();
    }

    /* Game Level Methods */

    public void exitGame() {
        if (canvas != null) {
	        canvas.running = false;
        }
    }
static{CalraRel.classLoaded("GameMidlet");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("GameMidlet");} 
 public static void staticSuperCleaningRoutine(){} 
}
