/*
 * Moves a marker value back and forth between minValue and maxValue, one step per stepDelay
 * milliseconds, and writes it into renderData for drawing. reset starts each sweep at maxValue
 * heading down. animate advances the marker, and stop freezes it. If it freezes exactly on
 * targetValue, renderData[6] is cleared and the loaded sprite animates and draws, so loadSprite
 * must run before that happens.
 */
package fennetor;

public class Meter
{
  public short posX, posY, baseY, minValue, maxValue, value, targetValue, duration,
    stepDelay;
  /**
   * The sign of step gives the direction of travel, and it is flipped at each end of the scale.
   */
  public byte step;
  public short[] bounds = null;
  public short[] renderData = null;
  public long lastStepTime;
  GameCanvas owner;
  Animation sprite = null;
  boolean stopped = false;

  public Meter(GameCanvas p, boolean enabled, short x, short y, short rectX, short rectY, short rectWidth, short rectHeight, short markerY, short min, short max, short target, short stepDuration, byte stepSize, short frameX, short frameY, short frameWidth, short frameHeight)
  {
    owner = p;
    posX = x;
    posY = y;
    bounds = GameGraphics.makeRect(rectX, rectY, rectWidth, rectHeight);
    renderData = GameGraphics.makeSpriteInfo(frameX, frameY, frameWidth, frameHeight);
    baseY = markerY;
    minValue = min;
    maxValue = max;
    targetValue = target;
    duration = stepDuration;
    step = stepSize;
    reset();
  }

  public final boolean loadSprite(short delay, short x, short y, byte frames, String fileName, short offsetX, short offsetY, byte cellWidth, byte cellHeight, byte startIndex, byte increment)
  {
    sprite = new Animation(true);
    return sprite.start(true, delay, true, (byte)0, x, y, frames, false, offsetX, offsetY, cellWidth, cellHeight, startIndex, increment);
  }

  public final void reset()
  {
    value = maxValue;
    lastStepTime = 0L;
    // Forces the first move after a reset to be downward from maxValue.
    if (step > 0) step = (byte)(step * -1);
    renderData[4] = value;
    renderData[5] = baseY;
    stopped = false;
    renderData[6] = 1;
  }

  public final void animate()
  {
    long now = System.currentTimeMillis();
    if (stopped)
    {
      if (value == targetValue)
      {
        sprite.update(now);
        return;
      }
    }
    else
      if (!stopped)
      {
        // stepDelay stays 0 until setSpeed is called, so the marker moves on every call until
        // then.
        if (now - lastStepTime >= stepDelay)
        {
          lastStepTime = now;
          value = (short)(value + step);
          renderData[4] = value;
          renderData[5] = baseY;
          // bounce the marker back at either end of the scale
          if (value <= minValue)
          {
            step = (byte)(step * -1);
            value = minValue;
            return;
          }
          // Example: max 100, value 98, step +3 gives 101, so step becomes -3 and value is clamped
          // to 100.
          if (value < maxValue)
          {
            return;
          }
          step = (byte)(step * -1);
          value = maxValue;
        }
      }
  }

  public final void stop() {
    stopped = true;
    if (value == targetValue) {
      renderData[6] = 0;
    }
  }

  public final void setSpeed(byte sp)
  {
    // Example: duration 300 and sp 3 give a 100 ms delay; sp 0 throws ArithmeticException.
    stepDelay = (short)(duration / sp);
  }

  public final void render()
  {
    GameGraphics.drawSprite(bounds, posX, posY, GameGraphics.images[9]);
    if ((stopped) && (value == targetValue)) sprite.draw(owner.bufferGraphics, GameGraphics.images[9]);
  }
}
