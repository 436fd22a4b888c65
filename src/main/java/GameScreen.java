/*
 * Drives the game's screens. onStateChanged(0) creates the random source, ad screen, strings,
 * sound player, GameScene renderer and menu sprites, and sets the first screen. Each frame,
 * updateFrame reads the clock, advances timers and calls handleInput, while paintGame draws
 * whatever screen GameScene.SCREEN names. The screen number, the item table and the key queries
 * all live in screenRenderer. Every SCREEN change here is followed by updateArrows so the soft-key
 * arrow sprites match the new screen. Some changes wait for a sound or animation to finish, and
 * handleInput completes these in checks that run after its per-screen switch.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements UiConstants {
	/**
	 * Created in onStateChanged(0), and both randomInRange and the fallback id in initIdentifiers
	 * need it to exist first.
	 */
	public Random random;

	ILoveYouMIDlet midlet;
	AdCanvas network;
	public int maxValue;
	public SoundPlayer soundPlayer;
	public Image backgroundImage;
	private Font soundGroup;
	GameScene screenRenderer;
	private Timer repaintTimer;
	String version;
	public TileSprite[] menuSprites;
	public TileSprite[] introFrames;
	public TileSprite[] mainFrames;
	public TileSprite[] confirmFrames;
	public TileSprite[] optionFrames;
	public TileSprite[] extraFrames;
	public AnimationSet introAnimSet;
	public AnimationSet mainAnimSet;
	public AnimationSet confirmAnimSet;
	public AnimationSet optionAnimSet;
	public AnimationSet extraAnimSet;
	public AnimationPlayer introAnimPlayer;
	public AnimationPlayer mainAnimPlayer;
	public AnimationPlayer[] optionPlayers;
	public AnimationPlayer extraAnimPlayer;
	/**
	 * Holds 1 or 0 and is toggled by the left and right keys on screen 1. It decides whether fire
	 * plays slot 24 (phase 1) or slot 23 (phase 0).
	 */
	public byte menuPhase;
	public int savedScrollCounter;
	/**
	 * The highlighted row on screen 2, which handleInput keeps in 0 to 10. scrollOffset is the
	 * first of the three rows that window covers.
	 */
	public int scrollCounter;
	public int scrollCounterCopy;
	public int menuSelection;
	public StringTable strings;
	public TileSprite[] hudFrames;
	public TileSprite[] labelFrames;
	public TileSprite[] iconFrames;
	/**
	 * Indices into menuSprites for the arrows that paintGame draws at x 2 and x 284. A value of -1
	 * hides that arrow.
	 */
	byte leftArrowIndex;
	byte rightArrowIndex;
	public int scrollOffset;
	/**
	 * The slot of the sound playSound last loaded, or -1 after stopSound.
	 */
	public int currentSound;
	public int lastMenuSelection;
	public String fbGameId;
	public String imei;
	public int pendingSound;
	/**
	 * The slot whose playback gates the move from screen 1 to screen 2, or -1 when nothing is
	 * pending.
	 */
	public int pendingSoundId;
	public byte pendingFlag;
	/**
	 * The end of handleInput holds this at 1 while the pending sound plays. The next frame that
	 * still finds 1 but sees the sound stopped starts the game.
	 */
	public int newMenuSelection;
	public int elapsedTime;
	/**
	 * Set while the tall-screen branch of paintGame is drawn. It is cleared the next time screen 3
	 * is painted at normal height, and that paint restarts the scene.
	 */
	public boolean introPlayed;

	/**
	 * Only defaults are set here, because assets and collaborators come later in
	 * onStateChanged(0). The cast requires the given MIDlet to be of the type the midlet field
	 * holds.
	 */
	public GameScreen(MIDlet dlet) {
		super(dlet);
		this.maxValue = 100;
		this.version = "";
		this.currentSound = -1;
		this.pendingSound = -1;
		this.pendingSoundId = -1;
		this.pendingFlag = 0;
		this.newMenuSelection = 0;
		this.introPlayed = false;
		this.midlet = (ILoveYouMIDlet) dlet;
	}

	/**
	 * Needs max >= min. For example, min 10 and max 99 give a range of 90. nextInt() % 90 then
	 * lies in -89..89, abs maps it to 0..89, and adding min gives 10..99 inclusive.
	 */
	public int randomInRange(int min, int max) {
		int range = max + 1 - min;
		return Math.abs(this.random.nextInt() % range) + min;
	}

	/**
	 * For genders 1 and 0, one sound number maps to two slots and two interleaved resource ids.
	 * Sound 3, for instance, uses slot 14 with resource 2063 for gender 1, and slot 3 with 2064
	 * for gender 0. For gender 2, sound is itself a slot: slots 22 to 26 are stopped first so only
	 * one of them plays. Any exception is printed and dropped, and a failed load leaves
	 * currentSound unchanged.
	 */
	public void playSound(int sound, int gender) {
		try {
			if (gender == 1) {
				this.soundPlayer.loadSound(sound * gender + 11, 2057 + sound * 2, 1, 0);
				this.soundPlayer.play(0, sound * gender + 11);
				this.currentSound = sound * gender + 11;
			} else if (gender == 0) {
				this.soundPlayer.loadSound(sound + gender, 2058 + sound * 2, 1, 0);
				this.soundPlayer.play(0, sound + gender);
				this.currentSound = sound + gender;
			} else if (gender == 2) {
				System.out.println("gender=" + gender + "Which Sound=" + sound);
				// Each stop resets currentSound to -1, and the case below then records the new
				// slot.
				this.stopSound(22, 2);
				this.stopSound(23, 2);
				this.stopSound(24, 2);
				this.stopSound(25, 2);
				this.stopSound(26, 2);
				switch (sound) {
				case 22:
					this.soundPlayer.loadSound(22, 2083, 1, 0);
					this.currentSound = 22;
					break;
				case 23:
					this.soundPlayer.loadSound(23, 2082, 1, 0);
					this.currentSound = 23;
					break;
				case 24:
					this.soundPlayer.loadSound(24, 2080, 1, 0);
					this.currentSound = 24;
					break;
				case 25:
					this.soundPlayer.loadSound(25, 2079, 1, 0);
					this.currentSound = 25;
					break;
				case 26:
					this.soundPlayer.loadSound(26, 2081, 1, 0);
					this.currentSound = 26;
				}

				// Played on channel 0, the same channel stopAllChannels silences.
				this.soundPlayer.play(0, sound);
			}
		} catch (Exception e) {
			System.out.println("e=" + e);
		}

	}

	/**
	 * Uses the same slot mapping as playSound, so callers must pass the sound and gender that were
	 * played. currentSound is cleared whatever the gender value.
	 */
	public void stopSound(int sound, int gender) {
		if (gender == 1) {
			this.soundPlayer.stop(sound * gender + 11);
		} else if (gender == 0) {
			this.soundPlayer.stop(sound + gender);
		} else if (gender == 2) {
			this.soundPlayer.stop(sound);
		}

		this.currentSound = -1;
	}

	public void stopAllChannels() {
		this.soundPlayer.stopChannel(0);
	}

	/**
	 * Intro frames load only on the first call. Every call then rewinds the intro animation and
	 * puts screen 1 back in phase 1, with no selection and no pending sound.
	 */
	public void resetMenuFrames() {
		if (this.introFrames == null) {
			this.introFrames = ImageLoader.loadSprites(1030);
			this.introAnimSet = ImageLoader.getPalette(1026);
			this.introAnimSet.setSprites(this.introFrames);
			this.introAnimPlayer = new AnimationPlayer(this.introAnimSet);
		}

		this.introAnimPlayer.setFrame(0);
		this.menuPhase = 1;
		// Requires screenRenderer, which onStateChanged(0) creates.
		this.screenRenderer.menuTick = 0;
		this.menuSelection = -1;
		this.pendingSoundId = -1;
	}

	public void loadFrames() {
		this.hudFrames = ImageLoader.loadSprites(2052);
		this.labelFrames = ImageLoader.loadSprites(2050);
		this.iconFrames = ImageLoader.loadSprites(2051);
	}

	/**
	 * All 17 option players share optionAnimSet but each keeps its own frame. resetLevelState uses
	 * players 0 and 3, so this method must run before it. confirmAnimSet gets its sprites here but
	 * no player.
	 */
	public void loadAnimations() {
		this.mainFrames = ImageLoader.loadSprites(1028);
		this.mainAnimSet = ImageLoader.getPalette(1024);
		this.mainAnimSet.setSprites(this.mainFrames);
		this.mainAnimPlayer = new AnimationPlayer(this.mainAnimSet);
		this.optionFrames = ImageLoader.loadSprites(1029);
		this.optionAnimSet = ImageLoader.getPalette(1025);
		this.optionAnimSet.setSprites(this.optionFrames);
		this.optionPlayers = new AnimationPlayer[17];

		for (int i = 0; i < 17; ++i) {
			this.optionPlayers[i] = new AnimationPlayer(this.optionAnimSet);
		}

		this.extraFrames = ImageLoader.loadSprites(3073);
		this.extraAnimSet = ImageLoader.getPalette(3072);
		this.extraAnimSet.setSprites(this.extraFrames);
		this.extraAnimPlayer = new AnimationPlayer(this.extraAnimSet);
		this.extraAnimPlayer.setFrame(0);
		this.confirmFrames = ImageLoader.loadSprites(2049);
		this.confirmAnimSet = ImageLoader.getPalette(2048);
		this.confirmAnimSet.setSprites(this.confirmFrames);
	}

	/**
	 * This needs itemStates to have at least 4 rows of 5 columns. It overwrites only columns 0, 1
	 * and 4 of those rows.
	 */
	public void resetScreenTable() {
		for (int i = 0; i < 4; ++i) {
			this.screenRenderer.itemStates[i][0] = ICON_LAYOUT[i][0];
			this.screenRenderer.itemStates[i][1] = ICON_LAYOUT[i][1];
			this.screenRenderer.itemStates[i][4] = ICON_LAYOUT[i][4];
		}

	}

	/**
	 * A fresh 11-row table replaces the old one. In every row, columns 0 to 2 become 0, column 3
	 * becomes 1, and column 4 stays 0 from allocation. resetScreenTable then fills columns 0, 1
	 * and 4 of rows 0 to 3.
	 */
	public void startNewGame() {
		this.screenRenderer.itemStates = new int[11][5];
		this.scrollOffset = 0;
		this.scrollCounter = 0;
		this.scrollCounterCopy = this.scrollCounter;
		this.screenRenderer.spareIndex = 0;
		this.screenRenderer.spareCounter = this.scrollOffset;

		for (int i = 0; i < 11; ++i) {
			this.screenRenderer.itemStates[i][0] = 0;
			this.screenRenderer.itemStates[i][1] = 0;
			this.screenRenderer.itemStates[i][2] = 0;
			this.screenRenderer.itemStates[i][3] = 1;
		}

		this.resetScreenTable();
		System.out.println("mira");
	}

	/**
	 * Unlike startNewGame, this reuses the existing table, so itemStates must already have at
	 * least 11 rows. Column 4 of rows 4 to 10 keeps its old values.
	 */
	public void resetGameState() {
		this.screenRenderer.threshold1Reached = false;

		for (int i = 0; i < 11; ++i) {
			this.screenRenderer.itemStates[i][0] = 0;
			this.screenRenderer.itemStates[i][1] = 0;
			this.screenRenderer.itemStates[i][2] = 0;
			this.screenRenderer.itemStates[i][3] = 1;
		}

		this.resetScreenTable();
	}

	/**
	 * Resets the renderer's own scrollOffset, which screen 7 moves. It is separate from
	 * this.scrollOffset, which belongs to screen 2.
	 */
	public void resetMenuSelection() {
		this.menuSelection = 0;
		this.lastMenuSelection = this.menuSelection;
		this.screenRenderer.scrollOffset = 0;
	}

	public void initIdentifiers() {
		this.fbGameId = this.midlet.getAppProperty("fbGameId");
		System.out.println("fbGameId=" + this.fbGameId);

		// Any exception from getImei is dropped, so on a first call imei stays null and the
		// fallback below runs.
		try {
			this.imei = BaseCanvas.getImei();
		} catch (Exception e) {
			;
		}

		// A null, empty or single-space value triggers the fallback.
		if (this.imei == null || this.imei.equals("") || this.imei == "" || this.imei.equals(" ")) {
			System.out.println(" random generated ");
			// Joins five random values of 10 to 99 as text, so the fallback is always ten digits,
			// such as 4512993010.
			this.imei = "" + this.randomInRange(10, 99) + this.randomInRange(10, 99) + this.randomInRange(10, 99)
					+ this.randomInRange(10, 99) + this.randomInRange(10, 99);
			System.out.println("IMEI=" + this.imei);
			System.out.println("IMEI=" + this.imei + ",fbGameId=" + this.fbGameId);
			System.out.println("IMEI=" + this.imei + ",fbGameId=" + this.fbGameId);
		}

	}

	/**
	 * State 0 performs all setup. State 2 reacts only when currentSound is in 0 to 22. Every state
	 * is then passed on to the superclass.
	 */
	public void onStateChanged(int state) {
		if (state == 0) {
			// The order matters: random must exist before initIdentifiers, and screenRenderer
			// before computeCurve, the SCREEN assignment and updateArrows.
			this.random = new Random();
			this.maxValue = 100;
			System.out.println("FLAG-X=60");
			this.version = this.midlet.getAppProperty("MIDlet-Version");
			this.network = new AdCanvas(this.midlet, this);
			this.network.loadImages();
			this.network.persistAdId(0);
			this.network.connect();
			this.network.loadBanner();
			this.initIdentifiers();
			this.strings = ImageLoader.openReader(1038);
			this.soundGroup = Font.create(1, 0);
			this.soundPlayer = new SoundEffectPlayer(this, 27);
			this.soundPlayer.setChannelVolume(this.soundPlayer.getChannel(), 100);
			this.screenRenderer = new GameScene(this);
			this.screenRenderer.fadeTimer = 0;
			if (this.backgroundImage == null) {
				this.backgroundImage = ImageLoader.getImage(1033);
			}

			System.out.println("channel n0=" + this.soundPlayer.getChannel());
			this.menuSprites = ImageLoader.loadSprites(1031);
			int[][] points = new int[3][2];
			points[0][0] = 238;
			points[0][1] = 307;
			points[1][0] = 186;
			points[1][1] = 71;
			points[2][0] = -50;
			points[2][1] = -50;
			// Each computeCurve call gets three points and a slot number (0 here, 1 below). The
			// same array is refilled for the second call.
			this.screenRenderer.computeCurve(2, points, 0);
			points[0][0] = 7;
			points[0][1] = 284;
			points[1][0] = 0;
			points[1][1] = 141;
			points[2][0] = 350;
			points[2][1] = 39;
			this.screenRenderer.computeCurve(2, points, 1);
			this.menuSelection = -1;
			this.loadFrames();
			// Screen 9 is the first one shown, and updateArrows hides both arrows because 9 falls
			// to its default case.
			this.screenRenderer.SCREEN = 9;
			this.scrollCounter = 0;
			this.updateArrows();
		} else if (state != 1 && state == 2 && this.currentSound >= 0 && this.currentSound <= 22) {
			// Slot 22 restarts the scene; any other slot from 0 to 21 only sets resultShown.
			if (this.currentSound == 22) {
				this.optionPlayers[0].setFrame(0);
				this.screenRenderer.threshold1Reached = false;
				this.screenRenderer.firstPrompt = true;
				this.screenRenderer.resultShown = true;
				this.screenRenderer.introShown = true;
				this.resetLevelState();
			} else {
				this.screenRenderer.resultShown = true;
			}
		}

		super.onStateChanged(state);
	}

	/**
	 * Screens 4, 5 and 9, plus any unlisted value, keep both arrows hidden. Index 2 on screens 8
	 * and 10 selects a third sprite.
	 */
	public void updateArrows() {
		this.leftArrowIndex = -1;
		this.rightArrowIndex = -1;
		switch (this.screenRenderer.SCREEN) {
		case 1:
			this.leftArrowIndex = 0;
			this.rightArrowIndex = 1;
			return;
		case 2:
			this.leftArrowIndex = 0;
			this.rightArrowIndex = 1;
			return;
		case 3:
			this.rightArrowIndex = -1;
			this.leftArrowIndex = -1;
			return;
		case 4:
		case 5:
		case 9:
		default:
			break;
		case 6:
			this.leftArrowIndex = 0;
			this.rightArrowIndex = -1;
			return;
		case 7:
			this.leftArrowIndex = -1;
			this.rightArrowIndex = 1;
			return;
		case 8:
			this.leftArrowIndex = 0;
			this.rightArrowIndex = 2;
			return;
		case 10:
			this.leftArrowIndex = 0;
			this.rightArrowIndex = 2;
		}

	}

	/**
	 * Each case reads the keys for the current SCREEN, may switch SCREEN, and then calls
	 * updateGame(45). Screens 3, 4, 5 and 9 skip that update.
	 */
	public void handleInput() {
		switch (this.screenRenderer.SCREEN) {
		case 1:
			if (!this.screenRenderer.isLeftSoftPressed() && !this.screenRenderer.isFirePressed()) {
				if (this.screenRenderer.isRightSoftPressed()) {
					System.out.println("menuSelection=" + this.menuSelection);
					this.screenRenderer.SCREEN = 6;
					this.resetMenuSelection();
					this.updateArrows();
				}
			} else {
				// Fire only starts the selection sound; the move to screen 2 happens in the
				// pending-sound check below once that sound ends.
				if (this.menuPhase == 1) {
					this.pendingSoundId = 24;
				} else {
					this.pendingSoundId = 23;
				}

				// On this same frame, the check at the end of the method overwrites this value.
				this.newMenuSelection = this.menuSelection;
				this.playSound(this.pendingSoundId, 2);
			}

			if (this.screenRenderer.isRightPressed()) {
				this.menuPhase = 0;
				this.introAnimPlayer.setFrame(1);
				this.playSound(25, 2);
			} else if (this.screenRenderer.isLeftPressed()) {
				this.menuPhase = 1;
				this.introAnimPlayer.setFrame(0);
				this.playSound(25, 2);
			}

			this.screenRenderer.updateGame(45);
			break;
		case 2:
			if (this.screenRenderer.isLeftSoftPressed() || this.screenRenderer.isFirePressed()) {
				this.playSound(26, 2);
				this.savedScrollCounter = this.scrollCounter;
				System.out.println("counterForLeftRightScrolling=" + this.scrollCounter);
				this.menuSelection = this.scrollCounter;
				this.mainAnimPlayer.setFrame(0);
			}

			if (this.screenRenderer.isRightSoftPressed()) {
				this.menuPhase = 1;
				this.screenRenderer.SCREEN = 1;
				this.resetMenuFrames();
				this.updateArrows();
			}

			// With scrollOffset 0, moving down from row 2 to row 3 makes 3 >= 0+3 true, so the
			// offset becomes 1. Moving up from row 1 with offset 1 makes 0 <= 1+2-3 true, so the
			// offset returns to 0.
			if (this.screenRenderer.isUpPressed()) {
				if (this.scrollCounter > 0) {
					--this.scrollCounter;
					if (this.scrollCounter <= (this.scrollOffset + 2) * 1 + 0 - 3) {
						--this.scrollOffset;
					}
				}
			} else if (this.screenRenderer.isDownPressed() && this.scrollCounter <= 9) {
				++this.scrollCounter;
				if (this.scrollCounter >= this.scrollOffset * 1 + 3) {
					++this.scrollOffset;
				}
			}

			this.screenRenderer.updateGame(45);
			break;
		case 3:
		case 4:
		case 5:
		default:
			break;
		case 6:
			if (this.screenRenderer.isLeftSoftPressed() || this.screenRenderer.isFirePressed()) {
				// Entry 0 returns to screen 1, entry 1 opens screen 7, and entry 2 opens screen
				// 10. menuSelection goes to -1 on leaving.
				if (this.menuSelection == 0) {
					this.screenRenderer.SCREEN = 1;
					this.menuSelection = -1;
					this.updateArrows();
				} else if (this.menuSelection == 1) {
					this.screenRenderer.SCREEN = 7;
					this.menuSelection = -1;
					this.updateArrows();
				} else if (this.menuSelection == 2) {
					this.screenRenderer.SCREEN = 10;
					this.menuSelection = -1;
					this.updateArrows();
				}
			}

			// Up and down keep menuSelection within 0..2.
			if (this.screenRenderer.isUpPressed()) {
				--this.menuSelection;
				if (this.menuSelection <= 0) {
					this.menuSelection = 0;
				}
			} else if (this.screenRenderer.isDownPressed()) {
				++this.menuSelection;
				if (this.menuSelection >= 2) {
					this.menuSelection = 2;
				}
			}

			this.screenRenderer.updateGame(45);
			break;
		case 7:
			if (this.screenRenderer.isRightSoftPressed()) {
				this.scheduleExit();
				this.screenRenderer.SCREEN = 6;
				this.resetMenuSelection();
				this.updateArrows();
			}

			// The renderer's offset changes here with no bounds.
			if (this.screenRenderer.isUpPressed()) {
				--this.screenRenderer.scrollOffset;
			} else if (this.screenRenderer.isDownPressed()) {
				++this.screenRenderer.scrollOffset;
			}

			this.screenRenderer.updateGame(45);
			break;
		case 8:
			if (this.screenRenderer.isLeftSoftPressed()) {
				this.midlet.destroyApp(true);
			} else if (this.screenRenderer.isRightSoftPressed()) {
				this.screenRenderer.SCREEN = 6;
				this.resetMenuSelection();
				this.updateArrows();
			}

			this.screenRenderer.updateGame(45);
			break;
		case 10:
			if (this.screenRenderer.isLeftSoftPressed()) {
				System.out.println("IMEI=" + this.imei + ",fbGameId=" + this.fbGameId);
				// Opens a request carrying imei and fbGameId through platformRequest, then shows
				// screen 8 just as the right soft key does.
				this.platformRequest("http://promo.example/promo/getpromo/fbauth.php?id=" + this.imei
						+ "&gameid=" + this.fbGameId);
				this.screenRenderer.SCREEN = 8;
				this.updateArrows();
			} else if (this.screenRenderer.isRightSoftPressed()) {
				this.screenRenderer.SCREEN = 8;
				this.updateArrows();
			}

			this.screenRenderer.updateGame(45);
			break;
		case 9:
			if (this.screenRenderer.isLeftSoftPressed()) {
				this.network.openLink();
			}

			if (this.screenRenderer.isRightSoftPressed()) {
				// An ad flag of "1" closes the application; any other value moves to screen 4.
				if (this.network.getAdFlag().equals("1")) {
					this.midlet.destroyApp(true);
				} else if (!this.network.getAdFlag().equals("1") || this.network.demoMode) {
					this.screenRenderer.SCREEN = 4;
					this.updateArrows();
				}
			}

			if (this.screenRenderer.isUpPressed()) {
				this.network.prevScroll();
			}

			if (this.screenRenderer.isDownPressed()) {
				this.network.nextScroll();
			}
		}

		// Completes a screen-2 choice. Once the main animation's elapsed value reaches 1600 and
		// slot 26 has stopped, screen 3 starts with a fresh scene.
		if (this.menuSelection != -1 && this.screenRenderer.SCREEN == 2
				&& this.mainAnimPlayer.getElapsed() >= 1600 && !this.soundPlayer.isPlaying(26)) {
			this.menuSelection = -1;
			this.screenRenderer.SCREEN = 3;
			this.updateArrows();
			this.resetLevelState();
		}

		// On the fire frame, playSound starts the pending sound and the last block sets
		// newMenuSelection to 1. On the first later frame where that sound has stopped, this block
		// starts a new game on screen 2. It returns early so the last block cannot clear the flag.
		if (!this.soundPlayer.isPlaying(this.pendingSoundId) && this.pendingSoundId != -1
				&& this.screenRenderer.SCREEN == 1) {
			if (this.newMenuSelection == 1) {
				System.out.println("menuSlection=" + this.menuSelection + ",newMenuSelection=" + this.newMenuSelection);
				this.newMenuSelection = -1;
				this.menuSelection = -1;
				this.pendingSoundId = -1;
				this.scheduleExit();
				this.screenRenderer.SCREEN = 2;
				this.startNewGame();
				this.updateArrows();
				return;
			}
		}

		// Holds the flag at 1 while the pending sound plays, and drops it to -1 once the sound
		// stops, on any screen.
		if (this.soundPlayer.isPlaying(this.pendingSoundId) && this.pendingSoundId != -1) {
			System.out.println("menuSlection=" + this.menuSelection + ",newMenuSelection=" + this.newMenuSelection);
			this.newMenuSelection = 1;
		} else if (!this.soundPlayer.isPlaying(this.pendingSoundId)) {
			this.newMenuSelection = -1;
		}

	}

	/**
	 * Needs optionPlayers from loadAnimations. It zeroes the phase and curve progress, sets option
	 * players 0 and 3 to frames 0 and 1, and resets particles 0 to 9.
	 */
	public void resetLevelState() {
		this.screenRenderer.phase = 0;
		this.screenRenderer.curveTimer = 0;
		this.screenRenderer.curveStep = 0;
		System.out.println("mira 1");
		this.optionPlayers[0].setFrame(0);
		System.out.println("mira 2");
		this.optionPlayers[3].setFrame(1);
		System.out.println("mira 3");

		for (int i = 0; i < 10; ++i) {
			this.screenRenderer.resetParticle(i);
		}

	}

	/**
	 * Frame time and timers are updated before input is handled, so handleInput sees this frame's
	 * values.
	 */
	public void updateFrame() {
		this.elapsedTime = this.getFrameTime();
		this.updateTimer();
		this.handleInput();
	}

	/**
	 * A height above 240 replaces all normal drawing with a filled screen and a text block. It
	 * stops channel 0 on every such frame and sets introPlayed.
	 */
	public void paintGame(Graphics g) {
		if (this.getRealHeight() > 240) {
			g.setColor(1);
			g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
			this.stopAllChannels();
			System.out.println("mira");
			this.screenRenderer.drawWrappedText(g, 1, 300, 6, this.getRealHeight() / 2 - 50, 200, 0);
			this.introPlayed = true;
		} else {
			// Back at normal height on screen 3, the scene is reset once, in the same way
			// onStateChanged does for slot 22.
			if (this.introPlayed && this.screenRenderer.SCREEN == 3) {
				this.introPlayed = false;
				this.optionPlayers[0].setFrame(0);
				this.screenRenderer.threshold1Reached = false;
				this.screenRenderer.firstPrompt = true;
				this.screenRenderer.resultShown = true;
				this.screenRenderer.introShown = true;
				this.resetLevelState();
			}

			switch (this.screenRenderer.SCREEN) {
			case 1:
				this.screenRenderer.drawPrompt(g);
				break;
			case 2:
				this.screenRenderer.drawItemList(g);
				break;
			case 3:
				this.screenRenderer.drawScene(g);
				break;
			case 4:
				this.screenRenderer.drawSplash(g);
				break;
			case 5:
			case 9:
			default:
				break;
			case 6:
				this.screenRenderer.drawMenu(g);
				break;
			case 7:
				this.screenRenderer.drawInfo(g);
				break;
			case 8:
				this.screenRenderer.drawMessage(g);
				break;
			case 10:
				this.screenRenderer.drawCredits(g);
			}

			// The network object paints screen 9, and that screen never gets the arrow sprites.
			if (this.screenRenderer.SCREEN == 9) {
				this.network.paintScreen(g);
			} else {
				if (this.leftArrowIndex != -1) {
					this.menuSprites[this.leftArrowIndex].draw(g, 2, 206, 0);
				}

				if (this.rightArrowIndex != -1) {
					this.menuSprites[this.rightArrowIndex].draw(g, 284, 206, 0);
				}
			}

		}
	}

	/**
	 * This blocks the calling thread for 100 ms, then queues RepaintTask to run at once on the
	 * screen's one Timer thread, made on first use. Any exception is dropped.
	 */
	public void scheduleExit() {
		try {
			// handleInput calls this when leaving screen 7 and when moving to screen 2, so those
			// frames stall for 100 ms.
			Thread.sleep(100L);
			if (this.repaintTimer == null) {
				this.repaintTimer = new Timer();
			}
			this.repaintTimer.schedule(new RepaintTask(), 0L);
		} catch (Exception e) {
			;
		}
	}
}
