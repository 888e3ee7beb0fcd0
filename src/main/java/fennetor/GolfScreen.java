/*
 * Plays one golf shot as a byte-valued state machine. onKey moves the state on each shoot key:
 * from idle (0), to the power meter running (2), to the direction meter running (3), to both
 * meters stopped (6). runFrame is called every frame and advances the meters. Off the green it
 * plays a short pause (5), then the swing and ball rise (1), then returns to idle. launchBall
 * turns the stopped meter positions into a force and an angle for GolfGame, and updateFrame draws
 * the hole, backdrop, sprites and meters from the same static fields. initGame must run before
 * loadResources, because the meters are built with the canvas that initGame stores.
 */
package fennetor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GolfScreen {
  /**
   * Shot phase: 0 idle, 2 power meter running, 3 direction meter running, 6 both stopped, 5
   * pre-swing pause, 1 swing and ball flight, 4 post-shot reset handled in runFrame.
   */
  public static byte state = 0;
  /**
   * Set by launchBall to whether that shot was played on the green.
   */
  public static boolean shotTaken;
  static Meter directionMeter = null;
  static Meter powerMeter = null;
  /**
   * frameTime and frameCount time the state 5 pause: the counter ticks after more than 20 ms have
   * passed, sprites appear after 3, and the swing starts at 6.
   */
  static long frameTime;
  static byte frameCount;
  private static byte loadStep;
  public static Animation swingSprite = null;
  public static Animation chipSprite = null;
  public static Animation treeSprite = null;
  public static Animation splashSprite = null;
  public static Animation cursorSprite = null;
  public static Animation ballSprite = null;
  public static Animation targetSprite = null;
  /**
   * Becomes true when the swing reaches its second-to-last frame, which releases the ball; until
   * then state 1 does not step the ball upward.
   */
  public static boolean powerStopped;
  public static boolean hitFlag;
  public static ShortPoint startPoint = null;
  public static short[] hudFrames = null;
  /**
   * The ball is nudged upward at most once every tickInterval milliseconds during flight.
   */
  public static long lastTick;
  public static short tickInterval;
  private static GameCanvas game;
  // 16.16 fixed-point force scale, indexed by the power meter's step position
  private static int[] powerTable = null;
  /**
   * Sprite info whose entries 4 and 5 hold its draw position, shown only on swing frame 4.
   */
  public static short[] ballPos = null;
  private static int[] sinTable = { 0, 32767, 56754, 65535, 56754, 32767, 0 };
  private static int[] cosTable = { 65535, 56754, 32767, 0, -32767, -56754, -65535 };
  private static int[] sinBuffer = new int[7];
  private static int[] cosBuffer = new int[7];
  static byte hintLevel;

  public static final void loadResources() {
    // The meters take the stored canvas, so initGame must already have set it.
    directionMeter = new Meter(game, true, (short) 105, (short) 187, (short) 105, (short) 0, (short) 71, (short) 21, (short) 200, (short) 110, (short) 158, (short) 134, (short) 130, (byte) 12, (short) 194, (short) 0, (short) 13, (short) 16);
    // A failed sprite load returns at once, leaving the later meter and powerTable null.
    if (!directionMeter.loadSprite((short) 200, (short) 136, (short) 191, (byte) 2, "tinta.bin", (short) 185, (short) 0, (byte) 9, (byte) 9, (byte) 0, (byte) 1)) return;
    powerMeter = new Meter(game, true, (short) 35, (short) 187, (short) 35, (short) 0, (short) 70, (short) 21, (short) 189, (short) 40, (short) 96, (short) 40, (short) 30, (byte) 4, (short) 176, (short) 0, (short) 5, (short) 19);
    if (!powerMeter.loadSprite((short) 200, (short) 40, (short) 191, (byte) 2, "fill.bin", (short) 181, (short) 0, (byte) 4, (byte) 9, (byte) 0, (byte) 1)) return;
    // One entry per meter step, |(max - min) / step| + 1.
    powerTable = new int[(int) GameGraphics.abs((powerMeter.maxValue - powerMeter.minValue) / powerMeter.step) + 1];
    // Indices 0 to 14 are filled, so the power meter must span at least 15 steps or these stores
    // throw; 65536 is 1.0, so step 1 gives about 0.26 of full force and step 7 about 0.73, a curve
    // that flattens near the top.
    powerTable[0] = 0;
    powerTable[1] = 16900;
    powerTable[2] = 23900;
    powerTable[3] = 33800;
    powerTable[4] = 37800;
    powerTable[5] = 41400;
    powerTable[6] = 44800;
    powerTable[7] = 47900;
    powerTable[8] = 50800;
    powerTable[9] = 53500;
    powerTable[10] = 56100;
    powerTable[11] = 58600;
    powerTable[12] = 61000;
    powerTable[13] = 63300;
    powerTable[14] = 65536;
  }

  /**
   * Stores the canvas and builds every shot animation; each failed start returns immediately,
   * leaving the later sprites null.
   */
  public static final void initGame(GameCanvas g) {
    game = g;
    loadStep = 2;
    swingSprite = new Animation(true);
    if (!swingSprite.start(true, (short) 100, false, (byte) 0, 36, 55, (byte) 4, false, (short) 0, (short) 0, (byte) 91, (byte) 99, (byte) 0, (byte) 1)) return;
    // Seven steps that show frames 2 and 3 twice each, holding those poses longer.
    byte[] swingOrder = new byte[7];
    swingOrder[0] = 0;
    swingOrder[1] = 1;
    swingOrder[2] = 2;
    swingOrder[3] = 2;
    swingOrder[4] = 0;
    swingOrder[5] = 3;
    swingOrder[6] = 3;
    swingSprite.setFrameOrder(swingOrder);
    startPoint = new ShortPoint((short) 118, (short) 137);
    ballSprite = new Animation(true);
    if (!ballSprite.start(true, (short) 150, false, (byte) 0, 0, 0, (byte) 5, true, (short) 14, (short) 0, (byte) 11, (byte) 10, (byte) 0, (byte) 1)) return;
    // The ball and cursor start marked finished, so they stay still until a shot releases them.
    ballSprite.finished = true;
    cursorSprite = new Animation(true);
    if (!cursorSprite.start(true, (short) 230, false, (byte) 0, startPoint.x, startPoint.y, (byte) 5, true, (short) 14, (short) 0, (byte) 11, (byte) 10, (byte) 0, (byte) 1)) return;
    cursorSprite.finished = true;
    hudFrames = GameGraphics.makeSpriteInfo(46, 20, 4, 3);
    powerStopped = false;
    hitFlag = false;
    chipSprite = new Animation(true);
    if (!chipSprite.start(true, (short) 150, false, (byte) 0, 51, 59, (byte) 6, false, (short) 0, (short) 0, (byte) 77, (byte) 99, (byte) 0, (byte) 1)) return;
    // Frames 3 to 5 repeat three times before the sequence winds back through 1 to 0.
    byte[] chipOrder = new byte[14];
    chipOrder[0] = 0;
    chipOrder[1] = 1;
    chipOrder[2] = 2;
    chipOrder[3] = 3;
    chipOrder[4] = 4;
    chipOrder[5] = 5;
    chipOrder[6] = 3;
    chipOrder[7] = 4;
    chipOrder[8] = 5;
    chipOrder[9] = 3;
    chipOrder[10] = 4;
    chipOrder[11] = 5;
    chipOrder[12] = 1;
    chipOrder[13] = 0;
    chipSprite.setFrameOrder(chipOrder);
    treeSprite = new Animation(true);
    if (!treeSprite.start(true, (short) 150, false, (byte) 0, 57, 71, (byte) 8, false, (short) 0, (short) 0, (byte) 61, (byte) 61, (byte) 0, (byte) 1)) return;
    byte[] puttOrder = new byte[10];
    puttOrder[0] = 9;
    puttOrder[1] = 0;
    puttOrder[2] = 1;
    puttOrder[3] = 2;
    puttOrder[4] = 3;
    puttOrder[5] = 4;
    puttOrder[6] = 5;
    puttOrder[7] = 6;
    puttOrder[8] = 7;
    puttOrder[9] = 9;
    treeSprite.setFrameOrder(puttOrder);
    splashSprite = new Animation(true);
    if (!splashSprite.start(true, (short) 125, false, (byte) 0, 57, 54, (byte) 4, false, (short) 0, (short) 0, (byte) 54, (byte) 40, (byte) 0, (byte) 1)) return;
    byte[] clubOrder = new byte[11];
    clubOrder[0] = 6;
    clubOrder[1] = 6;
    clubOrder[2] = 6;
    clubOrder[3] = 6;
    clubOrder[4] = 6;
    clubOrder[5] = 0;
    clubOrder[6] = 1;
    clubOrder[7] = 2;
    clubOrder[8] = 3;
    clubOrder[9] = 4;
    clubOrder[10] = 6;
    splashSprite.setFrameOrder(clubOrder);
    targetSprite = new Animation(true);
    if (!targetSprite.start(true, (short) 100, true, (byte) 0, 0, 0, (byte) 2, true, (short) 35, (short) 25, (byte) 11, (byte) 11, (byte) 0, (byte) 1)) return;
    ballPos = GameGraphics.makeSpriteInfo(70, 0, 41, 43);
    ballPos[4] = 101;
    ballPos[5] = 121;
    // The ball rises one step every 216 ms once released.
    tickInterval = 216;
    lastTick = 0;
  }

  public static final void resetShot(ShortPoint p) {
    // Restarting the idle timer means the "PRESS 5" prompt waits a full 10 seconds after a reset.
    game.lastInputTime = System.currentTimeMillis();
    swingSprite.frameIndex = 0;
    // The swing is rewound to frame 0 with finished cleared, while the ball and cursor go back to
    // the start point marked finished.
    swingSprite.finished = false;
    cursorSprite.finished = true;
    cursorSprite.setPosition(startPoint.x, startPoint.y);
    cursorSprite.frameIndex = 0;
    ballSprite.finished = true;
    ballSprite.setPosition(startPoint.x, startPoint.y);
    ballSprite.frameIndex = 0;
    directionMeter.reset();
    powerMeter.reset();
    powerStopped = false;
    hitFlag = false;
    state = 0;
  }

  public static final void paintMeters(Graphics g) {
    // A meter is drawn only when renderData[6] is 1, at the coordinates held in entries 4 and 5,
    // from image 9.
    if (directionMeter.renderData[6] == 1) GameGraphics.drawSprite(directionMeter.renderData, directionMeter.renderData[4], directionMeter.renderData[5], GameGraphics.images[9]);
    if (powerMeter.renderData[6] == 1) GameGraphics.drawSprite(powerMeter.renderData, powerMeter.renderData[4], powerMeter.renderData[5], GameGraphics.images[9]);
  }

  public static final void updateFrame() {
    HoleScreen.render();
    if (!GolfGame.onGreen) {
      if (state == 5) {
        // Four 69x69 quadrants of a 138x138 block at (19,35) each draw image 4 with a different
        // final transform value, so one tile makes a mirrored backdrop; the clip returns to the
        // full 176x208 after each quadrant.
        game.bufferGraphics.setClip(19, 35, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 19, 35, 20, 180);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(87, 35, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 87, 35, 20, 16384);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(87, 103, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 87, 103, 20, 0);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(19, 103, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 19, 103, 20, 8192);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setColor(0);
        // During the pause the ball and golfer appear only once the counter passes 3, a few ticks
        // before the swing begins at 6.
        if (frameCount > 3) {
          ballSprite.looping = true;
          ballSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
          swingSprite.draw(game.bufferGraphics, GameGraphics.images[3]);
        }
      } else if (state == 1) {
        game.bufferGraphics.setClip(19, 35, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 19, 35, 20, 180);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(87, 35, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 87, 35, 20, 16384);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(87, 103, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 87, 103, 20, 0);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.setClip(19, 103, 69, 69);
        game.directGraphics.drawImage(GameGraphics.images[4], 19, 103, 20, 8192);
        game.bufferGraphics.setClip(0, 0, 176, 208);
        ballSprite.looping = true;
        ballSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
        swingSprite.draw(game.bufferGraphics, GameGraphics.images[3]);
      }
    }
    game.drawHoleInfo();
    if (!GolfGame.onGreen) {
      // The ball is drawn again above the hole info during the swing, unless a message is showing.
      if (state == 1 && !game.messagesActive) {
        ballSprite.looping = true;
        ballSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
      }
    } else {
      ballSprite.looping = false;
    }
    paintMeters(game.bufferGraphics);
    if ((!GolfGame.onGreen) && (state == 1)) {
      // Frame 4 is the impact frame, where runFrame also plays the strike sound.
      if (swingSprite.frameIndex == 4) GameGraphics.drawSprite(ballPos, ballPos[4], ballPos[5], GameGraphics.images[12]);
    }
  }

  public static final void runFrame(Graphics g) {
    long now = System.currentTimeMillis();
    // The prompt appears after 10 seconds without input while waiting or aiming; resetting
    // lastInputTime repeats it every 10 seconds instead of every frame.
    if ((now - game.lastInputTime >= 10000) && ((state == 0) || (state == 2) || (state == 3))) {
      game.lastInputTime = now;
      game.setMessageLine(0, "PRESS 5", 1, 80);
      game.setMessageLine(1, "TO SHOOT", 0, 107);
    }
    // While the camera has not reached its scroll target and no swing, pause or reset is running,
    // the frame only scrolls and draws, so the state machine waits.
    if ((HoleScreen.cameraPos.y != HoleScreen.scrollPos.y) && (state != 1 && state != 5 && state != 4)) {
      HoleScreen.scrollTowardTarget();
      updateFrame();
      return;
    }
    switch (state) {
      case 0:
        break;
      case 2:
        powerMeter.animate();
        break;
      case 3:
        powerMeter.animate();
        directionMeter.animate();
        break;
      case 6:
        powerMeter.animate();
        directionMeter.animate();
        // On the green there is no pause: the swing and launch happen at once, and the target and
        // hint sprites are switched off.
        if (GolfGame.onGreen) {
          startSwing();
          launchBall();
          targetSprite.looping = false;
          HoleScreen.hintSprite[6] = 0;
          state = 1;
          break;
        }
        // Off the green, the pause waits until messages such as "GREAT" have cleared.
        if (!game.messagesActive) {
          state = 5;
          frameTime = System.currentTimeMillis();
          frameCount = 0;
        }
        break;
      case 5:
        powerMeter.animate();
        directionMeter.animate();
        if (GolfGame.onGreen) {
          startSwing();
          launchBall();
          state = 1;
          break;
        }
        // The counter gains at most one per frame, and only after more than 20 ms, so the pause
        // lasts at least six frames.
        if (frameCount == 6) {
          startSwing();
          launchBall();
          state = 1;
          break;
        }
        if (now - frameTime > 20) {
          frameTime = now;
          frameCount = (byte) (frameCount + 1);
        }
        break;
      case 4:
        // Both meters are reset on every pass through state 4, including frames spent waiting for
        // messages to clear.
        directionMeter.reset();
        powerMeter.reset();
        if (game.tutorialMode) {
          if (!game.messagesActive) {
            // An unfinished tutorial resets hintLevel to 0 so the first shoot key shows the power
            // hint again.
            if (!HoleScreen.tutorialDone) {
              hintLevel = 0;
              game.startScrollText("    PRESS 5 OR JOYSTICK CLICK TO SHOOT    ");
            }
            state = 0;
          }
        } else {
          // Outside the tutorial, screen 7 opens once after the first shot, returning to screen 1,
          // and shootHelpShown stops it from opening again.
          if (!game.shootHelpShown) {
            if (!game.messagesActive) {
              state = 0;
              game.returnScreen = 1;
              ScreenRenderer.screenState = 2;
              game.screenState = 7;
              ScreenRenderer.skipNext = true;
              game.shootHelpShown = true;
              game.updateBallCamera();
            }
            break;
          }
          state = 0;
        }
        break;
      case 1:
        powerMeter.animate();
        directionMeter.animate();
        // Flight steps begin only once the ball is released or the shot is on the green.
        if ((powerStopped) || (GolfGame.onGreen)) {
          // On the green this branch ends the shot on the first frame of state 1; otherwise it
          // waits for the ball animation to finish, then resets GolfGame's timing and returns to
          // idle.
          if ((ballSprite.finished) || (GolfGame.onGreen)) {
            game.screenState = 0;
            if (GolfGame.surface == 4) targetSprite.looping = false;
            GolfGame.startTime = System.currentTimeMillis();
            GolfGame.lastUpdate = System.currentTimeMillis();
            GolfGame.elapsed = 0;
            state = 0;
            break;
          } else if (now - lastTick >= tickInterval) {
            lastTick = now;
            if (game.clubIdx == 0) {
              ballSprite.setPosition(ballSprite.x, ballSprite.y - 6);
            } else {
              ballSprite.setPosition(ballSprite.x, ballSprite.y - 9);
            }
          }
        }
        if ((swingSprite.frameIndex == 2) && (!hitFlag)) {
          hitFlag = true;
        }
        if (swingSprite.frameIndex == 4) {
          // Clubs 11 and up play sound 3 and other clubs except 0 play sound 2; club 0 already
          // played sound 1 in startSwing.
          if (game.clubIdx >= 11) SoundManager.playSfx(3);
          else if (game.clubIdx != 0) SoundManager.playSfx(2);
        }
        // The second-to-last swing frame releases the ball once, starting its timer and moving it
        // up 6 or 8 px.
        if (swingSprite.frameIndex == swingSprite.frameCount - 2) {
          if (!powerStopped) {
            powerStopped = true;
            ballSprite.finished = false;
            ballSprite.lastTime = now;
            lastTick = now;
            if (game.clubIdx == 0) ballSprite.setPosition(ballSprite.x, ballSprite.y - 6);
            else ballSprite.setPosition(ballSprite.x, ballSprite.y - 8);
          }
        }
        // Swing and ball animations are frozen while a message is showing.
        if (!game.messagesActive) {
          swingSprite.advance(now);
          ballSprite.update(now);
        }
        break;
    }
    updateFrame();
  }

  /**
   * Rewinds the swing and holds the ball still until runFrame releases it near the end of the
   * swing.
   */
  public static final void startSwing() {
    swingSprite.finished = false;
    swingSprite.frameIndex = 0;
    ballSprite.finished = true;
    if (game.clubIdx == 0) SoundManager.playSfx(1);
  }

  protected static final void onKey(int key) {
    // Keys are ignored during the pause and the swing.
    if ((state == 1) || (state == 5)) return;
    // In an unfinished tutorial, only shoot keys are accepted until three hints have been shown.
    if ((game.tutorialMode) && (!HoleScreen.tutorialDone) && (hintLevel < 3) && ((key != Canvas.KEY_NUM5) && (key != -5) && (key != 32))) return;
    // The hint runs before the state changes, so its text describes the step the key just started.
    showHint(key);
    switch (key) {
      case Canvas.KEY_NUM5:
      case -5:
      case 32:
        switch (state) {
          case 0:
            // Both meters run at a speed weighted by the terrain under the ball.
            powerMeter.setSpeed(GolfGame.terrainWeight[HoleScreen.terrainAtBall()]);
            directionMeter.setSpeed(GolfGame.terrainWeight[HoleScreen.terrainAtBall()]);
            state = 2;
            break;
          case 2:
            state = 3;
            powerMeter.stop();
            SoundManager.playSfx(6);
            break;
          case 3:
            directionMeter.stop();
            // When direction stops exactly on target, its sprite takes the power meter's frame and
            // timing so the two animate in step.
            if (directionMeter.targetValue == directionMeter.value) {
              directionMeter.sprite.frameIndex = powerMeter.sprite.frameIndex;
              directionMeter.sprite.lastTime = powerMeter.sprite.lastTime;
            }

            // "GREAT" and music need both meters stopped exactly on their targets.
            if ((powerMeter.value == powerMeter.targetValue) && (directionMeter.value == directionMeter.targetValue)) {
              game.setMessageLine(0, "GREAT", 1, 76);
              SoundManager.playMusic(0);

            } else SoundManager.playSfx(6);

            state = 6;
            break;
        }
        break;
      case Canvas.KEY_NUM0:
        // Key 0 saves the current screen and opens screen 7, unless screen 7 is already open.
        if (game.screenState == 7) {
          break;
        }
        game.returnScreen = game.screenState;
        ScreenRenderer.screenState = 2;
        ScreenRenderer.skipNext = true;
        game.screenState = 7;
        break;
      case -6:
      // Key codes -6 and -7 open the options menu, which returns to screen 1.
      case -7:
        game.returnScreen = 1;
        OptionsMenu.handleKey(key);
        game.screenState = 4;
        OptionsMenu.menuOpen = true;
    }
  }

  public static final void launchBall() {
    // The aim offset is target minus value, added to the current angle and normalized; for
    // example, a target of 100 and a value of 103 turn the aim by -3.
    int angleDiff = -(directionMeter.value - directionMeter.targetValue);
    angleDiff = GameGraphics.normalizeAngle(GolfGame.angle + (short) angleDiff);
    GolfGame.scrollCamera();
    HoleScreen.state = HoleScreen.STATE_SHOOT;
    int force = 0;
    // The step index counts down from maxValue; for example, max 140, value 70 and step 10 give
    // index 7, and a club amount of 200 gives (200 * 47900) >> 16 = 146.
    int maxPower = (int) ((powerMeter.maxValue - powerMeter.value) / GameGraphics.abs(powerMeter.step));

    // If the lookup throws, force stays 0 and the shot still launches.
    try {
      force = (int) (((long) game.clubs[game.clubIdx].amount * powerTable[maxPower]) >> 16);
    } catch (Exception e) {
    }

    GolfGame.launchShot(force, (short) angleDiff);
    HoleScreen.strokes++;
    // Set after the stroke is counted, from whether the ball was on the green when hit.
    shotTaken = GolfGame.onGreen;
  }

  private static final void showHint(int key) {
    // Hints run only while a tutorial is active and unfinished.
    if ((!game.tutorialMode) || (HoleScreen.tutorialDone)) return;
    if ((key == Canvas.KEY_NUM5) || (key == -5) || (key == 32)) {
      // hintLevel stops at 3: the first shoot key shows the power hint, the second shows the
      // direction hint, and the third stops the scrolling text.
      if (hintLevel < 3) hintLevel = (byte) (hintLevel + 1);
      switch (hintLevel) {
        case 1:
          game.startScrollText("    PRESS 5 OR JOYSTICK CLICK TO SET THE POWER. STOP THE CURSOR TO THE LEFT FOR A MORE POWERFUL SHOT.");
          break;
        case 2:
          game.startScrollText("    PRESS 5 OR JOYSTICK CLICK TO SET THE DIRECTION. STOP THE CURSOR IN THE CENTER FOR A MORE ACCURATE SHOT.");
          break;
        case 3:
          game.stopScrollText();
          break;
      }
    }
  }
}
