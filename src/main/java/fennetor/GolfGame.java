/*
 * Holds the ball's state for one hole in static fields and moves a shot from launch until the ball
 * stops. initGame must run first: it binds the canvas, allocates the shared points, and builds the
 * sprites and the per-terrain tables indexed by terrain codes 0 to 6. launchShot turns a stroke
 * into 16.16 fixed-point speeds. updateShot is then polled; it advances the ball through
 * stepPosition for club index 0 or stepTimed for other clubs, then handles out of bounds, tree,
 * water, holing and landing. renderFrame draws either the close-up green view or the course view
 * from the same fields.
 */
package fennetor;

public class GolfGame {
   public static short[] flagSprite = null;
   public static short[] cupSprite = null;
   public static boolean onGreen = false;
   public static boolean offGreen = false;
   public static short shotDistance;
   public static short distanceToHole;
   public static int dx;
   public static int dy;
   public static ShortPoint ballPos = null;
   /**
    * Height above ground in whole units, taken from height >> 16 in updateShot; renderFrame turns
    * it into a cursor frame and a vertical offset.
    */
   public static short ballHeight;
   private static long lastFlightTime;
   /**
    * Largest displacement stepPosition has accepted so far; a later step that is smaller on either
    * axis does not move the ball.
    */
   private static long lastDrawX;
   private static long lastDrawY;
   public static long ballX;
   public static long ballY;
   public static ShortPoint startPos = null;
   public static ShortPoint holePos = null;
   public static long stepX;
   public static long stepY;
   public static long height;
   public static long peakTime;
   public static long peakHeight;
   public static long elapsed;
   public static short angle;
   /**
    * Horizontal launch speed in 16.16; for club index 0 it also sets totalTime and is reduced over
    * time in stepPosition.
    */
   private static long launchSpeed = 0L;
   private static long speedY = 0L;
   private static long velX;
   private static long velY;
   private static long flightSpeed;
   /**
    * Divisor that turns vertical speed into the 16.16 time to the top of the arc in launchShot.
    */
   private static long gravity = 642688L;
   private static short launchAngle;
   private static int totalTime = 0;
   private static int flightTime = 0;
   public static long startTime;
   /**
    * Minimum milliseconds between two updateShot steps; it is set to 100 only after all three
    * sprites in initGame are built.
    */
   private static short minDelay;
   public static long lastUpdate;
   private static GameCanvas canvas = null;
   public static byte surface;
   public static long baseTime;
   public static short hazard;
   public static short hits;
   public static short[] greenBaseSprite = null;
   public static short[] greenBottomLeftSprite = null;
   public static short[] greenBottomRightSprite = null;
   public static short[] greenTopRightSprite = null;
   public static Animation greenBall = null;
   public static short[] holedBallSprite = null;
   /**
    * Indexed by terrain code; the number of degrees taken off a club's launch angle, e.g. 10 from
    * rough and 20 from a bunker.
    */
   protected static byte[] terrainPenalty = null;
   public static String[] terrainNames = null;
   public static byte[] terrainWeight = null;

   /**
    * Binds the canvas and allocates the shared ShortPoints that the other methods change in place.
    * It returns false if the green-view ball animation fails to start, and true otherwise.
    */
   public static final boolean initGame(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      ballPos = new ShortPoint();
      ballHeight = 0;
      holePos = new ShortPoint();
      // startPos is a separate point from ballPos, so launchShot can keep the shot origin while
      // updateShot moves the ball.
      startPos = new ShortPoint(ballPos.x, ballPos.y);
      greenBall = new Animation(true);
      if(!greenBall.start(true, (short)500, true, (byte)0, 0, 0, (byte)1, true, (short)42, (short)19, (byte)5, (byte)4, (byte)0, (byte)0)) {
         return false;
      } else {
         try {
            flagSprite = GameGraphics.makeSpriteInfo(130, 0, 19, 49);
            cupSprite = GameGraphics.makeSpriteInfo(60, 14, 6, 3);
            holedBallSprite = GameGraphics.makeSpriteInfo(38, 19, 4, 4);
            minDelay = 100;
         } catch (Exception e) {
            ;
         }

         // The tables are parallel arrays indexed by the values HoleScreen.terrainAtBall returns;
         // index 4 is the green, 3 water and 5 tree throughout this class.
         terrainPenalty = new byte[7];
         terrainPenalty[0] = 0;
         terrainPenalty[1] = 10;
         terrainPenalty[2] = 20;
         terrainPenalty[3] = 0;
         terrainPenalty[4] = 0;
         terrainPenalty[5] = 0;
         terrainPenalty[6] = 0;
         terrainNames = new String[7];
         terrainNames[0] = "FAIRWAY";
         terrainNames[1] = "ROUGH";
         terrainNames[2] = "BUNKER";
         terrainNames[3] = "WATER";
         terrainNames[4] = "GREEN";
         terrainNames[5] = "TREE";
         terrainNames[6] = "STANCI";
         terrainWeight = new byte[7];
         terrainWeight[0] = 1;
         terrainWeight[1] = 2;
         terrainWeight[2] = 1;
         terrainWeight[3] = 1;
         terrainWeight[4] = 1;
         terrainWeight[5] = 1;
         terrainWeight[6] = 1;
         return true;
      }
   }

