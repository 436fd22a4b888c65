/*
 * GameScene draws the frames of several 320x240 screens, each called once per frame by the owning
 * GameScreen: splash, menu, message, credits, info, prompt, a sliding item list, and a timed
 * result scene. Progress is kept in counters that count calls rather than time, and in GameScreen
 * animation players that are advanced by game.elapsedTime and checked with getElapsed. A screen
 * hands control on by writing the SCREEN field and calling back into GameScreen. computeCurve
 * fills curvePoints, and drawCurveAnimation walks those points. drawWrappedText word-wraps string
 * resources and scrolls them through scrollOffset.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene implements UiConstants {
  GameScreen    game;
  /**
   * Starts at 9. drawSplash sets it to 6, drawScene sets it to 2, and drawWrappedText checks for 7
   * to decide whether to substitute '#'.
   */
  int           SCREEN    = 9;
  /**
   * Two curves of 11 sampled (x, y) points each. computeCurve fills them, and curveStep (0..10)
   * indexes them.
   */
  int[][][]     curvePoints;
  public Random random;
  /**
   * Ten rows of {x, y, frame}, written by resetParticle. Row i belongs to animation player
   * optionPlayers[6 + i].
   */
  public int[][] particles;
  /**
   * A byte is enough because drawSplash resets it once it passes 40.
   */
  public byte fadeTimer        = 0;
  /**
   * Index of the first wrapped line that drawWrappedText shows. It is clamped on every call, so
   * callers may push it past either end.
   */
  public int scrollOffset      = 0;
  /**
   * Static and overwritten by each drawWrappedText call: 20 by default, or 25 for modes 0 and 1.
   */
  public static byte lineHeight = 15;
  /**
   * Index of the last wrapped line, which is the line count minus one.
   */
  int lineCount;
  /**
   * Per visible row: [0] x, [1] y, [2] 0 while sliding in and 1 once settled, [3] cleared on
   * settling, [4] slide direction used by stepTowardTarget.
   */
  int[][]    itemStates;
  int spareCounter = 0;
  int spareIndex;
  /**
   * curveTimer toggles between 0 and 1, so curveStep advances on every second drawCurveAnimation
   * call.
   */
  int       curveTimer = 0;
  int       curveStep = 0;
  /**
   * drawScene sets 1 after player 0 has run 3500 ms, 2 after player 4 has run 1600 ms, and 3 when
   * the scene exits.
   */
  public byte    phase;
  public int particleIndex = 0;
  public boolean threshold1Reached = false;
  /**
   * firstPrompt, introShown and resultShown start true and are set back to true on exit, so
   * drawScene can play the whole sequence again.
   */
  public boolean firstPrompt = true;
  public boolean introShown = true;
  public boolean resultShown = true;
  /**
   * Counts frames spent holding the result picture; drawScene exits the scene when it reaches 50.
   */
  public byte holdCounter = 0;
  public int menuTick = 0;

  public GameScene(GameScreen game) {
    this.game = game;
    random = new Random();
    particles = new int[10][3];
    curvePoints = new int[2][11][2];
  }

  /**
   * nextInt() % span lies in -(span-1)..span-1, Math.abs folds it to 0..span-1, and adding min
   * gives the inclusive range [min, max]. Example: randomInRange(20, 100) has span 81, so a
   * remainder of -37 becomes 37 and the result is 57.
   */
  public int randomInRange(int min, int max) {
    return Math.abs(this.random.nextInt() % (max + 1 - min)) + min;
  }

  public void drawSplash(Graphics gc) {
    gc.setColor(0);
    gc.fillRect(0, 0, 320, 240);
    // Anchor 20 is TOP|LEFT, so the offsets centre the image on the 160,120 screen midpoint.
    gc.drawImage(this.game.backgroundImage,
                 160 - this.game.backgroundImage.getWidth() / 2,
                 120 - this.game.backgroundImage.getHeight() / 2, 20);
    // The counter reaches 41 on the 41st call, and the 42nd call switches to screen 6.
    // backgroundImage is dropped at that point, once it is no longer drawn.
    if (this.fadeTimer > 40) {
      this.SCREEN = 6;
      this.game.resetMenuSelection();
      this.game.pendingFlag = 0;
      this.fadeTimer = 0;
      this.game.updateArrows();
      this.game.backgroundImage = null;
    }
    else {
      this.fadeTimer = (byte)(this.fadeTimer + 1);
      // Menu frames are reset at count 20 and animations are loaded at count 30, so both happen on
      // separate splash frames before the switch.
      switch(this.fadeTimer) {
        case 20:
          this.game.resetMenuFrames();
          break;
        case 30:
          this.game.loadAnimations();
          break;
        default:
          break;
      }
    }
  }

  public void drawMenu(Graphics gc) {
    int item = 0;
    this.game.mainAnimSet.paint(gc, 4, 0, 0, 0);
    // Three entries are stacked 50 px apart from y 90. Their background frame 38 is drawn 15 px
    // above the text.
    while(item < 3) {
      this.game.mainAnimSet.paint(gc, 38, 95, 90 + item * 50 - 15, 0);
      if(item == this.game.menuSelection) {
        this.game.mainAnimSet.paint(gc, 40, 95, 90 + item * 50 - 15, 0);
        this.game.setFrames(this.game.iconFrames);
        this.game.drawString(gc, UiConstants.MENU_ITEMS[item], 160, 90 + item * 50, 17);
        // The click sound plays only on the frame where the selection changes, because
        // lastMenuSelection is synced right after it.
        if(this.game.menuSelection != this.game.lastMenuSelection) {
          this.game.playSound(25, 2);
          this.game.lastMenuSelection = this.game.menuSelection;
        }
      }
      else {
        this.game.setFrames(this.game.hudFrames);
        this.game.drawString(gc, UiConstants.MENU_ITEMS[item], 160, 90 + item * 50, 17);
      }
      ++item;
    }
    this.game.setFrames(this.game.labelFrames);
    // Anchor 17 is HCENTER|TOP, so text is centred on x 160.
    this.game.drawString(gc, "MENU", 160, 30, 17);
  }

  public void drawMessage(Graphics gc) {
    this.game.mainAnimSet.paint(gc, 4, 0, 0, 0);
    this.game.setFrames(this.game.hudFrames);
    this.game.drawString(gc, this.game.strings.get(2), 160, 120, 17);
  }

  public void drawCredits(Graphics gc) {
    this.game.mainAnimSet.paint(gc, 4, 0, 0, 0);
    // String 0, wrapped at 300 px, three visible lines starting at y 90, centred on the default x,
    // in the hud font (mode 0).
    drawWrappedText(gc, 0, 300, 3, 90, -1, 0);
  }

  public void drawInfo(Graphics gc) {
    this.game.mainAnimSet.paint(gc, 4, 0, 0, 0);
    // String 3, wrapped at 320 px, five visible lines starting at y 60.
    drawWrappedText(gc, 3, 320, 5, 60, -1, 0);
  }

  public void drawPrompt(Graphics gc) {
    // Both menu phases do the same thing: the intro player is painted only on calls where advance
    // reports true.
    if(this.game.menuPhase == 0) {
      if(this.game.introAnimPlayer.advance(this.game.elapsedTime)) {
        this.game.introAnimPlayer.paintAt(gc, 0, 0, 0);
      }
    }
    else if (this.game.menuPhase == 1 && this.game.introAnimPlayer.advance(
        this.game.elapsedTime))
      this.game.introAnimPlayer.paintAt(gc, 0, 0, 0);

    this.game.setFrames(this.game.hudFrames);
    this.game.drawString(gc, "YOU ARE?", 160, 30, 17);
  }

  // Moves an item 15 pixels toward its target; returns false once it has arrived.
  public boolean stepTowardTarget(int pos) {
    boolean moving = true;
    // Direction 0 raises y, 1 lowers y, 2 raises x and 3 lowers x, each toward the ICON_LAYOUT
    // target. An overshoot snaps back to the target. Example: y 60 with target 70 becomes 75, then
    // 70, then the method returns false. Any other direction keeps returning true without moving.
    switch(this.itemStates[pos][4]) {
      case 0: {
        System.out.println("dsf");
        if(this.itemStates[pos][1] < UiConstants.ICON_LAYOUT[pos][3]) {
          this.itemStates[pos][1] += 15;
        }
        else if(this.itemStates[pos][1] != UiConstants.ICON_LAYOUT[pos][3]) {
          this.itemStates[pos][1] = UiConstants.ICON_LAYOUT[pos][3];
        }
        else {
          moving = false;
        }
        return moving;
      }
      case 1: {
        System.out.println(new StringBuffer().append("pos=").append(pos).
                           toString());
        if(this.itemStates[pos][1] > UiConstants.ICON_LAYOUT[pos][3]) {
          this.itemStates[pos][1] -= 15;
        }
        else if(this.itemStates[pos][1] != UiConstants.ICON_LAYOUT[pos][3]) {
          this.itemStates[pos][1] = UiConstants.ICON_LAYOUT[pos][3];
        }
        else {
          moving = false;
        }
        return moving;
      }
      case 2: {
        if(this.itemStates[pos][0] < UiConstants.ICON_LAYOUT[pos][2]) {
          this.itemStates[pos][0] += 15;
        }
        else if(this.itemStates[pos][0] != UiConstants.ICON_LAYOUT[pos][2]) {
          this.itemStates[pos][0] = UiConstants.ICON_LAYOUT[pos][2];
        }
        else {
          moving = false;
        }
        return moving;
      }
      case 3: {
        if(this.itemStates[pos][0] > UiConstants.ICON_LAYOUT[pos][2]) {
          this.itemStates[pos][0] -= 15;
        }
        else if(this.itemStates[pos][0] != UiConstants.ICON_LAYOUT[pos][2]) {
          this.itemStates[pos][0] = UiConstants.ICON_LAYOUT[pos][2];
        }
        else {
          moving = false;
        }
        return moving;
      }
      default: {
        return moving;
      }
    }
  }

  public void drawItemList(Graphics gc) {
    int index;
    int row = -1;
    this.game.mainAnimSet.paint(gc, 4, 0, 0, 0);
    // Shows three rows from game.scrollOffset, which is GameScreen's own offset and not this
    // class's scrollOffset. index is the absolute item, and row (0..2) is the slot in itemStates.
    index = this.game.scrollOffset;
    while(index < this.game.scrollOffset + 3) {
      ++row;
      // stepTowardTarget runs first on every frame, even for settled rows, so a sliding row moves
      // one step per frame until it arrives.
      if(stepTowardTarget(row) || this.itemStates[row][2] != 0) {
        if(this.itemStates[row][2] == 0) {
          this.game.mainAnimSet.paint(gc,
                                      16 + row + this.game.scrollOffset,
                                      this.itemStates[row][0],
                                      this.itemStates[row][1], 0);
        }
        else if(this.game.menuSelection == index) {
          this.game.mainAnimPlayer.advance(this.game.elapsedTime);
          this.game.mainAnimPlayer.paintAt(gc, 60, 35 + row * 68, 0);
        }
        else if(this.itemStates[row][2] == 1) {
          // The highlighted row gets frame 5+item drawn 3 px left and 4 px up, plus its label
          // frame 27+item at x 180. The sound plays once for each change of scrollCounter.
          if(this.game.scrollCounter == index) {
            this.game.mainAnimSet.paint(gc, 5 + row + this.game.scrollOffset,
                                        57, 35 + row * 68 - 4, 0);
            this.game.mainAnimSet.paint(gc,
                                        16 + row +
                                        this.game.scrollOffset +
                                        11,
                                        180,
                                        35 + row * 68 + 15, 0);
            if(this.game.scrollCounterCopy != this.game.scrollCounter) {
              this.game.playSound(25, 2);
              this.game.scrollCounterCopy = this.game.scrollCounter;
            }
          }
          else {
            this.game.mainAnimSet.paint(gc,
                                        16 + row + this.game.scrollOffset,
                                        60, 35 + row * 68, 0);
            this.game.mainAnimSet.paint(gc,
                                        16 + row +
                                        this.game.scrollOffset +
                                        11,
                                        180,
                                        35 + row * 68 + 15, 0);
          }
        }
      }
      else {
        // A row in state 0 that has arrived is marked settled (state 1) here. From the next frame
        // it is handled by the branches above.
        this.itemStates[row][3] = 0;
        this.itemStates[row][2] = 1;
        this.game.mainAnimSet.paint(gc, 16 + row + this.game.scrollOffset, 60, 35 + row * 68, 0);
      }
      ++index;
    }
    // Frame 3 is drawn when there are items above. Frame 1 is drawn while the offset is below 8.
    if(this.game.scrollOffset > 0) {
      drawScrollArrow(3, 160, 220, gc);
    }

    if(this.game.scrollOffset < 8) {
      drawScrollArrow(1, 141, 220, gc);
    }
  }

  /**
   * Picks a new spot with x in 20..220 and y in 20..100, and restarts that particle's player at
   * frame 4.
   */
  public void resetParticle(int idx) {
    this.particles[idx][0] = this.randomInRange(20, 220);
    this.particles[idx][1] = this.randomInRange(20, 100);
    this.particles[idx][2] = 4;
    this.game.optionPlayers[6 + idx].setFrame(this.particles[idx][2]);
  }

  public void drawCurveAnimation(Graphics gc) {
    // Trace: first call sets the timer to 1; second call resets it and sets curveStep to 1. At
    // step 10 the timer stays 0, so the step stops at 10, the last of the 11 curve slots.
    if(this.curveTimer == 1) {
      this.curveTimer = 0;
      ++this.curveStep;
    }
    else if(this.curveStep < 10) {
      ++this.curveTimer;
    }
    // Players 1 and 2 ride curve 0 and curve 1 respectively.
    if(this.game.optionPlayers[1].advance(this.game.elapsedTime)) {
      this.game.optionPlayers[1].paintAt(gc, this.curvePoints[0][this.curveStep][0],
                                         this.curvePoints[0][this.curveStep][1], 0);
    }
    if(this.game.optionPlayers[2].advance(this.game.elapsedTime)) {
      this.game.optionPlayers[2].paintAt(gc, this.curvePoints[1][this.curveStep][0],
                                         this.curvePoints[1][this.curveStep][1], 0);
    }
  }

  public void drawScene(Graphics gc) {
    // Sound 22 is started once per run of the scene; introShown false records that it has started.
    if(!this.game.soundPlayer.isPlaying(22) && this.introShown) {
      this.game.playSound(22, 2);
      this.introShown = false;
    }
    // This branch runs only on the frame the 3500 ms threshold is first crossed. Player 0 is
    // skipped on that frame and painted on every other frame.
    if(this.game.optionPlayers[0].getElapsed() >= 3500 && !this.threshold1Reached) {
      this.game.optionPlayers[1].setFrame(2);
      this.game.optionPlayers[2].setFrame(3);
      this.game.optionPlayers[4].setFrame(7);
      this.game.optionPlayers[5].setFrame(7);
      this.game.optionPlayers[16].setFrame(6);
      this.threshold1Reached = true;
      this.phase = 1;
    }
    else {
      this.game.optionPlayers[0].advance(this.game.elapsedTime);
      this.game.optionPlayers[0].paintAt(gc, 0, -20, 0);
    }
    if(this.phase == 1 || this.phase == 2) {
      if(this.game.optionPlayers[16].advance(this.game.elapsedTime)) {
        this.game.optionPlayers[16].paintAt(gc, 230, -2, 0);
      }
      // Likewise, player 4 is skipped only on the frame phase changes from 1 to 2.
      if(this.game.optionPlayers[4].getElapsed() >= 1600 && this.phase == 1) {
        this.phase = 2;
      }
      else {
        this.game.optionPlayers[4].advance(this.game.elapsedTime);
        this.game.optionPlayers[4].paintAt(gc, 160, 154, 0);
      }
      if(this.phase == 2) {
        drawCurveAnimation(gc);
      }
      if(this.curveStep >= 10) {
        // After the curve finishes: the first frame rewinds extraAnimPlayer, it then plays at
        // (0,104) for 1500 ms, and the static frame 17+savedScrollCounter replaces it.
        if(this.firstPrompt) {
          this.game.extraAnimPlayer.setFrame(0);
          this.firstPrompt = false;
        }
        else if(!this.game.soundPlayer.isPlaying(this.game.menuPhase == 1 ? this.game.savedScrollCounter * this.game.menuPhase + 11 : this.game.savedScrollCounter + this.game.menuPhase) && !this.resultShown && this.game.extraAnimPlayer.getElapsed() >= 1500) {
          // Holds the result picture for 50 frames, then exits to screen 2 and restores the flags.
          if(this.holdCounter == 50) {
            this.game.scheduleExit();
            System.out.println(new StringBuffer("value=")
                               .append(this.game.menuPhase == 1 ? this.game.savedScrollCounter * this.game.menuPhase + 11 : this.game.savedScrollCounter + this.game.menuPhase).toString());
            this.game.stopSound(this.game.savedScrollCounter, this.game.menuPhase);
            this.phase = 3;
            this.SCREEN = 2;
            this.game.resetGameState();
            this.game.updateArrows();
            this.game.stopAllChannels();
            this.holdCounter = 0;
            this.firstPrompt = true;
            this.resultShown = true;
            this.introShown = true;
          }
          else {
            ++this.holdCounter;
            this.game.extraAnimSet.paint(gc, 17 + this.game.savedScrollCounter, 0, 100, 0);
          }
        }
        else if(this.game.extraAnimPlayer.getElapsed() >= 1500) {
          this.game.extraAnimSet.paint(gc, 17 + this.game.savedScrollCounter, 0, 100, 0);
          // Once sound 22 has been started and is no longer playing, the result sound is started
          // once. resultShown false then arms the hold branch above.
          if(this.resultShown && !this.introShown && !this.game.soundPlayer.isPlaying(22)) {
            this.game.stopSound(22, 2);
            this.game.playSound(this.game.savedScrollCounter, this.game.menuPhase);
            System.out.println("dsd");
            this.resultShown = false;
          }
        }
        else {
          this.game.extraAnimPlayer.advance(this.game.elapsedTime);
          this.game.extraAnimPlayer.paintAt(gc, 0, 104, 0);
        }
      }
      // Only one particle animates at a time. After its player has run 300 ms it is moved and the
      // next index takes over, wrapping from 9 to 0.
      if(this.game.optionPlayers[6 + this.particleIndex].getElapsed() >= 300) {
        resetParticle(this.particleIndex);
        ++this.particleIndex;
        if(this.particleIndex == 10) {
          this.particleIndex = 0;
        }
      }
      else {
        this.game.optionPlayers[this.particleIndex + 6].advance(this.game.elapsedTime);
        this.game.optionPlayers[this.particleIndex + 6].paintAt(gc, this.particles[this.particleIndex][0],
                                                                this.particles[this.particleIndex][1], 0);
      }
    }
    if(this.game.optionPlayers[3].advance(this.game.elapsedTime)) {
      this.game.optionPlayers[3].paintAt(gc, 0, 169, 0);
    }
  }

  /**
   * Uses a double, so values past 12! do not overflow as an int would. n of 0 or less yields 1.
   */
  public double factorial(int n) {
    double result = 1;
    if(n == 0) {
      return 1;
    }
    for(int i = 1; i <= n; i++) {
      result *= ((double)i);
    }

    return result;
  }

  /**
   * Repeated multiplication; an exp of 0 or less yields 1.
   */
  public double power(double base, int exp) {
    double result = 1;
    int i = 1;
    while(i <= exp) {
      result *= base;
      ++i;
    }

    return result;
  }

  public double binomial(int n, int k) {
    // Example: binomial(3, 1) = 6 / (2 * 1) = 3.
    return this.factorial(n) / (this.factorial(n - k) * this.factorial(k));
  }

  public double bernsteinBasis(int i, int n, double t) {
    // Bernstein polynomial C(n,i)(1-t)^(n-i)t^i. Example: i 1, n 2, t 0.5 gives 2 * 0.5 * 0.5 =
    // 0.5.
    return this.binomial(n, i) * (this.power(1 - t, n - i) * this.power(t, i));
  }

  // Samples a Bezier curve of the given degree at t = 0, 0.1, ..., 1 into curvePoints[r].
  public void computeCurve(int degree, int[][] cp, int r) {
    int step = 0;
    // Adding 0.1 ten times gives 0.9999999999999999, which still passes t <= 1, so exactly 11
    // samples fill the 11 slots. cp needs degree+1 rows. Example: degree 2 with points
    // (0,0),(100,0),(100,100) at t 0.5 gives (75,25). Casting to int truncates toward zero.
    for(double t = 0; t <= 1; t += 0.1) {
      double x = 0;
      double y = 0;
      for(int k = 0; k <= degree; ++k) {
        x += this.bernsteinBasis(k, degree, t) * cp[k][0];
        y += this.bernsteinBasis(k, degree, t) * cp[k][1];
      }

      this.curvePoints[r][step][0] = ((int)x);
      this.curvePoints[r][step][1] = ((int)y);
      ++step;
    }

  }

  /**
   * Each query passes a key constant, cast to byte, to game.isSet. The Canvas ones are game-action
   * codes.
   */
  public boolean isLeftSoftPressed() {
    return this.game.isSet((byte)BaseCanvas.SOFT_LEFT);
  }

  public boolean isRightSoftPressed() {
    return this.game.isSet((byte)BaseCanvas.SOFT_RIGHT);
  }

  public boolean isLeftPressed() {
    return this.game.isSet((byte)Canvas.LEFT);
  }

  public boolean isRightPressed() {
    return this.game.isSet((byte)Canvas.RIGHT);
  }

  public boolean isUpPressed() {
    return this.game.isSet((byte)Canvas.UP);
  }

  public boolean isDownPressed() {
    return this.game.isSet((byte)Canvas.DOWN);
  }

  public boolean isFirePressed() {
    return this.game.isSet((byte)Canvas.FIRE);
  }

  /**
   * The argument is ignored; only a refresh is requested.
   */
  public void updateGame(int dummy) {
    this.game.refresh();
  }

  // Word-wraps a string resource and draws the visible lines.
  // '^' forces a line break, '&' starts a hex code that is stripped,
  // '~' at line start selects the label font, '`' at line start is dropped,
  // and on screen 7 '#' is replaced by the version.
  public void drawWrappedText(Graphics gc, int stringIdx, int wrapW, int maxLines, int yPos, int overrideX, int mode) {
    String text = this.game.strings.get(stringIdx);
    // maxLines becomes the offset of the last visible row. For example, 3 shows rows
    // scrollOffset..scrollOffset+2.
    --maxLines;
    int line = -1;
    char[] chars = text.toCharArray();
    lineHeight = 20;
    if(mode == 1) {
      lineHeight = 25;
      this.game.setFrames(this.game.labelFrames);
    }
    else if(mode == 0) {
      lineHeight = 25;
      this.game.setFrames(this.game.hudFrames);
    }

    int length = text.length();
    // Line k spans text from lineEnds[k]+1 to lineEnds[k+1]. Setting lineEnds[0] to -1 makes the
    // first line start at 0.
    int[] lineEnds = new int[length * 7 / wrapW + 50];
    int[] lineWidths = new int[lineEnds.length - 1];
    lineEnds[0] = -1;
    this.game.clearLayout();
    // -1 selects the screen centre, x 160.
    if(overrideX == -1) {
      overrideX = 160;
    }

    int wordWidth = 0;
    for(int pos = 0; pos < length; pos++) {
      int charWidth = this.game.charWidth(chars[pos]);
      if(chars[pos] != ' ' && chars[pos] != '^') {
        wordWidth += charWidth;
      }

      if(pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
        // The separator's width is counted only when the word joins the current line; a word that
        // does not fit starts a new line without it. The text's last word ends on a letter already
        // in wordWidth, so a space's width stands for its separator.
        int sepWidth = chars[pos] == ' ' || chars[pos] == '^' ? charWidth : this.game.charWidth(' ');
        // line -1 forces the first word onto a new line. Example: wrapW 100, a line of 80, a 15 px
        // word and a 4 px space give 99, which fits; a 20 px word gives 104 and starts a new line.
        if(line != -1 && lineWidths[line] + wordWidth + sepWidth <= wrapW) {
          lineWidths[line] += sepWidth;
        }
        else {
          ++line;
        }
        lineWidths[line] += wordWidth;
        // The last character is included through pos+1. Otherwise the line ends before its
        // separator.
        lineEnds[line + 1] = pos == length - 1 ? pos + 1 : pos;
        wordWidth = 0;
        if(chars[pos] == '^') {
          chars[pos] = ' ';
          // After '^' the next word finds an empty line, so it always starts fresh.
          ++line;
        }
      }
    }

    lineCount = line;
    StringBuffer buffer = new StringBuffer(0);
    if(this.scrollOffset < 0) {
      this.scrollOffset = 0;
    }

    if(line > maxLines) {
      if(this.scrollOffset >= line - maxLines) {
        this.scrollOffset = line - maxLines;
      }

      if(this.scrollOffset < line - maxLines) {
        drawScrollArrow(1, 141, 220, gc);
      }
    }
    else {
      this.scrollOffset = 0;
    }

    if(this.scrollOffset > 0) {
      drawScrollArrow(3, 160, 220, gc);
    }

    for(int row = this.scrollOffset; row <= this.scrollOffset + maxLines; row++) {
      int searchFrom = 0;
      if(row < line + 1 && row >= 0) {
        buffer.setLength(0);
        buffer.insert(0, text.substring(lineEnds[row] + 1, lineEnds[row + 1]));
        if(buffer.length() > 0) {
          if(this.SCREEN == 7) {
            // The first '#' is removed and the version is appended at the end of the line, not at
            // the '#' position.
            int hashPos = buffer.toString().indexOf(35);
            if(hashPos >= 0) {
              buffer = buffer.deleteCharAt(hashPos);
              buffer.append(this.game.version);
            }
          }

          int ampPos = 0;
          // Each '&' and the characters after it, up to the next space, are deleted. The parsed
          // hex value is not kept. searchFrom resumes the scan at the cut, so earlier text is not
          // searched again.
          while(ampPos != -1) {
            String original = buffer.toString();
            ampPos = buffer.toString().indexOf(38, searchFrom);
            int codeLength = 0;
            if(ampPos != -1) {
              buffer = buffer.deleteCharAt(ampPos);
              while(buffer.charAt(ampPos + codeLength) != ' ') {
                ++codeLength;
                if(codeLength + ampPos >= buffer.length()) {
                  break;
                }
              }

              for(int k = 0; k < codeLength; k++) {
                buffer = buffer.deleteCharAt(ampPos);
              }

              BaseCanvas.parseInt(original.substring(ampPos + 1, ampPos + 1 + codeLength), 16);
              buffer.insert(ampPos, new StringBuffer().append("").toString());
              searchFrom = ampPos;
            }
          }

          // Fonts are chosen per line, so a '~' line does not carry over in modes 0 and 1. In any
          // other mode the label font set by '~' stays for the following lines.
          if(buffer.charAt(0) == '~') {
            buffer = buffer.deleteCharAt(0);
            this.game.setFrames(this.game.labelFrames);
          }
          else if(mode == 1) {
            lineHeight = 25;
            this.game.setFrames(this.game.labelFrames);
          }
          else if(mode == 0) {
            lineHeight = 25;
            this.game.setFrames(this.game.hudFrames);
          }

          // Checked after the '~' is removed, so a line starting "~`" loses both characters.
          if(buffer.charAt(0) == '`') {
            buffer = buffer.deleteCharAt(0);
          }

          // Visible rows are spaced by lineHeight from yPos, counted from scrollOffset.
          this.game.drawString(gc, buffer, overrideX, yPos + (row - this.scrollOffset) * lineHeight, 17);
        }
      }
    }
  }

  public void drawScrollArrow(int index, int x, int y,Graphics gc) {
        // index picks the frame from confirmAnimSet; callers use 1 and 3.
        this.game.confirmAnimSet.paint(gc, index, x, y,0);
    }
}
