import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK's manager, which this machine cannot have. It shows no ad and ends
 * nothing: the MIDlet ends itself.
 */
public class VservManager {
	private final Hashtable config;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.config = config;
		DisplayHolder.midlet = midlet;
	}

	public void showAtStart() {
		System.out.println("Vserv stand-in: no start ad for appId " + this.config.get("appId"));
	}

	public void showAtEnd() {
		System.out.println("Vserv stand-in: no ad for appId " + this.config.get("appId"));
	}
}
