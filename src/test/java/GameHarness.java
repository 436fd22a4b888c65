import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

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
}
