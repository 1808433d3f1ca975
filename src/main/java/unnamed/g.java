/*
 * Registers its name with CalraRel when initialised or re-initialised.
 */
package unnamed;

import calrarel.CalraRel;

public final class g {
static{CalraRel.classLoaded("g");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("g");} 
 public static void staticSuperCleaningRoutine(){} 
}
