/*
 * Holds one tile-map layer, a row-major grid of byte tile numbers, and draws it at 16x8 pixels per
 * tile from a sheet image. A map comes either from a resource that load reads in a fixed order, or
 * from a zero-filled grid of a given size. When not scrolling, paint draws straight to the view
 * through drawTiles. In scrolling mode it keeps a buffer image the size of the clip rectangle,
 * which scroll updates at wrap-around offsets and copies to the screen in four pieces, redrawing
 * only newly exposed strips. A linked layer is drawn after this one with the same position and,
 * while scrolling, into the same buffer.
 */
package unnamed;

public final class TileLayer
{
  /**
   * Row-major, with width * height cells. Each byte is read unsigned as a sheet tile number, and
   * 255 leaves the cell undrawn.
   */
  public byte[] tiles;
  /**
   * Triples of shorts, so getColumns is length / 3. The first value of each triple comes from
   * GameUtil.tableA during load. It stays null when the resource has no columns.
   */
  public short[] columnData;
  /**
   * Same layout as columnData, with first values taken from GameUtil.tableB. It is null unless
   * load finds rows.
   */
  public short[] rowData;
  /**
   * The screen rectangle the layer is limited to. While scrolling, its width and height are also
   * the buffer size.
   */
  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  /**
   * Scroll position in 16.16 fixed point: the pixel position is scrollX >> 16, so 0x50000 is pixel
   * 5.
   */
  public int scrollX;
  public int scrollY;
  /**
   * A sheet laid out eight tiles per row: tile t sits at x (t & 7) * 16 and y (t >> 3) * 8.
   */
  public ImageHolder sheet;
  private boolean loaded;
  public int width;
  public int height;
  /**
   * The image that tiles are drawn into while scrolling and that is blitted to the screen. On a
   * full redraw it is also given to the linked layer.
   */
  private ImageHolder clipMask;
  private boolean scrolling;
  private boolean dirty;
  /**
   * The pixel scroll position at the end of the last scroll call. The next move is measured from
   * it.
   */
  private int lastX;
  private int lastY;
  /**
   * The point in the buffer that holds the clip rectangle's top-left content. It stays from 0 to
   * the clip size, inclusive.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Drawn after this layer with this layer's scroll position, so it appears over it.
   */
  public TileLayer linked;

  public final int getTileWidth()
  {
    return 16;
  }

  public final int getTileHeight()
  {
    return 8;
  }

  /**
   * Turns a tile column into a fixed-point pixel value: value << 20 equals (value * 16) << 16, so
   * column 3 gives pixel 48.
   */
  public final int toFixedX(int value)
  {
    return value << 20;
  }

  /**
   * value << 19 equals (value * 8) << 16, which is a tile row times the 8-pixel tile height.
   */
  public final int toFixedY(int value)
  {
    return value << 19;
  }

  public final int getColumns()
  {
    if (columnData != null)
      return columnData.length / 3;
    return 0;
  }

  public final int getRows()
  {
    if (rowData != null)
      return rowData.length / 3;
    return 0;
  }

  /**
   * tiles and width stay unset here, and paint needs them assigned first.
   */
  public TileLayer()
  {
    this.columnData = null;
    this.sheet = null;
    this.loaded = false;
    this.clipX = 0;
    this.clipY = 0;
    this.clipWidth = 0;
    this.clipHeight = 0;
    this.scrollX = 0;
    this.scrollY = 0;
  }

  /**
   * Reads the map from the resource, then uses image as the sheet only if it is non-null.
   * Otherwise sheet stays null.
   */
  public TileLayer(int resourceId, ImageHolder image)
  {
    this.columnData = null;
    this.sheet = null;
    this.loaded = false;
    this.clipX = 0;
    this.clipY = 0;
    this.clipWidth = 0;
    this.clipHeight = 0;
    this.scrollX = 0;
    this.scrollY = 0;
    load(resourceId);
    if (image != null)
      this.sheet = image;
  }

  /**
   * Every cell becomes tile 0, the sheet's top-left tile, not the empty value 255. loaded is set
   * even though no resource was read.
   */
  public TileLayer(int mapWidth, int mapHeight, ImageHolder image)
  {
    this.sheet = image;
    this.width = mapWidth;
    this.height = mapHeight;
    int count = mapWidth * mapHeight;
    byte[] data = new byte[count];
    for (int n = 0; n < count; n++)
      data[n] = 0;
    this.tiles = data;
    this.columnData = null;
    this.loaded = true;
  }

