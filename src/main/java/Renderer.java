/**
 * A touch area of the 360x640 touch version's screens: a box that a press turns into its key
 * code, or a strip where a drag of the given distance in its direction does (direction 1: the
 * finger moves down, 0: up).
 */
public class Renderer {
	final byte key;
	final int x, y, width, height;
	/** -1 for a box. */
	final byte direction;
	final int distance;

	private Renderer(byte key, int x, int y, int width, int height, byte direction, int distance) {
		this.key = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.direction = direction;
		this.distance = distance;
	}

	public static Renderer createSprite(byte key, int x, int y, int width, int height) {
		return new Renderer(key, x, y, width, height, (byte) -1, 0);
	}

	public static Renderer createEffect(byte key, int x, int y, int width, int height, byte direction, int distance) {
		return new Renderer(key, x, y, width, height, direction, distance);
	}

	boolean contains(int px, int py) {
		return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
	}
}
