/*
 * Each test drives the game through GameHost's helpers: it starts or reuses the running game,
 * presses keys as the host would, then reads canvas and board fields by reflection to check
 * screenState, settings, counts and drawn text. All tests share the one MIDlet and canvas that
 * GameHost holds statically, so each begins with start or menu. menu reuses the game only while
 * its loop runs on the main menu's first item, and menu(true) restarts it with both score stores
 * deleted so table checks begin empty. States seen here include -2 sound prompt, -1 splash, 0 main
 * menu, 20 round and 21 results.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import calrarel.ClassManager;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

/** One test a job of ../shared/JOBS.md, each driving the game in the headless host with its keys. */
public class JobsTest {

    @Test
    public void startShowsTheSoundPromptAndNoLeadsThroughTheSplashToTheMenu() throws Exception {
        // start(false) keeps the score stores; the game opens on the sound prompt (-2) with its
        // loop running.
        m game = start(false);
        assertEquals(-2, game.screenState);
        assertTrue(game.running);
        String[] lines = (String[]) get(game, "wrappedLines");
        // The question is wrapped over several lines, so joining the first three and trimming
        // rebuilds it whole.
        assertEquals("DO YOU WANT SOUND IN THE GAME?", (lines[0] + lines[1] + lines[2]).trim());
        // Right soft answers no: the splash (-1) follows at once, and soundSetting is still 0 when
        // the menu appears.
        press(RIGHT_SOFT);
        assertEquals(-1, game.screenState);
        waitFor(0);
        assertEquals(0, getInt(game, "soundSetting"));
    }

    @Test
    public void yesTurnsSoundOnAndTheSplashShowsTwoImagesForAboutTwoSecondsEach() throws Exception {
        m game = start(false);
        // Left soft answers yes; the clock is read right after, so the splash length is measured
        // from this point.
        press(LEFT_SOFT);
        long shown = System.currentTimeMillis();
        assertEquals(-1, game.screenState);
        assertEquals(1, getInt(game, "soundSetting"));
        assertEquals(0, getInt(game, "splashFrame"));
        // At 2.5 s the splash is on its second image; the menu comes no sooner than 3.8 s after
        // yes, about two seconds per image.
        Thread.sleep(2500);
        assertEquals(1, getInt(game, "splashFrame"));
        waitFor(0);
        assertTrue(System.currentTimeMillis() - shown >= 3800);
    }