  /**
   * While scrolling, a new size replaces the buffer and forces a full redraw. A move that keeps
   * the same size keeps the buffer, because scroll blits it at clipX and clipY on every call.
   */
  public final void setClip(int x, int y, int w, int h)
  {
    if (this.scrolling)
      if ((this.clipWidth != w) || (this.clipHeight != h))
      {
        this.clipMask = null;
        this.clipMask = MaskFactory.create(w, h);
        this.dirty = true;
      }
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = w;
    this.clipHeight = h;
  }

  public final void paint()
  {
    int viewX = GameUtil.getViewX();
    int viewY = GameUtil.getViewY();
    int viewWidth = GameUtil.getViewWidth();
    int viewHeight = GameUtil.getViewHeight();
    if (this.scrolling)
    {
      int x = this.scrollX >> 16;
      int y = this.scrollY >> 16;
      scroll(x, y);
    }
    else
    {
      int x = viewX;
      int y = viewY;
      int w = viewWidth;
      int h = viewHeight;
      // Intersects the view with the clip rectangle. Example: a view at x 0 with width 176 and a
      // clip at x 10 with width 100 give x 10 and width 176 - (186 - 110) = 100.
      if (x < this.clipX)
        x = this.clipX;
      if (y < this.clipY)
        y = this.clipY;
      if (x + w > this.clipX + this.clipWidth)
        w -= x + w - (this.clipX + this.clipWidth);
      if (y + h > this.clipY + this.clipHeight)
        h -= y + h - (this.clipY + this.clipHeight);
      drawTiles(false, this.scrollX >> 16, this.scrollY >> 16, x, y, w, h);
      if (this.linked != null)
        this.linked.drawTiles(false, this.scrollX >> 16, this.scrollY >> 16, x, y, w, h);
    }
    // Restores the view rectangle as the clip, because drawTiles and scroll leave it set to the
    // last tile or buffer piece.
    GameUtil.setClip(viewX, viewY, viewWidth, viewHeight);
  }

  /**
   * Enabling builds a buffer only if the clip size is already positive; otherwise setClip builds
   * one when the size changes. The first scroll after enabling redraws everything. Calling with
   * the current state does nothing.
   */
  public final void setScrolling(boolean enable)
  {
    if ((enable) && (!this.scrolling))
    {
      if ((this.clipWidth > 0) && (this.clipHeight > 0))
        this.clipMask = MaskFactory.create(this.clipWidth, this.clipHeight);
      this.dirty = true;
      this.lastX = (this.scrollX >> 16);
      this.lastY = (this.scrollY >> 16);
      this.offsetX = 0;
      this.offsetY = 0;
      this.scrolling = true;
    }
    else if ((!enable) && (this.scrolling))
    {
      this.clipMask = null;
      this.scrolling = false;
    }
  }

  /**
   * Needed when tiles or the sheet change while scrolling, since scroll otherwise repaints only
   * newly exposed strips.
   */
  public final void markDirty()
  {
    this.dirty = true;
  }

  /**
   * Returns false without reading when already loaded. The reads come in this order: an ignored
   * int, width, height, two ignored ints, width * height tile bytes, then a count and that many
   * triples for columns, and the same for rows. A count of 0 or less leaves that array unset.
   */
  private boolean load(int resourceId)
  {
    if (this.loaded)
      return false;
    GameUtil.openResource(resourceId);
    GameUtil.readInt();
    int mapWidth = GameUtil.readInt();
    int mapHeight = GameUtil.readInt();
    GameUtil.readInt();
    GameUtil.readInt();
    this.width = mapWidth;
    this.height = mapHeight;
    byte[] data = new byte[mapWidth * mapHeight];
    for (int n = 0; n < mapWidth * mapHeight; n++)
      data[n] = GameUtil.readByte();
    this.tiles = data;
    int columnCount;
    if ((columnCount = GameUtil.readInt()) > 0)
    {
      short[] entries = new short[columnCount * 3];
      int length = entries.length;
      int n = 0;
      while (n < length)
      {
        short value = GameUtil.readShort();
        // first value of each triple is an index into the lookup table
        if (n % 3 == 0)
          entries[n] = GameUtil.tableA[value];
        else
          entries[n] = value;
        n++;
      }
      this.columnData = entries;
    }
    int rowCount;
    if ((rowCount = GameUtil.readInt()) > 0)
    {
      short[] entries = new short[rowCount * 3];
      int length = entries.length;
      int n = 0;
      while (n < length)
      {
        short value = GameUtil.readShort();
        if (n % 3 == 0)
          entries[n] = GameUtil.tableB[value];
        else
          entries[n] = value;
        n++;
      }
      this.rowData = entries;
    }
    this.loaded = true;
    return true;
  }

