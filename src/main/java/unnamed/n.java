/*
 * Holds one round's state across four lanes. init loads the arrow images, builds each k lane with
 * its key mask and a target sprite at y 17, then calls reset. Each update polls keys, checks hits,
 * animates pressed targets and lets lanes advance or spawn notes; holdTicks and noteLimit gate
 * spawning through isPlaying. Lanes report each hit or miss to judge, which scores it, sets the
 * canvas rating, shows feedback and tracks streaks. init must run before reset, clearFrames,
 * update or paint, because the lane entries are null until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

public final class n {

    /**
     * speed is the number of pixels a note rises per update. holdDelay is the number of updates
     * that spawning stays blocked after a spawn, counted down in holdTicks. noteCount counts
     * spawns against noteLimit.
     */
    private int speed, holdDelay, holdTicks, noteCount, noteLimit;
    private int score;
    private boolean active;

    public int streak;
    private int perfectCount, greatCount, goodCount, okayCount, missCount;
    /**
     * maxStreak holds the best finished streak; getMaxStreak also folds in the running one.
     */
    private int lastRating = -1, maxStreak;
    private k[] lanes;
    private Sprite[] sprites;
    private Image[] arrows;
    private m canvas;
    private LayerManager layers;
    private boolean pressed[];

    public n(m c) {
        arrows = new Image[4];
        lanes = new k[4];
        sprites = new Sprite[4];
        pressed = new boolean[4];
        holdTicks = 0;
        canvas = c;
        layers = canvas.getLayers();
    }

    public final void init() {
        try {
            noteCount = 0;

            try {
                arrows[0] = CalraRel.createImage("/arrow.png", "n");
                arrows[1] = CalraRel.createImage("/arrow1.png", "n");
                arrows[2] = CalraRel.createImage("/arrow2.png", "n");
                arrows[3] = CalraRel.createImage("/arrow3.png", "n");
            } catch (Exception e) {
                CalraRel.out.println(" arrow image " + e.getMessage());
                e.printStackTrace();
            }

            // Key-state masks per lane, in lane order. k.getKey returns them for
            // canvas.isKeyJustPressed.
            int[] keys = { GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED,
                    GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED };

            int xPos;
            for (int i = 0; i < lanes.length; i++) {
                // Lanes sit 18 px apart starting at x 3, giving 3, 21, 39 and 57.
                xPos = (i * 18) + 3;
                lanes[i] = new k(this, xPos, i, keys[i]);

                Sprite s = new Sprite(arrows[i], 20, 20);
                s.defineReferencePixel(s.getWidth() / 2, s.getHeight() / 2);
                // Targets stay at y 17, the row that k measures hit distances from.
                s.setPosition(xPos, 17);

                sprites[i] = s;
                layers.insert(s, 0);
            }
            reset();
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    public final void reset() {
        // Zeroing holdTicks and noteCount lets spawning resume as soon as noteLimit is positive.
        perfectCount = greatCount = goodCount = okayCount = missCount = maxStreak = streak = 0;
        holdTicks = noteCount = 0;
        active = false;
        score = 0;
        for (int i = 0; i < lanes.length; i++) {
            lanes[i].clear();
            sprites[i].setFrame(0);
            pressed[i] = false;
        }
    }

    public final void clearFrames() {
        for (int i = 0; i < lanes.length; i++) {
            sprites[i].setFrame(0);
            pressed[i] = false;
        }
    }

    public final void update() {
        boolean spawned = false;

        for (int i = 0; i < lanes.length; i++) {

            if (canvas.isKeyJustPressed(lanes[i].getKey())) {
                // While screenState is 21, presses neither judge nor animate.
                if (canvas.screenState != 21) {
                    lanes[i].checkHit();
                    // The nextFrame call below runs in this same update, so frames 1 to 3 show
                    // before frame 4 resets the sprite.
                    sprites[i].setFrame(0);
                    pressed[i] = true;
                }
            }

            if (pressed[i]) {
                sprites[i].nextFrame();
                if (sprites[i].getFrame() == 4) {
                    sprites[i].setFrame(0);
                    pressed[i] = false;
                }
            }

            if (lanes[i].updateNotes() == true) {
                spawned = true;
                // Setting holdTicks here makes isPlaying false for the remaining lanes, so with a
                // positive holdDelay at most one note spawns per update.
                holdTicks = holdDelay;
            }
        }

        if (holdTicks > 0) {
            holdTicks--;
        }

        // This restores the full delay after the decrement above. With holdDelay 3, a spawn leaves
        // three updates without spawns before the next one can happen.
        if (spawned) {
            holdTicks = holdDelay;
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < lanes.length; i++) {
            lanes[i].paint(g);
        }
    }

    public final void incNoteCount() {
        noteCount++;
    }

    /**
     * margin is the pixel distance from the target row. Under 3 is Perfect for 10 points, under 6
     * Great for 6, under 10 Good for 4, and under 15 Okay for 2; anything else is a Miss for minus
     * 5. For example, a note 4 px off adds 6 points and 1 to streak. Languages 0 and 1 use the
     * escaped strings, and other values use English.
     */
    public final void judge(int margin, k lane) {
        boolean extendsStreak = false;
        if (margin < 3) {
            score += 10;
            canvas.rating = m.perfectRating;
            if (canvas.language == 0) {
                lane.showFeedback("\u5b8c\u7f8e", 0xFF00FF00);
            } else if (canvas.language == 1) {
                lane.showFeedback("\u5b8c\u7f8e", 0xFF00FF00);
            } else {
                lane.showFeedback("Perfect!", 0xFF00FF00);
            }
            if (lastRating != canvas.rating) {
                lastRating = canvas.rating;
            }
            perfectCount++;
            extendsStreak = true;
        } else if (margin < 6) {
            score += 6;
            canvas.rating = m.greatRating;
            if (canvas.language == 0) {
                lane.showFeedback("\u592a\u68d2", 0xFF55CC55);
            } else if (canvas.language == 1) {
                lane.showFeedback("\u592a\u68d2", 0xFF55CC55);
            } else {
                lane.showFeedback("Great!", 0xFF55CC55);
            }
            if (lastRating != canvas.rating) {
                lastRating = canvas.rating;
            }
            greatCount++;
            extendsStreak = true;
        } else if (margin < 10) {
            score += 4;
            canvas.rating = m.goodRating;
            if (canvas.language == 0) {
                lane.showFeedback("\u4e0d\u932f", 0xFFFFFF00);
            } else if (canvas.language == 1) {
                lane.showFeedback("\u4e0d\u9519", 0xFFFFFF00);
            } else {
                lane.showFeedback("Good", 0xFFFFFF00);
            }
            if (lastRating != canvas.rating) {
                lastRating = canvas.rating;
            }
            goodCount++;
        } else if (margin < 15) {
            score += 2;
            canvas.rating = m.okayRating;
            if (canvas.language == 0) {
                lane.showFeedback("\u666e\u901a", 0xFF0000FF);
            } else if (canvas.language == 1) {
                lane.showFeedback("\u666e\u901a", 0xFF0000FF);
            } else {
                lane.showFeedback("Okay", 0xFF0000FF);
            }
            if (lastRating != canvas.rating) {
                lastRating = canvas.rating;
            }
            okayCount++;
        } else {
            score -= 5;
            canvas.rating = m.missedRating;
            if (canvas.language == 0) {
                // 0xFFFF0000 is the color that k.paint checks to animate miss text.
                lane.showFeedback("\u6c92\u4e2d", 0xFFFF0000);
            } else if (canvas.language == 1) {
                lane.showFeedback("\u6ca1\u4e2d", 0xFFFF0000);
            } else {
                lane.showFeedback("Missed", 0xFFFF0000);
            }
            if (lastRating != canvas.rating) {
                lastRating = canvas.rating;
            }
            missCount++;
        }
        // Only Perfect and Great extend streak. Good, Okay and Miss store it in maxStreak if it is
        // larger, then zero it.
        if (extendsStreak) {
            streak++;
        } else {
            if (streak > maxStreak) {
                maxStreak = streak;
            }
            streak = 0;
        }
    }

    public final int getMaxStreak() {
        if (streak > maxStreak) {
            maxStreak = streak;
        }
        return maxStreak;
    }

    public final int getScore() {
        return score;
    }

    public final int getMaxScore() {
        // Perfect's 10 points is the most a note can earn, so this is the all-Perfect score; for
        // example, 50 notes give 500.
        return noteLimit * 10;
    }

    public final int getActiveNoteCount() {
        int t = 0;
        for (int i = 0; i < lanes.length; i++) {
            t += lanes[i].getNoteCount();
        }
        return t;
    }

    /**
     * Returns false while hold ticks remain or once noteCount reaches noteLimit, so a noteLimit of
     * 0 never allows spawning.
     */
    public final boolean isPlaying() {
        if (holdTicks == 0) {
            if (noteLimit <= noteCount) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final int getNoteCountValue() {
        return noteCount;
    }

    public final LayerManager getLayers() {
        return layers;
    }

    public final m getCanvas() {
        return canvas;
    }

    public final Image getArrow(int index) {
        return arrows[index];
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int spd) {
        speed = spd;
    }

    public final void setHoldDelay(int ticks) {
        holdDelay = ticks;
    }

    public final void setNoteLimit(int limit) {
        noteLimit = limit;
    }

    public final int getPerfectCount() {
        return perfectCount;
    }

    public final int getGreatCount() {
        return greatCount;
    }

    public final int getGoodCount() {
        return goodCount;
    }

    public final int getOkayCount() {
        return okayCount;
    }

    public final int getMissCount() {
        return missCount;
    }

    static {
        CalraRel.classLoaded("n");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
