/*
 * Plays the game the way a player would, through Phone's helpers. Each test starts the headless
 * MIDlet or reuses the running one, presses keys, waits for the game's state fields (read by
 * reflection) to reach a value, and asserts on them. Most tests begin with startAtMenu or
 * newTournament, which delete the record store first, so saves left by one test do not leak into
 * the next. The tests that restart without deleting are the ones that check what was saved. Where
 * an outcome would be random or slow, a step writes game fields directly: wind, aim angle, ball
 * position and saved scores.
 */
package fennetor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static fennetor.Phone.*;
import static org.junit.Assert.*;

/** One test for each job of shared/JOBS.md, played through the running MIDlet. */
public class JobsTest
{
    /**
     * Runs once after all tests so the last MIDlet is told to exit and no emulator instance is
     * left running.
     */
    @AfterClass
    public static void exit()
    {
        stop();
    }

    @Test
    public void startShowsLogoCopyrightThenMenu() throws IOException
    {
        // The real stream is kept so the finally block can restore it even when start or a screen
        // wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try
        {
                // Screen 8 must show first, then screen 2 (the main menu). Everything printed
                // meanwhile lands in console.
                start();
            waitForScreen(8, 15000);
            waitForScreen(2, 5000);
        }
        finally
        {
            System.setOut(out);
        }
        // (?s) lets .* run across lines, so a load-failure message anywhere in the output fails
        // the test, and the whole output becomes the failure message.
        assertFalse(console.toString(), console.toString().matches("(?s).*(failed to open|could not open|exceptie).*"));
        Object[] images = (Object[]) get("GameGraphics", "images");
        // Slots 0 and 11 of the image array are not required to be loaded.
        for (int i : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18 })
            assertNotNull("image " + i, images[i]);
        assertEquals(9, Arrays.stream((Object[]) get("SoundManager", "sfxSounds")).filter(x -> x != null).count());
        assertEquals(8, Arrays.stream((Object[]) get("SoundManager", "musicSounds")).filter(x -> x != null).count());
        // The sine table is indexed by degrees with 1.0 held as 65536, so sin 90 must be exactly
        // 65536.
        assertEquals(65536, ((int[]) get("GameGraphics", "sinTable"))[90]);
        assertFalse((Boolean) get("OptionsMenu", "menuOpen"));
        // The frame counter only advances while the canvas keeps repainting, so a change within 2
        // s shows the blink is running.
        int blink = num("OptionsMenu", "blinkFrame");
        waitFor("PRESS ANY KEY blinking", () -> num("OptionsMenu", "blinkFrame") != blink, 2000);

