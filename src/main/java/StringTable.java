import java.io.DataInputStream;

/** The game's texts from a string resource: a count, then each string in UTF form. */
public class StringTable {
	private String[] strings;

	/** Reads the table from the stream, which holds the resource's length bytes. */
	public StringTable(DataInputStream stream, int length) {
		try {
			this.strings = new String[stream.readUnsignedShort()];
			for (int i = 0; i < this.strings.length; i++) {
				this.strings[i] = stream.readUTF();
			}
		} catch (Exception e) {
			throw new RuntimeException("string table: " + e);
		}
	}

	public String get(int index) {
		return this.strings[index];
	}
}
