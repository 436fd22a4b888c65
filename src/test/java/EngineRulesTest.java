import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the screens rest on: key latch, list window, animation timing, text wrapping. */
public class EngineRulesTest {
	@BeforeClass
	public static void noPromoServer() {
		GameHarness.assertNoPromoServer();
	}

	/** A key pressed before a frame is set in that frame only; soft keys are 27 and 29; keys pressed together are all seen. */
	@Test
	public void keysAreLatchedForOneFrame() throws Exception {
		GameScreen screen = GameHarness.start().screen;
		screen.keyPressed(GameHarness.FIRE);
		assertFalse(screen.isSet((byte) 8));
		screen.nextFrame();
		assertTrue(screen.isSet((byte) 8));
		screen.nextFrame();
		assertFalse(screen.isSet((byte) 8));
		screen.keyPressed(GameHarness.UP);
		screen.keyPressed(GameHarness.DOWN);
		screen.keyPressed(GameHarness.SOFT_LEFT);
		screen.nextFrame();
		assertTrue(screen.isSet((byte) 1) && screen.isSet((byte) 6) && screen.isSet((byte) 27));
		assertFalse(screen.isSet((byte) 29) || screen.isSet((byte) 8) || screen.isSet((byte) 2));
		screen.keyPressed(GameHarness.SOFT_RIGHT);
		screen.nextFrame();
		assertTrue(screen.isSet((byte) 29));
		assertFalse(screen.isSet((byte) 27) || screen.isSet((byte) 1));
	}

	/** The pick stays in the 3-item window scrollOffset..+2, stops at 10 (offset 8) and goes back to 0 (offset 0). */
	@Test
	public void listWindowFollowsThePick() throws Exception {
		GameHarness game = GameHarness.start();
		GameScreen screen = game.screen;
		game.toList(1);
		for (int key : new int[] { GameHarness.DOWN, GameHarness.UP }) {
			for (int i = 0; i < 12; i++) {
				screen.keyPressed(key); // frames without paint: no move sound
				screen.nextFrame();
				assertTrue(screen.scrollCounter + " in " + screen.scrollOffset,
						screen.scrollOffset <= screen.scrollCounter && screen.scrollCounter <= screen.scrollOffset + 2);
			}
			assertEquals(key == GameHarness.DOWN ? 10 : 0, screen.scrollCounter);
			assertEquals(key == GameHarness.DOWN ? 8 : 0, screen.scrollOffset);
		}
	}

	/** Option animation 4 plays once: advance is true until its end, then false, elapsed stopping at 400; animation 1 loops. */
	@Test
	public void animationPlaysOnceOrLoops() throws Exception {
		GameHarness.start();
		AnimationSet set = ImageLoader.getPalette(1025);
		set.setSprites(ImageLoader.loadSprites(1029));
		AnimationPlayer player = new AnimationPlayer(set);
		player.setFrame(4);
		assertTrue(player.advance(100));
		assertEquals(100, player.getElapsed());
		assertTrue(player.advance(250));
		assertEquals(350, player.getElapsed());
		assertFalse(player.advance(100));
		assertEquals(400, player.getElapsed());
		assertFalse(player.advance(100));
		assertEquals(400, player.getElapsed());

		player.setFrame(1);
		int last = 0;
		boolean wrapped = false;
		for (int i = 0; i < 30; i++) {
			assertTrue(player.advance(50));
			wrapped |= player.getElapsed() < last;
			last = player.getElapsed();
		}
		assertTrue(wrapped);
	}

	/** drawWrappedText: '^' breaks a line, words wrap at the width, scrollOffset is clamped to 0..last page. */
	@Test
	public void wrappedTextBreaksLinesAndClampsScroll() throws Exception {
		GameHarness game = GameHarness.start();
		GameScene scene = game.screen.screenRenderer;
		game.toMenu(); // the scroll arrows' art loads on the splash
		game.screen.strings = table("AB CD^EF", "AAAA BBBB CCCC DDDD", "A^B^C^D^E^F");
		List<int[]> drawn = new ArrayList<int[]>();
		game.screen.hudFrames = GameHarness.recorder(game.screen.hudFrames, drawn);
		assertEquals("AB CD|EF", wrap(game, drawn, 0, 320, 5));
		assertEquals("AAAA BBBB CCCC DDDD", wrap(game, drawn, 1, 320, 5));
		assertEquals("AAAA BBBB|CCCC DDDD", wrap(game, drawn, 1, 120, 5));
		scene.scrollOffset = -2;
		assertEquals("A|B|C", wrap(game, drawn, 2, 320, 3));
		assertEquals(0, scene.scrollOffset);
		scene.scrollOffset = 99;
		assertEquals("D|E|F", wrap(game, drawn, 2, 320, 3));
		assertEquals(3, scene.scrollOffset);
	}

	/** TextLayout.layout splits a long text at spaces into lines no wider than the width; a glyph wider than the width gets a line of its own. */
	@Test(timeout = 20000)
	public void textLayoutBreaksAtSpacesWithinWidth() throws Exception {
		GameHarness game = GameHarness.start();
		String text = "FIFTY FRESH PUZZLES WITH BRIGHT COLOURS AND CALM MUSIC FOR THE BUS";
		Font font = Font.create(0, 0);
		TextLayout layout = new TextLayout(game.screen);
		final List<String> lines = new ArrayList<String>();
		int count = layout.layout(font, text, 100);
		layout.drawText(new Graphics() {
			public int getClipY() { return 0; }
			public int getClipHeight() { return 1000; }
			public void setFont(javax.microedition.lcdui.Font f) {}
			public void setColor(int rgb) {}
			public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
				lines.add(s.substring(offset, offset + length));
			}
		}, 0, 0, Graphics.LEFT);
		assertEquals(count, lines.size());
		assertTrue(count > 3);
		assertEquals(text, String.join(" ", lines));
		for (String line : lines) {
			int width = 0;
			for (char c : line.toCharArray()) {
				width += font.charWidth(c);
			}
			assertTrue(line + " is " + width, width <= 100 && !line.startsWith(" ") && !line.endsWith(" "));
		}
		assertEquals(2, layout.layout(font, "AB", 1));
	}

	static StringTable table(String... texts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(texts.length);
		for (String text : texts) {
			out.writeUTF(text);
		}
		return new StringTable(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), bytes.size());
	}

	/** The lines drawWrappedText draws of string index at the width, maxLines lines a page. */
	static String wrap(GameHarness game, List<int[]> drawn, int index, int width, int maxLines) {
		drawn.clear();
		game.screen.screenRenderer.drawWrappedText(game.g, index, width, maxLines, 60, -1, 0);
		return GameHarness.text(drawn);
	}
}
