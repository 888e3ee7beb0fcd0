/*
 * Runs the paged help screens. screenState selects a page from 0 to 3, and -1 means the help is
 * closed. handleKey moves between pages or closes them, and renderCurrent draws the active page.
 * Each page draws a 9 by 10 tile background from image 4, then its title in the big font, button
 * artwork from images 2 and 12, and labels through GameGraphics. init must run before rendering,
 * because it captures the canvas graphics and builds the shared iconRect and tileRect.
 * GameGraphics must already have its canvas set.
 */
package fennetor;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** ScreenRenderer: help screen system using actual game graphics. */
class ScreenRenderer {

    /** Graphics context from GameCanvas */
    static Graphics graphics = null;

    /** DirectGraphics from GameCanvas */
    static DirectGraphics directGraphics;

    /** Current active help screen (byte), -1 when closed */
    public static byte screenState = 0;

    /** Previous screen state */
    static byte prevState;

    static boolean loaded = false;

    /** Total number of help screens */
    public static byte stateCount = 4;

    /** When set, the next key press closes the help screens */
    public static boolean skipNext;

    // Sprite rectangles
    static short[] buttonRect;
    /**
     * Atlas source rectangles built once in init. buttonRect is overwritten by each page before
     * every button is drawn.
     */
    static short[] tileRect;
    static short[] markerRect;
    /** Reusable button icon rectangle */
    static short[] iconRect = null;

    /** Initialize the screen renderer. */
    public static final void init(GameCanvas canvas)
    {
        // Starting at page 0 with skipNext cleared means the next key press navigates instead of
        // closing.
        prevState = 0;
        screenState = 0;
        graphics = canvas.bufferGraphics;
        directGraphics = canvas.directGraphics;
        skipNext = false;
        // Every page places the same 18 by 17 icon from image 12 under its digit labels.
        iconRect = GameGraphics.makeRect(25, 0, 18, 17);
        tileRect = GameGraphics.makeRect(0, 0, 16, 16);
        markerRect = GameGraphics.makeRect(43, 0, 16, 19);
    }

    /**
     * Handle a key press while viewing a help screen.
     * Navigation: 6/8 and key codes -2/-4 = next, 2/4 and key codes -1/-3 = prev, 5/7 = exit.
     */
    public static final void handleKey(int key)
    {
        // When skipNext is set, any key closes the help and prevState is left unchanged.
        if (skipNext == true)
        {
            screenState = -1;
            skipNext = false;
        }
        else
        {
            // The page shown before this key is kept, even when the key is not a navigation key.
            prevState = screenState;
            if (key == -2 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8
                || key == -4)
            {
                // Next screen
                screenState++;
                // Moving forward from the last page (3) closes the help, with no wrap-around.
                if (screenState >= stateCount)
                {
                    screenState = -1;
                }
            }
            else if (key == -1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4
                     || key == -3)
            {
                // Previous screen
                if (screenState > 0)
                {
                    // On page 0 the back keys do nothing. Keys not listed leave the page as it is.
                    screenState--;
                }
            }
            else if (key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM5)
            {
                // Exit screen system
                screenState = -1;
            }
        }
    }

    /** Render the currently active help screen. */
    public static final void renderCurrent()
    {
        // Nothing is drawn while the help is closed (-1) or the state is out of range.
        if (screenState < 0 || stateCount <= screenState) return;
        System.gc();
        renderScreen(screenState);
        System.gc();
    }

        public static final void renderScreen(byte state)
        {
            short x = 0;
            short y = 0;
            // The 16-pixel tiles cover x 16 to 160 and y 13 to 173, starting from (16, 13).
            for(x = 0; x < 9; x++)
            for(y = 0; y < 10; y++)
                 GameGraphics.drawSprite(tileRect, (short)(16 + x * 16), (short)(13 + y * 16), GameGraphics.images[4]);

            // A state outside 0 to 3 gets only the tile background.
            switch (state)
            {
            case 0:
                renderViewCourse();
                break;
            case 1:
                renderSelect();
                break;
            case 2:
                renderShoot();
                break;
            case 3:
                renderTrees();


            }
        }