   /**
    * Places the ball on the ground at (x, y) and the hole at (holeX, holeY) in world units,
    * reusing the existing point objects.
    */
   public static final void setPositions(short x, short y, short holeX, short holeY) {
      ballPos.x = x;
      ballPos.y = y;
      ballHeight = 0;
      holePos.x = holeX;
      holePos.y = holeY;
   }

   /**
    * Draws one frame of the ball. The green close-up is used only when the ball lies on green
    * terrain and the last shot was not predicted to leave the green. Otherwise the course view
    * uses view as the top-left corner in world units, and every world coordinate is shifted right
    * by 2 to get pixels.
    */
   public static final void renderFrame(ShortPoint view) {
      onGreen = false;
      if(!offGreen && HoleScreen.terrainAtBall() == 4) {
         onGreen = true;
      }

      // Element 6 of a sprite array acts as its shown flag here. The cup and flag are drawn once
      // when that flag changes to on-green, and only the change is recorded.
      int greenFlag = onGreen?1:0;
      if(greenFlag != flagSprite[6]) {
         cupSprite[6] = (short)greenFlag;
         if(onGreen) {
            GameGraphics.drawSprite(cupSprite, cupSprite[4], (short)(cupSprite[5] + 32), GameGraphics.images[12]);
         }

         flagSprite[6] = (short)greenFlag;
         if(onGreen) {
            GameGraphics.drawSprite(flagSprite, flagSprite[4], (short)(flagSprite[5] + 32), GameGraphics.images[12]);
         }
      }

      if(onGreen) {
         flagSprite[6] = 1;
         cupSprite[6] = 1;
         HoleScreen.cursorSprite[6] = 0;
         HoleScreen.blinking = false;
         // Elements 4 and 5 of a sprite array hold its x and y. The green art starts at y 32,
         // below the 32-pixel band of border tiles drawn further down.
         greenBaseSprite[4] = 0;
         greenBaseSprite[5] = 32;
         GameGraphics.drawSprite(greenBaseSprite, greenBaseSprite[4], greenBaseSprite[5], GameGraphics.images[8]);
         switch(HoleScreen.greenShape) {
         case 1:
            greenBottomLeftSprite[4] = 0;
            greenBottomLeftSprite[5] = 120;
            GameGraphics.drawSprite(greenBottomLeftSprite, greenBottomLeftSprite[4], greenBottomLeftSprite[5], GameGraphics.images[8]);
            break;
         case 2:
            greenBottomRightSprite[4] = 111;
            greenBottomRightSprite[5] = 96;
            GameGraphics.drawSprite(greenBottomRightSprite, greenBottomRightSprite[4], greenBottomRightSprite[5], GameGraphics.images[8]);
            break;
         case 3:
            greenTopRightSprite[4] = 81;
            greenTopRightSprite[5] = 32;
            GameGraphics.drawSprite(greenTopRightSprite, greenTopRightSprite[4], greenTopRightSprite[5], GameGraphics.images[8]);
         }

         // Outlines the whole 176 x 208 buffer before the border tiles are drawn over it.
         canvas.bufferGraphics.setColor(0);
         canvas.bufferGraphics.drawRect(0, 0, 175, 207);
         short[] borderTile = GameGraphics.makeSpriteInfo(48, 16, 16, 16);

         // top and bottom border rows
         for(byte row = 0; row < 2; ++row) {
            // Eleven 16-pixel tiles span 176 pixels. Rows are drawn at y 0 and 16 for the top band
            // and at y 160 and 176 for the bottom band.
            for(byte col = 0; col <= 10; ++col) {
               GameGraphics.drawSprite(borderTile, (short)(col * 16), (short)(row * 16), GameGraphics.images[14]);
               GameGraphics.drawSprite(borderTile, (short)(col * 16), (short)(160 + row * 16), GameGraphics.images[14]);
            }
         }

         GameGraphics.drawSprite(cupSprite, cupSprite[4], (short)(cupSprite[5] + 32), GameGraphics.images[12]);
         if(HoleScreen.state != HoleScreen.STATE_RESULT) {
            // The animation's own position stays in green coordinates; it is moved down 32 only
            // for drawing and then restored.
            greenBall.y += 32;
            greenBall.draw(canvas.bufferGraphics, GameGraphics.images[12]);
            greenBall.y -= 32;
         }

         GameGraphics.drawSprite(flagSprite, flagSprite[4], (short)(flagSprite[5] + 32), GameGraphics.images[12]);
         // The rolling ball is placed from the shot origin plus the current step, relative to the
         // camera origin, and offset by 3 to centre it.
         int greenX = startPos.x + dx - HoleScreen.cameraOriginX;
         int greenY = startPos.y + dy - HoleScreen.cameraOriginY;
         greenBall.setPosition(greenX - 3, greenY - 3);
         if(HoleScreen.state != HoleScreen.STATE_RESULT) {
            greenBall.update(System.currentTimeMillis());
         }

         canvas.updateBallCamera();
      } else {
         onGreen = false;
         HoleScreen.cursorSprite[6] = 1;
         // the higher the ball flies, the smaller the frame index
         int heightLevel = ballHeight >> 2;
         // Example: ballHeight 30 gives level 7, which falls in 6..10 and selects frame 2; a ball
         // on the ground (heights 0 to 3) gets frame 4.
         if(heightLevel == 0) {
            GolfScreen.cursorSprite.frameIndex = 4;
         } else if(heightLevel <= 5) {
            GolfScreen.cursorSprite.frameIndex = 3;
         } else if(heightLevel <= 10) {
            GolfScreen.cursorSprite.frameIndex = 2;
         } else if(heightLevel < 15) {
            GolfScreen.cursorSprite.frameIndex = 1;
         } else {
            GolfScreen.cursorSprite.frameIndex = 0;
         }

         // The cursor is raised by the ball's height in pixels, while the shadow in hudFrames
         // stays at the ground position.
         GolfScreen.cursorSprite.setPosition((short)((ballPos.x >> 2) - (view.x >> 2) - 5), (short)((ballPos.y >> 2) - (view.y >> 2) - (ballHeight >> 2) - 5));
         GolfScreen.hudFrames[4] = (short)((ballPos.x >> 2) - (view.x >> 2) - 2);
         GolfScreen.hudFrames[5] = (short)((ballPos.y >> 2) - (view.y >> 2) - 2);
         GameGraphics.drawSprite(GolfScreen.hudFrames, GolfScreen.hudFrames[4], GolfScreen.hudFrames[5], GameGraphics.images[12]);
         GolfScreen.cursorSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
         HoleScreen.arrowSprite[4] = (short)((ballPos.x >> 2) - (view.x >> 2) - 10);
         HoleScreen.arrowSprite[5] = (short)((ballPos.y >> 2) - (view.y >> 2) - 6);
      }

   }

