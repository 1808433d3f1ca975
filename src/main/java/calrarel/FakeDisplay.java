package calrarel;

import javax.microedition.lcdui.Display;

/**
 * Hands the game's screen on to the host's Display of its MIDlet.
 */
abstract public class FakeDisplay {
	/**
	 * FakeMIDlet extends MIDlet, so the host's Display for this MIDlet is returned.
	 */
	public static Display getDisplay(FakeMIDlet midlet) {
		return Display.getDisplay(midlet);
	}
}
