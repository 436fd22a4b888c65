import java.util.Vector;

/**
 * The touch areas of the screen on show (Renderer), which the touch version's drawScreen lists:
 * a press on a box or a drag along a strip gives the key code the canvas latches.
 */
public class Painter {
	private static final Vector areas = new Vector();
	/** Where the drag being measured started. */
	private static int dragX, dragY;

	/** Empties the list (0, the one there is). */
	public static void fill(byte list) {
		areas.removeAllElements();
	}

	public static void draw(Renderer area) {
		areas.addElement(area);
	}

	/** The key of the box pressed at x, y, or -1; a drag is measured from here. */
	static int press(int x, int y) {
		dragX = x;
		dragY = y;
		return keyAt(x, y);
	}

	/** The key of the box at x, y, or -1. */
	static int keyAt(int x, int y) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			Renderer area = (Renderer) areas.elementAt(i);
			if (area.direction < 0 && area.contains(x, y)) {
				return area.key;
			}
		}
		return -1;
	}

	/** The key of the strip the drag to x, y has gone its distance along, or -1. */
	static int drag(int x, int y) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			Renderer area = (Renderer) areas.elementAt(i);
			int moved = area.direction == 1 ? y - dragY : dragY - y;
			if (area.direction >= 0 && area.contains(dragX, dragY) && moved >= area.distance) {
				dragX = x;
				dragY = y;
				return area.key;
			}
		}
		return -1;
	}
}