   /**
    * Starts a shot from the ball's current spot toward direction (degrees). Club index 0 prepares
    * a roll along the ground. On the green, the green's slope for the current hole is added to the
    * stroke, and the resulting speed and heading replace the stroke's. Other clubs prepare an arc
    * and predict where it lands, which decides offGreen for renderFrame.
    */
   public static final void launchShot(int strength, short direction) {
      lastFlightTime = 0L;
      lastDrawY = 0L;
      lastDrawX = 0L;
      startPos.x = ballPos.x;
      startPos.y = ballPos.y;
      lastUpdate = 0L;
      angle = direction;
      if(canvas.clubIdx == 0) {
         greenBall.frameCount = 0;
         baseTime = 0L;
         launchAngle = 0;
         hits = 0;
         hazard = 0;
         speedY = 0L;
         // Off the green, a roll uses the raw strength as its speed and keeps the aimed direction.
         if(HoleScreen.terrainAtBall() != 4) {
            launchSpeed = (long)strength;
         } else {
            // 16.16 fixed point: add the green's slope to the putt
            launchSpeed = (long)strength * (long)GameGraphics.cosTable[angle];
            launchSpeed >>= 16;
            speedY = (long)strength * (long)GameGraphics.sinTable[angle];
            speedY >>= 16;
            velX = launchSpeed;
            velY = speedY;
            // slopeDirections holds an octant, so multiplying by 45 gives degrees for the trig
            // tables.
            int slopeAngle = canvas.slopeDirections[canvas.currentHole] * 45;
            int slopeX = canvas.slopeStrengths[canvas.currentHole] * GameGraphics.cosTable[slopeAngle];
            int slopeY = canvas.slopeStrengths[canvas.currentHole] * GameGraphics.sinTable[slopeAngle];
            velX = velX + slopeX;
            velY = velY + slopeY;
            // The speed is the magnitude of the combined vector, taken with GameGraphics.sqrt. The
            // heading becomes the vector's angle in degrees, normalized.
            launchSpeed = GameGraphics.sqrt((long)((int)((velY * velY >> 16) + (velX * velX >> 16) >> 16)));
            launchSpeed <<= 6;
            angle = (short)GameGraphics.normalizeAngle(GameGraphics.atan2((int)(velY >> 16), (int)(velX >> 16)) * 180 / GameGraphics.pi);
         }

         flightSpeed = launchSpeed;
         // The roll slows by clubs[0].type per unit of time, so this division gives the time until
         // the ball would stop.
         totalTime = (int)(launchSpeed / canvas.clubs[0].type);
         peakHeight = 0L;
         offGreen = false;
         elapsed = 0L;
      } else {
         byte terrainType = HoleScreen.terrainAtBall();
         // Example: a club of type 45 hit from a bunker (penalty 20) launches at 25 degrees. The
         // angle splits strength into horizontal speed (launchSpeed) and vertical speed (speedY).
         launchAngle = (short)(canvas.clubs[canvas.clubIdx].type - terrainPenalty[terrainType]);
         launchSpeed = (long)strength * GameGraphics.cosTable[launchAngle];
         launchSpeed >>= 16;
         speedY = (long)strength * GameGraphics.sinTable[launchAngle];
         speedY >>= 16;
         // The horizontal speed is projected onto the aim direction, and wind is added on each
         // axis.
         velX = (launchSpeed * GameGraphics.cosTable[angle] >> 16) + canvas.windX;
         velY = (launchSpeed * GameGraphics.sinTable[angle] >> 16) + canvas.windY;
         // Time to the top of the arc in 16.16. The zero check below guards the division when the
         // vertical speed is too small to give any time.
         peakTime = (speedY << 16) / gravity;
         if(peakTime == 0L) {
            peakHeight = 0L;
         } else {
            // These two steps come to about speedY / 2.
            peakHeight = peakTime * speedY / 2L;
            peakHeight /= peakTime;
         }

         // predicted landing point decides whether the ball leaves the green
         short landX = (short)(startPos.x + (velX * (peakTime << 1) >> 32));
         short landY = (short)(startPos.y + (velY * (peakTime << 1) >> 32));
         offGreen = false;
         if(landX >= 0 && HoleScreen.maxX > landX && landY >= 0 && HoleScreen.maxY > landY) {
            // Grid cells are found from quarter-scale coordinates. A landing spot outside the
            // course, or a cell that is not green, marks the shot as leaving the green.
            byte col = (byte)((landX >> 2) / (HoleScreen.cellWidth >> 2));
            byte row = (byte)((landY >> 2) / (HoleScreen.cellHeight >> 2));
            if(HoleScreen.terrain[row][col] != 4) {
               offGreen = true;
            }
         } else {
            offGreen = true;
         }
      }

      HoleScreen.hintSprite[6] = 0;
      HoleScreen.blinking = false;
   }

