import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Engine base of the game canvas: a full screen frame loop that calls updateFrame and paints
 * through paintGame, keys latched for one frame, frame timing and text in sprite fonts.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/** Milliseconds a frame lasts at most, until setFrameRate sets another rate. */
	static final int FRAME_TIME = 50;
	/** Codes isSet gives the soft keys; other keys use their game action. */
	static final int SOFT_LEFT = 27, SOFT_RIGHT = 29;
	/** System properties that phones give the IMEI under. */
	private static final String[] IMEI_PROPERTIES = { "com.nokia.IMEI", "phone.imei", "com.sonyericsson.imei",
			"com.samsung.imei", "com.motorola.IMEI" };

	private final MIDlet midlet;
	private volatile boolean running;
	private volatile boolean paused;
	/** Keys pressed since the last frame and keys of this frame, a bit per code. */
	private int pressedKeys, frameKeys;
	private long lastFrame = System.currentTimeMillis();
	private int frameTime = FRAME_TIME;
	/** Frames between the repeats of a held key, 0 for none; frames run and the last repeat. */
	private int keyRepeat, frameCount, lastRepeat;
	/** Glyphs of the current sprite font, one per character from ' '. */
	private TileSprite[] frames;
	private final StringBuffer layout = new StringBuffer();

	protected BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
	}

	public void setFrameRate(int framesPerSecond) {
		this.frameTime = 1000 / framesPerSecond;
	}

	public void setKeyRepeat(int frames) {
		this.keyRepeat = frames;
	}

	/** Runs one frame's logic. */
	public abstract void updateFrame();

	public abstract void paintGame(Graphics g);

	/** 0 once at start, 1 when the canvas is hidden, 2 when it is shown again. */
	public void onStateChanged(int state) {
		this.paused = state == 1;
	}

	/** Starts the game: state 0, then the frame loop. */
	public void start() {
		this.onStateChanged(0);
		this.running = true;
		new Thread(this).start();
	}

	public void stop() {
		this.running = false;
	}

	public void run() {
		while (this.running) {
			long frameStart = System.currentTimeMillis();
			if (!this.paused) {
				this.nextFrame();
				this.repaint();
				this.serviceRepaints();
			}
			long wait = this.frameTime - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				;
			}
		}
	}

	/** Latches the keys pressed since the last frame for this frame, then runs it. */
	void nextFrame() {
		synchronized (this) {
			this.frameKeys = this.pressedKeys;
			this.pressedKeys = 0;
			this.frameCount++;
		}
		InputHandler.nextFrame();
		this.updateFrame();
	}

	protected void paint(Graphics g) {
		this.paintGame(g);
	}

	protected void keyPressed(int keyCode) {
		int code = keyCode == -6 ? SOFT_LEFT : keyCode == -7 ? SOFT_RIGHT : this.getGameAction(keyCode);
		this.touch(code, 1);
	}

	protected void keyRepeated(int keyCode) {
		if (this.keyRepeat > 0 && this.frameCount - this.lastRepeat >= this.keyRepeat) {
			this.lastRepeat = this.frameCount;
			this.keyPressed(keyCode);
		}
	}

	/** A touch on one of Painter's areas latches its key like a key press. */
	protected void pointerPressed(int x, int y) {
		this.touch(Painter.press(x, y), 1);
	}

	protected void pointerDragged(int x, int y) {
		this.touch(Painter.drag(x, y), 3);
	}

	protected void pointerReleased(int x, int y) {
		this.touch(-1, 4);
	}

	/** Latches the key with this code, unless it is -1, and posts the input event. */
	private void touch(int code, int event) {
		if (code >= 0) {
			synchronized (this) {
				this.pressedKeys |= 1 << code;
			}
		}
		InputHandler.post(event);
	}

	protected void hideNotify() {
		this.onStateChanged(1);
	}

	protected void showNotify() {
		this.onStateChanged(2);
	}

	/** True in the frame after the key with this code was pressed. */
	public boolean isSet(byte code) {
		return (this.frameKeys & 1 << code) != 0;
	}

	public void refresh() {
		this.repaint();
	}

	/** Milliseconds since the last updateTimer. */
	public int getFrameTime() {
		return (int) (System.currentTimeMillis() - this.lastFrame);
	}

	public void updateTimer() {
		this.lastFrame = System.currentTimeMillis();
	}

	public int getScreenWidth() {
		return this.getWidth();
	}

	public int getScreenHeight() {
		return this.getHeight();
	}

	/** The height the canvas really has, which may be more than the game's 240. */
	public int getRealHeight() {
		return this.getHeight();
	}

	public void setFrames(TileSprite[] frames) {
		this.frames = frames;
	}

	public void clearLayout() {
		this.layout.setLength(0);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		this.clearLayout();
		this.drawString(g, this.layout.append(text), x, y, anchor);
	}

	/** Draws the text in the current sprite font; the anchor places it left, centred or right. */
	public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor) {
		int length = text.length();
		int width = 0;
		for (int i = 0; i < length; i++) {
			width += this.charWidth(text.charAt(i));
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			TileSprite glyph = this.glyph(c);
			if (glyph != null) {
				glyph.draw(g, x, y, 0);
				x += glyph.originX;
			}
		}
	}

	/** The advance of the character's glyph, which its originX holds; 0 without one. */
	public int charWidth(char c) {
		TileSprite glyph = this.glyph(c);
		return glyph == null ? 0 : glyph.originX;
	}

	private TileSprite glyph(char c) {
		int index = c - ' ';
		return this.frames != null && index >= 0 && index < this.frames.length ? this.frames[index] : null;
	}

	public void platformRequest(String url) {
		try {
			this.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			System.out.println("platformRequest " + e);
		}
	}

	/** The phone's IMEI, or null where it gives none. */
	public static String getImei() {
		for (int i = 0; i < IMEI_PROPERTIES.length; i++) {
			String imei = System.getProperty(IMEI_PROPERTIES[i]);
			if (imei != null) {
				return imei;
			}
		}
		return null;
	}

	public static int parseInt(String text, int radix) {
		return Integer.parseInt(text, radix);
	}

	public static void appendNumber(StringBuffer buffer, int number) {
		buffer.append(number);
	}
}
