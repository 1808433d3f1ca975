/*
 * Routes a class's simple name to that class's static hooks. reinitClass calls the class's
 * staticClinitSuperClone, and cleanClass calls its staticSuperCleaningRoutine. Both check the same
 * fixed list of names with equals and run at most one hook. A name outside the list does nothing.
 * In the classes whose hooks are shown, the clinit hook repeats the static initializer's
 * CalraRel.classLoaded call and the cleaning hook is empty.
 */
package calrarel;

import unnamed.DemoShellActivator;

abstract public class ClassManager {
	public static void reinitClass(String className) {
		// Matching is exact and case-sensitive on the unqualified name, and a null className
		// throws NullPointerException here.
		if (className.equals("DemoShellActivator"))
			DemoShellActivator.staticClinitSuperClone();
		else if (className.equals("a"))
			unnamed.a.staticClinitSuperClone();
		else if (className.equals("f"))
			unnamed.f.staticClinitSuperClone();
		else if (className.equals("g"))
			unnamed.g.staticClinitSuperClone();
		else if (className.equals("h"))
			unnamed.h.staticClinitSuperClone();
		else if (className.equals("i"))
			unnamed.i.staticClinitSuperClone();
		else if (className.equals("k"))
			unnamed.k.staticClinitSuperClone();
		else if (className.equals("l"))
			unnamed.l.staticClinitSuperClone();
		else if (className.equals("m"))
			unnamed.m.staticClinitSuperClone();
		else if (className.equals("n"))
			unnamed.n.staticClinitSuperClone();
		else if (className.equals("GameMidlet"))
			unnamed.GameMidlet.staticClinitSuperClone();

	}

	public static void cleanClass(String className) {
		// Uses the same names in the same order as reinitClass, so each class gets both hooks.
		if (className.equals("DemoShellActivator"))
			DemoShellActivator.staticSuperCleaningRoutine();
		else if (className.equals("a"))
			unnamed.a.staticSuperCleaningRoutine();
		else if (className.equals("f"))
			unnamed.f.staticSuperCleaningRoutine();
		else if (className.equals("g"))
			unnamed.g.staticSuperCleaningRoutine();
		else if (className.equals("h"))
			unnamed.h.staticSuperCleaningRoutine();
		else if (className.equals("i"))
			unnamed.i.staticSuperCleaningRoutine();
		else if (className.equals("k"))
			unnamed.k.staticSuperCleaningRoutine();
		else if (className.equals("l"))
			unnamed.l.staticSuperCleaningRoutine();
		else if (className.equals("m"))
			unnamed.m.staticSuperCleaningRoutine();
		else if (className.equals("n"))
			unnamed.n.staticSuperCleaningRoutine();
		else if (className.equals("GameMidlet"))
			unnamed.GameMidlet.staticSuperCleaningRoutine();

	}
}