   /**
    * Advances a ground roll by one step of 13107, about 0.2 in 16.16. It uses distance = v*t -
    * decel*t*t/2 along the fixed angle. It returns false once elapsed reaches 70% of totalTime
    * (e.g. 100 - 20 - 10 = 70), which ends the roll; otherwise it returns true.
    */
   public static final boolean stepPosition() {
      elapsed += (long)13107;
      if(elapsed >= (long)(totalTime - totalTime / 5 - totalTime / 10)) {
         return false;
      } else {
         long travelled = launchSpeed * elapsed >> 16;
         travelled -= canvas.clubs[0].type * (elapsed * elapsed >> 16) / 2L;
         flightSpeed = launchSpeed - canvas.clubs[0].type * elapsed;
         // Converts to whole units, then quarter scale, then multiplies by 2.5. Example: 80
         // becomes 20, 40, 200, then 50.
         shotDistance = (short)((int)(travelled >> 16));
         shotDistance = (short)(shotDistance >> 2);
         shotDistance = (short)(shotDistance << 1);
         shotDistance = (short)(shotDistance * 5);
         shotDistance = (short)(shotDistance >> 2);
         stepX = travelled * (long)GameGraphics.cosTable[angle] >> 16;
         stepY = travelled * (long)GameGraphics.sinTable[angle] >> 16;
         dx = (int)(stepX >> 16);
         dy = (int)(stepY >> 16);
         // The ball position moves only when neither axis's displacement has shrunk since the last
         // accepted step, so the ball is never drawn moving back toward the origin.
         if(GameGraphics.abs(lastDrawX) <= GameGraphics.abs((long)dx) && GameGraphics.abs(lastDrawY) <= GameGraphics.abs((long)dy)) {
            lastDrawX = (long)dx;
            lastDrawY = (long)dy;
            ballX = (long)startPos.x + (stepX >> 16);
            ballY = (long)startPos.y + (stepY >> 16);
            return true;
         } else {
            return true;
         }
      }
   }

