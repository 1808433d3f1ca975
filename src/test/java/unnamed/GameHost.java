package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Runs the game in MicroEmulator's headless host, as ../shared/HOST.md describes, and presses its keys. */
final class GameHost {
    /**
     * Game-action keys use negative codes. Digit keys are pressed as their character codes, as
     * with press('8').
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Static, so the game outlives one test: menu reuses it when it already sits on the main menu.
     */
    static GameMidlet midlet;
    static m canvas;

    /** The game as the host starts it, on its sound prompt; clearTables first deletes the score stores. */
    static m start(boolean clearTables) throws Exception {
        if (midlet == null) {
            // The host is booted once per JVM. Later starts reinitialise the MIDlet through it.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "unnamed.GameMidlet"});
        } else {
            // A game whose loop has already stopped, as after the exit job, is not destroyed a
            // second time.
            if (canvas.running) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
            // The loop's own end calls notifyDestroyed once more: it must come before the next start.
            ((Thread) get(canvas, "thread")).join(5000);
            // Up to about 5 s (500 waits of 10 ms) for the host to drop the old game.
            for (int t = 0; MIDletBridge.getCurrentMIDlet() == midlet; t++) {
                if (t > 500) fail("the host did not take the game down");
                Thread.sleep(10);
            }
            // Deleted after the old game is gone and before the new one starts.
            if (clearTables) {
                deleteStore("HighScoreSnake");
                deleteStore("HighCombosSnake");
            }
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Up to about 5 s for the new canvas to be shown.
        for (int t = 0; !canvas.isShown(); t++) {
            if (t > 500) fail("the canvas is not shown");
            Thread.sleep(10);
        }
        return canvas;
    }

    /** The game on its main menu with the first item highlighted: the running one if its loop runs there, else a new start with sound off. */
    static m menu(boolean clearTables) throws Exception {
        // Reuse needs a live loop on state 0 with item 0 highlighted. Anything else, or a request
        // to clear the tables, costs a full restart.
        if (clearTables || midlet == null || !((Thread) get(canvas, "thread")).isAlive() || canvas.screenState != 0
                || getInt(canvas, "selectedItem") != 0) {
            start(clearTables);
            // Right soft on the sound prompt answers no, so the new game runs with sound off.
            press(RIGHT_SOFT);
            waitFor(0);
        }
        return canvas;
    }

    private static void deleteStore(String name) throws RecordStoreException {
        try {
            // A store that does not exist yet needs no deleting.
            MIDletBridge.getRecordStoreManager().deleteRecordStore(name);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
        }
    }

    /** Moves down a menu from its first item to the given one and selects it with fire. */
    static void choose(int item) throws InterruptedException {
        // The moves count from the first item, so the menu must show item 0 highlighted.
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** GAME OPTIONS, FASTEST, back: the main menu again, rounds at the fastest level. */
    static void fastest() throws InterruptedException {
        choose(1);
        // Options keep the highlighted level on back: four moves down from level 1 leave the
        // fifth.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(RIGHT_SOFT);
        waitFor(0);
    }

    /** The records of a store as "score name" lines, in record order. */
    static String readStore(String name) throws Exception {
        // Opened without creating, so a store never written throws RecordStoreNotFoundException.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
        StringBuffer lines = new StringBuffer();
        // With no comparator the order is the store's own. Callers that compare whole tables sort
        // first.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            // Each record must start with an int and then a modified-UTF string. Extra bytes are
            // ignored; too few throw EOFException.
            lines.append(in.readInt()).append(' ').append(in.readUTF()).append('\n');
        }
        store.closeRecordStore();
        return lines.toString();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key as the host does, then lets the canvas take it in its next frame. */
    static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        // Assertions right after a press rely on the loop having run at least one frame in these
        // 120 ms.
        Thread.sleep(120);
    }

    static void waitFor(int state) throws InterruptedException {
        for (int t = 0; canvas.screenState != state; t++) {
            // After about 15 s, assertEquals fails and shows the state actually reached.
            if (t > 1500) assertEquals("screen state", state, canvas.screenState);
            Thread.sleep(10);
        }
    }

    /**
     * From the main menu, plays a round: with notesLeft under 100, the board spawns about that many
     * notes more after its first. The first hits notes are hit as they reach the target row, the rest pass. Returns
     * the board on the results screen.
     */
    static n playRound(int notesLeft, int hits) throws Exception {
        press(FIRE);
        waitFor(20);
        n board = (n) get(canvas, "board");
        // notesLeft 5 sets the count to 95, so the round ends near 100 after about five more
        // spawns.
        if (notesLeft < 100) {
            // Once the first note is out: with none out and none counted the round would end at once.
            while (board.getNoteCountValue() == 0) {
                Thread.sleep(2);
            }
            set(board, "noteCount", new Integer(100 - notesLeft));
        }
        k[] lanes = (k[]) get(board, "lanes");
        // Lane i answers to keys[i]: lane 0 LEFT, 1 DOWN, 2 UP, 3 RIGHT.
        int[] keys = {LEFT, DOWN, UP, RIGHT};
        // The order of first sighting numbers the notes, and the first hits of them get pressed.
        // pressed keeps a note from taking a second press while it stays near the row.
        Vector seen = new Vector();
        Vector pressed = new Vector();
        // At least 2 ms a pass, so 60000 passes give the round two minutes or more.
        for (int t = 0; canvas.screenState == 20; t++) {
            if (t > 60000) fail("the round did not end");
            for (int i = 0; i < 4; i++) {
                // A snapshot, since the game thread changes the lane's notes while this runs.
                Object[] notes = lanes[i].getNotes().toArray();
                for (int x = 0; x < notes.length; x++) {
                    j note = (j) notes[x];
                    if (!seen.contains(note)) {
                        seen.addElement(note);
                    }
                    // Within 5 px of row 17 is margin 0 to 5, which judge scores as perfect or
                    // great only.
                    if (seen.indexOf(note) < hits && !pressed.contains(note)
                            && Math.abs(note.getSprite().getY() - 17) < 6) {
                        pressed.addElement(note);
                        // Pressed without press(): its 120 ms sleep would let nearby notes pass
                        // unjudged.
                        display().keyPressed(keys[i]);
                        display().keyReleased(keys[i]);
                    }
                }
            }
            Thread.sleep(2);
        }
        waitFor(21);
        return board;
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found. Inherited ones throw
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Method method = o.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(o, args);
    }

    static int getInt(Object o, String name) throws Exception {
        // The field must be an int; any other type throws ClassCastException.
        return ((Integer) get(o, name)).intValue();
    }

    /** A Graphics that keeps the strings drawn on it, in order, and draws nothing. */
    static final class TextRecorder extends Graphics {
        /**
         * Each string ends in '|', so tests can match a run of strings such as "MAX COMBO:| 20|".
         */
        final StringBuffer text = new StringBuffer();
        public void drawString(String s, int x, int y, int anchor) { text.append(s).append('|'); }
        public void setColor(int rgb) {}
        public void setFont(Font font) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void setClip(int x, int y, int w, int h) {}
        public void drawImage(Image img, int x, int y, int anchor) {}
        public void drawRegion(Image img, int xs, int ys, int w, int h, int tr, int x, int y, int anchor) {}
        public void translate(int x, int y) {}
    }
}
