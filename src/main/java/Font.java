import javax.microedition.lcdui.Graphics;

/** A text font: the phone's system font in a style, drawn in one colour. */
public class Font {
	private final javax.microedition.lcdui.Font font;
	private final int colour;

	private Font(int style, int colour) {
		this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style,
				javax.microedition.lcdui.Font.SIZE_MEDIUM);
		this.colour = colour;
	}

	/** A font of the lcdui style (bold 1, italic 2, underlined 4) in the RGB colour. */
	public static Font create(int style, int colour) {
		return new Font(style, colour);
	}

	/** A system font has no sprite glyphs to tint. */
	public boolean hasSprites() {
		return false;
	}

	public TileSprite[] getSprites() {
		return null;
	}

	public int getHeight() {
		return this.font.getHeight();
	}

	public int charWidth(char c) {
		return this.font.charWidth(c);
	}

	public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
		g.setFont(this.font);
		g.setColor(this.colour);
		g.drawSubstring(text, offset, length, x, y, anchor);
	}
}