   /**
    * Advances an airborne shot by half a second per call. elapsed counts milliseconds, and
    * progress is that time in 16.16 seconds, e.g. 500 gives 32768. Position is velocity times time
    * from startPos. The distance shown uses ballPos from before this step, because updateShot
    * stores the new position only afterward.
    */
   public static final void stepTimed(long timeElapsed) {
      elapsed += (long)500;
      long progress = (elapsed << 16) / 1000L;
      stepX = velX * progress >> 16;
      stepY = velY * progress >> 16;
      dx = (int)(stepX >> 16);
      dy = (int)(stepY >> 16);
      // For a shot straight along the y axis, the y offset is used directly instead of a square
      // root.
      if(GameGraphics.cosTable[angle] == 0) {
         shotDistance = (short)((int)(stepY >> 16 >> 2));
      } else {
         long deltaX = (long)(startPos.x - ballPos.x) >> 2;
         long deltaXSquared = deltaX * deltaX;
         long deltaY = (long)(startPos.y - ballPos.y) >> 2;
         shotDistance = (short)((int)(GameGraphics.sqrt(deltaXSquared + deltaY * deltaY) >> 10));
      }

      shotDistance = (short)((int)GameGraphics.abs((long)shotDistance));
      // Scales the quarter-unit distance by 2.5, the same factor computeDistance uses.
      shotDistance = (short)(shotDistance * 5);
      shotDistance = (short)(shotDistance >> 1);
      ballX = (long)startPos.x + (stepX >> 16);
      ballY = (long)startPos.y + (stepY >> 16);
      // rising until peakTime, then falling symmetrically
      if(progress <= peakTime) {
         // Height grows with progress and mirrors around peakTime. Example: with peakTime 65536,
         // progress 32768 gives peakHeight/2, 65536 gives peakHeight, and 131072 gives 0.
         height = peakHeight * progress >> 16;
      } else {
         height = peakHeight * ((peakTime << 1) - progress) >> 16;
      }

   }

   /**
    * Points the aim from the ball to the hole, converted to degrees with 180 / GameGraphics.pi and
    * normalized.
    */
   public static final void aimAtHole() {
      angle = (short)GameGraphics.normalizeAngle(GameGraphics.atan2((int)(holePos.y - ballPos.y), (int)(holePos.x - ballPos.x)) * 180 / GameGraphics.pi);
   }

   /**
    * Distance from ball to hole in display units, stored in both shotDistance and distanceToHole.
    * It skips the square root when both share an x value. Example: a 160-unit vertical gap becomes
    * 40, then 80, 400, and 100 (x2.5).
    */
   public static final void computeDistance() {
      if(ballPos.x == holePos.x) {
         int absDeltaY = ballPos.y - holePos.y >> 2;
         if(absDeltaY < 0) {
            absDeltaY = -absDeltaY;
         }

         shotDistance = (short)absDeltaY;
      } else {
         long deltaX = (long)(ballPos.x - holePos.x) >> 2;
         long deltaXSquared = deltaX * deltaX;
         long deltaY = (long)(ballPos.y - holePos.y) >> 2;
         shotDistance = (short)((int)(GameGraphics.sqrt(deltaXSquared + deltaY * deltaY) >> 10));
      }

      shotDistance = (short)(shotDistance << 1);
      shotDistance = (short)(shotDistance * 5);
      shotDistance = (short)(shotDistance >> 2);
      distanceToHole = shotDistance;
   }

