/**
 * The touch version's input events: the kind of the frame's event, 1 a press (of a key or the
 * screen), 3 a drag, 4 a release. The canvas posts them once input is enabled; a press stays the
 * event of its frame.
 */
public class InputHandler {
	private static boolean enabled;
	private static int posted, event;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	static synchronized void post(int type) {
		if (enabled && posted != 1) {
			posted = type;
		}
	}

	/** Takes the event posted since the last frame for this frame. */
	static synchronized void nextFrame() {
		event = posted;
		posted = 0;
	}

	public static boolean hasEvent() {
		return event != 0;
	}

	public static int getEvent() {
		return event;
	}
}
