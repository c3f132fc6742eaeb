package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tjge.GameMIDlet;

/**
 * Tile map drawn through a wrapping off-screen buffer; only the tiles that
 * scroll into view are redrawn into the buffer.
 */
public class TileMap {

	private int viewWidth;

	private int viewHeight;

	private int viewX;

	private int viewY;

	/**
	 * Per row: [0] is 0 for an empty row (length 1), else 1, followed by columnCount tile types.
	 */
	private byte rowData[][];
	
	public int scanStepX;
	
	public int scanStepY;

	private int pixelWidth;

	private int pixelHeight;

	private int columnCount;

	private int rowCount;

	public int tileWidth;

	public int tileHeight;

	private int tileCount;

	private byte tileIds[];

	private byte flagBits[];

	private static Image tileSheet;

	/**
	 * -1 means no sheet loaded yet. The sheet and tiles are static, so maps with the same sheet
	 * index share them.
	 */
	private static int loadedId = -1;

	private static int cacheX;

	private static int cacheY;

	private static int cacheRight;

	private static int cacheBottom;

	/**
	 * Created once and never resized; later maps reuse it.
	 */
	private static Image buffer;

	private static Graphics bufferGraphics;

	private static int bufferWidth;

	private static int bufferHeight;

	private static Image tiles[];
	
	/** Creates a tile map with the given viewport size. */
	public TileMap(int vpWidth, int vpHeight) {
		viewWidth = vpWidth;
		viewHeight = vpHeight;
	}

	/** Set position of viewport into level. */
	public final void setView(int vpX, int vpY) {
		viewX = vpX;
		viewY = vpY;
	}

	/** Forces the buffer to be redrawn on the next paint. */
	public final void invalidateCache() {
		// A negative cacheX makes the next paint redraw the whole buffer.
		cacheX = -1;
		cacheY = -1;
	}

	/**
	 * Get level width in pixels.
	 * 
	 * @return Width in pixels.
	 */
	public final int getPixelWidth() {
		return pixelWidth;
	}

	/**
	 * Get level height in pixels.
	 * 
	 * @return Height in pixels.
	 */
	public final int getPixelHeight() {
		return pixelHeight;
	}

	/**
	 * Draw the tile map.
	 * 
	 * @param g
	 *            Graphics to draw with.
	 */
	public final void paint(Graphics g) {
		drawScrolling(g, viewX, viewY, viewWidth, viewHeight);
		// drawBufferRegion leaves a narrow clip, so it is reset to the full 240x320 screen.
		g.setClip(0, 0, 240, 320);
	}

	public final boolean isSolid(int type) {
		// Only types 0 and 2 can be walked through.
		return type != 0 && type != 2;
	}

	public final boolean isHazard(int type) {
		return type == 3 || type == 4;
	}

	/**
	 * Check if a particular tile coordinate is walkable.
	 * 
	 * @param tX
	 *            Tile column.
	 * @param tY
	 *            Tile row.
	 * @return Walkability
	 */
	public final boolean isWalkable(int tX, int tY) {
		if (tX >= 0 && tX < columnCount && tY >= 0 && tY < rowCount) {
			// An empty row reads as type 0 everywhere.
			final byte type = rowData[tY][0] == 0 ? 0
					: rowData[tY][1 + tX];
			return !isSolid(type);
		}
		else {
			return false;
		}
	}

	public int getTileAt(int px, int py) {

		// Above the map counts as solid
		if (py < 0) {
			return 1;
		}
			// Non-existing tiles below the map are empty space
		if ((py >= getPixelHeight())) {
			return 0;
		}

		// Check if outside map
		if ((px < 0) || (px >= getPixelWidth())) {
			return 1;
		}

		final int col = px / tileWidth;
		final int row = py / tileHeight;

		if (rowData[row][0] == 0) {
			return 0;
		}

		return rowData[row][1 + col];
	}

	/** Get tile image index at the given pixel location, -1 if none. */
	private int getTileId(int x, int y) {
		if ((y >= pixelHeight) || (x >= pixelWidth)) {
			return -1;
		}
		int i = tileIds[(y / tileHeight) * columnCount + x / tileWidth];
		// Byte values are unsigned except -1, which means no tile. Example: -2 becomes 254.
		if (i < -1) {
			i = i + 256;
		}

		return i;
	}

	/** Return flags of tile at given location. */
	protected int getTileFlags(int x, int y) {
		if ((null == flagBits) || (y >= pixelHeight) || (x >= pixelWidth)) {
			return 0;
		}
		// Two flag bits per tile, four tiles per byte, the first tile in the top two bits. The
		// shift moves them to 0x8000 (horizontal) and 0x4000 (vertical); higher bits are ignored
		// by drawTile.
		final int i = (((y % (tileHeight * rowCount)) / tileHeight)
				* columnCount + (((x % ((columnCount * tileWidth)) / tileWidth) % columnCount)));
		return flagBits[i / 4] << ((i % 4) * 2 + 8);
	}

