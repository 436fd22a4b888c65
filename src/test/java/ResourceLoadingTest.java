import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's loading rests on, through ImageLoader as the game calls it. */
public class ResourceLoadingTest {
	@BeforeClass
	public static void emulatorUp() throws Exception {
		GameHarness.start(); // Image creation needs the emulator
	}

	/** Each bank's sizes are its index's, and an entry starts after the sum of the earlier sizes. */
	@Test
	public void bankIndexSizesAndOffsets() throws Exception {
		for (int bank = 1; bank <= 4; bank++) {
			// The bank file read by hand: header, u16 count, 4-byte sizes, a flag each, blob length, blob.
			DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/RP" + bank + ".rp"));
			assertEquals(1, file.read());
			int[] sizes = new int[file.readUnsignedShort()];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = file.readInt();
				assertEquals(sizes[i], ImageLoader.getInt(bank << 10 | i));
			}
			file.skipBytes(sizes.length);
			byte[] blob = new byte[file.readInt()];
			file.readFully(blob);
			ImageLoader.flushCache(); // the bank index is shared by all loaders
			ResourceLoader loader = new ResourceLoader();
			int offset = 0;
			for (int i = 0; i < sizes.length; i++) {
				assertEquals("offset of " + (bank << 10 | i), offset, loader.getOffset(bank << 10 | i));
				assertArrayEquals(Arrays.copyOfRange(blob, offset, offset + sizes[i]), loader.getBytes(bank << 10 | i));
				offset += sizes[i];
			}
			assertEquals(blob.length, offset);
			ImageLoader.flushCache();
		}
	}

	/** Sprite table 2052: 95 glyphs over one picture, 2056 of the same bank, each region inside it. */
	@Test
	public void spriteTableFramesCutTheirPicture() {
		TileSprite[] glyphs = ImageLoader.loadSprites(2052);
		assertEquals(95, glyphs.length);
		Image picture = glyphs[0].image;
		assertEquals(160, picture.getWidth());
		assertEquals(84, picture.getHeight());
		int[] pixel = new int[1];
		picture.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF); // 2056 is white; 2054 (of 2050) is yellow
		for (TileSprite glyph : glyphs) {
			assertSame(picture, glyph.image);
			assertTrue(glyph.srcX >= 0 && glyph.srcX + glyph.width <= 160);
			assertTrue(glyph.srcY >= 0 && glyph.srcY + glyph.height <= 84);
		}
		TileSprite a = glyphs['A' - ' '];
		assertEquals(Arrays.asList(10, 28, 10, 14, 12), Arrays.asList((int) a.srcX, (int) a.srcY, (int) a.width,
				(int) a.height, (int) a.originX));
		assertEquals(8, glyphs[0].originX); // the space: an advance, no box
		assertEquals(0, glyphs[0].width);
	}

	/** Set 3072 over sprites 3073: animation 0 plays once past the 1500 ms the result waits for, then stops. */
	@Test
	public void animationSetDrivesPlayerToItsEnd() {
		AnimationSet set = ImageLoader.getPalette(3072);
		TileSprite[] frames = ImageLoader.loadSprites(3073);
		assertTrue(frames.length >= 28); // result pictures 17-27
		set.setSprites(frames);
		AnimationPlayer player = new AnimationPlayer(set);
		player.setFrame(0);
		Image screen = Image.createImage(320, 240);
		int steps = 0;
		while (player.advance(50)) {
			player.paint(screen.getGraphics());
			assertTrue(++steps < 100);
		}
		int end = player.getElapsed();
		assertTrue("elapsed " + end, end >= 1500);
		assertTrue("ran " + steps * 50 + " ms", steps * 50 >= 1500);
		assertFalse(player.advance(50));
		assertEquals(end, player.getElapsed());
	}

	/** String table 1038: four strings, the about text (3) with '#' for the version. */
	@Test
	public void stringTableHoldsFourStrings() {
		StringTable strings = ImageLoader.openReader(1038);
		for (int i = 0; i < 3; i++) {
			assertTrue(strings.get(i).length() > 0);
		}
		assertTrue(strings.get(3), strings.get(3).indexOf('#') >= 0);
		try {
			strings.get(4);
			fail("a fifth string");
		} catch (ArrayIndexOutOfBoundsException e) {
			; // four only
		}
	}

	/** Sound 2083 (intro, 22) is a WAV of about 1.5 s that javax.sound reads. */
	@Test
	public void soundResourceIsWav() throws Exception {
		byte[] wav = ImageLoader.getBytes(2083);
		assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
		assertEquals("WAVE", new String(wav, 8, 4, "ISO-8859-1"));
		AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
		AudioFormat format = audio.getFormat();
		assertEquals(1.5, audio.getFrameLength() / format.getFrameRate(), 0.05);
	}
}
