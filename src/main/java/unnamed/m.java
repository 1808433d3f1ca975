/*
 * Runs every screen of a 128x128 rhythm game on one full-screen canvas, driven by a single thread
 * that start() launches. The run loop handles at most one key per tick and advances the current
 * screen, which screenState selects. It then paints, starts or stops the MIDI player, and sleeps
 * so that a tick lasts about 50 ms. Menus, prompts and labels come from per-language string tables
 * indexed by screenState and language. High scores and high combos are kept three per table in two
 * record stores, and compare orders them. When the loop ends the thread stops the sound and
 * destroys the midlet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

/**
 * Implements RecordComparator so that loadScores can pass this object to enumerateRecords; compare
 * orders score records by their leading int.
 */
public final class m extends GameCanvas
        implements Runnable, RecordComparator {

    /**
     * Owner whose destroyApp(true) is called once the run loop exits.
     */
    private GameMidlet midlet;
    /**
     * Loop flag for run. The back key on state 50 or confirming the exit prompt in state 23 clears
     * it, which ends the loop and then the application.
     */
    public boolean running;
    private Thread thread;
    /**
     * States: -2 sound prompt, -1 splash, 0 main menu, 1 in-game menu, 2 sounds, 3 language, 5
     * level, 6 high scores, 10 help, 12 name entry, 20 round, 21 results, 22 quit prompt, 23 exit
     * prompt, 30 paused, 50 expired. Values 0 to 6 also index the menu tables, so updateMenuLayout
     * may only be called in those states.
     */
    public int screenState;
    /**
     * X positions of the left and right soft-key labels; drawSoftKeys recomputes both every time
     * it draws a label.
     */
    private int leftX;
    private int rightX;
    /**
     * Top of the soft-key label band, fixed once in the constructor from the bold font's line
     * height.
     */
    private int softY;
    /**
     * Index into backgrounds while in state -1: image 0 first, then image 1 with the title, each
     * held for about two seconds.
     */
    private int splashFrame;
    private Image[] backgrounds;
    /**
     * Time the current splash frame began; run compares it with the clock to advance the splash.
     */
    private long lastTick;
    /**
     * Last code seen by keyPressed. hasKey keeps it pending until the next run tick consumes it,
     * so a second press before that tick overwrites the first.
     */
    private int keyCode;
    private boolean hasKey;
    private static Font defaultFont;
    /**
     * Number of wrapped lines that fit in the clip height last passed to drawWrappedText; the DOWN
     * handling and the scroll arrows compare it with lineCount.
     */
    private static int visibleLines;
    /**
     * Number of lines wrapText produced for the text currently on screen.
     */
    private static int lineCount;
    /**
     * Output of wrapText, reallocated with 150 slots on each call; unfilled slots stay null and
     * drawWrappedText skips them.
     */
    private static String[] wrappedLines;
    /**
     * charWidth and lineHeight are shared by all layout code and describe whichever font
     * updateFontMetrics selected last, so the order of calls decides which font's size a position
     * is based on.
     */
    private static int charWidth;
    private static int lineHeight;
    /**
     * Index of the first wrapped line drawn; UP and DOWN move it in the text screens.
     */
    private static int scrollOffset;
    /**
     * In state 6 these pick which list is drawn below the menu; every route into state 6 clears
     * both first.
     */
    private boolean showHighScores = false;
    private boolean showHighCombos = false;
    /**
     * 0 traditional Chinese, 1 simplified Chinese, 2 English; this matches the row order of the
     * language menu and indexes the prompt arrays directly.
     */
    public int language = 2;
    private Image titleImage;
    private int anchor = 0;
    /**
     * Rows are indexed by screenState (0 to 6) and items by selectedItem. The order of row 2
     * matches the soundSetting values, row 3 matches the language values, and row 5 gives
     * startLevel minus one.
     */
    private String[][] traditionalMenus = {
            {"遊戲", "選擇", "分數", "聲音", "語言", "幫助", "退出"},
            {"重新開始", "聲音", "離開"},
            {"關", "低", "中", "高"},
            {"繁體中文", "簡體中文", "英文"},
            {"開始遊戲", "遊戲級別"},
            {"最慢速", "慢速", "中速", "快速", "最快速"},
            {"最高得分", "最大連擊次數"}
    };
    private String[][] simplifiedMenus = {
            {"游戏", "选择", "分数", "声音", "語言", "帮助", "退出"},
            {"重新开始", "声音", "离开"},
            {"关", "低", "中", "高"},
            {"繁体中文", "简体中文", "英文"},
            {"开始游戏", "游戏级别"},
            {"最慢速", "慢速", "中速", "快速 ", "最快速"},
            {"最高得分", "最大连击次数"}
    };
    private String[][] englishMenus = {
            {"GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "HELP", "EXIT"},
            {"RESUME", "SOUNDS", "QUIT"},
            {"OFF", "LOW", "MEDIUM", "HIGH"},
            {"TRADITIONAL", "SIMPLIFIED", "ENGLISH"},
            {"PLAY GAME", "GAME LEVEL"},
            {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
            {"MAX SCORES", "MAX COMBOS"}
    };
    /**
     * A '~' in these texts forces a line break in wrapText, and a '~' that opens a line adds no
     * line of its own.
     */
    private String[] introTexts = {
            "介紹～ ~ 適當地彈奏您的樂器, 以順利安全地迷住眼鏡蛇王 .~ 如何玩 ~ 嘗試按下方向或數字鍵, 讓相應的箭頭完美重疊。",
            "介绍 ~ 适当地弹奏您的乐器, 以顺利安全地迷住眼镜蛇王.~如何玩 ~ 尝试按下方向或数字键, 让相应的箭头完美重迭。",
            "INTRODUCTION ~ Stay alert lest you become seduced by the stunning temptress in blue.~ ~HOW TO PLAY ~ Try to press the direction or number key when the corresponding arrows overlap perfectly."
    };
    /**
     * quitPrompts, exitPrompts and soundPrompts hold the texts of states 22, 23 and -2, one per
     * language; each is wrapped into wrappedLines as its screen is entered.
     */
    private String[] quitPrompts = {"確認離開遊戲?", "确认离开游戏?", "ARE YOU SURE YOU WANT TO QUIT THE GAME?"};
    private String[] exitPrompts = {"確認退出遊戲?", "确认退出游戏?", "ARE YOU SURE YOU WANT TO EXIT THE GAME?"};
    private String[] soundPrompts = {"遊戲進行中開聲音?", "游戏进行中开声音?", "DO YOU WANT SOUND IN THE GAME?"};
    /**
     * Set by updateMenuLayout from the active menu row; UP and DOWN wrap selectedItem within 0 to
     * itemCount - 1.
     */
    private int itemCount;
    /**
     * Base y of the current menu as computed by updateMenuLayout; drawMenu shifts it temporarily
     * on screens that draw a header and puts it back afterwards.
     */
    private int menuTop;
    private int selectedItem;
    /**
     * scoreNames/scores and comboNames/comboCounts hold three entries each. After loadScores,
     * index 0 is the largest and index 2 the smallest, and index 2 is the slot a new entry
     * replaces.
     */
    private String[] scoreNames;
    private int[] scores;
    private String[] comboNames;
    private int[] comboCounts;
    /**
     * Record stores behind the two tables. loadScores and saveScores close them, so recordScore
     * and recordCombo reopen a store before loading it again.
     */
    private RecordStore scoreStore;
    private RecordStore comboStore;
    private char[] nameChars = {'A', 'A', 'A'};
    private byte nameCursor = 0;
    private char[][] keyLetters = {
            {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
            {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
    };
    private Image arrowImage;
    private Image frameImage;
    private Image dancerFrameImage;
    private Image borderTopImage;
    private Image dashImage;
    /**
     * 0 keeps music off; 1 to 3 let run start the player during states 20 and 21. The sound prompt
     * sets 1 or 0, and the sounds menu sets the selected row.
     */
    private int soundSetting;
    /**
     * Holds one player, at index 0; changeSong closes it and puts a new one in its place.
     */
    private Player[] players;
    /**
     * Indexed by nextRandom(3), giving 0 to 2.
     */
    private String[] midiPaths = {"/baladi.mid", "/baladi.mid", "/baladi.mid"};
    /**
     * -1 until run first starts the player, then the index that was started; stopSound does
     * nothing while it is -1.
     */
    private int playingIndex;
    /**
     * 1 when the sounds menu was opened from the in-game menu, so that the back key returns to
     * state 1; 0 sends it to the main menu.
     */
    private int returnToGame;
    /**
     * Screen that select restores from state 30; hideNotify fills it.
     */
    private int pausedState;
    /**
     * Animated marker beside the selected menu item. Its position also sets the band in which
     * drawText uses the blinking highlight color.
     */
    private Sprite selector;
    /**
     * Positions of the 15 falling glitter flakes that drawDecorations animates once the streak
     * passes 80.
     */
    private int[] glitterX;
    private int[] glitterY;
    private Image[] glitterImages;
    private Random random;
    private Image haremImage;
    private Image curtainImage;
    private Image pinkCurtainImage;
    private Image dancerImage;
    private Image sleepingDancerImage;
    private Sprite dancerSprite;
    private Sprite[] starSprites;
    private Sprite[] lightSprites;
    private Sprite lampSprite;
    private Sprite chandelierSprite;
    private Sprite curtainSprite;
    private int starCount = 5;
    /**
     * How far each curtain half has moved off screen, from 0 (closed, meeting in the middle) to 64
     * (fully open).
     */
    private int slideOffset = 0;
    /**
     * How many of the five lights drawDecorations paints. It grows by one every five round ticks
     * while the streak is above 15 and drops back to 0 otherwise.
     */
    private int lightsLit = 0;
    public int rating;
    /**
     * The static initializer and staticClinitSuperClone set these to 1 through 5;
     * staticSuperCleaningRoutine zeroes them.
     */
    public static int perfectRating;
    public static int missedRating;
    public static int goodRating;
    public static int okayRating;
    public static int greatRating;
    /**
     * Capacity that keyReleased checks before adding a new letter; 6 matches the length of
     * nameBuffer.
     */
    private static int maxNameSize;
    /**
     * While true, and outside state 20, keyReleased edits nameBuffer; run sets it when name entry
     * begins.
     */
    private boolean enteringName;
    /**
     * Name typed in state 12. recordScore and recordCombo store it as is, trailing padding spaces
     * included.
     */
    private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' '};
    private int nameSize = 0;
    /**
     * Multi-tap counter: how many extra presses of lastDigit arrived before keyTimeout passed.
     */
    private int repeatCount;
    private int lastDigit = -1;
    /**
     * Clock time after which another press of lastDigit starts a new letter instead of cycling the
     * last one.
     */
    private long keyTimeout;
    private static long keyTimeoutMillis;
    /**
     * Song index of the current player, so that changeSong can pick a different one.
     */
    private int previousTrack;
    private VolumeControl volumeControl;
    /**
     * Volume step from 1 to 3; applyVolume multiplies it by 30, and 0 skips setting the level.
     */
    private int volumeLevel;
    private int savedVolume;
    /**
     * Painted after the board on every round frame and handed out through getLayers.
     */
    private LayerManager layers;
    private n board;
    /**
     * Snapshots of getKeyStates for the current and the previous round tick; isKeyJustPressed
     * compares the two.
     */
    private int keyStates;
    private int previousKeyStates;
    /**
     * Counts round ticks; the animation steps fire when it is a multiple of 3, 5 or 50.
     */
    private int frameTick;
    /**
     * Counts menu frames; drawText derives the blinking highlight color from it.
     */
    private int textTick = 0;
    /**
     * Equal to 0x89E5FA, the normal menu text color, until drawText first switches it.
     */
    private int highlightColor = 9037306;
    private Font comboFont;
    private Font boldFont;
    private Font plainFont;
    /**
     * Level 1 to 5, taken from the level menu when that menu is left with the back key;
     * configureBoard reads it each time a round starts.
     */
    private int startLevel;
    /**
     * State of nextRandom, seeded from the clock in the constructor.
     */
    private static int randomSeed;

    /**
     * Builds the whole game before the loop starts. loadImages(1) must run first because it
     * creates the fonts that updateFontMetrics reads. The constructor then loads the score tables,
     * wraps the first prompt, opens a song and enters state -2.
     */
    public m(GameMidlet theMidlet) {
        super(false);
        midlet = theMidlet;
        random = new Random();
        setFullScreenMode(true);
        backgrounds = new Image[2];
        loadImages(1);
        updateFontMetrics(0);
        // With a bold line height of 12 this gives softY = 128 - 12 - 3 = 113, so the soft-key
        // labels sit at y 115.
        softY = 128 - lineHeight - 1 - 2;
        leftX = 1;
        rightX = 123;
        randomSeed = (int) System.currentTimeMillis();

        // Runs while startLevel is still 0, so the first configureBoard call gets level 0.
        // startLevel becomes 1 below, and every round start configures the board again.
        initGame();

        scoreNames = new String[3];
        scores = new int[3];
        comboNames = new String[3];
        comboCounts = new int[3];
        // If opening either store throws, finally still calls loadScores. The null store makes
        // loadScores throw and catch internally, which leaves null names and zero values that
        // state 6 does not draw.
        try {
            scoreStore = CalraRel.openRecordStore("HighScoreSnake", true, "m");
            comboStore = CalraRel.openRecordStore("HighCombosSnake", true, "m");
        } catch (RecordStoreNotFoundException ignore) {
        } catch (RecordStoreException rse) {
            CalraRel.out.println("Record Store Exception " + rse);
        } finally {
            loadScores("HighScoreSnake", scoreNames, scores, scoreStore);
            loadScores("HighCombosSnake", comboNames, comboCounts, comboStore);
        }

        // The sound prompt is the first screen, so its text is wrapped here rather than on a menu
        // choice.
        lineCount = wrapText(soundPrompts[language], 118, 1);
        scrollOffset = 0;
        screenState = -2;
        loadRandomSong();
        startLevel = 1;
    }

    /**
     * When the canvas returns to view in the in-game menu, the menu layout is recomputed.
     */
    protected final void showNotify() {
        if (screenState == 1) {
            updateMenuLayout();
        }
    }

    /**
     * Leaving view stops the music. A running round drops to the in-game menu; any other screen
     * except the menus already left this way is remembered in pausedState and replaced by the
     * pause screen 30.
     */
    protected final void hideNotify() {
        stopSound();
        if (screenState == 20) {
            screenState = 1;
            updateMenuLayout();
        } else {
            if (screenState != 30 && screenState != 1) {
                pausedState = screenState;
                screenState = 30;
            }
        }
    }

    /**
     * Creates and starts the game thread; run keeps looping until running becomes false.
     */
    public final void start() {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Main loop. Each tick handles the pending key, advances the current state, paints and
     * flushes, syncs the music with the state, and sleeps out the rest of 50 ms. Any exception
     * ends the loop and skips the shutdown steps.
     */
    public final void run() {
        Graphics g = getGraphics();
        try {
            while (running) {
                long gameTime = System.currentTimeMillis();
                if (hasKey) {
                    // -6 goes to handleSelect in every state, including those where FIRE is
                    // ignored, so the yes answer on screens 22, 23 and -2 comes only from this
                    // key.
                    if (keyCode == -6) {
                        handleSelect();
                    } else {
                        // -7 acts as back, and each state picks its own target; the help screens
                        // 10 and 11 go straight to the main menu through the else branch.
                        if (keyCode == -7) {
                            if (screenState != 10 && screenState != 11) {
                                // Back during a round opens the in-game menu; the round itself is
                                // left as it is.
                                if (screenState == 20) {
                                    screenState = 1;
                                    updateMenuLayout();
                                } else {
                                    // Leaving name entry with at least one character saves to
                                    // whichever tables the result still qualifies for, then shows
                                    // the high scores. With an empty name no branch below matches
                                    // and the key does nothing.
                                    if (screenState == 12 && nameSize > 0) {
                                        returnToGame = 1;
                                        if (isHighScore(board.getScore())) {
                                            recordScore(board.getScore());
                                        }
                                        if (isHighCombo(board.getMaxStreak())) {
                                            recordCombo(board.getMaxStreak());
                                        }
                                        screenState = 6;
                                        showHighScores = false;
                                        showHighCombos = false;
                                        updateMenuLayout();
                                    } else {
                                        if (screenState == 6) {
                                            screenState = 0;
                                            showHighScores = false;
                                            showHighCombos = false;
                                            updateMenuLayout();
                                        } else {
                                            // Back on the expired screen ends the loop and with it
                                            // the application.
                                            if (screenState == 50) {
                                                running = false;
                                            } else {
                                                if (screenState == 22) {
                                                    screenState = 1;
                                                    updateMenuLayout();
                                                } else {
                                                    if (screenState == 23
                                                            || screenState == 4) {
                                                        screenState = 0;
                                                        updateMenuLayout();
                                                    } else {
                                                        // Declining the sound prompt starts the splash with
                                                        // music off; accepting it through handleSelect sets
                                                        // soundSetting to 1 instead.
                                                        if (screenState == -2) {
                                                            soundSetting = 0;
                                                            screenState = -1;
                                                            splashFrame = 0;
                                                            lastTick = System.currentTimeMillis();
                                                        } else {
                                                            // Sounds (2) and language (3) return to the in-game
                                                            // menu or the main menu, depending on where they
                                                            // were opened from.
                                                            if (screenState == 2) {
                                                                if (returnToGame == 1) {
                                                                    screenState = 1;
                                                                    updateMenuLayout();
                                                                } else {
                                                                    screenState = 0;
                                                                    updateMenuLayout();
                                                                }
                                                            } else {
                                                                if (screenState == 3) {
                                                                    if (returnToGame == 1) {
                                                                        screenState = 1;
                                                                        updateMenuLayout();
                                                                    } else {
                                                                        screenState = 0;
                                                                        updateMenuLayout();
                                                                    }
                                                                } else {
                                                                    // Leaving the results loads a new song. The game
                                                                    // goes to name entry, with nameBuffer cleared, only
                                                                    // when the score or the streak qualifies for a
                                                                    // table; otherwise it shows the high-score screen.
                                                                    if (screenState == 21) {
                                                                        changeSong();
                                                                        if (isHighScore(board.getScore()) || isHighCombo(board.getMaxStreak())) {
                                                                            nameCursor = 0;
                                                                            screenState = 12;
                                                                            for (int nameIndex = maxNameSize - 1; nameIndex >= 0; nameIndex--) {
                                                                                nameBuffer[nameIndex] = ' ';
                                                                            }
                                                                            nameSize = 0;
                                                                            enteringName = true;
                                                                        } else {
                                                                            screenState = 6;
                                                                            showHighScores = false;
                                                                            showHighCombos = false;
                                                                            updateMenuLayout();
                                                                        }
                                                                    } else {
                                                                        // The level menu commits its choice on back: row 0
                                                                        // gives level 1 and row 4 gives level 5.
                                                                        if (screenState == 5) {
                                                                            startLevel = selectedItem + 1;
                                                                            screenState = 0;
                                                                            updateMenuLayout();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                screenState = 0;
                                updateMenuLayout();
                            }
                        } else {
                            if (screenState == 12 && keyCode >= '2'
                                    && keyCode <= '9') {
                                nameChars[nameCursor] = keyLetters[keyCode - '2'][0];
                            } else {
                                // During a round, directions are read through getKeyStates
                                // instead, so game actions are not dispatched here.
                                if (screenState != 20) {
                                    switch (getGameAction(keyCode)) {
                                        case UP: {
                                            // Menu rows wrap around: UP from row 0 lands on the
                                            // last row.
                                            if (screenState >= 0
                                                    && screenState <= 6) {
                                                if (selectedItem <= 0) {
                                                    selectedItem = itemCount - 1;
                                                } else {
                                                    selectedItem--;
                                                }
                                                // In the sounds menu, moving the cursor applies the
                                                // row at once. Row 0 turns music off, and rows 1 to
                                                // 3 also set volumeLevel and push it to the player.
                                                if (screenState == 2) {
                                                    soundSetting = selectedItem;
                                                    if (selectedItem >= 1) {
                                                        volumeLevel = selectedItem;
                                                        applyVolume(0);
                                                    }
                                                }
                                                // In the language menu, moving the cursor switches
                                                // the language immediately; the next layout and draw
                                                // use it.
                                                if (screenState == 3) {
                                                    language = selectedItem;
                                                    if (selectedItem >= 1) {
                                                        savedVolume = selectedItem;
                                                        applyVolume(0);
                                                    }
                                                }
                                            }
                                            // Scrolling up stops at the first line.
                                            if ((screenState == 10 || screenState == 11)
                                                    && scrollOffset > 0) {
                                                scrollOffset--;
                                            }
                                            if (screenState == 12) {
                                                if (nameChars[nameCursor] == 'A') {
                                                    nameChars[nameCursor] = 'Z';
                                                } else {
                                                    nameChars[nameCursor]--;
                                                }
                                            }
                                            break;
                                        }
                                        case DOWN: {
                                            if (screenState >= 0
                                                    && screenState <= 6) {
                                                if (selectedItem >= itemCount - 1) {
                                                    selectedItem = 0;
                                                } else {
                                                    selectedItem++;
                                                }
                                                if (screenState == 2) {
                                                    soundSetting = selectedItem;
                                                    if (selectedItem >= 1) {
                                                        volumeLevel = selectedItem;
                                                        applyVolume(0);
                                                    }
                                                }
                                                if (screenState == 3) {
                                                    language = selectedItem;
                                                    if (selectedItem >= 1) {
                                                        savedVolume = selectedItem;
                                                    }
                                                }
                                            }
                                            if (screenState == 10
                                                    || screenState == 11) {
                                                // Scrolling down stops once the last line is
                                                // visible: with 10 lines and 4 visible, the offset
                                                // tops out at 6.
                                                if (scrollOffset + visibleLines < lineCount) {
                                                    scrollOffset++;
                                                }
                                            } else {
                                                if (screenState == 12) {
                                                    if (nameChars[nameCursor] == 'Z') {
                                                        nameChars[nameCursor] = 'A';
                                                    } else {
                                                        nameChars[nameCursor]++;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case RIGHT: {
                                            if (screenState == 12) {
                                                nameCursor++;
                                                if (nameCursor > 2) {
                                                    nameCursor = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case LEFT: {
                                            if (screenState == 12) {
                                                nameCursor--;
                                                if (nameCursor < 0) {
                                                    nameCursor = 2;
                                                }
                                            }
                                            break;
                                        }
                                        // FIRE is ignored in the round, in name entry and on the
                                        // three yes/no screens; there only key -6 accepts.
                                        case FIRE: {
                                            if (screenState != 20
                                                    && screenState != 12
                                                    && screenState != 22
                                                    && screenState != 23
                                                    && screenState != -2) {
                                                handleSelect();
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Cleared after dispatch, so each tick handles at most one key.
                    hasKey = false;
                }
                switch (screenState) {
                    case -1: {
                        // Each splash image stays for about 2000 ms. After image 1 the main menu
                        // opens and image 0 is released for good.
                        if (System.currentTimeMillis() - lastTick > 2000) {
                            splashFrame++;
                            if (splashFrame >= 2) {
                                screenState = 0;
                                updateMenuLayout();
                                releaseImages(1);
                            }
                            lastTick = System.currentTimeMillis();
                        }
                    }
                    break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        // Menu screens only animate the selector marker.
                        selector.nextFrame();
                    }
                    break;
                    case 20: {
                        // The round goes on while getActiveNoteCount is nonzero or
                        // getNoteCountValue is zero. Once the first reaches zero while the second
                        // is not zero, the results screen takes over.
                        if (board.getActiveNoteCount() != 0
                                || board.getNoteCountValue() == 0) {
                            frameTick++;
                            // Both snapshots are taken before board.update so that
                            // isKeyJustPressed reports this tick's key edges during the update.
                            previousKeyStates = keyStates;
                            keyStates = getKeyStates();
                            board.update();
                        } else {
                            screenState = 21;
                        }
                    }
                    break;
                }
                // paint is called directly on the off-screen graphics; flushGraphics then copies
                // it to the display.
                paint(g);
                flushGraphics();
                // Music plays only during the round and the results screen (20 and 21). It is
                // stopped on every other screen.
                if (isShown() && soundSetting >= 1) {
                    if (screenState != 20 && screenState != 21) {
                        if (players[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    } else {
                        if (players[0].getState() != Player.STARTED) {
                            int songIndex = 0;
                            if (playingIndex != -1) {
                                if (playingIndex != songIndex) {
                                    stopSound();
                                }
                            }
                            try {
                                // A stopped player may not be prefetched any more, so it is
                                // prefetched again before start.
                                if (players[songIndex].getState() != Player.PREFETCHED) {
                                    players[songIndex].prefetch();
                                }
                                players[songIndex].start();
                                playingIndex = songIndex;
                            } catch (Exception soundError) {
                                CalraRel.out.println(" Play sound exception " + soundError.getMessage());
                            }
                        }
                    }
                }
                // Switching music off in the sounds menu also stops a song that is already
                // playing.
                if (soundSetting == 0 && playingIndex != -1) {
                    if (players[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                }
                int gameTimeTaken;
                // A tick that took 20 ms sleeps 30 ms, giving about 20 ticks a second; a tick
                // longer than 50 ms starts the next one at once.
                if ((gameTimeTaken = (int) (System.currentTimeMillis() - gameTime)) <= 50) {
                    int sleepDuration = 50 - gameTimeTaken;
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (Exception sleepError) {
                        CalraRel.out.println(" Thread Sleep Problem" + sleepError.getMessage());
                    }
                }
            }
            // Reached only after running turns false: the sound stops first, then the midlet is
            // destroyed.
            stopSound();
            midlet.destroyApp(true);
            releaseImages(2);
        } catch (Exception e) {
            CalraRel.out.println(" Exception in the main thread " + e.getMessage());
        }
    }

    /**
     * Clears the 128x128 area to black and draws the screen for screenState. The case groups
     * mirror the state update in run, and some cases change animation counters as they draw.
     */
    public final void paint(Graphics g) {
        int textY;
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        switch (screenState) {
            case -1: {
                // Image 0 is shown centred on its own; image 1 is the menu background with the
                // title over it.
                g.drawImage(backgrounds[splashFrame], 64, 64,
                        Graphics.HCENTER | Graphics.VCENTER);
                if (splashFrame == 1) {
                    g.drawImage(titleImage, 0, 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Advancing textTick here makes the selected menu item blink in drawText.
                textTick++;
                g.drawImage(backgrounds[1], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 0, 5, Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
            }
            break;
            case 6: {
                g.drawImage(backgrounds[1], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
                if (showHighScores) {
                    updateFontMetrics(1);
                    for (int scoreIndex = 0; scoreIndex < 3; scoreIndex++) {
                        // Only entries above zero are drawn, which hides the XXX/0 placeholders
                        // written into a fresh store. Rows start at 40 + 2 * lineHeight - 2 and
                        // are lineHeight + 1 apart.
                        if (scores[scoreIndex] > 0) {
                            drawText(g, "" + scoreNames[scoreIndex], 54,
                                    40 + 2 * lineHeight - 2 + scoreIndex * (lineHeight + 1),
                                    Graphics.TOP | Graphics.RIGHT, 1,
                                    false);
                            drawText(
                                    g,
                                    ""
                                            + scores[scoreIndex],
                                    (94),
                                    40 + 2
                                            * lineHeight
                                            - 2
                                            + (scoreIndex * (lineHeight + 1)),
                                    (Graphics.TOP | Graphics.LEFT), 1,
                                    false);
                        }
                    }
                } else {
                    if (showHighCombos) {
                        drawHighCombos(g);
                    }
                }
                if (language == 0) {
                    drawSoftKeys(g, "選擇", "回上頁");
                } else if (language == 1) {
                    drawSoftKeys(g, "选择", "回");
                } else {
                    drawSoftKeys(g, "SELECT", "BACK");
                }
            }
            break;
            case 12: {
                g.drawImage(backgrounds[1], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                updateFontMetrics(0);
                if (language == 0) {
                    drawText(g, "選擇繼續並輸入你的名字 ", 64, 64 - 2 * lineHeight,
                            Graphics.TOP | Graphics.HCENTER, 1,
                            true);
                } else {
                    if (language == 1) {
                        drawText(g, "选择继续并输入你的名字 ", 64, 64 - 2 * lineHeight,
                                Graphics.TOP | Graphics.HCENTER, 1,
                                true);
                    } else {
                        drawText(g, "ENTER YOUR NAME ", 64, 64 - 2 * lineHeight,
                                (Graphics.TOP | Graphics.HCENTER), 0,
                                true);
                    }
                }
                updateFontMetrics(1);
                // The underscore moves 3 px right of centre per typed character and sits 3 px
                // lower than the name.
                drawText(g, new String(nameBuffer), 64, 64 - lineHeight / 2,
                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "_", 64 + nameSize * 3, 64 - lineHeight / 2 + 3,
                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                g.setClip(0, 0, 128, 128);
                if (nameSize > 0) {
                    if (language == 0) {
                        drawSoftKeys(g, "清除", "下一頁");
                    } else {
                        if (language == 1) {
                            drawSoftKeys(g, "清除", "下一页");
                        } else {
                            drawSoftKeys(g, "CLEAR", "NEXT");
                        }
                    }
                }
            }
            break;
            case -2:
            case 10:
            case 22:
            case 23: {
                updateFontMetrics(1);
                g.drawImage(backgrounds[1], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 0, 5, Graphics.TOP | Graphics.LEFT);
                if (screenState == 10 || screenState == 11) {
                    String helpText = "";
                    if (screenState == 10) {
                        textTick = 18;
                        if (language == 0) {
                            helpText = "幫助";
                        } else {
                            if (language == 1) {
                                helpText = "帮助";
                            } else {
                                helpText = "HELP";
                            }
                        }
                    }
                    if (screenState == 11) {
                        if (language == 0) {
                            helpText = "關於";
                        } else {
                            if (language == 1) {
                                helpText = "关于";
                            } else {
                                helpText = "ABOUT";
                            }
                        }
                    }
                    g.translate(5, 0);
                    updateFontMetrics(1);
                    drawText(g, helpText, 64, 40, (Graphics.TOP | Graphics.HCENTER), 0, true);
                    updateFontMetrics(1);
                    textY = 45 + lineHeight;
                    // The help text starts under the heading and gets the height left below it:
                    // with a plain line height of 12 the clip is 128 - 68 = 60, so 5 lines show at
                    // once.
                    drawWrappedText(g, 64, textY, (Graphics.TOP | Graphics.HCENTER), 1, 0, 128 - (55 + lineHeight + 1));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else {
                        if (language == 1) {
                            drawSoftKeys(g, null, "回");
                        } else {
                            drawSoftKeys(g, null, "BACK");
                        }
                    }
                } else {
                    g.translate(5, 0);
                    textY = 64 - lineHeight;
                    // Prompt text starts one line above the centre; with a line height of 12 it
                    // gets 128 - 58 = 70 px, which is 5 lines.
                    drawWrappedText(g, 54, textY, (Graphics.TOP | Graphics.HCENTER), 1, 0, 128 - (45 + lineHeight + 1));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, "是", "否");
                    } else {
                        if (language == 1) {
                            drawSoftKeys(g, "是", "否");
                        } else {
                            drawSoftKeys(g, "YES", "NO");
                        }
                    }
                }
                // When lines are hidden above, the right half of arrows.png is drawn ending at x
                // 59. When more lines remain below, its left half is drawn starting at x 69.
                if (scrollOffset > 0) {
                    g.setClip(
                            59 - arrowImage.getWidth() / 2,
                            128 - arrowImage.getHeight(),
                            arrowImage.getWidth() / 2,
                            arrowImage.getHeight());
                    g.drawImage(
                            arrowImage,
                            59,
                            (128 - arrowImage.getHeight()),
                            (Graphics.TOP | Graphics.RIGHT));
                }
                if (scrollOffset + visibleLines < lineCount) {
                    g.setClip(69, 128 - arrowImage.getHeight(),
                            arrowImage.getWidth() / 2,
                            arrowImage.getHeight());
                    g.drawImage(arrowImage, 69, 128 - arrowImage.getHeight(),
                            (Graphics.TOP | Graphics.LEFT));
                }
                // The clip is reset so the next frame's clear covers the whole screen.
                g.setClip(0, 0, 128, 128);
            }
            break;
            // Pause screen entered from hideNotify; select returns to the remembered state.
            case 30: {
                updateFontMetrics(1);
                g.drawImage(backgrounds[1], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
                if (language == 0) {
                    drawText(g, "按選擇鍵繼續遊戲", 54, 64 - lineHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, "選擇", null);
                } else {
                    if (language == 1) {
                        drawText(g, "按选择键继续游戏", 54, 64 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, "选择", null);
                    } else {
                        drawText(g, "PRESS SELECT TO", 54, 64 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawText(g, "CONTINUE GAME", 54, 64 + lineHeight + 1,
                                Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, "SELECT", null);
                    }
                }
            }
            break;
            case 50: {
                if (language == 0) {
                    drawText(g, "遊戲已超過時間", 64, 64,
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, null, "退出");
                } else {
                    if (language == 1) {
                        drawText(g, "游戏已超过时间", 64, 64,
                                Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, null, "退出");
                    } else {
                        drawText(g, "GAME EXPIRED", 64, 64,
                                Graphics.TOP | Graphics.HCENTER, 1, false);
                        drawSoftKeys(g, null, "EXIT");
                    }
                }
            }
            break;
            case 21: {
                // On results the curtains close 1 px per frame, 64 frames from fully open, and the
                // score table appears only once they meet.
                if (slideOffset == 0) {
                    drawGameScreen(g);
                    drawCurtain(g);
                    drawScoreScreen(g);
                    if (language == 0) {
                        drawSoftKeys(g, null, "繼續");
                    } else {
                        if (language == 1) {
                            drawSoftKeys(g, null, "继续");
                        } else {
                            drawSoftKeys(g, null, "CONTINUE");
                        }
                    }
                } else {
                    slideOffset--;
                    drawGameScreen(g);
                    drawCurtain(g);
                }
            }
            break;
            case 20: {
                // A round starts with the curtains shut; they open 2 px per frame, taking 32
                // frames to reach 64, after which only the game screen is drawn.
                if (slideOffset == 64) {
                    drawGameScreen(g);
                } else {
                    slideOffset += 2;
                    drawGameScreen(g);
                    drawCurtain(g);
                }
            }
            break;
        }
    }

    /**
     * Only records the key; run processes it on its next tick, so menu logic never runs on the
     * input thread.
     */
    protected final void keyPressed(int keyCode) {
        hasKey = true;
        this.keyCode = keyCode;
    }

    // multi-tap name entry: repeated presses of a digit cycle through its letters
    protected final void keyReleased(int keyCode) {
        // Ignored during a round and after key 8 has ended entry.
        if (screenState != 20 && enteringName) {
            if (keyCode > '1' && keyCode <= '9') {
                // A repeat press of the same digit before keyTimeout, with a letter already typed,
                // replaces that letter: nameSize steps back one and the next letter in the cycle
                // is written in its place.
                if (lastDigit == keyCode
                        && keyTimeout > System.currentTimeMillis()
                        && nameSize > 0) {
                    nameSize--;
                    repeatCount++;
                    keyTimeout = System.currentTimeMillis() + keyTimeoutMillis;
                    lastDigit = keyCode;
                    switch (keyCode) {
                        case '7':
                            if (repeatCount < 4) {
                                // '7' has four letters: the formula gives 55 + 15 + 10 = 80, 'P',
                                // so repeatCount 0 to 3 yields P, Q, R, S. Count 4 yields the
                                // digit itself, and the next press wraps back to P.
                                nameBuffer[nameSize] = (char) (keyCode + 15 + 2
                                        * (keyCode - '2') + repeatCount);
                                nameSize++;
                            } else {
                                if (repeatCount == 4) {
                                    nameBuffer[nameSize] = (char) keyCode;
                                    nameSize++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameSize] = (char) (keyCode + 15 + 2
                                            * (keyCode - '2'));
                                    nameSize++;
                                }
                            }
                            break;
                        case '8':
                            // '8' cycles T, U, V; repeatCount 3 yields the digit '8', and a
                            // further press wraps to T.
                            if (repeatCount < 3) {
                                nameBuffer[nameSize] = (char) ('T' + repeatCount);
                                nameSize++;
                            } else {
                                if (repeatCount == 3) {
                                    nameBuffer[nameSize] = (char) keyCode;
                                    nameSize++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameSize] = 'T';
                                    nameSize++;
                                }
                            }
                            break;
                        case '9':
                            // '9' cycles W, X, Y, Z; repeatCount 4 yields the digit '9', and a
                            // further press wraps to W.
                            if (repeatCount < 4) {
                                nameBuffer[nameSize] = (char) ('W' + repeatCount);
                                nameSize++;
                            } else {
                                if (repeatCount == 4) {
                                    nameBuffer[nameSize] = (char) keyCode;
                                    nameSize++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameSize] = 'W';
                                    nameSize++;
                                }
                            }
                            break;
                        default:
                            // Keys 2 to 6 have three letters each: for '3' the formula gives 51 +
                            // 15 + 2 = 68, 'D', then E, F, the digit '3', and back to D.
                            if (repeatCount < 3) {
                                nameBuffer[nameSize] = (char) (keyCode + 15 + 2
                                        * (keyCode - '2') + repeatCount);
                                nameSize++;
                            } else {
                                if (repeatCount == 3) {
                                    nameBuffer[nameSize] = (char) keyCode;
                                    nameSize++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameSize] = (char) (keyCode + 15 + 2
                                            * (keyCode - '2'));
                                    nameSize++;
                                }
                            }
                            break;
                    }
                } else {
                    // A different digit, or the same one after the timeout, adds a new letter only
                    // while fewer than maxNameSize characters are typed; at six the press is
                    // ignored.
                    if (nameSize < maxNameSize) {
                        repeatCount = 0;
                        keyTimeout = System.currentTimeMillis() + keyTimeoutMillis;
                        lastDigit = keyCode;
                        switch (keyCode) {
                            // '8' and '9' are written directly because the shared formula does not
                            // reach their first letters: for '8' it gives 56 + 15 + 12 = 83, which
                            // is 'S'.
                            case '8':
                                nameBuffer[nameSize] = 'T';
                                nameSize++;
                                break;
                            case '9':
                                nameBuffer[nameSize] = 'W';
                                nameSize++;
                                break;
                            case '1':
                                nameBuffer[nameSize] = '-';
                                nameSize++;
                                break;
                            default:
                                // First letter of keys 2 to 7: for '2' it is 50 + 15 + 0 = 65,
                                // 'A'.
                                nameBuffer[nameSize] = (char) (keyCode + 15 + 2
                                        * (keyCode - '2'));
                                nameSize++;
                                break;
                        }
                    }
                }
            } else {
                // Key -8 or -6 deletes the last character and expires the timer, so the next press
                // starts a new letter.
                if ((keyCode == -8 || keyCode == -6) && nameSize > 0) {
                    nameSize--;
                    nameBuffer[nameSize] = ' ';
                    keyTimeout = System.currentTimeMillis();
                } else {
                    // Key -4 only expires the timer, letting the same digit start a new letter
                    // next to the last one.
                    if (keyCode == -4) {
                        keyTimeout = System.currentTimeMillis();
                    } else {
                        // Key 8 with a non-empty name stops further editing until run starts name
                        // entry again.
                        if (keyCode == 8 && nameSize >= 1) {
                            enteringName = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only case 1 loads anything. Most images are loaded only while still null, so repeated calls
     * keep what exists, but the backgrounds, border lines and fonts are created again on each
     * call. Any failure outside the inner tries is logged and skips the rest.
     */
    private void loadImages(int i) {
        try {
            switch (i) {
                case 1: {
                    backgrounds[0] = CalraRel.createImage("/rz2.png", "m");
                    backgrounds[1] = CalraRel.createImage("/splashscreen.png", "m");
                    if (haremImage == null) {
                        haremImage =
                                CalraRel.createImage("/harem.png", "m");
                    }
                    if (titleImage == null) {
                        // Own try so that a missing title image only leaves titleImage null and
                        // the remaining images still load.
                        try {
                            titleImage = CalraRel.createImage("/title_e.png", "m");
                        } catch (Exception titleImageError) {
                            CalraRel.out.println("Exception in loading images "
                                    + titleImageError.getMessage());
                        }
                    }
                    if (arrowImage == null) {
                        arrowImage =
                                CalraRel.createImage("/arrows.png", "m");
                    }
                    if (frameImage == null) {
                        frameImage =
                                CalraRel.createImage("/a2.png", "m");
                    }
                    if (dancerFrameImage == null) {
                        dancerFrameImage =
                                CalraRel.createImage("/a1.png", "m");
                    }
                    if (selector == null) {
                        // selector.png is cut into 11x10 frames, which run steps through on menu
                        // screens.
                        selector = new Sprite(CalraRel.createImage("/selector.png", "m"), 11, 10);
                    }
                    try {
                        borderTopImage = CalraRel.createImage("/line1.png", "m");
                        dashImage = CalraRel.createImage("/line2.png", "m");
                    } catch (Exception border) {
                        CalraRel.out.println("Error opening font image");
                    }
                    // The fonts are created here, so updateFontMetrics and drawText only work
                    // after this call; defaultFont and plainFont use the same settings.
                    defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
                    boldFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
                    plainFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            CalraRel.out.println("Exception in loading images "
                    + e.getMessage() + " in state " + i);
        }
    }

    /**
     * Case 1 drops the first splash background, which the menu screens do not use; every call then
     * requests garbage collection.
     */
    private void releaseImages(int i) {
        try {
            switch (i) {
                case 1: {
                    backgrounds[0] = null;
                }
                break;
                default:
                    break;
            }
            System.gc();
        } catch (Exception e) {
            CalraRel.out.println("Exception in loading images "
                    + e.getMessage() + " in state " + i);
        }
    }

    /**
     * Accept action for the current screen, reached from key -6 and, outside the excluded states,
     * from FIRE. It returns early after the pause, main-menu and in-game-menu cases.
     */
    private void handleSelect() {
        // Resuming from the pause screen restores whatever screen was left.
        if (screenState == 30) {
            screenState = pausedState;
            return;
        }
        if (screenState == 0) {
            switch (selectedItem) {
                // Starting a round loads a new song, rebuilds the board from startLevel, and sets
                // slideOffset to 0 so the curtains open from closed.
                case 0:
                    changeSong();
                    loadImages(2);
                    resetGameState();
                    board.clearFrames();
                    screenState = 20;
                    slideOffset = 0;
                    break;
                case 1:
                    screenState = 5;
                    updateMenuLayout();
                    // Set after updateMenuLayout, which resets selectedItem to 0, so the cursor
                    // starts on the current level instead of row 0.
                    selectedItem = startLevel - 1;
                    break;
                case 2:
                    returnToGame = 0;
                    screenState = 6;
                    updateMenuLayout();
                    break;
                case 3:
                    screenState = 2;
                    updateMenuLayout();
                    returnToGame = 0;
                    // Puts the cursor on the active sound row; again this must follow
                    // updateMenuLayout.
                    selectedItem = soundSetting;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    break;
                case 4:
                    // Help text is wrapped here and scrolled to its top each time the screen
                    // opens.
                    screenState = 10;
                    lineCount = wrapText(introTexts[language], 118, 1);
                    scrollOffset = 0;
                    break;
                case 5:
                    lineCount = wrapText(exitPrompts[language], 118, 1);
                    scrollOffset = 0;
                    screenState = 23;
                    break;
                case 8:
                    screenState = 3;
                    updateMenuLayout();
                    returnToGame = 0;
                    selectedItem = language;
                    if (selectedItem == 1) {
                        selectedItem = savedVolume;
                    }
                    break;
            }
            return;
        }
        if (screenState == 1) {
            switch (selectedItem) {
                // Resuming leaves slideOffset at 64, so the round continues without the curtain
                // animation.
                case 0:
                    screenState = 20;
                    break;
                case 1:
                    screenState = 2;
                    updateMenuLayout();
                    selectedItem = soundSetting;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    returnToGame = 1;
                    break;
                case 2:
                    lineCount = wrapText(quitPrompts[language], 118, 1);
                    scrollOffset = 0;
                    screenState = 22;
                    break;
            }
            return;
        }
        if (screenState != 4) {
            // Yes on the quit prompt goes to the main menu; the next start rebuilds the board
            // through resetGameState.
            if (screenState == 22) {
                screenState = 0;
                updateMenuLayout();
            } else {
                if (screenState == 23) {
                    running = false;
                } else {
                    // Accepting the sound prompt turns music on and starts the splash.
                    if (screenState == -2) {
                        soundSetting = 1;
                        screenState = -1;
                        splashFrame = 0;
                        lastTick = System.currentTimeMillis();
                    } else {
                        // On the high-score screen, row 0 shows scores and row 1 shows combos.
                        if (screenState == 6) {
                            if (selectedItem == 0) {
                                showHighScores = true;
                                showHighCombos = false;
                            } else {
                                if (selectedItem == 1) {
                                    showHighScores = false;
                                    showHighCombos = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 0 selects bold and type 1 plain; other values leave the metrics unchanged. Width is
     * measured on 'B' in English and on a wide CJK glyph otherwise, so Chinese layouts are spaced
     * for the wider characters.
     */
    private void updateFontMetrics(int fontFace) {
        if (fontFace == 0) {
            if (language == 2) {
                charWidth = boldFont.charWidth('B');
            } else {
                charWidth = boldFont.charWidth('回');
            }
            lineHeight = boldFont.getHeight();
        } else {
            if (fontFace == 1) {
                lineHeight = plainFont.getHeight();
                if (language == 2) {
                    charWidth = plainFont.charWidth('B');
                } else {
                    charWidth = plainFont.charWidth('回');
                }
            }
        }
    }

    /**
     * Splits text into wrappedLines and returns how many lines it made, at most 150. Line width is
     * estimated as the character count times charWidth + 1. With charWidth 5, 20 characters reach
     * 120 px, past 118, so the line is cut after its last space or punctuation mark. Empty text
     * returns 0.
     */
    private int wrapText(String text, int maxWidth, int fontFace) {
        char currentChar = 'A';
        updateFontMetrics(1);
        String currentLine = "";
        wrappedLines = new String[150];
        int lineSplit = 0;
        int lastBreak = 0;
        int startCharNum = 0;
        int endCharNum = 0;
        int currentLineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            currentChar = text.charAt(i);
            endCharNum++;
            currentLine += text.charAt(i);
            currentLineWidth = currentLine.length() * (charWidth + 1);
            if (currentChar == ' ' || currentChar == '.' || currentChar == '!'
                    || currentChar == '?' || currentChar == ',' || currentChar == '-'
                    || currentChar == '=') {
                // Remembers the last breakable character; startCharNum is the length of the line
                // prefix that ends with it.
                lastBreak = i;
                startCharNum = endCharNum;
            }
            // A forced break stores the line without the '~'. When '~' is the first character of a
            // line, nothing is stored.
            if (currentChar == '~') {
                if (endCharNum != 1) {
                    if (currentLine.length() > 0) {
                        wrappedLines[lineSplit] = currentLine.substring(0, currentLine.length() - 1);
                    } else {
                        wrappedLines[lineSplit] = "";
                    }
                    lineSplit++;
                }
                currentLine = "";
                endCharNum = 0;
                startCharNum = 0;
            }
            // A line is closed when it gets too wide or when the last character of the text is
            // reached.
            if (currentLineWidth >= maxWidth || i >= text.length() - 1) {
                if (startCharNum > 0) {
                    // The last character fits, so the line is stored and the total returned.
                    if (currentLineWidth < maxWidth) {
                        wrappedLines[lineSplit] = currentLine.substring(0, currentLine.length());
                        return lineSplit + 1;
                    } else {
                        // Cuts after the last break character; i jumps back to it, and the loop's
                        // increment restarts scanning just past it.
                        wrappedLines[lineSplit] = currentLine.substring(0, startCharNum);
                        i = lastBreak;
                        lineSplit++;
                        currentLine = "";
                        endCharNum = 0;
                        startCharNum = 0;
                    }
                } else {
                    // No break point on this line: a final line that fits is returned as it is,
                    // otherwise the line is cut hard.
                    if (currentLineWidth < maxWidth) {
                        wrappedLines[lineSplit] = currentLine.substring(0, currentLine.length());
                        return lineSplit + 1;
                    } else {
                        if (currentLine.length() > 0) {
                            wrappedLines[lineSplit] = currentLine.substring(0, currentLine.length() - 1);
                        } else {
                            wrappedLines[lineSplit] = "";
                        }
                        // Drops the overflowing character and steps i back so that it starts the
                        // next line.
                        i--;
                        lineSplit++;
                        currentLine = "";
                        endCharNum = 0;
                        startCharNum = 0;
                    }
                }
            }
        }
        return lineSplit;
    }

    /**
     * Draws the lines from scrollOffset that fit in clipHeight, each as four black copies shifted
     * one pixel diagonally under the coloured text, giving an outline. It also sets visibleLines,
     * which the DOWN handling and the arrows read on later ticks.
     */
    private void drawWrappedText(Graphics g,
                                 int x, int y, int anchor,
                                 int type, int scroll,
                                 int clipHeight) {
        updateFontMetrics(1);
        g.setFont(plainFont);
        int lineSpacing = lineHeight;
        visibleLines = clipHeight / lineSpacing;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                drawText(g, wrappedLines[i], (x + 1),
                        (y + ((i - scrollOffset) * lineSpacing) + 1),
                        Graphics.TOP | Graphics.HCENTER, 1, true);
                drawText(g, wrappedLines[i], (x + 1),
                        (y + ((i - scrollOffset) * lineSpacing) - 1),
                        (Graphics.TOP | Graphics.HCENTER), 1, true);
                drawText(g, wrappedLines[i], (x - 1),
                        (y + ((i - scrollOffset) * lineSpacing) - 1),
                        (Graphics.TOP | Graphics.HCENTER), 1, true);
                drawText(g, wrappedLines[i], (x - 1),
                        (y + ((i - scrollOffset) * lineSpacing) + 1),
                        (Graphics.TOP | Graphics.HCENTER), 1, true);
                drawText(g, wrappedLines[i], x,
                        (y + ((i - scrollOffset) * lineSpacing)),
                        (Graphics.TOP | Graphics.HCENTER), 1, false);
            }
        }
    }

    /**
     * Draws every glitter flake whose image loaded, at its current position.
     */
    private void drawGlitter(Graphics g) {
        for (int i = 0; i < 15; i++) {
            if (glitterImages[i] != null) {
                g.drawImage(glitterImages[i], glitterX[i],
                        glitterY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each flake falls 4 to 18 px per call. Once it is a full image height below the screen it
     * restarts at y -10 with a fresh random x.
     */
    private void updateGlitter() {
        for (int i = 0; i < 15; i++) {
            int fallSpeed = 4 + Math.abs(random.nextInt() % 15);
            glitterY[i] += fallSpeed;
            if (glitterY[i] > 128 + glitterImages[i].getHeight()) {
                glitterY[i] = -10;
                glitterX[i] = Math.abs(random.nextInt() % 128
                        - glitterImages[i].getWidth());
            }
        }
    }

    /**
     * Both halves use the same 64x128 sprite: the mirrored left half moves left by slideOffset and
     * the right half moves right, so at 64 neither is on screen. The transform is reset before the
     * second paint.
     */
    private void drawCurtain(Graphics g) {
        curtainSprite.setTransform(Sprite.TRANS_MIRROR);
        curtainSprite.setPosition(0 - slideOffset, 0);
        curtainSprite.paint(g);
        curtainSprite.setTransform(Sprite.TRANS_NONE);
        curtainSprite.setPosition(64 + slideOffset, 0);
        curtainSprite.paint(g);
    }

    /**
     * Type 0 draws bold text with a dark red one-pixel outline under a yellow face. Type 1 draws
     * plain text in black when isBlack is set, otherwise in light blue, or in the blinking
     * highlight inside the selector's band.
     */
    private void drawText(Graphics g, String text,
                          int x, int y, int anchor,
                          int type, boolean isBlack) {
        updateFontMetrics(type);
        if (type == 0) {
            g.setFont(boldFont);
            g.setColor(0x8C0F09);
            g.drawString(text, x+1, y+1, anchor);
            g.drawString(text, x+1, y-1, anchor);
            g.drawString(text, x-1, y-1, anchor);
            g.drawString(text, x-1, y+1, anchor);
            g.setColor(0xFDD000);
        } else {
            g.setFont(plainFont);
            if (!isBlack) {
                // Text whose y lies between selector.getY() - 2 and selector.getY() +
                // selector.getWidth() blinks: the color switches to white when textTick is a
                // multiple of 10 (10, 20, 30) and back to light blue when it is a multiple of 18
                // but not 10 (18, 36), otherwise it keeps its last color.
                if (y > selector.getY() - 2
                        && y < selector.getY() + selector.getWidth()) {
                    if (textTick % 10 == 0) {
                        highlightColor = 0xFFFFFF;
                    } else if (textTick % 18 == 0) {
                        highlightColor = 0x89E5FA;
                    }
                    g.setColor(highlightColor);
                } else {
                    g.setColor(0x89E5FA);
                }
            } else {
                g.setColor(0x000000);
            }
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Sizes and centres the menu for screenState and the active language, then resets the cursor
     * to row 0; callers that restore a cursor must set it afterwards. English main menu, 6 items,
     * line height 12: offset 60, menuTop 64 - 30 + 5 = 39.
     */
    private void updateMenuLayout() {
        if (language == 0) {
            itemCount = traditionalMenus[screenState].length;
        } else if (language == 1) {
            itemCount = simplifiedMenus[screenState].length;
        } else {
            itemCount = englishMenus[screenState].length;
        }
        updateFontMetrics(1);
        int itemOffset = (itemCount - 1) * lineHeight;
        if (language == 2) {
            menuTop = 64 - itemOffset / 2 + 5;
        } else {
            menuTop = 64 - itemOffset / 2 - 10;
        }
        selectedItem = 0;
    }

    /**
     * A null label skips that side. The right label is right-aligned by estimate: "BACK" with
     * charWidth 5 starts at 128 - 20 - 5 = 103. The method ends with bold metrics selected, which
     * later layout code in the same frame reads.
     */
    private void drawSoftKeys(Graphics g,
                              String leftLabel, String rightLabel) {
        updateFontMetrics(1);
        g.setFont(plainFont);
        if (leftLabel != null) {
            leftX = 2;
            drawText(g, leftLabel, leftX, softY + 2,
                    Graphics.TOP | Graphics.LEFT, 0, false);
        }
        if (rightLabel != null) {
            rightX = 128 - (rightLabel.length() * charWidth) - 5;
            drawText(g, rightLabel, rightX, softY + 2,
                    Graphics.TOP | Graphics.LEFT, 0, false);
        }
        updateFontMetrics(0);
    }

    /**
     * Draws the current menu with its header, items, selector and soft keys. Sounds and language
     * shift menuTop below their header for the duration of the call and put it back at the end.
     */
    private void drawMenu(Graphics g) {
        int savedMenuTop = menuTop;
        updateFontMetrics(0);
        if (screenState == 2) {
            String[] headerLabels = {"聲音", "声音", "SOUNDS"};
            drawText(g, headerLabels[language], 64, menuTop + 5,
                    (Graphics.TOP | Graphics.HCENTER), 0, true);
            savedMenuTop = menuTop;
            // Pushes the item list one header line plus 5 px down; restored at the bottom of the
            // method.
            menuTop += lineHeight + 5;
            updateFontMetrics(1);
        }
        if (screenState == 3) {
            String[] headerLabels = {"語言", "語言", "LANGUAGE"};
            drawText(g, headerLabels[language], 65, menuTop + 1,
                    (Graphics.TOP | Graphics.HCENTER), 0, false);
            drawText(g, headerLabels[language], 65, menuTop - 1,
                    (Graphics.TOP | Graphics.HCENTER), 0, false);
            drawText(g, headerLabels[language], 63, menuTop - 1,
                    (Graphics.TOP | Graphics.HCENTER), 0, false);
            drawText(g, headerLabels[language], 63, menuTop + 1,
                    (Graphics.TOP | Graphics.HCENTER), 0, false);
            drawText(g, headerLabels[language], 64, menuTop,
                    (Graphics.TOP | Graphics.HCENTER), 0, true);
            savedMenuTop = menuTop;
            menuTop += lineHeight + 5;
            updateFontMetrics(1);
        }
        if (screenState == 5) {
            String[] headerLabels = {"選擇", "选择", "GAME OPTIONS"};
            drawText(g, headerLabels[language], 64, menuTop,
                    (Graphics.TOP | Graphics.HCENTER), 0, true);
            updateFontMetrics(1);
        }
        // The high-score menu is laid out upward from menuTop: header 2 * lineHeight + 9 px above
        // it, items from menuTop - 2 * lineHeight + 5.
        if (screenState == 6) {
            String[] headerLabels = {"分數", "分数", "HIGH SCORE"};
            drawText(g, headerLabels[language], 64,
                    1 + menuTop - (2 * lineHeight) - 8 - 2, (Graphics.TOP | Graphics.HCENTER), 0, true);
            if (showHighScores) {
                if (language == 0) {
                    drawText(g, traditionalMenus[screenState][0], 64,
                            menuTop - (2 * lineHeight) + 6,
                            (Graphics.TOP | Graphics.HCENTER), 1, false);
                } else {
                    if (language == 1) {
                        drawText(g, simplifiedMenus[screenState][0], 64,
                                menuTop - (2 * lineHeight) + 6,
                                (Graphics.TOP | Graphics.HCENTER), 1, false);
                    } else {
                        drawText(g, englishMenus[screenState][0], 64,
                                menuTop - (2 * lineHeight) + 6,
                                (Graphics.TOP | Graphics.HCENTER), 1, false);
                    }
                }
            }
            for (int i = 0; i < itemCount; i++) {
                // While the score list is shown, the item rows are not drawn and the selector is
                // repainted where it was last placed.
                if (showHighScores) {
                    if (i == selectedItem) {
                        selector.paint(g);
                    }
                } else {
                    if (i == selectedItem) {
                        if (language == 0) {
                            // The selector sits left of the centred label: "GAME" with charWidth 5
                            // gives x = 57 - 10 - 5 = 42.
                            selector.setPosition(57 - (charWidth * (traditionalMenus[screenState][i].length()) / 2) - 5, menuTop - (2 * lineHeight) + 6 + i * (lineHeight + 1));
                        } else {
                            if (language == 1) {
                                selector.setPosition(57 - (charWidth * (simplifiedMenus[screenState][i].length()) / 2) - 5, menuTop - (2 * lineHeight) + 6 + i * (lineHeight + 1));
                            } else {
                                selector.setPosition(57 - (charWidth * (englishMenus[screenState][i].length()) / 2) - 5, menuTop - (2 * lineHeight) + 6 + i * (lineHeight + 1));
                            }
                        }
                        selector.paint(g);
                        if (language == 0) {
                            drawText(g, traditionalMenus[screenState][i], 64,
                                    menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                    (Graphics.TOP | Graphics.HCENTER), 1, false);
                        } else {
                            if (language == 1) {
                                drawText(g, simplifiedMenus[screenState][i], 64,
                                        menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                            } else {
                                drawText(g, englishMenus[screenState][i],
                                        64,
                                        menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                            }
                        }
                    } else {
                        if (language == 0) {
                            drawText(g, traditionalMenus[screenState][i], 64,
                                    menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                    (Graphics.TOP | Graphics.HCENTER), 1, false);
                        } else {
                            if (language == 1) {
                                drawText(g, simplifiedMenus[screenState][i],
                                        64,
                                        menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                            } else {
                                drawText(g, englishMenus[screenState][i], 64,
                                        menuTop - (2 * lineHeight) + 5 + (i) * (lineHeight + 1),
                                        (Graphics.TOP | Graphics.HCENTER), 1, false);
                            }
                        }
                    }
                }
            }
        } else {
            // Row i is drawn at menuTop + (i + 1) * (lineHeight + 1), so the first row sits one
            // line below menuTop; with menuTop 39 and line height 12, row 0 is at y 52 and row 1
            // at 65.
            for (int i = 0; i < itemCount; i++) {
                if (i == selectedItem) {
                    if (language == 0) {
                        selector.setPosition(57 - (charWidth * (traditionalMenus[screenState][i].length()) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                    } else {
                        if (language == 1) {
                            selector.setPosition(57 - (charWidth * (simplifiedMenus[screenState][i].length()) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                        } else {
                            selector.setPosition(57 - (charWidth * (englishMenus[screenState][i].length()) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                        }
                    }
                    selector.paint(g);
                }
                if (language == 0) {
                    drawText(g, traditionalMenus[screenState][i],
                            64, menuTop + (i + 1) * (lineHeight + 1),
                            (Graphics.TOP | Graphics.HCENTER), 1, false);
                } else {
                    if (language == 1) {
                        drawText(g, simplifiedMenus[screenState][i],
                                64, menuTop + (i + 1) * (lineHeight + 1),
                                (Graphics.TOP | Graphics.HCENTER), 1, false);
                    } else {
                        drawText(g, englishMenus[screenState][i], 64,
                                menuTop + (i + 1) * (lineHeight + 1),
                                (Graphics.TOP | Graphics.HCENTER), 1,
                                false);
                    }
                }
            }
        }
        // The main and in-game menus show only SELECT, state 4 shows both labels, and every other
        // menu shows only BACK.
        if (screenState == 0 || screenState == 1) {
            if (language == 0) {
                drawSoftKeys(g, "選擇", null);
            } else {
                if (language == 1) {
                    drawSoftKeys(g, "选择", null);
                } else {
                    drawSoftKeys(g, "SELECT", null);
                }
            }
        } else {
            if (screenState == 4) {
                if (language == 0) {
                    drawSoftKeys(g, "選擇", "回上頁");
                } else {
                    if (language == 1) {
                        drawSoftKeys(g, "选择", "回");
                    } else {
                        drawSoftKeys(g, "SELECT", "BACK");
                    }
                }
            } else {
                if (language == 0) {
                    drawSoftKeys(g, null, "回上頁");
                } else {
                    if (language == 1) {
                        drawSoftKeys(g, null, "回");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
            }
        }
        // Undo the header shift so the next frame starts from the layout value again.
        if (screenState == 2 || screenState == 3) {
            menuTop = savedMenuTop;
        }
    }

    /**
     * Fills the arrays from a store, or seeds it with placeholders when empty. Records come back
     * sorted ascending by compare and are written from index 2 down, so the largest value ends up
     * at index 0. The store is closed afterwards, and any failure is logged and leaves the arrays
     * partly filled.
     */
    private void loadScores(String storeName,
                            String[] names,
                            int[] scores,
                            RecordStore recordStore) {
        try {
            if (recordStore.getNumRecords() == 0) {
                saveScores(true, storeName, names, scores, recordStore);
            } else {
                RecordEnumeration recordEnumerator =
                        recordStore.enumerateRecords(null, this, false);
                // Ascending enumeration written from index 2 down: records 100, 500, 900 become
                // {900, 500, 100}.
                int index = 2;
                while (recordEnumerator.hasNextElement()) {
                    byte[] rec = recordEnumerator.nextRecord();
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
                    scores[index] = inputStream.readInt();
                    names[index] = inputStream.readUTF();
                    inputStream.close();
                    index--;
                }
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            CalraRel.out.println("Record Store problem " + e);
        }
    }

    /**
     * Writes the three entries as int value plus UTF name. With reset set, it first fills them
     * with "XXX" and 0. Without reset, it deletes and recreates the named store so the new three
     * records replace the old ones. The store is closed at the end, and the caller's own reference
     * is not updated.
     */
    private static void saveScores(boolean reset,
                                   String storeName,
                                   String[] names,
                                   int[] scores,
                                   RecordStore rStore) {
        try {
            if (!reset) {
                CalraRel.deleteRecordStore(storeName, "m");
                rStore = CalraRel.openRecordStore(storeName, true, "m");
            }
            for (int i = 0; i < 3; i++) {
                if (reset) {
                    names[i] = "XXX";
                    scores[i] = 0;
                }
                ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(outputByteStream);
                dataOutputStream.writeInt(scores[i]);
                dataOutputStream.writeUTF(names[i]);
                dataOutputStream.close();
                byte[] buffer = outputByteStream.toByteArray();
                rStore.addRecord(buffer, 0, buffer.length);
            }
            rStore.closeRecordStore();
        } catch (Exception e) {
            CalraRel.out.println("Record Store Writing exception " + e);
        }
    }

    /**
     * Ties count, and the comparison is with the smallest kept value, so on a fresh table of zeros
     * any score qualifies.
     */
    private boolean isHighScore(int score) {
        if (score >= scores[2]) {
            return true;
        }
        return false;
    }

    /**
     * A zero streak never qualifies; otherwise ties with the smallest kept value count.
     */
    private boolean isHighCombo(int combo) {
        if (combo == 0) {
            return false;
        }
        if (combo >= comboCounts[2]) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites the smallest entry, rewrites the store, then reloads it to re-sort. With {900,
     * 500, 100}, a score of 600 becomes {900, 500, 600} and is reloaded as {900, 600, 500}.
     */
    private void recordScore(int score) {
        scores[2] = score;
        scoreNames[2] = new String(nameBuffer);
        try {
            saveScores(false, "HighScoreSnake", scoreNames, scores, scoreStore);
            scoreStore = CalraRel.openRecordStore(
                    "HighScoreSnake", true, "m");
            loadScores("HighScoreSnake", scoreNames,
                    scores, scoreStore);
        } catch (Exception e) {
            CalraRel.out.println(
                    " Exception at record store " + e.getMessage());
        }
    }

    /**
     * Same replace, save and reload cycle as recordScore, applied to the combo table and its
     * store.
     */
    private void recordCombo(int combo) {
        comboCounts[2] = combo;
        comboNames[2] = new String(nameBuffer);
        try {
            saveScores(false, "HighCombosSnake", comboNames, comboCounts, comboStore);
            comboStore = CalraRel.openRecordStore(
                    "HighCombosSnake", true, "m");
            loadScores("HighCombosSnake", comboNames, comboCounts, comboStore);
        } catch (Exception e) {
            CalraRel.out.println(
                    " Exception at record store " + e.getMessage());
        }
    }

    /**
     * Combo rows start at 40 + 4 * lineHeight - 1, two lines lower than the score rows, with names
     * right-aligned at x 54 and counts from x 94; zero entries are hidden.
     */
    private void drawHighCombos(Graphics g) {
        updateFontMetrics(1);
        for (int i = 0; i < 3; i++) {
            if (comboCounts[i] > 0) {
                drawText(g, "" + comboNames[i], 54,
                        40 + (4 * lineHeight) - 1 + i * (lineHeight + 1),
                        (Graphics.TOP | Graphics.RIGHT), 1,
                        false);
                drawText(g, "" + comboCounts[i], (94),
                        40 + (4 * lineHeight) - 1
                                + (i * (lineHeight + 1)),
                        (Graphics.TOP | Graphics.LEFT), 1,
                        false);
            }
        }
    }

    /**
     * Orders records ascending by their first int. A record that cannot be read counts as 0, so it
     * sorts with the zero entries.
     */
    public final int compare(byte[] a, byte[] b) {
        DataInputStream dataInputA = new DataInputStream(new ByteArrayInputStream(a));
        DataInputStream dataInputB = new DataInputStream(new ByteArrayInputStream(b));
        int s1 = 0;
        int s2 = 0;
        try {
            s1 = dataInputA.readInt();
            s2 = dataInputB.readInt();
        } catch (EOFException e) {
            CalraRel.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            CalraRel.out.println(e);
            e.printStackTrace();
        }
        if (s1 == s2) {
            return 0;
        }
        if (s1 < s2) {
            return -1;
        }
        return 1;
    }

    /**
     * Creates the single player for a random song and realizes and prefetches it so that run can
     * start it quickly. playingIndex goes to -1, and volume step 1 (level 30) is applied.
     */
    private void loadRandomSong() {
        int songIndex = nextRandom(3);
        try {
            players = new Player[1];
            for (int i = 0; i < 1; i++) {
                InputStream inputStream
                        = CalraRel.getResourceAsStream(getClass(), midiPaths[songIndex], "m");
                players[0] = Manager.createPlayer(inputStream, "audio/midi");
                players[0].realize();
                players[0].prefetch();
            }
            playingIndex = -1;
            volumeLevel = 1;
            applyVolume(0);
        } catch (Exception e) {
            CalraRel.out.println(" Exception at loading sound " + e.getMessage());
        }
        previousTrack = songIndex;
    }

    /**
     * Draws song indexes until one differs from the previous pick, then closes the old player
     * before creating, preparing and setting the volume of the new one.
     */
    private void changeSong() {
        int songIndex = nextRandom(3);
        while (songIndex == previousTrack) {
            songIndex = nextRandom(3);
        }
        try {
            players[0].stop();
            players[0].close();
            InputStream inputStream = CalraRel.getResourceAsStream(getClass(), midiPaths[songIndex], "m");
            players[0] = Manager.createPlayer(inputStream, "audio/midi");
            players[0].realize();
            players[0].prefetch();
            applyVolume(0);
        } catch (Exception e) {
            CalraRel.out.println(" Exception in reinitialising sounds " + e.getMessage());
        }
        previousTrack = songIndex;
    }

    /**
     * Sets the player's level to volumeLevel * 30: step 1 gives 30, step 2 gives 60 and step 3
     * gives 90.
     */
    private void applyVolume(int i) {
        if (volumeLevel != 0) {
            volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    /**
     * Stops the last started player unless nothing has played yet or it is closed; errors are only
     * logged.
     */
    private void stopSound() {
        try {
            if (playingIndex != -1) {
                if (players[playingIndex].getState() != Player.CLOSED) {
                    players[playingIndex].stop();
                }
            }
        } catch (Exception e) {
            CalraRel.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Builds the board and all round graphics once. The board is configured before init, and
     * resetGameState at the end configures it again and resets it. Any failure prints its trace
     * and leaves later fields unset.
     */
    private void initGame() {
        try {
            layers = new LayerManager();
            board = new n(this);
            configureBoard(startLevel);
            board.init();
            dancerImage = CalraRel.createImage("/dancer_allsteps.png", "m");
            dancerSprite = new Sprite(dancerImage, 46, 89);
            // On a 128x128 canvas the 46x89 dancer frame sits at (74, 27), 8 px from the right
            // edge and 12 px from the bottom.
            dancerSprite.setPosition(getWidth() - dancerSprite.getWidth() - (8), getHeight() - dancerSprite.getHeight() - (12));

            starSprites = new Sprite[starCount];
            Image starImage = CalraRel.createImage("/star.png", "m");
            for (int i = 0; i < starCount; i++) {
                starSprites[i] = new Sprite(starImage, 9, 8);
            }
            curtainImage = CalraRel.createImage("/curtain.png", "m");
            pinkCurtainImage = CalraRel.createImage("/pinkcurtain.png", "m");
            sleepingDancerImage = CalraRel.createImage("/dancer_sleeping.png", "m");

            // Each 64x128 curtain frame covers one half of the screen; drawCurtain mirrors it for
            // the left half.
            curtainSprite = new Sprite(pinkCurtainImage, 64, 128);
            glitterImages = new Image[15];
            glitterY = new int[15];
            glitterX = new int[15];
            frameTick = 0;
            // Each flake gets its own image and a random x; all flakes start at y 0.
            for (int i = 0; i < 15; i++) {
                glitterImages[i] = CalraRel.createImage("/glitter.png", "m");
                glitterX[i] = Math.abs(random.nextInt() % 128 - glitterImages[i].getWidth());
            }
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
            resetGameState();
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the level settings, resets the board, and takes a fresh key snapshot with an empty
     * previous one, so a key held at that moment already reads as newly pressed on the first round
     * tick.
     */
    private void resetGameState() {
        configureBoard(startLevel);
        board.reset();
        previousKeyStates = 0;
        keyStates = getKeyStates();
    }

    /**
     * Level 3 gives setNoteLimit(100), setSpeed(4) and setHoldDelay(9); level 1 gives speed 2 and
     * delay 11.
     */
    private void configureBoard(int level) {
        board.setNoteLimit(100);
        board.setSpeed(level + 1);
        board.setHoldDelay(12 - level);
    }

    // linear congruential generator kept to 24 bits
    public static int nextRandom(int range) {
        // From seed 0 the next seed is 11, and 11 >>> 8 is 0, so nextRandom(3) returns 0. Masking
        // to 24 bits keeps the seed and the result non-negative.
        randomSeed = (randomSeed * -554899859 + 11) & 0xffffff;
        return (randomSeed >>> 8) % range;
    }

    /**
     * Layers the round frame: background, curtain image, then the dancer, the streak decorations
     * and combo text, the board and the layer manager. On the results screen the sleeping dancer
     * replaces the dancer, board and layers.
     */
    private void drawGameScreen(Graphics g) {
        g.drawImage(haremImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(curtainImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        if (screenState == 21) {
            g.drawImage(sleepingDancerImage, -10, 50,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (screenState != 21) {
            if (frameTick % 5 == 0) {
                dancerSprite.nextFrame();
            }
            dancerSprite.paint(g);
        }
        // From a streak of 5 the combo text is drawn in a color band: 5 to 9 dark grey, 10 to 19
        // light grey, 20 to 29 white, 30 to 39 soft green, 40 and up bright green.
        if (screenState != 21 && board.streak >= 5) {
            drawDecorations(g);
            nextRandom(3);
            int color;
            if (board.streak < 10) {
                color = 0x888888;
            } else {
                if (board.streak < 20) {
                    color = 0xAAAAAA;
                } else {
                    if (board.streak < 30) {
                        color = 0xFFFFFF;
                    } else {
                        if (board.streak < 40) {
                            color = 0x55CC55;
                        } else {
                            color = 0x00FF00;
                        }
                    }
                }
            }
            // The current font is saved and restored around the large combo font so later text
            // keeps its own font.
            Font font = g.getFont();
            g.setColor(color);
            g.setFont(comboFont);
            if (language == 0) {
                g.drawString("組合: " + board.streak, 7, 64, 0);
            } else {
                if (language == 1) {
                    g.drawString("组合: " + board.streak, 7, 64, 0);
                } else {
                    g.drawString("Combo: " + board.streak, 7, 64, 0);
                }
            }
            g.setFont(font);
            g.setColor(0xFFFFFF);
        }
        if (screenState != 21) {
            board.paint(g);
        }
        if (screenState != 21) {
            layers.paint(g, 0, 0);
        }
        if (screenState == 21) {
            if (language == 0) {
                drawSoftKeys(g, null, "繼續");
            } else {
                if (language == 1) {
                    drawSoftKeys(g, null, "继续");
                } else {
                    drawSoftKeys(g, null, "CONTINUE");
                }
            }
        } else {
            if (language == 0) {
                drawSoftKeys(g, null, "暫停");
            } else {
                if (language == 1) {
                    drawSoftKeys(g, null, "暂停");
                } else {
                    drawSoftKeys(g, null, "PAUSE");
                }
            }
        }
    }

    /**
     * Draws the results table over the closed curtain: borders at y 34 and 126 with dashes
     * between, then label and value rows. textTick is pinned to 18, so highlighted rows use the
     * light blue color.
     */
    private void drawScoreScreen(Graphics g) {
        textTick = 18;
        g.drawImage(borderTopImage, 0, 126, Graphics.TOP | Graphics.LEFT);
        // Odd i from 1 to 91 draws 46 dash strips at y 35 to 125.
        for (int i = 1; i < 92; i += 2) {
            g.drawImage(dashImage, 0, i + 34, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(borderTopImage, 0, 34, Graphics.TOP | Graphics.LEFT);
        if (language == 0) {
            drawText(g, "分數: " + board.getScore(), 54, 37, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " 自 " + board.getMaxScore() + ".", 54, 47, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "最大連擊次數:", 54, 61, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getMaxStreak(), 107, 61, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "完美 :", 51, 72, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getPerfectCount(), 107, 72, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "太棒   :", 54, 82, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getGreatCount(), 107, 82, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "不錯    :", 51, 93, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getGoodCount(), 107, 93, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "普通    :", 54, 104, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getOkayCount(), 107, 104, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, "沒中   :", 51, 114, (Graphics.TOP | Graphics.HCENTER), 1, false);
            drawText(g, " " + board.getMissCount(), 107, 114, (Graphics.TOP | Graphics.HCENTER), 1, false);
        } else {
            if (language == 1) {
                drawText(g, "分数: " + board.getScore(), 54, 37, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " 自 " + board.getMaxScore() + ".", 54, 47, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "最大连击次数:", 54, 61, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getMaxStreak(), 107, 61, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "完美 :", 51, 72, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getPerfectCount(), 107, 72, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "太棒   :", 54, 82, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getGreatCount(), 107, 82, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "不错    :", 51, 93, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getGoodCount(), 107, 93, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "普通    :", 54, 104, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getOkayCount(), 107, 104, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "没中   :", 51, 114, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getMissCount(), 107, 114, (Graphics.TOP | Graphics.HCENTER), 1, false);
            } else {
                drawText(g, "SCORE: " + board.getScore(), 54, 40, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " FROM " + board.getMaxScore() + ".", 54, 50, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "MAX COMBO:", 54, 59, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getMaxStreak(), 107, 59, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "PERFECTS :", 51, 69, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getPerfectCount(), 107, 69, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "GREATS   :", 54, 79, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getGreatCount(), 107, 79, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "GOODS    :", 51, 89, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getGoodCount(), 107, 89, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "OKAYS    :", 54, 99, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getOkayCount(), 107, 99, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, "MISSES   :", 51, 109, (Graphics.TOP | Graphics.HCENTER), 1, false);
                drawText(g, " " + board.getMissCount(), 107, 109, (Graphics.TOP | Graphics.HCENTER), 1, false);
            }
        }
    }

    /**
     * Adds decorations by streak: over 5 a lamp, over 15 up to five lights, over 30 twinkling
     * stars, over 50 a chandelier, over 80 falling glitter. Sprites are created on first need and
     * kept.
     */
    private void drawDecorations(Graphics g) {
        int combo = board.streak;
        if (combo > 15) {
            int lightWidth;
            if (lightSprites == null) {
                lightSprites = new Sprite[5];
                for (int i = 0; i < lightSprites.length; i++) {
                    try {
                        lightSprites[i] = new Sprite(
                                CalraRel.createImage("/light.png", "m"), 9, 10);
                    } catch (Exception e) {
                        CalraRel.out.println("cannot create pillar light");
                    }
                }
                // Lights are centred at x 14, 38, 60, 92 and 116, with their bottom edge at y 20.
                lightWidth = lightSprites[0].getWidth() / 2;
                lightSprites[0].setPosition(14 - lightWidth,
                        20 - lightSprites[0].getHeight());
                lightSprites[ 1].setPosition(38 - lightWidth,
                        20 - lightSprites[0].getHeight());
                lightSprites[ 2].setPosition( 60 - lightWidth,
                        20 - lightSprites[0].getHeight());
                lightSprites[ 3].setPosition( 92 - lightWidth,
                        20 - lightSprites[0].getHeight());
                lightSprites[ 4].setPosition( 116 - lightWidth,
                        20 - lightSprites[0].getHeight());
            } else {
                // With five lights, a further light appears on each tick where frameTick is a
                // multiple of 5 until all five show; the tick that creates them adds none.
                if (lightsLit < lightSprites.length
                        && frameTick % lightSprites.length == 0) {
                    lightsLit++;
                }
            }
            for (int i = 0; i < lightSprites.length; i++) {
                if (frameTick % 3 == 0) {
                    lightSprites[i].nextFrame();
                }
            }
            for (int i = 0; i < lightsLit; i++) {
                lightSprites[i].paint(g);
            }
            // The dancer is painted again so it stays above the lights.
            dancerSprite.paint(g);
        } else {
            lightsLit = 0;
        }
        if (combo > 50) {
            if (chandelierSprite == null) {
                try {
                    chandelierSprite = new Sprite(
                            CalraRel.createImage("/chandelier.png", "m"), 25, 19);
                    chandelierSprite.setPosition(
                            64 - chandelierSprite.getWidth() / 2, 0);
                } catch (Exception e) {
                    CalraRel.out.println("cannot create lamp sprite");
                }
            }
            chandelierSprite.paint(g);
            if (frameTick % 3 == 0) {
                chandelierSprite.nextFrame();
            }
        }
        if (combo > 5) {
            if (lampSprite == null) {
                try {
                    lampSprite = new Sprite(CalraRel.createImage("/lamp.png", "m"), 11, 25);
                    lampSprite.setPosition(5, 128 - lampSprite.getHeight() - 10);
                } catch (Exception e) {
                    CalraRel.out.println("cannot create lamp sprite");
                }
            }
            lampSprite.paint(g);
            if (frameTick % 3 == 0) {
                lampSprite.nextFrame();
            }
        }
        if (combo > 30) {
            int index = 0;
            if (frameTick % 3 == 0) {
                for (int i = 0; i < starCount / 2; i++) {
                    // The random index falls in 0 to 3, and index 0 is skipped, so only stars 1 to
                    // 3 step their frames here.
                    index = Math.abs(random.nextInt() % (starCount - 1));
                    if (index != 0) {
                        starSprites[index].nextFrame();
                    }
                }
            }
            // Every 50 round ticks, about 2.5 s, the stars jump to new random spots with y between
            // 2 and 26.
            if (frameTick % 50 == 0) {
                for (int i = 0; i < starCount; i++) {
                    starSprites[i].setPosition(Math.abs(
                            random.nextInt() % 128 - starSprites[i].getWidth()), 2 + Math.abs(random.nextInt() % 25));
                }
            }
            for (int i = 0; i < starCount; i++) {
                starSprites[i].paint(g);
            }
            // The curtain image is drawn again over the stars.
            g.drawImage(curtainImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (combo > 80) {
            updateGlitter();
            drawGlitter(g);
        }
    }

    /**
     * Gives other code the layer manager that drawGameScreen paints each round frame.
     */
    public final LayerManager getLayers() {
        return layers;
    }

    /**
     * True only on the tick when a key goes from up to down; a held key reports true once, because
     * run refreshes both snapshots every round tick.
     */
    public final boolean isKeyJustPressed(int keyMask) {
        if ((keyStates & keyMask) != 0 && (previousKeyStates & keyMask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Assigns the same values as the static initializer, which puts them back after
     * staticSuperCleaningRoutine has zeroed them.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
        perfectRating = 1;
        missedRating = 2;
        goodRating = 3;
        okayRating = 4;
        greatRating = 5;
        maxNameSize = 6;
        keyTimeoutMillis = 1000L;
    }

    /**
     * Clears every static field. Until they are restored, maxNameSize 0 makes keyReleased refuse
     * every new letter, and keyTimeoutMillis 0 means a repeat press never cycles a letter.
     */
    public static void staticSuperCleaningRoutine() {
        defaultFont = null;
        visibleLines = 0;
        lineCount = 0;
        wrappedLines = null;
        charWidth = 0;
        lineHeight = 0;
        scrollOffset = 0;
        perfectRating = 0;
        missedRating = 0;
        goodRating = 0;
        okayRating = 0;
        greatRating = 0;
        maxNameSize = 0;
        keyTimeoutMillis = 0L;
        randomSeed = 0;
    }

    static {
        // Sets the static constants when the class loads: rating values 1 to 5, a six-character
        // name limit and a one-second multi-tap timeout.
        CalraRel.classLoaded("m");
        perfectRating = 1;
        missedRating = 2;
        goodRating = 3;
        okayRating = 4;
        greatRating = 5;
        maxNameSize = 6;
        keyTimeoutMillis = 1000;
    }
}
