/*
 * Shows an options overlay as five rows from one of fifteen item lists. The third row is the
 * highlighted one, and it is what selectedItem returns. menuIndex picks the list, selectedIndex is
 * the top visible row, and handleKey changes both the position and whether the overlay is open.
 * Each entry in menuItems is an index into labels.
 */
package fennetor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionsMenu {
   public static boolean redraw;
   public static boolean menuOpen = false;
   /**
    * Index of the top visible row; the highlighted row is two further down, wrapping around the
    * list.
    */
   private static byte selectedIndex;
   private static byte menuIndex;
   private static Graphics gfx;
   public static int blinkFrame = 0;
   private static String[] labels = new String[]{"NEW TOURNAMENT", "SOUND IS OFF", "SOUND IS ON", "CANCEL", "EXIT", "LOAD", "MAIN MENU", "SELECT CLUB", "ABOUT", "SHOOT", "HELP", "VIEW COURSE", "CONTINUE TOURN.", "PRACTICE HOLE", "SCORECARD", "TUTORIAL", "SELECT HOLE"};
   private static byte[][] menuItems = new byte[][]{{12, 0, 15, 14, 1, 3, 4, 10, 8, 13}, {12, 0, 15, 14, 2, 3, 4, 10, 8, 13}, {5, 6, 3, 4}, {7, 9, 6, 2, 10, 3, 4, 11}, {7, 9, 6, 1, 10, 3, 4, 11}, {9, 6, 2, 10, 3, 4, 11, 7}, {9, 6, 1, 10, 3, 4, 11, 7}, {12, 0, 15, 14, 1, 3, 4, 10, 8, 13}, {12, 0, 15, 14, 2, 3, 4, 10, 8, 13}, {7, 9, 6, 2, 10, 3, 4, 11}, {7, 9, 6, 1, 10, 3, 4, 11}, {9, 6, 2, 10, 3, 4, 11, 7}, {9, 6, 1, 10, 3, 4, 11, 7}, {6, 2, 16, 3, 4}, {6, 1, 16, 3, 4}};
   /**
    * Set true by most closes and by the first open, and cleared when the sound row is chosen.
    * While it is true, opening the overlay jumps to the list's first item.
    */
   public static boolean cycling = true;

   public static final void clearRedraw() {
      redraw = false;
   }

   public static final synchronized void setMenu(int menu) {
      menuIndex = (byte)menu;
   }

   // index of the highlighted row, two below the top one
   public static final byte nextItemIndex() {
      return (byte)((selectedIndex + 2) % menuItems[menuIndex].length);
   }

   public static final byte selectedItem() {
      return menuItems[menuIndex][(byte)((selectedIndex + 2) % menuItems[menuIndex].length)];
   }

   public static final void setGraphics(Graphics graphics) {
      gfx = graphics;
   }

   public static final void setSelected(byte index) {
      selectedIndex = index;
   }

   /**
    * Select keys open the overlay or act on the highlighted row. Key -12 closes it. The other keys
    * move the selection by one with wraparound. Only a select press while the overlay is open sets
    * redraw.
    */
   public static final void handleKey(int keyCode) {
      switch(keyCode) {
      case -50:
      case -10:
      case -7:
      case -6:
      case -5:
      case 32:
         if(!menuOpen) {
            menuOpen = true;
            // Moving the top row to the last index highlights index 1. Example: a 10-item list
            // gives (9 + 2) % 10 = 1.
            if(!cycling || selectedIndex == 5 || selectedIndex == 6) {
               cycling = true;
            } else {
               selectedIndex = (byte)(menuItems[menuIndex].length - 1);
            }

            return;
         } else if((menuIndex != 0 && menuIndex != 1 && menuIndex != 7 && menuIndex != 8 || nextItemIndex() != 4) && (menuIndex != 11 && menuIndex != 12 || nextItemIndex() != 2) && (menuIndex != 9 && menuIndex != 10 || nextItemIndex() != 3) && (menuIndex != 13 && menuIndex != 14 || nextItemIndex() != 1)) {
            menuOpen = false;
            cycling = true;
         } else {
            menuOpen = true;
            cycling = false;
         }
         break;
      case -12:
         menuOpen = false;
         return;
      case -4:
      case -2:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         selectedIndex = (byte)((selectedIndex + 1) % menuItems[menuIndex].length);
         return;
      case -3:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
         // selectedIndex is a byte, so the wrap after decrementing is needed to avoid a negative
         // array index.
         --selectedIndex;
         if(selectedIndex < 0) {
            selectedIndex = (byte)(menuItems[menuIndex].length - 1);
         }

         return;
      default:
         return;
      }

      redraw = true;
   }

   public static final void paint() {
      if(!menuOpen) {
         return;
      } else {
         // Fills a 9 x 9 block of 16-pixel tiles from (16, 32) as the overlay background.
         for(int col = 0; col < 9; ++col) {
            for(int row = 0; row < 9; ++row) {
               GameGraphics.drawSprite(ScreenRenderer.tileRect, (short)(16 + col * 16), (short)(32 + row * 16), GameGraphics.images[4]);
            }
         }

         GameGraphics.drawTextReversed("OPTIONS", -1, 37);
         GameGraphics.drawText(labels[menuItems[menuIndex][selectedIndex]], -1, 75);
         GameGraphics.drawText(labels[menuItems[menuIndex][(selectedIndex + 1) % menuItems[menuIndex].length]], -1, 88);
         gfx.setColor(16739839);
         // A bar behind the third row marks the item that selectedItem reports.
         gfx.fillRect(16, 100, 144, 14);
         GameGraphics.drawText(labels[menuItems[menuIndex][(selectedIndex + 2) % menuItems[menuIndex].length]], -1, 102);
         GameGraphics.drawText(labels[menuItems[menuIndex][(selectedIndex + 3) % menuItems[menuIndex].length]], -1, 115);
         GameGraphics.drawText(labels[menuItems[menuIndex][(selectedIndex + 4) % menuItems[menuIndex].length]], -1, 128);
      }
   }
}