        // the sounds come whole from a pack stream that hands out a few bytes a read, as a jar's stream may
        byte[] pack = Files.readAllBytes(Paths.get("src/main/resources/g1.dat"));
        // The resource sizes give the byte length of each entry in the pack, in file order.
        int[] sizes = (int[]) get("GameGraphics", "resourceSizes");
        // Skips the pack's header of 1 + 2 × (number of sizes) bytes to reach the first resource.
        int at = 1 + 2 * sizes.length;
        // The first 19 resources come before the sounds, so their sizes are added to land on the
        // first sound byte.
        for (int i = 0; i < 19; i++)
            at += sizes[i];
        set("GameGraphics", "dataStream", new DataInputStream(new FilterInputStream(new ByteArrayInputStream(pack, at, pack.length - at))
        {
            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                // Hands back at most 16 bytes per read. loadSounds passes only if it keeps reading
                // until each sound's size is filled, not if it takes one read as complete.
                return super.read(b, off, Math.min(len, 16));
            }
        }));
        assertTrue((Boolean) call("SoundManager", "loadSounds"));
        // Compares every sound, from resource 19 to the last, with its exact bytes in the pack,
        // advancing at through the file as it goes.
        for (int i = 19; i < sizes.length; i++)
        {
            // Resources 19 to 27 map to sfxData[0..8] and resources from 28 map to musicData; for
            // example, resource 28 is musicData[0].
            byte[] data = i < 28 ? ((byte[][]) get("SoundManager", "sfxData"))[i - 19] : ((byte[][]) get("SoundManager", "musicData"))[i - 28];
            assertArrayEquals("resource " + i, Arrays.copyOfRange(pack, at, at + sizes[i]), data);
            at += sizes[i];
        }
    }

    @Test
    public void mainMenuCyclesAndPicksTheMiddleRow()
    {
        startAtMenu();
        // Key 52 (the 4 key) on the main menu opens the options list, with NEW TOURNAMENT in the
        // middle row.
        press(52);
        assertTrue((Boolean) get("OptionsMenu", "menuOpen"));
        assertEquals("NEW TOURNAMENT", selected());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            // DOWN and 56 both move one row down. Ten moves cycle through all ten rows and end
            // back on NEW TOURNAMENT.
            press(i % 2 == 0 ? DOWN : 56);
            rows.add(selected());
        }
        assertEquals(Arrays.asList("TUTORIAL", "SCORECARD", "SOUND IS ON", "CANCEL", "EXIT", "HELP", "ABOUT",
                "PRACTICE HOLE", "CONTINUE TOURN.", "NEW TOURNAMENT"), rows);
        // UP, 50 and 52 each move one row up, so three moves from NEW TOURNAMENT pass CONTINUE
        // TOURN. and PRACTICE HOLE to reach ABOUT.
        press(UP, 50, 52);
        assertEquals("ABOUT", selected());
        press(FIRE);
        waitForScreen(6, 2000);
    }

    @Test
    public void newTournamentResetsScoresAndPansDownHoleOne()
    {
        startAtMenu();
        ((byte[]) get(canvas(), "holeStrokes"))[0] = 5;
        // Hole 1's stroke slot was set to 5 just before, so the -128 checked next proves the new
        // tournament cleared it.
        menu("NEW TOURNAMENT");
        waitForScreen(3, 2000);
        assertEquals(-128, ((byte[]) get(canvas(), "holeStrokes"))[0]);
        // The camera starts at y 0, the top of the hole, and the pan runs while hole state 2
        // lasts.
        waitFor("hole 1", () -> screen() == 0 && hole() == 2, 5000);
        assertEquals(0, num(get("HoleScreen", "cameraPos"), "y"));
        waitFor("HOLE 1 / PAR 4", () -> message().equals("HOLE 1")
                && "PAR 4".equals(((String[]) get(canvas(), "messageLines"))[1]), 2000);
        waitFor("the end of the pan", () -> hole() != 2, 5000);
        // The pan stops at the bottom scroll limit: the hole's height minus 768 minus 4, the same
        // limit scrollBy clamps to.
        assertEquals(num("HoleScreen", "maxY") - 768 - 4, num(get("HoleScreen", "cameraPos"), "y"));
        // startAtMenu deleted the store and this test does not mark the tutorial as seen, unlike
        // Phone.newTournament.
        assertTrue("the first tournament starts with the tutorial", (Boolean) get(canvas(), "tutorialMode"));
    }

    @Test
    public void playAHoleFromTheTeeToTheCup()
    {
        newTournament();
        waitFor("the course view", () -> hole() == 5, 15000);
        closeHelp();
        int scroll = num(get("HoleScreen", "scrollPos"), "y");
        // Key 50 scrolls the course view up by 20 units.
        press(50);
        assertEquals(scroll - 20, num(get("HoleScreen", "scrollPos"), "y"));
        press(53);
        waitFor("the club selection", () -> hole() == 4 && !(Boolean) get(canvas(), "messagesActive"), 8000);
        closeHelp();
        // Club selection opens on club 13. Key 49 lowers the index by one, key 51 raises it, and
        // key 54 turns the aim one degree.
        assertEquals(13, num(canvas(), "clubIdx"));
        press(49);
        assertEquals(12, num(canvas(), "clubIdx"));
        press(51);
        assertEquals(13, num(canvas(), "clubIdx"));
        int angle = num("GolfGame", "angle");
        press(54);
        assertEquals((angle + 1) % 360, num("GolfGame", "angle"));
        // Wind is zeroed and the aim set to 270 (straight up the hole) after reaching the shoot
        // screen, so the first shot is fixed.
        toShootScreen();
        set(canvas(), "windX", 0);
        set(canvas(), "windY", 0);
        set("GolfGame", "angle", 270);
        // A full, straight swing rates GREAT. The drive then lands on the fairway as stroke 1.
        shoot(40, 134);
        assertEquals("GREAT", message());
        flyAndLand(13);
        assertEquals("FAIRWAY", message());
        assertEquals(1, num("HoleScreen", "strokes"));
        press(49);
        toShootScreen();
        // After the switch to club 12, the aim is pointed at the hole so the second shot reaches
        // the green. On the green the club index goes to 0.
        call("GolfGame", "aimAtHole");
        shoot(40, 134);
        flyAndLand(12);
        assertEquals("GREEN", message());
        assertEquals(0, num(canvas(), "clubIdx"));
        holeOut();
        // Two full shots and one putt make 3 strokes against hole 1's par 4, hence BIRDIE. As the
        // first score on this hole it is also a personal best.
        waitFor("the result", () -> message().equals("BIRDIE"), 3000);
        assertEquals("NEW PERSONAL BEST", ((String[]) get(canvas(), "messageLines"))[1]);
    }

    /** A shot after the swing: the ball keeps its spot until the swing ends, lands nearer the hole within the club's reach, and the club selection is back. */
    private static void flyAndLand(int club)
    {
        // The spot before the shot; both later checks measure from it.
        int x = num(ball(), "x"), y = num(ball(), "y");
        waitFor("the end of the swing", () -> {
            // Runs on every poll: while the swing screen (1) is up, the ball must not move. A
            // failed assert here ends the test at once.
            assertTrue("the ball left its spot under the swing", num(ball(), "x") == x && num(ball(), "y") == y);
            return screen() != 1;
        }, 5000);
        waitFor("the club selection", () -> screen() == 0 && hole() == 4, 15000);
        Object hole = get("GolfGame", "holePos");
        int hx = num(hole, "x"), hy = num(hole, "y"), bx = num(ball(), "x"), by = num(ball(), "y");
        // The landing must be closer to the cup than the spot the shot was hit from.
        assertTrue("nearer the hole", Math.hypot(bx - hx, by - hy) < Math.hypot(x - hx, y - hy));
        // the reach is the club's target mark; the flight's last step may carry the ball a little past it
        assertTrue("within the club's reach", Math.hypot(bx - x, by - y) <= num(((Object[]) get(canvas(), "clubs"))[club], "range") * 1.1);
    }

    @Test
    public void windIsDrawnForEachHoleAndCarriesTheBall()
    {
        newTournament();
        waitFor("hole 1", () -> screen() == 0, 5000);
        // windSprite[1] divided by 21 gives one of eight directions, used times 45 as a degree
        // index into the tables.
        int strength = num(canvas(), "windStrength"), direction = ((short[]) get(canvas(), "windSprite"))[1] / 21;
        assertTrue(strength >= 0 && strength < 8);
        // windX = strength × 2 × cos, in table units. For strength 3 and direction 2 (90°), windX
        // = 6 × cos 90 = 0 and windY = 6 × 65536.
        assertEquals(strength * 2 * ((int[]) get("GameGraphics", "cosTable"))[direction * 45], num(canvas(), "windX"));
        assertEquals(strength * 2 * ((int[]) get("GameGraphics", "sinTable"))[direction * 45], num(canvas(), "windY"));
        toShoot();
        int teeX = num(ball(), "x");
        set("GolfGame", "angle", 270);
        set(canvas(), "windX", 8 << 16);
        set(canvas(), "windY", 0);
        // An eastward wind of 8 (in 65536 units) with a straight shot up must push the landing
        // more than 50 units right of the tee.
        shoot(40, 134);
        waitFor("the landing", () -> hole() == 11, 15000);
        assertTrue(num(ball(), "x") - teeX > 50);
    }

    @Test
    public void scorecardAfterEachHoleAndTheCourseCompleted()
    {
        startAtMenu();
        menu("NEW TOURNAMENT");
        // A fresh store means tutorial mode, so hole 1 goes through the tutorial's hints. Each
        // wait needs its hint to be scrolling before the taught keys are pressed.
        waitFor("the tutorial's first hint", () -> hole() == 5 && (Boolean) get(canvas(), "scrolling"), 15000);
        press(56, 53);
        waitFor("the club hint", () -> hole() == 4 && (Boolean) get(canvas(), "scrolling"), 8000);
        press(49, 52, 53);
        waitFor("the shoot hint", () -> screen() == 1 && (Boolean) get(canvas(), "scrolling"), 8000);
        // One drive plus the putt in holeOut leaves 2 strokes on hole 1's par 4: -2 against a
        // course par of 72.
        drive();
        holeOut();
        waitForScreen(5, 10000);
        assertEquals(3, num("GameCanvas", "phase"));
        assertEquals(2, ((byte[]) get(canvas(), "holeStrokes"))[0]);
        assertEquals(72, num(canvas(), "totalPar"));
        assertEquals(2, num(canvas(), "totalStrokes"));
        assertEquals(-2, num(canvas(), "totalOver"));
        assertEquals(-2, num(canvas(), "totalScore"));
        press(53);
        waitFor("hole 2", () -> num(canvas(), "currentHole") == 1 && hole() == 5, 10000);
        // A draw of strength 0 is possible, so wind is drawn up to 64 times. This checks that wind
        // is drawn for hole 2, without depending on a single roll.
        for (int i = 0; i < 64 && num(canvas(), "windStrength") == 0; i++)
            call(canvas(), "randomizeWind");
        assertNotEquals("hole 2 after the tutorial has its wind", 0, num(canvas(), "windStrength"));
        toShoot();
        drive();
        holeOut();
        waitFor("NEW PERSONAL BEST", () -> Arrays.asList((String[]) get(canvas(), "messageLines")).contains("NEW PERSONAL BEST"), 3000);
        waitForScreen(5, 10000);
        press(53);
        waitFor("hole 3", () -> screen() == 0 && num(canvas(), "currentHole") == 2 && hole() == 5, 10000);
        // Leaves hole 3 for the main menu by the in-game options.
        press(SOFT_RIGHT);
        choose("MAIN MENU");
        ((byte[]) get(canvas(), "savedScores"))[18] = 17;
        // savedScores[18] holds the hole to continue from, so setting it to 17 makes CONTINUE
        // TOURN. resume on the last hole (index 17).
        menu("CONTINUE TOURN.");
        toShoot();
        assertEquals(17, num(canvas(), "currentHole"));
        drive();
        holeOut();
        waitForScreen(5, 10000);
        // After the last hole the scorecard opens with an overlay. The first 5 closes the overlay
        // and the second returns to the main menu with the hole reset to 0.
        assertTrue((Boolean) get("GameCanvas", "overlayOpen"));
        press(53);
        assertFalse((Boolean) get("GameCanvas", "overlayOpen"));
        press(53);
        waitForScreen(2, 2000);
        assertEquals(0, num(canvas(), "currentHole"));
    }

    @Test
    public void continueTournamentAfterStartingAgain()
    {
        newTournament();
        toShoot();
        drive();
        holeOut();
        waitForScreen(5, 10000);
        press(53);
        waitFor("hole 2", () -> screen() == 0, 8000);
        // The MIDlet is stopped and started again without deleting the store, so the progress must
        // come back from the saved record.
        stop();
        start();
        waitForScreen(2, 15000);
        menu("CONTINUE TOURN.");
        waitFor("the saved hole", () -> screen() == 0 && hole() == 2, 8000);
        assertEquals(1, num(canvas(), "currentHole"));
        // Hole 2 (index 1) is 13 tile rows long, which shows its terrain was loaded.
        assertEquals(13, num("HoleScreen", "rows"));
    }

    @Test
    public void practiceHoleBoardPlaysAndReturns()
    {
        startAtMenu();
        menu("PRACTICE HOLE");
        waitForScreen(3, 2000);
        // Two FIREs reach the hole board, where 54 moves to the next hole and 52 to the previous;
        // 54, then 52, 54, 54 ends on index 2.
        press(FIRE, FIRE);
        press(54);
        assertEquals(1, num(canvas(), "currentHole"));
        press(52, 54, 54);
        assertEquals(2, num(canvas(), "currentHole"));
        press(53);
        toShoot();
        // Hole 3 has 24 tile rows, the same count RulesTest decodes for index 2.
        assertEquals(24, num("HoleScreen", "rows"));
        drive();
        holeOut();
        waitForScreen(3, 10000);
        press(SOFT_RIGHT);
        // Screen 14 is the practice board's options list: five rows, read from the middle row
        // down.
        waitForScreen(14, 1000);
        assertEquals(Arrays.asList("SELECT HOLE", "CANCEL", "EXIT", "MAIN MENU", "SOUND IS ON"), rows(5));
        choose("MAIN MENU");
        waitForScreen(2, 1000);
    }

    @Test
    public void tutorialLetsThroughOnlyTheKeysItTeaches()
    {
        startAtMenu();
        menu("TUTORIAL");
        waitFor("the first hint", () -> hole() == 5 && (Boolean) get(canvas(), "scrolling"), 15000);
        assertTrue(((String) get(canvas(), "scrollText")).contains("PRESS 2 AND 8"));
        // The first hint teaches 2 and 8 only: 49 is ignored (club stays 13) and 56 moves the hint
        // on.
        press(49);
        assertEquals(13, num(canvas(), "clubIdx"));
        press(56);
        assertTrue(((String) get(canvas(), "scrollText")).contains("GREAT! PRESS 5"));
        press(53);
        waitFor("the club hint", () -> hole() == 4 && (Boolean) get(canvas(), "scrolling"), 8000);
        assertTrue(((String) get(canvas(), "scrollText")).contains("PRESS 1 AND 3"));
        int angle = num("GolfGame", "angle");
        // In the club hint, 52 changes nothing until 49, the taught key, has been pressed. After
        // that, 52 turns the aim.
        press(52);
        assertEquals(angle, num("GolfGame", "angle"));
        press(49);
        assertEquals(12, num(canvas(), "clubIdx"));
        press(52);
        assertNotEquals(angle, num("GolfGame", "angle"));
        press(53);
        waitFor("the shoot hint", () -> screen() == 1 && (Boolean) get(canvas(), "scrolling"), 8000);
        // The shoot hint ignores 48, so the swing screen stays.
        press(48);
        assertEquals(1, screen());
        drive();
        // Putting the ball on the cup completes the tutorial before the putt is taken.
        toGreen();
        assertTrue((Boolean) get("HoleScreen", "tutorialDone"));
        assertTrue(((String) get(canvas(), "scrollText")).contains("TUTORIAL COMPLETED."));
        putIn();
        waitForScreen(2, 10000);
        // Waits a moment to check that the game stays on the main menu after the tutorial, rather
        // than passing through it.
        pause(500);
        assertEquals(2, screen());
        menu("PRACTICE HOLE");
        waitForScreen(3, 2000);
        // The practice board still starts from hole index 0 and moves to 1 with one 54, unaffected
        // by the tutorial just played.
        press(FIRE, FIRE, 54, 53);
        toShoot();
        assertEquals(1, num(canvas(), "currentHole"));
        drive();
        holeOut();
        waitForScreen(3, 10000);
    }

    @Test
    public void scorecardFromTheMainMenu()
    {
        startAtMenu();
        byte[] best = (byte[]) get(canvas(), "savedScores");
        // The best-score record is filled so the scorecard has saved data to read. Only the
        // current stroke slot drives the totals.
        best[0] = 1 - 117;
        best[18] = 1;
        ((byte[]) get(canvas(), "holeStrokes"))[0] = 5;
        menu("SCORECARD");
        waitForScreen(5, 1000);
        assertEquals(72, num(canvas(), "totalPar"));
        assertEquals(5, num(canvas(), "totalStrokes"));
        // 5 strokes on hole 1's par 4 give +1 over, counted over the one played hole.
        assertEquals(1, num(canvas(), "totalOver"));
        assertEquals(1, num(canvas(), "totalScore"));
        assertEquals(0, num(canvas(), "selectedHole"));
        // 54 moves the scorecard selection to the next hole and 52 back. 53 leaves to the main
        // menu.
        press(54);
        assertEquals(1, num(canvas(), "selectedHole"));
        press(52);
        assertEquals(0, num(canvas(), "selectedHole"));
        press(53);
        waitForScreen(2, 1000);
    }

    @Test
    public void soundTogglesTheEffects()
    {
        startAtMenu();
        menu("PRACTICE HOLE");
        waitForScreen(3, 2000);
        press(FIRE, FIRE);
        // FakeAudio.starts() counts started sounds. A hole change on the board must start exactly
        // one effect.
        int starts = FakeAudio.starts();
        press(54);
        waitFor("an effect", () -> FakeAudio.starts() == starts + 1, 2000);
        // Turns sound off from the board's options list. The selected row then reads SOUND IS OFF
        // before CANCEL closes the list.
        press(SOFT_RIGHT);
        choose("SOUND IS ON");
        assertFalse((Boolean) get("GameCanvas", "soundOn"));
        assertEquals("SOUND IS OFF", selected());
        choose("CANCEL");
        waitForScreen(3, 1000);
        // With sound off, moving the board again must start no effect within 300 ms.
        press(52);
        pause(300);
        assertEquals(starts + 1, FakeAudio.starts());
    }

    @Test
    public void helpPagesFromTheMenuAndInAHole()
    {
        newTournament();
        waitFor("the course view", () -> hole() == 5, 15000);
        closeHelp();
        // 48 in the course view opens help (screen 7) on page 0, and 55 closes it back to the
        // course.
        press(48);
        waitForScreen(7, 1000);
        assertEquals(0, num("ScreenRenderer", "screenState"));
        press(55);
        waitForScreen(0, 1000);
        press(SOFT_RIGHT);
        choose("MAIN MENU");
        waitForScreen(2, 1000);
        menu("HELP");
        waitForScreen(7, 1000);
        int[] pages = new int[6];
        // 54 and 56 go to the next page, 52 and 50 to the previous. Going back from page 0 stays
        // on page 0.
        int[] keys = { 54, 56, 52, 50, 50, 54 };
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            pages[i] = num("ScreenRenderer", "screenState");
        }
        assertArrayEquals(new int[] { 1, 2, 1, 0, 0, 1 }, pages);
        // Next past the last page leaves help for the main menu. 53 also leaves it at once.
        press(54, 54, 54);
        waitForScreen(2, 1000);
        menu("HELP");
        press(53);
        waitForScreen(2, 1000);
    }

    @Test
    public void aboutHasTwoPages()
    {
        startAtMenu();
        menu("ABOUT");
        waitForScreen(6, 1000);
        // 54 and 52 switch between the two pages. 56 twice goes to page 1 and then past it to the
        // main menu.
        press(54);
        assertEquals(1, num(canvas(), "page"));
        press(52);
        assertEquals(0, num(canvas(), "page"));
        press(56, 56);
        waitForScreen(2, 1000);
        menu("ABOUT");
        waitForScreen(6, 1000);
        press(53);
        waitForScreen(2, 1000);
    }

    @Test
    public void inGameOptionsFromTheSoftKeys()
    {
        newTournament();
        toShoot();
        press(SOFT_RIGHT);
        waitForScreen(4, 1000);
        // The in-game options list has eight rows, read from the middle row down. Each choice
        // below is followed by a wait for the screen it leads to.
        assertEquals(Arrays.asList("SELECT CLUB", "SHOOT", "MAIN MENU", "SOUND IS ON", "HELP", "CANCEL", "EXIT",
                "VIEW COURSE"), rows(8));
        choose("VIEW COURSE");
        waitFor("the course view", () -> screen() == 0 && hole() == 5, 1000);
        press(SOFT_RIGHT);
        choose("SELECT CLUB");
        waitFor("the club selection", () -> screen() == 0 && message().equals("SELECT"), 1000);
        press(SOFT_RIGHT);
        choose("SHOOT");
        waitForScreen(1, 1000);
        press(SOFT_RIGHT);
        choose("HELP");
        waitForScreen(7, 1000);
        press(53);
        waitForScreen(1, 1000);
        press(SOFT_RIGHT);
        choose("SOUND IS ON");
        assertFalse((Boolean) get("GameCanvas", "soundOn"));
        choose("CANCEL");
        waitForScreen(1, 1000);
        press(SOFT_RIGHT);
        choose("MAIN MENU");
        waitForScreen(2, 1000);
    }

    @Test
    public void exitSavesAndEndsTheMidlet()
    {
        startAtMenu();
        ((byte[]) get(canvas(), "savedScores"))[5] = 3 - 117;
        // The instance is kept to detect when the emulator replaces it after EXIT.
        Object game = midlet;
        menu("EXIT");
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game, 3000);
        // The MIDlet has already ended, so midlet is cleared to stop start from sending another
        // exit request and waiting on it.
        midlet = null;
        start();
        waitForScreen(2, 15000);
        // The value written before EXIT is read back from the store by the new instance, so the
        // exit path saved it.
        assertEquals(3 - 117, ((byte[]) get(canvas(), "savedScores"))[5]);
    }

    @Test
    public void savedProgressScoresAndSettingsAreReadAtStart()
    {
        startAtMenu();
        byte[] saved = (byte[]) get(canvas(), "savedScores");
        saved[2] = 1 - 117;
        saved[18] = 4;
        ((byte[]) get(canvas(), "holeStrokes"))[2] = 6;
        set("GameCanvas", "hintsEnabled", false);
        // Picking SOUND IS ON toggles sound off directly from the main menu.
        menu("SOUND IS ON");
        assertFalse((Boolean) get("GameCanvas", "soundOn"));
        // Restarting without deleting the store goes through stop's exit request. The values
        // checked after the restart must therefore have been saved on that exit.
        start();
        waitForScreen(2, 15000);
        assertFalse((Boolean) get("GameCanvas", "soundOn"));
        assertFalse((Boolean) get("GameCanvas", "hintsEnabled"));
        assertEquals(1 - 117, ((byte[]) get(canvas(), "savedScores"))[2]);
        assertEquals(4, ((byte[]) get(canvas(), "savedScores"))[18]);
        assertEquals(6, ((byte[]) get(canvas(), "holeStrokes"))[2]);
    }

    @Test
    public void notEnoughSpaceToSaveThenAKeyRetries()
    {
        stop();
        // The store path is made a directory, so the file-backed record store cannot be written
        // and start shows screen 13.
        STORE.delete();
        assertTrue(STORE.mkdirs());
        try
        {
            start();
            waitForScreen(13, 15000);
        }
        finally
        {
            // Removed in finally, so later tests are not left with a directory in place of the
            // store.
            STORE.delete();
        }
        // After the directory is gone, a key press retries the save. The store then exists as a
        // file, and the game goes on to the main menu.
        press(53);
        waitForScreen(2, 15000);
        assertTrue(STORE.isFile());
        menu("ABOUT");
        waitForScreen(6, 1000);
    }

    @Test
    public void pauseStopsRepaintingAndStartAppResumes() throws Exception
    {
        startAtMenu();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // Lets any frame already under way finish, so the next 400 ms show repainting has stopped.
        pause(100);
        int frame = num("OptionsMenu", "blinkFrame");
        pause(400);
        assertEquals(frame, num("OptionsMenu", "blinkFrame"));
        // startApp must bring back repainting, which the blinking counter shows within a second.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("repainting", () -> num("OptionsMenu", "blinkFrame") != frame, 1000);
    }
}
