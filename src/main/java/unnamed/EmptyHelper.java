package unnamed;

import calrarel.CalraRel;

/**
 * Helper class registered with CalraRel.
 */
class EmptyHelper {

	/**
	 * Registers this class with CalraRel.
	 */
	static {
		CalraRel.classLoaded("ig");
	}
	
	/**
	 * Clinits all static fields.
	 */
	public static void staticClinitSuperClone() {
		// Repeats the registration from the static initializer; this class keeps no static state.
		CalraRel.classLoaded("ig");
	}

	/**
	 * Cleans up all static fields.
	 */
	public static void staticSuperCleaningRoutine() {
	}
}
