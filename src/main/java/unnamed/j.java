/*
 * Tracks one note sprite for its owning lane k. Before explode, each advance moves the sprite up
 * by the game's speed. After explode, it steps the animation and, at the end frame, removes the
 * sprite from the layers and the note from the lane's notes.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

final class j {

  private Sprite sprite;
  private k lane;
  private boolean exploding, missed;

  /**
   * The first argument is not stored; only the lane passed as owner is kept.
   */
  j(k parent, Sprite s, k owner) {
    sprite = s;
    lane = owner;
    exploding = false;
  }

  public final void advance() {
    if (exploding) {
      sprite.nextFrame();
      if (missed) {
        // A note passed to markMissed starts at frame 4, so it is removed when nextFrame wraps
        // back to 0; any other exploding note is removed on reaching frame 4.
        if (sprite.getFrame() == 0) {
          lane.getGame().getLayers().remove(sprite);
          lane.getNotes().removeElement(this);
        }
      } else {
        if (sprite.getFrame() == 4) {
          lane.getGame().getLayers().remove(sprite);
          lane.getNotes().removeElement(this);
        }
      }
    } else {
      sprite.move(0, -(lane.getGame().getSpeed()));
    }
  }

  public final void explode() {
    exploding = true;
  }

  public final boolean isExploding() {
    return exploding;
  }
  
  public final void markMissed() {
    sprite.setFrame(4);
    missed = true;
  }

  public final Sprite getSprite() {
    return sprite;
  }

static{CalraRel.classLoaded("j");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("j");} 
 public static void staticSuperCleaningRoutine(){} 
}
