package calrarel;

import javax.microedition.midlet.MIDlet;

/**
 * The base of the game's MIDlet: the host launches it as a MIDlet.
 */
public abstract class FakeMIDlet extends MIDlet {
}
