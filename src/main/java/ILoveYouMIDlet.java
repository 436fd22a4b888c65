import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game canvas and sets it going; the Vserv tasks run at start and exit. */
public class ILoveYouMIDlet extends MIDlet {
	GameScreen screen;

	protected void startApp() {
		if (this.screen == null) {
			new Timer().schedule(new VservStartTask(this), 0L);
			this.screen = new GameScreen(this);
			this.screen.start();
			Display.getDisplay(this).setCurrent(this.screen);
		}
	}

	protected void pauseApp() {
	}

	/** Runs the end ad task, then ends the MIDlet. */
	public void destroyApp(boolean unconditional) {
		this.screen.stop();
		new VservShowTask(this).run();
		this.notifyDestroyed();
	}
}
