/*
 * Runs the whole game on one canvas. A thread started by start() loops in run(): it waits until
 * needsRedraw() reports work, then drains queued keys, steps line effects and sprite animations,
 * runs the work for the current integer state and flushes the buffer. Key events arrive on the
 * system thread through keyPressed and go into an eight-slot queue guarded by the instance lock,
 * and dispatchKey routes each key by state to movement, menu, text, code entry or intro handlers.
 * Player motion keeps a current and a target position and heading: input moves the target, and
 * updateMovement or animateView walk the current values toward it by moveDelta and turnDelta each
 * frame, firing cell triggers on arrival. State changes go through setState, which resets the data
 * for the state being entered and redraws the soft keys.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance and every member below is static, so one GameScreen
 * holds all screen, input and movement state. instance supplies flushGraphics and getGameAction,
 * and it is the lock shared by enqueueKey and flushKeyQueue.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Running total of the drop in free heap measured around each loadImage call; unloadImages
     * sets it back to 0.
     */
    public static int memoryUsed;
    public static long canvasMemoryUsed;
    /**
     * Glyph sheet for drawTextRange, laid out as 9-by-12 cells with 16 glyphs per row. loadImages
     * loads it only when it is null, and unloadImages(true) keeps it so text can still be drawn
     * during loads.
     */
    public static Image fontImage;
    /**
     * The {@link Image} containing the player sprite displayed at the current location on the map.
     */
    public static Image playerIcon;
    /**
     * The width of the screen.
     */
    public static int screenWidth;
    /**
     * The height of the screen.
     */
    public static int screenHeight;
    /**
     * The width of the viewport to be rendered onto.
     */
    public static int viewWidth;
    /**
     * The height of the viewport to be rendered onto.
     */
    public static int viewHeight;
    /**
     * The offset X position of the rendered view.
     */
    public static int viewX;
    /**
     * The offset Y position of the rendered view.
     */
    public static int viewY;
    /**
     * Horizontal center of the view.
     */
    public static int centerX;
    /**
     * Vertical center of the view.
     */
    public static int centerY;
    /**
     * Thread made by start() that runs run(); the loop inside it leaves only through its exception
     * handlers.
     */
    public static Thread gameThread;
    /**
     * Set by the constructor. Static helpers reach flushGraphics and getGameAction through it, and
     * it is the monitor for the key queue and for splashSkipped.
     */
    public static GameScreen instance;
    /**
     * Off-screen Graphics taken once in the constructor. run() translates it by offsetX and
     * offsetY so most drawing uses view-relative coordinates; fillBackground, drawSoftKeys and
     * drawViewport take the translation off while they draw and put it back afterwards.
     */
    public static Graphics graphics;
    /**
     * Rendered position in world units, where a map cell is 64 units wide, so x >> 6 gives the
     * cell column. It trails targetX and targetY while a move animates.
     */
    public static int currentX;
    public static int currentY;
    /**
     * Rendered heading. A full turn is 256 units, so a quarter turn is 64. Only the low eight bits
     * pick a table entry, which lets the value grow past 255 while animateView and updateMovement
     * compare it numerically.
     */
    public static int currentHeading;
    /**
     * Destination of the current move. Input changes the target, and updateMovement or animateView
     * walk the current values toward it.
     */
    public static int targetX;
    public static int targetY;
    public static int targetHeading;
    /**
     * The sine of {@link #targetHeading}.
     */
    public static int sinHeading;
    /**
     * The cosine of {@link #targetHeading}.
     */
    public static int cosHeading;
    /**
     * World-unit vector for one cell forward along targetHeading: cosHeading and -sinHeading times
     * 64, shifted right by 16. Moving forward adds it to the position and backing off subtracts
     * it.
     */
    public static int stepX;
    public static int stepY;
    /**
     * Number of frames a one-cell move or a quarter turn takes, from DoomRPG-Frames (1 to 64,
     * default 4). updateEffects also spreads a line effect over this many ticks.
     */
    public static int stepDivisor;
    /**
     * Distance the current position moves toward the target position on each animation step.
     */
    public static int moveDelta;
    /**
     * Angle the current heading turns toward the target heading on each animation step.
     */
    public static int turnDelta;
    /**
     * One-shot request for a frame. needsRedraw clears it when it returns true because of it.
     */
    public static boolean forceUpdate;
    /**
     * Set by requestUpdate. updateMovement consumes it to take one movement step and render, and
     * paintFrame consumes it to render the view again.
     */
    public static boolean updateRequested;
    /**
     * Set by requestPaint. drawViewport returns without blitting unless it is set, and clears it
     * when it does blit.
     */
    public static boolean paintRequested;
    /**
     * Set whenever movement, turning, a weapon change or a use alters what the view shows.
     * setState(3) keeps it set while effects, animations or an update are outstanding, and leaving
     * state 3 with it set requests another view update.
     */
    public static boolean viewChanged;
    /**
     * False until drawAutomapTick has painted the whole map once. setState(3) and a key in state 3
     * clear it, so the next tick repaints everything.
     */
    public static boolean mapDrawn;
    /**
     * Debug switches read by run(): each one draws an overlay, of timings or of sound player
     * state, in every state except the menu state 8.
     */
    public static boolean showTiming;
    public static boolean showSoundDebug;
    /**
     * Set from DoomRPG-SkipShakeX. drawViewport then leaves shakeX alone and shakes the view only
     * vertically.
     */
    public static boolean noShake = false;
    /**
     * From DoomRPG-SlowDrawRegion. When set, drawImageRegion draws whole images through a clip
     * rectangle instead of calling drawRegion.
     */
    public static boolean slowDrawRegion = false;
    /**
     * From DoomRPG-SlowBlit. It replaces the screen shake with vibration and limits particle
     * repaints to one every 250 ms in renderGame, paintFrame and state 13.
     */
    public static boolean slowBlit = false;
    /**
     * From DoomRPG-SplitBlit. Above zero, drawViewport copies the frame buffer in this many
     * horizontal strips instead of one.
     */
    public static int splitBlits = 0;
    /**
     * Two uses. In state 2 it marks that the battle step has finished, so the next key or an empty
     * particle list can return to state 1. In state 15 it gates the next step of the transition
     * sequence.
     */
    public static boolean pendingAdvance;
    /**
     * Time in milliseconds, sampled once per run loop pass before needsRedraw. Text reveals,
     * shakes, fades, intro scrolling and timeouts all compare against it rather than the live
     * clock.
     */
    public static long frameTime;
    /**
     * Current mode; the run loop and dispatchKey switch on it. Change it through setState, which
     * resets the data for the mode being entered.
     */
    public static int state;
    /**
     * State seen by the previous frame; needsRedraw draws whenever state differs from it. Starting
     * at -1 makes the first pass draw.
     */
    public static int lastState = -1;
    /**
     * Resource path of the map loadGame loads. It is compared with "/endgame.bsp" to choose the
     * ending path.
     */
    public static String currentLevel;
    public static String startMap;
    /**
     * True only during the profiling spin started by startProfiling. renderGame then calls
     * animateView instead of the normal frame work, and movePointer only moves the target.
     */
    public static boolean animating;
    public static boolean vibrateEnabled = true;
    /**
     * Set from DoomRPG-SkipIntro. run() then loads startMap directly, and showSplash skips the
     * splash pages.
     */
    public static boolean skipIntro;
    /**
     * Set by enqueueKey while state is 0. showSplash reads and clears it under the instance lock
     * to end the current splash page early.
     */
    public static boolean splashSkipped;
    /**
     * Cleared by movePointer just before checkCellTrigger and read right after it. A true value
     * then keeps the target position where it was, unless noclip is set.
     */
    public static boolean moveBlocked;
    /**
     * Frame time until which drawViewport keeps picking random shake offsets, each in the range
     * -shakeAmount to shakeAmount - 1.
     */
    public static long shakeEndTime;
    public static int shakeAmount;
    /**
     * Pixel offsets applied to the view blit and to the weapon sprite. drawViewport sets them back
     * to 0 once the shake time has passed.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Start index and length, as pairs, of each '|'-separated line of currentText; the 64 entries
     * hold 32 lines.
     */
    public static short[] textLineBounds = new short[64];
    /**
     * Text shown by drawTextBox in states 5 and 6; null means no box is shown. closeText sets it
     * to null.
     */
    public static StringBuffer currentText;
    /**
     * Frame time at which the line at revealLine began to type out. drawTextBox shows one
     * character per 25 ms since then.
     */
    public static long textStartTime;
    /**
     * Index, counted from textScrollOffset, of the line now typing out. Lines above it are shown
     * whole and lines below it not at all.
     */
    public static int revealLine;
    public static int textLineCount;
    /**
     * First line shown in the four-line text box.
     */
    public static int textScrollOffset;
    /**
     * When set, the left, right and back keys close the text box as well as select does.
     */
    public static boolean textWaitInput;
    /**
     * Zero while code entry accepts digits. Otherwise it is the frame time after which run()
     * closes the prompt and compares enteredCode with WorldState.expectedCode.
     */
    public static long codeTimeout;
    public static StringBuffer enteredCode = new StringBuffer(4);
    /**
     * The typed digits padded with '_' up to the expected code length; drawTextBox swaps the next
     * '_' with a space to make it blink.
     */
    public static StringBuffer codeDisplay = new StringBuffer(4);
    /**
     * Millisecond stamps around rendering, blitting and flushing. The timing overlay and the
     * profiling averages read them.
     */
    public static long timingStart;
    public static long timingEnd;
    public static long flushStart;
    public static long flushEnd;
    public static long drawStart;
    public static long drawEnd;
    public static long frameStart;
    public static long tickEnd;
    public static long lastUpdateMs;
    public static long lastFlushMs;
    public static long lastFrameMs;
    public static long lastDrawMs;
    /**
     * Frame time at which the view was last rendered.
     */
    public static long lastMoveTime;
    /**
     * Set by the constructor when at least 20 rows remain below the centred view; without it
     * drawSoftKeys draws nothing.
     */
    public static boolean softKeysEnabled;
    /**
     * True during the profiling spin. run() then skips the wait and adds each frame's timings to
     * the accumulators below.
     */
    public static boolean profiling;
    /**
     * Per-phase sums over the profiling spin; animateView averages them over 64 frames.
     */
    public static long flushTimeAcc;
    public static long renderTimeAcc;
    public static long frameTimeAcc;
    public static long drawTimeAcc;
    /**
     * Action for each digit key, indexed by the digit (key code minus KEY_NUM0).
     */
    public static final byte[] digitActions = {5, 11, 1, 12, 3, 7, 4, 14, 2, 16};
    /**
     * Pairs of key code and action, searched by keyToAction against the absolute key code.
     * remapKey produces 21, 22 and 23, which this table turns into actions 6, 8 and 5.
     */
    public static final short[] keyCodeActions = {21, 6, 22, 8, 23, 5};
    /**
     * Keys waiting for the game thread. enqueueKey adds under the instance lock and drops keys
     * once eight are queued; flushKeyQueue drains the queue each frame.
     */
    public static final int[] keyQueue = new int[8];
    public static int keyQueueSize;
    /**
     * Backdrop image, which drawBackdrop also uses for the ending and the credits. The other three
     * images are layers of the scrolling intro picture.
     */
    public static Image scrollBackground;
    public static Image introImage2;
    public static Image introImage3;
    public static Image introImage4;
    /**
     * Start times of the typed page and of the intro stage. A value of -1 tells drawIntro to stamp
     * them with the clock on its next call.
     */
    public static long pageStartTime;
    public static long introStartTime;
    /**
     * Pages shown in intro stages 0 and 2; endIntro sets both to null.
     */
    public static StringBuffer[] introPages;
    public static StringBuffer[] missionPages;
    /**
     * Intro stage: 0 shows introPages, 1 the timed scrolling picture and 2 missionPages. Reaching
     * 3 ends the intro.
     */
    public static int introStage;
    public static int introPageIndex;
    /**
     * False while a page is still typing out. The first select completes the page and the next one
     * moves on. The intro and the ending pages share this flag.
     */
    public static boolean pageComplete;
    /**
     * Two ending pages; the text of the second depends on the rank chosen in showEnding.
     */
    public static StringBuffer[] endingPages;
    public static int endingPage;
    public static long endingStartTime;
    /**
     * Frame time of the next blink of the player icon on the map, and the current blink phase;
     * drawMap flips blinkOn every 333 ms.
     */
    public static long blinkTime;
    public static boolean blinkOn;
    /**
     * Scratch buffer for overlay text. drawText(String) also copies into it, so drawing a String
     * while it holds other text overwrites that text.
     */
    public static StringBuffer debugText = new StringBuffer(100);
    /**
     * Frame time at which state 12 began; updateFade measures its phases from it.
     */
    public static long fadeStartTime;
    /**
     * Frame time at which the credits began scrolling, or -1 until drawCredits first runs.
     */
    public static long creditsStartTime;
    public static StringBuffer creditsText = null;
    /**
     * Translation that run() applies to graphics so that (0, 0) is the view's top-left corner.
     * drawViewport takes it back off before blitting.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Step of the capture sequence in updateCapture, 0 to 2. During step 2, setPosition also lifts
     * the weapon sprite by 10 pixels.
     */
    public static int captureStep;
    /**
     * The frame time at which the next step of the capture sequence runs.
     */
    public static long captureTime;
    /**
     * Actor moved along in the state 15 sequence; null until updateTransition picks one.
     */
    public static Actor pendingObject = null;
    /**
     * Step of that sequence, advanced each time the actor stops while pendingAdvance is set.
     * transitionBase is the x distance the actor keeps from the player, and transitionIndex and
     * transitionSlot are the grid column and row that updateTransitionSlot reads.
     */
    public static int transitionStep = 0;
    public static int transitionBase;
    public static int transitionIndex = 0;
    public static int transitionSlot = 0;
    /**
     * Wall lines animating together, stepped as one set by updateEffects. addEffect finishes any
     * running set before it adds a line.
     */
    public static final Line[] effectQueue = new Line[8];
    /**
     * Number of animation steps done for the queued line effects.
     */
    public static int effectTicks;
    /**
     * Number of lines in effectQueue; zero means no effect is running.
     */
    public static int effectCount;
    /**
     * Which of the five progress boxes drawProgress fills next. drawProgress records the time of
     * its last draw in lastProgressTime.
     */
    public static int progressIndex;
    public static long lastProgressTime;
    /**
     * Lock object for reading renderPaused on the game thread.
     */
    public static Integer pauseLock = new Integer(0);
    /**
     * While set, the game loop waits before producing the next frame.
     */
    public static boolean renderPaused;

    /**
     * Starts a screen shake of the given pixel amount lasting duration ms, plus a vibration. With
     * slowBlit there is no shake and the phone vibrates instead, for vibration ms or, when that is
     * 0, for duration ms: (300, 4, 0) vibrates 300 ms there but only shakes otherwise.
     * vibrateEnabled gates every vibration.
     */
    public static final void shakeAndVibrate(final int duration, final int amount, final int vibration) {
        if (slowBlit) {
            if (vibrateEnabled) {
                DoomRPG.display.vibrate(vibration == 0 ? duration : vibration);
            }
        } else {
            if (amount != 0) {
                // An amount of 0 leaves any running shake as it is.
                GameScreen.shakeEndTime = GameScreen.frameTime + duration;
                GameScreen.shakeAmount = amount;
            }
            if (vibration != 0 && GameScreen.vibrateEnabled) {
                DoomRPG.display.vibrate(vibration);
            }
        }
    }

    /**
     * Sets up the full-screen canvas, clears it to black and computes the view layout and tuning
     * values from the application descriptor properties. A malformed number stops the reading of
     * the remaining properties and reports an error.
     */
    public GameScreen(final MIDlet midlet) {
        // Passing false to GameCanvas keeps key events flowing to keyPressed.
        super(false);
        GameScreen.instance = this;
        // Full screen first: a host may make a new off-screen buffer when the mode changes, and a
        // Graphics taken before would draw into the old one.
        this.setFullScreenMode(true);
        GameScreen.graphics = this.getGraphics();
        // The clip of a freshly taken Graphics covers the whole canvas, so it gives the screen
        // size.
        GameScreen.screenWidth = GameScreen.graphics.getClipWidth();
        GameScreen.screenHeight = GameScreen.graphics.getClipHeight();
        // -16777216 is 0xFF000000, opaque black.
        GameScreen.graphics.setColor(-16777216);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.instance.flushGraphics();
        try {
            // Without the property the view is as wide as the screen. A given width below 128 is
            // raised to 128.
            final String viewSizeProp = DoomRPG.instance.getAppProperty("DoomRPG-ViewSize");
            int viewWidth = GameScreen.screenWidth;
            if (viewSizeProp != null && (viewWidth = Integer.parseInt(viewSizeProp)) < 128) {
                viewWidth = 128;
            }
            GameScreen.viewWidth = viewWidth;
            MapRenderer.screenWidth = viewWidth;
            // The 3D view is 88 rows high; keeping the height even lets viewCenterY split it
            // exactly.
            MapRenderer.screenHeight = 88;
            if ((MapRenderer.screenHeight & 0x1) != 0x0) {
                ++MapRenderer.screenHeight;
            }
            MapRenderer.viewCenterY = MapRenderer.screenHeight / 2;
            // The view box is the 88 rendered rows plus 40 more rows; drawViewport blits the frame
            // starting 20 rows down.
            GameScreen.viewHeight = MapRenderer.screenHeight + 40;
            // Centre the view box on the screen. For a 176x208 screen with no property: viewWidth
            // 176, viewHeight 128, viewX 0 and viewY 40. Since the 80 spare rows exceed 19, the
            // box then moves up 9 to 31 and soft keys are turned on.
            GameScreen.viewX = (GameScreen.screenWidth - GameScreen.viewWidth) / 2;
            GameScreen.viewY = (GameScreen.screenHeight - GameScreen.viewHeight) / 2;
            GameScreen.centerX = GameScreen.viewWidth / 2;
            GameScreen.centerY = GameScreen.viewHeight / 2;
            // drawSoftKeys uses the bottom 19 rows, so this shift needs more than 19 spare rows.
            if (GameScreen.screenHeight - GameScreen.viewHeight > 19) {
                GameScreen.viewY -= 9;
                GameScreen.softKeysEnabled = true;
            }
            final String framesProp = DoomRPG.instance.getAppProperty("DoomRPG-Frames");
            // Frames per move default to 4 and are clamped to 1..64 before setStepSize derives the
            // per-frame deltas.
            int stepSize = 4;
            if (framesProp != null) {
                if ((stepSize = Integer.parseInt(framesProp)) < 1) {
                    stepSize = 1;
                }
                else if (stepSize > 64) {
                    stepSize = 64;
                }
            }
            setStepSize(stepSize);
            GameScreen.startMap = DoomRPG.instance.getAppProperty("DoomRPG-Map");
            final String skipIntroProp = DoomRPG.instance.getAppProperty("DoomRPG-SkipIntro");
            if (skipIntroProp != null && Integer.parseInt(skipIntroProp) != 0) {
                GameScreen.skipIntro = true;
            }
            else {
                GameScreen.skipIntro = false;
            }
            final String skipShakeXProp = DoomRPG.instance.getAppProperty("DoomRPG-SkipShakeX");
            if (skipShakeXProp != null && Integer.parseInt(skipShakeXProp) != 0) {
                GameScreen.noShake = true;
            }
            // The sound limits are clamped to 1..3 prefetched players and 1..2 realized ones.
            final String maxPrefetchedProp = DoomRPG.instance.getAppProperty("DoomRPG-S-MaxPrefetched");
            if (maxPrefetchedProp != null) {
                SoundManager.maxPrefetched = Integer.parseInt(maxPrefetchedProp);
                if (SoundManager.maxPrefetched < 1) {
                    SoundManager.maxPrefetched = 1;
                }
                else if (SoundManager.maxPrefetched > 3) {
                    SoundManager.maxPrefetched = 3;
                }
            }
            final String maxRealizedProp = DoomRPG.instance.getAppProperty("DoomRPG-S-MaxRealized");
            if (maxRealizedProp != null) {
                SoundManager.maxRealized = Integer.parseInt(maxRealizedProp);
                if (SoundManager.maxRealized < 1) {
                    SoundManager.maxRealized = 1;
                }
                else if (SoundManager.maxRealized > 2) {
                    SoundManager.maxRealized = 2;
                }
            }
            final String explosionsProp = DoomRPG.instance.getAppProperty("DoomRPG-S-Explosions");
            if (explosionsProp != null && Integer.parseInt(explosionsProp) != 0) {
                WorldState.explosionSounds = true;
            }
            final String minimalProp = DoomRPG.instance.getAppProperty("DoomRPG-S-Minimal");
            if (minimalProp != null && Integer.parseInt(minimalProp) != 0) {
                SoundManager.minimal = true;
            }
            final String limitedProp = DoomRPG.instance.getAppProperty("DoomRPG-S-Limited");
            if (limitedProp != null && Integer.parseInt(limitedProp) != 0) {
                SoundManager.limited = true;
            }
            // Unlike the switches above, these three can also be turned off by a value of 0.
            final String slowDrawRegionProp = DoomRPG.instance.getAppProperty("DoomRPG-SlowDrawRegion");
            if (slowDrawRegionProp != null) {
                GameScreen.slowDrawRegion = (Integer.parseInt(slowDrawRegionProp) != 0);
            }
            final String slowBlitProp = DoomRPG.instance.getAppProperty("DoomRPG-SlowBlit");
            if (slowBlitProp != null) {
                GameScreen.slowBlit = (Integer.parseInt(slowBlitProp) != 0);
            }
            final String splitBlitProp = DoomRPG.instance.getAppProperty("DoomRPG-SplitBlit");
            if (splitBlitProp != null) {
                GameScreen.splitBlits = Integer.parseInt(splitBlitProp);
            }
        }
        catch (final RuntimeException ex) {
            DoomRPG.showError("Malformed DoomRPG JAD field");
        }
    }

    /**
     * Begins the game loop on its own thread; call it after construction.
     */
    public final void start() {
        (GameScreen.gameThread = new Thread(this)).start();
    }

    public static final void setState(final int newState) {
        // Leaving state 3 with a changed view asks for one more view update.
        if (GameScreen.state == 3 && GameScreen.viewChanged) {
            requestUpdate();
        }
        // Leaving the menu drops its queued keys, so none is replayed into the new state.
        if (GameScreen.state == 8 && newState != 8) {
            GameScreen.keyQueueSize = 0;
        }
        GameScreen.state = newState;
        if (GameScreen.state == 2) {
            // Entering state 2 starts a new battle step, so the finished flag is cleared.
            drawSoftKeys(null, null);
            GameScreen.pendingAdvance = false;
        }
        else if (GameScreen.state == 1) {
            // The Menu and Map labels are drawn only when no turn is being resolved.
            if (!WorldState.turnRunning) {
                drawSoftKeys("Menu", "Map");
            }
            Particles.stampTime();
        }
        else if (GameScreen.state == 5 || GameScreen.state == 6) {
            if (GameScreen.state == 6) {
                drawSoftKeys(null, "Enter");
            }
            else {
                drawSoftKeys(null, "Next");
            }
            // Code entry starts with no pending check. Keys queued before the prompt are dropped
            // so they are not typed into it.
            GameScreen.codeTimeout = 0L;
            GameScreen.keyQueueSize = 0;
        }
        else if (GameScreen.state == 12) {
            drawSoftKeys(null, null);
            // State 12 starts the fade timer and strips the weapons before it redraws the status
            // bar.
            GameScreen.fadeStartTime = GameScreen.frameTime;
            PlayerState2.currentWeapon = 0;
            PlayerState2.weaponMask = 0;
            HudRenderer.drawStatusBar(GameScreen.graphics);
        }
        else if (GameScreen.state == 14) {
            drawSoftKeys(null, "Next");
            showEnding();
        }
        else if (GameScreen.state == 16) {
            drawSoftKeys(null, null);
            initCredits();
        }
        else if (GameScreen.state == 7) {
            drawSoftKeys(null, null);
            showLoading();
        }
        else if (GameScreen.state == 4) {
            drawSoftKeys(null, null);
        }
        else if (GameScreen.state == 13) {
            // State 13 forces one frame, so the run loop picks it up even when nothing else has
            // changed.
            GameScreen.forceUpdate = true;
            Particles.stampTime();
        }
        else if (GameScreen.state == 3) {
            // viewChanged stays set while line effects, animations or a view update are still
            // outstanding.
            if (GameScreen.effectCount <= 0 && !WorldState.animsPlaying && !GameScreen.updateRequested) {
                GameScreen.viewChanged = false;
            }
            else {
                GameScreen.viewChanged = true;
            }
            // The map screen repaints in full on its first tick.
            GameScreen.mapDrawn = false;
            requestPaint();
            drawSoftKeys("Menu", "Resume");
        }
    }

    /**
     * Derives the per-frame move and turn amounts by rounding 64 / stepDivisor up, so stepDivisor
     * frames cover a full cell or quarter turn. For 4 frames both amounts are 16. For 3 they are
     * 22, and the third step is clamped to the target. For 64 they are 1.
     */
    public static final void setStepSize(final int stepDivisor) {
        GameScreen.stepDivisor = stepDivisor;
        GameScreen.moveDelta = (64 + GameScreen.stepDivisor - 1) / GameScreen.stepDivisor;
        GameScreen.turnDelta = (64 + GameScreen.stepDivisor - 1) / GameScreen.stepDivisor;
    }

    /**
     * Finds the object in front of the target cell and stores it in PlayerState2.pendingMonster,
     * or null if there is none. The trace starts 31 units ahead of the target along the facing,
     * which for a target at a cell centre is still inside that cell, and runs three cells further.
     * The first hit wins unless it is a placed thing whose node lies in the start cell.
     */
    public static final void findTargetUnderCursor() {
        final int x = GameScreen.targetX + (GameScreen.cosHeading * 31 >> 16);
        final int y = GameScreen.targetY + (-GameScreen.sinHeading * 31 >> 16);
        WorldState.collectObjectsAlongLine(x, y, x + 3 * GameScreen.stepX, y + 3 * GameScreen.stepY, null, 128767);
        PlayerState2.pendingMonster = null;
        if (WorldState.hitCount != 0) {
            for (int i = 0; i < WorldState.hitCount; ++i) {
                final Actor actor = WorldState.visibleHits[i];
                // The low 16 bits of actor.flags are a 1-based index into MapRenderer.things.
                // Category 14 actors, actors with bit 0x200000 set and actors with zero flags skip
                // this same-cell test.
                if (actor.info.category != 14 && (actor.flags & 0x200000) == 0x0 && actor.flags != 0) {
                    final Node node = MapRenderer.things[(actor.flags & 0xFFFF) - 1];
                    if (node.x >> 6 == x >> 6 && node.y >> 6 == y >> 6) {
                        continue;
                    }
                }
                PlayerState2.pendingMonster = actor;
                return;
            }
        }
    }

    /**
     * Runs once the player reaches a new cell. It fires the cell trigger with the movement
     * direction and facing bits, refreshes the target under the cursor, and marks the surrounding
     * map cells seen. Then it calls WorldState.pickupAt and startTurn for the target cell.
     */
    public static final void actOnCursor() {
        final int facingBits = facingBits();
        // Arrival uses index 1 of WorldState.directionOut, while movePointer passes index 0 for
        // the cell being left.
        WorldState.checkCellTrigger(GameScreen.targetX, GameScreen.targetY, WorldState.directionOut[1] | 0x400 | facingBits);
        findTargetUnderCursor();
        markSeen();
        WorldState.pickupAt(GameScreen.targetX, GameScreen.targetY, true);
        WorldState.startTurn();
    }

    /**
     * Returns one of the top four bits for a cardinal heading: 64 gives bit 28, 0 bit 29, 192 bit
     * 30 and 128 bit 31. Any other angle, such as a value in the middle of a turn, gives 0. Only
     * the low eight bits count, so a heading of 320 acts as 64.
     */
    public static final int facingBits() {
        final int heading;
        if ((heading = GameScreen.targetHeading & 0xFF) == 64) {
            return 268435456;
        }
        if (heading == 0) {
            return 536870912;
        }
        if (heading == 192) {
            return 1073741824;
        }
        if (heading == 128) {
            return Integer.MIN_VALUE;
        }
        return 0;
    }

    /**
     * Refreshes the facing data after targetHeading changes. It reads sin and cos from the table
     * (cos is sin a quarter turn later), recomputes the one-cell step vector, fires the facing
     * trigger for the current cell and finds the object under the cursor.
     */
    public static final void updateView() {
        GameScreen.sinHeading = MapRenderer.sinTable[GameScreen.targetHeading & 0xFF];
        GameScreen.cosHeading = MapRenderer.sinTable[GameScreen.targetHeading + 64 & 0xFF];
        GameScreen.stepX = GameScreen.cosHeading * 64 >> 16;
        GameScreen.stepY = -GameScreen.sinHeading * 64 >> 16;
        final int facingBits = facingBits();
        WorldState.checkCellTrigger(GameScreen.targetX, GameScreen.targetY, facingBits | 0x400);
        findTargetUnderCursor();
    }

    /**
     * Maps a key code to a game action number, or 0. Digits use digitActions, star gives 13 and
     * pound 9. After those the MIDP game action is tried, and last the keyCodeActions pairs. For
     * example, KEY_NUM5 gives digitActions[5] = 7, the same action as FIRE.
     */
    public static final int keyToAction(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return GameScreen.digitActions[keyCode - KEY_NUM0];
        }
        if (keyCode == KEY_STAR) {
            return 13;
        }
        if (keyCode == KEY_POUND) {
            return 9;
        }
        // getGameAction throws IllegalArgumentException for a code the device does not recognise;
        // such codes fall through to the table.
        try {
            int gameAction;
            if ((gameAction = GameScreen.instance.getGameAction(keyCode)) == LEFT) {
                return 3;
            }
            if (gameAction == RIGHT) {
                return 4;
            }
            if (gameAction == UP) {
                return 1;
            }
            if (gameAction == DOWN) {
                return 2;
            }
            if (gameAction == FIRE) {
                return 7;
            }
        }
        catch (final IllegalArgumentException ex) {
        }
        final int length = GameScreen.keyCodeActions.length;
        for (int i = 0; i < length; i += 2) {
            // Matching the absolute value lets a negative raw key code hit the same entry as its
            // positive form.
            if (GameScreen.keyCodeActions[i] == Math.abs(keyCode)) {
                return GameScreen.keyCodeActions[i + 1];
            }
        }
        return 0;
    }

    /**
     * Moves the target position if nothing blocks the line to it. While animating, only the target
     * is updated. A hit from the line trace refuses the move unless noclip is set; in state 3 a
     * refused move still calls WorldState.startTurn().
     */
    public static final void movePointer(final int targetX, final int targetY) {
        if (GameScreen.animating) {
            GameScreen.targetX = targetX;
            GameScreen.targetY = targetY;
            return;
        }
        // Trace from the current position to the new target; any hit refuses the move.
        WorldState.collectObjectsAlongLine(GameScreen.currentX, GameScreen.currentY, targetX, targetY, null, 62087);
        if (!PlayerState2.noclip && WorldState.hitCount != 0) {
            if (GameScreen.state == 3) {
                WorldState.startTurn();
            }
            return;
        }
        // From here the move is accepted, unless the trigger run for the old cell sets
        // moveBlocked.
        GameScreen.viewChanged = true;
        WorldState.computeDirection(GameScreen.currentX, GameScreen.currentY, targetX, targetY);
        GameScreen.moveBlocked = false;
        WorldState.checkCellTrigger(GameScreen.currentX, GameScreen.currentY, WorldState.directionOut[0] | 0x400);
        if (PlayerState2.noclip || !GameScreen.moveBlocked) {
            GameScreen.targetX = targetX;
            GameScreen.targetY = targetY;
            // The target changes at once; updateMovement then walks the current position to it
            // over stepDivisor frames.
            requestUpdate();
        }
    }

    /**
     * Records the level and stops the music. The endgame level frees the current map and goes
     * straight to the ending pages (state 14). Any other level goes to state 4, where the next
     * frame of run() calls loadGame. endEnding later also sets state 4, so the endgame map is
     * loaded after the ending pages and state 15 then starts.
     */
    public static final void loadLevel(final String currentLevel) {
        GameScreen.currentLevel = currentLevel;
        SoundManager.stopTrack();
        if (currentLevel.compareTo("/endgame.bsp") == 0) {
            MapRenderer.releaseMapData();
            WorldState.resetWorld();
            System.gc();
            setState(14);
        }
        else {
            setState(4);
        }
    }

    /**
     * Queues a wall line to animate. If a set is already partway through, it is run to completion
     * at once, which also empties the queue, so the new line starts with effectTicks at 0.
     */
    public static final void addEffect(final Line line) {
        if (GameScreen.effectTicks != 0) {
            while (updateEffects()) {}
        }
        GameScreen.effectQueue[GameScreen.effectCount++] = line;
    }

    /**
     * Advances every queued line by one tick and returns true while ticks remain. Lines with flag
     * 0x4 slide by moveDelta per tick. Other lines move along their axis for the first half of the
     * ticks and then shrink. After stepDivisor ticks it reports a found secret, runs a pending
     * event, refreshes the cursor target and empties the queue.
     */
    public static final boolean updateEffects() {
        if (GameScreen.effectCount == 0) {
            return false;
        }
        // Each tick changes wall geometry, so the view must be rendered again.
        requestUpdate();
        boolean secretFound = false;
        boolean eventDone = false;
        for (int i = 0; i < GameScreen.effectCount; ++i) {
            final Line line = GameScreen.effectQueue[i];
            final int flags = line.lineFlags;
            final Point3 start = line.start;
            final Point3 end = line.end;
            // A line with texture 7 and flag 0x40 applies WorldState's pending event when the
            // effect finishes.
            if (line.texId == 7 && (flags & 0x40) != 0x0) {
                eventDone = true;
            }
            if ((flags & 0x4) != 0x0) {
                // Flag 0x40 picks the sliding direction and 0x200 the axis, and end.z shrinks by
                // the same amount each tick. With stepDivisor 4 a line slides 16 units per tick,
                // 64 in all.
                final int delta = ((flags & 0x40) != 0x0) ? GameScreen.moveDelta : (-GameScreen.moveDelta);
                if ((flags & 0x200) != 0x0) {
                    start.y += delta;
                    end.z -= delta;
                }
                else {
                    start.x += delta;
                    end.z -= delta;
                }
            }
            else {
                // Any line without flag 0x4 counts as a secret wall when the effect finishes.
                secretFound = true;
                // First half of the ticks: shift the whole line by moveDelta along the axis picked
                // by 0x200, in the direction picked by 0x8. With stepDivisor 4 this covers ticks 0
                // and 1, at 16 units each.
                if (GameScreen.effectTicks < GameScreen.stepDivisor / 2) {
                    if ((flags & 0x200) != 0x0) {
                        if ((flags & 0x8) != 0x0) {
                            start.x += GameScreen.moveDelta;
                            end.x += GameScreen.moveDelta;
                        }
                        else {
                            start.x -= GameScreen.moveDelta;
                            end.x -= GameScreen.moveDelta;
                        }
                    }
                    else if ((flags & 0x8) != 0x0) {
                        start.y += GameScreen.moveDelta;
                        end.y += GameScreen.moveDelta;
                    }
                    else {
                        start.y -= GameScreen.moveDelta;
                        end.y -= GameScreen.moveDelta;
                    }
                }
                else {
                    // Second half: shrink by 64 divided by the number of ticks in this half. With
                    // stepDivisor 4 that is 64 / 2 = 32 on ticks 2 and 3. With stepDivisor 1 the
                    // first half has no ticks and the divisor is 1.
                    final int shrink = 64 / (GameScreen.stepDivisor - GameScreen.stepDivisor / 2);
                    if ((flags & 0x200) != 0x0) {
                        if ((flags & 0x8) != 0x0) {
                            start.y += shrink;
                            end.z -= shrink;
                        }
                        else {
                            end.y += shrink;
                            start.z -= shrink;
                        }
                    }
                    else if ((flags & 0x8) != 0x0) {
                        end.x += shrink;
                        start.z -= shrink;
                    }
                    else {
                        start.x += shrink;
                        end.z -= shrink;
                    }
                }
            }
        }
        // The finish check counts the tick just taken, so a set runs exactly stepDivisor ticks.
        if (++GameScreen.effectTicks >= GameScreen.stepDivisor) {
            if (secretFound) {
                HudRenderer.queueMessage("Found Secret!");
                PlayerState2.addXp(5);
                SoundManager.playSlot(1);
            }
            if (eventDone) {
                WorldState.applyPendingEvent();
            }
            // Opened walls can uncover a new object ahead, so the cursor target is recomputed.
            findTargetUnderCursor();
            GameScreen.effectCount = 0;
            GameScreen.effectTicks = 0;
            return false;
        }
        return true;
    }

    /**
     * Entry work for state 7. It shows a loading notice, loads the intro images and music, builds
     * the page text and resets the intro timers and stage. If an image fails to load, the intro is
     * skipped and the start level loads.
     */
    public static final void showLoading() {
        fillBackground(-16777216);
        GameScreen.graphics.setColor(-1);
        drawText(GameScreen.graphics, "Loading...", GameScreen.centerX, GameScreen.centerY, 17);
        GameScreen.instance.flushGraphics();
        try {
            GameScreen.scrollBackground = loadImage("/c.png");
            GameScreen.introImage2 = loadImage("/d.png");
            GameScreen.introImage3 = loadImage("/e.png");
            GameScreen.introImage4 = loadImage("/f.png");
            SoundManager.playTrack("/i.mid", true);
            SoundManager.playSlot(2);
            GameScreen.introPages = new StringBuffer[] { new StringBuffer("You have been\ndispatched in re-\nsponse to a dis-\ntress call from\nUnion Aerospace\nCorporation's re-\nsearch facility\non Mars. The base\nis under attack"), new StringBuffer("by an unknown\nforce and your\nmission is to ac-\nquire intelli-\ngence and neu-\ntralize the\nthreat.") };
            GameScreen.missionPages = new StringBuffer[] { new StringBuffer("Insertion com-\nplete. For fur-\nther instruc-\ntions, rendezvous\nwith the other\nMarines at Junc-\ntion. Expect\nheavy resistance.\nGood luck!") };
            // A value of -1 makes drawIntro stamp the clock on its first frame, so timing starts
            // when drawing starts.
            GameScreen.pageStartTime = -1L;
            GameScreen.introStartTime = -1L;
            GameScreen.pageComplete = false;
            GameScreen.introStage = 0;
            GameScreen.introPageIndex = 0;
            fillBackground(-16777216);
            GameScreen.graphics.setColor(-1);
            drawSoftKeys(null, "Next");
        }
        catch (final IOException ex) {
            endIntro();
        }
    }

    /**
     * Releases the intro images and pages, restores the full view clip that drawIntro narrowed to
     * 128x128, and loads the start map.
     */
    public static final void endIntro() {
        GameScreen.scrollBackground = null;
        GameScreen.introImage2 = null;
        GameScreen.introImage3 = null;
        GameScreen.introImage4 = null;
        GameScreen.missionPages = null;
        GameScreen.introPages = null;
        GameScreen.graphics.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        loadLevel(GameScreen.startMap);
    }

    /**
     * Handles select during the intro. In stage 1 it skips the scrolling picture. On a text page
     * the first press shows the page whole and the second turns the page; drawIntro moves to the
     * next stage once the index passes the last page.
     */
    public static final void advanceIntro() {
        fillBackground(-16777216);
        GameScreen.graphics.setColor(-1);
        if (GameScreen.introStage == 1) {
            nextIntroPage();
        }
        else if (GameScreen.pageComplete) {
            ++GameScreen.introPageIndex;
            GameScreen.pageStartTime = -1L;
            GameScreen.pageComplete = false;
        }
        else {
            GameScreen.pageComplete = true;
        }
    }

    /**
     * Moves to the next intro stage and ends the intro when that stage is 3. Otherwise it restarts
     * at page 0 with fresh timers.
     */
    public static final void nextIntroPage() {
        ++GameScreen.introStage;
        if (GameScreen.introStage == 3) {
            endIntro();
            return;
        }
        GameScreen.introPageIndex = 0;
        GameScreen.introStartTime = -1L;
        GameScreen.pageStartTime = -1L;
    }

    /**
     * Per-frame drawing for state 7, clipped to the 128x128 box at the view centre. Text stages
     * type a page out at 25 ms per character and mark it complete once the elapsed time exceeds
     * length * 25, so a 100-character page completes after 2.5 seconds. Stage 1 scrolls image
     * layers for 10 seconds.
     */
    public static final void drawIntro() {
        if (GameScreen.introStartTime == -1L) {
            GameScreen.introStartTime = System.currentTimeMillis();
        }
        if (GameScreen.pageStartTime == -1L) {
            GameScreen.pageStartTime = System.currentTimeMillis();
        }
        // The stamps come from the live clock and can be later than this frame's frameTime. Such a
        // frame draws nothing rather than use a negative elapsed time.
        if (GameScreen.frameTime < GameScreen.pageStartTime || GameScreen.frameTime < GameScreen.introStartTime) {
            return;
        }
        final int introElapsed = (int)(GameScreen.frameTime - GameScreen.introStartTime);
        final int pageElapsed = (int)(GameScreen.frameTime - GameScreen.pageStartTime);
        GameScreen.graphics.setColor(-1);
        GameScreen.graphics.setClip(GameScreen.centerX - 64, GameScreen.centerY - 64, 128, 128);
        if (GameScreen.introStage == 0 || GameScreen.introStage == 2) {
            StringBuffer[] pages;
            if (GameScreen.introStage == 0) {
                pages = GameScreen.introPages;
            }
            else {
                pages = GameScreen.missionPages;
            }
            // Past the last page: advance the stage, and stop here if that ended the intro.
            if (GameScreen.introPageIndex >= pages.length) {
                nextIntroPage();
                if (GameScreen.introStage == 3) {
                    return;
                }
            }
            drawBackdrop();
            if (GameScreen.pageComplete) {
                drawText(GameScreen.graphics, pages[GameScreen.introPageIndex], GameScreen.centerX - 64, GameScreen.centerY - 64, 0, -1L);
            }
            else {
                // The page types out from pageStartTime until it is complete, and is drawn whole
                // after that.
                drawText(GameScreen.graphics, pages[GameScreen.introPageIndex], GameScreen.centerX - 64, GameScreen.centerY - 64, 0, GameScreen.pageStartTime);
            }
            // The prompt reads More on every page but the last and Continue on the last one;
            // anchor 40 is BOTTOM|RIGHT.
            if (GameScreen.introPageIndex < pages.length - 1) {
                GameScreen.graphics.drawImage(GameFlow.cursorImage, GameScreen.centerX + 36 - 4, GameScreen.centerY + 64 - 2, 40);
                drawText(GameScreen.graphics, "More", GameScreen.centerX + 64 - 4, GameScreen.centerY + 64, 40);
            }
            else {
                GameScreen.graphics.drawImage(GameFlow.cursorImage, GameScreen.centerX + 8 - 4, GameScreen.centerY + 64 - 2, 40);
                drawText(GameScreen.graphics, "Continue", GameScreen.centerX + 64 - 4, GameScreen.centerY + 64, 40);
            }
            if (pageElapsed > pages[GameScreen.introPageIndex].length() * 25) {
                GameScreen.pageComplete = true;
            }
        }
        else {
            // Picture stage: after 10 seconds the stage ends. The layers scroll left at different
            // rates while the marker drifts right and up. At 5000 ms the far layer has moved 10
            // pixels left, the near one 31, and the marker 35 right and 15 up from its start.
            if (introElapsed > 10000) {
                nextIntroPage();
            }
            final int farScroll = introElapsed / 457;
            final int nearScroll = introElapsed / 157;
            final int markerX = GameScreen.centerX - 64 + introElapsed / 142;
            final int markerY = GameScreen.centerY + 22 + introElapsed / -333;
            GameScreen.graphics.drawImage(GameScreen.scrollBackground, GameScreen.centerX - 64 - farScroll, GameScreen.centerY - 64, 0);
            GameScreen.graphics.drawImage(GameScreen.introImage2, GameScreen.centerX - 64 - nearScroll, GameScreen.centerY - 64, 0);
            GameScreen.graphics.drawImage(GameScreen.introImage3, GameScreen.centerX - 64, GameScreen.centerY - 64, 0);
            GameScreen.graphics.drawImage(GameScreen.introImage4, markerX, markerY, 0);
            // the crosshair blinks every half second
            if (introElapsed / 500 % 2 == 0) {
                // The crosshair lines run from each side of the marker box out to the view edges.
                GameScreen.graphics.setColor(-4521984);
                GameScreen.graphics.drawLine(markerX, markerY - 1, markerX + 9, markerY - 1);
                GameScreen.graphics.drawLine(markerX + 4, 0, markerX + 4, markerY - 1);
                GameScreen.graphics.drawLine(markerX, markerY + 9, markerX + 9, markerY + 9);
                GameScreen.graphics.drawLine(markerX + 4, markerY + 9, markerX + 4, GameScreen.viewHeight);
                GameScreen.graphics.drawLine(markerX - 1, markerY, markerX - 1, markerY + 9);
                GameScreen.graphics.drawLine(0, markerY + 4, markerX - 1, markerY + 4);
                GameScreen.graphics.drawLine(markerX + 9, markerY, markerX + 9, markerY + 9);
                GameScreen.graphics.drawLine(markerX + 9, markerY + 4, GameScreen.viewWidth, markerY + 4);
            }
        }
    }

    /**
     * Handles select on an ending page. The first press completes the typing and the second moves
     * to the next page; setting endingStartTime to -1 makes drawEnding clear the screen and
     * restart the timing.
     */
    public static final void advanceText() {
        if (!GameScreen.pageComplete) {
            GameScreen.pageComplete = true;
        }
        else {
            GameScreen.pageComplete = false;
            ++GameScreen.endingPage;
            GameScreen.endingStartTime = -1L;
            fillBackground(-16777216);
        }
    }

    /**
     * Gives two points for each location whose bit is set in the secrets mask, two for the kills
     * mask and two for the completed mask, plus five for each of the five lives not spent. With 10
     * locations fully done and one death the score is 60 + 20 = 80.
     */
    public static final int computeScore() {
        int score = 0;
        for (int i = 0; i < PlayerState2.locationNames.length; ++i) {
            if ((PlayerState2.allSecretsMask & 1 << i) != 0x0) {
                score += 2;
            }
            if ((PlayerState2.allKilledMask & 1 << i) != 0x0) {
                score += 2;
            }
            if ((PlayerState2.completedMask & 1 << i) != 0x0) {
                score += 2;
            }
        }
        final int livesLeft;
        if ((livesLeft = 5 - PlayerState2.deathCount) > 0) {
            score += 5 * livesLeft;
        }
        return score;
    }

    /**
     * Entry work for state 14. It builds the rank page from computeScore (thresholds 80, 70 and
     * 50) with a matching second page, then loads the backdrop and music. A failed image load ends
     * the ending at once.
     */
    public static final void showEnding() {
        try {
            GameScreen.endingPage = 0;
            GameScreen.pageComplete = false;
            final int score = computeScore();
            GameScreen.endingPages = new StringBuffer[] { new StringBuffer("Congratulations!\nYou've shut down\nthe portal to\nHell and stopped\nthe demonic inv-\nasion.\n\nRank:"), null };
            if (score >= 80) {
                GameScreen.endingPages[0].append("Master");
                GameScreen.endingPages[1] = new StringBuffer("You have found\nevery secret and\nkilled every mon-\nster in the game.\nThis calls for a\ncelebration!\nPlease visit:\nwww.game.example/\nsarge\n");
            }
            else if (score >= 70) {
                GameScreen.endingPages[0].append("Baddy");
                GameScreen.endingPages[1] = new StringBuffer("Nice job. There\nis only a little\nmore you need to\ndo to achieve\nMaster rank. We\nhave a parade\nfor you at:\nwww.game.example/\nblues\n");
            }
            else if (score >= 50) {
                GameScreen.endingPages[0].append("Average");
                GameScreen.endingPages[1] = new StringBuffer("You've beaten the\ndemons from Hell,\nbut we've seen\nbetter. Find out\nmore by visiting:\nwww.game.example/\nspire\n");
            }
            else {
                GameScreen.endingPages[0].append("Chump");
                GameScreen.endingPages[1] = new StringBuffer("You've finished\nthe game, barely.\nThere's still much\nto discover. For a\nlittle inspiration\nto do better next\ntime, visit:\nwww.game.example/\nhound\n");
            }
            GameScreen.scrollBackground = loadImage("/c.png");
            SoundManager.playTrack("/i.mid", true);
            SoundManager.playSlot(2);
            GameScreen.endingStartTime = -1L;
        }
        catch (final IOException ex) {
            endEnding();
        }
    }

    /**
     * Drops the ending resources and sets state 4. Since currentLevel still names the endgame map,
     * run() loads that map and then starts state 15.
     */
    public static final void endEnding() {
        GameScreen.endingPages = null;
        GameScreen.scrollBackground = null;
        SoundManager.stopTrack();
        setState(4);
    }

    /**
     * Scrolls the backdrop left one pixel every 157 ms with a 192-pixel period, drawing two copies
     * side by side. x runs from 0 down to -191, and the copy at x + 192 covers the space the first
     * one leaves.
     */
    public static final void drawBackdrop() {
        int x = (int)(-(GameScreen.frameTime / 157L % 192L));
        final int x2 = x + 192;
        if (x <= -192) {
            x = x2 + 192;
        }
        GameScreen.graphics.drawImage(GameScreen.scrollBackground, x, GameScreen.centerY - 64, 0);
        GameScreen.graphics.drawImage(GameScreen.scrollBackground, x2, GameScreen.centerY - 64, 0);
    }

    /**
     * Per-frame drawing for state 14. The first frame after a page change clears the screen,
     * restamps the time and narrows the clip to the 128x128 box. After the last page it restores
     * the clip and calls endEnding.
     */
    public static final void drawEnding() {
        if (GameScreen.endingStartTime == -1L) {
            fillBackground(-16777216);
            GameScreen.endingStartTime = GameScreen.frameTime;
            GameScreen.graphics.setColor(-1);
            GameScreen.graphics.setClip(GameScreen.centerX - 64, GameScreen.centerY - 64, 128, 128);
        }
        if (GameScreen.endingPage == GameScreen.endingPages.length) {
            GameScreen.graphics.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            endEnding();
            return;
        }
        drawBackdrop();
        if (GameScreen.pageComplete) {
            drawText(GameScreen.graphics, GameScreen.endingPages[GameScreen.endingPage], GameScreen.centerX - 64, GameScreen.centerY - 64, 0, -1L);
        }
        else {
            drawText(GameScreen.graphics, GameScreen.endingPages[GameScreen.endingPage], GameScreen.centerX - 64, GameScreen.centerY - 64, 0, GameScreen.endingStartTime);
        }
        if (GameScreen.endingPage < GameScreen.endingPages.length - 1) {
            GameScreen.graphics.drawImage(GameFlow.cursorImage, GameScreen.centerX + 36 - 4, GameScreen.centerY + 64, 40);
            drawText(GameScreen.graphics, "More", GameScreen.centerX + 64 - 4, GameScreen.centerY + 64, 40);
        }
        else {
            GameScreen.graphics.drawImage(GameFlow.cursorImage, GameScreen.centerX + 8 - 4, GameScreen.centerY + 64, 40);
            drawText(GameScreen.graphics, "Continue", GameScreen.centerX + 64 - 4, GameScreen.centerY + 64, 40);
        }
        // Same completion rule as the intro: 25 ms per character.
        if (GameScreen.frameTime - GameScreen.endingStartTime > GameScreen.endingPages[GameScreen.endingPage].length() * 25) {
            GameScreen.pageComplete = true;
        }
    }

    /**
     * Entry work for state 16: resets the credits timer and loads the backdrop and the title
     * music.
     */
    public static final void initCredits() {
        try {
            GameScreen.creditsStartTime = -1L;
            GameScreen.scrollBackground = loadImage("/c.png");
            SoundManager.playTrack("/t.mid", true);
            SoundManager.playSlot(2);
        }
        catch (final IOException ex) {
            DoomRPG.showError("DoomCanvas.initCredits:" + ex.toString());
        }
    }

    /**
     * Builds the credits text on the first frame, then scrolls it up one pixel every 62 ms,
     * starting from the bottom of the 128x128 box.
     */
    public static final void drawCredits() {
        if (GameScreen.creditsStartTime == -1L) {
            GameScreen.creditsText = new StringBuffer("     CREDITS\n\nProduced by\nERIC HALE\nNORA L. FENN\n\nProgramming by\nERIC HALE\nOWEN BRIGGS\n\nDesign by\nSIMON T. REED\nPAUL ASHBY\n\nArt by\nPAUL ASHBY\nSIMON T. REED\n\nSupport by\nGLEN MARSH\n\n\n\n\n\nThanks for\nplaying.\n\n\n\nPress OK to\ncontinue.");
            GameScreen.creditsStartTime = GameScreen.frameTime;
            fillBackground(-16777216);
            GameScreen.graphics.setColor(-1);
            GameScreen.graphics.setClip(GameScreen.centerX - 64, GameScreen.centerY - 64, 128, 128);
        }
        // the scroll stops after 24 seconds
        if (GameScreen.frameTime - GameScreen.creditsStartTime > 24000L) {
            // Holding the start time 24 seconds back freezes the scroll at 24000 / 62 = 387
            // pixels. dispatchKey accepts OK only once 24000 / 750 = 32 intervals have passed,
            // which is when the scroll stops.
            GameScreen.creditsStartTime = GameScreen.frameTime - 24000L;
        }
        drawBackdrop();
        final int y = GameScreen.centerY + 64 - (int)((GameScreen.frameTime - GameScreen.creditsStartTime) / 62L);
        drawText(GameScreen.graphics, GameScreen.creditsText, GameScreen.centerX - 64, y, 0, -1L);
    }

    /**
     * Menu keys for state 8. GameFlow.handleDigit is offered digits first. Other keys map to up,
     * down, left, right, select (actions 7 and 8) and back (action 6).
     */
    public static final void handleKeyPress(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && GameFlow.handleDigit(keyCode - KEY_NUM0)) {
            return;
        }
        final int action = keyToAction(keyCode);
        if (action == 1) {
            GameFlow.menuUp();
        }
        else if (action == 2) {
            GameFlow.menuDown();
        }
        else if (action == 3) {
            GameFlow.menuLeft();
        }
        else if (action == 4) {
            GameFlow.menuRight();
        }
        else if (action == 7 || action == 8) {
            GameFlow.menuSelect();
        }
        else if (action == 6) {
            GameFlow.menuBack();
        }
    }

    /**
     * Code entry for state 6. A digit is appended, and reaching the expected length submits the
     * code. Action 3 deletes the last digit and select submits. A full code is checked 300 ms
     * after submission and a short one as soon as frameTime passes the current frame; run() then
     * shows "Invalid code!" unless nothing was typed.
     */
    public static final void handleKeyInput(final int keyCode) {
        final int action = keyToAction(keyCode);
        boolean submit = false;
        // Once a check is scheduled, further keys are ignored until run() closes the prompt.
        if (GameScreen.codeTimeout != 0L) {
            return;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            GameScreen.enteredCode.append(keyCode - KEY_NUM0);
            if (GameScreen.enteredCode.length() == WorldState.expectedCode.length()) {
                submit = true;
            }
        }
        else if (action == 3) {
            if (GameScreen.enteredCode.length() != 0) {
                GameScreen.enteredCode.setLength(GameScreen.enteredCode.length() - 1);
            }
        }
        else if (action == 7 || action == 8) {
            submit = true;
        }
        // Rebuild the display as the typed digits followed by one '_' per digit still needed, e.g.
        // "12__" after two digits of a four-digit code.
        GameScreen.codeDisplay.setLength(0);
        for (int i = 0; i < GameScreen.enteredCode.length(); ++i) {
            GameScreen.codeDisplay.append(GameScreen.enteredCode.charAt(i));
        }
        for (int j = GameScreen.enteredCode.length(); j < WorldState.expectedCode.length(); ++j) {
            GameScreen.codeDisplay.append("_");
        }
        if (submit) {
            if (GameScreen.enteredCode.length() == WorldState.expectedCode.length()) {
                GameScreen.codeTimeout = GameScreen.frameTime + 300L;
            }
            else {
                GameScreen.codeTimeout = GameScreen.frameTime;
            }
        }
    }

    /**
     * Keys for the text box in state 5, which shows four lines at a time. Select first reveals the
     * rest of the current page, then turns four lines, and on the last page closes the box and
     * resumes the triggers that opened it when eventSource is set. Up and down scroll one line.
     * With 6 lines, the first page turn moves the offset from 0 to 4 and the next select closes
     * the box.
     */
    public static final void handleKeyScroll(final int keyCode) {
        final int action = keyToAction(keyCode);
        if (action == 7 || action == 8) {
            if (GameScreen.revealLine < 4 && GameScreen.revealLine < GameScreen.textLineCount - GameScreen.textScrollOffset) {
                GameScreen.revealLine = 4;
                return;
            }
            if (GameScreen.textScrollOffset < GameScreen.textLineCount - 4) {
                GameScreen.textStartTime = GameScreen.frameTime;
                GameScreen.revealLine = 0;
                GameScreen.textScrollOffset += 4;
                return;
            }
            closeText();
            if (WorldState.eventSource != 0) {
                WorldState.runTriggers(WorldState.eventSource, WorldState.stopIndex + 1, WorldState.stopMask);
            }
        }
        else if (action == 1) {
            if (--GameScreen.textScrollOffset < 0) {
                GameScreen.textScrollOffset = 0;
            }
        }
        else if (action == 2) {
            // Scrolling down stops at the last full page. A successful scroll types out the newly
            // shown bottom line, index 3.
            if (++GameScreen.textScrollOffset > GameScreen.textLineCount - 4) {
                GameScreen.textScrollOffset = GameScreen.textLineCount - 4;
                if (GameScreen.textScrollOffset < 0) {
                    GameScreen.textScrollOffset = 0;
                }
            }
            else {
                GameScreen.textStartTime = GameScreen.frameTime;
                GameScreen.revealLine = 3;
            }
        }
        else if (GameScreen.textWaitInput && (action == 3 || action == 4 || action == 6)) {
            closeText();
        }
    }

    /**
     * Movement and action keys for states 1 and 3. A move or turn that is still animating is first
     * completed at once, including its arrival work, so the action starts from a resting position.
     * The action then moves the target, turns, opens a menu, uses, toggles the map, strafes,
     * switches weapon or passes the turn.
     */
    public static final void handleGameKey(final int keyCode) {
        final int action = keyToAction(keyCode);
        boolean redraw = false;
        if (GameScreen.animating) {
            // In the profiling spin the key ends the animation by jumping to the target and
            // recomputing the facing; the switch below still runs afterwards.
            GameScreen.currentX = GameScreen.targetX;
            GameScreen.currentY = GameScreen.targetY;
            GameScreen.currentHeading = GameScreen.targetHeading;
            GameScreen.sinHeading = MapRenderer.sinTable[GameScreen.targetHeading & 0xFF];
            GameScreen.cosHeading = MapRenderer.sinTable[GameScreen.targetHeading + 64 & 0xFF];
            GameScreen.stepX = GameScreen.cosHeading * 64 >> 16;
            GameScreen.stepY = -GameScreen.sinHeading * 64 >> 16;
        }
        else {
            // Keys are ignored while a timed event or sprite animations are pending.
            if (WorldState.eventTime != 0L) {
                return;
            }
            if (WorldState.animsPlaying) {
                return;
            }
            // Finish any running line effect before acting.
            while (updateEffects()) {
                redraw = true;
            }
            if (GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY) {
                if (GameScreen.currentHeading != GameScreen.targetHeading) {
                    redraw = true;
                    GameScreen.currentHeading = GameScreen.targetHeading;
                    updateView();
                    requestUpdate();
                    requestPaint();
                }
            }
            else {
                redraw = true;
                GameScreen.currentX = GameScreen.targetX;
                GameScreen.currentY = GameScreen.targetY;
                actOnCursor();
                requestUpdate();
                requestPaint();
            }
            // While WorldState.updateMovement() is true, only actions 13 and 14 get past this
            // point.
            if (action != 13 && action != 14 && WorldState.updateMovement()) {
                return;
            }
            // A trigger run while finishing the move can change the state. In that case the view
            // is redrawn and the key goes back to dispatchKey for the new state.
            if (GameScreen.state != 1 && GameScreen.state != 3) {
                setPosition(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
                drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
                dispatchKey(keyCode);
                return;
            }
        }
        switch (action) {
            case 1: {
                movePointer(GameScreen.currentX + GameScreen.stepX, GameScreen.currentY + GameScreen.stepY);
                break;
            }
            case 2: {
                movePointer(GameScreen.currentX - GameScreen.stepX, GameScreen.currentY - GameScreen.stepY);
                break;
            }
            case 3:
            case 4: {
                // Quarter turn: left adds 64 and right subtracts 64, and updateMovement then
                // animates the heading.
                int turn = 64;
                if (action == 4) {
                    turn = -64;
                }
                GameScreen.targetHeading += turn;
                requestUpdate();
                GameScreen.viewChanged = true;
                break;
            }
            case 5:
            case 6: {
                HudRenderer.messageCount = 0;
                GameFlow.openMenu(20);
                break;
            }
            case 7: {
                GameScreen.viewChanged = true;
                // Use checks the cell ahead for a trigger first. When transitionPending is set,
                // pickupAt and startTurn are skipped.
                if (WorldState.checkCellTrigger(GameScreen.targetX + GameScreen.stepX, GameScreen.targetY + GameScreen.stepY, 1280)) {
                    if (!WorldState.transitionPending) {
                        WorldState.pickupAt(GameScreen.targetX, GameScreen.targetY, false);
                        WorldState.startTurn();
                    }
                    break;
                }
                // Otherwise look up to eight cells ahead for something to use. Only the first hit
                // outside the player's own cell is examined, since the loop breaks after one
                // candidate.
                WorldState.collectObjectsAlongLine(GameScreen.currentX, GameScreen.currentY, GameScreen.currentX + 8 * GameScreen.stepX, GameScreen.currentY + 8 * GameScreen.stepY, null, 22151);
                Actor usable = null;
                boolean found = false;
                int index = 0;
                while (index < WorldState.hitCount) {
                    final Actor actor = WorldState.visibleHits[index];
                    if (actor.info.category != 14 && (actor.flags & 0x200000) == 0x0 && actor.flags != 0) {
                        final Node node = MapRenderer.things[(actor.flags & 0xFFFF) - 1];
                        // objects in the player's own cell are skipped
                        if (node.x >> 6 == GameScreen.currentX >> 6 && node.y >> 6 == GameScreen.currentY >> 6) {
                            found = false;
                            ++index;
                            continue;
                        }
                    }
                    // Category 12 needs the current weapon's bit in info.value. Category 10 needs
                    // weapon 1, category 1 is used directly, and category 0 uses a later category
                    // 1 hit with the same tile. Any other category, including 2, stops the search
                    // with nothing found.
                    if (actor.info.category != 2) {
                        if (actor.info.category == 12) {
                            if (((1 << PlayerState2.currentWeapon) & actor.info.value) != 0x0) {
                                usable = actor;
                                found = true;
                            }
                        }
                        else if (actor.info.category == 10) {
                            if (PlayerState2.currentWeapon == 1) {
                                usable = actor;
                                found = true;
                            }
                        }
                        else if (actor.info.category == 1) {
                            usable = actor;
                            found = true;
                        }
                        else if (actor.info.category == 0) {
                            int other;
                            // Search the later hits for a category 1 actor on the same tile.
                            for (other = index + 1; other < WorldState.hitCount; ++other) {
                                final Actor candidate = WorldState.visibleHits[other];
                                if (candidate.info.category == 1 && candidate.tile == actor.tile) {
                                    break;
                                }
                            }
                            if (other != WorldState.hitCount) {
                                usable = WorldState.visibleHits[other];
                                found = true;
                            }
                        }
                        else {
                            found = false;
                        }
                    }
                    break;
                }
                if (found) {
                    PlayerState2.fireWeapon(usable);
                    break;
                }
                HudRenderer.queueMessage("Nothing to use");
                break;
            }
            case 8:
            case 9: {
                // The map action switches between state 1 and the map state 3.
                setState((GameScreen.state != 3) ? 3 : 1);
                break;
            }
            case 11:
            case 12: {
                // Strafe: step one cell at right angles to currentHeading, to the left for action
                // 11 and to the right for action 12.
                int side = 64;
                if (action == 12) {
                    side = -64;
                }
                final int sin = MapRenderer.sinTable[GameScreen.currentHeading + side & 0xFF];
                final int cos = MapRenderer.sinTable[GameScreen.currentHeading + side + 64 & 0xFF];
                movePointer(GameScreen.currentX + (cos * 64 >> 16), GameScreen.currentY + (-sin * 64 >> 16));
                break;
            }
            case 13: {
                PlayerState2.previousWeapon();
                GameScreen.viewChanged = true;
                break;
            }
            case 14: {
                PlayerState2.nextWeapon();
                GameScreen.viewChanged = true;
                break;
            }
            case 16: {
                HudRenderer.queueMessage("Turn passed.");
                // Passing acts like finishing a move: pick up in place, then start the next turn.
                WorldState.pickupAt(GameScreen.targetX, GameScreen.targetY, false);
                WorldState.startTurn();
                break;
            }
            default:
                break;
        }
        // The view is drawn here only if the action took the state out of 1 and 3 after finishing
        // a move. In those two states the frame work draws the view.
        if (redraw && GameScreen.state != 1 && GameScreen.state != 3) {
            setPosition(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
            drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        }
    }

    /**
     * Routes one queued key by state. States 1 and 3 reach handleGameKey. States 5, 6, 7, 8, 14
     * and 16 have their own handlers, 9 and 10 end profiling, and the other states ignore keys.
     */
    public static final void dispatchKey(final int keyCode) {
        switch (GameScreen.state) {
            case 1:
                break;
            case 2: {
                // After a battle step a key skips the rest of the particles. With no attacker a
                // new turn starts, and if that leaves the game in state 1 the same key is handled
                // as a game key.
                if (GameScreen.pendingAdvance) {
                    Particles.clearParticles();
                    setState(1);
                    if (BattleAction.attacker == null) {
                        WorldState.startTurn();
                        if (GameScreen.state == 1) {
                            handleGameKey(keyCode);
                            return;
                        }
                    }
                }
                return;
            }
            case 3: {
                GameScreen.mapDrawn = false;
                break;
            }
            case 5: {
                handleKeyScroll(keyCode);
                return;
            }
            case 6: {
                handleKeyInput(keyCode);
                return;
            }
            case 7: {
                final int action;
                if ((action = keyToAction(keyCode)) != 7 && action != 8) {
                    return;
                }
                advanceIntro();
                return;
            }
            case 8: {
                handleKeyPress(keyCode);
                return;
            }
            case 9:
            case 10: {
                setState(1);
                // startProfiling forced turnDelta to 4; calling setStepSize with the same divisor
                // restores it.
                setStepSize(GameScreen.stepDivisor);
                GameScreen.profiling = false;
                GameScreen.animating = false;
                return;
            }
            case 11:
                return;
            case 12:
                return;
            case 14: {
                final int action;
                if ((action = keyToAction(keyCode)) != 7 && action != 8) {
                    return;
                }
                advanceText();
                return;
            }
            case 16: {
                // The credits accept OK only after 32 intervals of 750 ms, that is from 24 seconds
                // on.
                if ((GameScreen.frameTime - GameScreen.creditsStartTime) / 750L > 31L && keyToAction(keyCode) == 7) {
                    GameScreen.graphics.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                    GameScreen.scrollBackground = null;
                    GameFlow.openMenu(8);
                }
                return;
            }
            default:
                return;
        }
        handleGameKey(keyCode);
    }

    public static final void flushKeyQueue() {
        // Uses the same lock as enqueueKey, so a key added from the event thread waits until the
        // drain ends. A dispatched key that leaves state 8 sets keyQueueSize to 0 in setState,
        // which stops this loop and drops the keys after it.
        synchronized (GameScreen.instance) {
            for (int i = 0; i < GameScreen.keyQueueSize; ++i) {
                dispatchKey(GameScreen.keyQueue[i]);
            }
            GameScreen.keyQueueSize = 0;
        }
    }

    /**
     * Decides whether the run loop draws a frame this pass, and clears forceUpdate when it uses
     * it. In states 1 and 9 a frame is skipped only when nothing moves, shakes or animates and no
     * change, message, effect or death is pending. Menu state 8 draws only on
     * GameFlow.pendingAdvanceFlag, and unlisted states draw only on a state change, a queued key,
     * forceUpdate or running sprite animations.
     */
    public static final boolean needsRedraw() {
        // Checked in order: a state change or a queued key always draws, and forceUpdate draws
        // once.
        if (GameScreen.state != GameScreen.lastState) {
            return true;
        }
        if (GameScreen.keyQueueSize > 0) {
            return true;
        }
        if (GameScreen.forceUpdate) {
            GameScreen.forceUpdate = false;
            return true;
        }
        if (WorldState.animsPlaying) {
            return true;
        }
        switch (GameScreen.state) {
            case 1:
            case 9: {
                if (GameScreen.updateRequested) {
                    return true;
                }
                if (WorldState.eventTime != 0L && GameScreen.frameTime >= WorldState.eventTime) {
                    return true;
                }
                // With no shake running or left over, a frame is drawn if particles are alive or a
                // move or turn is unfinished. At rest it is drawn only for pending world updates,
                // messages, effects or health at zero or below.
                if (GameScreen.frameTime >= GameScreen.shakeEndTime && GameScreen.shakeX == 0 && GameScreen.shakeY == 0) {
                    if (Particles.activeHead.next != Particles.activeHead) {
                        return true;
                    }
                    if (GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY && GameScreen.currentHeading == GameScreen.targetHeading) {
                        if (WorldState.updatesPending) {
                            return true;
                        }
                        if (HudRenderer.messageCount > 0) {
                            return true;
                        }
                        if (GameScreen.effectCount > 0) {
                            return true;
                        }
                        if (PlayerState2.stats.getPrimaryA() <= 0) {
                            return true;
                        }
                        break;
                    }
                    return true;
                }
                return true;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16: {
                return true;
            }
            case 3: {
                return true;
            }
            case 8: {
                return GameFlow.pendingAdvanceFlag;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws a row of five 5x8 boxes with one of them filled, moving the filled box along on each
     * call. It flushes at once because it runs inside blocking loads. Calls less than 75 ms apart
     * return without drawing.
     */
    public static final void drawProgress() {
        final long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) - GameScreen.lastProgressTime < 75L) {
            return;
        }
        GameScreen.lastProgressTime = currentTimeMillis;
        int x = GameScreen.centerX - 17;
        final int y = GameScreen.centerY - 4;
        GameScreen.graphics.setColor(-16777216);
        GameScreen.graphics.fillRect(x, y, 35, 8);
        GameScreen.graphics.setColor(-5592406);
        for (int i = 0; i < 5; ++i) {
            if (i == GameScreen.progressIndex) {
                GameScreen.graphics.fillRect(x, y, 5, 8);
            }
            else {
                GameScreen.graphics.drawRect(x, y, 4, 7);
            }
            x += 7;
        }
        GameScreen.progressIndex = (GameScreen.progressIndex + 1) % 5;
        GameScreen.instance.flushGraphics();
    }

    /**
     * Work for state 4. It frees the old map and world, loads currentLevel, and shows the map name
     * and a progress bar. It then builds the level, restores a saved world when slot 1 is being
     * loaded, and places the player. A level that was not restored from a save is saved straight
     * away; the load flags are then cleared and play starts in state 1.
     */
    public static final void loadGame() throws Exception {
        GameFlow.titleImage = null;
        GameScreen.creditsText = null;
        MapRenderer.releaseMapData();
        WorldState.resetWorld();
        if (SoundManager.enabled) {
            SoundManager.stopAll();
        }
        System.gc();
        MapRenderer.loadMap(GameScreen.currentLevel);
        // The loading screen uses the new map's sky colour, so this step comes after loadMap.
        fillBackground(MapRenderer.skyColor);
        drawText(GameScreen.graphics, "Loading", GameScreen.centerX, GameScreen.centerY - 48, 17);
        drawText(GameScreen.graphics, MapRenderer.mapName, GameScreen.centerX, GameScreen.centerY - 36, 17, -1L);
        GameScreen.progressIndex = 0;
        drawProgress();
        if (WorldState.stateLoaded) {
            drawText(GameScreen.graphics, "Game Saved", GameScreen.centerX, GameScreen.viewHeight, 33);
        }
        else if (WorldState.restoredFromSave) {
            drawText(GameScreen.graphics, "Game Loaded", GameScreen.centerX, GameScreen.viewHeight, 33);
        }
        GameScreen.instance.flushGraphics();
        // Images, the font and the frame buffer are released before loadMapData reads the map
        // data.
        unloadImages(false);
        MapRenderer.loadMapData();
        drawProgress();
        WorldState.initLevel();
        if (WorldState.restoredFromSave && WorldState.loadedSlot == 1) {
            drawProgress();
            WorldState.loadWorld();
        }
        WorldState.restorePlayerPosition();
        updateView();
        HudRenderer.messageCount = 0;
        HudRenderer.pendingMessage = null;
        HudRenderer.defaultMessage.setLength(0);
        // The junction map is shown fully on the automap; other maps start with only the 3x3 area
        // around the player marked.
        if (GameScreen.currentLevel.equals("/junction.bsp")) {
            WorldState.revealAll();
        }
        else {
            markSeen();
        }
        PlayerState2.selectWeapon(PlayerState2.currentWeapon);
        final boolean isEndgame;
        if (!(isEndgame = GameScreen.currentLevel.equals("/endgame.bsp"))) {
            if (!WorldState.restoredFromSave) {
                WorldState.saveGame(GameScreen.currentLevel, GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading, false);
            }
            else {
                loadImages(true);
            }
        }
        else {
            loadImages(true);
        }
        WorldState.restoredFromSave = false;
        WorldState.stateLoaded = false;
        WorldState.loadedSlot = 0;
        // Keys pressed during the load are dropped.
        GameScreen.keyQueueSize = 0;
        Particles.clearParticles();
        requestUpdate();
        setState(1);
        if (SoundManager.enabled) {
            SoundManager.prefetchBackground();
        }
        if (isEndgame) {
            SoundManager.playTrack("/e.mid", true);
            SoundManager.playSlot(2);
        }
        System.gc();
    }

    /**
     * Frame work for state 2. Draws the view and particles, then steps BattleAction; while an
     * attacker's cooldown runs, the step and HUD are skipped. When a step finishes, the outcome
     * depends on the attacker. With no attacker, the target cell triggers and pendingAdvance is
     * set. An attacker with a pending target chains into the next action. Otherwise play goes
     * through WorldState.endTurn().
     */
    public static final void paintFrame() {
        boolean viewDrawn = true;
        if (GameScreen.updateRequested) {
            setPosition(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
            GameScreen.updateRequested = false;
            requestPaint();
            drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        }
        else if (Particles.activeHead.next != Particles.activeHead && (!GameScreen.slowBlit || GameScreen.frameTime - Particles.lastRenderTime >= 250L)) {
            requestPaint();
            drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        }
        else {
            viewDrawn = false;
        }
        Particles.renderParticles(GameScreen.graphics, viewDrawn);
        if (BattleAction.attacker != null && GameScreen.frameTime < BattleAction.cooldownEnd) {
            return;
        }
        // The step has finished: wait for the particles to die out before returning to state 1.
        if (GameScreen.pendingAdvance) {
            if (Particles.activeHead.next == Particles.activeHead) {
                if (BattleAction.attacker == null) {
                    WorldState.startTurn();
                }
                setState(1);
            }
        }
        else if (!BattleAction.tick(GameScreen.graphics)) {
            if (BattleAction.attacker == null) {
                WorldState.pickupAt(GameScreen.targetX, GameScreen.targetY, false);
                GameScreen.pendingAdvance = true;
            }
            else if (BattleAction.attacker.body.nextQueued != null) {
                // Chain to the attacker's queued follow-up action, aimed at that action's own
                // target.
                BattleAction.begin(BattleAction.attacker.body.nextQueued, BattleAction.attacker.body.nextQueued.body.attackTarget);
            }
            else {
                WorldState.pendingObject = null;
                WorldState.endTurn();
                GameScreen.pendingAdvance = true;
                requestUpdate();
            }
        }
        HudRenderer.drawAlerts(GameScreen.graphics);
        drawHud();
    }

    /**
     * Draws the 128x54 text box at the bottom of the view for states 5 and 6, showing up to four
     * lines from textScrollOffset. The line at revealLine types at 25 ms per character and hands
     * over to the next line when it is done, so a 20-character line finishes after 500 ms. State 6
     * adds the code field after the last line, and a scroll bar appears when there are more than
     * four lines.
     */
    public static final void drawTextBox() {
        if (GameScreen.currentText == null) {
            return;
        }
        GameScreen.graphics.setColor(-16777216);
        GameScreen.graphics.fillRect(GameScreen.centerX - 64, GameScreen.viewHeight - 54, 128, 54);
        // The border colour is different when pendingMonster is category 7 with subtype 5.
        if (PlayerState2.pendingMonster != null && PlayerState2.pendingMonster.info.category == 7 && PlayerState2.pendingMonster.info.subtype == 5) {
            GameScreen.graphics.setColor(-12599552);
        }
        else {
            GameScreen.graphics.setColor(-1);
        }
        GameScreen.graphics.drawRect(GameScreen.centerX - 64, GameScreen.viewHeight - 55, 127, 54);
        if (GameScreen.state == 6) {
            // blinking cursor in the code entry field
            final boolean cursorOn = (System.currentTimeMillis() / 300L & 1L) == 1L;
            final int length;
            if ((length = GameScreen.enteredCode.length()) < GameScreen.codeDisplay.length()) {
                // Alternate the next unfilled position between '_' and ' ' so it blinks.
                if (cursorOn && GameScreen.codeDisplay.charAt(length) == ' ') {
                    GameScreen.codeDisplay.setCharAt(length, '_');
                }
                else if (!cursorOn && GameScreen.codeDisplay.charAt(length) == '_') {
                    GameScreen.codeDisplay.setCharAt(length, ' ');
                }
            }
        }
        int y = GameScreen.viewHeight - 52;
        for (int line = 0; line < 4 && GameScreen.textScrollOffset + line < GameScreen.textLineCount; ++line) {
            final short lineStart = GameScreen.textLineBounds[(GameScreen.textScrollOffset + line) * 2];
            final short lineLength = GameScreen.textLineBounds[(GameScreen.textScrollOffset + line) * 2 + 1];
            int shown = 0;
            if (line == GameScreen.revealLine) {
                if ((shown = (int)(GameScreen.frameTime - GameScreen.textStartTime) / 25) >= lineLength) {
                    shown = lineLength;
                    ++GameScreen.revealLine;
                    GameScreen.textStartTime = GameScreen.frameTime;
                }
            }
            else if (line < GameScreen.revealLine) {
                shown = lineLength;
            }
            drawTextRange(GameScreen.graphics, GameScreen.currentText, GameScreen.centerX - 63, y, 0, lineStart, shown);
            y += 12;
        }
        if (GameScreen.state == 6 && GameScreen.revealLine == GameScreen.textLineCount) {
            final short lastLength = GameScreen.textLineBounds[(GameScreen.textLineCount - 1) * 2 + 1];
            // The code field sits one character past the end of the last line, at 7 pixels per
            // character.
            drawText(GameScreen.graphics, GameScreen.codeDisplay, GameScreen.centerX - 63 + (lastLength + 1) * 7, y - 12, 0, -1L);
        }
        // On the last page the bar runs to the end; otherwise the total is padded by four lines.
        if (GameScreen.textLineCount > 4) {
            if (GameScreen.textScrollOffset + 4 == GameScreen.textLineCount) {
                drawScrollBar(GameScreen.graphics, GameScreen.viewHeight - 54, 53, GameScreen.textScrollOffset, GameScreen.textLineCount, GameScreen.textLineCount);
                return;
            }
            drawScrollBar(GameScreen.graphics, GameScreen.viewHeight - 54, 53, GameScreen.textScrollOffset, GameScreen.textScrollOffset + 4, GameScreen.textLineCount + 4);
        }
    }

    /**
     * Map screen frame (state 3); mapDrawn marks that the full map has been drawn. The first tick
     * with no line effect running finishes any pending move without drawing view columns, then
     * draws the whole map. Later ticks redraw only the blinking player icon.
     */
    public static final void drawAutomapTick() {
        if (!GameScreen.mapDrawn && GameScreen.effectCount == 0) {
            GameScreen.mapDrawn = true;
            MapRenderer.skipColumnDraw = true;
            updateMovement();
            MapRenderer.skipColumnDraw = false;
            drawMap(GameScreen.graphics, true);
            return;
        }
        drawMap(GameScreen.graphics, false);
    }

    /**
     * Animation step for the profiling spin. It moves the current values toward the target by
     * moveDelta and turnDelta and renders. Once the heading arrives it prints render, blit and
     * flush figures and enters state 10, where any key returns to play. startProfiling adds 256
     * with turnDelta 4, so the spin takes 64 frames.
     */
    public static final void animateView() {
        if (GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY && GameScreen.currentHeading == GameScreen.targetHeading) {
            return;
        }
        GameScreen.lastMoveTime = GameScreen.frameTime;
        if (GameScreen.currentX < GameScreen.targetX) {
            GameScreen.currentX += GameScreen.moveDelta;
            if (GameScreen.currentX > GameScreen.targetX) {
                GameScreen.currentX = GameScreen.targetX;
            }
        }
        else if (GameScreen.currentX > GameScreen.targetX) {
            GameScreen.currentX -= GameScreen.moveDelta;
            if (GameScreen.currentX < GameScreen.targetX) {
                GameScreen.currentX = GameScreen.targetX;
            }
        }
        if (GameScreen.currentY < GameScreen.targetY) {
            GameScreen.currentY += GameScreen.moveDelta;
            if (GameScreen.currentY > GameScreen.targetY) {
                GameScreen.currentY = GameScreen.targetY;
            }
        }
        else if (GameScreen.currentY > GameScreen.targetY) {
            GameScreen.currentY -= GameScreen.moveDelta;
            if (GameScreen.currentY < GameScreen.targetY) {
                GameScreen.currentY = GameScreen.targetY;
            }
        }
        if (GameScreen.currentHeading < GameScreen.targetHeading) {
            GameScreen.currentHeading += GameScreen.turnDelta;
            if (GameScreen.currentHeading > GameScreen.targetHeading) {
                GameScreen.currentHeading = GameScreen.targetHeading;
            }
        }
        else if (GameScreen.currentHeading > GameScreen.targetHeading) {
            GameScreen.currentHeading -= GameScreen.turnDelta;
            if (GameScreen.currentHeading < GameScreen.targetHeading) {
                GameScreen.currentHeading = GameScreen.targetHeading;
            }
        }
        MapRenderer.setView(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
        requestPaint();
        drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        GameScreen.tickEnd = System.currentTimeMillis();
        if (GameScreen.profiling && GameScreen.currentHeading == GameScreen.targetHeading) {
            // averages over the 64 frames of a full turn
            final long renderTime = (GameScreen.renderTimeAcc > 64) ? GameScreen.renderTimeAcc : 64;
            // Each line shows the total ms, the ms per frame and the frames per second. Totals
            // below 64 are raised to 64, so the per-frame value is at least 1 and the
            // frames-per-second division never divides by zero.
            GameScreen.debugText.setLength(0);
            GameScreen.debugText.append("Rndr:");
            GameScreen.debugText.append(renderTime);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(renderTime / 64);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(1000L / (renderTime / 64));
            drawText(GameScreen.graphics, GameScreen.debugText, 0, 20, 0, -1L);
            final long drawTime = (GameScreen.drawTimeAcc > 64) ? GameScreen.drawTimeAcc : 64;
            GameScreen.debugText.setLength(0);
            GameScreen.debugText.append("Draw:");
            GameScreen.debugText.append(drawTime);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(drawTime / 64);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(1000L / (drawTime / 64));
            drawText(GameScreen.graphics, GameScreen.debugText, 0, 32, 0, -1L);
            final long flushTime = (GameScreen.flushTimeAcc > 64) ? GameScreen.flushTimeAcc : 64;
            GameScreen.debugText.setLength(0);
            GameScreen.debugText.append("Flsh:");
            GameScreen.debugText.append(flushTime);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(flushTime / 64);
            GameScreen.debugText.append(' ');
            GameScreen.debugText.append(1000L / (flushTime / 64));
            drawText(GameScreen.graphics, GameScreen.debugText, 0, 44, 0, -1L);
            GameScreen.forceUpdate = false;
            GameScreen.profiling = false;
            GameScreen.animating = false;
            setState(10);
        }
    }

    /**
     * Frame work for states 1, 9, 11 and 13. It handles death and timed events, lets the world
     * tick during a turn and steps movement. It then blits the view and draws particles, alerts
     * and the HUD.
     */
    public static final void renderGame() {
        if (GameScreen.animating) {
            animateView();
            return;
        }
        if (PlayerState2.stats.getPrimaryA() <= 0) {
            // Health at zero or below ends the frame here and die() takes over.
            PlayerState2.die();
            return;
        }
        if (WorldState.eventTime != 0L && GameScreen.frameTime >= WorldState.eventTime) {
            // A due timed event clears its time and resumes the trigger list after the stop index.
            WorldState.eventTime = 0L;
            WorldState.runTriggers(WorldState.eventSource, WorldState.stopIndex + 1, WorldState.stopMask);
        }
        // With no animation running, WorldState.turnRunning set and no line effect running, a
        // false result from tickGame skips drawing for this frame.
        if (!WorldState.animsPlaying && WorldState.turnRunning && GameScreen.effectCount == 0 && !WorldState.tickGame()) {
            return;
        }
        // Particles are dropped while the view is moving.
        if (GameScreen.currentX != GameScreen.targetX || GameScreen.currentY != GameScreen.targetY || GameScreen.currentHeading != GameScreen.targetHeading) {
            Particles.clearParticles();
        }
        updateMovement();
        boolean drawParticles = true;
        if (Particles.count > 0) {
            if (GameScreen.slowBlit && GameScreen.frameTime - Particles.lastRenderTime < 250L) {
                drawParticles = false;
            }
            else {
                requestPaint();
            }
        }
        drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        if (drawParticles) {
            Particles.renderParticles(GameScreen.graphics, true);
        }
        HudRenderer.drawAlerts(GameScreen.graphics);
        drawHud();
    }

    /**
     * Timed capture sequence run in state 11, with each step waiting for captureTime. Step 0
     * removes the actor from the world. Step 1, 100 ms later, grants and selects a weapon and
     * fills ammo slot 5. Step 2, 500 ms after that, shows the message and starts the next turn.
     */
    public static final void updateCapture() {
        final Actor captured = PlayerState2.dogTarget;
        if (GameScreen.frameTime < GameScreen.captureTime) {
            return;
        }
        switch (GameScreen.captureStep) {
            case 0: {
                final Node node = MapRenderer.things[(captured.flags & 0xFFFF) - 1];
                node.typeFlags |= 0x10000;
                captured.flags |= 0x20000;
                WorldState.dequeueActive(captured);
                WorldState.unlinkObject(captured);
                findTargetUnderCursor();
                requestUpdate();
                GameScreen.captureTime = GameScreen.frameTime + 100L;
                GameScreen.captureStep = 1;
                return;
            }
            case 1: {
                // The captured actor's info.value picks one of three weapons, 9, 10 or 11,
                // together with its weaponMask bit.
                if (captured.info.value == 294) {
                    PlayerState2.weaponMask |= 0x200;
                    PlayerState2.selectWeapon(9);
                }
                else if (captured.info.value == 467) {
                    PlayerState2.weaponMask |= 0x400;
                    PlayerState2.selectWeapon(10);
                }
                else {
                    PlayerState2.weaponMask |= 0x800;
                    PlayerState2.selectWeapon(11);
                }
                PlayerState2.ammo[5] = 0;
                // Ammo slot 5 is reset, then filled with five times the captured actor's maximum health.
                PlayerState2.addAmmo(5, captured.body.stats.getPrimaryB() * 5);
                SoundManager.playSlot(1);
                GameScreen.captureStep = 2;
                GameScreen.captureTime = GameScreen.frameTime + 500L;
                return;
            }
            case 2: {
                final StringBuffer message = new StringBuffer();
                message.setLength(0);
                // '|' separates lines for showText, so the message shows two lines and an empty
                // third.
                message.append("You captured|the ");
                message.append((Object) captured.info.name);
                message.append("!|");
                WorldState.eventSource = 0;
                showMessage(message, false);
                GameScreen.captureStep = 0;
                GameScreen.captureTime = 0L;
                requestUpdate();
                WorldState.startTurn();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the next actor type for the state 15 sequence by scanning map cells. Column
     * transitionIndex advances along row transitionSlot; when a cell holds no category 1 or 2
     * object, the next row restarts at column 1. If that cell is empty too, the map is freed, the
     * credits start and the method returns false. Otherwise the found info is copied onto
     * pendingObject.
     */
    public static final boolean updateTransitionSlot() {
        ++GameScreen.transitionIndex;
        Actor object = WorldState.getObjectAt(GameScreen.transitionIndex << 6, GameScreen.transitionSlot << 6);
        if (null == object || (object.info.category != 2 && object.info.category != 1)) {
            ++GameScreen.transitionSlot;
            GameScreen.transitionIndex = 1;
            object = WorldState.getObjectAt(GameScreen.transitionIndex << 6, GameScreen.transitionSlot << 6);
            if (null == object || (object.info.category != 2 && object.info.category != 1)) {
                MapRenderer.releaseMapData();
                WorldState.resetWorld();
                setState(16);
                return false;
            }
        }
        GameScreen.pendingObject.info = object.info;
        return true;
    }

    /**
     * Frame work for state 15, the sequence after the endgame. The first frame finds an actor two
     * cells right of and one cell above the player, offsets it by transitionBase and gives it the
     * first type. Later frames move it. Each time it stops with pendingAdvance set, the step goes
     * to 1 (walk to the player's x), 2 (attack through BattleAction) and 3 (walk back), then the
     * next type loads and the step returns to 0.
     */
    public static final void updateTransition() {
        if (GameScreen.transitionStep == 5) {
            return;
        }
        fillBackground(-16777216);
        requestUpdate();
        requestPaint();
        setPosition(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
        drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
        if (null != GameScreen.pendingObject) {
            drawText(GameScreen.graphics, GameScreen.pendingObject.info.name, GameScreen.viewWidth / 2, GameScreen.viewHeight, 33, -1L);
        }
        GameScreen.forceUpdate = true;
        if (null == GameScreen.pendingObject) {
            PlayerState2.invulnerable = true;
            GameScreen.pendingAdvance = true;
            final int cellX = GameScreen.currentX >> 6;
            final int cellY = GameScreen.currentY >> 6;
            GameScreen.pendingObject = WorldState.getObjectAt(cellX + 2 << 6, cellY - 1 << 6);
            // Skip actors in that cell's list that have no body.
            while (null != GameScreen.pendingObject && GameScreen.pendingObject.body == null) {
                GameScreen.pendingObject = GameScreen.pendingObject.cellNext;
            }
            if (null != GameScreen.pendingObject) {
                GameScreen.transitionBase = GameScreen.currentX - GameScreen.pendingObject.body.goalX;
                GameScreen.transitionSlot = cellY + 1;
                if (updateTransitionSlot()) {
                    GameScreen.pendingObject.setPosition(GameScreen.currentX - GameScreen.transitionBase, GameScreen.pendingObject.body.goalY);
                }
            }
        }
        else if (!GameScreen.pendingObject.stepTowardTarget() && GameScreen.pendingAdvance) {
            ++GameScreen.transitionStep;
            switch (GameScreen.transitionStep) {
                case 1: {
                    GameScreen.pendingObject.body.goalX = GameScreen.currentX;
                    break;
                }
                case 2: {
                    GameScreen.pendingAdvance = false;
                    GameScreen.pendingObject.activate();
                    BattleAction.begin(GameScreen.pendingObject, null);
                    setState(15);
                    break;
                }
                case 3: {
                    GameScreen.pendingObject.body.goalX = GameScreen.currentX + GameScreen.transitionBase;
                    break;
                }
                case 5: {
                    break;
                }
                default: {
                    if (updateTransitionSlot()) {
                        GameScreen.pendingObject.setPosition(GameScreen.currentX - GameScreen.transitionBase, GameScreen.pendingObject.body.goalY);
                    }
                    GameScreen.transitionStep = 0;
                    break;
                }
            }
        }
        else if ((GameScreen.pendingObject.flags & 0x10000) != 0x0) {
            if (!BattleAction.tick(GameScreen.graphics)) {
                GameScreen.pendingObject.flags &= ~0x10000;
            }
        }
        else {
            GameScreen.pendingAdvance = true;
        }
        GameScreen.instance.flushGraphics();
    }

    /**
     * Frame work for state 8. From menu step 20 upward the HUD is drawn under the menu. The soft
     * keys read Exit/Select on step 1, Back/Done at menu level 5 and Back/Select otherwise; when
     * softKeyLeft is -1 only Select is shown.
     */
    public static final void updateMenu() {
        if (GameFlow.menuStep >= 20) {
            drawHud();
        }
        GameFlow.drawMenu(GameScreen.graphics);
        if (GameFlow.softKeyLeft != -1) {
            if (GameFlow.menuStep == 1) {
                drawSoftKeys("Exit", "Select");
                return;
            }
            if (GameFlow.menuLevel == 5) {
                drawSoftKeys("Back", "Done");
                return;
            }
            drawSoftKeys("Back", "Select");
            return;
        }
        drawSoftKeys(null, "Select");
    }

    /**
     * Timed sequence for state 12, in three phases measured from fadeStartTime. From 0 to 750 ms
     * it lowers the eye; from 750 to 3000 ms it darkens the frame; after that it calls
     * GameFlow.openMenu(27).
     */
    public static final void updateFade() {
        if (GameScreen.frameTime < GameScreen.fadeStartTime + 750L) {
            final int elapsed = (int)(GameScreen.frameTime - GameScreen.fadeStartTime);
            // The eye drops by about one unit per 23 ms. At 750 ms, (750 << 16) / 192000 = 256 and
            // 8192 * 256 >> 16 = 32, so eyeHeight ends near 4 - 32 = -28.
            MapRenderer.eyeHeight = 4 - (8192 * ((elapsed << 16) / 192000) >> 16);
            requestUpdate();
            updateMovement();
            drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
            GameScreen.instance.flushGraphics();
            return;
        }
        if (GameScreen.frameTime < GameScreen.fadeStartTime + 3000L) {
            final int elapsed = (int)(GameScreen.frameTime - GameScreen.fadeStartTime - 750L);
            // The channel cap falls from 255 to 0 over 2250 ms: at elapsed 2250, (2250 << 16) /
            // 576000 = 256 and 65280 * 256 >> 16 = 255. Clamping the already darkened buffer each
            // frame keeps the picture getting darker.
            final int limit = 255 - (65280 * ((elapsed << 16) / 576000) >> 16);
            final int length = MapRenderer.frameBuffer.length;
            final int[] pixels = MapRenderer.frameBuffer;
            for (int i = 0; i < length; ++i) {
                int red = (pixels[i] & 0xFF0000) >> 16;
                int green = (pixels[i] & 0xFF00) >> 8;
                int blue = pixels[i] & 0xFF;
                if (red > limit) {
                    red = limit;
                }
                if (green > limit) {
                    green = limit;
                }
                if (blue > limit) {
                    blue = limit;
                }
                pixels[i] = (0xFF000000 | red << 16 | green << 8 | (blue & 0xFF));
            }
            drawViewport(GameScreen.graphics, GameScreen.offsetX, GameScreen.offsetY);
            GameScreen.instance.flushGraphics();
            return;
        }
        // After 3 seconds the fade hands over to menu 27.
        GameFlow.openMenu(27);
    }

    /**
     * Game loop. It sets up the translation, runs the splash and the startup loading, then opens
     * the title menu or the start level. Each pass waits for a frame, runs the state's work and
     * flushes. Any exception or error leaves the loop, frees the images and reports the error.
     */
    public final void run() {
        GameScreen.graphics.setColor(-16777216);
        GameScreen.graphics.fillRect(0, 0, GameScreen.graphics.getClipWidth(), GameScreen.graphics.getClipHeight());
        try {
            // Translate so that drawing coordinates start at the view's top-left corner; offsetX
            // and offsetY keep the amount for drawViewport.
            GameScreen.offsetX = GameScreen.viewX - GameScreen.graphics.getTranslateX();
            GameScreen.offsetY = GameScreen.viewY - GameScreen.graphics.getTranslateY();
            GameScreen.graphics.translate(GameScreen.offsetX, GameScreen.offsetY);
            showSplash(GameScreen.graphics);
            try {
                // A failed config load is ignored and the defaults stay.
                WorldState.loadConfig();
            }
            catch (final Exception ex) {}
            if (GameScreen.skipIntro) {
                loadLevel(GameScreen.startMap);
            }
            else {
                try {
                    Thread.sleep(1L);
                }
                catch (final InterruptedException ex) {}
                GameScreen.keyQueueSize = 0;
                GameFlow.openMenu(10);
            }
            // Most states draw inside the view box.
            GameScreen.graphics.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            while (true) {
                if (GameScreen.profiling) {
                    // While profiling, frames are not throttled; each frame's phase times are
                    // added up instead.
                    GameScreen.renderTimeAcc += MapRenderer.renderEndMillis - MapRenderer.renderStartMillis;
                    GameScreen.drawTimeAcc += GameScreen.drawEnd - GameScreen.drawStart;
                    GameScreen.flushTimeAcc += GameScreen.flushEnd - GameScreen.flushStart;
                    GameScreen.frameTimeAcc += GameScreen.tickEnd - GameScreen.frameStart;
                }
                else {
                    // Polls every millisecond until renderPaused is clear and needsRedraw wants a
                    // frame. frameTime is sampled on each poll.
                    do {
                        boolean paused;
                        do {
                            try {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException ex) {}
                            synchronized (GameScreen.pauseLock) {
                                paused = GameScreen.renderPaused;
                            }
                        } while (paused);
                        GameScreen.frameTime = System.currentTimeMillis();
                    } while (!needsRedraw());
                }
                GameScreen.frameStart = GameScreen.frameTime;
                // lastState records the state this frame starts in, so a setState during the frame
                // makes the next needsRedraw draw.
                GameScreen.lastState = GameScreen.state;
                // Per-frame order: keys, a line effect step, animations, then the state's own work.
                flushKeyQueue();
                updateEffects();
                WorldState.updateAnims();
                switch (GameScreen.state) {
                    case 1:
                    case 9: {
                        renderGame();
                        break;
                    }
                    case 2: {
                        paintFrame();
                        break;
                    }
                    case 3: {
                        drawAutomapTick();
                        break;
                    }
                    case 4: {
                        loadGame();
                        // The endgame map goes straight into the state 15 sequence.
                        if (GameScreen.currentLevel.compareTo("/endgame.bsp") == 0) {
                            setState(15);
                        }
                        break;
                    }
                    case 5: {
                        drawTextBox();
                        break;
                    }
                    case 6: {
                        // A scheduled code check is due: close the prompt and compare. A match
                        // resumes the triggers after the stop index.
                        if (GameScreen.codeTimeout != 0L && GameScreen.frameTime > GameScreen.codeTimeout) {
                            closeText();
                            if (GameScreen.enteredCode.toString().compareTo(WorldState.expectedCode.toString()) == 0) {
                                HudRenderer.pushMessage("Correct code!", true);
                                WorldState.runTriggers(WorldState.eventSource, WorldState.stopIndex + 1, WorldState.stopMask);
                                drawTextBox();
                                break;
                            }
                            if (GameScreen.enteredCode.length() != 0) {
                                HudRenderer.pushMessage("Invalid code!", true);
                            }
                        }
                        drawTextBox();
                        break;
                    }
                    case 7: {
                        drawIntro();
                        break;
                    }
                    case 8: {
                        updateMenu();
                        break;
                    }
                    case 11: {
                        renderGame();
                        updateCapture();
                        break;
                    }
                    case 12: {
                        updateFade();
                        break;
                    }
                    case 13: {
                        // State 13 returns to play once the particles are gone but still renders
                        // this frame. With slowBlit the particle repaint is skipped if the last
                        // one was less than 250 ms ago.
                        if (Particles.activeHead.next == Particles.activeHead) {
                            setState(1);
                        }
                        if (GameScreen.slowBlit && GameScreen.frameTime - Particles.lastRenderTime < 250L) {
                            renderGame();
                            break;
                        }
                        requestPaint();
                        renderGame();
                        break;
                    }
                    case 14: {
                        drawEnding();
                        break;
                    }
                    case 15: {
                        updateTransition();
                        break;
                    }
                    case 16: {
                        drawCredits();
                        break;
                    }
                    default:
                        break;
                }
                GameScreen.tickEnd = System.currentTimeMillis();
                if (GameScreen.showSoundDebug && GameScreen.state != 8) {
                    GameScreen.graphics.setColor(-1);
                    SoundManager.drawPlayerState(GameScreen.graphics, "neg:", 0, 20);
                    SoundManager.drawPlayerState(GameScreen.graphics, "pos:", 1, 32);
                    SoundManager.drawPlayerState(GameScreen.graphics, "dyn:", 2, 44);
                }
                if (GameScreen.showTiming && GameScreen.state != 8) {
                    // These values are copied to the last* fields only on frames that rendered the
                    // view, where setPosition or animateView set lastMoveTime to frameTime, so the
                    // overlay keeps the figures of the last real render.
                    final long renderTime = GameScreen.timingEnd - GameScreen.timingStart;
                    final long drawTime = GameScreen.drawEnd - GameScreen.drawStart;
                    final long flushTime = GameScreen.flushEnd - GameScreen.flushStart;
                    final long frameTime = GameScreen.tickEnd - GameScreen.frameStart;
                    if (GameScreen.lastMoveTime == GameScreen.frameTime) {
                        GameScreen.timingStart = 0L;
                        GameScreen.timingEnd = 0L;
                        GameScreen.drawStart = 0L;
                        GameScreen.drawEnd = 0L;
                        GameScreen.lastUpdateMs = renderTime;
                        GameScreen.lastFlushMs = flushTime;
                        GameScreen.lastFrameMs = frameTime;
                        GameScreen.lastDrawMs = drawTime;
                    }
                    GameScreen.graphics.setColor(-1);
                    GameScreen.debugText.setLength(0);
                    GameScreen.debugText.append("ms:");
                    GameScreen.debugText.append(GameScreen.lastUpdateMs);
                    GameScreen.debugText.append("/");
                    GameScreen.debugText.append(GameScreen.lastDrawMs);
                    GameScreen.debugText.append("/");
                    // The third figure is the frame time left over after rendering and blitting.
                    GameScreen.debugText.append(GameScreen.lastFrameMs - (GameScreen.lastUpdateMs + GameScreen.lastDrawMs));
                    GameScreen.debugText.append("/");
                    GameScreen.debugText.append(GameScreen.lastFlushMs);
                    drawText(GameScreen.graphics, GameScreen.debugText, 0, 20, 0, -1L);
                    GameScreen.debugText.setLength(0);
                    GameScreen.debugText.append("li:");
                    GameScreen.debugText.append(MapRenderer.wallsDrawn);
                    GameScreen.debugText.append('/');
                    GameScreen.debugText.append(MapRenderer.linesVisited);
                    GameScreen.debugText.append('/');
                    GameScreen.debugText.append(MapRenderer.wallSegs.length);
                    drawText(GameScreen.graphics, GameScreen.debugText, 0, 32, 0, -1L);
                    GameScreen.debugText.setLength(0);
                    GameScreen.debugText.append("sp:");
                    GameScreen.debugText.append(MapRenderer.spanWallsDrawn);
                    GameScreen.debugText.append('/');
                    GameScreen.debugText.append(MapRenderer.thingsVisited);
                    GameScreen.debugText.append('/');
                    GameScreen.debugText.append(MapRenderer.things.length);
                    drawText(GameScreen.graphics, GameScreen.debugText, 0, 44, 0, -1L);
                    GameScreen.debugText.setLength(0);
                    GameScreen.debugText.append("nd:");
                    GameScreen.debugText.append(MapRenderer.nodesVisited);
                    GameScreen.debugText.append('/');
                    GameScreen.debugText.append(MapRenderer.bspNodes.length);
                    drawText(GameScreen.graphics, GameScreen.debugText, 0, 56, 0, -1L);
                }
                GameScreen.flushStart = System.currentTimeMillis();
                this.flushGraphics();
                GameScreen.flushEnd = System.currentTimeMillis();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            unloadImages(false);
            DoomRPG.showError("DoomCanvas.run:" + ex.toString());
            return;
        }
        catch (final Error error) {
            error.printStackTrace();
            unloadImages(false);
            DoomRPG.showError("DoomCanvas.run Error:" + error.toString());
            return;
        }
    }

    /**
     * Draws a 7-pixel wide bar at the right edge of the text box: arrows at both ends, a track
     * between them and a thumb whose height is the bar height divided by the page count,
     * ceil(total / visible). With first 2, last 6, total 14 and height 53: visible is 4, pages 4,
     * thumb 13, ratio (2 << 16) / (13 << 8) = 39, thumbY 39 * (40 << 8) >> 16 = 6, plus 7 for the
     * arrow gives 13.
     */
    public static final void drawScrollBar(final Graphics graphics, final int top, final int height, final int first, final int last, final int total) {
        final int visible;
        if ((visible = last - first) == 0) {
            return;
        }
        final int thumbHeight = height / ((total + visible - 1) / visible);
        final int ratio = (first << 16) / (total - 1 << 8);
        int thumbY = ratio * (height - thumbHeight << 8) >> 16;
        // At the end the thumb sits against the bottom arrow.
        if (last == total) {
            thumbY = height - 14 - thumbHeight;
        }
        final int right = GameScreen.centerX + 65;
        thumbY += 7;
        // Anchor 24 is TOP|RIGHT and anchor 40 is BOTTOM|RIGHT.
        drawImageRegion(GameFlow.scrollArrows, 0, 0, 7, 7, 0, right, top, 24);
        drawImageRegion(GameFlow.scrollArrows, 0, 7, 7, 7, 0, right, top + height, 40);
        graphics.setColor(-7829368);
        graphics.fillRect(right - 7, top + 7, 7, height - 14);
        graphics.setColor(-2236963);
        graphics.fillRect(right - 7, top + thumbY, 7, thumbHeight);
        graphics.setColor(-16777216);
        graphics.drawRect(right - 7, top + thumbY, 6, thumbHeight - 1);
        graphics.drawRect(right - 7, top, 6, height - 1);
    }

    /**
     * Draws a String whole by copying it into debugText.
     */
    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        GameScreen.debugText.setLength(0);
        GameScreen.debugText.append(text);
        drawText(graphics, GameScreen.debugText, x, y, anchor, -1L);
    }

    /**
     * Draws text typed out since startTime at one character per 25 ms. A startTime of -1 gives
     * either a large count or, after the int cast of the big millisecond value, a negative one;
     * drawTextRange treats both as the whole text.
     */
    public static final void drawText(final Graphics graphics, final StringBuffer text, final int x, final int y, final int anchor, final long startTime) {
        drawTextRange(graphics, text, x, y, anchor, 0, (int)(GameScreen.frameTime - startTime) / 25);
    }

    public static final void drawTextRange(final Graphics graphics, final StringBuffer text, int x, int y, final int anchor, final int start, final int count) {
        if (count == 0) {
            return;
        }
        int length;
        if ((length = text.length() - start) > count && count >= 0) {
            length = count;
        }
        if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= 7 * length;
        }
        else if ((anchor & Graphics.HCENTER) != 0x0) {
            // (length << 16) / 512 is length * 128, which is half the character count in 8.8 fixed
            // point; multiplying by 7 and shifting right by 8 gives pixels.
            final int half = (length << 16) / 512;
            x -= half * 7 >> 8;
        }
        final int left = x;
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= 12;
        }
        else if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= 6;
        }
        final int end = start + length;
        for (int i = start; i < end; ++i) {
            final char ch;
            if ((ch = text.charAt(i)) == '\n') {
                y += 12;
                x = left;
            }
            else {
                if (ch != ' ') {
                    // the font sheet starts at '!' and has 16 glyphs per row
                    final int glyph = ch - 33;
                    // Glyph number g sits at column g & 15 and row g >> 4 of the sheet.
                    drawImageRegion(GameScreen.fontImage, (glyph & 0xF) * 9, ((glyph & 0xF0) >> 4) * 12, 9, 12, 0, x, y, 0);
                }
                x += 7;
            }
        }
    }

    /**
     * Marks the target cell and its eight neighbours as seen on the 32x32 grid by setting bit 0x10
     * in tileFlags, which drawMap reads. Neighbours with bit 0x2 are left out, but the centre cell
     * is always marked. Nothing happens if the centre is already marked or lies off the grid.
     */
    public static final void markSeen() {
        final int cellX = GameScreen.targetX >> 6;
        final int cellY = GameScreen.targetY >> 6;
        if (cellX >= 0 && cellX < 32 && cellY >= 0 && cellY < 32) {
            if ((MapRenderer.tileFlags[cellX + cellY * 32] & 0x10) != 0x0) {
                return;
            }
            for (int y = cellY - 1; y <= cellY + 1; ++y) {
                if (y >= 0 && y < 32) {
                    for (int x = cellX - 1; x <= cellX + 1; ++x) {
                        if (x >= 0 && x < 32 && ((MapRenderer.tileFlags[y * 32 + x] & 0x2) == 0x0 || (x == cellX && y == cellY))) {
                            MapRenderer.tileFlags[y * 32 + x] |= 0x10;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the automap as 32x32 cells of viewHeight / 32 pixels each, centred on the view. A full
     * draw paints seen cells, category 2 objects in seen cells, marked category 14 and 15 things
     * as 64-unit lines, and flagged wall segments. Every call then draws the blinking player icon.
     */
    public static final void drawMap(final Graphics graphics, final boolean full) {
        final int cell = GameScreen.viewHeight / 32;
        final int left = GameScreen.centerX - cell * 16;
        final int top = GameScreen.centerY - cell * 16;
        // World-to-screen conversion: (w << 16) / scale is the pixel position times 256, rounded
        // by adding 128 and shifting right by 8. With a cell size of 4 the scale is 4096, so w =
        // 96 becomes 1536, and (1536 + 128) >> 8 = 6 pixels, which lies inside cell 1.
        final int scale = 4194304 / (cell << 8);
        if (full) {
            fillBackground(-16777216);
            int rowBase = 0;
            for (int row = 0; row < 32; ++row) {
                for (int col = 0; col < 32; ++col) {
                    final byte flags = MapRenderer.tileFlags[rowBase + col];
                    boolean seen = false;
                    // A cell is painted if markSeen set bit 0x10 and bit 0x1 is clear; bit 0x4
                    // picks the colour.
                    if ((flags & 0x10) != 0x0 && (flags & 0x1) == 0x0) {
                        seen = true;
                        if ((flags & 0x4) != 0x0) {
                            graphics.setColor(-22016);
                        }
                        else {
                            graphics.setColor(-10092544);
                        }
                        graphics.fillRect(left + cell * col, top + cell * row, cell, cell);
                    }
                    for (Actor actor = WorldState.objectGrid[rowBase + col]; actor != null; actor = actor.cellNext) {
                        if (seen && actor.info.category == 2) {
                            graphics.setColor(-13387008);
                            graphics.fillRect(left + cell * col + cell / 2, top + cell * row + cell / 2, cell / 2, cell / 2);
                        }
                    }
                }
                rowBase += 32;
            }
            rowBase = 0;
            for (int row = 0; row < 32; ++row) {
                for (int col = 0; col < 32; ++col) {
                    for (Actor actor = WorldState.objectGrid[rowBase + col]; actor != null; actor = actor.cellNext) {
                        final Node node;
                        // Only things whose node has bit 0x10000000 are drawn. Bits 0x80000 and
                        // 0x100000 give a horizontal line and anything else a vertical one, each
                        // 64 units long through the node.
                        if ((actor.info.category == 14 || actor.info.category == 15)
                                && ((node = MapRenderer.things[(actor.flags & 0xFFFF) - 1]).typeFlags & 0x10000000) != 0x0) {
                            if ((node.typeFlags & 0x40000) != 0x0) {
                                graphics.setColor(-3407872);
                            }
                            else {
                                graphics.setColor(-7864320);
                            }
                            int x1;
                            int x2;
                            int y1;
                            int y2;
                            if ((node.typeFlags & 0x80000) != 0x0) {
                                x1 = (node.x - 32 << 16) / scale;
                                x2 = (node.x + 32 << 16) / scale;
                                y1 = y2 = (node.y << 16) / scale;
                            }
                            else if ((node.typeFlags & 0x100000) != 0x0) {
                                x1 = (node.x - 32 << 16) / scale;
                                x2 = (node.x + 32 << 16) / scale;
                                y1 = y2 = (node.y << 16) / scale;
                            }
                            else if ((node.typeFlags & 0x400000) != 0x0) {
                                x1 = x2 = (node.x << 16) / scale;
                                y1 = (node.y - 32 << 16) / scale;
                                y2 = (node.y + 32 << 16) / scale;
                            }
                            else {
                                x1 = x2 = (node.x << 16) / scale;
                                y1 = (node.y - 32 << 16) / scale;
                                y2 = (node.y + 32 << 16) / scale;
                            }
                            graphics.drawLine(left + (x1 + 128 >> 8), top + (y1 + 128 >> 8), left + (x2 + 128 >> 8), top + (y2 + 128 >> 8));
                        }
                    }
                }
                rowBase += 32;
            }
            graphics.setColor(-3407872);
            for (int i = 0; i < MapRenderer.wallSegs.length; ++i) {
                final Line line;
                // Only segments with flag 0x80 are drawn; flag 0x4 picks the colour.
                if (((line = MapRenderer.wallSegs[i]).lineFlags & 0x80) != 0x0) {
                    final int x1 = (line.start.x << 16) / scale;
                    final int y1 = (line.start.y << 16) / scale;
                    final int x2 = (line.end.x << 16) / scale;
                    final int y2 = (line.end.y << 16) / scale;
                    if ((line.lineFlags & 0x4) != 0x0) {
                        graphics.setColor(-3368704);
                    }
                    else {
                        graphics.setColor(-3407872);
                    }
                    graphics.drawLine(left + (x1 + 128 >> 8), top + (y1 + 128 >> 8), left + (x2 + 128 >> 8), top + (y2 + 128 >> 8));
                }
            }
        }
        // The blink phase flips every 333 ms.
        if (GameScreen.frameTime > GameScreen.blinkTime) {
            GameScreen.blinkTime = GameScreen.frameTime + 333L;
            GameScreen.blinkOn = !GameScreen.blinkOn;
        }
        // The icon sheet has one 6x6 frame per direction, stacked in rows: heading 64 and any
        // non-cardinal heading use row 0, 192 row 1, 0 row 2 and 128 row 3. The blink frames start
        // 24 rows below.
        int direction = 0;
        switch (GameScreen.targetHeading & 0xFF) {
            case 0: {
                direction = 2;
                break;
            }
            case 128: {
                direction = 3;
                break;
            }
            case 192: {
                direction = 1;
                break;
            }
            default:
                break;
        }
        int iconY = direction * 6;
        if (GameScreen.blinkOn) {
            iconY += 24;
        }
        // Icon centre: a position of x = 96 gives 4 * 64 / 64 + 2 = 6 pixels from the map's left
        // edge, which matches the cell grid drawn above.
        drawImageRegion(GameScreen.playerIcon, 0, iconY, 6, 6, 0, left + cell * (GameScreen.currentX - 32) / 64 + cell / 2, top + cell * (GameScreen.currentY - 32) / 64 + cell / 2, 3);
    }

    /**
     * Loads an image resource and adds the heap it took, measured between two collections, to
     * memoryUsed. An IOException from createImage passes to the caller.
     */
    public static final Image loadImage(final String name) throws IOException {
        System.gc();
        final long freeMemory = DoomRPG.runtime.freeMemory();
        final Image image = Image.createImage(name);
        System.gc();
        GameScreen.memoryUsed = (int)(GameScreen.memoryUsed + (freeMemory - DoomRPG.runtime.freeMemory()));
        return image;
    }

    /**
     * Loads the HUD, cursor, particle and icon images, drawing progress between groups when asked,
     * and allocates a frame buffer of MapRenderer's width times its height. The font loads only if
     * it is absent. The requestUpdate makes the next frame render into the new buffer.
     */
    public static final void loadImages(final boolean showProgress) throws Exception {
        if (GameScreen.fontImage == null) {
            GameScreen.fontImage = loadImage("/a.png");
        }
        GameScreen.playerIcon = loadImage("/b.png");
        if (showProgress) {
            drawProgress();
        }
        HudRenderer.tileImage = loadImage("/k.png");
        HudRenderer.healthIcons = loadImage("/l.png");
        HudRenderer.ammoIcons = loadImage("/m.png");
        HudRenderer.hitArrows = loadImage("/n.png");
        HudRenderer.compassImage = loadImage("/o.png");
        if (showProgress) {
            drawProgress();
        }
        GameFlow.cursorImage = loadImage("/p.png");
        GameFlow.scrollArrows = loadImage("/q.png");
        if (showProgress) {
            drawProgress();
        }
        Particles.particleSheet = loadImage("/r.png");
        if (showProgress) {
            drawProgress();
        }
        // 88 rows times the view width, so a 176-pixel wide view gives 15488 ints.
        MapRenderer.frameBuffer = new int[MapRenderer.screenWidth * MapRenderer.screenHeight];
        requestUpdate();
    }

    /**
     * Frees the images and the frame buffer. keepFont keeps the font, the cursor and the scroll
     * arrows, so text can still be drawn. No view may be blitted until loadImages allocates the
     * buffer again.
     */
    public static final void unloadImages(final boolean keepFont) {
        if (!keepFont) {
            GameScreen.fontImage = null;
            GameFlow.cursorImage = null;
            GameFlow.scrollArrows = null;
        }
        GameScreen.playerIcon = null;
        HudRenderer.tileImage = null;
        HudRenderer.healthIcons = null;
        HudRenderer.ammoIcons = null;
        HudRenderer.hitArrows = null;
        HudRenderer.compassImage = null;
        Particles.particleSheet = null;
        GameScreen.memoryUsed = 0;
        MapRenderer.frameBuffer = null;
        System.gc();
    }

    /**
     * Unless skipIntro is set, shows four 128x128 splash frames cut from one vertically stacked
     * image, each for three seconds or until a key is pressed. It then initializes the renderer,
     * HUD buffers, entity definitions, world pools, player, particles and images in that order,
     * collecting garbage between steps. Last it loads the title image and opens menu 10.
     */
    public static final void showSplash(final Graphics graphics) throws Exception {
        final Runtime runtime = DoomRPG.runtime;
        if (!GameScreen.skipIntro) {
            final Image splash = loadImage("/g.png");
            for (int i = 0; i < 4; ++i) {
                // Frame i is the region at y = 128 * i, centred on the view; anchor 3 is
                // HCENTER|VCENTER.
                drawImageRegion(splash, 0, 128 * i, 128, 128, 0, GameScreen.centerX, GameScreen.centerY, 3);
                GameScreen.instance.flushGraphics();
                final long startTime = System.currentTimeMillis();
                // each splash page stays up to three seconds or until a key is pressed
                do {
                    Thread.sleep(10L);
                    synchronized (GameScreen.instance) {
                        if (GameScreen.splashSkipped) {
                            GameScreen.splashSkipped = false;
                            break;
                        }
                    }
                } while (System.currentTimeMillis() - startTime < 3000L);
            }
        }
        System.gc();
        fillBackground(-16777216);
        drawProgress();
        runtime.freeMemory();
        MapRenderer.initialize();
        System.gc();
        runtime.freeMemory();
        drawProgress();
        HudRenderer.allocateBuffers();
        System.gc();
        runtime.freeMemory();
        drawProgress();
        EntityDef.load();
        System.gc();
        runtime.freeMemory();
        WorldState.initPools();
        System.gc();
        runtime.freeMemory();
        PlayerState2.init();
        System.gc();
        runtime.freeMemory();
        Particles.initParticles();
        System.gc();
        runtime.freeMemory();
        loadImages(true);
        GameFlow.titleImage = loadImage("/j.png");
        GameFlow.openMenu(10);
    }

    /**
     * Closes the text box and returns to state 1. If a looping track is playing, it is stopped and
     * the current weapon is selected again.
     */
    public static final void closeText() {
        if (SoundManager.looping) {
            SoundManager.stopTrack();
            PlayerState2.selectWeapon(PlayerState2.currentWeapon);
        }
        GameScreen.currentText = null;
        setState(1);
        requestPaint();
        System.gc();
    }

    /**
     * Splits text on '|' into textLineBounds pairs and resets the scrolling and typing. The text
     * after the last '|' is also a line, so "a|b|" gives three lines, the last of them empty. Call
     * it after setState: in state 6 it also fills codeDisplay with one '_' per expected digit.
     */
    public static final void showText(final StringBuffer text, final boolean waitInput) {
        int i = 0;
        int lineStart = 0;
        GameScreen.textLineCount = 0;
        GameScreen.currentText = text;
        final int length = text.length();
        // lines are separated by '|'
        for (; i < length; ++i) {
            if (text.charAt(i) == '|') {
                GameScreen.textLineBounds[GameScreen.textLineCount * 2] = (short)lineStart;
                GameScreen.textLineBounds[GameScreen.textLineCount * 2 + 1] = (short)(i - lineStart);
                ++GameScreen.textLineCount;
                lineStart = i + 1;
            }
        }
        // The closing segment is recorded before the count is raised, so textLineCount ends up one
        // more than the number of separators.
        GameScreen.textLineBounds[GameScreen.textLineCount * 2] = (short)lineStart;
        GameScreen.textLineBounds[GameScreen.textLineCount * 2 + 1] = (short)(length - lineStart);
        if (GameScreen.state == 6) {
            GameScreen.codeDisplay.setLength(0);
            for (int j = 0; j < WorldState.expectedCode.length(); ++j) {
                GameScreen.codeDisplay.append("_");
            }
        }
        ++GameScreen.textLineCount;
        GameScreen.textScrollOffset = 0;
        GameScreen.textStartTime = GameScreen.frameTime;
        GameScreen.revealLine = 0;
        GameScreen.textWaitInput = waitInput;
    }

    /**
     * Opens the text box in state 5. setState comes first so that showText sees the new state.
     */
    public static final void showMessage(final StringBuffer text, final boolean waitInput) {
        setState(5);
        showText(text, waitInput);
    }

    /**
     * Opens code entry in state 6 with an empty code. showText runs after setState so that it
     * builds codeDisplay.
     */
    public static final void showPrompt(final StringBuffer text) {
        setState(6);
        showText(text, false);
        GameScreen.enteredCode.setLength(0);
    }

    /**
     * Renders the view for the given position through MapRenderer.setView and, in every state but
     * 15, draws the weapon at the shake offset, raised 10 pixels on capture step 2. It stamps
     * lastMoveTime, which the timing overlay uses to pick out rendered frames.
     */
    public static final void setPosition(final int x, final int y, final int heading) {
        GameScreen.lastMoveTime = GameScreen.frameTime;
        GameScreen.timingStart = System.currentTimeMillis();
        MapRenderer.setView(x, y, heading);
        if (GameScreen.state != 15) {
            BattleAction.drawWeapon(GameScreen.graphics, GameScreen.shakeX, GameScreen.shakeY - ((GameScreen.captureStep == 2) ? 10 : 0));
        }
        GameScreen.timingEnd = System.currentTimeMillis();
    }

    /**
     * Takes one animation step when an update has been requested. It moves currentX, currentY and
     * currentHeading toward the target by moveDelta or turnDelta, clamping at the target, renders,
     * and requests another step until all three arrive. Arriving at the cell runs actOnCursor and
     * finishing a turn runs updateView. With stepDivisor 4, a move from x = 96 to 160 takes four
     * frames: 112, 128, 144 and 160.
     */
    public static final void updateMovement() {
        if (!GameScreen.updateRequested) {
            return;
        }
        GameScreen.updateRequested = false;
        final boolean wasAtTarget = GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY;
        final boolean wasFacingTarget = GameScreen.currentHeading == GameScreen.targetHeading;
        if (GameScreen.currentX < GameScreen.targetX) {
            GameScreen.currentX += GameScreen.moveDelta;
            if (GameScreen.currentX > GameScreen.targetX) {
                GameScreen.currentX = GameScreen.targetX;
            }
        }
        else if (GameScreen.currentX > GameScreen.targetX) {
            GameScreen.currentX -= GameScreen.moveDelta;
            if (GameScreen.currentX < GameScreen.targetX) {
                GameScreen.currentX = GameScreen.targetX;
            }
        }
        if (GameScreen.currentY < GameScreen.targetY) {
            GameScreen.currentY += GameScreen.moveDelta;
            if (GameScreen.currentY > GameScreen.targetY) {
                GameScreen.currentY = GameScreen.targetY;
            }
        }
        else if (GameScreen.currentY > GameScreen.targetY) {
            GameScreen.currentY -= GameScreen.moveDelta;
            if (GameScreen.currentY < GameScreen.targetY) {
                GameScreen.currentY = GameScreen.targetY;
            }
        }
        if (GameScreen.currentHeading < GameScreen.targetHeading) {
            GameScreen.currentHeading += GameScreen.turnDelta;
            if (GameScreen.currentHeading > GameScreen.targetHeading) {
                GameScreen.currentHeading = GameScreen.targetHeading;
            }
        }
        else if (GameScreen.currentHeading > GameScreen.targetHeading) {
            GameScreen.currentHeading -= GameScreen.turnDelta;
            if (GameScreen.currentHeading < GameScreen.targetHeading) {
                GameScreen.currentHeading = GameScreen.targetHeading;
            }
        }
        // On the map screen the move completes in a single step.
        if (GameScreen.state == 3) {
            GameScreen.currentX = GameScreen.targetX;
            GameScreen.currentY = GameScreen.targetY;
            GameScreen.currentHeading = GameScreen.targetHeading;
        }
        setPosition(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading);
        if (!wasAtTarget && GameScreen.currentX == GameScreen.targetX && GameScreen.currentY == GameScreen.targetY) {
            actOnCursor();
        }
        if (!wasFacingTarget && GameScreen.currentHeading == GameScreen.targetHeading) {
            updateView();
        }
        if (GameScreen.currentHeading != GameScreen.targetHeading || GameScreen.currentY != GameScreen.targetY || GameScreen.currentX != GameScreen.targetX) {
            requestUpdate();
        }
        requestPaint();
    }

    /**
     * If a paint is pending, blits the rendered frame buffer into the view, 20 rows below the view
     * top and offset by any shake. The Graphics translation is removed for the blit and restored
     * afterwards.
     */
    public static final void drawViewport(final Graphics graphics, final int dx, final int dy) {
        if (!GameScreen.paintRequested) {
            return;
        }
        GameScreen.paintRequested = false;
        if (!GameScreen.slowBlit) {
            if (GameScreen.frameTime < GameScreen.shakeEndTime) {
                if (!GameScreen.noShake) {
                    // (random & 0xFFFF) is non-negative, so the offset lies in
                    // -shakeAmount..shakeAmount - 1; an amount of 4 gives -4 to 3.
                    GameScreen.shakeX = (DoomRPG.random.nextInt() & 0xFFFF) % (GameScreen.shakeAmount * 2) - GameScreen.shakeAmount;
                }
                GameScreen.shakeY = (DoomRPG.random.nextInt() & 0xFFFF) % (GameScreen.shakeAmount * 2) - GameScreen.shakeAmount;
            }
            else if (GameScreen.shakeX != 0 || GameScreen.shakeY != 0) {
                GameScreen.shakeY = 0;
                GameScreen.shakeX = 0;
            }
        }
        graphics.translate(-dx, -dy);
        GameScreen.drawStart = System.currentTimeMillis();
        final int x = GameScreen.shakeX + dx;
        final int y = GameScreen.shakeY + dy + 20;
        if (GameScreen.splitBlits > 0) {
            // Strips are screenHeight / splitBlits rows tall, and the last one takes the
            // remainder: 88 rows in 3 strips are 29, 29 and 30 rows.
            final int stripHeight = MapRenderer.screenHeight / GameScreen.splitBlits;
            for (int i = 0; i < GameScreen.splitBlits - 1; ++i) {
                drawPixelStrip(graphics, i * stripHeight, stripHeight, x, y);
            }
            final int lastRow = (GameScreen.splitBlits - 1) * stripHeight;
            drawPixelStrip(graphics, lastRow, MapRenderer.screenHeight - lastRow, x, y);
        }
        else {
            drawPixelStrip(graphics, 0, MapRenderer.screenHeight, x, y);
        }
        GameScreen.drawEnd = System.currentTimeMillis();
        if (GameScreen.slowBlit) {
            // With slowBlit the blit time is added to Particles.blitTime.
            Particles.blitTime += GameScreen.drawEnd - GameScreen.drawStart;
        }
        graphics.translate(dx, dy);
    }

    /**
     * Copies rows row to row + rows - 1 of the frame buffer, whose scanline is screenWidth ints,
     * to the matching rows at x, y; alpha is ignored.
     */
    private static void drawPixelStrip(final Graphics graphics, final int row, final int rows, final int x, final int y) {
        graphics.drawRGB(MapRenderer.frameBuffer, MapRenderer.screenWidth * row, MapRenderer.screenWidth, x, y + row, MapRenderer.screenWidth, rows, false);
    }

    /**
     * Starts a benchmark spin of one full turn at 4 units per frame, which is 64 frames. run()
     * sums the timings, and animateView reports them and enters state 10.
     */
    public static final void startProfiling() {
        System.gc();
        GameScreen.turnDelta = 4;
        GameScreen.targetHeading += 256;
        GameScreen.animating = true;
        GameScreen.profiling = true;
        GameScreen.flushTimeAcc = 0L;
        GameScreen.renderTimeAcc = 0L;
        GameScreen.drawTimeAcc = 0L;
        GameScreen.frameTimeAcc = 0L;
        setState(9);
    }

    /**
     * Little-endian 16-bit read: the bytes 0x34, 0x12 give 0x1234. Values with the top bit set
     * come out negative.
     */
    public static final short readShort(final byte[] array, final int offset) {
        return (short)((array[offset] & 0xFF) + (array[offset + 1] << 8 & 0xFF00));
    }

    /**
     * Little-endian 32-bit read, low byte first.
     */
    public static final int readInt(final byte[] array, final int offset) {
        return array[offset + 3] << 24 & 0xFF000000 | array[offset + 2] << 16 & 0xFF0000 | array[offset + 1] << 8 & 0xFF00 | array[offset] & 0xFF;
    }

    /**
     * Runs many garbage collections and free-memory queries in a row, stops any vibration with
     * vibrate(0) and lists the record stores; every result is discarded.
     */
    public static final void compactMemory() {
        final Runtime runtime = DoomRPG.runtime;
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        DoomRPG.display.vibrate(0);
        System.gc();
        RecordStore.listRecordStores();
        System.gc();
    }

    /**
     * Draws a width x height region, taken from srcX, srcY of the image, at x, y with the given
     * anchor, using drawRegion by default. With slowDrawRegion it applies the anchor itself,
     * intersects the region with the clip, clips to that part and draws the whole image shifted by
     * srcX, srcY so that only the region shows; the old clip is then restored.
     */
    public static final void drawImageRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor) {
        if (!GameScreen.slowDrawRegion) {
            GameScreen.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            return;
        }
        // draws the whole image through a clip rectangle instead of drawRegion
        final int clipX = GameScreen.graphics.getClipX();
        final int clipY = GameScreen.graphics.getClipY();
        final int clipWidth = GameScreen.graphics.getClipWidth();
        final int clipHeight = GameScreen.graphics.getClipHeight();
        GameScreen.graphics.getTranslateX();
        GameScreen.graphics.getTranslateY();
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= height;
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= width;
        }
        // Skip the draw entirely when the region lies outside the clip.
        if (x + width > clipX && x < clipX + clipWidth && y + height > clipY && y < clipY + clipHeight) {
            int visibleX = x;
            int visibleY = y;
            int visibleWidth = width;
            int visibleHeight = height;
            if (visibleX < clipX) {
                final int cut = clipX - visibleX;
                visibleWidth -= cut;
                visibleX = clipX;
            }
            else if (visibleX + visibleWidth > clipX + clipWidth) {
                visibleWidth -= visibleX + visibleWidth - (clipX + clipWidth);
            }
            if (visibleY < clipY) {
                final int cut = clipY - visibleY;
                visibleHeight -= cut;
                visibleY = clipY;
            }
            else if (visibleY + visibleHeight > clipY + clipHeight) {
                visibleHeight -= visibleY + visibleHeight - (clipY + clipHeight);
            }
            if (visibleWidth > 0 && visibleHeight > 0) {
                GameScreen.graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
                GameScreen.graphics.drawImage(image, x - srcX, y - srcY, 0);
                GameScreen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Shows a loading notice, then frees the level and every image except the font, cursor and
     * scroll arrows. It reloads the title and game images and starts the title music; load
     * failures are ignored.
     */
    public static final void returnToTitle() {
        fillBackground(-16777216);
        drawText(GameScreen.graphics, "Loading...", GameScreen.centerX, GameScreen.centerY - 24, 17);
        drawSoftKeys(null, null);
        GameScreen.instance.flushGraphics();
        MapRenderer.releaseMapData();
        WorldState.resetWorld();
        unloadImages(true);
        try {
            GameFlow.titleImage = loadImage("/j.png");
            loadImages(true);
        }
        catch (final Exception ex) {}
        SoundManager.playTrack("/t.mid", true);
        SoundManager.playSlot(2);
    }

    /**
     * Fills the whole screen except the bottom 20 rows with the colour, in screen coordinates,
     * leaving the soft key bar alone. The translation and clip are put back afterwards.
     */
    public static final void fillBackground(final int color) {
        final int clipX = GameScreen.graphics.getClipX();
        final int clipY = GameScreen.graphics.getClipY();
        final int clipWidth = GameScreen.graphics.getClipWidth();
        final int clipHeight = GameScreen.graphics.getClipHeight();
        final int x = GameScreen.graphics.getTranslateX();
        final int y = GameScreen.graphics.getTranslateY();
        GameScreen.graphics.translate(-x, -y);
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 20);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 20);
        GameScreen.graphics.translate(x, y);
        GameScreen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the HUD layers in order: side bars, messages, status bar, then the grid.
     */
    private static void drawHud() {
        HudRenderer.drawSideBars(GameScreen.graphics);
        HudRenderer.drawMessages(GameScreen.graphics);
        HudRenderer.drawStatusBar(GameScreen.graphics);
        HudRenderer.drawGrid(GameScreen.graphics);
    }

    /**
     * Draws the soft key bar over the bottom 19 screen rows: a tiled background and, for each
     * non-null label, a two-pixel divider 52 pixels in from that edge. Each label is centred at x
     * = 26 on the left or 28 pixels from the right edge, and a null label leaves that side blank.
     * Does nothing when softKeysEnabled is false.
     */
    public static final void drawSoftKeys(final String left, final String right) {
        if (!GameScreen.softKeysEnabled) {
            return;
        }
        final int clipX = GameScreen.graphics.getClipX();
        final int clipY = GameScreen.graphics.getClipY();
        final int clipWidth = GameScreen.graphics.getClipWidth();
        final int clipHeight = GameScreen.graphics.getClipHeight();
        final int x = GameScreen.graphics.getTranslateX();
        final int y = GameScreen.graphics.getTranslateY();
        GameScreen.graphics.translate(-x, -y);
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        HudRenderer.drawTiledRow(GameScreen.graphics, 0, GameScreen.screenHeight - 12 - 7, GameScreen.screenWidth);
        if (left != null) {
            GameScreen.graphics.setColor(-13553359);
            GameScreen.graphics.drawLine(52, GameScreen.screenHeight - 12 - 7, 52, GameScreen.screenHeight);
            GameScreen.graphics.setColor(-8354415);
            GameScreen.graphics.drawLine(53, GameScreen.screenHeight - 12 - 7, 53, GameScreen.screenHeight);
            drawText(GameScreen.graphics, left, 26, GameScreen.screenHeight - 12 - 3, 17);
        }
        if (right != null) {
            final int lineX = GameScreen.screenWidth - 52;
            GameScreen.graphics.setColor(-13553359);
            GameScreen.graphics.drawLine(lineX, GameScreen.screenHeight - 12 - 7, lineX, GameScreen.screenHeight);
            GameScreen.graphics.setColor(-8354415);
            GameScreen.graphics.drawLine(lineX + 1, GameScreen.screenHeight - 12 - 7, lineX + 1, GameScreen.screenHeight);
            drawText(GameScreen.graphics, right, GameScreen.screenWidth - 2 - 24 - 2, GameScreen.screenHeight - 12 - 3, 17);
        }
        GameScreen.graphics.translate(x, y);
        GameScreen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Requests another movement step and render; updateMovement and paintFrame consume the
     * request.
     */
    public static final void requestUpdate() {
        GameScreen.updateRequested = true;
    }

    /**
     * Makes drawViewport blit on its next call.
     */
    public static final void requestPaint() {
        GameScreen.paintRequested = true;
    }

    /**
     * Called on the system event thread. It adds the key under the instance lock shared with
     * flushKeyQueue and drops it when eight keys are already waiting. In state 0 a key also ends
     * the current splash page.
     */
    public final void enqueueKey(final int keyCode) {
        synchronized (this) {
            if (GameScreen.keyQueueSize == 8) {
                return;
            }
            GameScreen.keyQueue[GameScreen.keyQueueSize++] = keyCode;
        }
        if (GameScreen.state == 0) {
            GameScreen.splashSkipped = true;
        }
    }

    /**
     * Each press goes through remapKey into the queue, and the game thread handles it on its next
     * frame.
     */
    protected void keyPressed(final int keyCode) {
        this.enqueueKey(this.remapKey(keyCode));
    }

    /**
     * Turns the key codes -1 to -8 into 1, 6, 2, 5, 20, 21, 22 and 23, and passes every other code
     * through unchanged; keyToAction then looks up the result.
     */
    protected int remapKey(final int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case -1: {
                mapped = 1;
                break;
            }
            case -2: {
                mapped = 6;
                break;
            }
            case -3: {
                mapped = 2;
                break;
            }
            case -4: {
                mapped = 5;
                break;
            }
            case -5: {
                mapped = 20;
                break;
            }
            case -6: {
                mapped = 21;
                break;
            }
            case -7: {
                mapped = 22;
                break;
            }
            case -8: {
                mapped = 23;
                break;
            }
            default: {
                mapped = keyCode;
                break;
            }
        }
        return mapped;
    }
}