   /**
    * Keeps the camera's top edge 384 world units above the ball, clamped to the range from 0 to
    * maxY - 772. If maxY is under 772, the upper clamp runs last and the top becomes negative.
    */
   public static final void scrollCamera() {
      HoleScreen.cameraPos.x = 0;
      short top = (short)(ballPos.y - 384);
      if(top < 0) {
         top = 0;
      }

      short maxTop = (short)(HoleScreen.maxY - 768 - 4);
      if(top > maxTop) {
         top = maxTop;
      }

      HoleScreen.cameraPos.y = top;
   }

   // moves a ball stuck in a tree to a nearby free cell
   private static final boolean relocateBall() {
      // Applies only to a ball at tree terrain, at most 20 high, hit with a club index outside
      // 3..5. In that case it returns true and the shot ends here.
      if(surface == 5 && (canvas.clubIdx < 3 || 5 < canvas.clubIdx) && ballHeight <= 20) {
         SoundManager.playMusic(4);
         byte col = (byte)((ballPos.x >> 2) / (HoleScreen.cellWidth >> 2));
         byte row = (byte)((ballPos.y >> 2) / (HoleScreen.cellHeight >> 2));
         boolean found = false;
         short margin = 12;

         // Checks the 3 x 3 cells around the ball row by row from the top-left and takes the first
         // one that is not tree, water or terrain 6. The inner break ends the row scan, and found
         // stops the outer loop. If no cell qualifies, the ball stays where it is.
         for(int rowOffset = -1; rowOffset <= 1 && !found; ++rowOffset) {
            byte checkRow = (byte)(row + rowOffset);
            if(checkRow >= 0 && checkRow < HoleScreen.rows << 2) {
               for(int colOffset = -1; colOffset <= 1; ++colOffset) {
                  byte checkCol = (byte)(col + colOffset);
                  if(checkCol >= 0 && checkCol < HoleScreen.cols << 2 && HoleScreen.terrain[checkRow][checkCol] != 5 && HoleScreen.terrain[checkRow][checkCol] != 3 && HoleScreen.terrain[checkRow][checkCol] != 6) {
                     // Centre of the chosen cell at quarter scale, shifted back to world units and
                     // clamped inside the course.
                     ballPos.x = (short)(checkCol * (HoleScreen.cellWidth >> 2) + (HoleScreen.cellWidth >> 3));
                     ballPos.x <<= 2;
                     if((int)ballPos.x > HoleScreen.maxX - margin) {
                        ballPos.x = (short)(HoleScreen.maxX - margin);
                     }

                     ballPos.y = (short)(checkRow * (HoleScreen.cellHeight >> 2) + (HoleScreen.cellHeight >> 3));
                     ballPos.y <<= 2;
                     if(ballPos.y >= HoleScreen.maxY) {
                        ballPos.y = (short)(HoleScreen.maxY - 1);
                     }

                     found = true;
                     break;
                  }
               }
            }
         }

         // The new spot becomes the next shot's origin, and the aim, distance, meters and camera
         // are reset for a fresh stroke.
         startPos.x = ballPos.x;
         startPos.y = ballPos.y;
         HoleScreen.resetAim();
         computeDistance();
         ballHeight = 0;
         // setState runs first, then state is overwritten, so the screen ends in STATE_TREE with
         // the tree animation rewound.
         HoleScreen.setState((byte)HoleScreen.STATE_SELECT_CLUB);
         GolfScreen.state = 0;
         GolfScreen.directionMeter.reset();
         GolfScreen.powerMeter.reset();
         scrollCamera();
         GolfScreen.treeSprite.finished = false;
         GolfScreen.treeSprite.frameIndex = 0;
         HoleScreen.state = HoleScreen.STATE_TREE;
         return true;
      }

      return false;
   }

