/*
 * Plays one sprite-sheet animation. start sets the frame count, cell multipliers, clip box and
 * timing. update or advance is then called with the current time and steps frameIndex once
 * frameDelay has passed. draw paints the current cell by shifting the whole image behind a clip
 * rectangle, and an optional frame order maps frameIndex to sheet cells. repeat, loopLimit and
 * loopCount control looping, and finished holds the last frame until start runs again.
 */
package fennetor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Animation: a single animated sprite (MIDlet-compatible, uses long timing) */
public class Animation
{
        /**
         * Sheet cell index for each step; draw reads it only while hasFrameOrder is true.
         */
        public byte[] frameOrder = null;
        public boolean hasFrameOrder = false;
        /**
         * The clip box at x, y is width by height pixels. The image is moved left by
         * cell*width*frameWidth and up by cell*height*frameHeight. For example, width 16,
         * frameWidth 1, frameHeight 0 and cell 2 draw the image at x-offsetX-32, which shows its
         * third 16-pixel column.
         */
        public final void draw(Graphics graphics, Image image)
        {
            graphics.setClip(x, y, width, height);
            if (frameIndex <= frameCount)
            {
                if (hasFrameOrder == true)
                    graphics.drawImage(image, (x - offsetX) - (frameOrder[frameIndex] * width * frameWidth), (y - offsetY) - (frameOrder[frameIndex] * height * frameHeight), Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(image, (x - offsetX) - (frameIndex * width * frameWidth), (y - offsetY) - (frameIndex * height * frameHeight), Graphics.TOP | Graphics.LEFT);
            }
            // Sets a fixed 176 by 208 clip, so later drawing is not limited to this sprite's box.
            graphics.setClip(0, 0, 176, 208);
        }
        short offsetX;
        short offsetY;
        byte frameWidth;
        byte frameHeight;
        boolean looping;
        byte frameCount;
        public byte frameIndex;
        int width;
        int height;
        int x;
        int y;
        public boolean active;
        public boolean repeat;
        public byte loopLimit;
        public byte loopCount;
        public short frameDelay;
        public long lastTime;
        public boolean finished;
        private boolean keepAlive;

        /**
         * keepAliveFlag only decides whether start sets looping; the animation stays inactive
         * until start is called.
         */
        public Animation(boolean keepAliveFlag)
        {
            repeat = false;
            active = false;
            keepAlive = keepAliveFlag;
            hasFrameOrder = false;
        }

        /**
         * Copies the given order and uses its length as the frame count. start also sets
         * frameCount from tileW, so a later start replaces this length while hasFrameOrder stays
         * true.
         */
        public final void setFrameOrder(byte[] order)
        {
            hasFrameOrder = true;
            frameCount = (byte)order.length;
            frameOrder = new byte[frameCount];
            for(byte i=0;i<frameCount;i++)
                frameOrder[i] = order[i];

        }

        /**
         * Moves at most one frame per call. With repeat set and loopLimit 0 it wraps forever.
         * Otherwise loopCount counts finished passes, so loopLimit 3 wraps after passes one and
         * two and sets finished at the end of pass three, leaving frameIndex on the last frame.
         */
        public final void update(long nowTime)
        {
            if (active == true)
            {
                if (finished == true) return;
                // lastTime is 0 after start, so the first call with a real clock time steps at
                // once.
                if (nowTime - lastTime >= frameDelay)
                {
                    if (frameIndex < frameCount - 1)
                    {
                        frameIndex++;
                        lastTime = nowTime;
                    }
                    else
                    {
                        if (repeat == true)
                        {
                            if (loopLimit == 0)
                            {
                                frameIndex = 0;
                                lastTime = nowTime;
                            }
                            else
                            {
                                loopCount++;
                                if (loopCount < loopLimit)
                                {
                                    frameIndex = 0;
                                    lastTime = nowTime;
                                }
                                else
                                {
                                    finished = true;
                                }
                            }
                        }
                        else
                        {
                            finished = true;
                        }
                    }
                }
            }
        }

        /**
         * Uses the same stepping rules as update on the same fields.
         */
        public final void advance(long nowTime)
        {
            if (active == true)
            {
                if (finished == true) return;
                if (nowTime - lastTime >= frameDelay)
                {
                    if (frameIndex < frameCount - 1)
                    {
                        frameIndex++;
                        lastTime = nowTime;
                    }
                    else
                    {
                        if (repeat == true)
                        {
                            if (loopLimit == 0)
                            {
                                frameIndex = 0;
                                lastTime = nowTime;
                            }
                            else
                            {
                                loopCount++;
                                if (loopCount < loopLimit)
                                {
                                    frameIndex = 0;
                                    lastTime = nowTime;
                                }
                                else
                                {
                                    finished = true;
                                }
                            }
                        }
                        else
                        {
                            finished = true;
                        }
                    }
                }
            }
        }

        public final void setPosition(int newX, int newY)
        {
            x = newX;
            y = newY;
        }

        /**
         * Always returns true. tileW becomes the frame count, and tilesX and tilesY give the clip
         * size in pixels. repeat, the loop counters and finished are reset only when loadStatic
         * makes the animation active, so an inactive start keeps the earlier loop state.
         */
        public final boolean start(boolean loadStatic, short animationDelay, boolean animationRepeat,
                byte animationLoopLimit, int startX, int startY, byte tileW, boolean rgb, short offsetXValue,
                short offsetYValue, byte tilesX, byte tilesY, byte cellWidth, byte cellHeight)
        {
            frameCount = tileW;
            offsetX = offsetXValue;
            offsetY = offsetYValue;
            frameWidth = cellWidth;
            frameHeight = cellHeight;
            x = startX;
            y = startY;
            width = tilesX;
            height = tilesY;
            frameIndex = 0;
            if (keepAlive == true)
            {
                looping = true;
            }
            frameDelay = animationDelay;
            active = loadStatic;
            if (active == true)
            {
                finished = false;
                repeat = animationRepeat;
                loopCount = 0;
                loopLimit = animationLoopLimit;
            }
            lastTime = 0;
            return true;
        }
}
