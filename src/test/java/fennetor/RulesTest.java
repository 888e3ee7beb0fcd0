/*
 * Checks the rules underneath the jobs. Pure maths, menu, animation and meter code is called
 * directly on new objects and statics. The hole, shot and save code is driven by reflection inside
 * a running game, parked in hole 1 with its display paused so its own loop does not change the
 * state a test sets. fly and cell build shot setups from terrain: cell finds a spot whose straight
 * carry lands on a given terrain kind, and fly steps the flight to its end. holeOne reloads hole 1
 * before each game test, because tests share the one game and move its ball.
 */
package fennetor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static fennetor.Phone.*;
import static org.junit.Assert.*;

/** The rules the jobs rest on. The game-bound ones run in hole 1 of a tournament with the display paused. */
public class RulesTest
{
    /**
     * Once for the class: a fresh tournament with the tutorial marked seen, stopped in hole 1's
     * course view.
     */
    @BeforeClass
    public static void inHoleOne()
    {
        newTournament();
        waitFor("the course view", () -> hole() == 5, 15000);
        // With the app paused, its loop stops updating. Fields set by a test stay as set until the
        // test's own calls change them.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        pause(200);
    }

    @AfterClass
    public static void exit() throws Exception
    {
        // The game is resumed before stop so it can act on the exit request within stop's wait.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        stop();
    }

    // ---- fixed-point maths, options list, animations and meters (pure code, called directly)

    @Test
    public void fixedPointAtan2SqrtAndNormalizeAngle()
    {
        // The first argument is the y side: atan2(5, 0) is a quarter turn and atan2(-5, 0) three
        // quarters. Results run from 0 up, never negative.
        assertEquals(0, GameGraphics.atan2(0, 5));
        assertEquals(GameGraphics.pi, GameGraphics.atan2(0, -5));
        assertEquals(GameGraphics.halfPi, GameGraphics.atan2(5, 0));
        assertEquals(3 * GameGraphics.halfPi, GameGraphics.atan2(-5, 0));
        // Each case is {y, x, expected}, checked within 8 units. The four diagonals are the first
        // result mirrored around pi and the full turn.
        int[][] cases = { { 1, 1, 804 }, { 1, -1, 3216 - 804 }, { -1, -1, 3216 + 804 }, { -1, 1, 6433 - 804 },
                { 1, 10, 102 }, { 10, 1, 1506 } };
        for (int[] c : cases)
            assertEquals("atan2(" + c[0] + "," + c[1] + ")", c[2], GameGraphics.atan2(c[0], c[1]), 8);
        assertEquals(0, GameGraphics.sqrt(0));
        assertEquals(1, GameGraphics.sqrt(1));
        // Square roots come back multiplied by 1024: sqrt(576) is 24 × 1024 and sqrt(2) about
        // 1448, each within 2.
        assertEquals(24 * 1024, GameGraphics.sqrt(576), 2);
        assertEquals(1448, GameGraphics.sqrt(2), 2);
        assertEquals(10000 * 1024, GameGraphics.sqrt(100000000L), 2);
        assertEquals(0, GameGraphics.normalizeAngle(360));
        // Angles wrap into 0 to 359 degrees: 725 − 720 = 5 and −725 + 1080 = 355.
        assertEquals(5, GameGraphics.normalizeAngle(725));
        assertEquals(270, GameGraphics.normalizeAngle(-90));
        assertEquals(355, GameGraphics.normalizeAngle(-725));
    }

