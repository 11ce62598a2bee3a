/*
 * Runs the game as a MIDlet that shows one PumpkinCanvas with an EXIT command. startApp shows the
 * canvas only when StartGate.isOpen returns false. Exit runs through commandAction,
 * requestDestroy, destroyApp and exitIfAllowed, which calls notifyDestroyed unless
 * StartGate.isExitBlocked returns true.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Pumpkins extends MIDlet implements CommandListener {
	Display display = Display.getDisplay(this);
	/**
	 * Built along with the MIDlet, so the tune starts and the hiscore loads before startApp runs.
	 */
	PumpkinCanvas canvas = new PumpkinCanvas();
	
	Command exitCommand = new Command("EXIT", Command.EXIT, 21);
	
	public Pumpkins() {
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
	}
	
	public void showCanvas(){
		display.setCurrent(canvas);
	}
	
	public void onPause() {
		// nothing to do
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		exitIfAllowed();
	}
	
	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			requestDestroy(false);
		}
	}

	public final void startApp() {
		if (!StartGate.isOpen(this)){
			showCanvas();
		}
	}

	public final void pauseApp() {
		if (!StartGate.isPaused()){
			onPause();
		}
	}

	public final void requestDestroy(boolean unconditional){
		try { destroyApp(unconditional); } catch (MIDletStateChangeException ex){}
	}

	public final void exitIfAllowed(){
		if (!StartGate.isExitBlocked())
			notifyDestroyed();
	}
		
}
