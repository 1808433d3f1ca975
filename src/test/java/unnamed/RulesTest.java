package unnamed;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

/** The rules the jobs rest on, run on the parts of a game that sits on its main menu in the host. */
public class RulesTest {

    private static n board(m game) throws Exception {
        n board = (n) get(game, "board");
        // Reset first so every count starts at zero on this board shared with other tests.
        board.reset();
        return board;
    }

    private static k lane(n board) throws Exception {
        return ((k[]) get(board, "lanes"))[0];
    }

    @Test
    public void judgeScoresFiveTiersAndOnlyPerfectAndGreatExtendTheStreak() throws Exception {
        n board = board(menu(false));
        k lane = lane(board);
        // Margins 0-2 score 10 (perfect), 3-5 score 6 (great), 6-9 score 4, 10-14 score 2, and 15
        // or more score -5. Each tier is hit twice.
        int[] margins = {0, 2, 3, 5, 6, 9, 10, 14, 15, 500};
        int[] points = {10, 10, 6, 6, 4, 4, 2, 2, -5, -5};
        int[] streaks = {1, 2, 3, 4, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < margins.length; i++) {
            int before = board.getScore();
            board.judge(margins[i], lane);
            assertEquals("margin " + margins[i], points[i], board.getScore() - before);
            assertEquals("streak after margin " + margins[i], streaks[i], board.streak);
        }
        assertEquals(2, board.getPerfectCount());
        assertEquals(2, board.getGreatCount());
        assertEquals(2, board.getGoodCount());
        assertEquals(2, board.getOkayCount());
        assertEquals(2, board.getMissCount());
        assertEquals(4, board.getMaxStreak());
        // Five perfects after a miss give a max streak of 5 while the round is still running.
        for (int i = 0; i < 5; i++) {
            board.judge(1, lane);
        }
        assertEquals("the running streak counts", 5, board.getMaxStreak());
        board.reset();
    }

    @Test
    public void spawnsWaitOutTheHoldStopAtOneHundredAndAPassingNoteIsMissed() throws Exception {
        n board = board(menu(false));
        // With a hold of 3, two updates after the spawning one find isPlaying false, and one more
        // finds it true.
        board.setHoldDelay(3);
        assertTrue(board.isPlaying());
        for (int t = 0; board.getNoteCountValue() == 0; t++) {
            assertTrue("no note spawned", t < 1000);
            board.update();
        }
        assertEquals("one spawn, then the hold", 1, board.getActiveNoteCount());
        board.update();
        board.update();
        assertFalse(board.isPlaying());
        board.update();
        assertTrue(board.isPlaying());

        // Once the count reaches 100, isPlaying stays false even after the hold.
        while (board.getNoteCountValue() < 100) {
            board.incNoteCount();
        }
        assertFalse("100 notes: no more", board.isPlaying());
        int score = board.getScore();
        // The one note left must pass the row: one miss and 5 points off.
        for (int t = 0; board.getActiveNoteCount() > 0; t++) {
            assertTrue("the note did not pass", t < 1000);
            board.update();
        }
        assertEquals(1, board.getMissCount());
        assertEquals(score - 5, board.getScore());
        // Set to 11 rather than left at 3, since this board is shared with later tests.
        board.setHoldDelay(12 - 1);
        board.reset();
    }

    private static j note(n board, k lane, int distance) throws Exception {
        Sprite s = new Sprite(board.getArrow(0), 20, 20);
        // Row 17 is the target, so distance is the margin judge sees.
        s.setPosition(3, 17 + distance);
        // Inserted into the layers so that a note's removal shows in getSize.
        board.getLayers().insert(s, 0);
        j note = new j(lane, s, lane);
        lane.getNotes().addElement(note);
        return note;
    }

