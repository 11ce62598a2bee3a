import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's hook, which is not part of this project. No ad is served: nothing
 * opens in place of the game, no pause is taken over and the exit is never held back.
 */
public class StartGate {
	public static boolean isOpen(MIDlet midlet) {
		return false;
	}
	
	public static boolean isPaused() {
		return false;
	}
	
	public static boolean isExitBlocked() {
		return false;
	}
}
