/*
 * Draws the HUD around the 3D view: a top message bar, a bottom status bar with icons and numbers,
 * a flashing hit border with direction arrow, tiled side bars and a background grid. Messages
 * enter through pushMessage, or through beginMessageSlot, writing into the returned buffer, then
 * commitMessage. drawMessageBox times the head message against GameScreen.frameTime and pops it
 * once it expires. allocateBuffers must run before any message call, since the queue slots and
 * defaultMessage stay null until then. drawMessages and drawStatusBar share the saved clip fields
 * through saveClip and restoreClip, so those calls must not nest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {

  /**
   * Set by allocateBuffers to (viewWidth - 4) / 7, e.g. 24 for a 176-pixel view; a head message
   * longer than this is timed at 100 ms per character and scrolls.
   */
  public static int charsPerLine;
  public static StringBuffer hpText = new StringBuffer(3);
  public static StringBuffer armorText = new StringBuffer(3);
  public static StringBuffer weaponText = new StringBuffer(2);
  /**
   * Five-slot FIFO where slot 0 is the message on screen and slots below messageCount are in use;
   * each slot keeps its own buffer from allocateBuffers on, and text is copied between slots
   * rather than buffers swapped.
   */
  public static final StringBuffer[] messageQueue = new StringBuffer[5];
  public static int messageCount;
  /**
   * Both in milliseconds of GameScreen.frameTime; they time only the head message and are
   * restarted by updateMessageDuration whenever a new head appears.
   */
  public static long messageStartTime;
  public static int messageDuration;
  /**
   * Shown only when the queue is empty and pendingMessage is null; an empty buffer counts as no
   * default.
   */
  public static StringBuffer defaultMessage;
  /**
   * Shown only when the queue is empty, ahead of defaultMessage; null means none.
   */
  public static StringBuffer pendingMessage;

  public static Image tileImage;
  /**
   * For 500 ms after this time a living player's portrait shows frame 8.
   */
  public static long alertStartTime;
  /**
   * The border flashes while frameTime is below this; drawAlerts zeroes it after it passes.
   */
  public static long alertEndTime;
  /**
   * A positive value gives a red border and allows the arrow; zero or below gives a white border
   * and no arrow.
   */
  public static int alertActive;
  /**
   * 1 gives a right-edge arrow and portrait 6, 3 a left-edge arrow and portrait 5, 2 a bottom
   * arrow and portrait 7, 0 no arrow and portrait 4; any other value gives a bottom arrow and
   * portrait 4.
   */
  public static int alertKind;
  public static Image ammoIcons;
  public static Image healthIcons;		// image strip with the status portrait frames
  public static Image hitArrows;
  public static Image compassImage;
  /**
   * Written by saveClip and read back by restoreClip, so each save must be restored before the
   * next save.
   */
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipWidth;
  private static int savedClipHeight;
  private static int savedTranslateX;


  // popMessage removes the oldest message and shifts the remaining messages.
  public static final void popMessage() {
    // Copies each later message's text one slot forward, so the buffer objects stay in place and
    // the last used slot keeps stale text until it is overwritten.
    for (int i = 0; i < messageCount - 1; i++) {
      messageQueue[i].setLength(0);
      messageQueue[i].append(messageQueue[i + 1]);
    }
    messageCount--;
    // The timer restarts only when a message remains to become the new head.
    if (messageCount > 0) {
      updateMessageDuration();
    }
  }

  // updateMessageDuration resets the display timer based on the message length.
  public static final void updateMessageDuration() {
    messageStartTime = GameScreen.frameTime;
    // Short messages get 1200 ms; longer ones get 100 ms per character, e.g. 30 characters give
    // 3000 ms.
    if (messageQueue[0].length() <= charsPerLine) {
      messageDuration = 1200;
    } else {
      messageDuration = messageQueue[0].length() * 100;
    }
  }

  // pushMessage adds a new string message to the HUD queue.
  public static final void pushMessage(String message, boolean forceFront) {
    // Resetting the count drops every queued message, so the new one becomes the head at once.
    if (forceFront) {
      messageCount = 0;
    }
    // A message equal to the last queued one is ignored, which stops repeats from filling the
    // queue.
    if (messageCount > 0 && message.compareTo(messageQueue[messageCount - 1].toString()) == 0) {
      return;
    }
    // With all five slots full, the oldest message is dropped to make room.
    if (messageCount == messageQueue.length) {
      popMessage();
    }
    messageQueue[messageCount].setLength(0);
    messageQueue[messageCount].append(message);
    messageCount++;
    // Only a message landing at the head starts the timer; later ones wait until popMessage
    // promotes them.
    if (messageCount == 1) {
      updateMessageDuration();
      if (forceFront) {
        // A forced message stays twice as long, e.g. 1200 ms becomes 2400 ms.
        messageDuration *= 2;
      }
    }
  }

  // queueMessage appends a message to the message queue.
  public static final void queueMessage(String message) {
    pushMessage(message, false);
  }

  // beginMessageSlot prepares a message buffer for direct editing.
  public static final StringBuffer beginMessageSlot(boolean forceFront) {
    // Same reset and eviction as pushMessage but with no duplicate check; the returned slot is not
    // counted until commitMessage, so another push before that reuses and overwrites it.
    if (forceFront) {
      messageCount = 0;
    }
    if (messageCount == messageQueue.length) {
      popMessage();
    }
    messageQueue[messageCount].setLength(0);
    return messageQueue[messageCount];
  }

  // nextMessageSlot returns a cleared message buffer without resetting the queue.
  public static final StringBuffer nextMessageSlot() {
    return beginMessageSlot(false);
  }

  // commitMessage finalizes a message after direct buffer editing.
  public static final void commitMessage(boolean forceFront) {
    // Counts the slot filled after beginMessageSlot; only the flag given here doubles the
    // duration, since beginMessageSlot's flag only clears the queue.
    messageCount++;
    if (messageCount == 1) {
      updateMessageDuration();
      if (forceFront) {
        messageDuration *= 2;
      }
    }
  }

  // commitDefaultMessage finalizes a default queue slot after direct editing.
  public static final void commitDefaultMessage() {
    commitMessage(false);
  }


  // Save current clip and translate state, then reset for full-width drawing
  private static void saveClip(Graphics g) {
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
    savedTranslateX = g.getTranslateX();
    // Only the horizontal translation is undone, so drawing uses absolute x from 0 to screenWidth
    // while the vertical translation and clip rows stay as they were.
    g.translate(-savedTranslateX, 0);
    g.setClip(0, savedClipY, GameScreen.screenWidth, savedClipHeight);
  }

  // Restore clip and translate state saved by saveClip
  private static void restoreClip(Graphics g) {
    g.translate(savedTranslateX, 0);
    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  // Tiles a fixed-size tile image horizontally across a screen row at the given position
  public static final void drawTiledRow(Graphics g, int x, int y, int width) {
    // Rounds up to whole 20-pixel tiles, e.g. width 176 gives (176 + 19) / 20 = 9 tiles covering
    // 180 pixels, the excess falling outside the clip.
    int count = (width + 19) / 20;
    for (int i = 0; i < count; i++) {
      g.drawImage(tileImage, x, y, 0);
      x += 20;
    }
  }

  // Top HUD bar: scrolling message text, set off by clip save/restore so drawMessageBox can use clip(0, ...)
  public static final void drawMessages(Graphics g) {
    saveClip(g);
    drawMessageBox(g);
    restoreClip(g);
  }

  // Draws the message box: tiled top bar, then the current or pending message with scrolling support
  private static final void drawMessageBox(Graphics g) {
    drawTiledRow(g, 0, 0, GameScreen.screenWidth);
    // The head is popped only 150 ms after its duration ends; in that gap the early return below
    // leaves the bar blank, which separates consecutive messages.
    if (messageCount > 0 && GameScreen.frameTime - messageStartTime > messageDuration + 150L) {
      popMessage();
    }
    int scrollOffset = 0;
    StringBuffer messageText;
    if (messageCount > 0) {
      messageText = messageQueue[0];
      if (GameScreen.frameTime - messageStartTime > messageDuration) {
        return;
      }
      // Overflowing text holds still for 750 ms, then shifts one character per 100 ms up to
      // overflow - 1; e.g. 30 characters with charsPerLine 24 give overflow 6, offset 3 at 1050 ms
      // and 5 from 1250 ms on.
      int overflow = messageText.length() - charsPerLine;
      if (overflow > 0) {
        int elapsed = (int) (GameScreen.frameTime - messageStartTime);
        if (elapsed > 750) {
          scrollOffset = (elapsed - 750) / 100;
          if (scrollOffset > overflow - 1) {
            scrollOffset = overflow - 1;
          }
        }
      }
    } else if (pendingMessage != null) {
      messageText = pendingMessage;
    } else if (defaultMessage.length() != 0) {
      messageText = defaultMessage;
    } else if (GameScreen.state == 1 && PlayerState2.pendingMonster != null && PlayerState2.pendingMonster.info.category != 9) {
      messageText = PlayerState2.pendingMonster.info.name;
    } else {
      return;
    }
    GameScreen.drawTextRange(g, messageText, 1, 5, 0, scrollOffset, -1);
  }

  // Draws the flashing red/white viewport border, the directional hit arrow,
  // and the berserk timer text in the top-right corner
  public static final void drawAlerts(Graphics g) {
    int arrowRow;
    int arrowX;
    int arrowY;

    if (GameScreen.frameTime < alertEndTime) {
      // Graphics.setColor ignores the top byte, so this draws 0xBB0000 red.
      if (alertActive > 0) g.setColor(0xFFBB0000);
      else g.setColor(0xFFFFFF);

      // Four 2-pixel strips frame the view starting at y 20, below the top bar.
      g.fillRect(0, 20, 2, MapRenderer.screenHeight - 1);
      g.fillRect(GameScreen.viewWidth - 2, 20, 2, MapRenderer.screenHeight - 1);
      g.fillRect(0, 20, GameScreen.viewWidth - 1, 2);
      g.fillRect(0, 20 + MapRenderer.screenHeight - 2, GameScreen.viewWidth - 1, 2);

      if (alertKind != 0 && alertActive > 0) {
        arrowRow = 0;
        if (alertKind == 1) {
          arrowX = GameScreen.viewWidth - 20;
          arrowY = GameScreen.viewHeight >> 1;
          arrowRow = 36;
        } else if (alertKind == 3) {
          arrowX = 20;
          arrowY = GameScreen.viewHeight >> 1;
          arrowRow = 18;
        } else {
          arrowX = GameScreen.viewWidth >> 1;
          arrowY = GameScreen.viewHeight - 20 - 20;
        }
        // Arrows are 18x18 frames stacked in one column: row 0 bottom, 18 left, 36 right.
        GameScreen.drawImageRegion(hitArrows, 0, arrowRow, 18, 18, 0, arrowX, arrowY, 3);
      }
    } else if (alertEndTime != 0L) {
      // After expiry one repaint is requested and the end time zeroed, so this branch runs only
      // once per alert.
      GameScreen.requestPaint();
      alertEndTime = 0L;
    }

    if (PlayerState2.berserkTimer != 0) {
      GameScreen.drawText(g, "" + PlayerState2.berserkTimer,
          GameScreen.viewWidth - 2, 22, 24);
    }
  }


  // Bottom HUD bar: status info bar, set off by clip save/restore so drawInfoBar can use clip(0, ...)
  public static final void drawStatusBar(Graphics g) {
    saveClip(g);
    drawInfoBar(g);
    restoreClip(g);
  }

  public static final void drawInfoBar(Graphics g) {
    Stats stats = PlayerState2.stats;
    drawTiledRow(g, 0, GameScreen.viewHeight - 20, GameScreen.screenWidth);
    // Centers a 128-pixel layout, e.g. screenWidth 176 gives borderX 24 and dividers at x 57 and
    // 139, each a dark line with a light line beside it.
    int borderX = GameScreen.screenWidth / 2 - 64;
    int firstHealthPx = 33 + borderX;
    int secondHealthPx = 115 + borderX;

    int borderY = GameScreen.viewHeight - 20;
    g.setColor(0x313131);
    g.drawLine(firstHealthPx, borderY, firstHealthPx, GameScreen.viewHeight);
    g.drawLine(secondHealthPx, borderY, secondHealthPx, GameScreen.viewHeight);
    g.setColor(0x808591);
    g.drawLine(firstHealthPx + 1, borderY, firstHealthPx + 1, GameScreen.viewHeight);
    g.drawLine(secondHealthPx + 1, borderY, secondHealthPx + 1, GameScreen.viewHeight);

    g.setColor(0xFFFFFF);
    int textY = GameScreen.viewHeight - 10 - 6 + 1;
    int ammoX = 2 + borderX;
    int ammoY = GameScreen.viewHeight - 10;

    // ammoIcons holds 13x13 icons stacked vertically: row 0 and 13 for the first two values, 26
    // for no weapon, (3 + type) * 13 for each ammo type.
    GameScreen.drawImageRegion(ammoIcons, 0, 0, 13, 13, 0, ammoX, ammoY, 6);
    ammoX += 28;
    hpText.setLength(0);
    hpText.append(stats.getPrimaryA());
    GameScreen.drawText(g, hpText, ammoX, textY, 24, -1L);
    ammoX += 5;

    // Draws the second icon and value
    GameScreen.drawImageRegion(ammoIcons, 0, 13, 13, 13, 0, ammoX, ammoY, 6);
    ammoX += 27;
    armorText.setLength(0);
    armorText.append(stats.getPrimaryC());
    GameScreen.drawText(g, armorText, ammoX, textY, 24, -1L);
    ammoX += 3;

    // --- Compute health state for the health icon ---

    int portraitFrame;
    // getPrimaryA is the current health shown first and getPrimaryB its maximum, used below for
    // the damage frames.
    int currentHealth = stats.getPrimaryA();
    if (currentHealth > 0 && GameScreen.frameTime - alertStartTime < 500L) {
      portraitFrame = 8;
    } else if (currentHealth > 0 && GameScreen.frameTime < alertEndTime) {
      if (alertKind == 2) portraitFrame = 7;
      else if (alertKind == 1) portraitFrame = 6;
      else if (alertKind == 3) portraitFrame = 5;
      else portraitFrame = 4;
    } else {
      // Checked from most to least hurt, e.g. maximum 100 and health 30 fail 30 <= 25 but pass 30
      // <= 33, giving frame 2; health at zero or below always lands here and gives frame 3 for a
      // non-negative maximum.
      int maxHealth = stats.getPrimaryB();
      if (currentHealth <= maxHealth / 4) portraitFrame = 3;
      else if (currentHealth <= maxHealth / 3) portraitFrame = 2;
      else if (currentHealth <= maxHealth / 2) portraitFrame = 1;
      else portraitFrame = 0;
    }

    // --- Draw health icon and its dividers ---
    g.setColor(0x323232);
    g.drawLine(ammoX, GameScreen.viewHeight - 20, ammoX, GameScreen.viewHeight);
    ammoX++;
    // Portrait frames are 18x20 and stacked, so frame n starts at y n * 20.
    GameScreen.drawImageRegion(healthIcons, 0, portraitFrame * 20, 18, 20, 0, ammoX, ammoY, 6);
    ammoX += 18;
    g.setColor(0x828282);
    g.drawLine(ammoX, GameScreen.viewHeight - 20, ammoX, GameScreen.viewHeight);
    ammoX++;

    // --- Draw weapon icon and ammo count ---
    if (PlayerState2.weaponMask != 0) {
      weaponText.setLength(0);
      if (PlayerState2.currentWeapon != 0) {
        AttackProfile profile = AttackProfile.profiles[PlayerState2.currentWeapon];
        GameScreen.drawImageRegion(ammoIcons, 0, (3 + profile.type) * 13,
            13, 13, 0, ammoX, ammoY, 6);
        weaponText.append(PlayerState2.ammo[profile.type]);
      } else {
        // No weapon equipped
        GameScreen.drawImageRegion(ammoIcons, 0, 26, 13, 13, 0, ammoX, ammoY, 6);
        weaponText.append("--");
      }
      ammoX += 27;
      GameScreen.drawText(g, weaponText, ammoX, textY, 24, -1L);
    }

    // --- Draw compass direction ---
    String directionStr;
    // Only the low byte of the heading counts: 0 east, 128 west, 192 south, and every other value,
    // including in-between headings, reads as north.
    switch (GameScreen.targetHeading & 0xFF) {
      case 0:
        directionStr = "E";
        break;
      case 128:
        directionStr = "W";
        break;
      case 192:
        directionStr = "S";
        break;
      default:
        directionStr = "N";
        break;
    }
    // Anchor 24 is TOP|RIGHT, so the compass's right edge sits at screenWidth / 2 + 63, the right
    // end of the centered layout.
    g.drawImage(compassImage, GameScreen.screenWidth / 2 + 64 - 1,
        textY - 3, 24);
    GameScreen.drawText(g, directionStr, GameScreen.screenWidth / 2 + 64 - 3,
        textY + 2, 24);
  }

  // Draws a tiled background on the left and right side bars.
  public static final void drawSideBars(Graphics g) {
    // Side bars exist only when the view is narrower than the screen; both translations are
    // removed so coordinates are absolute, and translation and clip are restored at the end
    // because tileImageRow changes the clip.
    if (GameScreen.viewWidth < GameScreen.screenWidth) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int tx = g.getTranslateX();
      int ty = g.getTranslateY();
      g.translate(-tx, -ty);

      // The bars span viewHeight - 38 rows from viewY + 19, leaving 19 rows at the top and bottom
      // for the HUD bars.
      tileImageRow(g, tileImage, 0, GameScreen.viewY + 19, GameScreen.viewX, GameScreen.viewHeight - 38);
      g.setColor(0x414141);
      g.drawLine(GameScreen.viewX - 1, GameScreen.viewY + 19,
          GameScreen.viewX - 1, GameScreen.viewY + GameScreen.viewHeight - 19);

      int rightX = GameScreen.viewX + GameScreen.viewWidth;
      tileImageRow(g, tileImage, rightX, GameScreen.viewY + 19,
          GameScreen.screenWidth - rightX, GameScreen.viewHeight - 38);
      g.setColor(0x8D8D8D);
      g.drawLine(GameScreen.viewX + GameScreen.viewWidth, GameScreen.viewY + 19,
          GameScreen.viewX + GameScreen.viewWidth,
          GameScreen.viewY + GameScreen.viewHeight - 19);

      g.translate(tx, ty);
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }

  // Tiles an image over a region, cropping one pixel off the top and bottom of each tile
  private static void tileImageRow(Graphics g, Image img, int x, int y, int width, int height) {
    int imgWidth = img.getWidth();
    int imgHeight = img.getHeight();
    // Tiles advance by imgHeight - 2 and are drawn one pixel higher inside a clip of that height,
    // so each tile's top and bottom pixel rows never show; e.g. a 20-pixel image gives rows 18
    // apart.
    int tileH = imgHeight - 2;
    for (int row = y; row < y + height; row += tileH) {
      g.setClip(x, row, width, tileH);
      for (int col = x; col < x + width; col += imgWidth) {
        g.drawImage(img, col, row - 1, 20);
      }
    }
    // Leaves the clip set to the whole region; callers must restore their own clip.
    g.setClip(x, y, width, height);
  }

  // Draws a grid at 8px intervals across the full screen, skipping the visible game viewport area
  public static final void drawGrid(Graphics g) {
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    int savedTranslateX = g.getTranslateX();
    int savedTranslateY = g.getTranslateY();
    g.translate(-savedTranslateX, -savedTranslateY);
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0x02031A);

    // Offsets the grid by half of the view's size remainder mod 8 so lines sit evenly around the
    // view, e.g. viewX 0 and viewWidth 174 give (174 % 8) >> 1 = 3, so startX 3.
    int startX = (GameScreen.viewX + (GameScreen.viewWidth % 8 >> 1)) % 8;
    int startY = (GameScreen.viewY + (GameScreen.viewHeight % 8 >> 1) + 20) % 8;

    for (int x = startX; x < GameScreen.screenWidth; x += 8) {
      g.drawLine(x, 0, x, GameScreen.viewY);
      g.drawLine(x, GameScreen.viewY + GameScreen.viewHeight, x, GameScreen.screenHeight - 20);
    }
    for (int y = startY; y < GameScreen.viewY; y += 8) {
      g.drawLine(0, y, GameScreen.screenWidth, y);
    }
    // Finds the first row at or below the view's bottom edge that keeps the grid phase startY,
    // e.g. a bottom edge of 180 with startY 2 gives 178, below the edge, so it moves on to 186.
    int bottomStartY = (8 * ((GameScreen.viewY + GameScreen.viewHeight) / 8)) + startY;
    if (bottomStartY < GameScreen.viewY + GameScreen.viewHeight) {
      bottomStartY += 8;
    }
    for (int y = bottomStartY; y < GameScreen.screenHeight - 20; y += 8) {
      g.drawLine(0, y, GameScreen.screenWidth, y);
    }

    g.translate(savedTranslateX, savedTranslateY);
    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  // Allocates the per-line character buffers and message queue once font metrics are known
  public static final void allocateBuffers() throws Exception {
    // Must run before any message method; the buffers are sized to one line so ordinary messages
    // need no growth.
    charsPerLine = (GameScreen.viewWidth - 4) / 7;
    for (int i = 0; i < messageQueue.length; i++) {
      messageQueue[i] = new StringBuffer(charsPerLine);
    }
    defaultMessage = new StringBuffer(charsPerLine);
  }

}
