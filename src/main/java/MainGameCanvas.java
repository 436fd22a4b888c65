/*
 * Runs a small touch-and-key menu flow for a MIDlet and paints it. onStateChanged(0) loads every
 * resource, creates the ScreenPainter held in gameState, and opens on screen 9. Pointer and key
 * handlers only record pointer positions, pendingAction and sound targets. updateFrame calls
 * updateScreen on each tick, which turns those records into changes of gameState.SCREEN, loads or
 * releases sprite groups, and calls drawScreen to rebuild the Painter's sprite list. paintGame
 * then picks a ScreenPainter draw method by SCREEN. Most methods read gameState or soundPlayer, so
 * they need onStateChanged(0) to have run first.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: screen state machine, rendering and input handling.
public class MainGameCanvas extends BaseCanvas implements UiConstants
{
  /**
   * updateScreen carries out a recorded menu choice only while this equals 10, or 1 for the back
   * button on screen 2, and resets it to 0 once the choice is handled.
   */
  public byte actionCode;
  ILoveYouMIDlet midlet;
  AdCanvas promoPanel;
  public int channelVolume;
  public SoundPlayer soundPlayer;
  public Image splashImage;
  private Font displayConfig;
  /**
   * Created in onStateChanged(0) and null before that; it holds the current SCREEN number, the
   * slot table and the scroll offset used on screen 7.
   */
  ScreenPainter gameState;
  /**
   * Created on the first call to scheduleRepaint and reused after that, so all delayed repaints
   * run on one timer thread.
   */
  private Timer repaintTimer;
  // Application properties
  String version;
  public TileSprite[] menuSprites;
  public TileSprite[] mainMenuSprites;
  public TileSprite[] flagSprites;
  public TileSprite[] rulesSprites;
  public TileSprite[] pageSprites;
  public TileSprite[] overlaySprites;
  public AnimationSet mainMenuGroup;
  public AnimationSet flagGroup;
  public AnimationSet rulesGroup;
  public AnimationSet pageGroup;
  public AnimationSet overlayGroup;
  public AnimationPlayer mainMenuAnim;
  public AnimationPlayer flagAnim;
  public AnimationPlayer[] pageAnims;
  public AnimationPlayer overlayAnim;
  /**
   * Set to 1 when key 19 is chosen on screen 1 and to 0 for key 20; it is also set back to 1 when
   * the game returns to the main menu.
   */
  public byte startMode;
  public int selectedIndex;
  public int selectionBase;
  /**
   * -1 means no choice is pending. On screen 2, values 0 to 10 are the tapped slot (scrollOffset
   * at most 7 plus a row of at most 3) and 12 is the back button. The menu screens use 0, 1 and 2.
   */
  public int pendingAction;
  public StringTable bundleData;
  public TileSprite[] thumbSprites;
  public TileSprite[] iconSprites;
  public TileSprite[] badgeSprites;
  /**
   * List offset on screen 2. pointerDragged keeps it between 0 and 7, so the four visible rows
   * reach slots 0 to 10.
   */
  public int scrollOffset;
  /**
   * Id of the sound last started by highlightItem. clearItem sets it back to -1, and
   * onStateChanged(2) reads it.
   */
  public int pendingTouchId;
  // Facebook authentication
  public String fbGameId;
  public String deviceId;
  // Ad image configuration
  String adImageUrl;
  public Image adImage;
  public int markedIndex;
  /**
   * True from start-up until the first paint of screen 9, so persistAdId and connect run only
   * once.
   */
  public boolean panelVisible;
  /**
   * Sound id (24 or 23) whose end moves screen 1 on to screen 2; -1 when no sound is awaited.
   */
  public int pendingTarget;
  /**
   * -1 when idle, 0 once a choice starts its sound, 1 once updateScreen has seen that sound
   * playing.
   */
  public byte pendingState;
  public int scrollCount;
  /**
   * Set true on each press and false once a drag moves the list, so pointerReleased picks a row
   * only for a tap.
   */
  public boolean dragEnabled;
  public int selectedRow;
  public byte menuCursor;
  /**
   * Position of the last press. pointerDragged also moves pointerY after each scroll step, so it
   * is the reference for the next 15px step.
   */
  public int pointerX;
  public int pointerY;
  // Timing
  public int lastInput;
  /**
   * Set while the canvas is too wide. The next normal paint on screen 3 uses it to restart that
   * screen's intro.
   */
  public boolean needsRefresh;
  public Random random;

  /**
   * Stores -1 in every sentinel field. The cast fails with ClassCastException if the MIDlet is not
   * an ILoveYouMIDlet. gameState and soundPlayer stay null until onStateChanged(0).
   */
  public MainGameCanvas(MIDlet midlet)
  {
    super(midlet);
    this.actionCode = 0;
    this.channelVolume = 100;
    this.pendingTarget = -1;
    this.pendingState = -1;
    this.scrollCount = 0;
    this.dragEnabled = true;
    this.selectedRow = -1;
    this.menuCursor = 0;
    this.pointerX = -1;
    this.pointerY = -1;
    this.needsRefresh = false;
    this.version = "";
    this.pendingTouchId = -1;
    this.markedIndex = -1;
    this.midlet = (ILoveYouMIDlet)midlet;
  }

  /**
   * Works out a sound id and a resource number from noteIndex and effect, then loads and plays
   * that sound on channel 0 and records the id. For example, noteIndex 3 with effect 1 gives id 14
   * and resource 2063, and with effect 0 it gives id 3 and resource 2064. Any exception is printed
   * and then ignored.
   */
  public void highlightItem(int noteIndex, int effect)
  {
    try
    {
      if (effect == 1)
      {
        soundPlayer.loadSound(noteIndex * effect + 11, 2057 + noteIndex * 2, 1, 0);
        soundPlayer.play(0, noteIndex * effect + 11);
        this.pendingTouchId = noteIndex * effect + 11;
      }
      else if (effect == 0)
      {
        soundPlayer.loadSound(noteIndex + effect, 2058 + noteIndex * 2, 1, 0);
        soundPlayer.play(0, noteIndex + effect);
        this.pendingTouchId = noteIndex + effect;
      }
      else if (effect == 2)
      {
        // Stops ids 22 to 26 first, so at most one sound of this group plays at a time. This also
        // sets pendingTouchId to -1.
        clearItem(22, 2);
        clearItem(23, 2);
        clearItem(24, 2);
        clearItem(25, 2);
        clearItem(26, 2);
        switch (noteIndex)
        {
          case 0x16:
            soundPlayer.loadSound(0x16, 2083, 1, 0);
            this.pendingTouchId = 0x16;
            break;
          case 0x17:
            soundPlayer.loadSound(0x17, 2082, 1, 0);
            this.pendingTouchId = 0x17;
            break;
          case 0x18:
            soundPlayer.loadSound(0x18, 2080, 1, 0);
            this.pendingTouchId = 0x18;
            break;
          case 0x19:
            soundPlayer.loadSound(0x19, 2079, 1, 0);
            this.pendingTouchId = 0x19;
            break;
          case 0x1a:
            soundPlayer.loadSound(0x1a, 2081, 1, 0);
            this.pendingTouchId = 0x1a;
            break;
        }
        // Runs even when noteIndex matched no case. In that case nothing new was loaded and
        // pendingTouchId stays -1.
        soundPlayer.play(0, noteIndex);
      }
    }
    catch (Exception e)
    {
      System.out.println("e=" + e);
    }
  }

  public void clearItem(int noteIndex, int effect)
  {
    // Uses the same id formula as highlightItem, so the same (noteIndex, effect) pair stops the
    // sound it started.
    if (effect == 1)
      soundPlayer.stop(noteIndex * effect + 11);
    else if (effect == 0)
      soundPlayer.stop(noteIndex + effect);
    else if (effect == 2)
      soundPlayer.stop(noteIndex);
    // Cleared even when effect matched no branch and nothing was stopped.
    this.pendingTouchId = -1;
  }

  public void stopChannel()
  {
    soundPlayer.stopChannel(0);
  }

  // Load the main menu sprites (once) and reset menu state
  public void startMainMenu()
  {
    // The null check loads the sprites only once. After releaseMainMenu nulls them, the next call
    // loads them again.
    if (this.mainMenuSprites == null)
    {
      this.mainMenuSprites = ImageLoader.loadSprites(0x408);
      this.mainMenuGroup = ImageLoader.getPalette(0x403);
      this.mainMenuGroup.setSprites(this.mainMenuSprites);
      this.mainMenuAnim = new AnimationPlayer(this.mainMenuGroup);
    }
    this.mainMenuAnim.setFrame(0);
    this.startMode = 1;
    // Resets the waits and pending choices, so a choice made before leaving the menu does not run
    // on return.
    this.gameState.waitCounter = 0;
    this.pendingAction = -1;
    this.pendingTarget = -1;
  }

  // Release the main menu sprites
  public void releaseMainMenu()
  {
    this.mainMenuSprites = null;
    this.mainMenuGroup = null;
    this.mainMenuAnim = null;
  }

  public void loadTextTables()
  {
    this.thumbSprites = ImageLoader.loadSprites(2052);
    this.iconSprites = ImageLoader.loadSprites(2050);
    this.badgeSprites = ImageLoader.loadSprites(2051);
  }

  // Load the page sprites and their eight animations, if not loaded yet
  public void loadPageSprites()
  {
    // Does nothing when the sprites are already loaded. The eight players all share one group and
    // its sprites.
    if (this.pageSprites == null)
    {
      this.pageSprites = ImageLoader.loadSprites(0x407);
      this.pageGroup = ImageLoader.getPalette(1026);
      this.pageGroup.setSprites(this.pageSprites);
      this.pageAnims = new AnimationPlayer[8];
      for (int i = 0; i < 8; ++i)
      {
        this.pageAnims[i] = new AnimationPlayer(this.pageGroup);
      }
      return;
    }
  }

  public void loadFlagSprites()
  {
    System.out.println("flagsGob=" + this.flagSprites);
    if (this.flagSprites == null)
    {
      this.flagSprites = ImageLoader.loadSprites(0x405);
      this.flagGroup = ImageLoader.getPalette(0x400);
      this.flagGroup.setSprites(this.flagSprites);
      this.flagAnim = new AnimationPlayer(this.flagGroup);
    }
    System.out.println("ff flagsGob=" + this.flagSprites);
  }

  public void releaseFlagSprites()
  {
    this.flagSprites = null;
    this.flagGroup = null;
    this.flagAnim = null;
  }

  public void loadOverlaySprites()
  {
    if (this.overlaySprites == null)
    {
      this.overlaySprites = ImageLoader.loadSprites(0xc01);
      this.overlayGroup = ImageLoader.getPalette(0xc00);
      this.overlayGroup.setSprites(this.overlaySprites);
      this.overlayAnim = new AnimationPlayer(this.overlayGroup);
    }
    this.overlayAnim.setFrame(0);
  }

  public void releaseOverlaySprites()
  {
    this.overlaySprites = null;
    this.overlayGroup = null;
    this.overlayAnim = null;
  }

  /**
   * Copies columns 0, 1 and 4 from ICON_LAYOUT for the first four slots only. Columns 2 and 3
   * keep the values just cleared.
   */
  public void restoreBoardTable()
  {
    // Only slots 0 to 3 get layout values. Slots 4 to 10 keep whatever the caller left in every
    // column.
    for (int i = 0; i < 4; ++i)
    {
      this.gameState.slotStates[i][0] = ICON_LAYOUT[i][0];
      this.gameState.slotStates[i][1] = ICON_LAYOUT[i][1];
      this.gameState.slotStates[i][4] = ICON_LAYOUT[i][4];
    }
  }

  public void startNewGame()
  {
    this.selectedRow = -1;
    this.dragEnabled = false;
    this.scrollCount = 0;
    // Allocates a new 11 by 5 table, so column 4 of slots 4 to 10 starts at 0. resetBoard, by
    // contrast, reuses the existing table.
    this.gameState.slotStates = new int[11][5];
    this.scrollOffset = 0;
    this.selectionBase = 0;
    this.gameState.unusedValue = 0;
    // scrollOffset was set to 0 two lines above, so this stores 0.
    this.gameState.unusedCounter = this.scrollOffset;
    // reset every slot
    for (int i = 0; i < 11; i++)
    {
      this.gameState.slotStates[i][0] = (int)0;
      this.gameState.slotStates[i][1] = (int)0;
      this.gameState.slotStates[i][2] = (int)0;
      // The expression evaluates to 1, so every slot starts with column 3 equal to 1, as in
      // resetBoard.
      this.gameState.slotStates[i][3] = (int)(0x01 & 0x01);
    }
    this.restoreBoardTable();
  }

  // Reset all slots to their defaults
  public void resetBoard()
  {
    // Needs the table that startNewGame created. Column 4 of slots 4 to 10 keeps its earlier
    // values.
    this.gameState.revealed = false;
    for (int i = 0; i < 0xb; ++i)
    {
      this.gameState.slotStates[i][0] = 0;
      this.gameState.slotStates[i][1] = 0;
      this.gameState.slotStates[i][2] = 0;
      this.gameState.slotStates[i][3] = 1;
    }
    this.restoreBoardTable();
  }

  public void resetScrollPos()
  {
    this.pendingAction = -1;
    // Resets the ScreenPainter's scroll offset, which screen 7 uses, not this class's slot-list
    // scrollOffset.
    this.gameState.scrollOffset = 0;
  }

  public void loadDeviceIdentity()
  {
    // game id from JAD properties
    this.fbGameId = this.midlet.getAppProperty("fbGameId");
    try
    {
      // An exception here leaves deviceId null, and the check below then replaces it.
      this.deviceId = BaseCanvas.getImei();
    }
    catch (Exception e)
    {
      // device id unavailable
    }
    if ((this.deviceId == null) || (this.deviceId.equals("")) || (this.deviceId == "") || (this.deviceId.equals(" ")))
    {
      // Builds a fallback from five random values between 10 and 99, each two digits long, so the
      // result has 10 digits. For example, 12, 34, 56, 78 and 90 give "1234567890". This needs
      // random, which onStateChanged creates before calling this method.
      this.deviceId = "" + this.randomInRange(10, 99) + this.randomInRange(10, 99) + this.randomInRange(10, 99) + this.randomInRange(10, 99) + this.randomInRange(10, 99);
    }
  }

  public void loadAdBanner()
  {
    try
    {
      String imageName = "banner_1.png";
      int imageCacheId = 10000;
      // If loading fails, adImage stays null and only the error is printed.
      this.adImage = DisplayHolder.loadImage(imageName, imageCacheId);
      this.adImageUrl = DisplayHolder.getUrl(imageName);
      System.out.println("\tadImageURL=" + this.adImageUrl);
    }
    catch (Exception e)
    {
      System.out.println("error creating image" + e);
    }
  }

  // Main game initialization
  public void onStateChanged(int eventType)
  {
    // Event 0 runs the one-time setup. random must exist before loadDeviceIdentity, and gameState
    // must exist before computeCurve and the SCREEN assignment, so this order matters.
    if (eventType == 0)
    {
      this.panelVisible = true;
      this.setFrameRate(20);
      this.setKeyRepeat(20);
      this.random = new Random();
      this.channelVolume = 100;
      System.out.println("FLAG-X=38");
      this.version = this.midlet.getAppProperty("MIDlet-Version");
      promoPanel = new AdCanvas(midlet, this);
      promoPanel.loadImages();
      loadAdBanner();
      this.loadDeviceIdentity();
      this.bundleData = ImageLoader.openReader(1041);
      this.displayConfig = Font.create(1, 0);
      this.soundPlayer = new SoundEffectPlayer(this, 27);
      soundPlayer.setChannelVolume(soundPlayer.getChannel(), 100);
      this.gameState = new ScreenPainter(this);
      gameState.transitionTimer = 0;
      if (this.splashImage == null)
        this.splashImage = ImageLoader.getImage(1036);
      System.out.println("channel n0=" + soundPlayer.getChannel());
      this.menuSprites = ImageLoader.loadSprites(0x409);
      // The same array is filled twice, once for curve index 0 and once for index 1.
      int[][] curvePoints = new int[3][2];
      curvePoints[0][0] = 358;
      curvePoints[0][1] = 607;
      curvePoints[1][0] = 250;
      curvePoints[1][1] = 450;
      curvePoints[2][0] = -100;
      curvePoints[2][1] = 300;
      gameState.computeCurve(2, curvePoints, 0);
      curvePoints[0][0] = 7;
      curvePoints[0][1] = 584;
      curvePoints[1][0] = 0;
      curvePoints[1][1] = 441;
      curvePoints[2][0] = 440;
      curvePoints[2][1] = 239;
      gameState.computeCurve(2, curvePoints, 1);
      this.pendingAction = -1;
      this.loadTextTables();
      this.rulesSprites = ImageLoader.loadSprites(2049);
      this.rulesGroup = ImageLoader.getPalette(2048);
      this.rulesGroup.setSprites(this.rulesSprites);
      this.setFullScreenMode(true);
      // enable input dispatch
      InputHandler.setEnabled(true);
      Renderer[] effectRenderers = new Renderer[4];
      // Start-up always opens on screen 9, and drawScreen then builds that screen's sprite list.
      this.gameState.SCREEN = 9;
      this.selectionBase = 0;
      this.drawScreen();
    }
    else if (eventType == 1)
    {
      // no-op
    }
    else if (eventType == 2)
    {
      // Event 2 acts only when the last sound id is between 0 and 22. Id 22 also restarts the page
      // animation and the entities, which needs pageAnims to be loaded already.
      if ((this.pendingTouchId >= 0) && (this.pendingTouchId <= 22))
      {
        if (this.pendingTouchId == 22)
        {
          this.pageAnims[0].setFrame(0);
          this.gameState.revealed = false;
          this.gameState.firstFrame = true;
          this.gameState.choicePending = true;
          this.gameState.introPending = true;
          this.resetEntities();
        }
        else
        {
          this.gameState.choicePending = true;
        }
      }
    }
    // The base class sees every event after the handling here.
    super.onStateChanged(eventType);
  }

  // The touch area under the last press is the marked one, -1 where there is none
  public void updateSelection()
  {
    this.markedIndex = Painter.keyAt(this.pointerX, this.pointerY);
  }

  public void clearScreen()
  {
    Painter.fill((byte)0);
  }

  public void drawSpriteAt(byte spriteIndex, int screenX, int screenY, int width, int height)
  {
    Painter.draw(Renderer.createSprite(spriteIndex, screenX, screenY, width, height));
  }

  // Rebuild the sprite list for the current screen
  public void drawScreen()
  {
    // Clears the list, then adds the sprites for the current SCREEN. Screens 3 and 4 get an empty
    // list. Sprite 29 at (289, 569), sized 71 by 71, covers the same area that pointerPressed
    // tests for the back button.
    this.clearScreen();
    switch (this.gameState.SCREEN)
    {
      case 1:
        this.drawSpriteAt((byte)19, 0x5a, 0xe6, 0x52, 0xd2);
        this.drawSpriteAt((byte)20, 0xb8, 0xe6, 0x52, 0xd2);
        this.drawSpriteAt((byte)29, 0x121, 0x239, 0x47, 0x47);
        break;
      case 2:
        this.drawSpriteAt((byte)29, 0x121, 0x239, 0x47, 0x47);
        break;
      case 6: // three menu rows
        for (int k = 0; k < 3; k++)
        {
          // Rows are 124px apart starting at 212, so k = 0, 1, 2 give y = 212, 336 and 460.
          this.drawSpriteAt((byte)(19 + k), 0x73, 0xe3 + k * 0x7c - 15, 270, 100);
        }
        break;
      case 7:
        this.drawSpriteAt((byte)29, 0x121, 0x239, 0x47, 0x47);
        Painter.draw(Renderer.createEffect((byte)1, 0, 0, this.getScreenWidth(), (this.getScreenHeight() - 150), (byte)1, 250));
        Painter.draw(Renderer.createEffect((byte)6, 0, 0, this.getScreenWidth(), (this.getScreenHeight() - 150), (byte)0, 250));
        break;
      case 9: // two fixed buttons plus effects
        // Buttons at (0, 540) and (260, 540), each 100px square, match the hit areas that
        // pointerPressed uses on screen 9.
        this.drawSpriteAt((byte)27, 0, 0x21c, 100, 100);
        this.drawSpriteAt((byte)29, 0x104, 0x21c, 100, 100);
        Painter.draw(Renderer.createEffect((byte)1, 0, 0, this.getScreenWidth(), (this.getScreenHeight() - 150), (byte)1, 250));
        Painter.draw(Renderer.createEffect((byte)6, 0, 0, this.getScreenWidth(), (this.getScreenHeight() - 150), (byte)0, 250));
        break;
      case 8: // two fixed buttons
      case 10:
        this.drawSpriteAt((byte)27, 0, 0x21c, 100, 100);
        this.drawSpriteAt((byte)29, 0x104, 0x21c, 100, 100);
        break;
    }
  }

  // handle input events and manage screen transitions
  public void updateScreen()
  {
    // Event type 1 only records a choice through the isKey and isSoft checks. Most changes of
    // screen happen further down, once actionCode is 10.
    if (InputHandler.hasEvent())
    {
      if (InputHandler.getEvent() == 1)
      {
        switch (this.gameState.SCREEN)
        {
          case 1:
            // Starting a choice sets pendingTarget to the sound id. The wait code at the end of
            // this method then moves to screen 2 when that sound finishes.
            if (this.gameState.isKey19Pressed())
            {
              this.startMode = 1;
              this.pendingTarget = 24;
              this.mainMenuAnim.setFrame(0);
              this.pendingState = 0;
              gameState.pendingFlag = true;
            }
            else if (this.gameState.isKey20Pressed())
            {
              this.startMode = 0;
              this.pendingTarget = 23;
              this.mainMenuAnim.setFrame(1);
              this.pendingState = 0;
              gameState.pendingFlag = true;
            }
            else if (this.gameState.isRightSoftPressed() && (this.pendingAction == -1) && (this.pendingState == -1))
            {
              this.pendingAction = 1;
              gameState.pendingFlag = false;
            }
            gameState.refresh(45);
            break;
          case 6: // three menu rows
            if (this.gameState.isKey19Pressed())
            {
              this.pendingAction = 0;
            }
            else if (this.gameState.isKey20Pressed())
            {
              this.pendingAction = 1;
            }
            else if (this.gameState.isKey21Pressed())
            {
              this.pendingAction = 2;
            }
            gameState.refresh(45);
            break;
          case 8: // two buttons at x=0 and x=0x104, both at y=0x21c
            if (this.gameState.isLeftSoftPressed())
            {
              this.pendingAction = 0;
            }
            else if (this.gameState.isRightSoftPressed())
            {
              this.pendingAction = 1;
            }
            gameState.refresh(45);
            break;
          case 9: // promo screen - left and right buttons
            if (this.gameState.isLeftSoftPressed())
            {
              promoPanel.openLink();
            }
            if (this.gameState.isRightSoftPressed())
            {
              // The break leaves the switch. When the ad flag is "1", the app closes; otherwise
              // the canvas goes to screen 4 and the promo panel is dismissed.
              if (promoPanel.getAdFlag().equals("1"))
              {
                this.midlet.destroyApp(true);
                break;
              }
              else if (promoPanel.getAdFlag().equals("1") && !promoPanel.demoMode)
              {
                break;
              }
              gameState.SCREEN = 4;
              promoPanel.dismiss();
              this.drawScreen();
            }
            break;
          case 10: // two buttons at x=0 and x=0x104, both at y=0x21c
            if (this.gameState.isLeftSoftPressed())
            {
              this.pendingAction = 0;
            }
            else if (this.gameState.isRightSoftPressed())
            {
              this.pendingAction = 1;
            }
            gameState.refresh(45);
            break;
        }
        // After every type-1 event, the marked area is recomputed and pending repaints are flushed
        // before refresh(26).
        this.updateSelection();
        this.serviceRepaints();
        this.gameState.refresh(26);
      }
      else if (InputHandler.getEvent() == 3)
      {
        this.gameState.refresh(3);
      }
      else if (InputHandler.getEvent() == 4)
      {
        // no-op
      }
    }
    // Screen 6 choices: 0 opens the main menu (screen 1), 1 opens screen 7 and 2 opens screen 10.
    if ((this.gameState.SCREEN == 6) && (this.actionCode == 10))
    {
      switch (this.pendingAction)
      {
        case 0:
          this.gameState.SCREEN = 1;
          gameState.pendingFlag = false;
          this.startMainMenu();
          this.pendingState = -1;
          this.pendingAction = -1;
          this.drawScreen();
          break;
        case 1:
          this.gameState.SCREEN = 7;
          this.pendingAction = -1;
          this.drawScreen();
          break;
        case 2:
          this.gameState.SCREEN = 10;
          this.pendingAction = -1;
          this.drawScreen();
          break;
      }
      this.actionCode = 0;
    }
    else if ((this.gameState.SCREEN == 10) && (this.actionCode == 10))
    {
      if (this.pendingAction == 0)
      {
        System.out.println("IMEI=" + this.deviceId + ",fbGameId=" + this.fbGameId);
        // Sends deviceId and fbGameId to the platform browser as query parameters, then moves on
        // to screen 8.
        this.platformRequest("http://promo.example/getpromo/fbauth.php?id=" + this.deviceId + "&gameid=" + this.fbGameId);
        this.gameState.SCREEN = 8;
        this.pendingAction = -1;
        this.drawScreen();
      }
      else if (this.pendingAction == 1)
      {
        this.gameState.SCREEN = 8;
        this.pendingAction = -1;
        this.drawScreen();
      }
      this.actionCode = 0;
    }
    else if ((this.gameState.SCREEN == 8) && (this.actionCode == 10))
    {
      // left button -> exit
      if (this.pendingAction == 0)
      {
        this.midlet.destroyApp(true);
      }
      else if (this.pendingAction == 1)
      {
        // right button -> back
        this.gameState.SCREEN = 6;
        this.resetScrollPos();
        this.drawScreen();
      }
      this.pendingAction = -1;
      this.actionCode = 0;
    }
    else if ((this.gameState.SCREEN == 7) && (this.actionCode == 10))
    {
      if (this.pendingAction == 1)
      {
        this.scheduleRepaint();
        this.gameState.SCREEN = 6;
        this.resetScrollPos();
        this.drawScreen();
      }
      this.actionCode = 0;
      this.pendingAction = -1;
    }
    else if ((this.pendingAction != -1) && (this.gameState.SCREEN == 2))
    {
      if ((this.pendingAction == 12) && (this.actionCode == 1))
      {
        // back to the main menu
        this.startMode = 1;
        this.gameState.SCREEN = 1;
        gameState.pendingFlag = false;
        this.pendingState = -1;
        this.startMainMenu();
        this.drawScreen();
        this.pendingAction = -1;
        this.actionCode = 0;
      }
      else if ((this.flagAnim.getElapsed() >= 320) && (!this.soundPlayer.isPlaying(26)))
      {
        this.pendingAction = -1;
        this.gameState.SCREEN = 3;
        this.releaseFlagSprites();
        this.drawScreen();
        this.resetEntities();
      }
      else if (this.pageSprites == null)
      {
        // Loads the page sprites lazily while waiting, if they are not loaded yet.
        this.loadPageSprites();
      }
    }
    // Second half of the sound wait. pendingState is 1 once the sound has been seen playing, and
    // when it stops on screen 1 the game is built and shown on screen 2.
    if (!this.soundPlayer.isPlaying(this.pendingTarget) && (this.pendingTarget != -1) && (this.gameState.SCREEN == 1) && (this.pendingState == 1))
    {
      this.pendingAction = -1;
      this.pendingTarget = -1;
      this.pendingState = -1;
      this.scheduleRepaint();
      this.gameState.SCREEN = 2;
      this.loadPageSprites();
      this.releaseMainMenu();
      this.startNewGame();
      this.drawScreen();
      return;
    }
    else if (this.soundPlayer.isPlaying(this.pendingTarget) && (this.pendingTarget != -1))
    {
      // The first tick that sees the sound playing marks it. The return skips the remaining checks
      // while waiting.
      this.pendingState = 1;
      return;
    }
    else if ((this.gameState.SCREEN == 1) && (this.actionCode == 10))
    {
      if (this.pendingAction == 1)
      {
        this.gameState.SCREEN = 6;
        // Screen 6 needs flagAnim for later slot selection on screen 2, so the flag sprites are
        // loaded here.
        this.loadFlagSprites();
        this.resetScrollPos();
        this.drawScreen();
      }
      this.actionCode = 0;
      this.pendingAction = -1;
    }
  }

  // Touch input handlers
  public void pointerPressed(int x, int y)
  {
    super.pointerPressed(x, y);
    System.out.println("x=" + x + ",y=" + y + "," + "fd");
    this.pointerX = x;
    this.pointerY = y;
    // The strip x 0 to 360, y 20 to 54 is checked on screens 1, 2 and 3, whatever the
    // screen-specific handling below does.
    if ((x >= 0) && (y >= 20) && (x <= 360) && (y <= 54) && ((this.gameState.SCREEN == 1) || (this.gameState.SCREEN == 2) || (this.gameState.SCREEN == 3)))
    {
      if (promoPanel.checkAd(adImage, adImageUrl))
      {
        System.out.println("alice1");
      }
      else
      {
        System.out.println("alice2");
      }
    }
    switch (this.gameState.SCREEN)
    {
      case 2:
        // Bounds are exclusive, so the back area is x 290 to 359, y 570 to 639. It is set only
        // when nothing else is pending.
        if ((x > 0x121) && (y > 0x239) && (x < 0x168) && (y < 0x280))
        {
          if (this.pendingAction == -1)
          {
            this.pendingAction = 12;
          }
        }
        this.pointerX = x;
        this.pointerY = y;
        // Arms tap detection. A later drag step clears it, and then pointerReleased selects
        // nothing.
        this.dragEnabled = true;
        return;
      case 7: // back button
        if ((x > 0x121) && (y > 0x239) && (x < 0x168) && (y < 0x280))
        {
          this.pendingAction = 1;
          return;
        }
        break;
      case 9: // promo screen - left and right buttons
        System.out.println("x=" + x + ",y=" + y);
        // The same 100px button squares that drawScreen places for screen 9. A press exactly on
        // the edge misses because the bounds are exclusive.
        if ((x > 0) && (y > 540) && (x < 100) && (y < 640))
        {
          promoPanel.openLink();
        }
        else if ((x > 260) && (y > 540) && (x < 360) && (y < 640))
        {
          if (promoPanel.getAdFlag().equals("1"))
          {
            this.midlet.destroyApp(true);
          }
          else if (!promoPanel.getAdFlag().equals("1") || promoPanel.demoMode)
          {
            this.gameState.SCREEN = 4;
            promoPanel.dismiss();
            this.drawScreen();
          }
        }
        break;
    }
  }

  // Touch drag handler: scroll by one step per 15px of movement
  public void pointerDragged(int x, int y)
  {
    super.pointerDragged(x, y);
    try
    {
      switch (this.gameState.SCREEN)
      {
        case 2:
          if (this.pendingAction == -1)
          {
            // One step per move of more than 15px, with pointerY moved to the new y. For example,
            // a press at 300 followed by a drag to 284 adds one; a drag to 290 does nothing.
            if ((this.pointerY - 15) > y)
            {
              this.scrollOffset++;
              if (this.scrollOffset >= 7)
                this.scrollOffset = 7;
              this.dragEnabled = false;
              this.pointerY = y;
              return;
            }
            if ((this.pointerY + 15) < y)
            {
              this.scrollOffset--;
              if (this.scrollOffset <= 0)
                this.scrollOffset = 0;
              this.dragEnabled = false;
              this.pointerY = y;
              return;
            }
          }
          break;
        case 7:
          if ((y > 100) && (y < 540))
          {
            if ((this.pointerY - 15) > y)
            {
              // The offset is not clamped here, and pointerY is not moved, so each later drag
              // event more than 15px from the press point steps again.
              this.gameState.scrollOffset++;
              return;
            }
            if ((this.pointerY + 15) < y)
            {
              this.gameState.scrollOffset--;
              return;
            }
          }
          break;
        case 9:
          if ((y > 100) && (y < 540))
          {
            if ((this.pointerY - 15) > y)
            {
              promoPanel.nextScroll();
              return;
            }
            if ((this.pointerY + 15) < y)
            {
              promoPanel.prevScroll();
              return;
            }
          }
          break;
        default:
          return;
      }
    }
    catch (Exception e)
    {
      // Any exception from the scroll calls is printed and ignored.
      System.out.println("error:" + e);
    }
  }

  // Touch release handler: select the tapped row
  public void pointerReleased(int x, int y)
  {
    super.pointerReleased(x, y);
    System.out.println("fds");
    switch (this.gameState.SCREEN)
    {
      case 2: // tap to select a row
        if (this.dragEnabled && (this.pendingAction == -1))
        {
          for (int i = 0; i < 4; i++)
          {
            // Row i's band is (87 + 134i, 183 + 134i), with exclusive ends, so row 0 covers y 88
            // to 182 and row 1 covers 222 to 316. A y in a gap selects nothing. The test uses the
            // stored press or last-drag y, not the release y. For example, with scrollOffset 5, y
            // 250 selects slot 6.
            if ((this.pointerY > (87 + i * 134)) && (this.pointerY < (87 + i * 134 + 136 - 40)))
            {
              this.selectedIndex = this.scrollOffset + i;
              this.pendingAction = this.scrollOffset + i;
              // Restarts the flag animation, which updateScreen then times up to 320 before it
              // moves on to screen 3.
              this.flagAnim.setFrame(0);
            }
          }
        }
        break;
    }
    // Saved after the test, so the next drag starts from where the finger lifted.
    this.pointerY = y;
  }

  // Reset animation counters and the first slot
  public void resetEntities()
  {
    // Needs pageAnims to be loaded. The loop body runs once, so only slot 0 is reset.
    this.gameState.tick = 0;
    this.gameState.curveStep = 0;
    this.gameState.phase = 0;
    this.pageAnims[0].setFrame(0);
    for (int i = 0; i <= 0; ++i)
    {
      this.gameState.resetSlot(0);
    }
  }

  // Main game loop tick: poll input, flush it, then update screen
  public void updateFrame()
  {
    // The frame time is stored before the timer update and the screen logic, so both run after the
    // new time is read.
    this.lastInput = this.getFrameTime();
    this.updateTimer();
    this.updateScreen();
  }

  // Draw callback: show a message if the canvas is too wide, else render the current screen
  public void paintGame(Graphics g)
  {
    // A canvas wider than 360px stops the sound, shows only a message and sets needsRefresh. When
    // the width fits again, screen 3 restarts its intro below.
    if (this.getScreenWidth() > 360)
    {
      // Canvas wider than the 360px layout
      g.setColor(1);
      g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
      this.stopChannel();
      this.gameState.drawWrappedText(g, 1, 340, 6, this.getScreenHeight() / 2 - 50, 220, 0);
      this.needsRefresh = true;
      return;
    }
    if (this.needsRefresh && (this.gameState.SCREEN == 3))
    {
      this.needsRefresh = false;
      this.pageAnims[0].setFrame(0);
      this.gameState.revealed = false;
      this.gameState.firstFrame = true;
      this.gameState.choicePending = true;
      this.gameState.introPending = true;
      this.resetEntities();
    }
    switch (this.gameState.SCREEN)
    {
      case 1:
        this.gameState.drawYouAre(g);
        break;
      case 2:
        if (this.overlaySprites != null)
        {
          // Entering screen 2 frees the overlay sprites on the next paint.
          this.releaseOverlaySprites();
        }
        this.gameState.drawSlotGrid(g);
        break;
      case 3:
        this.gameState.drawNameScreen(g);
        break;
      case 4:
        this.gameState.drawIntro(g);
        break;
      case 6:
        this.gameState.drawMenu(g);
        break;
      case 7:
        this.gameState.drawCredits(g);
        break;
      case 8:
        this.gameState.drawLanguageMenu(g);
        break;
      case 10:
        this.gameState.drawGenderMenu(g);
        break;
    }
    if ((this.gameState.SCREEN == 1) || (this.gameState.SCREEN == 2) || (this.gameState.SCREEN == 3))
    {
      // The promo strip is painted after the screen, so it sits on top on screens 1 to 3.
      this.promoPanel.drawPanel(g, 0x1e, 0, 20, this.adImage);
    }
    if (this.gameState.SCREEN == 9)
    {
      this.promoPanel.paintScreen(g);
      if (this.panelVisible)
      {
        // Runs on the first paint of screen 9 only; clearing panelVisible blocks later repeats.
        this.promoPanel.persistAdId(0);
        this.promoPanel.connect();
        this.panelVisible = false;
      }
    }
  }

  // Delayed task run after 500ms on the canvas's one Timer thread, made on first use
  public void scheduleRepaint()
  {
    try
    {
      if (this.repaintTimer == null)
      {
        this.repaintTimer = new Timer();
      }
      // Exceptions such as scheduling on a cancelled Timer are swallowed, so the repaint is then
      // skipped without notice.
      this.repaintTimer.schedule(new RepaintTask(), 500L);
    }
    catch (Exception e)
    {
    }
  }

  // random returns a value in given range
  public int randomInRange(int min, int max)
  {
    // The remainder lies between -(span-1) and span-1, where span is max - min + 1. abs maps it to
    // 0 to span-1, and min is then added. For example, (10, 99) with nextInt -1234 gives -1234 %
    // 90 = -64, then 64 + 10 = 74.
    return Math.abs(this.random.nextInt() % (max + 1 - min)) + min;
  }
}