	/** Initialize the drawing buffer. */
	private void ensureBuffer(int width, int height) {
		if (buffer == null) {
			final int w;
			// At least one spare tile beyond the view. Example: 240 with 16-pixel tiles gives 256;
			// 250 gives 240 + 32 = 272.
			if (width % tileWidth == 0) {
				w = width + tileWidth;
			}
			else {
				w = width - width % tileWidth + 2 * tileWidth;
			}
			final int h;
			if (height % tileHeight == 0) {
				h = viewHeight + tileHeight;
			}
			else {
				h = height - height % tileHeight + 2 * tileHeight;
			}
			buffer = Image.createImage(w, h);
			bufferGraphics = buffer.getGraphics();
			bufferWidth = buffer.getWidth();
			bufferHeight = buffer.getHeight();
		}
	}

	/** Draw the tiles of the given pixel range into the wrapping buffer. */
	private void drawTiles(Graphics g, int firstX, int firstY, int lastX,
			int lastY) {
		int x, bufX, y, bufY, tileId;
		// The buffer is a whole number of tiles, so wrapping with modulo keeps tiles aligned.
		bufY = firstY % bufferHeight;
		for (y = firstY; y <= lastY; y += tileHeight) {
			bufX = firstX % bufferWidth;
			for (x = firstX; x <= lastX; x += tileWidth) {
				tileId = getTileId(x, y);
				if (tileId != -1) {
					final int tFlags = getTileFlags(x, y);
					drawTile(g, tiles[tileId], bufX, bufY, tFlags);
				}
				bufX += tileWidth;
				if (bufX >= bufferWidth) {
					bufX = 0;
				}
			}
			bufY += tileHeight;
			if (bufY >= bufferHeight) {
				bufY = 0;
			}
		}
	}