    @Test
    public void optionsListOpensCyclesAndKeepsTheSoundRowsOpen()
    {
        // The options state is static; it is set directly to list 1, closed and cycling, before
        // the first key.
        OptionsMenu.setMenu(1);
        OptionsMenu.menuOpen = false;
        OptionsMenu.cycling = true;
        OptionsMenu.setSelected((byte) 0);
        OptionsMenu.handleKey(-10);
        assertTrue(OptionsMenu.menuOpen);
        assertEquals(0, OptionsMenu.selectedItem());
        OptionsMenu.handleKey(-2);
        // Key -2 moves one step down, so the next index is 2. Three -1 steps move back around the
        // ten rows to 9, and 56 moves forward to 0.
        assertEquals(2, OptionsMenu.nextItemIndex());
        OptionsMenu.handleKey(-1);
        OptionsMenu.handleKey(-1);
        OptionsMenu.handleKey(-1);
        assertEquals(9, OptionsMenu.nextItemIndex());
        OptionsMenu.handleKey(56);
        assertEquals(0, OptionsMenu.nextItemIndex());

        // the sound row of each list keeps it open; another row closes it
        int[][] soundRows = { { 1, 4, 10 }, { 8, 4, 10 }, { 11, 2, 8 }, { 9, 3, 8 }, { 13, 1, 5 } };
        // Each row is {list, sound row, row count}. The selection is set to (sound row − 2 +
        // count) % count: 2 for list 1, and 4 for list 13, where the + count keeps it from going
        // negative.
        for (int[] r : soundRows)
        {
            OptionsMenu.setMenu(r[0]);
            OptionsMenu.setSelected((byte) ((r[1] - 2 + r[2]) % r[2]));
            OptionsMenu.menuOpen = true;
            OptionsMenu.clearRedraw();
            OptionsMenu.handleKey(-5);
            // Picking the sound row keeps the list open, asks for a redraw and stops the cycling.
            assertTrue("menu " + r[0], OptionsMenu.menuOpen && OptionsMenu.redraw && !OptionsMenu.cycling);
        }
        // One step down from the sound row, a pick closes the list and starts the cycling again.
        OptionsMenu.handleKey(-2);
        OptionsMenu.handleKey(-5);
        assertFalse(OptionsMenu.menuOpen);
        assertTrue(OptionsMenu.cycling);
        OptionsMenu.handleKey(-7);
        OptionsMenu.clearRedraw();
        // With the list shut, key -12 neither opens it nor asks for a redraw.
        OptionsMenu.handleKey(-12);
        assertFalse(OptionsMenu.menuOpen || OptionsMenu.redraw);
    }