        /** Render help screen 0: VIEW COURSE */
        public static final void renderViewCourse()
        {
            GameGraphics.drawTextReversed("VIEW", -1, 22);
            GameGraphics.drawTextReversed("COURSE", -1, 44);

            // Button artwork is cut from column 0 of image 2, with the source y choosing the
            // button.
            buttonRect = GameGraphics.makeRect(0, 126, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)97, (short)80, GameGraphics.images[2]);
            buttonRect = GameGraphics.makeRect(0, 42, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)97, (short)122, GameGraphics.images[2]);

            GameGraphics.drawSprite(iconRect, (short)69, (short)80, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)69, (short)121, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)31, (short)148, GameGraphics.images[12]);

            // Each key digit is drawn a few pixels right and below its icon. The icon at (69, 80)
            // gets its label at (73, 83).
            GameGraphics.drawText("2", 73, 83);
            GameGraphics.drawText("8", 73, 124);
            GameGraphics.drawText("5", 35, 151);

            // An x of -1 makes drawText center the label horizontally.
            GameGraphics.drawText("SCROLL", -1, 104);
            GameGraphics.drawText("NEXT", -1, 146);
            GameGraphics.drawText("PHASE", -1, 158);

        }

        /** Render help screen 1: SELECT CLUB */
        public static final void renderSelect()
        {
            GameGraphics.drawTextReversed("SELECT", -1, 22);
            GameGraphics.drawTextReversed("CLUB", -1, 44);

            buttonRect = GameGraphics.makeRect(0, 84, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)37, (short)93, GameGraphics.images[2]);
            buttonRect = GameGraphics.makeRect(0, 0, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)124, (short)93, GameGraphics.images[2]);
            buttonRect = GameGraphics.makeRect(0, 84, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)37, (short)129, GameGraphics.images[2]);
            buttonRect = GameGraphics.makeRect(0, 0, 21, 21);
            GameGraphics.drawSprite(buttonRect, (short)124, (short)129, GameGraphics.images[2]);

            // Icon positions sit just above or below their matching arrow buttons.
            GameGraphics.drawSprite(iconRect, (short)39, (short)75, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)39, (short)111, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)120, (short)75, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)120, (short)111, GameGraphics.images[12]);
            GameGraphics.drawSprite(iconRect, (short)31, (short)148, GameGraphics.images[12]);

            GameGraphics.drawText("1", 44, 78);
            GameGraphics.drawText("4", 43, 114);
            GameGraphics.drawText("3", 124, 78);
            GameGraphics.drawText("6", 124, 114);
            GameGraphics.drawText("5", 35, 151);

            GameGraphics.drawText("CHANGE", -1, 80);
            GameGraphics.drawText("CLUB", -1, 92);
            GameGraphics.drawText("AIM", -1, 121);
            GameGraphics.drawText("NEXT", -1, 146);
            GameGraphics.drawText("PHASE", -1, 158);

        }

        /** Render help screen 2: SHOOT */
        public static final void renderShoot()
        {
            GameGraphics.drawTextReversed("SHOOT!", -1, 24);
            GameGraphics.drawSprite(iconRect, (short)31, (short)148, GameGraphics.images[12]);
            GameGraphics.drawText("5", 35, 151);

            // The meter rectangles come from GolfScreen objects, so those meters must exist before
            // this page is drawn.
            GameGraphics.drawSprite(GolfScreen.powerMeter.bounds, (short)54, (short)80, GameGraphics.images[9]);
            GameGraphics.drawSprite(GolfScreen.directionMeter.bounds, (short)54, (short)120, GameGraphics.images[9]);

            GameGraphics.drawText("SHOOT!", -1, 152);
            GameGraphics.drawText("POWER", -1, 54);
            // "MAXIMUM" is the only label placed at a fixed x rather than centered.
            GameGraphics.drawText("MAXIMUM", 29, 67);
            GameGraphics.drawText("DIRECTION", -1, 107);
        }

        /** Render help screen 3: TREES */
        public static final void renderTrees()
        {
            GameGraphics.drawTextReversed("TREES", -1, 24);
            GameGraphics.drawSprite(iconRect, (short)31, (short)148, GameGraphics.images[12]);
            GameGraphics.drawText("5", 35, 151);

            GameGraphics.drawText("NEXT", -1, 146);
            GameGraphics.drawText("PHASE", -1, 158);
            GameGraphics.drawText("USE", -1, 75);
            // Each double space advances twice, so the club labels come out evenly spaced.
            GameGraphics.drawText("7I  8I  9I", -1, 87);
            GameGraphics.drawText("TO AVOID", -1, 99);
            GameGraphics.drawText("THE TREES", -1, 111);
        }
}