    @Test
    public void mainMenuMovesWrapsAndSelectsWithFireOrTheLeftSoftKey() throws Exception {
        m game = menu(false);
        // Up from the first of six items wraps to the last (5), and down wraps back to 0.
        press(UP);
        assertEquals(5, getInt(game, "selectedItem"));
        press(DOWN);
        assertEquals(0, getInt(game, "selectedItem"));
        // Item 1 opens game options (5); after back, two downs and the left soft key select item
        // 2, the high scores screen (6).
        choose(1);
        assertEquals(5, game.screenState);
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(6, game.screenState);
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);
    }

    @Test
    public void aRoundJudgesHitAndPassingNotesAndEndsInResultsAfterOneHundred() throws Exception {
        // menu(true) empties both stores first, and fastest makes the round run at the fastest
        // level.
        m game = menu(true);
        fastest();
        // The first 20 notes are hit and the other 80 pass, so every hit rates perfect or great
        // and every pass is a miss.
        n board = playRound(100, 20);
        assertEquals(100, board.getNoteCountValue());
        int hits = board.getPerfectCount() + board.getGreatCount();
        assertEquals(20, hits);
        assertEquals(0, board.getGoodCount() + board.getOkayCount());
        assertEquals(80, board.getMissCount());
        // For example, 12 perfect and 8 great give 120 + 48 - 400 = -232.
        assertEquals(10 * board.getPerfectCount() + 6 * board.getGreatCount() - 5 * 80, board.getScore());
        assertEquals(20, board.getMaxStreak());
        // A streak of 20 is above 5 and 15 but under 50, so the lamp and pillar lights exist and
        // the chandelier does not.
        assertNotNull("the lamp lit above 5", get(game, "lampSprite"));
        assertNotNull("the pillar lights above 15", get(game, "lightSprites"));
        assertNull("no chandelier below 50", get(game, "chandelierSprite"));

        // Waits until the results have slid fully in, so paint draws them in their final place.
        while (getInt(game, "slideOffset") != 0) {
            Thread.sleep(10);
        }
        TextRecorder screen = new TextRecorder();
        game.paint(screen);
        String text = screen.text.toString();
        // TextRecorder ends each drawn string with '|', so a label and a value drawn apart read as
        // 'MAX COMBO:| 20|'.
        assertTrue(text, text.indexOf("SCORE: " + board.getScore() + "| FROM 1000.|MAX COMBO:| 20|") >= 0);
        assertTrue(text, text.indexOf("MISSES   :| 80|") >= 0);
    }

    @Test
    public void pauseOffersResumeAndQuitAsksBeforeLeavingTheRound() throws Exception {
        m game = menu(false);
        // Fire on item 0 starts a round, and right soft pauses it into the in-game menu (1).
        press(FIRE);
        waitFor(20);
        press(RIGHT_SOFT);
        assertEquals(1, game.screenState);
        n board = (n) get(game, "board");
        int notes = board.getNoteCountValue();
        // While paused for half a second the note count must stay put: no notes spawn.
        Thread.sleep(500);
        assertEquals("no notes while paused", notes, board.getNoteCountValue());
        // Fire on the first in-game item resumes the round (20).
        press(FIRE);
        assertEquals(20, game.screenState);
        press(RIGHT_SOFT);
        // In-game item 2 asks before quitting (22); right soft answers no and returns to the
        // in-game menu, left soft answers yes and goes to the main menu.
        choose(2);
        assertEquals(22, game.screenState);
        press(RIGHT_SOFT);
        assertEquals(1, game.screenState);
        choose(2);
        press(LEFT_SOFT);
        assertEquals(0, game.screenState);
    }

    @Test
    public void resultsLeadToNameEntryOnlyForATopThreeScoreOrCombo() throws Exception {
        m game = menu(true);
        fastest();
        // With every note missed there is nothing to enter, so results lead straight to the high
        // scores (6) and skip name entry.
        playRound(5, 0);
        press(RIGHT_SOFT);
        assertEquals("all missed: no table entry", 6, game.screenState);
        // Back to the menu, then a round with two hits: its combo of 2 enters the empty combo
        // table even though the score is negative.
        press(RIGHT_SOFT);
        n board = playRound(5, 2);
        assertTrue(board.getScore() < 0);
        press(RIGHT_SOFT);
        // Name entry (12) takes keypad letters: two presses of 8 give U and one of 4 gives G, and
        // the store keeps the name padded to six characters.
        assertEquals(12, game.screenState);
        press('8');
        press('8');
        press('4');
        press(RIGHT_SOFT);
        assertEquals(6, game.screenState);
        assertTrue(readStore("HighCombosSnake").indexOf("2 UG    \n") >= 0);
        // The negative score does not enter the score table, so the name appears only among the
        // combos.
        assertTrue(readStore("HighScoreSnake").indexOf("UG") < 0);
    }

    @Test
    public void highScoreListsShowTheRecordedComboAndOutliveARestart() throws Exception {
        m game = menu(true);
        fastest();
        playRound(5, 2);
        press(RIGHT_SOFT);
        // One press of 2 gives the name A; its combo of 2 becomes the only combo row, and the
        // score list draws no rows.
        press('2');
        press(RIGHT_SOFT);
        assertEquals(6, game.screenState);
        assertEquals("A     |2|", highScoreRows(game, 1));
        assertEquals("no score entered its table", "", highScoreRows(game, 0));

        // After the high scores screen the state is not 0, so menu(false) restarts the game;
        // reading the same row again shows the store outlives the restart.
        game = menu(false);
        choose(2);
        assertEquals(6, game.screenState);
        assertEquals("A     |2|", highScoreRows(game, 1));
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);
    }

    /** Selects a list on the high scores screen and returns the rows it draws. */
    private static String highScoreRows(m game, int list) throws Exception {
        // Up picks the score list and down the combo list, and fire shows it.
        press(list == 0 ? UP : DOWN);
        press(FIRE);
        TextRecorder screen = new TextRecorder();
        game.paint(screen);
        String text = screen.text.toString();
        // The rows are the strings drawn after the last BACK and before SELECT; adding 5 skips
        // 'BACK|' itself.
        int end = text.indexOf("SELECT|");
        return text.substring(text.lastIndexOf("BACK|", end) + 5, end);
    }

    @Test
    public void gameLevelSetsTheSpeedAndSpawnHoldOfTheNextRound() throws Exception {
        m game = menu(true);
        choose(1);
        assertEquals(5, game.screenState);
        assertEquals("level 1 highlighted", 0, getInt(game, "selectedItem"));
        // Two downs move the highlight from level 1 to level 3, and right soft leaves while
        // keeping it, as item 2 is highlighted on reopening.
        press(DOWN);
        press(DOWN);
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);
        choose(1);
        assertEquals(2, getInt(game, "selectedItem"));
        press(RIGHT_SOFT);
        press(FIRE);
        waitFor(20);
        n board = (n) get(game, "board");
        // Level 3 gives the next round speed 4 and a spawn hold of 9.
        assertEquals(4, board.getSpeed());
        assertEquals(9, getInt(board, "holdDelay"));
    }

    @Test
    public void soundsMenuSetsSoundAndVolumeAsTheCursorMovesAndReturnsWhereItCameFrom() throws Exception {
        m game = menu(false);
        // Item 3 opens sounds (2), and each step down sets sound and volume to the cursor's place,
        // 1 to 3; the fourth step, OFF, sets sound to 0.
        choose(3);
        assertEquals(2, game.screenState);
        assertEquals(0, getInt(game, "selectedItem"));
        for (int level = 1; level <= 3; level++) {
            press(DOWN);
            assertEquals(level, getInt(game, "soundSetting"));
            assertEquals(level, getInt(game, "volumeLevel"));
        }
        press(DOWN);
        assertEquals("OFF", 0, getInt(game, "soundSetting"));
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);

        // Item 1 of a round's in-game menu opens the same sounds screen, and back returns to the
        // in-game menu, not the main menu.
        press(FIRE);
        waitFor(20);
        press(RIGHT_SOFT);
        choose(1);
        assertEquals(2, game.screenState);
        press(RIGHT_SOFT);
        assertEquals("back to the in-game menu", 1, game.screenState);
    }

    @Test
    public void helpWrapsTheIntroductionAndScrolls() throws Exception {
        m game = menu(false);
        // Item 4 opens help (10); its first wrapped line is the INTRODUCTION heading with a
        // trailing space.
        choose(4);
        assertEquals(10, game.screenState);
        String[] lines = (String[]) get(game, "wrappedLines");
        assertEquals("INTRODUCTION ", lines[0]);
        // Up at the top stays at offset 0, while down then up moves one line and back.
        press(UP);
        assertEquals(0, getInt(game, "scrollOffset"));
        press(DOWN);
        assertEquals(1, getInt(game, "scrollOffset"));
        press(UP);
        assertEquals(0, getInt(game, "scrollOffset"));
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);
    }

    @Test
    public void exitAsksThenEndsTheLoopAndTellsTheHost() throws Exception {
        m game = menu(false);
        // Up from item 0 wraps to exit, which asks first (23); right soft answers no.
        press(UP);
        press(FIRE);
        assertEquals(23, game.screenState);
        press(RIGHT_SOFT);
        assertEquals(0, game.screenState);
        press(UP);
        press(FIRE);
        // Yes ends the loop: running turns false, the thread stops within 2 s, and the host no
        // longer has this MIDlet as current.
        press(LEFT_SOFT);
        Thread loop = (Thread) get(game, "thread");
        loop.join(2000);
        assertFalse(game.running);
        assertFalse(loop.isAlive());
        assertNotSame("destroyed in the host", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hiddenScreenPausesTheRoundOrOffersToResumeAndTheHostsDestroyStopsTheLoop() throws Exception {
        m game = menu(false);
        choose(4);
        assertEquals(10, game.screenState);
        Display display = Display.getDisplay(midlet);
        // Another screen shown over help gives the resume offer (30); back on the canvas, left
        // soft returns to help.
        display.setCurrent(new Form("call"));
        waitFor(30);
        display.setCurrent(game);
        Thread.sleep(200);
        press(LEFT_SOFT);
        assertEquals("back to help", 10, game.screenState);
        press(RIGHT_SOFT);

        // Hidden during a round, the game pauses into the in-game menu (1) instead.
        press(FIRE);
        waitFor(20);
        display.setCurrent(new Form("call"));
        waitFor(1);
        display.setCurrent(game);
        Thread.sleep(200);

        // The host's destroyApp must also end the loop thread.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread loop = (Thread) get(game, "thread");
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void musicPlaysInTheRoundAndResultsOnlyWithANewTrackEachRound() throws Exception {
        m game = start(false);
        // Sound is on, but the menu's player does not play; starting a round puts a different
        // player in slot 0.
        press(LEFT_SOFT);
        waitFor(0);
        Player menuTrack = ((Player[]) get(game, "players"))[0];
        assertTrue(menuTrack.getState() != Player.STARTED);
        press(FIRE);
        waitFor(20);
        Player roundTrack = ((Player[]) get(game, "players"))[0];
        assertNotSame(menuTrack, roundTrack);
        waitForPlayer(roundTrack, true);
        // Pausing stops the round's track, and resuming with fire starts it again.
        press(RIGHT_SOFT);
        waitForPlayer(roundTrack, false);
        press(FIRE);
        waitForPlayer(roundTrack, true);

        set(get(game, "board"), "noteCount", new Integer(100));
        // With noteCount forced to 100 the round ends; the track keeps playing on results, and
        // leaving them brings a new track.
        waitFor(21);
        Thread.sleep(300);
        assertEquals(Player.STARTED, roundTrack.getState());
        press(RIGHT_SOFT);
        assertNotSame("a new track after the results", roundTrack, ((Player[]) get(game, "players"))[0]);
    }

    /**
     * Polls every 10 ms, for about 3 s at most, until the player's started state matches, and
     * fails otherwise.
     */
    private static void waitForPlayer(Player player, boolean started) throws InterruptedException {
        for (int t = 0; (player.getState() == Player.STARTED) != started; t++) {
            if (t > 300) fail("player started: " + !started);
            Thread.sleep(10);
        }
    }

    @Test
    public void classManagerClearsAndReinitialisesAClassByName() throws Exception {
        // cleanClass zeroes m's checked statics, the rating constants among them, and reinitClass
        // restores their first values; other or unknown class names leave m as it is.
        ClassManager.cleanClass("m");
        assertEquals(0, m.perfectRating + m.missedRating + m.goodRating + m.okayRating + m.greatRating);
        assertEquals(0, staticInt("maxNameSize"));
        ClassManager.reinitClass("m");
        assertEquals(1, m.perfectRating);
        assertEquals(5, m.greatRating);
        assertEquals(6, staticInt("maxNameSize"));
        assertEquals(1000L, ((Long) staticField("keyTimeoutMillis")).longValue());
        ClassManager.cleanClass("j");
        ClassManager.cleanClass("unknown");
        assertEquals("other names do nothing", 1, m.perfectRating);
    }

    /**
     * Reads a private static field of m by reflection; the receiver is null because the field is
     * static.
     */
    private static Object staticField(String name) throws Exception {
        java.lang.reflect.Field f = m.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Unboxes the field as an Integer, so a field of any other type fails with a
     * ClassCastException.
     */
    private static int staticInt(String name) throws Exception {
        return ((Integer) staticField(name)).intValue();
    }
}