    @Test
    public void checkHitJudgesAtMostTwoNotesWithin25PxAndStopsAtOneWithin12() throws Exception {
        n board = board(menu(false));
        k lane = lane(board);
        LayerManager layers = board.getLayers();
        int empty = layers.getSize();

        // The note at 5 is within 12, so checkHit judges it great and leaves the one at 20 alone.
        j great = note(board, lane, 5);
        note(board, lane, 20);
        lane.checkHit();
        assertEquals(1, board.getGreatCount());
        assertEquals("stopped at the near note", 0, board.getMissCount());
        for (int i = 0; i < 3; i++) {
            great.advance();
        }
        assertEquals(2, lane.getNoteCount());
        great.advance();
        assertEquals("a hit note leaves after frame 4", 1, lane.getNoteCount());
        assertEquals(empty + 1, layers.getSize());
        lane.clear();

        j perfect = note(board, lane, 0);
        lane.checkHit();
        lane.checkHit();
        assertEquals("a second press leaves the exploding note alone", 1, board.getPerfectCount());
        perfect.advance();
        assertEquals(0, lane.getNoteCount());
        assertEquals(empty, layers.getSize());

        // 13 and 14 both score okay. Neither is within 12, so checkHit goes on to the second and
        // stops there; the note at 20 is untouched.
        note(board, lane, 13);
        note(board, lane, 14);
        note(board, lane, 20);
        lane.checkHit();
        assertEquals("two notes at most", 2, board.getOkayCount());
        assertEquals(0, board.getMissCount());
        lane.clear();

        note(board, lane, 25);
        lane.checkHit();
        assertEquals("25 px is out of reach", 0, board.getMissCount());
        lane.clear();
        // 24 px past the row is within 25, so it is judged, and a margin of 24 is a miss.
        note(board, lane, -24);
        lane.checkHit();
        assertEquals(1, board.getMissCount());
        board.reset();
    }

    @Test
    public void tickCounterCountsDownToZeroAndNotBelow() {
        l timer = new l(0);
        // Ten runs take 10 down to 0. An eleventh leaves it at 0.
        timer.start(10);
        for (int i = 9; i >= 0; i--) {
            timer.run();
            assertEquals(i, timer.getRemaining());
        }
        timer.run();
        assertEquals(0, timer.getRemaining());
    }