   /**
    * Names the result from strokes against the hole's par. Par or better sets continuing. Any
    * result beyond the named cases prints the signed difference, e.g. 3 over gives "+3" and 3
    * under gives "-3".
    */
   private static final void showScore() {
      SoundManager.playSfx(0);
      GolfScreen.directionMeter.reset();
      GolfScreen.powerMeter.reset();
      if(HoleScreen.strokes == 1) {
         HoleScreen.holeTitle = "HOLE IN ONE";
         HoleScreen.continuing = true;
      } else {
         int overPar = HoleScreen.strokes - canvas.holePars[canvas.currentHole];
         switch(overPar) {
         case -2:
            HoleScreen.holeTitle = "EAGLE";
            HoleScreen.continuing = true;
            break;
         case -1:
            HoleScreen.holeTitle = "BIRDIE";
            HoleScreen.continuing = true;
            break;
         case 0:
            HoleScreen.holeTitle = "PAR";
            HoleScreen.continuing = true;
            break;
         case 1:
            HoleScreen.holeTitle = "BOGEY";
            break;
         default:
            HoleScreen.holeTitle = (overPar > 0 ? "+" : "") + overPar;
         }
      }

      HoleScreen.state = HoleScreen.STATE_RESULT;
      HoleScreen.resultPending = false;
      HoleScreen.lastMenuTime = System.currentTimeMillis();
      HoleScreen.hintSprite[6] = 0;
      holedBallSprite[6] = 1;
      GameGraphics.drawSprite(holedBallSprite, holedBallSprite[4], (short)(holedBallSprite[5] + 32), GameGraphics.images[12]);
      shotDistance = 0;
      // In play modes 0 and 1, slot 18 of savedScores records the 1-based number of the hole just
      // finished.
      if(GameCanvas.playMode == 0 || GameCanvas.playMode == 1) {
         canvas.savedScores[18] = (byte)(canvas.currentHole + 1);
      }

   }

