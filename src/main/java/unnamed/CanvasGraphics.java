/*
 * Wraps one MIDP Graphics so that drawing code goes through this class. setGraphics must supply
 * the Graphics before any other method is called, and each method passes its arguments on
 * unchanged, apart from the casts and the ImageHolder unwrapping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CanvasGraphics
{
  /**
   * Null until setGraphics is called. Every call below goes to this object.
   */
  public Graphics graphics;

  /**
   * A target that is not a Graphics throws ClassCastException at the cast.
   */
  public final void setGraphics(Object target)
  {
    this.graphics = ((Graphics)target);
  }

  public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    this.graphics.drawLine(x1, y1, x2, y2);
  }

  public final void drawRect(int x, int y, int width, int height)
  {
    this.graphics.drawRect(x, y, width, height);
  }

  /**
   * Draws from the Image held in image.image. transform and anchor take the MIDP Sprite and
   * Graphics constants.
   */
  public final void drawRegion(ImageHolder image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
  {
    this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  public final void fillRect(int x, int y, int width, int height)
  {
    this.graphics.fillRect(x, y, width, height);
  }

  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public final int getClipHeight()
  {
    return this.graphics.getClipHeight();
  }

  public final int getClipWidth()
  {
    return this.graphics.getClipWidth();
  }

  public final int getClipX()
  {
    return this.graphics.getClipX();
  }

  public final int getClipY()
  {
    return this.graphics.getClipY();
  }

  public final int getColor()
  {
    return this.graphics.getColor();
  }

  /**
   * setClip replaces the clip, so the clipRect that follows with the same rectangle leaves the
   * clip equal to that rectangle, not its intersection with the previous clip.
   */
  public final void setClip(int x, int y, int width, int height)
  {
    this.graphics.setClip(x, y, width, height);
    this.graphics.clipRect(x, y, width, height);
  }

  public final void setColor(int color)
  {
    this.graphics.setColor(color);
  }

  /**
   * rgbData must be an int[] of ARGB pixels, read from offset with scanLength between rows. Alpha
   * is used only when processAlpha is true.
   */
  public final void drawRGB(Object rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
  {
    this.graphics.drawRGB((int[])rgbData, offset, scanLength, x, y, width, height, processAlpha);
  }

  public final void drawImage(ImageHolder image, int x, int y, int anchor)
  {
    this.graphics.drawImage(image.image, x, y, anchor);
  }
}
