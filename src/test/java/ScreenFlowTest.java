import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens after the promo screen, driven by keys and frames as a player drives them. */
public class ScreenFlowTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	@BeforeClass
	public static void noPromoServer() {
		GameHarness.assertNoPromoServer();
	}

	/** Splash: right soft on the promo screen; the splash loads the menu art at frame 20, the animations at 30, then the menu. */
	@Test
	public void splashLoadsInStepsThenShowsMenu() throws Exception {
		GameHarness game = GameHarness.start();
		assertEquals(9, game.screenId());
		game.press(SOFT_RIGHT);
		assertEquals(4, game.screenId());
		int frame = 1, artAt = 0, animAt = 0;
		while (game.screenId() == 4 && frame < 100) {
			artAt = artAt == 0 && game.screen.introAnimPlayer != null ? frame : artAt;
			animAt = animAt == 0 && game.screen.mainAnimPlayer != null && game.screen.optionPlayers != null ? frame : animAt;
			game.frame();
			frame++;
		}
		assertEquals(20, artAt);
		assertEquals(30, animAt);
		assertEquals(42, frame);
		assertEquals(6, game.screenId());
		assertEquals(0, game.screen.menuSelection);
	}

	/** Menu: up/down clamped to 0..2 with sound 25 per change; FIRE or left soft opens START (1), ABOUT (7), EXIT (10). */
	@Test
	public void menuMovesClampedWithSoundAndOpensItsItems() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		game.toMenu();
		game.press(UP);
		assertEquals(0, game.screen.menuSelection);
		assertFalse(sound.isPlaying(25));
		game.press(DOWN);
		assertEquals(1, game.screen.menuSelection);
		assertTrue(sound.isPlaying(25));
		game.quiet();
		game.press(DOWN);
		game.quiet();
		game.press(DOWN);
		assertEquals(2, game.screen.menuSelection);
		assertFalse(sound.isPlaying(25));
		game.press(FIRE);
		assertEquals(10, game.screenId());
		game.press(SOFT_RIGHT);
		game.press(SOFT_RIGHT);
		assertEquals(6, game.screenId());
		game.press(DOWN);
		game.press(SOFT_LEFT);
		assertEquals(7, game.screenId());
		game.press(SOFT_RIGHT);
		game.press(FIRE);
		assertEquals(1, game.screenId());
	}

	/** "YOU ARE?" (1): left/right pick with sound 25; select plays 24 (left) or 23 (right) and opens the list only once it ended; right soft to the menu. */
	@Test
	public void youArePicksAndOpensListWhenConfirmSoundEnds() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		game.toMenu();
		game.press(FIRE);
		game.press(SOFT_RIGHT);
		assertEquals(6, game.screenId());
		game.press(FIRE);
		assertEquals(1, game.screenId());
		game.press(RIGHT);
		assertEquals(0, game.screen.menuPhase);
		assertTrue(sound.isPlaying(25));
		game.quiet();
		game.press(LEFT);
		assertEquals(1, game.screen.menuPhase);
		assertTrue(sound.isPlaying(25));
		for (int id : new int[] { 24, 23 }) {
			game.quiet();
			game.press(id == 24 ? FIRE : SOFT_LEFT);
			assertTrue(sound.isPlaying(id));
			assertTrue(game.runUntil(() -> game.screenId() != 1, 3000));
			assertFalse("list opened while " + id + " played", sound.isPlaying(id));
			assertEquals(2, game.screenId());
			game.press(SOFT_RIGHT); // the list's right soft: back to "YOU ARE?", left picked
			assertEquals(1, game.screenId());
			assertEquals(1, game.screen.menuPhase);
			game.press(RIGHT);
		}
	}

	/** Language list (2): up/down move the pick (sound 25); select plays 26 and opens the scene once the main animation ran 1600 ms. */
	@Test
	public void languageListScrollsAndSelectOpensSceneAfterAnimation() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		game.toList(1);
		game.press(UP);
		assertEquals(0, game.screen.scrollCounter);
		assertFalse(sound.isPlaying(25));
		game.press(DOWN);
		assertEquals(1, game.screen.scrollCounter);
		assertTrue(sound.isPlaying(25));
		game.quiet();
		game.press(FIRE);
		assertTrue(sound.isPlaying(26));
		assertEquals(1, game.screen.savedScrollCounter);
		assertEquals(2, game.screenId());
		assertTrue(game.runUntil(() -> game.screenId() != 2, 4000));
		assertEquals(3, game.screenId());
		assertTrue(game.screen.mainAnimPlayer.getElapsed() >= 1600);
		assertFalse(sound.isPlaying(26));
	}

	/** Scene (3): intro 22, phases 1 and 2, the curve, then the phrase (gender 1: id 11 + pick) and its picture, 50 frames, the list. */
	@Test
	public void sceneRunsPhasesPlaysPhraseWithPictureThenBackToList() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		GameScene scene = game.screen.screenRenderer;
		game.toList(1);
		game.select(2);
		assertTrue(game.runUntil(() -> game.screenId() == 3, 4000));
		assertTrue(sound.isPlaying(22));
		assertTrue(game.runUntil(() -> scene.threshold1Reached, 6000));
		assertEquals(1, scene.phase);
		assertTrue(game.runUntil(() -> scene.phase == 2, 4000));
		assertTrue(game.runUntil(() -> scene.curveStep == 10, 3000));
		List<int[]> drawn = new ArrayList<int[]>();
		game.screen.extraAnimSet.setSprites(GameHarness.recorder(game.screen.extraFrames, drawn));
		assertTrue(game.runUntil(() -> sound.isPlaying(13), 5000));
		drawn.clear();
		game.frame();
		assertArrayEquals(new int[] { 17 + 2, 0, 100 }, drawn.get(0));
		assertTrue(game.runUntil(() -> !sound.isPlaying(13), 3000));
		int frames = 0;
		while (game.screenId() == 3 && frames < 100) {
			game.frame();
			frames++;
		}
		assertEquals(2, game.screenId());
		assertTrue("held " + frames + " frames", frames >= 50 && frames <= 51);
	}

	/** About (7): the about text shows the JAD's version at '#', scrolls within its pages; right soft back to the menu. */
	@Test
	public void aboutShowsVersionScrollsClampedAndGoesBack() throws Exception {
		GameHarness game = GameHarness.start();
		GameScene scene = game.screen.screenRenderer;
		game.toMenu();
		List<int[]> drawn = new ArrayList<int[]>();
		game.screen.hudFrames = GameHarness.recorder(game.screen.hudFrames, drawn);
		game.press(DOWN);
		drawn.clear();
		game.press(FIRE);
		assertEquals(7, game.screenId());
		assertTrue(game.screen.strings.get(3).startsWith("ABOUT^VERSION #^"));
		assertTrue(GameHarness.text(drawn).startsWith("ABOUT|VERSION 1.0.0|"));
		int lastPage = scene.lineCount - 4;
		assertTrue(lastPage > 0);
		for (int i = 0; i < lastPage + 2; i++) {
			game.press(DOWN);
		}
		assertEquals(lastPage, scene.scrollOffset);
		game.press(UP);
		assertEquals(lastPage - 1, scene.scrollOffset);
		for (int i = 0; i < lastPage + 2; i++) {
			game.press(UP);
		}
		assertEquals(0, scene.scrollOffset);
		game.press(SOFT_RIGHT);
		assertEquals(6, game.screenId());
	}

	/** Too-tall screen: taller than 240 the game stops all sound and shows string 1; back at 240 the scene starts over. */
	@Test
	public void tooTallScreenStopsSoundShowsMessageThenSceneRestarts() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		GameScene scene = game.screen.screenRenderer;
		game.toList(1);
		game.select(0);
		assertTrue(game.runUntil(() -> sound.isPlaying(11), 15000));
		List<int[]> drawn = new ArrayList<int[]>();
		game.screen.hudFrames = GameHarness.recorder(game.screen.hudFrames, drawn);
		try {
			game.setHeight(300);
			game.frame();
			assertFalse(sound.isPlaying(11));
			assertEquals(game.screen.strings.get(1), GameHarness.text(drawn).replace('|', ' '));
			assertTrue(game.screen.introPlayed);
		} finally {
			game.setHeight(240);
		}
		game.frame();
		assertFalse(game.screen.introPlayed);
		assertFalse(scene.threshold1Reached);
		assertEquals(0, scene.curveStep);
		assertTrue(sound.isPlaying(22));
	}

	/** Hide/show: hidden and shown during intro 22 the scene starts over; during the phrase (gender 0: id = pick) the phrase replays. */
	@Test
	public void hideShowRestartsSceneOrReplaysPhrase() throws Exception {
		GameHarness game = GameHarness.start();
		SoundPlayer sound = game.screen.soundPlayer;
		GameScene scene = game.screen.screenRenderer;
		game.toList(0);
		game.select(3);
		assertTrue(game.runUntil(() -> game.screenId() == 3, 4000));
		assertTrue(game.runUntil(() -> game.screen.optionPlayers[0].getElapsed() >= 200, 2000));
		assertTrue(sound.isPlaying(22));
		game.screen.onStateChanged(1);
		game.screen.onStateChanged(2);
		assertTrue(scene.introShown);
		assertEquals(0, scene.phase);
		assertTrue(game.screen.optionPlayers[0].getElapsed() < 200);
		assertTrue(game.runUntil(() -> !scene.introShown, 4000));
		assertTrue(sound.isPlaying(22));

		assertTrue(game.runUntil(() -> sound.isPlaying(3), 15000));
		game.frame();
		game.screen.onStateChanged(1);
		game.screen.onStateChanged(2);
		assertTrue(scene.resultShown);
		game.frame();
		assertFalse(scene.resultShown);
		assertTrue(sound.isPlaying(3));
		assertTrue(game.runUntil(() -> !sound.isPlaying(3), 3000));
		game.frame(); // the picture is held, the phrase over: hidden and shown, it plays again
		game.screen.onStateChanged(1);
		game.screen.onStateChanged(2);
		game.frame();
		assertTrue(sound.isPlaying(3));
		assertEquals(3, game.screenId());
	}
}
