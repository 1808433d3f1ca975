/*
 * Registers its name with CalraRel when initialised or re-initialised.
 */
package unnamed;

import calrarel.CalraRel;

public final class i {
static{CalraRel.classLoaded("i");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("i");} 
 public static void staticSuperCleaningRoutine(){} 
}