    private static String typed(m game, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Straight to the canvas with character codes: no host and no 120 ms wait between
            // taps.
            game.keyReleased(keys.charAt(i));
        }
        return new String((char[]) get(game, "nameBuffer"), 0, getInt(game, "nameSize"));
    }

    @Test
    public void multiTapStepsThroughEachDigitsLettersAndAppendsUpToSix() throws Exception {
        // Set by hand so keys reach name entry without a results screen. Set back at the end so
        // the shared game is not left typing.
        m game = menu(false);
        set(game, "enteringName", Boolean.TRUE);
        String[] letters = {"ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        for (int d = 0; d < letters.length; d++) {
            String key = letters[d].substring(letters[d].length() - 1);
            StringBuffer seen = new StringBuffer();
            // One tap more than the letters wraps round. "ABC2" gives A, B, C, 2 and then A again.
            for (int tap = 0; tap <= letters[d].length(); tap++) {
                seen.append(typed(game, key));
            }
            assertEquals(letters[d] + letters[d].charAt(0), seen.toString());
            // -6 deletes the one letter, so each digit starts from an empty name.
            game.keyReleased(-6);
        }
        // A different key appends at once.
        assertEquals("AD", typed(game, "23"));
        // 1100 ms outlasts the 1000 ms timeout, so the same key appends instead of cycling.
        Thread.sleep(1100);
        assertEquals("a late press appends", "ADD", typed(game, "3"));
        // After ADD only three more fit: 4, 5 and 6 give G, J and M, and 7 is dropped.
        assertEquals("six at most", "ADDGJM", typed(game, "4567"));
        game.keyReleased(-6);
        assertEquals("clear deletes the last", "ADDGJ", typed(game, ""));
        set(game, "enteringName", Boolean.FALSE);
    }

    @Test
    public void wrapTextBreaksAtTildeAndAfterTheLastSpaceOfALongLine() throws Exception {
        m game = menu(false);
        Class[] types = {String.class, int.class, int.class};
        // The tilde breaks the line even though AB~CD fits the width.
        assertEquals(new Integer(2), call(game, "wrapText", types, new Object[] {"AB~CD", new Integer(118), new Integer(1)}));
        String[] lines = (String[]) get(game, "wrappedLines");
        assertEquals("AB", lines[0]);
        assertEquals("CD", lines[1]);

        // Room for 8 character cells, so the 11 characters of "HELLO WORLD" break after the space.
        int width = 8 * (getInt(game, "charWidth") + 1);
        assertEquals(new Integer(2), call(game, "wrapText", types, new Object[] {"HELLO WORLD", new Integer(width), new Integer(1)}));
        lines = (String[]) get(game, "wrappedLines");
        assertEquals("HELLO ", lines[0]);
        assertEquals("WORLD", lines[1]);
    }

    /**
     * Names are padded or cut to six characters, as name entry leaves them.
     */
    private static void record(m game, int score, String name) throws Exception {
        set(game, "nameBuffer", (name + "      ").substring(0, 6).toCharArray());
        call(game, "recordScore", new Class[] {int.class}, new Object[] {new Integer(score)});
    }

    private static boolean qualifies(m game, String table, int value) throws Exception {
        return ((Boolean) call(game, table, new Class[] {int.class}, new Object[] {new Integer(value)})).booleanValue();
    }

    @Test
    public void scoreTablesKeepTheBestThreeBestFirstAndTiesEnter() throws Exception {
        m game = menu(true);
        // A combo of 0 never enters, even an empty table.
        assertFalse("a zero combo never enters", qualifies(game, "isHighCombo", 0));
        assertTrue(qualifies(game, "isHighCombo", 1));
        record(game, 50, "AAA");
        record(game, 30, "BBB");
        record(game, 40, "CCC");
        int[] scores = (int[]) get(game, "scores");
        assertEquals("50 40 30", scores[0] + " " + scores[1] + " " + scores[2]);
        assertEquals("CCC   ", ((String[]) get(game, "scoreNames"))[1]);
        // A score equal to the lowest of the three enters; one below does not.
        assertTrue("a tie enters", qualifies(game, "isHighScore", 30));
        assertFalse(qualifies(game, "isHighScore", 29));
        record(game, 45, "DDD");
        scores = (int[]) get(game, "scores");
        assertEquals("50 45 40", scores[0] + " " + scores[1] + " " + scores[2]);
        // sorted compares strings. Reverse string order matches numeric order here only because
        // 50, 45 and 40 all have two digits.
        assertEquals("50 AAA   \n45 DDD   \n40 CCC   \n", sorted(readStore("HighScoreSnake")));
    }

    private static String sorted(String lines) {
        String[] rows = lines.split("\n");
        java.util.Arrays.sort(rows, java.util.Collections.reverseOrder());
        return String.join("\n", rows) + "\n";
    }

    @Test
    public void nextRandomStaysInItsRange() {
        boolean[] seen = new boolean[3];
        // In 1000 draws, the chance that one of the three values never appears is about 3 ×
        // (2/3)^1000.
        for (int i = 0; i < 1000; i++) {
            int r = m.nextRandom(3);
            assertTrue(r >= 0 && r < 3);
            seen[r] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        m game = start(false);
        press(FIRE);
        assertEquals("fire on the sound prompt", -2, game.screenState);
        press(RIGHT_SOFT);
        waitFor(0);
        choose(4);
        // Name entry, with no name yet, stands in for help: neither screen's drawing reads the state's menu.
        game.screenState = 12;
        // NEXT with no name typed stays on name entry.
        press(RIGHT_SOFT);
        assertEquals("NEXT with an empty name", 12, game.screenState);
        // Back to help, so right soft leaves the usual way and the game ends on the main menu for
        // later tests.
        game.screenState = 10;
        press(RIGHT_SOFT);
    }
}