    @Test
    public void animationStepsItsFramesAndLoops()
    {
        Animation once = new Animation(true);
        once.start(true, (short) 100, false, (byte) 0, 0, 0, (byte) 3, false, (short) 0, (short) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
        // A 100 ms frame delay, three frames, no looping: two updates by 150 reach frame 1, and
        // two more by 300 reach the last frame and finish.
        once.update(100);
        once.update(150);
        assertEquals(1, once.frameIndex);
        once.update(200);
        once.update(300);
        assertEquals(2, once.frameIndex);
        assertTrue(once.finished);

        Animation twice = new Animation(true);
        // Looping with a count of 2 over two frames: steps at 10, 20, 30 and 40 give frames 1, 0,
        // 1, then 1 held and finished.
        twice.start(true, (short) 10, true, (byte) 2, 0, 0, (byte) 2, false, (short) 0, (short) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
        long[] at = { 10, 20, 30, 40 };
        int[] frames = { 1, 0, 1, 1 };
        for (int i = 0; i < at.length; i++)
        {
            twice.advance(at[i]);
            assertEquals("at " + at[i], frames[i], twice.frameIndex);
        }
        assertTrue(twice.finished);

        Animation forever = new Animation(true);
        // A loop count of 0 never finishes; ten steps over two frames end back on frame 0.
        forever.start(true, (short) 10, true, (byte) 0, 0, 0, (byte) 2, false, (short) 0, (short) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
        for (long t = 10; t <= 100; t += 10)
            forever.update(t);
        assertFalse(forever.finished);
        assertEquals(0, forever.frameIndex);

        Animation idle = new Animation(true);
        // Started with the first flag false, the animation does not step on update.
        idle.start(false, (short) 10, true, (byte) 0, 0, 0, (byte) 2, false, (short) 0, (short) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
        idle.update(50);
        assertEquals(0, idle.frameIndex);
    }

    @Test
    public void meterBouncesAtItsEndsAndStopsOnTheMark()
    {
        Meter meter = new Meter(null, true, (short) 0, (short) 0, (short) 0, (short) 0, (short) 70, (short) 21, (short) 189,
                (short) 40, (short) 96, (short) 40, (short) 30, (byte) 4, (short) 176, (short) 0, (short) 5, (short) 19);
        meter.loadSprite((short) 200, (short) 40, (short) 191, (byte) 2, "fill.bin", (short) 181, (short) 0, (byte) 4, (byte) 9, (byte) 0, (byte) 1);
        meter.setSpeed((byte) 2);
        // Speed 2 gives a 15 ms step delay. Setting it to 0 makes every animate call step.
        assertEquals(15, meter.stepDelay);
        meter.stepDelay = 0;
        assertEquals(96, meter.value);
        // The value starts at 96 and moves in steps of 4: 14 steps down reach 40, one more turns
        // back up to 44, and 13 more reach 96 before turning down to 92.
        for (int i = 0; i < 14; i++)
            meter.animate();
        assertEquals(40, meter.value);
        meter.animate();
        assertEquals(44, meter.value);
        for (int i = 0; i < 13; i++)
            meter.animate();
        assertEquals(96, meter.value);
        meter.animate();
        assertEquals(92, meter.value);
        meter.stop();
        // A stopped meter ignores animate.
        meter.animate();
        assertEquals(92, meter.value);
        // renderData[6] follows where the meter stopped: 1 when stopped at 92, 0 when stopped at
        // 40, and back to 1 after reset.
        assertEquals(1, meter.renderData[6]);
        meter.reset();
        meter.value = 40;
        meter.stop();
        assertEquals(0, meter.renderData[6]);
        meter.reset();
        assertFalse(meter.stopped);
        assertEquals(1, meter.renderData[6]);
    }

    // ---- the hole, the shots and the saves (the running game's classes, display paused)

    private static int x()
    {
        return num(ball(), "x");
    }

    private static int y()
    {
        return num(ball(), "y");
    }

    private static byte[][] terrain()
    {
        return (byte[][]) get("HoleScreen", "terrain");
    }

    /** Hole 1 loaded anew. */
    private static void holeOne()
    {
        // Reloads hole 1 and clears onGreen, since earlier tests move the ball and may leave it
        // set.
        call("HoleScreen", "loadTerrain", 0);
        set("GolfGame", "onGreen", false);
    }

    /** A full shot with the club from (x, y) along the angle, stepped until the flight ends; the hole's state then. */
    private static int fly(int x, int y, int club, int angle)
    {
        set(ball(), "x", x);
        set(ball(), "y", y);
        set(canvas(), "clubIdx", club);
        set(canvas(), "windX", 0);
        set(canvas(), "windY", 0);
        set("GolfGame", "surface", call("HoleScreen", "terrainAtBall"));
        Object[] clubs = (Object[]) get(canvas(), "clubs");
        // Launches with the club's full amount; elapsed is zeroed and the hole set to the flight
        // state (3), as a swing would.
        call("GolfGame", "launchShot", num(clubs[club], "amount"), angle);
        set("GolfGame", "elapsed", 0);
        set("HoleScreen", "state", 3);
        // lastUpdate is zeroed before each step so every call counts as time passed. 100 steps
        // bound the loop if the flight never ends.
        for (int i = 0; i < 100 && hole() == 3; i++)
        {
            set("GolfGame", "lastUpdate", 0);
            call("GolfGame", "updateShot");
        }
        // The state the flight ended in: 11 landed, 8 water, 7 tree, 4 out of bounds.
        return hole();
    }

    @Test
    public void holeDataAsLoadTerrainDecodesIt()
    {
        // Index 2 is hole 3: 24 tile rows by 11 columns. Each tile is 4 × 4 terrain cells of 16
        // units, so the height is 24 × 16 × 4 = 1536.
        call("HoleScreen", "loadTerrain", 2);
        assertEquals(24, num("HoleScreen", "rows"));
        assertEquals(11, num("HoleScreen", "cols"));
        assertEquals(24 * 16 * 4, num("HoleScreen", "maxY"));
        assertEquals(2, num("HoleScreen", "greenShape"));
        assertEquals(0, num("HoleScreen", "strokes"));
        // The tee and the cup come from the hole data in units of 4, so the tee's x is 88 × 4.
        assertEquals(88 * 4, x());
        assertEquals((24 * 16 - 24) * 4, y());
        Object cup = get("GolfGame", "holePos");
        assertEquals(96 * 4, num(cup, "x"));
        assertEquals(74 * 4, num("HoleScreen", "cameraOriginX"));
        assertEquals(num(cup, "y") - 16 * 4, num("HoleScreen", "cameraOriginY") );
        assertEquals(0, ((Number) call("HoleScreen", "terrainAtBall")).intValue());
        // Terrain is indexed [y / 16][x / 16]; the cup's cell is kind 4.
        assertEquals(4, terrain()[num(cup, "y") / 16][num(cup, "x") / 16]);
        assertEquals(6, terrain()[40][0]);
        byte[][] tiles = (byte[][]) get("HoleScreen", "tileIndex");
        // Finds the first tree tile and checks how its cells were unpacked from the data's
        // nibbles.
        for (int r = 0; r < 24; r++)
            for (int c = 0; c < 11; c++)
                if (tiles[r][c] == 5)
                {
                    // a tree tile: trees in its middle, rough round them, the high nibble first
                    assertEquals(1, terrain()[r * 4 + 1][c * 4]);
                    assertEquals(5, terrain()[r * 4 + 1][c * 4 + 1]);
                    assertEquals(5, terrain()[r * 4 + 2][c * 4 + 2]);
                    assertEquals(1, terrain()[r * 4 + 2][c * 4 + 3]);
                    return;
                }
        // Reached only if hole 3's tiles hold no tree tile.
        fail("no tree on hole 3");
    }

    @Test
    public void computeDistanceGivesYardsToThePin()
    {
        holeOne();
        Object cup = get("GolfGame", "holePos");
        set(ball(), "x", get(cup, "x"));
        set(ball(), "y", num(cup, "y") + 400);
        call("GolfGame", "computeDistance");
        // The ball sits 400 units straight below the cup, giving 250. Then (−120, +160) is 200
        // units off, giving 125: distance × 5 / 8 in both cases.
        assertEquals(250, num("GolfGame", "shotDistance"));
        set(ball(), "x", num(cup, "x") - 120);
        set(ball(), "y", num(cup, "y") + 160);
        call("GolfGame", "computeDistance");
        assertEquals(125, num("GolfGame", "shotDistance"));
        assertEquals(125, num("GolfGame", "distanceToHole"));
    }

    @Test
    public void launchShotLosesLoftInTheRoughAndPuttsWithTheSlope()
    {
        holeOne();
        int teeX = x(), teeY = y();
        set(canvas(), "clubIdx", 13);
        set(canvas(), "windX", 0);
        set(canvas(), "windY", 0);
        // A full club-13 shot from the tee's fairway sets the peak time used below.
        call("GolfGame", "launchShot", 4128768, 270);
        long fairway = ((Number) get("GolfGame", "peakTime")).longValue();
        assertTrue((Boolean) get("GolfGame", "offGreen"));
        set(ball(), "x", 16 * 4 + 8);
        // At x = 72 (column 4) on the tee's row, hole 1 is rough (kind 1). The same shot from
        // there peaks sooner.
        assertEquals(1, ((Number) call("HoleScreen", "terrainAtBall")).intValue());
        call("GolfGame", "launchShot", 4128768, 270);
        assertTrue(((Number) get("GolfGame", "peakTime")).longValue() < fairway);

        // a chip that comes down on the green stays on it
        Object cup = get("GolfGame", "holePos");
        set(ball(), "x", get(cup, "x"));
        set(ball(), "y", num(cup, "y") + 300);
        // From 300 units below the cup, this amount lands on the green, so offGreen stays false.
        call("GolfGame", "launchShot", 3552000, 270);
        assertFalse((Boolean) get("GolfGame", "offGreen"));

        // on the green the slope (east on hole 1) bends the putt
        set(ball(), "y", get(cup, "y"));
        set(canvas(), "clubIdx", 0);
        // With the putter (club 0) on hole 1's green, the eastward slope turns an aim of 270 to
        // between 271 and 359.
        call("GolfGame", "launchShot", 400000, 270);
        int angle = num("GolfGame", "angle");
        assertTrue(String.valueOf(angle), angle > 270 && angle < 360);
        // A putt with no power ends with the angle at 0.
        call("GolfGame", "launchShot", 0, 270);
        assertEquals(0, num("GolfGame", "angle"));
        set(ball(), "x", teeX);
        set(ball(), "y", teeY);
    }

    @Test
    public void landingsInWaterTreesAndOutOfBounds()
    {
        holeOne();
        int teeX = x(), teeY = y();
        // A full club-13 shot from the tee lands on the fairway. Its carry, over 300 units, is
        // used to find the water and tree spots.
        assertEquals(11, fly(teeX, teeY, 13, 270));
        assertEquals("FAIRWAY", message());
        int carry = teeY - y();
        assertTrue(carry > 300);

        // water: the ball goes back to where it was hit from
        int[] water = cell(3, carry);
        // A water landing (state 8) puts the ball back on the spot it was hit from.
        assertEquals(8, fly(water[0], water[1], 13, 270));
        assertEquals(water[0], x());
        assertEquals(water[1], y());

        // a tree stops a low ball and moves it to a free cell, but 7I to 9I fly over
        int[] tree = cell(5, 24);
        // Club 13 stops at the tree (state 7). The ball moves to a cell that is not tree, water or
        // kind 6, within one row of the tree.
        assertEquals(7, fly(tree[0], tree[1], 13, 270));
        int row = y() / 16, col = x() / 16;
        assertTrue(terrain()[row][col] != 5 && terrain()[row][col] != 3 && terrain()[row][col] != 6);
        assertTrue(Math.abs(row - (tree[1] - 24) / 16) <= 1);
        // Club 4, with its higher flight, clears the same tree.
        assertNotEquals(7, fly(tree[0], tree[1], 4, 270));

        // out of bounds: +1 penalty and back to the spot
        assertEquals(4, fly(24 * 4, teeY, 13, 180));
        // At x = 96, aimed west (180), the full shot leaves the field. OUT OF shows and the ball
        // goes back to its spot.
        assertEquals("OUT OF", message());
        assertEquals(24 * 4, x());
        assertEquals(teeY, y());
    }

    /** A spot on fairway or rough from which a straight shot up carries into a cell of the terrain. */
    private static int[] cell(int kind, int carry)
    {
        // Scans every terrain cell, row by row, for the first spot that fits.
        byte[][] t = terrain();
        int rows = num("HoleScreen", "rows") * 4;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 44; c++)
            {
                // The start is the cell's centre moved carry units down. A shot straight up from
                // there lands on the cell; for example, cell (10, 3) gives (56, 168 + carry).
                int x = c * 16 + 8, y = r * 16 + 8 + carry;
                // The start must be on the map and on fairway or rough (kind 0 or 1). For trees,
                // the cell just below must not be a tree, so the ball starts outside it.
                if (t[r][c] == kind && y / 16 < rows && t[y / 16][c] <= 1 && (kind != 5 || t[r + 1][c] != 5))
                    return new int[] { x, y };
            }
        // No cell of that kind has a valid start below it on this hole.
        throw new AssertionError("no cell of terrain " + kind);
    }

    @Test
    public void turnAimClampsTheAimToTheHoleAndScrollStopsAtItsEnds()
    {
        holeOne();
        set(canvas(), "clubIdx", 13);
        set("GolfGame", "onGreen", false);
        set(ball(), "x", 40);
        set(ball(), "y", 600);
        set("GolfGame", "angle", 180);
        // 180 + 45 gives 225, up and to the left. From (40, 600) the aim line meets x = 0 after 40
        // units across and 40 up, at y ≈ 560.
        call("HoleScreen", "turnAim", 45);
        Object target = get("HoleScreen", "targetPos");
        assertEquals(225, num("GolfGame", "angle"));
        assertEquals(0, num(target, "x"));
        assertEquals(560, num(target, "y"), 1);
        int maxY = num("HoleScreen", "maxY");
        set(ball(), "y", maxY - 100);
        set("GolfGame", "angle", 90);
        // Aiming down (90) from 100 above the bottom, the target stops at the last row, maxY − 1.
        call("HoleScreen", "turnAim", 0);
        assertEquals(maxY - 1, num(target, "y"));
        assertEquals(40, num(target, "x"));
        // straight up along the field's edge the aim stops at the edge, as on the green
        set(ball(), "x", 2);
        set(ball(), "y", 600);
        set("GolfGame", "angle", 270);
        call("HoleScreen", "turnAim", 0);
        assertEquals(0, num(target, "x"));
        assertEquals(600, num(target, "y"));

        Object camera = get("HoleScreen", "cameraPos");
        // The same bottom limit the opening pan ends on.
        int limit = maxY - 768 - 4;
        set(camera, "y", 100);
        // scrollBy returns true when the whole step fits, and false when it clamps at 0 or at the
        // limit.
        assertTrue((Boolean) call("HoleScreen", "scrollBy", 40));
        assertEquals(140, num(camera, "y"));
        set(camera, "y", limit - 10);
        assertFalse((Boolean) call("HoleScreen", "scrollBy", 40));
        assertEquals(limit, num(camera, "y"));
        set(camera, "y", 10);
        assertFalse((Boolean) call("HoleScreen", "scrollBy", -40));
        assertEquals(0, num(camera, "y"));
    }

    @Test
    public void holeTitlesFromTheStrokesAgainstPar()
    {
        holeOne();
        // Each row is {strokes on hole 1 (par 4), title, continuing}. Scores up to par set
        // continuing; over par, 5 is BOGEY and more shows +n.
        Object[][] titles = { { 1, "HOLE IN ONE", true }, { 2, "EAGLE", true }, { 3, "BIRDIE", true }, { 4, "PAR", true },
                { 5, "BOGEY", false }, { 6, "+2", false }, { 8, "+4", false } };
        for (Object[] t : titles)
        {
            set("HoleScreen", "strokes", t[0]);
            set("HoleScreen", "continuing", false);
            // Every result moves the hole to state 6.
            call("GolfGame", "showScore");
            assertEquals(t[1], get("HoleScreen", "holeTitle"));
            assertEquals(t[2], get("HoleScreen", "continuing"));
            assertEquals(6, hole());
        }
    }

    @Test
    public void saveDataAndLoadDataKeepTheRecord()
    {
        Object game = canvas();
        // Both sound and hint settings are saved as opposites in the two rounds. Each must survive
        // the round trip rather than keep a default.
        boolean[][] settings = { { false, true }, { true, false } };
        for (boolean[] sound : settings)
        {
            ((byte[]) get(game, "savedScores"))[3] = 7 - 117;
            ((byte[]) get(game, "holeStrokes"))[3] = 7;
            set("GameCanvas", "soundOn", sound[0]);
            set("GameCanvas", "hintsEnabled", sound[1]);
            // After the save, the live values are changed, so loadData must restore the saved
            // ones.
            call(game, "saveData");
            ((byte[]) get(game, "holeStrokes"))[3] = 0;
            set("GameCanvas", "soundOn", !sound[0]);
            set("GameCanvas", "hintsEnabled", !sound[1]);
            call(game, "loadData");
            assertEquals(7 - 117, ((byte[]) get(game, "savedScores"))[3]);
            assertEquals(7, ((byte[]) get(game, "holeStrokes"))[3]);
            assertEquals(sound[0], get("GameCanvas", "soundOn"));
            assertEquals(sound[1], get("GameCanvas", "hintsEnabled"));
            // Loading a record clears showIntro.
            assertFalse((Boolean) get(game, "showIntro"));
        }
    }
}
