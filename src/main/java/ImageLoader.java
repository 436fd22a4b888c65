/*
 * Offers static access to a shared ResourceLoader cache: images, raw bytes, streams, sizes and
 * flags by resource id. decodeSprites turns a packed sprite resource into TileSprite frames, using
 * static scratch arrays that every call reuses. swapBlock exchanges bytes after a PNG palette
 * chunk header in place, with findChunk locating the chunk. openReader pairs a resource stream
 * with its size to build a StringTable.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader {

	private static final ResourceLoader cache = new ResourceLoader();
	/**
	 * Scratch arrays for decodeSprites: flags holds 20 header bits, codes holds the width of each
	 * of 10 fields, and values holds one frame's field values.
	 */
	static boolean flags[];
	static byte codes[];
	static short values[];
	private static char seed;
	/**
	 * Byte position just past the chunk type found by findChunk, read by swapBlock.
	 */
	private static int offset;

	private ImageLoader() {
	}

	public static TileSprite[] loadSprites(int id) {
		return loadSpriteData(id, null);
	}

	public static TileSprite[] loadSpriteData(int id, byte[] data) {
		return decodeSprites(id, data, getStream(id), null);
	}

	/**
	 * The header holds a char seed combined with the id's top six bits, one skipped byte, a
	 * length, and two flag words, followed by the payload. Any exception returns null.
	 */
	private static TileSprite[] decodeSprites(int id, byte[] data, DataInputStream stream, DataInputStream inStream) {
		TileSprite[] frames = null;
		try {
			seed = (char)(stream.readChar() | id & 0xfc00);
			stream.readByte();
			// The stored length appears to count the two flag words, so 4 is subtracted.
			byte[] payload = new byte[stream.readShort() - 4];

			char lowFlags = stream.readChar();
			char highFlags = stream.readChar();

			stream.readFully(payload);

			if (flags == null) {
				touch();
				flags = new boolean[20];
				codes = new byte[10];
				values = new short[10];
			}

			int bit = 32768;
			for (int j = 0; j < 4; j++) {
				flags[16 + j] = (highFlags & bit) != 0;
				bit >>= 1;
			}

			// The top four bits of highFlags fill flags 16 to 19, and the low 12 bits give the
			// frame count.
			int frameCount = highFlags & 0xfff;
			for (int k = 0; k < 16; k++)
				flags[k] = (lowFlags >> k & 1) == 0;

			// Field widths: 0 = absent, 1 = one byte, 2 = two bytes
			int bitsize = 5;
			int codeOff = 0;
			// Fields come in groups of 2, 4 and 4, and flags[group] marks a group present. A width
			// bit from flags[5] onward is consumed for each field of a present group only. For
			// example, if flags[0] is set, flags[5] is clear and flags[6] is set, then codes[0] is
			// 1 and codes[1] is 2.
			for (int group = 0; group < 3; group++) {
				int count = group == 0 ? 2 : 4;
				for (int f = 0; f < count; f++) {
					codes[codeOff++] = flags[group] ? (flags[bitsize++] ? (byte) 2 : (byte) 1) : (byte) 0;
				}
			}

			int payLoadOff = 0;
			touch();

			frames = new TileSprite[frameCount];
			for (int f = 0; f < frameCount; f++)
				frames[f] = new TileSprite();

			TileSprite.loadImages(frames, seed, data, inStream);

			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
				int localoffset = 0;

				// Each field is stored as a column of frameCount values, so frame f of a field
				// sits at f times its width within that column. Example: 3 frames with a 1-byte
				// field then a 2-byte field; at frame 1 the bytes read are 1, then 5 and 6.
				for (int l = 0; l < values.length; l++) {

					int frameDataSize = 0;
					int bytesPerData = codes[l] - 1;

					if (bytesPerData >= 0) {
						localoffset += frameIndex << bytesPerData;

						if (bytesPerData == 0) {
							frameDataSize = payload[localoffset];
							// One-byte fields 0, 1, 6 and 7 keep their sign, while the others are
							// read unsigned; absent fields yield 0.
							if (l > 1 && l != 6 && l != 7)
								frameDataSize &= 0xff;
						} else {
							frameDataSize = (payload[localoffset] & 0xff) << 8 | payload[localoffset + 1] & 0xff;
						}
						localoffset += (frameCount - frameIndex) << bytesPerData;
					}
					values[l] = (short) frameDataSize;
				}
				frames[frameIndex].readFrameData(values);
			}
		} catch (Exception e) {

			frames = null;
		}
		return frames;
	}

	public static Image loadImage(InputStream inputstream) throws IOException {
		touch();
		Image image = Image.createImage(inputstream);
		touch();
		return image;
	}

	public static Image createImageFromBytes(byte[] data, int offset, int length) {
		touch();
		Image image = Image.createImage(data, offset, length);
		touch();
		return image;
	}

	public static Image getImage(int indexed) {
		return loadImageById(indexed, null);
	}

	public static Image loadImageById(int indexed, byte[] data) {
		Image image = null;
		if (data != null)
			image = cache.getImage(indexed, data);
		else
			image = cache.getImage(indexed, data);
		return image;
	}

	// Swaps the bytes following the PNG palette chunk header with swapData
	public static void swapBlock(byte[] rawData, int dataOffset, byte[] swapData) {
		if (swapData == null)
			return;
		DataInputStream inStream = openStream(rawData, dataOffset, rawData.length - dataOffset);

		try {
			int byteCount = findChunk(inStream);
			if (byteCount == -1)
				return;
			int index = 0;
			// An exchange rather than a copy: afterwards swapData holds the old bytes, so a second
			// identical call restores them.
			for (int j = dataOffset + offset; index < swapData.length;) {
				byte swap = rawData[j];
				rawData[j++] = swapData[index];
				swapData[index++] = swap;
			}
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Walks PNG chunks, each a length, a type, the data and a 4-byte CRC. It returns the palette
	 * chunk's length, or -1 at the end chunk. If neither appears, readInt throws at end of data
	 * and swapBlock returns.
	 */
	private static int findChunk(DataInputStream inStream) throws IOException {
		// skip the PNG signature
		inStream.skipBytes(8);
		offset = 8;
		int byteCount = -1;

		do {
			int byteCred = inStream.readInt();
			int word = inStream.readInt();
			offset += 8;

			// "PLTE"
			if (1347179589 == word) {

				byteCount = byteCred;
				break;
			}

			// "IEND"
			if (1229278788 == word)
				break;

			inStream.skipBytes(byteCred + 4);
			offset += byteCred + 4;
		} while (true);
		return byteCount;
	}

	public static void touch() {
	}

	public static byte[] getBytes(int indexed) {
		return cache.getBytes(indexed);
	}

	public static DataInputStream getStream(int index) {
		DataInputStream inStream = cache.getStream(index);
		// Marks the current position when the stream supports it.
		if (inStream.markSupported())
			inStream.mark(0);
		return inStream;
	}

	public static byte getByte(int indexed) {
		return cache.getFlag(indexed);
	}

	public static int getInt(int indexed) {
		return cache.getSize(indexed);
	}

	public static void flushCache() {
		cache.clearIndex();
	}

	public static AnimationSet getPalette(int index) {
		return AnimationSet.load(index);
	}

	public static DataInputStream openStream(byte[] stream, int index, int length) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(stream, index, length);
		DataInputStream inStream = new DataInputStream(byteStream);
		return inStream;
	}

	public static StringTable openReader(int index) {
		DataInputStream byteStream = getStream(index);
		int byteLength = getInt(index);
		StringTable stringTable = new StringTable(byteStream, byteLength);
		return stringTable;
	}
}