  // Draws the 16x8 tiles covering the area; tile value 255 is empty.
  private void drawTiles(boolean toMask, int srcX, int srcY, int destX, int destY, int areaWidth, int areaHeight)
  {
    // GameUtil.setMask with clipMask makes the blits below draw into the buffer.
    if (toMask)
      GameUtil.setMask(this.clipMask);
    // The early returns at the map's end also give the screen back.
    try
    {
      int fullColumns = 0;
      int lastColumnWidth = 0;
      int fullRows = 0;
      int lastRowHeight = 0;
      // The area is cut into a partial first column of 16 - (srcX & 15) pixels, full 16-pixel
      // columns and a partial last column, and rows are cut the same way with 8. Example: srcX 37
      // and width 100 give shiftX 5, a first column of 11, a rest of 89, five full columns and a
      // last column of 9, so 11 + 80 + 9 = 100.
      int shiftX = srcX & 0xF;
      int shiftY = srcY & 0x7;
      int firstColumnWidth = 0;
      if (shiftX > 0)
        firstColumnWidth = 16 - shiftX;
      int firstRowHeight = 0;
      if (shiftY > 0)
        firstRowHeight = 8 - shiftY;
      // An area narrower than the first partial column uses only that column. For example, srcX 1
      // gives a first column of 15, and width 10 then draws one 10-pixel piece.
      if (firstColumnWidth > areaWidth)
      {
        firstColumnWidth = areaWidth;
      }
      else
      {
        int rest = areaWidth - firstColumnWidth;
        fullColumns = rest >> 4;
        lastColumnWidth = rest & 0xF;
      }
      if (firstRowHeight > areaHeight)
      {
        firstRowHeight = areaHeight;
      }
      else
      {
        int rest = areaHeight - firstRowHeight;
        fullRows = rest >> 3;
        lastRowHeight = rest & 0x7;
      }
      int index;
      // The cell holding the source's top-left pixel, at row srcY >> 3 and column srcX >> 4. Each
      // later row of the area starts width cells further on.
      int rowStart = index = (srcY >> 3) * this.width + (srcX >> 4);
      int x = destX;
      int y = destY;
      // An index past this cell ends the drawing. A negative index draws nothing and does not
      // advance.
      int lastIndex = this.tiles.length - 1;
      byte[] tileData = this.tiles;
      ImageHolder image = this.sheet;
      int tile;
      // partial top row
      if (firstRowHeight > 0)
      {
        if (firstColumnWidth > 0)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              // Tile 13 sits at sheet x (13 & 7) * 16 = 80 and y (13 >> 3) * 8 = 8. The whole
              // sheet is blitted at an offset so that sheet pixel (sheetX + shiftX, sheetY +
              // shiftY) lands at (x, y), and the clip keeps just this cell.
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, firstColumnWidth, firstRowHeight);
              GameUtil.blit(image, x - sheetX - shiftX, y - sheetY - shiftY, 0);
            }
          }
          x += firstColumnWidth;
        }
        for (int column = 0; column < fullColumns; column++)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, 16, firstRowHeight);
              GameUtil.blit(image, x - sheetX, y - sheetY - shiftY, 0);
            }
          }
          x += 16;
        }
        // The last partial column does not advance index, because the next row restarts from
        // rowStart.
        if ((lastColumnWidth > 0) && (index >= 0))
        {
          if (index > lastIndex)
            return;
          if ((tile = tileData[index] & 0xFF) != 255)
          {
            int sheetX = (tile & 0x7) << 4;
            int sheetY = tile >> 3 << 3;
            GameUtil.setClip(x, y, lastColumnWidth, firstRowHeight);
            GameUtil.blit(image, x - sheetX, y - sheetY - shiftY, 0);
          }
        }
        y += firstRowHeight;
        index = rowStart += this.width;
      }
      // full rows
      for (int row = 0; row < fullRows; row++)
      {
        x = destX;
        if (firstColumnWidth > 0)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, firstColumnWidth, 8);
              // Only the partial first column subtracts shiftX. Full rows start at a tile's top,
              // so shiftY is not applied.
              GameUtil.blit(image, x - sheetX - shiftX, y - sheetY, 0);
            }
          }
          x += firstColumnWidth;
        }
        for (int column = 0; column < fullColumns; column++)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, 16, 8);
              GameUtil.blit(image, x - sheetX, y - sheetY, 0);
            }
          }
          x += 16;
        }
        if ((lastColumnWidth > 0) && (index >= 0))
        {
          if (index > lastIndex)
            return;
          if ((tile = tileData[index] & 0xFF) != 255)
          {
            int sheetX = (tile & 0x7) << 4;
            int sheetY = tile >> 3 << 3;
            GameUtil.setClip(x, y, lastColumnWidth, 8);
            GameUtil.blit(image, x - sheetX, y - sheetY, 0);
          }
        }
        y += 8;
        index = rowStart += this.width;
      }
      // partial bottom row
      if (lastRowHeight > 0)
      {
        x = destX;
        if (firstColumnWidth > 0)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, firstColumnWidth, lastRowHeight);
              GameUtil.blit(image, x - sheetX - shiftX, y - sheetY, 0);
            }
          }
          x += firstColumnWidth;
        }
        for (int column = 0; column < fullColumns; column++)
        {
          if (index >= 0)
          {
            if (index > lastIndex)
              return;
            if ((tile = tileData[(index++)] & 0xFF) != 255)
            {
              int sheetX = (tile & 0x7) << 4;
              int sheetY = tile >> 3 << 3;
              GameUtil.setClip(x, y, 16, lastRowHeight);
              GameUtil.blit(image, x - sheetX, y - sheetY, 0);
            }
          }
          x += 16;
        }
        if ((lastColumnWidth > 0) && (index >= 0))
        {
          if (index > lastIndex)
            return;
          if ((tile = tileData[index] & 0xFF) != 255)
          {
            int sheetX = (tile & 0x7) << 4;
            int sheetY = tile >> 3 << 3;
            GameUtil.setClip(x, y, lastColumnWidth, lastRowHeight);
            GameUtil.blit(image, x - sheetX, y - sheetY, 0);
          }
        }
      }
    }
    finally
    {
      if (toMask)
        GameUtil.setMask((ImageHolder) null);
    }
  }

  // Updates the wrap-around buffer, redrawing only newly exposed strips when possible.
  private void scroll(int x, int y)
  {
    // Moves are whole pixels, taken from the scroll positions >> 16.
    int deltaX = x - this.lastX;
    int deltaY = y - this.lastY;
    int bufferWidth = this.clipWidth;
    int bufferHeight = this.clipHeight;
    // A move larger than the buffer leaves nothing reusable, so the whole buffer is redrawn from
    // the new position with its origin reset to 0,0.
    if ((this.dirty) || (Math.abs(deltaX) > bufferWidth) || (Math.abs(deltaY) > bufferHeight))
    {
      this.dirty = false;
      drawTiles(true, x, y, 0, 0, bufferWidth, bufferHeight);
      if (this.linked != null)
      {
        // The linked layer draws into this layer's buffer, so both appear in the one copy to the
        // screen.
        this.linked.clipMask = this.clipMask;
        this.linked.drawTiles(true, x, y, 0, 0, bufferWidth, bufferHeight);
      }
      this.offsetX = 0;
      this.offsetY = 0;
    }
    else
    {
      int currentOffsetX = this.offsetX;
      int currentOffsetY = this.offsetY;
      // Columns are updated first at the old Y, then rows at the new X with the updated column
      // offset, so the newly exposed rows line up with the columns already shifted. The linked
      // layer gets the same arguments, and its returned offsets are discarded.
      int newOffsetX = scrollHorizontal(x, currentOffsetX, currentOffsetY, deltaX, this.lastX, this.lastY);
      if (this.linked != null)
        this.linked.scrollHorizontal(x, currentOffsetX, currentOffsetY, deltaX, this.lastX, this.lastY);
      this.offsetX = newOffsetX;
      int newOffsetY = scrollVertical(y, currentOffsetY, deltaY, this.lastY, x, newOffsetX);
      if (this.linked != null)
        this.linked.scrollVertical(y, currentOffsetY, deltaY, this.lastY, x, newOffsetX);
      this.offsetY = newOffsetY;
    }
    // Copies the wrapped buffer to the screen in four clipped blits. Example: a clip width of 100
    // and offsetX 30 give splitX 70, so screen columns clipX to clipX + 70 show buffer 30 to 100,
    // and the last 30 show buffer 0 to 30. Rows split the same way.
    int splitX = bufferWidth - this.offsetX;
    int splitY = bufferHeight - this.offsetY;
    GameUtil.setClip(this.clipX, this.clipY, splitX, splitY);
    GameUtil.blit(this.clipMask, this.clipX - this.offsetX, this.clipY - this.offsetY, 0);
    GameUtil.setClip(this.clipX + splitX, this.clipY, this.offsetX, splitY);
    GameUtil.blit(this.clipMask, splitX + this.clipX, this.clipY - this.offsetY, 0);
    GameUtil.setClip(this.clipX, splitY + this.clipY, splitX, this.offsetY);
    GameUtil.blit(this.clipMask, this.clipX - this.offsetX, splitY + this.clipY, 0);
    GameUtil.setClip(this.clipX + splitX, splitY + this.clipY, this.offsetX, this.offsetY);
    GameUtil.blit(this.clipMask, splitX + this.clipX, splitY + this.clipY, 0);
    this.lastX = x;
    this.lastY = y;
  }

  /**
   * Redraws the columns exposed by a horizontal move at their wrapped place in the buffer and
   * returns the new offset. Each strip is drawn in two pieces because the buffer also wraps in Y:
   * map rows from oldY go to buffer rows offsetY up to the height, and the rows after them go to
   * buffer rows 0 to offsetY. A zero move draws nothing and returns the offset unchanged.
   */
  private int scrollHorizontal(int newX, int bufferOffsetX, int bufferOffsetY, int deltaX, int oldX, int oldY)
  {
    int bufferWidth = this.clipWidth;
    int bufferHeight = this.clipHeight;
    int newOffsetX = bufferOffsetX + deltaX;
    if (deltaX > 0)
    {
      // Moving right exposes map columns from oldX + bufferWidth, which are stored over the old
      // left edge at bufferOffsetX.
      int drawX = newX + bufferWidth - deltaX;
      // Example of the wrap: width 100, offset 90 and a move of 20 put 10 columns at buffer x 90
      // and 10 at buffer x 0, giving a new offset of 10. An offset exactly equal to the width is
      // kept, not reset to 0.
      if (newOffsetX > bufferWidth)
      {
        drawTiles(true, drawX, oldY, bufferOffsetX, bufferOffsetY, bufferWidth - bufferOffsetX, bufferHeight - bufferOffsetY);
        drawTiles(true, drawX, oldY + bufferHeight - bufferOffsetY, bufferOffsetX, 0, bufferWidth - bufferOffsetX, bufferOffsetY);
        int wrappedX = drawX + (bufferWidth - bufferOffsetX);
        drawTiles(true, wrappedX, oldY, 0, bufferOffsetY, newOffsetX - bufferWidth, bufferHeight - bufferOffsetY);
        drawTiles(true, wrappedX, oldY + bufferHeight - bufferOffsetY, 0, 0, newOffsetX - bufferWidth, bufferOffsetY);
        newOffsetX -= bufferWidth;
      }
      else
      {
        drawTiles(true, drawX, oldY, bufferOffsetX, bufferOffsetY, deltaX, bufferHeight - bufferOffsetY);
        drawTiles(true, drawX, oldY + bufferHeight - bufferOffsetY, bufferOffsetX, 0, deltaX, bufferOffsetY);
      }
    }
    else if (deltaX < 0)
      if (newOffsetX < 0)
      {
        // Example: width 100, offset 10 and a move of -25 fill buffer 0 to 10 with map columns
        // from oldX - 10 and buffer 85 to 100 with columns from oldX - 25, giving a new offset of
        // 85.
        int drawX = oldX - bufferOffsetX;
        drawTiles(true, drawX, oldY, 0, bufferOffsetY, bufferOffsetX, bufferHeight - bufferOffsetY);
        drawTiles(true, drawX, oldY + bufferHeight - bufferOffsetY, 0, 0, bufferOffsetX, bufferOffsetY);
        int wrappedX = drawX + newOffsetX;
        drawTiles(true, wrappedX, oldY, bufferWidth + newOffsetX, bufferOffsetY, -newOffsetX, bufferHeight - bufferOffsetY);
        drawTiles(true, wrappedX, oldY + bufferHeight - bufferOffsetY, bufferWidth + newOffsetX, 0, -newOffsetX, bufferOffsetY);
        newOffsetX = bufferWidth + newOffsetX;
      }
      else
      {
        // Without a wrap, the -deltaX new columns from newX fill the buffer from newOffsetX up to
        // the old offset.
        drawTiles(true, newX, oldY, newOffsetX, bufferOffsetY, -deltaX, bufferHeight - bufferOffsetY);
        drawTiles(true, newX, oldY + bufferHeight - bufferOffsetY, newOffsetX, 0, -deltaX, bufferOffsetY);
      }
    return newOffsetX;
  }

  /**
   * Does for rows what scrollHorizontal does for columns, and runs after it. newX and the updated
   * bufferOffsetX place each strip, and each strip splits at the horizontal wrap point into a part
   * stored from offsetX to the right edge and a part stored from 0 to offsetX.
   */
  private int scrollVertical(int newY, int bufferOffsetY, int deltaY, int oldY, int newX, int bufferOffsetX)
  {
    int bufferWidth = this.clipWidth;
    int bufferHeight = this.clipHeight;
    int newOffsetY = bufferOffsetY + deltaY;
    if (deltaY > 0)
    {
      // Moving down exposes map rows from oldY + bufferHeight, stored from the old offset. A strip
      // that crosses the bottom of the buffer continues at row 0.
      int drawY = newY + bufferHeight - deltaY;
      if (newOffsetY > bufferHeight)
      {
        drawTiles(true, newX, drawY, bufferOffsetX, bufferOffsetY, bufferWidth - bufferOffsetX, bufferHeight - bufferOffsetY);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, drawY, 0, bufferOffsetY, bufferOffsetX, bufferHeight - bufferOffsetY);
        int wrappedY = drawY + (bufferHeight - bufferOffsetY);
        drawTiles(true, newX, wrappedY, bufferOffsetX, 0, bufferWidth - bufferOffsetX, newOffsetY - bufferHeight);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, wrappedY, 0, 0, bufferOffsetX, newOffsetY - bufferHeight);
        newOffsetY -= bufferHeight;
      }
      else
      {
        drawTiles(true, newX, drawY, bufferOffsetX, bufferOffsetY, bufferWidth - bufferOffsetX, deltaY);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, drawY, 0, bufferOffsetY, bufferOffsetX, deltaY);
      }
    }
    else if (deltaY < 0)
      if (newOffsetY < 0)
      {
        // Buffer rows 0 up to the old offset take map rows from oldY - offset. The rows above
        // those go to the bottom -newOffsetY rows of the buffer.
        int drawY = oldY - bufferOffsetY;
        drawTiles(true, newX, drawY, bufferOffsetX, 0, bufferWidth - bufferOffsetX, bufferOffsetY);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, drawY, 0, 0, bufferOffsetX, bufferOffsetY);
        int wrappedY = drawY + newOffsetY;
        drawTiles(true, newX, wrappedY, bufferOffsetX, bufferHeight + newOffsetY, bufferWidth - bufferOffsetX, -newOffsetY);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, wrappedY, 0, bufferHeight + newOffsetY, bufferOffsetX, -newOffsetY);
        newOffsetY = bufferHeight + newOffsetY;
      }
      else
      {
        drawTiles(true, newX, newY, bufferOffsetX, newOffsetY, bufferWidth - bufferOffsetX, -deltaY);
        drawTiles(true, newX + bufferWidth - bufferOffsetX, newY, 0, newOffsetY, bufferOffsetX, -deltaY);
      }
    return newOffsetY;
  }
}
