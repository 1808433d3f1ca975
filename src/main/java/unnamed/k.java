/*
 * Runs one lane of notes for its n game. Each updateNotes call may spawn a note sprite, advances
 * every note, and charges a miss through judge for notes that pass above the target row at y 17.
 * It also ticks the feedback timer. checkHit judges nearby notes on a key press, and paint shows
 * the text set by showFeedback while the timer runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

public final class k {

  private String feedbackText;
  private n game;
  private Vector notes;
  private l feedbackTimer;
  private int feedbackColor;
  private int lane, x, blinkTick, keyMask;

  public k(n board, int xPos, int position, int mask) {
    notes = new Vector();
    feedbackTimer = new l(0);
    feedbackText = new String();
    blinkTick = 0;
    game = board;
    x = xPos;
    keyMask = mask;
    // A position outside 0 to 3 leaves lane at its default 0; lane picks the arrow image for
    // spawned notes.
    switch (position) {
      case 0:
        lane = 0;
        break;
      case 1:
        lane = 1;
        break;
      case 2:
        lane = 2;
        break;
      case 3:
        lane = 3;
        break;
    }
  }

  public final void clear() {
    for (int i = 0; i < notes.size(); i++) {
      j note = (j)notes.elementAt(i);
      game.getLayers().remove(note.getSprite());
    }
    notes.removeAllElements();
    feedbackTimer.reset();
  }

  public final boolean updateNotes() {
    boolean spawned = false;
    if (game.isPlaying()) {
      // Spawning needs isPlaying to be true and m.nextRandom(6) to return 0.
      if (m.nextRandom(6) == 0) {
        Sprite s = new Sprite(game.getArrow(lane), 20, 20);
        s.defineReferencePixel(s.getWidth() / 2, s.getHeight() / 2);
        s.setPosition(x, game.getCanvas().getHeight());
        game.getLayers().insert(s, 0);
        notes.addElement(new j(this, s, this));
        game.incNoteCount();
        spawned = true;

      }
    }

    // Backwards, so a note that leaves the vector does not shift an unvisited one into its index.
    for (int i = notes.size() - 1; i >= 0; i--) {
      j note = (j)notes.elementAt(i);
      // advance may itself drop a finished exploding note from notes.
      note.advance();

      // A note whose bottom edge is above y 17 has passed the target. judge(500) falls in the miss
      // band, which costs 5 points and ends the streak.
      if (note.getSprite().getY() + note.getSprite().getHeight() < 17) {
        game.judge(500, this);
        game.getLayers().remove(note.getSprite());
        notes.removeElementAt(i);
      }
    }
    // The timer gets one tick per update, so feedback lasts 10 updates after showFeedback.
    feedbackTimer.run();
    return spawned;
  }

  public final int getKey() {
    return keyMask;
  }

  /**
   * Judges every note within 25 px of the target row that is not already exploding. The loop stops
   * after two notes, or as soon as a note lies within 12 px.
   */
  public final void checkHit() {
    try {      
      int noteCount = 0;
      int distance;
      for (int i = 0; i < notes.size(); i++) {
        j note = (j)notes.elementAt(i);
        if (note.isExploding()) {
          continue;
        }
        noteCount++;
        if (!notes.isEmpty()) {
          // Notes are visited oldest first. For example, a sprite at y 26 gives distance 9, which
          // is judged Good, and since 9 is under 12 the loop stops after it.
          distance = Math.abs(note.getSprite().getY() - 17);
          if (distance < 25) {
            game.judge(distance, this);
            note.explode();
            // A distance under 3 also starts the note's explosion at frame 4.
            if (distance < 3) {
              note.markMissed();
            }
          }

          if (distance < 12) {
            noteCount = 10;
          }

          if (noteCount == 10 || noteCount == 2) {
            break;
          }
        }
      }
    } catch (Exception e) {
      CalraRel.out.println("  exception is " + e.getMessage());
    }
  }

  public final void showFeedback(String text, int color) {
    feedbackTimer.start(10);
    feedbackText = text;
    feedbackColor = color;
  }

  public final void paint(Graphics g) {
    if (feedbackTimer.getRemaining() != 0 && blinkTick < 20) {
      g.setColor(feedbackColor);
      if (blinkTick < 10) {
        blinkTick++;
      } else {
        blinkTick = 0;
      }
      if (feedbackColor == 0xFFFF0000) {
        // Red miss text moves up one pixel per call, from y 1 to y -8, then returns to y 2 when
        // blinkTick wraps to 0. Other colors stay at y 4.
        g.drawString(feedbackText, x, 2 - blinkTick, 0);
      } else {
        g.drawString(feedbackText, x, 4, 0);
      }
    } else {
      blinkTick = 0;
    }
  }
  
  public final int getNoteCount() {
    return notes.size();
  }
  
  public final n getGame(){
    return game;
  }
  
  final Vector getNotes(){
    return notes;
  }

static{CalraRel.classLoaded("k");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("k");} 
 public static void staticSuperCleaningRoutine(){} 
}
