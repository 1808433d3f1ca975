package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's calls to the platform go through here. The last argument of each call names the
 * calling class; each throws what the call it hands on to throws.
 */
abstract public class CalraRel {
	/** Where the game's log lines go. */
	public static PrintStream out = System.out;

	/** The simple names of the classes (re)initialised so far, once each, in load order. */
	public static final Vector loadedClasses = new Vector();

	/**
	 * Called by each class's static initialiser and by its staticClinitSuperClone.
	 */
	public static void classLoaded(String className) {
		// Each name is kept once. A class registered again after a reset keeps its first place in
		// the load order.
		if (!loadedClasses.contains(className))
			loadedClasses.addElement(className);
	}

	public static Image createImage(String path, String className) throws IOException {
		return Image.createImage(path);
	}

	/**
	 * With create set to true, a missing store is created rather than reported as not found.
	 */
	public static RecordStore openRecordStore(String name, boolean create, String className)
			throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	/**
	 * All of the store's records go with it. A later open with create set starts empty.
	 */
	public static void deleteRecordStore(String name, String className) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public static InputStream getResourceAsStream(Class c, String path, String className) {
		return c.getResourceAsStream(path);
	}
}
