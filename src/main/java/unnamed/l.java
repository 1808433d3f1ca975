/*
 * Counts down feedback display ticks. start sets the count to 10 whatever its argument, each run
 * lowers it by one until it reaches 0, and reset clears it.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

public final class l extends TimerTask {

  private int remaining = 0;

  public l(int ticks) {
  }

  public final void reset() {
    remaining = 0;
  }

  public final void start(int ticks) {
    remaining = 10;
  }

  public final void run() {
    if (remaining > 0) {
      remaining--;
    }
  }

  public final int getRemaining() {
    return remaining;
  }

static{CalraRel.classLoaded("l");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("l");} 
 public static void staticSuperCleaningRoutine(){} 
}
