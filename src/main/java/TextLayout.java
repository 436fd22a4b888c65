/*
 * Splits a string into lines that fit a pixel width, measuring each character with the font. Each
 * line is stored as a start and length pair in lineOffsets. drawText then draws the lines one font
 * height apart, skipping rows above the clip. layout must run before drawText, because after reset
 * text is null and drawing does nothing.
 */
import javax.microedition.lcdui.Graphics;

public class TextLayout {
	/**
	 * Preferred soft break characters; newlines always force a break.
	 */
	private static final char breakChars[] = { ' ', '@', '-' };
	private BaseCanvas host;
	private int flags;
	private String text;
	/**
	 * Pairs of start index and length, one pair per line.
	 */
	private short lineOffsets[];
	private char activeBreakChars[];
	private int maxWidth;
	private Font font;
	private int fontHeight;
	private int alpha = 255;

	public TextLayout(BaseCanvas host) {
		this.host = host;
		reset();
	}

	public void drawText(Graphics graphics, int x, int y, int align) {
		if (text == null)
			return;
		if (font.hasSprites() && alpha != 255)
			applyTint(font.getSprites(), alpha);
		int drawY = y;
		int drawX;
		// With HCENTER the x is moved to the middle of the layout width and with RIGHT to its end,
		// before align is passed to the font.
		if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX = x + (maxWidth >> 1);
		} else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
			drawX = x + maxWidth;
		} else {
			drawX = x;
		}
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int fontHeight = getLineHeight();
		int maxY = clipY + clipHeight;
		int i = 0;
		// skip the lines above the clip area
		if (y < clipY) {
			// Whole rows above the clip are skipped. With y 0, clipY 50 and height 16, drawing
			// starts at row 3, y 48.
			i = (clipY - y) / fontHeight;
			drawY = y + i * fontHeight;
		}
		int n = lineOffsets.length;
		for (int index = i << 1; index < n && drawY <= maxY; index += 2) {
			short lineStart = lineOffsets[index];
			short lineLength = lineOffsets[index + 1];
			if (lineLength <= 0) {
				drawY += fontHeight;
				continue;
			}
			font.drawSubstring(graphics, text, lineStart, lineLength, drawX, drawY, align);
			drawY += fontHeight;
		}

	}

	public int layout(Font font, String text, int width) {
		this.text = text;
		maxWidth = width;
		int textLength = text.length();
		this.font = font;
		fontHeight = this.font.getHeight();
		short lineOffsets[] = null;
		// first pass counts the lines, second pass fills the offsets
		for (int pass = 0; pass < 2; pass++) {
			int i = 0;
			int lineEnd;
			int forceEnd;
			int breakLength;
			for (int lineStart = 0; lineStart < textLength; lineStart = lineEnd + (forceEnd != 0 ? breakLength : 0)) {
				lineEnd = lineStart;
				forceEnd = 0;
				breakLength = 1;
				int charWidth;
				for (int lineWidth = 0; lineWidth <= width && lineEnd < textLength; lineWidth += charWidth, lineEnd++) {
					char currentChar = text.charAt(lineEnd);
					// One leading space per line is dropped.
					if (lineStart == lineEnd && currentChar == ' ') {
						lineStart++;
						if (++lineEnd >= textLength)
							break;
						currentChar = text.charAt(lineEnd);
					}
					if (currentChar == '\n' || currentChar == '\r') {
						breakLength = 1;
						if (currentChar == '\r' && lineEnd + 1 < textLength && text.charAt(lineEnd + 1) == '\n')
							breakLength = 2;
						forceEnd = 1;
						break;
					}
					charWidth = font.charWidth(currentChar);
					// A line always takes at least one character, even if that character alone is
					// wider than width.
					if (lineWidth + charWidth > width && lineEnd > lineStart)
						break;
				}
				if (forceEnd == 0 && lineEnd < textLength) {
					int spaceIndex = -1;
					for (int j = 0; j < activeBreakChars.length; j++) {
						char breakChar = activeBreakChars[j];
						int charIndex = StringUtil.lastIndexOf(text, breakChar, lineStart + 1, lineEnd);
						// A '-' followed by a digit is not used as a break, so a value like "-5"
						// stays whole.
						if (spaceIndex < charIndex && (breakChar != '-' || charIndex + 1 >= textLength || !Character.isDigit(text.charAt(charIndex + 1))))
							spaceIndex = charIndex;
					}

					// At a space the line ends before it and the space is skipped; a '@' or '-'
					// stays at the end of the line. Example: "ab cd" cut at index 4 with a space
					// at index 2 becomes "ab" and "cd".
					if (spaceIndex != -1 && spaceIndex > lineStart && spaceIndex < lineEnd) {
						lineEnd = spaceIndex;
						if (text.charAt(spaceIndex) == ' ')
							forceEnd = 1;
						else
							lineEnd++;
					}
				}
				if (lineOffsets != null) {
					// Offsets are cast to short, so they hold only for texts up to 32767
					// characters.
					lineOffsets[i] = (short) lineStart;
					lineOffsets[i + 1] = (short) (lineEnd - lineStart);
				}
				i += 2;
			}

			if (lineOffsets == null)
				lineOffsets = new short[i];
		}

		this.lineOffsets = lineOffsets;
		return getLineCount();
	}

	public int getLineCount() {
		return lineOffsets.length >> 1;
	}

	public int getLineHeight() {
		return fontHeight + 0;
	}

	public void reset() {
		text = null;
		flags = 0;
		fontHeight = 0;
		maxWidth = 0;
		font = null;
		lineOffsets = new short[0];
		activeBreakChars = breakChars;
	}

	/**
	 * Advances all sprites once, then passes the tint value to each sprite's onFrame.
	 */
	private static void applyTint(TileSprite sprites[], int tint) {

		TileSprite.advanceAll(sprites);
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].onFrame(tint);
		}

	}
}
