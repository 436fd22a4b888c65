import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK's display helper, which this machine cannot have. It fetches no
 * banner ads; getActiveCanvas gives what the MIDlet that VservManager was made for shows.
 */
public class DisplayHolder {
	static MIDlet midlet;

	public static void initialize() {
	}

	/** No banner ad: null. */
	public static Image loadImage(String name, int cacheId) {
		return null;
	}

	/** No banner ad, so no link: null. */
	public static String getUrl(String name) {
		return null;
	}

	public static Displayable getActiveCanvas() {
		return Display.getDisplay(midlet).getCurrent();
	}
}