   /**
    * Polled repeatedly during a shot, with each step at least minDelay milliseconds after the
    * last. It moves the ball, then checks in order: out of bounds, tree, still airborne, water,
    * holed, and finally stopped.
    */
   public static final void updateShot() {
      long now = System.currentTimeMillis();
      if(now - lastUpdate < (long)minDelay) {
         return;
      } else {
         lastUpdate = now;
         long sinceStart = now - startTime;
         boolean stillRolling = false;
         if(canvas.clubIdx == 0) {
            stillRolling = stepPosition();
         } else {
            stepTimed(sinceStart);
         }

         short newX = (short)((int)ballX);
         short newY = (short)((int)ballY);
         // Within 5 units of the left or top edge, past the right or bottom limit, or on terrain 6
         // counts as out of bounds. The ball returns to the shot origin and a new stroke is set
         // up.
         if(newX - 5 < 0 || HoleScreen.maxX <= newX || newY - 5 < 0 || HoleScreen.maxY <= newY || HoleScreen.terrainAtBall() == 6) {
            SoundManager.playMusic(5);
            canvas.setMessageLine(0, "OUT OF", 1, 70);
            canvas.setMessageLine(1, " BOUNDS!", 1, 92);
            canvas.setMessageLine(2, "+1 PENALTY", 0, 118);
            ballPos.x = startPos.x;
            ballPos.y = startPos.y;
            ballHeight = 0;
            HoleScreen.centerScrollOnTarget();
            GolfScreen.state = 0;
            GolfScreen.directionMeter.reset();
            GolfScreen.powerMeter.reset();
            scrollCamera();
            computeDistance();
            surface = HoleScreen.terrainAtBall();
            HoleScreen.setState((byte)HoleScreen.STATE_SELECT_CLUB);
            dy = 0;
            dx = 0;
            canvas.updateBallCamera();
            HoleScreen.completeTutorial();
         } else {
            ballPos.x = newX;
            ballPos.y = newY;
            ballHeight = (short)((int)(height >> 16));
            surface = HoleScreen.terrainAtBall();
            if(relocateBall()) {
               canvas.updateBallCamera();
               canvas.lastInputTime = now;
               GolfScreen.cursorSprite.frameIndex = 0;
               ballHeight = 0;
            } else if(height > 0L && canvas.clubIdx != 0) {
               scrollCamera();
               HoleScreen.turnAim(0);
            } else {
               HoleScreen.hintSprite[6] = 1;
               GameGraphics.drawSprite(HoleScreen.hintSprite, HoleScreen.hintSprite[4], HoleScreen.hintSprite[5], GameGraphics.images[12]);
               if(surface == 4) {
                  offGreen = false;
               } else {
                  offGreen = true;
               }

               // water: back to the previous spot
               if(surface == 3) {
                  ballPos.x = startPos.x;
                  ballPos.y = startPos.y;
                  dy = 0;
                  dx = 0;
                  ballHeight = 0;
                  surface = HoleScreen.terrainAtBall();
                  if(surface == 4) {
                     offGreen = false;
                  }

                  canvas.lastInputTime = now;
                  HoleScreen.setState((byte)HoleScreen.STATE_SELECT_CLUB);
                  HoleScreen.scrollPos.x = HoleScreen.savedX;
                  HoleScreen.scrollPos.y = HoleScreen.savedY;
                  computeDistance();
                  if(!GolfScreen.shotTaken && shotDistance < 25 && surface == 4) {
                     canvas.setMessageLine(0, "NICE", 1, 76);
                     canvas.setMessageLine(1, "SHOT!", 1, 98);
                  }

                  GolfScreen.state = 0;
                  GolfScreen.directionMeter.reset();
                  GolfScreen.powerMeter.reset();
                  HoleScreen.turnAim(0);
                  canvas.updateBallCamera();
                  GolfScreen.splashSprite.finished = false;
                  GolfScreen.splashSprite.frameIndex = 0;
                  GolfScreen.splashSprite.lastTime = System.currentTimeMillis();
                  HoleScreen.state = HoleScreen.STATE_WATER;
                  GolfScreen.cursorSprite.frameIndex = 0;
                  ballHeight = 0;
                  return;
               }

               // Holed when the ball lies within 4 units of the hole on both axes. For club index
               // 0 the roll must also have slowed below the flightSpeed threshold; otherwise it
               // carries on past the hole.
               if(holePos.x - 4 <= ballPos.x && ballPos.x <= holePos.x + 4 && holePos.y - 4 <= ballPos.y && ballPos.y <= holePos.y + 4 && (canvas.clubIdx != 0 || flightSpeed < 1101004L)) {
                  showScore();
                  GolfScreen.cursorSprite.frameIndex = 0;
                  ballHeight = 0;
                  return;
               }

               // Off the green, a roll stops at once, whatever stepPosition returned.
               if(surface != 4) {
                  stillRolling = false;
               }

               if(canvas.clubIdx != 0 || !stillRolling) {
                  dy = 0;
                  dx = 0;
                  GolfScreen.cursorSprite.frameIndex = (byte)(GolfScreen.cursorSprite.frameCount - 1);
                  ballHeight = 0;
                  // Stopping off the green shows the terrain name and enters STATE_LANDED, leaving
                  // startPos at the old origin. Stopping on the green makes this spot the new
                  // origin and saves the scroll for a later water reset.
                  if(surface != 4) {
                     SoundManager.playMusic(2);
                     canvas.setMessageLine(0, terrainNames[surface], 1, 82);
                     HoleScreen.state = HoleScreen.STATE_LANDED;
                     HoleScreen.phaseStart = System.currentTimeMillis();
                     HoleScreen.blinking = true;
                     HoleScreen.blinkStart = System.currentTimeMillis();
                     HoleScreen.arrowSprite[6] = 1;
                     GolfScreen.cursorSprite.draw(canvas.bufferGraphics, GameGraphics.images[12]);
                     HoleScreen.hintSprite[6] = 0;
                     return;
                  } else {
                     SoundManager.playMusic(1);
                     canvas.setMessageLine(0, "GREEN", 1, 82);
                     startPos.x = ballPos.x;
                     startPos.y = ballPos.y;
                     HoleScreen.setState((byte)HoleScreen.STATE_SELECT_CLUB);
                     HoleScreen.resetAim();
                     computeDistance();
                     if(!GolfScreen.shotTaken && shotDistance < 25 && surface == 4) {
                        canvas.setMessageLine(0, "NICE", 1, 76);
                        canvas.setMessageLine(1, "SHOT!", 1, 98);
                     }

                     ballHeight = 0;
                     GolfScreen.state = 0;
                     GolfScreen.directionMeter.reset();
                     GolfScreen.powerMeter.reset();
                     canvas.updateBallCamera();
                     HoleScreen.savedX = HoleScreen.scrollPos.x;
                     HoleScreen.savedY = HoleScreen.scrollPos.y;
                  }

                  scrollCamera();
                  HoleScreen.turnAim(0);
                  return;
               }
            }
         }

      }
   }
}
