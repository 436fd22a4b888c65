/** String helpers CLDC lacks. */
public final class StringUtil {
	private StringUtil() {
	}

	/** The last index of c at from or after and before to, or -1. */
	public static int lastIndexOf(String text, char c, int from, int to) {
		for (int i = to - 1; i >= from; i--) {
			if (text.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
}
