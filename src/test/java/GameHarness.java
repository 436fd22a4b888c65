import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.impl.Rectangle;

/**
 * Starts ILoveYouMIDlet in MicroEmulator without a window, with the JAD's properties, and steps
 * the game's frames by hand: the frame loop the MIDlet starts is stopped.
 */
class GameHarness {
	/** Key codes of the emulated phone. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** URLs the game asked the phone to open. */
	static final List<String> requests = new ArrayList<String>();
	private static Common emulator;

	ILoveYouMIDlet midlet;
	GameScreen screen;
	final Image image = Image.createImage(320, 240);
	final Graphics g = image.getGraphics();

	static GameHarness start() throws Exception {
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				DisplayComponent component = new NoUiDisplayComponent();
				InputMethod input = new J2SEInputMethod();
				DeviceDisplay display = new J2SEDeviceDisplay(this);
				FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { requests.add(url); return false; }
			}) {
				{
					this.jad.read(new FileInputStream("target/iloveyou.jad"));
				}
			};
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			args.add("--resizableDevice");
			args.add("320");
			args.add("240");
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		GameHarness game = new GameHarness();
		game.midlet = new ILoveYouMIDlet();
		game.midlet.startApp();
		game.screen = game.midlet.screen;
		game.screen.stop();
		Thread.sleep(3 * BaseCanvas.FRAME_TIME);
		return game;
	}

	/** One frame as the frame loop runs it: the frame's time, the frame, then its paint. */
	void frame() throws InterruptedException {
		Thread.sleep(BaseCanvas.FRAME_TIME);
		this.screen.nextFrame();
		this.screen.paint(this.g);
	}

	void press(int keyCode) throws InterruptedException {
		this.screen.keyPressed(keyCode);
		this.frame();
	}

	/** Steps frames until the condition holds, for at most the time given; true if it held. */
	boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			this.frame();
		}
		return true;
	}

	int screenId() {
		return this.screen.screenRenderer.SCREEN;
	}

	/** From the promo screen through the splash to the menu. */
	void toMenu() throws InterruptedException {
		this.press(SOFT_RIGHT);
		if (!this.runUntil(() -> this.screenId() == 6, 5000)) {
			throw new AssertionError("no menu, screen " + this.screenId());
		}
	}

	/** From the promo screen to the language list, "YOU ARE?" answered with menuPhase phase (1 left, 0 right), items in place. */
	void toList(int phase) throws InterruptedException {
		this.toMenu();
		this.press(FIRE);
		if (phase == 0) {
			this.press(RIGHT);
			this.quiet();
		}
		this.press(FIRE);
		if (!this.runUntil(() -> this.screenId() == 2 && this.screen.screenRenderer.itemStates[0][2] == 1
				&& this.screen.screenRenderer.itemStates[1][2] == 1 && this.screen.screenRenderer.itemStates[2][2] == 1, 5000)) {
			throw new AssertionError("no language list, screen " + this.screenId());
		}
	}

	/** Waits for the move sound 25 to end, so that the next key's sound is seen to start. */
	void quiet() throws InterruptedException {
		if (!this.runUntil(() -> !this.screen.soundPlayer.isPlaying(25), 2000)) {
			throw new AssertionError("sound 25 plays on");
		}
	}

	/** On the list: moves the pick down n times, then selects it; each key waits for the last move sound to end. */
	void select(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			this.press(DOWN);
			this.quiet();
		}
		this.press(FIRE);
	}

	/** Makes the emulated display h pixels tall and tells the canvas, as a phone whose screen changes does. */
	void setHeight(int h) {
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, h));
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().sizeChanged();
	}

	/** Frames that draw nothing but log each draw as {frame, x, y}; each keeps the advance (originX) of like's frame. */
	static TileSprite[] recorder(TileSprite[] like, final List<int[]> log) {
		TileSprite[] frames = new TileSprite[like.length];
		for (int i = 0; i < like.length; i++) {
			final int frame = i;
			frames[i] = new TileSprite() {
				public void draw(Graphics g, int x, int y, int flip) {
					log.add(new int[] { frame, x, y });
				}
			};
			frames[i].originX = like[i].originX;
		}
		return frames;
	}

	/** The text a recorder used as a sprite font logged: a line per y, top down, joined by '|'. */
	static String text(List<int[]> log) {
		TreeMap<Integer, StringBuilder> lines = new TreeMap<Integer, StringBuilder>();
		for (int[] draw : log) {
			lines.computeIfAbsent(draw[2], y -> new StringBuilder()).append((char) (' ' + draw[0]));
		}
		return String.join("|", lines.values());
	}

	/** The tests must not meet the promo server stand-in another run may have on 8765. */
	static void assertNoPromoServer() {
		try (Socket socket = new Socket("localhost", 8765)) {
			throw new AssertionError("something listens on port 8765");
		} catch (IOException expected) {
		}
	}
}
