/*
 * Adds its own name once to CalraRel's load list, on initialisation and on each re-initialisation
 * call.
 */
package unnamed;

import calrarel.CalraRel;

public final class DemoShellActivator {
static{CalraRel.classLoaded("DemoShellActivator");}

 public static void staticClinitSuperClone(){CalraRel.classLoaded("DemoShellActivator");} 
 public static void staticSuperCleaningRoutine(){} 
}