	/** Draw tile image with requested transform flag. */
	private void drawTile(Graphics buffer, Image im, int tileX, int tileY,
			int flags) {
		int transform = 0;
		// Horizontal flip: mirror (2); vertical flip: mirror rotated 180 (1);
		// both: rotate 180 (3)
		if ((flags & 0x8000) != 0) {
			transform = 2;
		}
		if ((flags & 0x4000) != 0) {
			if (transform != 0) {
				transform = 3;
			}
			else {
				transform = 1;
			}
		}
		if (transform != 0) {
			buffer
					.drawRegion(im, 0, 0, tileWidth, tileHeight, transform,
							tileX, tileY, Graphics.TOP | Graphics.LEFT);
		}
		else {
			buffer.drawImage(im, tileX, tileY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draw part of level buffer to screen. */
	private void drawBufferRegion(Graphics screen, int x, int y, int width,
			int height, int screenX, int screenY) {
		screen.setClip(screenX, screenY, width, height);
		screen.drawImage(buffer, screenX - x, screenY - y,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Draw level. */
	private void drawScrolling(Graphics screen, int x, int y, int width,
			int height) {

		// Update cached level
		int firstX = x - x % tileWidth;
		int firstY = y - y % tileHeight;
		int lastX = x + (bufferWidth - tileWidth);
		lastX -= lastX % tileWidth;
		int lastY = y + (bufferHeight - tileHeight);
		lastY -= lastY % tileHeight;
		// See what needs to be drawn

		if (cacheX < 0) {
			drawTiles(bufferGraphics, firstX, firstY, lastX, lastY);
			cacheX = firstX;
			cacheY = firstY;
			cacheRight = lastX;
			cacheBottom = lastY;
		}

		// After a scroll, only the columns that came into view are drawn.
		if (cacheX != firstX) {
			int from, to;
			if (cacheX < firstX) {
				from = cacheRight + tileWidth;
				to = lastX;
			}
			else {
				from = firstX;
				to = cacheX - tileWidth;
			}
			drawTiles(bufferGraphics, from, firstY, to, lastY);
			cacheX = firstX;
			cacheRight = lastX;
		}
		if (cacheY != firstY) {
			int from, to;
			if (cacheY < firstY) {
				from = cacheBottom + tileHeight;
				to = lastY;
			}
			else {
				from = firstY;
				to = cacheY - tileHeight;
			}
			// X is already updated, so the new rows are drawn across the full new column range.
			drawTiles(bufferGraphics, firstX, from, lastX, to);
			cacheY = firstY;
			cacheBottom = lastY;
		}

		// Render buffer to screen. Location in buffer.
		final int bX = x % bufferWidth;
		final int bY = y % bufferHeight;
		// Second corner of buffer
		final int bX2 = (x + width) % bufferWidth;
		final int bY2 = (y + height) % bufferHeight;
		// Equal corners count as a wrap, such as a view exactly as wide as the buffer.
		if (bX2 > bX) {
			// X range doesn't wrap around the buffer
			if (bY2 > bY) {
				// Y range doesn't wrap either
				drawBufferRegion(screen, bX, bY, width, height, 0, 0);
			}
			else {
				// Y range wraps around the buffer
				drawBufferRegion(screen, bX, bY, width, height - bY2, 0, 0);
				drawBufferRegion(screen, bX, 0, width, bY2, 0, height - bY2);
			}
		}
		else {
			// X range wraps around the buffer
			if (bY2 > bY) {
				// Y range doesn't wrap
				drawBufferRegion(screen, bX, bY, width - bX2, height, 0, 0);
				drawBufferRegion(screen, 0, bY, bX2, height, width - bX2, 0);
			}
			else {
				// Both X and Y wrap
				drawBufferRegion(screen, bX, bY, width - bX2, height - bY2, 0,
						0);
				drawBufferRegion(screen, bX, 0, width - bX2, bY2, 0, height
						- bY2);
				drawBufferRegion(screen, 0, bY, bX2, height - bY2, width - bX2,
						0);
				drawBufferRegion(screen, 0, 0, bX2, bY2, width - bX2, height
						- bY2);
			}
		}
	}

	/** Unload the tilemap completely, freeing all resources used */
	public void unload() {
		for (int i = 0; i < rowData.length; ++i) {
			rowData[i] = null;
		}
		rowData = null;
		tileIds = null;
		flagBits = null;
		System.gc();
	}

	/**
	 * Read the level data from map file.
	 * 
	 * @param mapIndex
	 *            Index of the map inside /res/m.bin.
	 * @param title
	 *            Unused.
	 * @param level
	 *            Unused.
	 */
	public final void load(final int mapIndex, final int title, final int level) {

		try {

			InputStream is = GameMIDlet.openResourceStream("/res/m.bin", mapIndex);

			// Test that the file can be loaded
			if (GameMIDlet.readByte(is) != 0) {
				is.close();
				return;
			}

			// Index of the tile image sheet
			final byte sid = GameMIDlet.readByte(is);

			columnCount = GameMIDlet.readShort(is);
			rowCount = GameMIDlet.readShort(is);

			tileWidth = GameMIDlet.readByte(is);
			tileHeight = GameMIDlet.readByte(is);

			// Read tiles indexes
			tileIds = new byte[columnCount * rowCount];
			is.read(tileIds);

			// Read tile flags
			final byte tileFlags = GameMIDlet.readByte(is);
			// Rounded up to whole bytes. Example: 10 x 10 = 100 tiles needs 25 bytes; 101 needs
			// 26.
			if (tileFlags > 0) {
				flagBits = new byte[columnCount
						* rowCount
						/ 4
						+ ((columnCount * rowCount) % 4 > 0 ? 1 : 0)];
				is.read(flagBits);
			}

			// Skipped value
			GameMIDlet.readByte(is);

			pixelWidth = tileWidth * columnCount;
			pixelHeight = tileHeight * rowCount;

			scanStepX = GameMIDlet.readByte(is);
			scanStepY = GameMIDlet.readByte(is);

			// Read map row data
			int w = columnCount;
			int h = rowCount;
			rowData = new byte[h][];
			for (int y = 0; y < h; ++y) {
				byte rowType = GameMIDlet.readByte(is);
				// Row types: 0 empty, 1 raw bytes, any other value run-length encoded.
				if (rowType == 0) {
					rowData[y] = new byte[1];
					rowData[y][0] = 0;
				}
				else if (rowType == 1) {
					rowData[y] = new byte[1 + w];
					is.read(rowData[y], 1, w);
					rowData[y][0] = 1;
				}
				else {
					rowData[y] = new byte[1 + w];
					// Run-length encoded row
					int x = 1;
					// The part count and run lengths are unsigned 0..255. Runs longer than the row
					// throw and end up in the catch below.
					int parts = GameMIDlet.readByte(is);
					if (parts < 0) {
						parts += 256;
					}
					while (parts-- > 0) {
						byte tileId = GameMIDlet.readByte(is);
						int count = GameMIDlet.readByte(is) & 255;
						while (count-- > 0) {
							rowData[y][x++] = tileId;
						}
					}
					rowData[y][0] = 1;
				}
			}
			is.close();


			// Load the tile image sheet unless it is already loaded
			if (loadedId != sid) {
				loadedId = sid;
				tileSheet = null;
				tileSheet = GameMIDlet.loadImage("/res/mpng.bin",
						sid);
				int tileSheetW = tileSheet.getWidth() / tileWidth;
				// Evaluated left to right. Example: a 128x64 sheet with 16-pixel tiles gives 8 *
				// 64 / 16 = 32 tiles.
				tileCount = tileSheet.getWidth() / tileWidth
						* tileSheet.getHeight() / tileHeight;
				tiles = new Image[tileCount];

				Graphics gBuffer = null;
				for (int i = 0; i < tileCount; ++i) {
					tiles[i] = Image.createImage(tileWidth, tileHeight);
					gBuffer = (tiles[i].getGraphics());
					int offX = (i % tileSheetW) * tileWidth;
					int offY = (i / tileSheetW) * tileHeight;
					gBuffer.drawImage(tileSheet, -offX, -offY, 0);
				}
				// Only the cut tiles are kept; the sheet is dropped after slicing.
				tileSheet = null;
				System.gc();
			}

			// Create the buffer in which solid tiles are drawn
			ensureBuffer(viewWidth, viewHeight);

			
		}
		catch (Exception e) {
			// On failure, fields read before the error remain set.
			System.out.println("Exception: load map file error " + e);
		}
	}

}
