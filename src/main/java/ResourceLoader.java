/*
 * Looks up binary resources by int id, where id >> 10 picks a bank and id & 1023 the entry within
 * it. selectBank opens a bank's index file and passes it to loadIndex. loadIndex fills per-entry
 * sizes and flags and, when hasExtraData is set, one packed blob holding every entry end to end.
 * Packed entries are sliced from that blob at an offset summed from earlier sizes, while unpacked
 * ones are read from their own part file. The current bank number is static, so every instance
 * shares which bank counts as loaded, while the tables belong to each instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	/**
	 * -1 means no bank is indexed. loadIndex sets 0 while it reads, and selectBank then stores the
	 * bank number.
	 */
	protected static int currentResource = -1;
	protected boolean hasExtraData;
	protected boolean isPacked;
	protected int[] resourceSizes;
	protected byte[] packedData;
	protected byte[] resourceFlags;
	/**
	 * Shared by all instances and cleared before each path is built.
	 */
	private static StringBuffer pathBuilder = new StringBuffer(8);

	/**
	 * The buffer handed to createImageFromBytes goes through swapBlock with the same mask both
	 * before and after. In packed mode, that buffer is the shared packedData itself.
	 */
	public Image getImage(int id, byte[] mask) {
		this.selectBank(id);
		int index = id & 1023;
		byte[] data = this.getData(index);
		int offset = this.getOffset(index);
		ImageLoader.swapBlock(data, offset, mask);
		Image image = ImageLoader.createImageFromBytes(data, offset, this.resourceSizes[index]);
		ImageLoader.swapBlock(data, offset, mask);
		return image;
	}

	public byte[] getBytes(int id) {
		this.selectBank(id);
		int index = id & 1023;
		ImageLoader.touch();
		// Always a new array of the entry's size. Packed data is copied in; unpacked data is read
		// from the entry's part file.
		byte[] bytes = new byte[this.resourceSizes[index]];
		if (this.isPacked) {
			System.arraycopy(this.packedData, this.getOffset(index), bytes, 0, bytes.length);
		} else {
			this.readResource(index, bytes);
		}

		return bytes;
	}

	protected void readResource(int index, byte[] buffer) {
		// A read failure becomes a RuntimeException carrying only the cause's text, and the stream
		// is closed either way.
		DataInputStream stream = this.openStream(this.buildPath(currentResource, index));

		try {
			stream.readFully(buffer, 0, buffer.length);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
				;
			}

		}

	}

	public DataInputStream getStream(int id) {
		this.selectBank(id);
		int index = id & 1023;
		return ImageLoader.openStream(this.getData(index), this.getOffset(index), this.resourceSizes[index]);
	}

	/**
	 * Sums the sizes of all earlier entries, so with sizes 10, 20 and 30, entry 2 starts at 30.
	 * Unpacked entries each have their own buffer, which gives 0.
	 */
	public int getOffset(int id) {
		this.selectBank(id);
		int index = id & 1023;
		int offset = 0;
		if (this.isPacked) {
			while (--index >= 0) {
				offset += this.resourceSizes[index];
			}
		}

		return offset;
	}

	public byte getFlag(int id) {
		this.selectBank(id);
		return this.resourceFlags[id & 1023];
	}

	public int getSize(int id) {
		this.selectBank(id);
		return this.resourceSizes[id & 1023];
	}

	/**
	 * Packed mode returns the shared blob itself, so callers slice it with getOffset and getSize.
	 * Unpacked mode returns a fresh copy.
	 */
	public byte[] getData(int id) {
		this.selectBank(id);
		if (this.isPacked) {
			return this.packedData;
		} else {
			return this.getBytes(id);
		}
	}

	/**
	 * Ids below 1024 give bank 0 and keep the current bank. A different bank discards the old
	 * index first. A negative id clears the index and loads nothing. Errors while loading are
	 * dropped.
	 */
	public void selectBank(int id) {
		int bank = id >> 10;
		if (bank != 0 && bank != currentResource) {
			this.clearIndex();
			if (bank > 0) {
				try {
					ImageLoader.touch();
					DataInputStream stream = this.openPartStream(bank);
					if (stream != null) {
						this.loadIndex(stream);
						stream.close();
					}

					Object released = null;
					ImageLoader.touch();
					ImageLoader.touch();
				} catch (Exception e) {
					;
				}

				currentResource = bank;
			}
		}
	}

	void onReset() {
	}

	/**
	 * Reads one header byte, a 2-byte unsigned count, count big-endian sizes, and count flag
	 * bytes. When hasExtraData is set, it then reads an int length and that many bytes of blob. On
	 * any error it clears the index and returns false.
	 */
	public boolean loadIndex(DataInputStream stream) {
		this.clearIndex();
		currentResource = 0;

		boolean result;
		try {
			int unused = 0;
			int header = stream.read();
			// each entry size takes 2 or 4 bytes, chosen by the low bit of the header
			int sizeBytes = 1 + (header & 1) << 1;
			char count = stream.readChar();
			byte[] sizeData = new byte[sizeBytes * count];
			stream.readFully(sizeData);
			this.resourceSizes = new int[count];
			int total = 0;
			int pos = 0;

			for (int i = 0; i < count; ++i) {
				for (int b = sizeBytes - 1; b >= 0; --b) {
					// With 2-byte sizes, for example, bytes 0x01 and 0x2C give 256 + 44 = 300.
					this.resourceSizes[i] |= (255 & sizeData[pos++]) << (b << 3);
				}

				total += this.resourceSizes[i];
			}

			this.resourceFlags = new byte[count];
			stream.readFully(this.resourceFlags);
			if (this.hasExtraData) {
				this.packedData = new byte[stream.readInt()];
				stream.readFully(this.packedData);
			}

			boolean loaded = true;
			return loaded;
		} catch (Exception e) {
			this.clearIndex();
			result = false;
		}

		return result;
	}

	public void clearIndex() {
		this.resourceSizes = null;
		this.resourceFlags = null;
		this.packedData = null;
		currentResource = -1;
		this.onReset();
		ImageLoader.touch();
	}

	public DataInputStream openStream(String path) {
		InputStream input = this.getClass().getResourceAsStream(path);
		return input != null ? new DataInputStream(input) : null;
	}

	/**
	 * Turns on packed mode and the extra blob for every later lookup, then opens the bank's file
	 * with no part number.
	 */
	public DataInputStream openPartStream(int bank) {
		this.isPacked = true;
		this.hasExtraData = true;
		return this.openStream(this.buildPath(bank, -1));
	}

	protected String buildPath(int bank, int part) {
		return this.buildPathWithExt(bank, part, (String) null);
	}

	/**
	 * The path is "/RP", then the bank number, then "part" and the part number unless part is -1,
	 * then "." and the extension. A null extension becomes "rp", and BaseCanvas.appendNumber
	 * writes the numbers.
	 */
	protected String buildPathWithExt(int bank, int part, String extension) {
		pathBuilder.setLength(0);
		pathBuilder.append('/');
		pathBuilder.append("RP");
		BaseCanvas.appendNumber(pathBuilder, bank);
		if (part != -1) {
			pathBuilder.append("part");
			BaseCanvas.appendNumber(pathBuilder, part);
		}

		pathBuilder.append('.');
		if (extension == null) {
			extension = "rp";
		}

		pathBuilder.append(extension);
		return pathBuilder.toString();
	}
}
