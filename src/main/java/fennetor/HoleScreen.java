/*
 * Runs the golf hole screen as a static state machine. startHole loads a hole's tile grid and
 * 4-bit terrain types from resources, places the flag, cup and markers, and computes a first aim
 * target. It then sets an intro state that scrolls the camera down the hole. Each update call
 * advances the current state (intro, course view, club selection, shot, landing, tree or water
 * animation, result) and then render draws the terrain, sprites and that state's overlay.
 * handleKey filters keys in the tutorial, pans the view, changes club or turns the aim through
 * turnAim, and records a scroll point that 5/select restores. Positions are world units, four per
 * pixel, and init must run first because it allocates the grids, points and sprites that the other
 * methods share with GameCanvas, GolfGame and GolfScreen.
 */
package fennetor;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class HoleScreen {
    /**
     * Holds one of the STATE_ constants below. init sets it to 1, which matches no case in update,
     * so update only renders until startHole sets STATE_INTRO.
     */
    public static byte state = 0;
    private static Font font = null;
    /**
     * Scroll position restored when 5 or select is pressed.
     */
    static short savedX;
    /**
     * Scroll position restored when 5 or select is pressed.
     */
    static short savedY;
    /**
     * True after the player scrolled the view with the up/down keys.
     */
    static boolean viewScrolled;
    /**
     * Timestamp marking when the current phase started.
     */
    public static long phaseStart;
    /**
     * Number of strokes taken on the current hole. Reset to {@code 0} at the beginning of each new hole.
     */
    public static byte strokes = 0;
    /**
     * Shape byte read from the hole data, stored one lower than its value in the file.
     */
    public static byte greenShape;
    /**
     * World position (pixels times four) read from the hole data and passed first to
     * GolfGame.setPositions. On the green, turnAim also treats startX and startY as the left and
     * top edges of the area the aim target may reach.
     */
    public static short startX;
    public static short startY;
    public static ShortPoint cursor;
    /**
     * Camera scroll amount per up/down key press.
     */
    public static int scrollStep = 20;
    /**
     * Set true once the hint text has been displayed so it is not shown again.
     */
    static boolean hintShown;
    /**
     * Both are set to 16 by loadTerrain. terrainAtBall divides by a quarter of them, so one
     * terrain cell spans 4 pixels and one tile spans 16.
     */
    protected static byte cellWidth;
    protected static byte cellHeight;
    /**
     * Shown as the first result line for every score except a double bogey.
     */
    protected static String holeTitle;
    /**
     * Hole grid width in cells.
     */
    protected static byte cols;
    /**
     * Hole grid height in cells.
     */
    protected static byte rows;
    /**
     * Maximum X extent of the hole, in pixel units (world * 4).
     */
    public static short maxX;
    /**
     * Maximum Y extent of the hole, in pixel units (world * 4).
     */
    public static short maxY;
    /**
     * Terrain offset within the tiled terrain bitmap.
     */
    public static short offsetX;
    /**
     * Terrain offset within the tiled terrain bitmap.
     */
    public static short offsetY;
    public static byte initialClub;
    /**
     * Whether the in-game tutorial has already been completed.
     */
    public static boolean tutorialDone;
    /**
     * Row-major tile numbers, at most 24 rows by 11 columns. Each value picks a 16x16 picture in
     * images[14], laid out four per sheet row, and an 8-byte block of terrain types in trn.bin.
     */
    protected static byte[][] tileIndex = null;
    /**
     * Terrain type of each 4x4-pixel cell, four cells per tile in each direction, which gives
     * 96x44 for the 24x11 tile grid. Values are the 4-bit nibbles unpacked by loadTerrain.
     */
    protected static byte[][] terrain = null;
    /**
     * Maximum camera scroll step per movement.
     */
    private static byte maxScrollStep = 40;
    /**
     * Top-left corner of the visible play area in world coordinates.
     */
    public static ShortPoint cameraPos;
    /**
     * Sprite drawn over the hole position.
     */
    public static short[] cursorSprite = null;
    /**
     * Sprite drawn at the aim target when off the green.
     */
    public static short[] hintSprite = null;
    /**
     * Multiplied by -1 in positionTarget whenever the last key code is -100, which moves the hint
     * sprite one pixel up or down. It starts at -1.
     */
    public static byte bobDirection = -1;
    /**
     * Aim target point in world coordinates.
     */
    public static ShortPoint targetPos;
    /**
     * Blinking marker sprite.
     */
    public static short[] arrowSprite = null;
    /**
     * While true, render toggles arrowSprite[6] every 500 ms, timed from blinkStart. setState and
     * the tree branches of update switch it on.
     */
    public static boolean blinking;
    public static long blinkStart;
    /**
     * The scroll destination that the camera moves toward.
     */
    public static ShortPoint scrollPos = null;
    /**
     * True once the shot result message has been queued for display.
     */
    public static boolean resultPending;
    /**
     * STATE_RESULT waits until 500 ms have passed since this time before it sets the result
     * messages.
     */
    public static long lastMenuTime;
    /**
     * Aim angle step for the left/right keys; grows while the key repeats.
     */
    public static short aimStep = 1;
    /**
     * Copied from continuing when the result is shown. STATE_RESULT consumes it once to clear the
     * chip animation's finished flag, so the animation runs before the hole ends.
     */
    static boolean pendingRestart;
    /**
     * Cleared by startHole. When true at result time, STATE_RESULT plays the chip animation
     * instead of ending the hole as soon as the messages are gone.
     */
    static boolean continuing;
    /**
     * Slope indicator sprite.
     */
    public static short[] slopeSprite = null;
    /**
     * Origin of the green view, read from the hole data.
     */
    public static short cameraOriginX;
    /**
     * Together with cameraOriginX, the green view's origin read from the hole data and scaled by
     * four. startHole places the flag, cup and holed ball relative to it, and positionTarget
     * measures the target from it on the green.
     */
    public static short cameraOriginY;
    /**
     * Set by init. Every other method dereferences it, so init must run before any of them.
     */
    private static GameCanvas canvas;
    /**
     * Keys allowed during the tutorial, mostly indexed by key digit.
     */
    static boolean[] hintFlags = null;

    /**
     * Repositions the on-screen marker to track the ball's current place.
     */
    public static final void updateBallMarker() {
        // Shows the last frame of the GolfScreen cursor animation.
        GolfScreen.cursorSprite.frameIndex = (byte) (GolfScreen.cursorSprite.frameCount - 1);
        // The position is the ball minus the camera, shifted 5 up and 5 left.
        GolfScreen.cursorSprite.setPosition((short) (GolfGame.ballPos.x - cameraPos.x - 5), (short) (GolfGame.ballPos.y - cameraPos.y - 5));
    }

    /**
     * Changes the state
     */
    public static final void setState(byte newState) {
        // Restarts the idle timer behind the 10-second "PRESS 5" prompt in update.
        canvas.lastInputTime = System.currentTimeMillis();
        // Only these two states are entered here. Any other value leaves state unchanged and only
        // resets the idle timer.
        if (newState == STATE_SELECT_CLUB || newState == STATE_VIEW_COURSE) {
            blinking = true;
            blinkStart = System.currentTimeMillis();
            // Makes the blinking arrow visible at once so the first render shows it, draws the
            // cursor into the buffer and hides the holed-ball sprite.
            arrowSprite[6] = 1;
            GolfScreen.cursorSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
            GolfGame.holedBallSprite[6] = 0;
            state = newState;
            // Course view hides the hint sprite and stops drawing the target sprite. On surface 4
            // the target is drawn 32 units lower, as paintScene does, and the hint is hidden.
            // Other surfaces show the hint sprite instead.
            if (newState == STATE_VIEW_COURSE) {
                hintSprite[6] = 0;
                GolfScreen.targetSprite.looping = false;
            } else if (GolfGame.surface == 4) {
                GolfScreen.targetSprite.looping = true;
                GolfScreen.targetSprite.y += 32;
                GolfScreen.targetSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
                GolfScreen.targetSprite.y -= 32;
                HoleScreen.hintSprite[6] = 0;
            } else {
                GolfScreen.targetSprite.looping = false;
                HoleScreen.hintSprite[6] = 1;
            }
        }
    }

    public static final void init(GameCanvas canvas1) {
        // One flag per digit key 0 to 9, plus entry 10 for other negative key codes and entry 11
        // for select (-5) and space, as handleKey reads them.
        hintFlags = new boolean[12];
        // Largest grid a hole can use. terrain holds four cells per tile in each direction.
        tileIndex = new byte[24][11];
        terrain = new byte[96][44];
        state = 1;
        canvas = canvas1;
        cameraPos = new ShortPoint();
        cursor = new ShortPoint();
        // Sprite descriptor arrays: elements 4 and 5 hold the drawing position, and element 6 is
        // the visible flag that paintScene tests against 1.
        cursorSprite = GameGraphics.makeSpriteInfo(60, 0, 10, 14);
        offsetX = 0;
        offsetY = 0;
        initialClub = 4;
        hintSprite = GameGraphics.makeSpriteInfo(25, 17, 13, 8);
        arrowSprite = GameGraphics.makeSpriteInfo(25, 25, 10, 16);
        targetPos = new ShortPoint();
        scrollPos = new ShortPoint();
        slopeSprite = GameGraphics.makeSpriteInfo(0, 0, 21, 21);
    }

    /**
     * Sets the scroll position so the aim target is centred vertically.
     */
    public static final void centerScrollOnTarget() {
        // 384 world units is half of the 768-unit (192-pixel) view, so this puts the target
        // mid-screen. With maxY 1536, a target at y 1000 gives 616, which is kept, while a target
        // at y 1400 gives 1016, which is clamped to 764.
        short scrollY = (short) (targetPos.y - 384);
        if (scrollY < 0) {
            scrollY = 0;
        }
        // Same upper limit as scrollBy and handleKey. The extra 4 units keep the last visible tile
        // row inside the grid in drawTerrain.
        short maxScroll = (short) (maxY - 768 - 4);
        if (scrollY > maxScroll) {
            scrollY = maxScroll;
        }
        // Horizontal scroll is reset to 0 every time.
        scrollPos.x = 0;
        scrollPos.y = scrollY;
    }

    /**
     * Terrain type under the ball.
     */
    public static final byte terrainAtBall() {
        // ballPos >> 2 turns world units into pixels, and cellWidth >> 2 is 4. A ball at (200,
        // 400) therefore reads terrain[25][12]. The ball must lie inside the loaded grid or the
        // array index fails.
        byte col = (byte) ((GolfGame.ballPos.x >> 2) / (cellWidth >> 2));
        byte row = (byte) ((GolfGame.ballPos.y >> 2) / (cellHeight >> 2));
        return terrain[row][col];
    }

    /**
     * Sets up the hole screen for a new hole; returns false if loading failed.
     */
    public static final boolean startHole(byte hole) {
        // Clears per-hole view state before loading. It also marks the chip animation finished so
        // STATE_RESULT does not begin with it running, and zeroes ball motion.
        viewScrolled = false;
        GolfScreen.chipSprite.frameIndex = 0;
        GolfScreen.chipSprite.finished = true;
        GolfGame.dy = 0;
        GolfGame.dx = 0;
        if (!loadTerrain(hole)) {
            return false;
        }
        GolfGame.flagSprite[6] = 0;
        GolfGame.cupSprite[6] = 0;
        // Hole minus camera origin, both cut to pixels and then multiplied by four again. For
        // example, hole x 400 and origin x 320 give (100 - 80) << 2 = 80, so the flag and cup sit
        // at x 76 and the holed ball at x 77.
        int cx = (GolfGame.holePos.x >> 2) - (cameraOriginX >> 2) << 2;
        int cy = (GolfGame.holePos.y >> 2) - (cameraOriginY >> 2) << 2;
        GolfGame.flagSprite[4] = (short) (cx - 4);
        GolfGame.flagSprite[5] = (short) (cy - 49);
        GolfGame.cupSprite[4] = (short) (cx - 4);
        GolfGame.cupSprite[5] = (short) (cy - 1);
        GolfGame.holedBallSprite[4] = (short) (cx - 3);
        GolfGame.holedBallSprite[5] = (short) (cy - 2);
        GolfGame.holedBallSprite[6] = 0;
        // Picks this hole's slope direction as a row of the slope sheet, each direction 21 pixels
        // further down images[2].
        slopeSprite = GameGraphics.makeSpriteInfo(0, 0 + canvas.slopeDirections[canvas.currentHole] * 21, 21, 21);
        GolfGame.onGreen = false;
        updateBallMarker();
        GolfScreen.cursorSprite.frameIndex = (byte) (GolfScreen.cursorSprite.frameCount - 1);
        // Draws new wind for each hole and sets club index 13, so computeTarget aims with that
        // club's range unless surface 4 forces club 0.
        canvas.randomizeWind();
        canvas.clubIdx = 13;
        // compute the first aim target
        computeTarget();
        // start at the top of the hole and scroll toward its far end
        cameraPos.x = 0;
        cameraPos.y = 0;
        scrollPos.x = 0;
        // The scroll destination is the far end. The intro itself steps with scrollBy until it
        // reaches this same limit.
        scrollPos.y = (short) (maxY - 768 - 4);
        GolfGame.computeDistance();
        // The shot distance starts as the full distance from ball to hole.
        GolfGame.shotDistance = GolfGame.distanceToHole;
        GolfGame.holedBallSprite[6] = 0;
        continuing = false;
        state = STATE_INTRO;
        savedX = 0;
        // The 5/select restore point starts centred on the target, as in centerScrollOnTarget, but
        // is clamped only at 0.
        savedY = (short) (targetPos.y - 384);
        if (savedY < 0) {
            savedY = 0;
        }
        // Asks the canvas to redraw the score, top bar and bottom bar on the next paint.
        canvas.scoreChanged = true;
        canvas.topBarChanged = true;
        canvas.bottomBarChanged = true;
        canvas.pendingRedraw = false;
        hintSprite[6] = 0;
        GolfScreen.targetSprite.looping = false;
        hintShown = false;
        return true;
    }

    public static final void resetAim() {
        // The target must be recomputed first, since centring reads targetPos.
        computeTarget();
        centerScrollOnTarget();
    }

    /**
     * Aims at the hole with a small random wobble and places the target at the selected club's range.
     */
    public static final void computeTarget() {
        GolfGame.aimAtHole();
        // wobble the aim angle for shot randomization
        int jitter = new Random().nextInt() % 15;
        GolfGame.angle += jitter;
        // normalizeAngle brings the wobbled angle back into the index range of the sine and cosine
        // tables.
        GolfGame.angle = (short) GameGraphics.normalizeAngle(GolfGame.angle);
        short s = GolfGame.angle;
        // Surface 4 always uses club 0. Elsewhere an index of 0 is replaced by 7, so this method
        // uses club 0 only on surface 4.
        if (GolfGame.surface == 4) {
            canvas.clubIdx = 0;
            // Club range times a table value, shifted right by 16, treats table entries as
            // fixed-point numbers with 16 fraction bits. With range 400 and a table value of 32768
            // the offset is 200. The long cast keeps the product inside 64 bits before the shift.
            targetPos.x = (short) (((long) canvas.clubs[canvas.clubIdx].range * GameGraphics.cosTable[s]) >> 16);
            targetPos.y = (short) (((long) canvas.clubs[canvas.clubIdx].range * GameGraphics.sinTable[s]) >> 16);
            targetPos.x += GolfGame.ballPos.x;
            targetPos.y += GolfGame.ballPos.y;
            return;
        }
        if (canvas.clubIdx == 0) {
            canvas.clubIdx = 7;
        }
        targetPos.x = (short) (((long) canvas.clubs[canvas.clubIdx].range * GameGraphics.cosTable[s]) >> 16);
        targetPos.y = (short) (((long) canvas.clubs[canvas.clubIdx].range * GameGraphics.sinTable[s]) >> 16);
        targetPos.x += GolfGame.ballPos.x;
        targetPos.y += GolfGame.ballPos.y;
    }

    /**
     * Moves the camera one step toward the scroll position; returns false once it hits a limit.
     */
    public static final boolean scrollTowardTarget() {
        // Example: camera at 100 and destination at 170 give diff 70, so the camera moves 40 to
        // 140, and on the next frame diff 30 lands it on 170. The returned value is scrollBy's, so
        // it is also false when a step is clamped at an edge.
        short diff = (short) (scrollPos.y - cameraPos.y);
        if (diff >= 0) {
            if (diff <= maxScrollStep) {
                return scrollBy(diff);
            }
            return scrollBy(maxScrollStep);
        } else {
            if (-diff <= maxScrollStep) {
                return scrollBy(diff);
            }
            return scrollBy((short) -maxScrollStep);
        }
    }

    /**
     * Moves cameraPos.y by delta within 0 .. maxY-772 and returns false whenever it had to clamp;
     * the intro relies on that false to detect the bottom. With maxY 1536, steps of 40 go 0, 40 …
     * 760, then 800 is clamped to 764 and false is returned. A delta of 0 takes the downward
     * branch and returns true.
     */
    private static boolean scrollBy(short delta) {
        short target = (short) (cameraPos.y + delta);
        if (delta >= 0) {
            short limit = (short) (maxY - 768 - 4);
            if (target <= limit) {
                cameraPos.y = target;
                return true;
            }
            cameraPos.y = limit;
            return false;
        }
        // Moving up clamps at 0 and reports false even when the step lands exactly on 0.
        if (target <= 0) {
            cameraPos.y = 0;
            return false;
        }
        cameraPos.y = target;
        return true;
    }

    /**
     * Renders the terrain as tiled bitmap
     */
    public static final void drawTerrain() {
        // Terrain is clipped to the top 192 pixels. The full 176x208 clip is restored after the
        // loop.
        canvas.bufferGraphics.setClip(0, 0, 176, 192);
        // Visible tile rows come from the camera's pixel y. For camera 764, the first row is 191 /
        // 16 = 11 and the last is 383 / 16 = 23, which the 4-unit margin in maxY-772 keeps inside
        // a 24-row grid.
        short firstRow = (short) (((cameraPos.y >> 2) / cellHeight));
        short lastRow = (short) (((cameraPos.y + 768 >> 2) / cellHeight));
        for (short row = firstRow; row <= lastRow; row++) {
            // Columns 0 to 10 at 16 pixels each fill the 176-pixel width. cameraPos.x plays no
            // part in terrain drawing.
            for (short col = 0; col <= 10; col++) {
                short x = (short) (col << 4);
                short y = (short) ((row << 4) - (cameraPos.y >> 2));
                // Clipping to the tile and shifting the sheet by the tile's sheet column (index %
                // 4) and sheet row (index / 4) shows only that 16x16 picture. For tile index 6 the
                // sheet is drawn 32 pixels left and 16 up, further shifted by offsetX and offsetY.
                // Anchor 20 is TOP|LEFT.
                canvas.bufferGraphics.setClip(x, y, 16, 16);
                canvas.bufferGraphics.drawImage(GameGraphics.images[14], x
                        - offsetX - ((tileIndex[row][col] % 4) << 4), y
                                - offsetY - ((tileIndex[row][col] / 4) << 4), 20);
            }
        }
        canvas.bufferGraphics.setClip(0, 0, 176, 208);
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.drawRect(0, 0, 175, 207);
    }

    /**
     * Displays the green slope
     */
    private static final void drawSlope() {
        // The label and the slope indicator at (154, 1) are drawn on the green, or off it whenever
        // the canvas is not in screen state 7.
        if (GolfGame.onGreen) {
            slopeSprite[4] = 154;
            slopeSprite[5] = 1;
            GameGraphics.drawText("SLOPE", 105, 8);
            GameGraphics.drawSprite(slopeSprite, slopeSprite[4], slopeSprite[5], GameGraphics.images[2]);
        } else if (canvas.screenState != 7) {
            slopeSprite[4] = 154;
            slopeSprite[5] = 1;
            GameGraphics.drawText("SLOPE", 105, 8);
            GameGraphics.drawSprite(slopeSprite, slopeSprite[4], slopeSprite[5], GameGraphics.images[2]);
        }
    }

    /**
     * Paints the current frame of the shot-play scene.
     */
    public static final void paintScene(DirectGraphics graphics) {
        // Each sprite is drawn only while its element 6 is 1. The target and the holed ball are
        // drawn 32 units below their stored y, and the target's y is restored straight away. The
        // hint sprite is never drawn on the green.
        if (arrowSprite[6] == 1) {
            GameGraphics.drawSprite(arrowSprite, arrowSprite[4], arrowSprite[5], GameGraphics.images[12]);
        }
        if (GolfScreen.targetSprite.looping) {
            GolfScreen.targetSprite.y += 32;
            GolfScreen.targetSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
            GolfScreen.targetSprite.y -= 32;
        }
        if (GolfGame.holedBallSprite[6] == 1) {
            GameGraphics.drawSprite(GolfGame.holedBallSprite, GolfGame.holedBallSprite[4], (short) (GolfGame.holedBallSprite[5] + 32), GameGraphics.images[12]);
        }
        if (cursorSprite[6] == 1) {
            GameGraphics.drawSprite(cursorSprite, cursorSprite[4], cursorSprite[5], GameGraphics.images[12]);
        }
        if (hintSprite[6] == 1 && !GolfGame.onGreen) {
            GameGraphics.drawSprite(hintSprite, hintSprite[4], hintSprite[5], GameGraphics.images[12]);
        }
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.drawRect(0, 0, 175, 207);
    }

    /**
     * Draws the hole view and the overlay of the current state.
     */
    public static final void render() {
        // The frame is cleared first. drawTerrain is skipped on the green.
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.fillRect(0, 0, 175, 207);
        if (!GolfGame.onGreen) {
            drawTerrain();
        }
        // Hole marker: the sprite is 10 wide and 14 tall, so -5 centres it and -13 lifts it to
        // stand on the hole, in pixels relative to the camera.
        cursorSprite[4] = (short) (((GolfGame.holePos.x >> 2) - (cameraPos.x >> 2)) - 5);
        cursorSprite[5] = (short) ((GolfGame.holePos.y >> 2) - (cameraPos.y >> 2) - 13);
        GolfGame.renderFrame(cameraPos);
        // In STATE_RESULT the target sprite keeps its last position.
        if (state != STATE_RESULT) {
            positionTarget();
        }
        // STATE_LANDED freezes the arrow in its current phase. In other states the arrow toggles
        // every 500 ms while blinking, or is hidden once blinking is false.
        if (state != STATE_LANDED) {
            if (blinking) {
                if (System.currentTimeMillis() - blinkStart > 500) {
                    short flag = arrowSprite[6];
                    arrowSprite[6] = (flag == 1) ? (short) 0 : (short) 1;
                    blinkStart = System.currentTimeMillis();
                }
            } else {
                arrowSprite[6] = 0;
            }
        }
        paintScene(canvas.directGraphics);
        // The slope is shown only on the green, once the chip animation has finished, and outside
        // the result state.
        if (GolfGame.onGreen && GolfScreen.chipSprite.finished
                && state != STATE_RESULT) {
            drawSlope();
        }
        canvas.drawHoleInfo();
        switch (state) {
            // While the chip animation runs, one picture from images[4] is copied into four 69x69
            // quadrants of a panel from (19, 35) to (156, 172) using DirectGraphics transforms.
            // The top left is rotated 180, the top right flipped vertically, the bottom right
            // drawn as is, and the bottom left flipped horizontally. The clip is reset after each
            // copy.
            case STATE_RESULT:
                if (!GolfScreen.chipSprite.finished) {
                    canvas.bufferGraphics.setClip(19, 35, 69, 69);
                    canvas.directGraphics.drawImage(GameGraphics.images[4], 19, 35, 20, 180);
                    canvas.bufferGraphics.setClip(0, 0, 176, 208);
                    canvas.bufferGraphics.setClip(87, 35, 69, 69);
                    canvas.directGraphics.drawImage(GameGraphics.images[4], 87, 35, 20, 16384);
                    canvas.bufferGraphics.setClip(0, 0, 176, 208);
                    canvas.bufferGraphics.setClip(87, 103, 69, 69);
                    canvas.directGraphics.drawImage(GameGraphics.images[4], 87, 103, 20, 0);
                    canvas.bufferGraphics.setClip(0, 0, 176, 208);
                    canvas.bufferGraphics.setClip(19, 103, 69, 69);
                    canvas.directGraphics.drawImage(GameGraphics.images[4], 19, 103, 20, 8192);
                    canvas.bufferGraphics.setClip(0, 0, 176, 208);
                    GolfScreen.chipSprite.draw(canvas.bufferGraphics, GameGraphics.images[13]);
                }
                break;
            // The tree and water states use the same white 61x78 panel with a black frame one
            // pixel outside it. A clipped background picture goes inside, and the animation sprite
            // is drawn on top.
            case STATE_TREE:
                canvas.bufferGraphics.setColor(0xffffff);
                canvas.bufferGraphics.fillRect(57, 54, 61, 78);
                canvas.bufferGraphics.setColor(0);
                canvas.bufferGraphics.drawRect(56, 53, 63, 80);
                canvas.bufferGraphics.setClip(57, 54, 61, 78);
                canvas.bufferGraphics.drawImage(GameGraphics.images[15], 57, 54, 20);
                canvas.bufferGraphics.setClip(0, 0, 176, 208);
                GolfScreen.treeSprite.draw(canvas.bufferGraphics, GameGraphics.images[7]);
                break;
            case STATE_WATER:
                canvas.bufferGraphics.setColor(0xffffff);
                canvas.bufferGraphics.fillRect(57, 54, 61, 78);
                canvas.bufferGraphics.setColor(0);
                canvas.bufferGraphics.drawRect(56, 53, 63, 80);
                canvas.bufferGraphics.setClip(57, 54, 61, 78);
                canvas.bufferGraphics.drawImage(GameGraphics.images[6], 57, 54, 20);
                canvas.bufferGraphics.setClip(0, 0, 176, 208);
                GolfScreen.splashSprite.draw(canvas.bufferGraphics, GameGraphics.images[5]);
                // Plays the splash sound when the splash animation is on frame 6.
                if (GolfScreen.splashSprite.frameIndex == 6) {
                    SoundManager.playSfx(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the aim by the given angle and clamps the target to the playable area.
     */
    public static final void turnAim(int angleDelta) {
        // The candidate target is the club's range along the new angle from the ball. The angle is
        // stored even if the target is clamped afterwards.
        int newAngle = GameGraphics.normalizeAngle(GolfGame.angle + angleDelta);
        int dxBall = (canvas.clubs[canvas.clubIdx].range * GameGraphics.cosTable[newAngle]) >> 16;
        int nx = GolfGame.ballPos.x + dxBall;
        int dyBall = (canvas.clubs[canvas.clubIdx].range * GameGraphics.sinTable[newAngle]) >> 16;
        int ny = GolfGame.ballPos.y + dyBall;

        // On the green the target is kept within startX .. startX+383 and startY-32 .. startY+329.
        // With cellWidth 16, 3*16 << 3 = 384 and 2*16 << 3 + 32 + 27 + 15 = 330.
        if (GolfGame.onGreen) {
            int xLimit = startX + (3 * cellWidth << 3);
            int yLimit = startY + (2 * cellWidth << 3) + 32 + 27;
            // A clamped coordinate drags the other one along the aim line by similar triangles.
            // For a ball at (100, 200) with offset (-150, -60) and startX 0, nx becomes 0 and ny =
            // 200 + (-60 * -100) / -150 = 160. The zero checks skip the division when the aim runs
            // parallel to the edge.
            if (nx < startX) {
                nx = startX;
                ny = GolfGame.ballPos.y;
                if (dxBall != 0) {
                    ny += (dyBall * (nx - GolfGame.ballPos.x)) / dxBall;
                }
            } else if (xLimit <= nx) {
                nx = xLimit - 1;
                ny = GolfGame.ballPos.y;
                if (dxBall != 0) {
                    ny += (dyBall * (nx - GolfGame.ballPos.x)) / dxBall;
                }
            }
            // The y clamp runs after the x clamp and may move x again.
            if (ny < startY - 32) {
                ny = startY - 32;
                nx = GolfGame.ballPos.x;
                if (dyBall != 0) {
                    nx += (dxBall * (ny - GolfGame.ballPos.y)) / dyBall;
                }
            } else if (yLimit + 15 <= ny) {
                ny = yLimit + 15 - 1;
                nx = GolfGame.ballPos.x;
                if (dyBall != 0) {
                    nx += (dxBall * (ny - GolfGame.ballPos.y)) / dyBall;
                }
            }
        } else {
            // Off the green the target stays within 0 .. maxX-1 (703) and 0 .. maxY-1, and any x
            // or y below 5 snaps to 0.
            if (nx - 5 < 0) {
                nx = 0;
                ny = GolfGame.ballPos.y + (dxBall != 0 ? (dyBall * (nx - GolfGame.ballPos.x)) / dxBall : 0);
            } else if (maxX <= nx) {
                nx = maxX - 1;
                ny = GolfGame.ballPos.y + (dxBall != 0 ? (dyBall * (nx - GolfGame.ballPos.x)) / dxBall : 0);
            }
            if (ny - 5 < 0) {
                ny = 0;
                nx = GolfGame.ballPos.x + (dyBall != 0 ? (dxBall * (ny - GolfGame.ballPos.y)) / dyBall : 0);
            } else if (maxY <= ny) {
                ny = maxY - 1;
                nx = GolfGame.ballPos.x + (dyBall != 0 ? (dxBall * (ny - GolfGame.ballPos.y)) / dyBall : 0);
            }
        }
        // The clamped values are cast back to short.
        GolfGame.angle = (short) newAngle;
        targetPos.x = (short) nx;
        targetPos.y = (short) ny;
    }

    /**
     * Positions the aim target sprite on screen.
     */
    public static final void positionTarget() {
        int dx;
        int dy;
        if (GolfGame.onGreen) {
            // On the green, the offset from cameraOriginX/Y is used in world units as is. Off the
            // green, both points are cut to pixels first.
            dx = targetPos.x - cameraOriginX;
            dy = targetPos.y - cameraOriginY;
        } else {
            dx = (targetPos.x >> 2) - (cameraPos.x >> 2);
            dy = (targetPos.y >> 2) - (cameraPos.y >> 2);
        }
        // Clamping keeps the marker on screen in three cases: club selection with an unscrolled
        // view on screen state 0, screen state 1, and while the splash animation runs.
        if ((canvas.screenState == 0 && state == HoleScreen.STATE_SELECT_CLUB
                && !viewScrolled && state != STATE_SELECT_CLUB_HELP)
                || canvas.screenState == 1
                || !GolfScreen.splashSprite.finished) {
            // On the green, values beyond the limits jump to fixed edges, and values inside are
            // moved 6 up and left.
            if (GolfGame.onGreen) {
                // Green mode
                if (dy < -21) {
                    dy = -32;
                } else if (dy > 155) {
                    dy = 144;
                } else {
                    dy -= 6;
                }
                if (dx < 4) {
                    dx = 0;
                } else if (dx > 163) {
                    dx = 163;
                } else {
                    dx -= 6;
                }
            } else {
                // Non-green mode
                if (dy < 8) {
                    dy = 0;
                } else if (dy > 179) {
                    dy = 179;
                }
                if (dx < 4) {
                    dx = 0;
                } else if (dx > 163) {
                    dx = 163;
                }
            }
        }
        // Scrolled club selection and course view on the green move the sprite a further 6 up and
        // left.
        if (((state == HoleScreen.STATE_SELECT_CLUB && viewScrolled)
                || state == HoleScreen.STATE_VIEW_COURSE) && GolfGame.onGreen) {
            dy -= 6;
            dx -= 6;
        }
        if (GolfGame.onGreen) {
            GolfScreen.targetSprite.setPosition((short) dx, (short) dy);
        } else {
            // Off the green, the hint sprite sits 6 left once x passes 6 and 8 up once y passes 8,
            // plus the bob. For example, dx 50, dy 100 and bob -1 place the hint at (44, 93).
            int offX = 0;
            if (dx > 6) {
                offX = 6;
            }
            hintSprite[4] = (short) (dx - offX);
            int offY = 0;
            if (dy > 8) {
                offY = 8;
            }
            hintSprite[5] = (short) (dy - 1 * bobDirection - offY);
        }
        if (canvas.lastKey == -100) {
            bobDirection *= -1;
        }
    }

    /**
     * Repeats the held aim and scroll keys, speeding up the aim step.
     */
    public static final void repeatKey() {
        // A held aim key grows aimStep by (14-clubIdx)/5+1 per repeat, and sets it to 15-clubIdx
        // once it exceeds 14-clubIdx. For club 4 it goes 1, 4, 7, 10, then 13 is cut to 11, so
        // lower club indices turn faster.
        if ((canvas.lastKey == Canvas.KEY_NUM4) || (canvas.lastKey == Canvas.KEY_NUM6)
                || (canvas.lastKey == -3) || (canvas.lastKey == -4)) {
            aimStep += (14 - canvas.clubIdx) / 5 + 1;
            if (aimStep > 14 - canvas.clubIdx) {
                aimStep = (short) (15 - canvas.clubIdx);
            }
            handleKey(canvas.lastKey);
        }
        // In course view, held pan keys speed up by one unit per repeat before being handled
        // again.
        if ((state == STATE_VIEW_COURSE)
                && ((canvas.lastKey == Canvas.KEY_NUM2)
                || (canvas.lastKey == Canvas.KEY_NUM8)
                || (canvas.lastKey == -1) || (canvas.lastKey == -2))) {
            scrollStep++;
            handleKey(canvas.lastKey);
        }
    }

    /**
     * Resets the aim and scroll steps to their initial values.
     */
    public static final void resetKeySteps() {
        aimStep = 1;
        scrollStep = 20;
    }

    /**
     * Handler for shooting and panning
     */
    protected static final void handleKey(int key) {
        // Only club selection and course view react to keys.
        if (state != HoleScreen.STATE_SELECT_CLUB
                && state != HoleScreen.STATE_VIEW_COURSE) {
            return;
        }
        // In an unfinished tutorial a key passes only when its hintFlags entry is set. -1 needs
        // entry 1 or 2, -2 needs 3 or 8, -3 needs 4, -4 needs 6, -5 and space need 11, other
        // negative codes need 10, and digits need their own entry. Once the tutorial is done, a
        // key merely stops scrolling text and is then handled normally.
        if (canvas.tutorialMode) {
            if (tutorialDone && canvas.scrolling) {
                canvas.stopScrollText();
            } else if (!tutorialDone) {
                if (key < 0) {
                    switch (key) {
                        case -1:
                            if (!hintFlags[2] && !hintFlags[1]) {
                                return;
                            }
                            break;
                        case -2:
                            if (!hintFlags[8] && !hintFlags[3]) {
                                return;
                            }
                            break;
                        case -3:
                            if (!hintFlags[4]) {
                                return;
                            }
                            break;
                        case -4:
                            if (!hintFlags[6]) {
                                return;
                            }
                            break;
                        case -5:
                            if (!hintFlags[11]) {
                                return;
                            }
                            break;
                        default:
                            if (!hintFlags[10]) {
                                return;
                            }
                            break;
                    }
                } else if (key == 32) {
                    if (!hintFlags[11]) {
                        return;
                    }
                } else if (!hintFlags[(key - 48)]) {
                    return;
                }
            }
        }
        // Tutorial progress is tracked only for keys that passed the filter.
        trackTutorial(key);
        // After panning, the first 5 or select only snaps the view back to the saved point. In
        // club selection that press is used up, so a second press opens the shoot menu. In course
        // view the press goes on and switches to club selection.
        if ((key == Canvas.KEY_NUM5) || (key == -5)) {
            if ((scrollPos.x != savedX) || (scrollPos.y != savedY)) {
                scrollPos.x = savedX;
                scrollPos.y = savedY;
                if (state == HoleScreen.STATE_SELECT_CLUB) {
                    return;
                }
            }
        }
        // viewScrolled is cleared on every accepted key and set again only by the pan branches
        // below.
        canvas.updateBallCamera();
        viewScrolled = false;
        // -6 and -7 skip this block and go straight to the options case below.
        if (key != -7 && key != -6
                && (state == HoleScreen.STATE_VIEW_COURSE
                || state == HoleScreen.STATE_SELECT_CLUB)) {
            // Key 2 pans up in both states, but -1 pans only in course view. In club selection, -1
            // and -2 fall through to the club cases. Panning up stops at 0 without setting
            // viewScrolled, and panning down stops at maxY-772.
            if (key == Canvas.KEY_NUM2
                    || (key == -1 && state == HoleScreen.STATE_VIEW_COURSE)) {
                scrollPos.y -= scrollStep;
                if (scrollPos.y < 0) {
                    scrollPos.y = 0;
                } else {
                    viewScrolled = true;
                }
                return;
            } else if (key == Canvas.KEY_NUM8
                    || (key == -2 && state == HoleScreen.STATE_VIEW_COURSE)) {
                scrollPos.y += scrollStep;
                short maxScroll = (short) (maxY - 768 - 4);
                if (scrollPos.y >= maxScroll) {
                    scrollPos.y = maxScroll;
                }
                viewScrolled = true;
                return;
            } else if (key == Canvas.KEY_NUM0
                    && canvas.screenState != 7) {
                canvas.returnScreen = canvas.screenState;
                if (state == HoleScreen.STATE_VIEW_COURSE) {
                    ScreenRenderer.screenState = 0;
                } else {
                    ScreenRenderer.screenState = 1;
                }
                ScreenRenderer.skipNext = true;
                canvas.screenState = 7;
                canvas.updateBallCamera();
            } else if (state == HoleScreen.STATE_VIEW_COURSE) {
                SoundManager.playMusic(3);
                canvas.setMessageLine(0, "SELECT", 1, 70);
                canvas.setMessageLine(1, "CLUB", 1, 92);
                canvas.setMessageLine(2, "PRESS 0 FOR HELP", 0, 118);
                if (OptionsMenu.cycling) {
                    OptionsMenu.setSelected((byte) 6);
                }
                setState((byte) STATE_SELECT_CLUB);
                state = HoleScreen.STATE_SELECT_CLUB_HELP;
                centerScrollOnTarget();
                canvas.updateBallCamera();
                return;
            }
        }
        switch (key) {
            // Previous club, with no change on surface 4. Off surface 4 the index never drops
            // below 1. A press at the lower end plays music 6 instead of sfx 4.
            case -2:
            case Canvas.KEY_NUM1:
                if (GolfGame.surface == 4) {
                    return;
                }
                if (canvas.clubIdx == 0) {
                    SoundManager.playMusic(6);
                    return;
                }

                if (canvas.clubIdx - 1 >= 0) {
                    canvas.clubIdx--;
                }
                if (GolfGame.surface != 4 && canvas.clubIdx == 0) {
                    canvas.clubIdx = 1;
                    SoundManager.playMusic(6);
                } else {
                    SoundManager.playSfx(4);
                }

                // turnAim(0) moves the target to the new club's range on the same heading. The
                // view then recentres off the green, and the resulting point becomes the one that
                // 5 restores.
                turnAim(0);
                if (!GolfGame.onGreen) {
                    centerScrollOnTarget();
                }
                savedX = scrollPos.x;
                savedY = scrollPos.y;
                break;
            // Next club, up to the last entry of canvas.clubs. Pressing at the last entry plays
            // music 6 and changes nothing.
            case -1:
            case Canvas.KEY_NUM3:
                if (GolfGame.surface == 4) {
                    return;
                }

                if (canvas.clubIdx == canvas.clubs.length - 1) {
                    SoundManager.playMusic(6);
                    return;
                }

                SoundManager.playSfx(5);
                if (canvas.clubIdx + 1 <= canvas.clubs.length - 1) {
                    canvas.clubIdx++;
                }

                turnAim(0);
                if (!GolfGame.onGreen) {
                    centerScrollOnTarget();
                }
                savedX = scrollPos.x;
                savedY = scrollPos.y;
                break;
            // Aiming turns by aimStep, which repeatKey grows while the key is held, and then saves
            // the new restore point.
            case -3:
            case Canvas.KEY_NUM4: // left
                turnAim(-aimStep);
                if (!GolfGame.onGreen) {
                    centerScrollOnTarget();
                }
                savedX = scrollPos.x;
                savedY = scrollPos.y;
                break;
            case -4:
            case Canvas.KEY_NUM6: // right
                turnAim(aimStep);
                if (!GolfGame.onGreen) {
                    centerScrollOnTarget();
                }
                savedX = scrollPos.x;
                savedY = scrollPos.y;
                break;
            // Select opens the shoot menu and sets GolfScreen.state to 4.
            case -5:
            case Canvas.KEY_NUM5:
            case ' ':
                SoundManager.playMusic(3);
                canvas.showShootMenu();
                GolfScreen.state = 4;
                canvas.updateBallCamera();
                break;
            // These codes hand the key to OptionsMenu with screen state 4 and a return screen of
            // 0.
            case -7:
            case -10:
            case -6:
            case -50:
                canvas.returnScreen = 0;
                canvas.screenState = 4;
                OptionsMenu.handleKey(key);
                break;
            case Canvas.KEY_NUM0: // help
                if (canvas.screenState == 7) {
                    break;
                }
                canvas.returnScreen = canvas.screenState;
                ScreenRenderer.skipNext = true;
                if (state == HoleScreen.STATE_VIEW_COURSE) {
                    ScreenRenderer.screenState = 0;
                } else {
                    ScreenRenderer.screenState = 1;
                }
                canvas.screenState = 7;
                canvas.updateBallCamera();
                break;
        }
    }

    /**
     * update dispatches on these values. The _HELP states are short waits before the matching play
     * state.
     */
    static final int STATE_TREE = 7;
    static final int STATE_WATER = 8;
    static final int STATE_VIEW_COURSE_HELP = 9;
    static final int STATE_SELECT_CLUB_HELP = 10;
    static final int STATE_LANDED = 11;
    static final int STATE_TREE_HELP = 12;
    static final int STATE_INTRO = 2;
    static final int STATE_RESULT = 6;
    static final int STATE_SHOOT = 3;
    static final int STATE_VIEW_COURSE = 5;
    static final int STATE_SELECT_CLUB = 4;

    /**
     * Processes one frame of the scene.
     */
    public static final void update() {
        long now = System.currentTimeMillis();
        // The target animation advances every frame, whatever the state.
        GolfScreen.targetSprite.update(now);
        switch (state) {
            case STATE_LANDED:
                // After 2 s in the landed state, the next shot is prepared and the wind sprite is
                // drawn at (154, 1), the spot the slope indicator uses.
                if (now - phaseStart >= 2000) {
                    finishShot();
                    canvas.windSprite[4] = 154;
                    canvas.windSprite[5] = 1;
                    GameGraphics.drawSprite(canvas.windSprite, canvas.windSprite[4], canvas.windSprite[5], GameGraphics.images[2]);
                }
                break;
            case STATE_TREE_HELP: // open the help page once the messages are done
                // Waits for the messages to end, then enters STATE_LANDED as the tree branch does,
                // and opens help page 3 on screen state 7.
                if (!canvas.messagesActive) {
                    state = STATE_LANDED;
                    phaseStart = now;
                    blinking = true;
                    blinkStart = now;
                    arrowSprite[6] = 1;
                    GolfScreen.cursorSprite.frameIndex = (byte) (GolfScreen.cursorSprite.frameCount - 1);
                    GolfScreen.cursorSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
                    hintSprite[6] = 0;
                    canvas.returnScreen = 0;
                    ScreenRenderer.skipNext = true;
                    ScreenRenderer.screenState = 3;
                    canvas.screenState = 7;
                    canvas.updateBallCamera();
                }
                break;
            case STATE_INTRO: // intro
                // The intro scrolls 40 units per frame and shows the 1-based hole number and par.
                // When scrollBy reports the bottom, the screen enters course view through setState
                // and then STATE_VIEW_COURSE_HELP.
                if (!scrollBy(maxScrollStep)) {
                    setState((byte) STATE_VIEW_COURSE);
                    state = STATE_VIEW_COURSE_HELP;
                    canvas.updateBallCamera();
                    canvas.setMessageLine(0, "VIEW", 1, 70);
                    canvas.setMessageLine(1, "COURSE", 1, 92);
                    canvas.setMessageLine(2, "PRESS 0 FOR HELP", 0, 118);
                    if (OptionsMenu.cycling) {
                        OptionsMenu.setSelected((byte) 5);
                    }
                    hintSprite[6] = 1;
                    GameGraphics.drawSprite(hintSprite, hintSprite[4], hintSprite[5], GameGraphics.images[12]);
                } else {
                    canvas.setMessageLine(0, "HOLE " + (canvas.currentHole + 1), 1, 80);
                    canvas.setMessageLine(1, "PAR " + (canvas.holePars[canvas.currentHole]), 0, 107);
                }
                canvas.repaintNeeded = false;
                break;
            case STATE_RESULT: // score
                // Runs on each frame after the 500 ms wait. The holed-ball flag is cleared at the
                // end, so the messages are set only once.
                if (now - lastMenuTime >= 500) {
                    if (GolfGame.holedBallSprite[6] == 1) {
                        // Show results
                        int diff = strokes - canvas.holePars[canvas.currentHole];
                        if (diff == 2) { // double bogey
                            canvas.setMessageLine(0, "DOUBLE", 1, 76);
                            canvas.setMessageLine(1, "BOGEY", 1, 98);
                        } else {
                            canvas.setMessageLine(0, holeTitle, 1, 80);
                        }
                        // A saved score of -128, or one whose value plus 117 exceeds strokes minus
                        // par, counts as a new personal best outside play mode 2 and the tutorial.
                        // The best line takes the slot after the lines already used.
                        if ((canvas.savedScores[canvas.currentHole] == -128 || (canvas.savedScores[canvas.currentHole] + 117 > (strokes - canvas.holePars[canvas.currentHole])))
                                && GameCanvas.playMode != 2
                                && !canvas.tutorialMode) {
                            // Best score
                            if (diff == 2) {
                                canvas.setMessageLine(2, "NEW PERSONAL BEST", 0, 125);
                            } else {
                                canvas.setMessageLine(1, "NEW PERSONAL BEST", 0, 107);
                            }
                        }
                        // continuing decides whether the chip animation plays. Without it,
                        // chipSprite is marked finished and the hole ends once the messages are
                        // gone.
                        if (continuing) {
                            pendingRestart = true;
                        } else {
                            pendingRestart = false;
                            GolfScreen.chipSprite.finished = true;
                        }
                    }
                    GolfGame.holedBallSprite[6] = 0;
                    resultPending = true;
                }

                // After the messages, the chip animation advances, and pendingRestart clears its
                // finished flag once so it keeps running on later frames.
                if (!canvas.messagesActive && resultPending) {
                    GolfScreen.chipSprite.advance(now);
                    if (pendingRestart) {
                        GolfScreen.chipSprite.finished = false;
                        pendingRestart = false;
                    }
                    // Ending the hole: tutorial practice returns to the menu, and play mode 2
                    // calls showHoleStart. Otherwise totals are recalculated, hole index 17 opens
                    // the overlay, and the screen is cleared white for screen state 5. The return
                    // skips render for this frame.
                    if (GolfScreen.chipSprite.finished) {
                        if (canvas.tutorialMode && canvas.practiceMode) {
                            canvas.showMenuScreen();
                            canvas.screenState = 2;
                            break;
                        } else if (GameCanvas.playMode == 2) {
                            canvas.showHoleStart();
                            break;
                        }
                        canvas.repaintNeeded = false;
                        canvas.recalcTotals();
                        if (canvas.currentHole == 17) {
                            GameCanvas.overlayOpen = true;
                        }
                        GameCanvas.phase = 3;
                        GameCanvas.lastPlayedHole = canvas.currentHole;
                        canvas.bufferGraphics.setColor(0xffffff);
                        canvas.bufferGraphics.fillRect(0, 0, 176, 208);
                        canvas.screenState = 5;
                        canvas.bufferGraphics.setColor(0);
                        return;
                    }
                }
                break;
            case STATE_TREE: // terrain change
                // When the tree animation ends, the name of the terrain under the ball is shown.
                // The first time outside the tutorial, STATE_TREE_HELP opens help afterwards;
                // otherwise STATE_LANDED starts its 2 s wait.
                if (GolfScreen.treeSprite.finished) {
                    // Show announcement about new terrain
                    canvas.setMessageLine(0, GolfGame.terrainNames[terrainAtBall()], 1, 82);
                    if (!hintShown && !canvas.tutorialMode) {
                        hintShown = true;
                        state = HoleScreen.STATE_TREE_HELP;
                    } else {
                        state = HoleScreen.STATE_LANDED;
                        phaseStart = now;
                        blinking = true;
                        blinkStart = now;
                        arrowSprite[6] = 1;
                        GolfScreen.cursorSprite.frameIndex = (byte) (GolfScreen.cursorSprite.frameCount - 1);
                        GolfScreen.cursorSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
                        hintSprite[6] = 0;
                    }
                    break;
                } else {
                    GolfScreen.treeSprite.advance(now);
                }
                break;
            case STATE_WATER: // penalty
                // After the splash, the tutorial is marked complete, the water name and penalty
                // message are shown, and club selection resumes directly without setState.
                if (GolfScreen.splashSprite.finished) {
                    completeTutorial();
                    SoundManager.playSfx(8);
                    canvas.setMessageLine(0,
                            GolfGame.terrainNames[3], 1, 80);
                    canvas.setMessageLine(1, "+1 PENALTY", 0, 107);
                    state = STATE_SELECT_CLUB;
                } else {
                    GolfScreen.splashSprite.advance(now);
                }
                break;
            case STATE_VIEW_COURSE_HELP: // course view
                // In the tutorial, only flags 2 and 8 are enabled, which also lets up and down
                // through via handleKey's mapping, and instructions scroll. Outside it, the course
                // help page opens once, guarded by courseHelpShown, and course view starts.
                if (canvas.tutorialMode) {
                    if (!canvas.messagesActive) {
                        if (!tutorialDone) {
                            for (byte idx = 0; idx < 12; idx++) {
                                hintFlags[idx] = false;
                            }
                            hintFlags[8] = true;
                            hintFlags[2] = true;
                            canvas.startScrollText("    PRESS 2 AND 8 "
                                    + "OR UP AND DOWN TO VIEW THE COURSE ");
                        }
                        state = HoleScreen.STATE_VIEW_COURSE;
                        canvas.updateBallCamera();
                    }
                } else if (!canvas.courseHelpShown) {
                    if (!canvas.messagesActive) {
                        state = HoleScreen.STATE_VIEW_COURSE;
                        canvas.returnScreen = 0;
                        ScreenRenderer.skipNext = true;
                        ScreenRenderer.screenState = 0;
                        canvas.screenState = 7;
                        canvas.courseHelpShown = true;
                        canvas.updateBallCamera();
                    }
                } else {
                    state = HoleScreen.STATE_VIEW_COURSE;
                    canvas.updateBallCamera();
                }
                break;
            case STATE_SELECT_CLUB_HELP: // club change screen
                // Same pattern for club selection with flags 1 and 3. The tutorial branch stays in
                // STATE_SELECT_CLUB_HELP until the messages end.
                if (canvas.tutorialMode) {
                    if (!canvas.messagesActive) {
                        if (!tutorialDone) {
                            for (byte idx = 0; idx < 12; idx++) {
                                hintFlags[idx] = false;
                            }
                            hintFlags[3] = true;
                            hintFlags[1] = true;
                            canvas.startScrollText("    PRESS 1 AND 3 "
                                    + "OR UP AND DOWN TO CHANGE CLUBS.  ");
                        }
                        state = STATE_SELECT_CLUB;
                    }
                    break;
                } else if (!canvas.clubHelpShown) {
                    if (!canvas.messagesActive) {
                        state = STATE_SELECT_CLUB;
                        canvas.returnScreen = 0;
                        ScreenRenderer.skipNext = true;
                        ScreenRenderer.screenState = 1;
                        canvas.screenState = 7;
                        canvas.clubHelpShown = true;
                        canvas.updateBallCamera();
                    }
                } else {
                    state = HoleScreen.STATE_SELECT_CLUB;
                }
                break;
            case STATE_SHOOT: // shoot
                // Shot flight is advanced by GolfGame each frame.
                GolfGame.updateShot();
                break;
            case STATE_VIEW_COURSE:
            case STATE_SELECT_CLUB:
                // Outside the tutorial, 10 s without input shows the PRESS 5 prompt and restarts
                // the timer, so the prompt repeats every 10 s.
                if (!canvas.tutorialMode && (now - canvas.lastInputTime) >= 10000) {
                    canvas.lastInputTime = now;
                    canvas.setMessageLine(0, "PRESS 5", 1, 77);
                    canvas.setMessageLine(1, "FOR THE", 0, 102);
                    canvas.setMessageLine(2, "NEXT PHASE", 0, 111);
                }
                // The camera follows scrollPos by one step per frame, and the ball camera is
                // updated once on arrival.
                if (cameraPos.y != scrollPos.y) {
                    scrollTowardTarget();
                    if (cameraPos.y == scrollPos.y) {
                        canvas.updateBallCamera();
                    }
                }
                break;
        }
        // Every path except the finished result draws at the end of the frame.
        render();
    }

    /**
     * Same restore as the 5/select handling in handleKey, without any state change.
     */
    static final void restoreScroll() {
        if ((scrollPos.x != savedX) || (scrollPos.y != savedY)) {
            scrollPos.x = savedX;
            scrollPos.y = savedY;
        }
    }

    private static final void finishShot() {
        // The ball's resting place becomes the start of the next shot.
        GolfGame.startPos.x = GolfGame.ballPos.x;
        GolfGame.startPos.y = GolfGame.ballPos.y;
        // setState starts the blinking markers, then resetAim recomputes and centres the target
        // for the current club.
        setState((byte) STATE_SELECT_CLUB);
        resetAim();
        GolfGame.computeDistance();
        // NICE SHOT appears when the ball ends on surface 4 within 25 units of the hole and
        // GolfScreen.shotTaken is false.
        if (!GolfScreen.shotTaken && GolfGame.distanceToHole < 25
                && GolfGame.surface == 4) {
            canvas.setMessageLine(0, "NICE", 1, 76);
            canvas.setMessageLine(1, "SHOT!", 1, 98);
        }
        // Clears the ball height, the GolfScreen state and both meters for the next swing.
        GolfGame.ballHeight = 0;
        GolfScreen.state = 0;
        GolfScreen.powerMeter.reset();
        GolfScreen.directionMeter.reset();
        canvas.updateBallCamera();
        // The camera-adjusted scroll becomes the point that 5/select restores.
        savedX = scrollPos.x;
        savedY = scrollPos.y;
        GolfGame.scrollCamera();
        // turnAim(0) applies the playing-area clamps to the target that resetAim placed.
        turnAim(0);
        // The tutorial counts as complete after its first landed shot, or after a water penalty.
        completeTutorial();
    }

    /**
     * Loads the terrain grid and sprites of a hole from the resources; always returns true.
     */
    private static boolean loadTerrain(
            byte hole) {

        // Strokes are reset with every load.
        strokes = 0;
        Object loader = new Object();

        try {
            // trn.pak starts with an 18-entry table of two-byte offsets, one per hole. The offset
            // is skipped from the end of the table to reach this hole's record.
            DataInputStream stream = new DataInputStream(loader.getClass().getResourceAsStream("/trn.pak"));
            // read the offset table, then skip to this hole's data
            byte[] offsets = new byte[36];
            stream.readFully(offsets, 0, 36);
            stream.skip((short) GameGraphics.bytesToShort(offsets[2 * (hole)],
                    offsets[2 * (hole) + 1]));
            greenShape = (byte) stream.read();
            greenShape--;

            byte[] sizeBytes = new byte[4];
            stream.readFully(sizeBytes, 0, 4);
            // The offset table passes its bytes to bytesToShort in file order, while these fields
            // pass them swapped. Every coordinate is then multiplied by four to give world units.
            cameraOriginX = (short) (GameGraphics.bytesToShort(sizeBytes[1], sizeBytes[0]));
            cameraOriginY = (short) (GameGraphics.bytesToShort(sizeBytes[3], sizeBytes[2]));
            cameraOriginX <<= 2;
            cameraOriginY <<= 2;
            byte[] boundsBytes = new byte[8];
            stream.readFully(boundsBytes, 0, 8);
            short tileX = (short) GameGraphics.bytesToShort(boundsBytes[1],
                    boundsBytes[0]);
            short tileY = (short) GameGraphics.bytesToShort(boundsBytes[3],
                    boundsBytes[2]);
            short px = (short) (tileX << 2);
            short py = (short) (tileY << 2);
            // Bytes 4 to 7 give a second point, passed to GolfGame.setPositions after the start
            // point.
            GolfGame.setPositions(px, py, (short) (GameGraphics.bytesToShort(boundsBytes[5],
                    boundsBytes[4]) << 2),
                    (short) (GameGraphics.bytesToShort(boundsBytes[7],
                    boundsBytes[6]) << 2));
            startX = px;
            startY = py;
            // Rows come first, then columns, then one tile number per cell, row by row.
            rows = (byte) stream.read();
            cols = (byte) stream.read();
            cellHeight = 16;
            cellWidth = 16;
            // 704 = 11 columns * 16 pixels * 4. maxY follows the same rule, so 24 rows give 1536.
            maxX = 704;
            maxY = (short) (rows * cellHeight << 2);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    tileIndex[row][col] = (byte) stream.read();
                }
            }
            stream.close();
            DataInputStream terrainStream = new DataInputStream(new Object().getClass().getResourceAsStream("/trn.bin"));
            // trn.bin is read as 576 bytes, 8 per tile picture, which gives 72 pictures.
            byte[] terrainBytes = new byte[576];
            terrainStream.readFully(terrainBytes);
            terrainStream.close();
            // each tile holds 4x4 terrain cells, two 4-bit cells per byte
            for (int tileRow = 0; tileRow < rows; tileRow++) {
                for (int tileCol = 0; tileCol < cols; tileCol++) {
                    int byteOffset = tileIndex[tileRow][tileCol] * 8;
                    for (int k = 0; k < 8; k++) {
                        int colOff = ((k & 1) << 1);
                        int rowIdx = (k >> 1) + tileRow * 4;
                        int colIdx = colOff + tileCol * 4;
                        terrain[rowIdx][colIdx] = (byte) (terrainBytes[byteOffset] >> 4);
                        terrain[rowIdx][colIdx + 1] = (byte) (terrainBytes[byteOffset] & 0xf);
                        byteOffset++;
                    }
                }
            }
            // The green pieces are fixed regions of one sheet, the same for every hole.
            GolfGame.greenBaseSprite = GameGraphics.makeSpriteInfo(0, 0, 176, 128);
            GolfGame.greenBottomLeftSprite = GameGraphics.makeSpriteInfo(0, 128, 96, 40);
            GolfGame.greenBottomRightSprite = GameGraphics.makeSpriteInfo(96, 128, 65, 64);
            GolfGame.greenTopRightSprite = GameGraphics.makeSpriteInfo(0, 168, 95, 47);
            // The ball's surface is read from the freshly loaded terrain.
            GolfGame.surface = terrainAtBall();
        } catch (Exception e) {
        }
        System.gc();
        return true;
    }

    private static final void trackTutorial(int key) {
        // Only an unfinished tutorial is tracked. Panning in course view unlocks 5, select and
        // space through flags 5 and 11. Changing club in selection unlocks aiming through flags 4
        // and 6, and aiming then unlocks 5, select and space.
        if (canvas.tutorialMode && !tutorialDone) {
            if (state == HoleScreen.STATE_VIEW_COURSE) {
                if ((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM8)
                        || (key == -1) || (key == -2)) {
                    if (!hintFlags[5] && !hintFlags[11]) {
                        canvas.startScrollText("    GREAT! PRESS 5 OR "
                                + "JOYSTICK CLICK FOR NEXT PHASE.     ");
                        hintFlags[5] = true;
                        hintFlags[11] = true;
                    }
                }
            } else if (state == HoleScreen.STATE_SELECT_CLUB) {
                if ((key == Canvas.KEY_NUM1) || (key == Canvas.KEY_NUM3)
                        || (key == -1) || (key == -2)) {
                    if (!((hintFlags[4]) | (hintFlags[6]))) {
                        canvas.startScrollText("    PRESS 4 "
                                + "AND 6 OR LEFT AND RIGHT TO AIM.       ");
                        hintFlags[6] = true;
                        hintFlags[4] = true;
                    }
                }
                if ((key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6)
                        || (key == -3) || (key == -4)) {
                    if (!hintFlags[5] && !hintFlags[11]) {
                        canvas.startScrollText("    GREAT! PRESS 5 OR "
                                + "JOYSTICK CLICK FOR NEXT PHASE.     ");
                        hintFlags[5] = true;
                        hintFlags[11] = true;
                    }
                }
            }
            // Any 5, select or space press stops the scrolling text.
            if ((key == Canvas.KEY_NUM5) || (key == -5) || (key == 32)) {
                canvas.stopScrollText();
            }
        }
    }

    public static final void completeTutorial() {
        // Runs once, and the finished flag is stored through canvas.saveData.
        if (canvas.tutorialMode && (!tutorialDone)) {
            tutorialDone = true;
            canvas.startScrollText("    TUTORIAL COMPLETED.        ");
            canvas.saveData();
        }
    }
}
