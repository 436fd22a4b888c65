/*
 * Draws the game's screens on a 360×640 MIDP Graphics, using sprites, groups, animations, sounds
 * and state held by MainGameCanvas, and moves between screens by setting SCREEN and calling the
 * canvas. Each draw method advances its own counters once per call, such as transitionTimer,
 * curveStep, confirmCount and the slot states, so timing is counted in calls. The Bernstein
 * helpers feed computeCurve, which samples Bezier curves into curvePoints for drawCurveSprites on
 * the name screen. drawWrappedText word-wraps a bundle string to a pixel width, clamps
 * scrollOffset and draws the visible lines with scroll marks.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ScreenPainter
  implements UiConstants
{
  MainGameCanvas game;
  /**
   * SCREEN holds the active screen: drawIntro sets 6, the name screen sets 2 on confirm, and
   * drawWrappedText treats 7 specially. lastLineIndex keeps the last wrapped line index; tick and
   * curveStep pace drawCurveSprites.
   */
  int SCREEN = 9, lastLineIndex, tick = 0, curveStep = 0;
  /**
   * Calls counted by drawIntro; a byte is enough since it stops at 41.
   */
  public byte transitionTimer = 0;
  /**
   * First visible line in drawWrappedText, clamped there; separate from game.scrollOffset, which
   * the slot grid uses.
   */
  public int scrollOffset = 0;
  public static byte lineHeight = 40;
  /**
   * Two curves of 11 (x, y) samples, one per t step of 0.1, filled by computeCurve and read at
   * curveStep.
   */
  int[][][] curvePoints;
  public boolean pendingFlag;
  /**
   * x, y and frame of the single drifting sprite on the name screen, rewritten by resetSlot.
   */
  public int[][] slotPositions;
  /**
   * Per on-screen row: [0] x, [1] y, [2] 0 while sliding and 1 once settled, [3] set to 0 on
   * settling, [4] slide direction. The constructor does not allocate it, so it has to be assigned,
   * with at least four rows, before drawSlotGrid runs.
   */
  int[][] slotStates;
  public Random random;
  int unusedCounter = 0, unusedValue;
  /**
   * phase becomes 1 on reveal, 2 when pageAnims[4] reaches 80 and 3 on confirm; confirmCount
   * counts the calls that hold the overlay before confirming.
   */
  public byte phase, confirmCount = 0;
  
  /**
   * One-shot guards for the name screen, restored when it confirms so the sequence can run again.
   */
  public boolean introPending = true , choicePending = true, firstFrame = true, revealed = false;
  
  public int waitCounter = 0;

  public ScreenPainter(MainGameCanvas canvas)
  {
    game = canvas;
    random = new Random();
    this.slotPositions = new int[1][3];
    this.curvePoints = new int[2][11][2];
  }

  /**
   * An index of -1 skips that side; the icons sit at the left and right soft key spots near the
   * bottom edge.
   */
  public void drawSelectionIcons(Graphics g, int leftIcon, int rightIcon)
  {
    if (leftIcon != -1) {
      game.menuSprites[leftIcon].draw(g, 2, 569, 0);
    }
    if (rightIcon != -1) {
      game.menuSprites[rightIcon].draw(g, 289, 569, 0);
    }
  }

  public int randomInRange(int low, int high)
  {
    // The remainder lies between -(span-1) and span-1, so abs gives 0..span-1 and both ends are
    // reachable: low 20 and high 100 give 20 to 100.
    return Math.abs(this.random.nextInt() % (high + 1 - low)) + low;
  }

  public void drawIntro(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 360, 640);
    // Anchor 20 is TOP|LEFT, so subtracting half the image size centres the splash on 180, 320.
    g.drawImage(game.splashImage, 180 - game.splashImage.getWidth() / 2, 320 - game.splashImage.getHeight() / 2, 20);

    // The timer counts 1 to 41 over the first 41 calls; the 42nd call sees 41 > 40, switches to
    // screen 6 and drops the reference to the splash image.
    if (this.transitionTimer > 40) {
      this.SCREEN = 6;
      this.game.resetScrollPos();
      this.game.menuCursor = 0;
      this.transitionTimer = 0;
      this.game.drawScreen();
      this.game.splashImage = null;
    } else {
      this.transitionTimer += 1;
      // Loading is spread over separate calls: the main menu at count 20 and the flag sprites at
      // count 30.
      switch (this.transitionTimer)
      {
      case 20:
        this.game.startMainMenu();
        return;
      case 30:
        this.game.loadFlagSprites();
        return;
      }
    }
  }

  /**
   * Three rows 124 pixels apart. The row equal to pendingAction gets the highlight frame and the
   * badge font, and actionCode grows by one each call it is drawn.
   */
  public void drawMenu(Graphics g)
  {
    this.game.flagGroup.paint(g, 4, 0, 0, 0);

    for (int i = 0; i < 3; i++)
    {
      this.game.flagGroup.paint(g, 28, 45, 227 + i * 124 - 15, 0);
      if (i == this.game.pendingAction)
      {
        this.game.flagGroup.paint(g, 29, 45, 227 + i * 124 - 15, 0);

        game.setFrames(game.badgeSprites);
        // Anchor 17 is TOP|HCENTER, centring the label on x 180 just below the row's top.
        game.drawString(g, MENU_ITEMS[i], 180, 227 + i * 124 + 10, 17);
        this.game.actionCode += 1;
      }
      else
      {
        game.setFrames(game.thumbSprites);
        game.drawString(g, MENU_ITEMS[i], 180, 227 + i * 124 + 10, 17);
      } 
    }
    
    game.setFrames(game.iconSprites);
    game.drawString(g, "MENU", 180, 60, 17);
    drawSelectionIcons(g, -1, -1);
  }

  public void drawLanguageMenu(Graphics g)
  {
    this.game.flagGroup.paint(g, 4, 0, 0, 0);

    game.setFrames(game.thumbSprites);
    game.drawString(g, this.game.bundleData.get(2), 180, 260, 17);

    // pendingAction 0 or 1 draws the pressed mark under the left or right soft key before the
    // icons are drawn over it.
    if (this.game.pendingAction == 0) {
      this.game.menuSprites[3].draw(g, -3, 569, 0);
      this.game.actionCode += 1;
    } else if (this.game.pendingAction == 1) {
      this.game.menuSprites[3].draw(g, 289, 569, 0);
      this.game.actionCode += 1;
    }
    drawSelectionIcons(g, 0, 2);
  }

  public void drawGenderMenu(Graphics g)
  {
    this.game.flagGroup.paint(g, 4, 0, 0, 0);
    // Five lines of wrapped text from y 220 within 340 pixels.
    drawWrappedText(g, 0, 340, 5, 220, -1, 0);

    if (this.game.pendingAction == 0) {
      this.game.menuSprites[3].draw(g, -3, 569, 0);
      this.game.actionCode += 1;
    } else if (this.game.pendingAction == 1) {
      this.game.menuSprites[3].draw(g, 289, 569, 0);
      this.game.actionCode += 1;
    }
    drawSelectionIcons(g, 0, 2);
  }

  public void drawCredits(Graphics g)
  {
    this.game.flagGroup.paint(g, 4, 0, 0, 0);
    drawWrappedText(g, 3, 360, 9, 140, -1, 0);

    if (this.game.pendingAction == 1) {
      this.game.menuSprites[3].draw(g, 289, 569, 0);
      this.game.actionCode += 1;
    }
    drawSelectionIcons(g, -1, 1);
  }

  public void drawYouAre(Graphics g)
  {
    // In states 0 and 1 the menu animation plays only for startMode 0 or 1.
    // highlightItem(pendingTarget, 2) runs once, after that sound has stopped, while pendingFlag
    // is set. Other states show a still frame.
    if ((this.game.pendingState == 1) || (this.game.pendingState == 0))
    {
      if (this.game.startMode == 0) {
        if (this.game.mainMenuAnim.advance(this.game.lastInput)) {
          this.game.mainMenuAnim.paintAt(g, 0, 0, 0);
        }
      }
      else if ((this.game.startMode == 1) && 
        (this.game.mainMenuAnim.advance(this.game.lastInput))) {
        this.game.mainMenuAnim.paintAt(g, 0, 0, 0);
      }

      if ((!this.game.soundPlayer.isPlaying(this.game.pendingTarget)) && (this.pendingFlag))
      {
        this.game.highlightItem(this.game.pendingTarget, 2);
        this.pendingFlag = false;
      }
    }
    else
    {
      this.game.mainMenuGroup.paint(g, 0, 0, 0, 0);
    }

    if (this.game.pendingAction == 1) {
      this.game.menuSprites[3].draw(g, 289, 569, 0);
      this.game.actionCode += 1;
    }

    // Soft key icons appear only in state -1.
    if (this.game.pendingState == -1) {
      drawSelectionIcons(g, -1, 1);
    }

    game.setFrames(game.thumbSprites);
    game.drawString(g, "YOU ARE?", 180, 80, 17);
  }

  /**
   * Moves one slot 15 pixels per call toward its ICON_LAYOUT target ([2] x, [3] y), in the
   * direction in slotStates[slot][4]: 0 adds to y, 1 subtracts from y, 2 adds to x, 3 subtracts
   * from x. A step can pass the target, and the next call snaps to it: y 80 toward 87 goes to 95,
   * then 87, then the call returns false. Returns true while moving, and for any other direction
   * value.
   */
  public boolean animateSlot(int slot)
  {
    switch (slotStates[slot][4]) {
		case 0:  
      if (slotStates[slot][1] < ICON_LAYOUT[slot][3]) {
        slotStates[slot][1] += 15;
      } else if (slotStates[slot][1] != ICON_LAYOUT[slot][3]) {
        slotStates[slot][1] = ICON_LAYOUT[slot][3];
      }
      else {
        return false;
	  }
      break;
    case 1:
      if (slotStates[slot][1] > ICON_LAYOUT[slot][3]) {
        slotStates[slot][1] -= 15;
      } else if (slotStates[slot][1] != ICON_LAYOUT[slot][3]) {
        slotStates[slot][1] = ICON_LAYOUT[slot][3];
      }
      else {
        return false;
	  }
      break;
    case 2:
      if (slotStates[slot][0] < ICON_LAYOUT[slot][2]) {
        slotStates[slot][0] += 15;
      } else if (slotStates[slot][0] != ICON_LAYOUT[slot][2]) {
        slotStates[slot][0] = ICON_LAYOUT[slot][2];
      }
      else {
        return false;
      }break;
    case 3:
      if (slotStates[slot][0] > ICON_LAYOUT[slot][2]) {
        slotStates[slot][0] -= 15;
      } else if (slotStates[slot][0] != ICON_LAYOUT[slot][2]) {
        slotStates[slot][0] = ICON_LAYOUT[slot][2];
      }
      else {
        return false;
      }break;
	}  
    return true;
  }

  public void drawSlotGrid(Graphics g)
  {
    this.game.flagGroup.paint(g, 4, 0, 0, 0);

    // index is the on-screen row 0..3 and slot the list item, so frame 6 + index + scrollOffset
    // equals 6 + slot.
    int index = -1;
    for (int slot = this.game.scrollOffset; slot < this.game.scrollOffset + 4; slot++)
    {
      index++;

      // animateSlot runs first for every row on every call. When a row that is still sliding
      // arrives, it is marked settled and drawn at its fixed place: x 38, y 87 plus 134 per row.
      if ((!animateSlot(index)) && (this.slotStates[index][2] == 0)) {
        this.slotStates[index][3] = 0;
        this.slotStates[index][2] = 1;

        this.game.flagGroup.paint(g, 6 + index + this.game.scrollOffset, 38, 87 + index * 134, 0);

      }
      else if (this.slotStates[index][2] == 0) {
        this.game.flagGroup.paint(g, 6 + index + this.game.scrollOffset, this.slotStates[index][0], this.slotStates[index][1], 0);
      }
      else if (this.game.pendingAction == slot) {
        this.game.flagAnim.advance(this.game.lastInput);
        this.game.flagAnim.paintAt(g, 38, 87 + index * 134, 0);
        if (!this.game.soundPlayer.isPlaying(26)) {
          this.game.highlightItem(26, 2);
        }
      }
      else
      {
        // Rows in any state other than 0 and 1 draw nothing; settled rows add a second frame, 11
        // further on, beside the first.
        if (this.slotStates[index][2] != 1) {
          continue;
        }
        this.game.flagGroup.paint(g, 6 + index + this.game.scrollOffset, 38, 87 + index * 134, 0);

        this.game.flagGroup.paint(g, 6 + index + this.game.scrollOffset + 11, 158, 87 + index * 134 + 15, 0);
      }
    }

    // The up mark shows once scrolled; the down mark shows while scrollOffset is below 7, so
    // offset 7 is the last page, with slots 7 to 10.
    if (this.game.scrollOffset > 0) {
      drawTile(3, 190, 600, g);
    }
    if (this.game.scrollOffset < 7) {
      drawTile(1, 159, 600, g);
    }

    // 12 marks the right soft key as pressed.
    if (this.game.pendingAction == 12) {
      this.game.menuSprites[3].draw(g, 289, 569, 0);
      this.game.actionCode += 1;
    }

    if ((this.game.pendingAction == -1) || (this.game.pendingAction == 12))
      drawSelectionIcons(g, -1, 1);
  }

  public void resetSlot(int id)
  {
    // Random x 20..620 and y 20..100 with frame 4; pageAnims[6 + id] is drawn at these
    // coordinates, which is pageAnims[6] for id 0.
    this.slotPositions[id][0] = randomInRange(20, 620);
    this.slotPositions[id][1] = randomInRange(20, 100);
    this.slotPositions[id][2] = 4;
    this.game.pageAnims[(6 + id)].setFrame(this.slotPositions[id][2]);
  }

  public void drawCurveSprites(Graphics g)
  {
    // curveStep rises by 2 on every second call until it reaches 10, then both counters stop. The
    // sequence 0, 2, 2, 4, ... 10 keeps it on even indices within the 11 samples.
    if (this.tick == 1) {
      this.tick = 0;
      this.curveStep += 2;
    } else if (this.curveStep < 10) {
      this.tick += 1;
    }

    // Both sprites follow the curves in rows 0 and 1; until computeCurve has run, those samples
    // are 0, 0.
    if (this.game.pageAnims[1].advance(this.game.lastInput)) {
      this.game.pageAnims[1].paintAt(g, this.curvePoints[0][this.curveStep][0], this.curvePoints[0][this.curveStep][1], 0);
    }
    if (this.game.pageAnims[2].advance(this.game.lastInput)) {
      this.game.pageAnims[2].paintAt(g, this.curvePoints[1][this.curveStep][0], this.curvePoints[1][this.curveStep][1], 0);
    }
    // Overlay sprites are loaded here, ahead of the overlay that appears once curveStep reaches
    // 10.
    if (this.game.overlaySprites == null)
      this.game.loadOverlaySprites();
  }

  public void drawNameScreen(Graphics g)
  {
    this.game.pageGroup.paint(g, 9, 180, 320, 0);
	// Sound 22 is triggered once per visit, when it is not already playing.
	if (!this.game.soundPlayer.isPlaying(22) && this.introPending) {
      this.game.highlightItem(22, 2);
      this.introPending = false;
    }

    // After pageAnims[0] has run to 180, the other animations get their start frames once and
    // phase becomes 1; pageAnims[0] keeps playing on later calls.
    if ((this.game.pageAnims[0].getElapsed() >= 180) && (!this.revealed)) {
      this.game.pageAnims[1].setFrame(1);
      this.game.pageAnims[2].setFrame(2);

      this.game.pageAnims[4].setFrame(6);
      this.game.pageAnims[5].setFrame(6);
      this.game.pageAnims[7].setFrame(5);
      this.revealed = true;
      this.phase = 1;
    } else {
      this.game.pageAnims[0].advance(this.game.lastInput);
      this.game.pageAnims[0].paintAt(g, 188, 320, 0);
    }

    if ((this.phase == 1) || (this.phase == 2)) {
      if (this.game.pageAnims[7].advance(this.game.lastInput)) {
        this.game.pageAnims[7].paintAt(g, 237, 37, 0);
      }
      
      // On the call where pageAnims[4] reaches 80 in phase 1, the phase becomes 2 and the
      // animation is painted without advancing; after that it advances normally and the curve
      // sprites start.
      if ((this.game.pageAnims[4].getElapsed() >= 80) && (this.phase == 1)) {
        this.phase = 2;
        this.game.pageAnims[4].paintAt(g, 180, 419, 0);
      } else {
        this.game.pageAnims[4].advance(this.game.lastInput);
        this.game.pageAnims[4].paintAt(g, 180, 419, 0);
      }

      if (this.phase == 2) {
        drawCurveSprites(g);
      }
      if (this.curveStep >= 10) {
        // Once the curve ends: the first call resets the overlay, it then plays until 440 while
        // the choice sound is pending or playing, and its last frame is held for 25 calls before
        // confirming.
        if (this.firstFrame) {
          this.game.overlayAnim.setFrame(0);
          this.firstFrame = false;
        } else if (((this.game.soundPlayer.isPlaying(this.game.startMode == 1 ? this.game.selectedIndex * this.game.startMode + 11 : this.game.selectedIndex + this.game.startMode)) || (this.choicePending)) || (this.game.overlayAnim.getElapsed() < 440)) {
          if ((this.game.overlayAnim.getElapsed() >= 440) && (this.game.overlayAnim != null)) {
            this.game.overlayGroup.paint(g, 23 + this.game.selectedIndex, 0, 312, 0);

            // The choice sound waits for intro sound 22 to finish; 22 is cleared first, and
            // clearing choicePending makes this run once.
            if ((this.choicePending) && 
              (!this.introPending) && (!this.game.soundPlayer.isPlaying(22))) {
              this.game.clearItem(22, 2);
              this.game.highlightItem(this.game.selectedIndex, this.game.startMode);
              System.out.println(new StringBuffer().append("canvas.languageValue").append(this.game.selectedIndex).append(",canvas.genderValue=").append(this.game.startMode).toString());
              this.choicePending = false;
            }
          }
          else if (this.game.overlayAnim != null) {
            this.game.overlayAnim.advance(this.game.lastInput);
            this.game.overlayAnim.paintAt(g, 186, 316, 0);
          }
        }
        else if (this.confirmCount == 25) {
          this.game.clearItem(this.game.selectedIndex, this.game.startMode);
          this.phase = 3;
          this.game.scheduleRepaint();
          this.game.loadFlagSprites();
          this.SCREEN = 2;
          this.game.releaseMainMenu();
          this.game.resetBoard();
          this.game.drawScreen();
          this.game.stopChannel();
          this.confirmCount = 0;
          this.firstFrame = true;
          this.choicePending = true;
          this.introPending = true;

          this.game.scrollCount = 0;
          this.game.dragEnabled = false;
        } else if (this.game.overlayGroup != null) {
          this.confirmCount = (byte)(this.confirmCount + 1);
          this.game.overlayGroup.paint(g, 23 + this.game.selectedIndex, 0, 312, 0);
        }
      }
      // Each time pageAnims[6] reaches 60, the drifting sprite moves to a new random place; until
      // then it plays at its current place, which is 0, 0 before the first reset.
      if ((this.game.pageAnims[6].getElapsed() >= 60) && (this.game.pageAnims != null)) {
          resetSlot(0);
        this.waitCounter = 0;
      } else if (this.game.pageAnims != null) {
        this.game.pageAnims[6].advance(this.game.lastInput);
          this.game.pageAnims[6].paintAt(g, this.slotPositions[0][0], this.slotPositions[0][1], 0);
      }
    }

    // Frame 10 is painted last, so it lies over everything else along the bottom edge.
    if (this.game.pageAnims != null)
      this.game.pageGroup.paint(g, 10, 180, 639, 0);
  }

  /**
   * Uses double, so results past the int range can still be held (13! already exceeds it); 0 and
   * negative inputs give 1.
   */
  public double factorial(int val)
  {
    double tot = 1.0D;
    if (val == 0) {
      return 1.0D;
    }
    for (int i = 1; i <= val; i++) {
      tot *= i;
    }
    return tot;
  }

  /**
   * Repeated multiplication; a power of 0 or less gives 1, so power(0, 0) is 1 and the end terms
   * of a Bernstein sum stay defined at t = 0 and 1.
   */
  public double power(double base, int power)
  {
    double tot = 1.0D;
    for (int i = 1; i <= power; i++) {
      tot *= base;
    }
    return tot;
  }

  /**
   * n! / ((n-k)! k!), e.g. binomial(3, 1) = 6 / (2 * 1) = 3.
   */
  public double binomial(int num, int den)
  {
    double result = factorial(num) / (factorial(num - den) * factorial(den));
    return result;
  }

  /**
   * Weight of control point i at t: C(n, i) (1-t)^(n-i) t^i. For n 2, i 1 and t 0.5 this is 2 *
   * 0.5 * 0.5 = 0.5; the weights for i = 0..n add up to 1.
   */
  public double bernstein(int i, int n, double alpha)
  {
    double result = binomial(n, i) * (power(1.0D - alpha, n - i) * power(alpha, i));
    return result;
  }

  /**
   * Samples the degree-n Bezier curve over points[0..n] into curvePoints[row], truncating to int,
   * so points needs n + 1 rows. Adding 0.1 ten times leaves t just under 1, so the loop runs 11
   * times and fills indices 0..10. With n 1 and points (0, 0), (100, 50), index 3 is (30, 15).
   */
  public void computeCurve(int n, int[][] points, int row)
  {
    int i = 0;
    for (double t = 0.0D; t <= 1.0D; t += 0.1D) {
      double xt = 0.0D;
      double yt = 0.0D;
      for (int k = 0; k <= n; k++)
      {
        xt += bernstein(k, n, t) * points[k][0];
        yt += bernstein(k, n, t) * points[k][1];
      }
      this.curvePoints[row][i][0] = ((int)xt);
      this.curvePoints[row][i][1] = ((int)yt);
      i++;
    }
  }

  public boolean isLeftSoftPressed()
  {
    return this.game.isSet((byte) BaseCanvas.SOFT_LEFT);
  }

  public boolean isRightSoftPressed()
  {
    return this.game.isSet((byte) BaseCanvas.SOFT_RIGHT);
  }

  /**
   * The mask is ignored; the whole canvas is refreshed.
   */
  public void refresh(int mask)
  {
    this.game.refresh();
  }

  /**
   * Looks up textID in the bundle, wraps it to rightMargin pixels using game.charWidth, and draws
   * maxLines lines from topY, 40 pixels apart, centred on centerX (-1 means 180). bigFont 1 or 0
   * picks the font; other values keep the current one.
   */
  public void drawWrappedText(Graphics g, int textID, int rightMargin, int maxLines, int topY, int centerX, int bigFont)
  {
    int recentSelection = 17;
    String str = "";

    str = game.bundleData.get(textID);
    // After this decrement, the draw loop from scrollOffset to scrollOffset + maxLines inclusive
    // covers the requested number of lines.
    maxLines--;

    char[] list = str.toCharArray();
    lineHeight = 40;

    if (bigFont == 1) {
      lineHeight = 40;
      game.setFrames(game.iconSprites);
    } else if (bigFont == 0) {
      lineHeight = 40;
      game.setFrames(game.thumbSprites);
    }

    int strlen = str.length();
    int accumulatedLen = 0, lastLineNum = -1, pageCount2 = 0;
    String code = "";
    int[] lineBreaks = new int[strlen * 7 / rightMargin + 50];
    int[] totalLineWidths = new int[lineBreaks.length - 1];
    lineBreaks[0] = -1;

    int currentLineWidth = 0;
    game.clearLayout();

    if (centerX == -1) {
      recentSelection = 17;
      centerX = 180;
    }

    // split into lines at spaces; '^' forces a line break
    for (int i = 0; i < strlen; i++) {
      int wordLen = game.charWidth(list[i]);
      if (list[i] != ' ' && list[i] != '^') accumulatedLen += wordLen;
      
      if ((i == strlen - 1) || (list[i] == ' ') || (list[i] == '^')) {
        // At a break character, wordLen is that character's width; at the text's last letter,
        // already in accumulatedLen, a space's width stands for the gap. If the pending word plus
        // this gap still fits, the gap joins the current line. Otherwise the word opens a new line.
        // Either way the line's end index is moved to i, so the separator is left out of the
        // substring.
        int gapLen = (list[i] == ' ' || list[i] == '^') ? wordLen : game.charWidth(' ');
        if ((lastLineNum != -1) && (totalLineWidths[lastLineNum] + accumulatedLen + gapLen <= rightMargin)) {
          totalLineWidths[lastLineNum] += gapLen;
          
        } else {
          lastLineNum++;
        }
        totalLineWidths[lastLineNum] += accumulatedLen;
        // With letters 20 wide, a space 10 wide and a margin of 100, "aa bb cc" wraps into "aa bb"
        // (width 90) and "cc", since 90 + 40 + 10 exceeds 100; lineBreaks becomes -1, 5, 8.
        lineBreaks[(lastLineNum + 1)] = (i == strlen - 1 ? i + 1 : i);
        accumulatedLen = 0;
        // '^' ends its line and also advances lastLineNum, so the next word starts a new line
        // right after the '^', whose index was just stored as that line's boundary.
        if (list[i] == '^') {
          list[i] = ' ';
          lastLineNum++;
        }
      }
    }

    lastLineIndex = lastLineNum;
    Object image = null;
    Object icon_image = null;
    String icon_imagePath = "";
    int fontSizeW = 0, fontSizeh = 0, fontoffset = 0;
    StringBuffer sb = new StringBuffer(0);

    int layer = 0;

    if (scrollOffset < 0) {
      scrollOffset = 0;
    }

    // Clamps scrollOffset to 0..lastLineNum - maxLines: 12 lines (lastLineNum 11) with five shown
    // (maxLines 4) allow offsets 0 to 7. The down mark shows while lines remain below, and the up
    // mark once scrolled.
    if (lastLineNum > maxLines) {
      if (scrollOffset >= lastLineNum - maxLines) {
        scrollOffset = (lastLineNum - maxLines);
      }

      if (scrollOffset < lastLineNum - maxLines) {
        drawTile(1, 159, 600, g);
      }
    }
    else {
      scrollOffset = 0;
    }

    if (scrollOffset > 0) {
      drawTile(3, 190, 600, g);
    }

    for (int i = scrollOffset; i <= scrollOffset + maxLines; i++) {
      layer = 0;
      if ((i < lastLineNum + 1) && (i >= 0)) {
        sb.setLength(0);
        sb.insert(0, str.substring(lineBreaks[i] + 1, lineBreaks[(i + 1)]));

        if (sb.length() > 0) {
          // On screen 7 the first '#' in a line is removed and the version is appended at the end
          // of the line, not at the '#'.
          if (SCREEN == 7) {
            int textIndex = sb.toString().indexOf('#');
            if (textIndex >= 0) {
              sb = sb.deleteCharAt(textIndex);
              sb.append(game.version);
            }
          }
          // strip '&'-prefixed hex codes up to the next space
          int textIndex = 0;
          while (textIndex != -1) {
            String originalText = sb.toString();
            textIndex = sb.toString().indexOf(38, layer);
            int ii = 0;
            if (textIndex != -1) {
              sb = sb.deleteCharAt(textIndex);
              while (sb.charAt(textIndex + ii) != ' ') {
                ii++;
                if (ii + textIndex >= sb.length()) {
                  break;
                }
              }

              for (int v = 0; v < ii; v++) {
                sb = sb.deleteCharAt(textIndex);
              }
              BaseCanvas.parseInt(originalText.substring(textIndex + 1, textIndex + 1 + ii), 16);

              sb.insert(textIndex, new StringBuffer().append("").toString());
              // layer restarts the search where the last code was removed, so later codes in the
              // same line are found as well.
              layer = textIndex;
            }
          }

          // A leading '~' selects the icon font for this line only; otherwise bigFont's font is
          // set again, since an earlier line may have switched it.
          if (sb.charAt(0) == '~') {
            sb = sb.deleteCharAt(0);
            game.setFrames(game.iconSprites);
          } else if (bigFont == 1) {
            lineHeight = 40;
            game.setFrames(game.iconSprites);
          } else if (bigFont == 0) {
            lineHeight = 40;
            game.setFrames(game.thumbSprites);
          }
          
          // A leading '`' is removed.
          if (sb.charAt(0) == '`'){
            sb = sb.deleteCharAt(0);
          }

          // Line i is drawn (i - scrollOffset) * 40 below topY, so the first visible line sits at
          // topY.
          game.drawString(g, sb, centerX, topY + (i - scrollOffset) * lineHeight, recentSelection);
        }
      }
    }
  }

  public void drawTile(int index, int x, int y, Graphics g)
  {
    // Draws a frame from rulesGroup; drawWrappedText and drawSlotGrid use tile 1 when more lines
    // or slots lie below and tile 3 once scrolled.
    this.game.rulesGroup.paint(g, index, x, y, 0);
  }

    
  public boolean isKey19Pressed()
  {
    return this.game.isSet((byte) 19);
  }

  public boolean isKey20Pressed()
  {
    return this.game.isSet((byte) 20);
  }

  public boolean isKey21Pressed()
  {
    return this.game.isSet((byte) 21);
  }


}
