import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animations over a sprite table, as AnimationPlayer plays them. Each animation is a run of
 * segments; a segment shows one frame, a sprite of the table, for one of the durations.
 */
public class AnimationSet {
	/** Per animation: first segment << 16, loop count in bits 10-15, segment count in bits 0-9. */
	int[] frameTable;
	/** Per segment: frame in bits 22-31, dx in bits 12-21, dy in bits 2-11, interpolation in 0-1. */
	int[] frameData;
	/** Per segment: priority in bits 6-7, index of its duration in bits 0-5. */
	byte[] segmentData;
	/** Segment durations in ms. */
	char[] segmentDurations;
	private TileSprite[] sprites;

	/**
	 * Reads the set: the animation count and frameTable, the segment count, frameData and
	 * segmentData, then the duration count and durations. Returns null when the data is bad.
	 */
	public static AnimationSet load(int id) {
		AnimationSet set = new AnimationSet();
		try {
			DataInputStream in = ImageLoader.getStream(id);
			set.frameTable = new int[in.readUnsignedShort()];
			for (int i = 0; i < set.frameTable.length; i++) {
				set.frameTable[i] = in.readInt();
			}
			set.frameData = new int[in.readUnsignedShort()];
			for (int i = 0; i < set.frameData.length; i++) {
				set.frameData[i] = in.readInt();
			}
			set.segmentData = new byte[set.frameData.length];
			in.readFully(set.segmentData);
			set.segmentDurations = new char[in.readUnsignedShort()];
			for (int i = 0; i < set.segmentDurations.length; i++) {
				set.segmentDurations[i] = in.readChar();
			}
		} catch (Exception e) {
			set = null;
		}
		return set;
	}

	public void setSprites(TileSprite[] sprites) {
		this.sprites = sprites;
	}

	/** Draws the frame at x, y; flip bit 0x2 mirrors it horizontally, 0x1 vertically. */
	public void paint(Graphics g, int frame, int x, int y, int flip) {
		this.sprites[frame].draw(g, x, y, flip);
	}
}
