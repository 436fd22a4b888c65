import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A picture drawn whole; top and bottom keep where it was last drawn. */
public class Sprite {
	private final Image image;
	public int top;
	public int bottom;

	public Sprite(Image image) {
		this.image = image;
	}

	/** Draws the picture with an lcdui anchor whose vertical part is TOP. */
	public void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(this.image, x, y, anchor);
		this.top = y;
		this.bottom = y + this.image.getHeight();
	}

	public int getWidth() {
		return this.image.getWidth();
	}

	public int getHeight() {
		return this.image.getHeight();
	}
}
