/*
 * Provides static UI pieces for a MIDP game: a bitmap-font text renderer driven by per-glyph
 * metrics, a sliding list menu, a scrolling text panel laid out from a resource, a progress-bar
 * screen, a sideways-sliding option menu driven by a byte table, and a byte buffer saved to a
 * RecordStore. All state lives in static fields shared between blocking loop methods and the paint
 * methods that the GameScreen listener calls. The loops read and clear pendingKey, call
 * listener.repaintNow and sleep. The paint methods draw and also advance the animations. init must
 * run first so that listener, lineHeight and the font exist, and each init method must run before
 * its widget's loop or paint method.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
	
	/**
	 * Six rows of per-glyph bytes indexed by glyphIndex. Rows 0 and 1 are the glyph's source
	 * position in fontImage, rows 2 and 3 are its width and height, and rows 4 and 5 are draw
	 * offsets, as used by drawChar.
	 */
	private static byte[][] glyphMetrics;
	/**
	 * 100 glyphs times 6 metric bytes, read from one resource by loadFontMetrics.
	 */
	private static final int fontDataSize = 600;
	private static final int charCount = 100;
    /**
     * One record of lineFields ints per laid-out line: height, first char, last char (inclusive),
     * alignment, width, break index and y. Entry 0 holds the first text line, which is drawn as
     * the title, and its height slot is overwritten with the total body height.
     */
    static int[][] lineTable;
    /**
     * Per page, the first and last line index; layoutText fills only page 0.
     */
    static int[][] pageLines;
    /**
     * Index into itemTextColors used by paintMenu, counted down from maxDraws to 0 as the menu is
     * painted.
     */
    static int pendingDraws = 2;
    static int maxDraws = 2;
    static boolean finished;
    static int highlightColor;
    static int backgroundColor;
    static int borderColor;
    static int[] itemTextColors;
    static int selectedIndex;
    static int baseHeight;
    static int targetHeight;
    static int curHeight;
    static int baseWidth;
    static int targetWidth;
    static int curWidth;
    static int baseX;
    static int targetX;
    static int curX;
    static int baseY;
    static int targetY;
    static int curY;
    static String[] items;
    /**
     * Per-frame step of the menu open or close animation; positive values grow the menu, negative
     * values shrink it, and both zero means idle, which gates key input and item drawing.
     */
    static int slideX = 4;
    static int slideY = 4;
    static int itemOffset;
    static int scrollStep;
    static int scrollSpeed = 1;
    static boolean dirty;
    static Image backgroundImage;
    static int itemSpan;
    static int textX;
    static int hoverIndex;
    static int lineHeight;
    static int halfLineHeight;
    private static int charGap = 1;
    private static int lineGap = 3;
    static GameScreen listener;
    static int viewHeight;
    static int pendingKey;
    static boolean keyConsumed;
    static boolean keyQueued;
    static Image fillImage;
    static int endB;
    static int startB;
    static int fillColor;
    static int textColor;
    static long totalLength;
    static boolean screenDirty = true;
    static int endG = 255;
    static int startG;
    static int panelHeight;
    static int panelHalfHeight;
    static long progressMillis;
    static boolean[] flags;
    static int progressPixels;
    static int endR;
    static int startR;
    static Image backImage;
    static Image frameImage;
    static Image cursorImage;
    static String title;
    static byte titleOffset = 5;
    static int panelWidth;
    static int panelHalfWidth;
    static int panelX;
    static int panelY;
    static char[] chars;
    static boolean isModal;
    /**
     * State of the key-sequence detector in onKeyPressed: 0 idle, 1 after '#', and 10 to 12
     * selecting which keyFlags entry the final key sets.
     */
    static byte keyState;
    static boolean[] keyFlags;
    static int pageColor;
    static int selectColor;
    static int markColor;
    static int scrollOffsetStep;
    static int speedDivisor = 1;
    static long lastFrameMillis;
    static int menuHeight;
    static int selectedLine;
    static int topLine;
    static int lastLine;
    static int visibleEndLine;
    static boolean atEnd;
    static long lastKeyMillis;
    static int maxLines = 100;
    static int maxPages = 4;
    static boolean hideScrollbar;
    static boolean compactLayout;
    static int pageIndex;
    static int pageCount;
    static int lineFields = 7;
    static boolean scrolling;
    static int trackLength;
    static int thumbSize;
    static boolean suppressed;
    static Image iconImage;
    static int scrollOffset;
    static int contentHeight;
    static int contentWidth;
    static int halfContentWidth;
    static int textLeft;
    static int textTop;
    static int menuWidth;
    static int menuHalfWidth;
    static int menuX;
    static int menuY;
    static int footerHeight;
    static int textPadTop;
    static int paddingLeft;
    static int paddingRight;
    static int headerHeight;
    /**
     * Option-menu table. A page row holds the title label at [1], the item count at [2], the saved
     * cursor at [3] and item row indices from [4]. An item row holds its type at [0]. Type 1 has
     * its label at [1] and is enabled when [2] is nonzero. Type 2 cycles [2] through [1] values,
     * is enabled when [3] is nonzero and takes its label from [4 + value]. Type 3 has its label at
     * [1], links to page [2] and is enabled when [3] is nonzero.
     */
    static byte[][] dataTable;
    static Image leftIcon;
    static Image rightIcon;
    static byte blinkCounter;
    static int bgColor;
    static int itemColor;
    static int disabledColor;
    static byte unusedByte;
    static boolean needsRedraw = true;
    static int areaHeight;
    static int halfAreaHeight;
    static byte currentPage;
    static byte cursorIndex;
    static byte previousCursor;
    static int cursorStep = 3;
    static int stepX;
    static int slideCount;
    static int slideOffset;
    static int fadeStep = 15;
    static int fadeY;
    static Image topBanner;
    static Image bottomBanner;
    static Image midImage;
    static String[] labels;
    static byte iconPadding = 5;
    static int areaWidth;
    static int halfAreaWidth;
    static int areaX;
    static int areaY;
    public static Image fontImage;
    /**
     * Bytes are appended at bufferPos by writeBytes and popped backwards from bufferPos by the
     * read methods, so values come back last-written first.
     */
    static byte[] buffer;
    static int bufferPos;
    static long frameStartMillis;
    static long frameEndMillis;
    static int screenWidth;

public static int abs(final int value)
	{
		return value >= 0 ? value : -value;
	}

/**
 * Writes all of data or nothing: with buffer length 10, bufferPos 8 and 3 bytes of data, it
 * returns false and leaves the buffer untouched.
 */
public static boolean writeBytes(final byte[] data)
	{
		if (buffer.length - bufferPos < data.length)
		{
			return false;
		}
		int i0 = 0;
		int i = bufferPos;
		for (final int i2 = bufferPos + data.length; i < i2; ++i, ++i0)
		{
			buffer[i] = data[i0];
		}
		bufferPos += data.length;
		return true;
	}

/**
 * Maps a signed 16-bit value into 0..65535, for example -1 becomes 65535.
 */
public static long unsignedToLong(final int value)
	{
		return (value < 0) ? (65536 + value) : (long) value;
	}

/**
 * For example, byte -1 becomes 255.
 */
public static int unsignedByte(final byte b)
	{
		return (b < 0) ? (256 + b) : b;
	}

/**
 * Adds the glyph width to charGap, so a 5-pixel glyph advances 6. Line-break characters still go
 * through glyphIndex but advance 0.
 */
public static int charAdvance(char ch)
	{
		int width = charGap + glyphMetrics[2][glyphIndex(ch)];
		if (ch == '\n' | ch == '\r')
		{
			width = 0;
		}
		return width;
	}

/**
 * Builds the shrunken target rectangle from the base rectangle, resets the current rectangle to
 * the full base, and negates the directions so that paintMenu calls stepCloseSlide. For example,
 * baseX 20, width 100 and targetW 10 give cx 70 and tx 70 - 20*10/100 = 68.
 */
public static void startCloseSlide(final int targetW, final int targetH, final int dirX, final int dirY)
	{
		final int cx = baseX + (baseWidth >> 1);
		final int cy = baseY + (baseHeight >> 1);
		final int tx = cx - baseX * targetW / baseWidth;
		final int ty = cy - baseY * targetH / baseHeight;
		targetX = tx;
		targetY = ty;
		targetWidth = targetW;
		targetHeight = targetH;
		curX = baseX;
		curY = baseY;
		curWidth = baseWidth;
		curHeight = baseHeight;
		slideX = -dirX;
		slideY = -dirY;
		dirty = true;
	}

/**
 * Shrinks vertically first, moving curY down and reducing the height by twice the step (slideY -4
 * gives curY +4 and height -8). Once the height reaches the target, it snaps and then shrinks
 * horizontally. Finishing the horizontal phase sets finished, which makes pollSelection return.
 */
private static void stepCloseSlide()
	{
		if (slideY != 0)
		{
			curY -= slideY;
			curHeight += slideY * 2;
			if (curHeight <= targetHeight)
			{
				curY = targetY;
				curHeight = targetHeight;
				slideY = 0;
			}
		}
		else
		{
			curX -= slideX;
			curWidth += slideX * 2;
			if (curWidth <= targetWidth)
			{
				curX = targetX;
				curWidth = targetWidth;
				slideX = 0;
				finished = true;
			}
		}
	}

/**
 * Keys arriving during the open or close animation are dropped.
 */
public static void setPendingKey(final int key)
	{
		if (slideX != 0 || slideY != 0)
		{
			return;
		}
		pendingKey = key;
		keyConsumed = false;
	}

/**
 * If the loop has already seen the key, the release clears it. Otherwise keyQueued tells the loop
 * to clear it after acting on it once, so a quick tap is not lost.
 */
public static void releaseKey(final int key)
	{
		if (slideX != 0 || slideY != 0)
		{
			return;
		}
		if (keyConsumed)
		{
			pendingKey = 0;
		}
		else
		{
			keyQueued = true;
		}
	}

public static boolean isIdle()
	{
		return slideX == 0 && slideY == 0;
	}

/**
 * Mirror of stepCloseSlide: grows the width first, then the height, snapping to the base rectangle
 * and playing sound 3 when the height completes.
 */
private static void stepOpenSlide()
	{
		if (slideX != 0)
		{
			curX -= slideX;
			curWidth += slideX * 2;
			if (curWidth >= baseWidth)
			{
				curX = baseX;
				curWidth = baseWidth;
				slideX = 0;
			}
		}
		else
		{
			curY -= slideY;
			curHeight += slideY * 2;
			if (curHeight >= baseHeight)
			{
				curY = baseY;
				curHeight = baseHeight;
				slideY = 0;
				listener.playSound(3);
			}
		}
	}

/**
 * Blocks in 30 ms frames until a selection key returns selectedIndex, a back key returns -1, or
 * finished or a null items list (see stopMenu) returns -1. Moving past either end wraps without
 * starting the highlight slide. Otherwise scrollStep is set to scrollSpeed, and the sign of
 * itemOffset makes paintMenu start the highlight one offset behind the new slot and count it in.
 */
public static int pollSelection()
	{
		dirty = true;
		while (true)
		{
			markTime();
			if (finished || items == null)
			{
				break;
			}
			switch (pendingKey)
			{
				case -60:
				case -62:
				case 54:
				case 56:
				{
					if (items != null)
					{
						++selectedIndex;
						dirty = true;
						if (selectedIndex >= items.length)
						{
							selectedIndex = 0;
						}
						else
						{
							scrollStep = scrollSpeed;
							itemOffset = abs(itemOffset);
						}
						break;
					}
					break;
				}
				case -59:
				case -61:
				case 50:
				case 52:
				{
					--selectedIndex;
					dirty = true;
					if (selectedIndex < 0)
					{
						selectedIndex = items.length - 1;
						break;
					}
					scrollStep = scrollSpeed;
					itemOffset = -abs(itemOffset);
					break;
				}
				case -1:
				case -26:
				case 53:
				{
					pendingKey = 0;
					return selectedIndex;
				}
				case -4:
				case 35:
				{
					pendingKey = 0;
					return -1;
				}
			}
			// Clearing the key each pass makes one press move the selection only one step.
			pendingKey = 0;
			// When the highlight slide, the colour countdown and the open/close animation are all
			// settled, one last repaint is made and dirty is cleared. Until then every frame
			// repaints.
			if (scrollStep == 0 && pendingDraws == 0 && slideX == 0 && slideY == 0 && dirty)
			{
				dirty = false;
				listener.repaintNow();
			}
			if (dirty)
			{
				listener.repaintNow();
			}
			sleepFrame(30L);
		}
		return -1;
	}

/**
 * Indexes at or beyond items.length are ignored.
 */
public static void setItem(final int i, final String value)
	{
		if (i < items.length)
		{
			items[i] = value;
		}
	}

/**
 * Sets the base, target and current rectangles equal, so the menu shows fully open and idle.
 * itemSpan spaces the rows evenly: a height of 120 with 3 items gives 30. itemOffset is then
 * 30/(scrollSpeed+1), which is 15 at speed 1. itemList must be non-null.
 */
public static void initMenu(final int startX, final int startY, final int sw, final int sh, final String[] itemList, final Image bg, final int bgCol, final int highlightCol, final int textCol, final int borderCol)
	{
		targetX = startX;
		targetY = startY;
		targetWidth = sw;
		targetHeight = sh;
		baseX = startX;
		baseY = startY;
		baseWidth = sw;
		baseHeight = sh;
		curX = startX;
		curY = startY;
		curWidth = sw;
		curHeight = sh;
		slideX = 0;
		slideY = 0;
		items = itemList;
		selectedIndex = 0;
		backgroundImage = bg;
		backgroundColor = bgCol;
		borderColor = borderCol;
		highlightColor = highlightCol;
		pendingDraws = maxDraws;
		itemTextColors = new int[pendingDraws];
		itemTextColors[0] = textCol;
		textX = baseX + (baseWidth >> 1);
		hoverIndex = -1;
		itemSpan = baseHeight / (items.length + 1);
		itemOffset = itemSpan / (scrollSpeed + 1);
		scrollStep = 0;
		finished = false;
		dirty = true;
	}

/**
 * Loads each piece of font data only when it is absent, so repeated calls are cheap.
 * releaseFontData forces a reload.
 */
public static void ensureResources()
	{
		if (glyphMetrics == null)
		{
			loadFontMetrics();
		}
		if (fontImage == null)
		{
			loadFontImage();
		}
	}

/**
 * Header, footer and padding depend on compact mode and on size. A height under 127 bases the
 * header on lineHeight, so font metrics must already be loaded. contentWidth must be set before
 * layoutText, which wraps lines against it.
 */
public static void initTextPanel(final String text, final int bufSize, final int x, final int y, final int w, final int h, final boolean centered, final boolean hideScrollbar, final boolean compact, final Image icon, final int selectCol, final int textCol, final int markCol)
	{
		iconImage = icon;
		paddingLeft = 10;
		paddingRight = 10;
		if (compact)
		{
			headerHeight = 10;
			footerHeight = 10;
		}
		else
		{
			headerHeight = 19;
			footerHeight = 15;
		}
		if (w < 127)
		{
			paddingLeft = 5;
			paddingRight = 8;
		}
		if (h < 127)
		{
			headerHeight = lineHeight + 7;
			footerHeight = 10;
		}
		menuX = x;
		menuY = y;
		menuWidth = w;
		menuHeight = h;
		menuHalfWidth = menuWidth >> 1;
		textLeft = menuX + paddingLeft;
		textTop = menuY + headerHeight;
		contentWidth = menuWidth - paddingLeft - paddingRight;
		contentHeight = menuHeight - headerHeight - footerHeight;
		halfContentWidth = contentWidth >> 1;
		selectColor = selectCol;
		pageColor = textCol;
		markColor = markCol;
		selectedLine = 0;
		visibleEndLine = 0;
		scrollOffsetStep = 0;
		scrollOffset = 0;
		trackLength = contentHeight - 4;
		scrolling = false;
		atEnd = false;
		MenuScreen.hideScrollbar = hideScrollbar;
		compactLayout = compact;
		layoutText(text, bufSize, centered);
		MenuScreen.keyFlags = new boolean[]{
			false, false, false
		};
		int lineCount = contentHeight / (lineHeight + lineGap);
		// Space left after the rows that fit: with contentHeight 100, lineHeight 10 and lineGap 3,
		// 7 rows fit, leaving 100 - 70 - 18 = 12, and half of that (6) becomes textPadTop so the
		// rows sit centred.
		final int rem = contentHeight - lineCount * lineHeight - (lineCount - 1) * lineGap;
		if (rem > lineHeight + 1)
		{
			++lineCount;
		}
		textPadTop = rem >> 1;
	}

/**
 * options[0] selects a vertical, bottom-up fill instead of a left-to-right one. options[1]
 * pre-renders a colour gradient into fillImage, which paintScreen then slides into view. options
 * must have at least two entries.
 */
public static void initPanelFrame(final long totalLen, final int textCol, final int fillCol, final int panelX, final int panelY, final int w, final int h, final Image imageBack, final Image imageFrame, final Image imageCursor, final String title, final boolean[] options)
	{
		totalLength = totalLen;
		progressMillis = 0L;
		progressPixels = 0;
		MenuScreen.title = title;
		textColor = textCol;
		fillColor = fillCol;
		MenuScreen.panelX = panelX;
		MenuScreen.panelY = panelY;
		panelWidth = w;
		panelHeight = h;
		panelHalfWidth = panelWidth >> 1;
		panelHalfHeight = panelHeight >> 1;
		backImage = imageBack;
		frameImage = imageFrame;
		cursorImage = imageCursor;
		screenDirty = true;
		flags = new boolean[options.length];
		for (int i = 0; i < options.length; i++)
		{
			flags[i] = options[i];
		}
		if (flags[1])
		{
			fillImage = Image.createImage(panelWidth, panelHeight);
			final Graphics gg = fillImage.getGraphics();
			gg.setColor(fillColor);
			gg.fillRect(0, 0, panelWidth, panelHeight);
			final int[] startCol =
				{
				startR, startG, startB};
			final int[] endCol =
				{
				endR, endG, endB};
			if (flags[0])
			{
				// Row i uses position panelHeight - i, so the top row gets the end colour and the
				// bottom row approaches the start colour.
				for (int i = 0; i < panelHeight; i++)
				{
					final int[] col = interpolateColor(startCol, endCol, panelHeight, panelHeight - i);
					gg.setColor(col[0], col[1], col[2]);
					gg.drawLine(0, i, panelWidth, i);
				}
			}
			else
			{
				for (int i = 0; i < panelWidth; i++)
				{
					final int[] col = interpolateColor(startCol, endCol, panelWidth, i);
					gg.setColor(col[0], col[1], col[2]);
					gg.drawLine(i, 0, i, panelHeight);
				}
			}
		}
		else
		{
			fillImage = null;
		}
	}

/**
 * Restores the cursor from page 0's saved slot, then clears that slot. When midImage is present,
 * fadeStep is set so the image slides down to areaY in about five paints: areaY 100 gives a step
 * of 20.
 */
public static void initDataMenu(final byte[][] table, final String[] labelList, final int x, final int y, final int w, final int h, final int itemCol, final int bgCol, final int disabledCol, final Image iconL, final Image iconR, final Image imageTop, final Image imageBottom, final Image imageMid)
	{
		dataTable = table;
		labels = labelList;
		needsRedraw = true;
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
		halfAreaWidth = areaWidth >> 1;
		halfAreaHeight = areaHeight >> 1;
		itemColor = itemCol;
		bgColor = bgCol;
		disabledColor = disabledCol;
		topBanner = imageTop;
		bottomBanner = imageBottom;
		midImage = imageMid;
		leftIcon = iconL;
		rightIcon = iconR;
		currentPage = 0;
		cursorIndex = dataTable[currentPage][3];
		previousCursor = 0;
		slideCount = 0;
		slideOffset = 0;
		stepX = 0;
		fadeY = 0;
		fadeStep = midImage != null ? areaY / 5 : 0;
		dataTable[0][3] = 0;
		blinkCounter = 0;
	}

/**
 * Clips to the glyph's cell at x + offset and draws the whole font image shifted so that the
 * glyph's source position lands in that cell. The caller's clip is restored afterwards. Returns
 * the advance for the next character. fontImage must be loaded.
 */
public static int drawChar(final Graphics g, final char ch, final int x, final int y)
	{
		final int gi = glyphIndex(ch);
		final byte height = glyphMetrics[3][gi];
		final int prevX = g.getClipX();
		final int prevY = g.getClipY();
		final int prevW = g.getClipWidth();
		final int prevH = g.getClipHeight();
		final int sx = x - glyphMetrics[0][gi] + glyphMetrics[4][gi];
		final int sy = y - glyphMetrics[1][gi] - glyphMetrics[5][gi] - height;
		g.setClip(prevX, prevY, prevW, prevH);
		g.clipRect(x + glyphMetrics[4][gi], y - glyphMetrics[5][gi] - height, glyphMetrics[2][gi], glyphMetrics[3][gi]);
		g.drawImage(fontImage, sx, sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(prevX, prevY, prevW, prevH);
		return charAdvance(ch);
	}

/**
 * end is inclusive. The Graphics constants choose the vertical reference: BOTTOM puts glyph
 * bottoms at y, VCENTER at y + halfLineHeight, and otherwise at y + lineHeight. HCENTER first sums
 * the advances: 3 chars of 6 pixels centred at 50 start at 41. RIGHT draws backwards so the last
 * glyph ends at x.
 */
public static void drawChars(final Graphics g, final char[] chars, int start, final int end, final int x, final int y, final int align)
	{
		int py = y + lineHeight;
		int px = x;
		if ((align & 0x20) == 0x20)
		{
			py = y;
		}
		else if ((align & 0x2) == 0x2)
		{
			py = y + halfLineHeight;
		}
		if ((align & 0x1) == 0x1)
		{
			int width = 0;
			for (int i = start; i <= end; i++)
			{
				width += charAdvance(chars[i]);
			}
			px = x - (width >> 1);
		}
		if ((align & 0x8) == 0x8)
		{
			px = x - charAdvance(chars[end]);
			for (int i = end; i > start; i--)
			{
				drawChar(g, chars[i], px, py);
				px -= charAdvance(chars[i - 1]);
			}
			drawChar(g, chars[start], px, py);
		}
		else
		{
			for (; start <= end; ++start)
			{
				px += drawChar(g, chars[start], px, py);
			}
		}
	}

/**
 * Same placement rules as drawChars, applied to a whole String.
 */
public static void drawString(final Graphics g, final String text, final int x, final int y, final int align)
	{
		final int len = text.length();
		int py = y + lineHeight;
		int px = x;
		if ((align & 0x20) == 0x20)
		{
			py = y;
		}
		else if ((align & 0x2) == 0x2)
		{
			py = y + halfLineHeight;
		}
		if ((align & 0x1) == 0x1)
		{
			px = x - (textWidth(text) >> 1);
		}
		if ((align & 0x8) == 0x8)
		{
			px = x - charAdvance(text.charAt(len - 1));
			for (int i = len - 1; i > 0; i--)
			{
				drawChar(g, text.charAt(i), px, py);
				px -= charAdvance(text.charAt(i - 1));
			}
			drawChar(g, text.charAt(0), px, py);
		}
		else
		{
			for (int i = 0; i < len; ++i)
			{
				px += drawChar(g, text.charAt(i), px, py);
			}
		}
	}

/**
 * One byte per flag, 1 or 0, for writeBytes.
 */
public static byte[] toByteArray(final boolean[] value)
	{
		final byte[] ret = new byte[value.length];
		for (int i = 0; i < value.length; i++)
		{
			ret[i] = (byte) (value[i] ? 1 : 0);
		}
		return ret;
	}

/**
 * Two little-endian bytes per int, for example 300 becomes 44, 1. readIntArray reads them back in
 * the original order.
 */
public static byte[] toByteArrayFromInts(final int[] value)
	{
		byte[] tempByteArray;
		final byte[] ret = new byte[value.length * 2];
		int i2 = 0;
		for (int i = 0; i < value.length; i++, i2 += 2)
		{
			tempByteArray = toLittleEndian16(value[i]);
			ret[i2] = tempByteArray[0];
			ret[i2 + 1] = tempByteArray[1];
		}
		return ret;
	}

/**
 * Splits the value by repeated division, lowest byte first: 16909060 gives 4, 3, 2, 1, matching
 * readLong.
 */
public static byte[] toLittleEndian32(final long value)
	{
		long rest = value;
		final long byte3 = (int) (rest / 16777216L);
		rest -= byte3 * 16777216L;
		final long byte2 = (int) (rest / 65536L);
		rest -= byte2 * 65536L;
		final long byte1 = (int) (rest / 256L);
		rest -= byte1 * 256L;
		return new byte[]
			{
			(byte) rest, (byte) byte1, (byte) byte2, (byte) byte3
			};
	}

/**
 * -1 becomes 65535 and so the bytes 255, 255.
 */
public static byte[] toLittleEndian16(final int value)
	{
		final long unsigned = unsignedToLong(value);
		final long high = (int) (unsigned / 256L);
		return new byte[]
			{
			(byte) (unsigned - high * 256L), (byte) high
			};
	}

public static byte[] booleanToBytes(final boolean value)
	{
		final byte[] ret = new byte[1];
		ret[0] = (byte) (value ? 1 : 0);
		return ret;
	}

public static byte[] wrapByte(final byte value)
	{
		final byte[] ret = new byte[1];
		ret[0] = value;
		return ret;
	}

/**
 * Linear blend per channel, clamped to 0..255. A position past count is mirrored back: with start
 * 0, end 255 and count 10, i 4 gives 102 and i 12 is treated as 8, giving 204. count must be
 * nonzero.
 */
public static int[] interpolateColor(final int[] startCol, final int[] endCol, final int count, int i)
	{
		if (i > count)
		{
			i = 2 * count - i;
		}
		final int[] ret = new int[3];
		for (int j = 0; j < 3; j++)
		{
			ret[j] = startCol[j] + (endCol[j] - startCol[j]) * i / count;
			if (ret[j] < 0)
			{
				ret[j] = 0;
			}
			if (ret[j] > 255)
			{
				ret[j] = 255;
			}
		}
		return ret;
	}

/**
 * Needs 2*count bytes, else null. Shorts are popped into the array from its last index down, which
 * undoes the reversed read order.
 */
public static int[] readIntArray(final int unused, final int count)
	{
		if (count * 2 > bufferPos)
		{
			return null;
		}
		final int[] ret = new int[count];
		for (int i = count - 1; i >= 0; --i)
		{
			ret[i] = readShort(0);
		}
		return ret;
	}

/**
 * Like readIntArray, filling from the last index so the original order is kept.
 */
public static boolean[] readBooleanArray(final boolean unused, final int count)
	{
		if (count > bufferPos)
		{
			return null;
		}
		final boolean[] ret = new boolean[count];
		for (int i = count - 1; i >= 0; --i)
		{
			ret[i] = readBoolean(false);
		}
		return ret;
	}

/**
 * Takes the top count bytes as one block in their stored order.
 */
public static byte[] readByteArray(byte unused, final int count)
	{
		if (count > bufferPos)
		{
			return null;
		}
		final byte[] ret = new byte[count];
		bufferPos -= count;
		for (int pos = bufferPos, i = 0; i < count; ++i, ++pos)
		{
			ret[i] = buffer[pos];
		}
		return ret;
	}

/**
 * Pops four bytes and combines them little-endian, mirroring toLittleEndian32.
 */
public static long readLong(final long defaultValue)
	{
		if (bufferPos < 4)
		{
			return defaultValue;
		}
		bufferPos -= 4;
		return unsignedByte(buffer[bufferPos]) + unsignedToLong(256 * unsignedByte(buffer[bufferPos + 1])) + 65536 * unsignedByte(buffer[bufferPos + 2]) + 16777216 * unsignedByte(buffer[bufferPos + 3]);
	}

/**
 * Values above 32767 are sign-extended, for example bytes 255, 255 give -1.
 */
public static int readShort(final int defaultValue)
	{
		if (bufferPos < 2)
		{
			return defaultValue;
		}
		bufferPos -= 2;
		int ret = unsignedByte(buffer[bufferPos]) + 256 * unsignedByte(buffer[bufferPos + 1]);
		if (ret > 32767)
		{
			ret -= 65536;
		}
		return ret;
	}

public static byte readByte(final byte defaultValue)
	{
		if (bufferPos == 0)
		{
			return defaultValue;
		}
		return buffer[--bufferPos];
	}

public static boolean readBoolean(final boolean unused) {return readByte((byte) 0) != 0;}

public static int getLineHeight() {return lineHeight;}

/**
 * Maps a character to a glyph slot from 0 to 99. Codes above 848 drop by 848, undoing the shift
 * made in layoutText. Lowercase ASCII folds to uppercase. Codes 192 to 223 and 224 to 255 both
 * land on slots 64 to 95, which folded lowercase leaves free. Subtracting 32 puts space at 0. For
 * example, 'a' gives 97 - 32 - 32 = 33, the same as 'A'. Anything out of range falls back to slot
 * 0.
 */
private static int glyphIndex(int ch)
	{
		if (ch > 848)
		{
			ch -= 848;
		}
		if (ch >= 97 & ch <= 122)
		{
			ch -= 32;
		}
		else if (ch >= 192 & ch <= 223)
		{
			ch -= 96;
		}
		else if (ch >= 224 & ch <= 255)
		{
			ch -= 128;
		}
		ch -= 32;
		if (ch < 0 | ch >= 100)
		{
			ch = 0;
		}
		return ch;
	}

/**
 * Must be called before any other method, since the loops repaint through listener and the text
 * code needs the font metrics.
 */
public static void init(final GameScreen screen, final int width, final int height, final Font font)
	{
		listener = screen;
		screenWidth = width;
		viewHeight = height;
		ensureResources();
	}

/**
 * Ignored while a modal text panel runs. Sequence keys are swallowed, and a gap over one second
 * resets the state. Keys 8, 2 and 7 select flags 0, 1 and 2. Any other key after '#' resets the
 * state and passes through. The final 5 stays pending. keyFlags must exist, which initTextPanel
 * ensures.
 */
public static void onKeyPressed(final int key)
	{
		if (isModal)
		{
			return;
		}
		pendingKey = key;
		keyConsumed = false;
		final long uptime = System.currentTimeMillis();
		if (uptime - lastKeyMillis > 1000L)
		{
			keyState = 0;
		}
		// '#' followed by 8, 2 or 7 and then 5 sets one of the key flags
		if (keyState == 0 && key == 35)
		{
			lastKeyMillis = uptime;
			keyState = 1;
			pendingKey = 0;
		}
		else if (keyState == 1)
		{
			lastKeyMillis = uptime;
			switch (key)
			{
				case 50:
				{
					keyState = 11;
					pendingKey = 0;
					break;
				}
				case 55:
				{
					keyState = 12;
					pendingKey = 0;
					break;
				}
				case 56:
				{
					keyState = 10;
					pendingKey = 0;
					break;
				}
				default:
				{
					keyState = 0;
					break;
				}
			}
		}
		else if (keyState >= 10 && key == 53)
		{
			MenuScreen.keyFlags[keyState - 10] = true;
			keyState = 0;
		}
	}

/**
 * Same release handling as releaseKey, gated by modal mode instead of the animation.
 */
public static void onKeyReleased(final int key)
	{
		if (isModal)
		{
			return;
		}
		if (keyConsumed)
		{
			pendingKey = 0;
		}
		else
		{
			keyQueued = true;
		}
	}

/**
 * Needs initTextPanel first. The non-modal mode moves the text one line per key. The modal mode
 * scrolls automatically, one line every 700/speedDivisor ms, until visibleEndLine is reached. Each
 * line move sets scrollOffset to one full line, and paintTextPanel walks it back to zero by
 * scrollOffsetStep. With lineHeight 10, lineGap 3 and divisor 1 the step is 13, so one paint
 * completes the move.
 */
public static void runMenuLoop(final boolean modal)
	{
		isModal = modal;
		boolean running = true;
		visibleEndLine = pageLines[pageIndex][1];
		pendingKey = 0;
		scrollOffset = 0;
		scrollOffsetStep = (lineHeight + lineGap) / speedDivisor;
		if (scrollOffsetStep == 0)
		{
			scrollOffsetStep = 1;
		}
		long frameDelay;
		if (modal)
		{
			scrolling = true;
			selectedLine = topLine + 1;
			visibleEndLine = topLine + 1;
			scrollOffsetStep = -scrollOffsetStep;
			scrollOffset = contentHeight - textPadTop - scrollOffsetStep;
			frameDelay = 700 / speedDivisor;
		}
		else
		{
			frameDelay = 30L;
		}
		listener.repaintNow();
		while (running)
		{
			markTime();
			if (!modal)
			{
				// A new line move waits until the previous one has settled and 30 ms have passed
				// since the panel last painted at rest.
				final boolean canScroll = !scrolling && frameStartMillis - lastFrameMillis > 30L;
				switch (pendingKey)
				{
					case -60:
					case 56:
					{
						if (selectedLine - topLine < lastLine && !atEnd && canScroll)
						{
							++selectedLine;
							scrolling = true;
							scrollOffset = lineHeight + lineGap;
							scrollOffsetStep = -abs(scrollOffsetStep);
						}
						break;
					}
					case -59:
					case 50:
					{
						if (selectedLine > topLine + 1 && canScroll)
						{
							--selectedLine;
							scrolling = true;
							scrollOffset = -(lineHeight + lineGap);
							scrollOffsetStep = abs(scrollOffsetStep);
						}
						break;
					}
					case -26:
					case -1:
					case 53:
					case -4:
					{
						pendingKey = 0;
						running = false;
						break;
					}
				}
				// The key counts as seen. A release that came earlier clears it now, so a tap acts
				// once while a held key repeats every frame.
				keyConsumed = true;
				if (keyQueued)
				{
					pendingKey = 0;
					keyQueued = false;
				}
			}
			if (scrolling)
			{
				listener.repaintNow();
			}
			// The next automatic line starts only after paintTextPanel reports that scrolling has
			// stopped.
			if (modal && !scrolling)
			{
				++selectedLine;
				scrolling = true;
				scrollOffset = lineHeight + lineGap;
				if (selectedLine == visibleEndLine)
				{
					running = false;
				}
			}
			sleepFrame(frameDelay);
		}
	}

/**
 * Allocates a record on first use. idx must stay below maxLines.
 */
private static void setLineEntry(final int idx, final int height, final int start, final int end, final int align, final int width, final int breakIdx, final int yPos)
	{
		if (lineTable[idx] == null)
		{
			lineTable[idx] = new int[lineFields];
		}
		lineTable[idx][0] = height;
		lineTable[idx][1] = start;
		lineTable[idx][2] = end;
		lineTable[idx][3] = align;
		lineTable[idx][4] = width;
		lineTable[idx][5] = breakIdx;
		lineTable[idx][6] = yPos;
	}

/**
 * Text comes from the resource named text, up to the first '}'. Bytes 192 to 255 are shifted by
 * 848 to match glyphIndex. '|', '[' and ']' set centred, left or right alignment for the lines
 * that follow. '{' and '\r' start a new line. The local lineHeight shadows the font field and is 0
 * for entry 0 until a break. Lines wider than contentWidth wrap. At the end, entry 0 receives the
 * total height, and the scrollbar thumb is sized from it.
 */
public static void layoutText(final String text, final int bufSize, final boolean centered)
	{
		int lineHeight = 0;
		int align = 0;
		int lineStart = -1;
		int lineEnd = -1;
		int breakIdx = -1;
		int lineWidth = 0;
		int drawY = 0;
		int lineCount = 0;
		int breakWidth = -1;
		int pageIdx = 0;
		final int firstLine = 0;
		int breakChar = 0;
		final byte[] data = readResource(text, bufSize);
		int total = 0;
		while (total < data.length && (char) unsignedByte(data[total]) != '}')
		{
			++total;
		}
		chars = new char[total];
		for (int i = 0; i < total; ++i)
		{
			final int code = unsignedByte(data[i]);
			chars[i] = (char) ((code >= 192 & code <= 255) ? (code + 848) : code);
		}
		lineTable = new int[maxLines][];
		pageLines = new int[maxPages][];
		pageLines[0] = new int[2];
		setLineEntry(0, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
		int i = 0;
		while (i < chars.length)
		{
			switch (chars[i])
			{
				case '|':
				{
					align = 1;
					break;
				}
				case '[':
				{
					align = 0;
					break;
				}
				case ']':
				{
					align = 2;
					break;
				}
				case '{':
				{
					if (lineWidth > 0)
					{
						setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
					}
					++lineCount;
					lineHeight = MenuScreen.lineHeight;
					lineStart = -1;
					lineEnd = -1;
					lineWidth = 0;
					breakIdx = -1;
					breakChar = -1;
					drawY += lineHeight + lineGap;
					setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
					break;
				}
				case '}':
				{
					if (lineWidth > 0)
					{
						setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
					}
					i = chars.length;
					break;
				}
				// Also skips the character after the '\r' through the extra increment.
				case '\r':
				{
					setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
					++lineCount;
					lineHeight = MenuScreen.lineHeight;
					lineStart = -1;
					lineEnd = -1;
					lineWidth = 0;
					breakIdx = -1;
					breakChar = -1;
					drawY += lineHeight + lineGap;
					setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
					++i;
					break;
				}
				// Records a possible wrap point and the width before it, then falls through so the
				// character is measured like any other.
				case ' ':
				case ',':
				case '.':
				{
					breakChar = i;
					breakWidth = lineWidth;
				}
				default:
				{
					if (lineWidth + charAdvance(chars[i]) > contentWidth)
					{
						// wrap after the last space or punctuation mark on this line
						if (breakChar > lineStart)
						{
							// Rewinds so the next line starts just after the break character. The
							// ++i below then moves past the character already measured as the new
							// line's first.
							i = breakChar + 1;
							lineWidth = breakWidth;
							lineEnd = i - 1;
						}
						setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
						++lineCount;
						lineHeight = MenuScreen.lineHeight;
						lineStart = i;
						lineEnd = i;
						lineWidth = charAdvance(chars[i]);
						breakIdx = -1;
						drawY += lineHeight + lineGap;
						setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
						break;
					}
					lineWidth += charAdvance(chars[i]);
					if (lineStart < 0)
					{
						lineStart = i;
						lineEnd = i;
						breakChar = i;
						breakWidth = 0;
						break;
					}
					++lineEnd;
					break;
				}
			}
			++i;
		}
		setLineEntry(lineCount, lineHeight, lineStart, lineEnd, align, lineWidth, breakIdx, drawY);
		pageLines[pageIdx][0] = firstLine;
		pageLines[pageIdx][1] = lineCount;
		lineTable[firstLine][0] = drawY;
		pageCount = pageIdx;
		pageIndex = 0;
		topLine = 0;
		selectedLine = 1;
		lastLine = pageLines[0][1] - pageLines[0][0];
		// The thumb is the track scaled by the visible fraction: a track of 96 over a total height
		// of 384 gives 24. It is clamped to 2..trackLength.
		thumbSize = lineTable[topLine][0] > 0 ? trackLength * trackLength / lineTable[topLine][0] : trackLength;
		if (thumbSize < 2)
		{
			thumbSize = 2;
		}
		else if (thumbSize > trackLength)
		{
			thumbSize = trackLength;
		}
	}

/**
 * Loads record 1 into a fresh buffer of size bytes when the store holds exactly one record,
 * setting bufferPos to the end so the reads pop from the last byte. Any other record count returns
 * false with buffer null. On an exception, for example a record larger than size, the store is
 * rewritten with size zero bytes and the buffer is dropped.
 */
public static boolean loadRecord(final String name, final int size)
	{
		boolean ok = false;
		RecordStore store = null;
		buffer = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 1)
			{
				allocBuffer(size);
				store.getRecord(1, buffer, 0);
				bufferPos = buffer == null ? 0 : buffer.length;
				ok = true;
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception closeError)
			{
			}
			allocBuffer(size);
			saveRecord(name);
			clearBuffer();
		}
		store = null;
		return ok;
	}

/**
 * Opens "/" + path + ".png" next to the listener's class and reads up to size bytes until the end
 * of the stream. It returns null when the resource is missing, and returns the partly filled array
 * if reading fails.
 */
public static final byte[] readResource(final String path, final int size)
	{
		final byte[] buf = new byte[size];
		DataInputStream dis = null;
		try
		{
			int readSoFar = 0;
			final InputStream is = listener.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).append(".png").toString());

			if (is == null)
			{
				return null;
			}
			dis = new DataInputStream(is);
			while (true)
			{
				final int chunk = dis.read(buf, readSoFar, buf.length - readSoFar);
				readSoFar += chunk;
				if (chunk == -1 || readSoFar >= buf.length)
				{
					break;
				}
			}
			for (int k = readSoFar + 1; k < size; ++k)
			{
				buf[k] = 0;
			}
			dis.close();
			dis = null;
		}
		catch (Exception e)
		{
			dis = null;
		}
		return buf;
	}

/**
 * Does nothing until initPanelFrame sets a nonzero total. Elapsed time is capped at the total.
 * Repaints happen only when the accumulated time is a multiple of 20 ms. With a total of 1000, a
 * height of 50 and 400 elapsed, the bar is 20 pixels.
 */
public static void updateProgress(final long deltaMillis)
	{
		if (totalLength == 0L)
		{
			return;
		}
		progressMillis += deltaMillis;
		if (progressMillis >= totalLength)
		{
			progressMillis = totalLength;
		}
		if (progressMillis > 1L && progressMillis / 20L * 20L != progressMillis)
		{
			return;
		}
		progressPixels = (flags[0] ? ((int) (panelHeight * progressMillis / totalLength)) : ((int) (panelWidth * progressMillis / totalLength)));
		listener.repaintNow();
	}

/**
 * Returns disabledColor when the item's enabled byte is zero: [2] for type 1, [3] for types 2 and
 * 3.
 */
public static int itemColorFor(final byte idx)
	{
		final byte subIdx = dataTable[currentPage][idx + 4];
		int col = itemColor;
		switch (dataTable[subIdx][0])
		{
			case 1:
			{
				if (dataTable[subIdx][2] == 0)
				{
					col = disabledColor;
				}
				break;
			}
			case 2:
			case 3:
			{
				if (dataTable[subIdx][3] == 0)
				{
					col = disabledColor;
				}
				break;
			}
		}
		return col;
	}

/**
 * Keys are dropped while a label slides or the middle image is still moving down.
 */
public static void setKeyIfIdle(final int key)
	{
		if (slideCount > 0 || fadeStep != 0)
		{
			return;
		}
		pendingKey = key;
		keyConsumed = false;
	}

/**
 * Same clearing rule as releaseKey, without any gate.
 */
public static void onKeyHold(final int key)
	{
		if (keyConsumed)
		{
			pendingKey = 0;
		}
		else
		{
			keyQueued = true;
		}
	}

public static byte getItemCount(final byte page)
	{
		return dataTable[page][2];
	}

/**
 * Loops in 30 ms frames and returns only when an enabled type-1 item is selected, giving that
 * item's row index. Sideways keys wrap the cursor and start a three-frame slide. With
 * halfAreaWidth 60 and a label 40 wide, slideOffset is 80 and stepX 26, so paintDataMenu draws the
 * new label at +78, +52 and +26 before it reaches the centre.
 */
public static byte runDataMenu()
	{
		while (true)
		{
			markTime();
			switch (pendingKey)
			{
				case -62:
				case -60:
				case 54:
				case 56:
				{
					previousCursor = cursorIndex;
					if (cursorIndex < dataTable[currentPage][2] - 1)
					{
						++cursorIndex;
					}
					else
					{
						cursorIndex = 0;
					}
					dataTable[currentPage][3] = cursorIndex;
					final byte itemIdx = getLabelIndex(cursorIndex);
					final int labW = textWidth(labels[itemIdx]);
					slideOffset = halfAreaWidth + (labW >> 1);
					slideCount = cursorStep;
					stepX = slideOffset / cursorStep;
					pendingKey = 0;
					break;
				}
				case -61:
				case -59:
				case 50:
				case 52:
				{
					previousCursor = cursorIndex;
					if (cursorIndex == 0)
					{
						cursorIndex = (byte) (dataTable[currentPage][2] - 1);
					}
					else
					{
						--cursorIndex;
					}
					dataTable[currentPage][3] = cursorIndex;
					final byte itemIdx = getLabelIndex(cursorIndex);
					final int labW = textWidth(labels[itemIdx]);
					slideOffset = -(halfAreaWidth + (labW >> 1));
					slideCount = cursorStep;
					stepX = slideOffset / cursorStep;
					pendingKey = 0;
					break;
				}
				case -1:
				case -26:
				case 53:
				{
					pendingKey = 0;
					final byte subIdx = dataTable[currentPage][cursorIndex + 4];
					switch (dataTable[subIdx][0])
					{
						case 1:
						{
							if (dataTable[subIdx][2] != 0)
							{
								return subIdx;
							}
							break;
						}
						// Cycles the value through 0..[1]-1. For row 12, value 0 turns sound on
						// and starts the menu music, and any other value stops the sound.
						case 2:
						{
							if (dataTable[subIdx][3] == 0)
							{
								break;
							}
							if (dataTable[subIdx][2] < dataTable[subIdx][1] - 1)
							{
								++dataTable[subIdx][2];
							}
							else
							{
								dataTable[subIdx][2] = 0;
							}
							if (subIdx == 12)
							{
								if (dataTable[subIdx][2] == 0)
								{
									listener.soundEnabled = true;
									GameScreen.playClip(listener.menuMusic);
								}
								else
								{
									listener.soundEnabled = false;
									GameScreen.stopSound();
								}
							}
							break;
						}
						case 3:
						{
							if (dataTable[subIdx][3] == 0)
							{
								break;
							}
							// Only page 0 keeps its cursor. Leaving another page resets that
							// page's slot, so entering it again starts at item 0.
							if (currentPage > 0)
							{
								dataTable[currentPage][3] = 0;
							}
							currentPage = dataTable[subIdx][2];
							if (currentPage == 0 || dataTable[currentPage][3] > 0)
							{
								cursorIndex = dataTable[currentPage][3];
								break;
							}
							dataTable[currentPage][3] = 0;
							cursorIndex = 0;
							break;
						}
					}
					break;
				}
				// Returns to page 0 at its remembered cursor.
				case -4:
				{
					currentPage = 0;
					cursorIndex = dataTable[currentPage][3];
					pendingKey = 0;
					break;
				}
			}
			listener.repaintNow();
			sleepFrame(30L);
		}
	}

/**
 * Type 2 labels follow the item's current value. An unknown type yields -1.
 */
public static byte getLabelIndex(final byte idx)
	{
		final byte subIdx = dataTable[currentPage][idx + 4];
		byte item = -1;
		switch (dataTable[subIdx][0])
		{
			case 1:
			{
				item = dataTable[subIdx][1];
				break;
			}
			case 2:
			{
				item = dataTable[subIdx][dataTable[subIdx][2] + 4];
				break;
			}
			case 3:
			{
				item = dataTable[subIdx][1];
				break;
			}
		}
		return item;
	}

/**
 * Starts from the shrunken target rectangle and grows back to the base through stepOpenSlide, also
 * resetting the selection, finished and the colour countdown.
 */
public static void startOpenSlide(final int targetW, final int targetH, final int dirX, final int dirY)
	{
		final int cx = baseX + (baseWidth >> 1);
		final int cy = baseY + (baseHeight >> 1);
		final int tx = cx - baseX * targetW / baseWidth;
		final int ty = cy - baseY * targetH / baseHeight;
		targetX = tx;
		targetY = ty;
		targetWidth = targetW;
		targetHeight = targetH;
		curX = tx;
		curY = ty;
		curWidth = targetW;
		curHeight = targetH;
		slideX = dirX;
		slideY = dirY;
		finished = false;
		dirty = true;
		pendingDraws = maxDraws;
		selectedIndex = 0;
	}

/**
 * Advances one animation step per call, so the open and close speed follows the paint rate. Items
 * and the highlight appear only when the menu is idle. The countdown picks
 * itemTextColors[pendingDraws] down to index 0, which initMenu fills. The highlight moves
 * itemOffset closer to its slot on each paint while scrollStep runs down.
 */
public static void paintMenu(final Graphics g)
	{
		int highlightY = 0;
		if (pendingDraws == maxDraws)
		{
			--pendingDraws;
		}
		g.setClip(curX, curY, curWidth, curHeight);
		// Tiles the image across the current rectangle from its top-left corner.
		if (backgroundImage != null)
		{
			final int maxX = curX + curWidth;
			final int maxY = curY + curHeight;
			for (int y = curY; y < maxY; y += backgroundImage.getHeight())
			{
				for (int x = curX; x < maxX; x += backgroundImage.getWidth())
				{
					g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		else
		{
			g.setColor(backgroundColor);
			g.fillRect(curX, curY, curWidth, curHeight);
		}
		g.setColor(borderColor);
		g.drawRect(curX, curY, curWidth - 1, curHeight - 1);
		g.drawRect(curX + 1, curY + 1, curWidth - 3, curHeight - 3);
		if (slideX == 0 && slideY == 0 && items != null)
		{
			highlightY = curY + (itemSpan - halfLineHeight) + itemSpan * selectedIndex - itemOffset * scrollStep;
			g.setColor(highlightColor);
			g.fillRect(curX + 4, highlightY, curWidth - 8, lineHeight + 4);
			if (scrollStep > 0)
			{
				--scrollStep;
			}
			int y = curY + (itemSpan - halfLineHeight) + 2;
			for (int i = 0; i < items.length; ++i)
			{
				drawLabel(items[i], textX, y, Graphics.TOP | Graphics.HCENTER, g, itemTextColors[pendingDraws], backgroundColor, -1, 1, -1, 1);
				y += itemSpan;
			}
			if (pendingDraws > 0)
			{
				--pendingDraws;
			}
			return;
		}
		if (slideX > 0 || slideY > 0)
		{
			stepOpenSlide();
		}
		if (slideX < 0 || slideY < 0)
		{
			stepCloseSlide();
		}
	}

public static void paintTextPanel(final Graphics g)
	{
		if (scrollOffset == 0)
		{
			scrolling = false;
		}
		else
		{
			scrollOffset += scrollOffsetStep;
			if (abs(scrollOffset) <= abs(scrollOffsetStep))
			{
				scrollOffset = 0;
				scrolling = false;
			}
		}
		g.setClip(menuX, menuY, menuWidth, menuHeight);
		g.setColor(pageColor);
		g.fillRect(menuX, textTop, menuWidth, contentHeight);
		if (iconImage != null)
		{
			g.drawImage(iconImage, menuX + menuHalfWidth, menuY + (menuHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		final int maxX = menuX + menuWidth;
		final int maxY = menuY + menuHeight;
		final int topBarY = menuY + headerHeight;
		final int bottomBarY = maxY - footerHeight;
		g.setColor(markColor);
		g.fillRect(menuX, menuY, menuWidth, headerHeight);
		g.fillRect(menuX, bottomBarY, menuWidth, footerHeight);
		g.setColor(3158064);
		g.drawLine(menuX, topBarY - 3, maxX, topBarY - 3);
		g.drawLine(menuX, bottomBarY + 2, maxX, bottomBarY + 2);
		g.setColor(5855577);
		g.drawLine(menuX, topBarY - 2, maxX, topBarY - 2);
		g.drawLine(menuX, bottomBarY + 1, maxX, bottomBarY + 1);
		g.setColor(7566195);
		g.drawLine(menuX, topBarY - 1, maxX, topBarY - 1);
		g.drawLine(menuX, bottomBarY, maxX, bottomBarY);
		drawChars(g, chars, lineTable[topLine][1], lineTable[topLine][2], menuX + menuHalfWidth, topBarY - 5, Graphics.BOTTOM | Graphics.HCENTER);
		g.setClip(textLeft, textTop, contentWidth, contentHeight);
		int lineIdx = 0;
		int endLine = 0;
		int lineY = textTop + scrollOffset + textPadTop;
		int startIdx = selectedLine;
		endLine = visibleEndLine;
		int endY = textTop + contentHeight - textPadTop;
		// A positive offset means the text is moving up, so drawing begins one line earlier so the
		// line leaving the top stays visible during the move.
		if (scrollOffset > 0)
		{
			--startIdx;
			if (visibleEndLine < pageLines[pageIndex][1])
			{
				++endLine;
			}
			lineY -= lineTable[startIdx][0] + lineGap;
			endY += scrollOffset;
		}
		else if (scrollOffset < 0 && isModal)
		{
			endY += lineTable[endLine][0];
		}
		for (lineIdx = startIdx; lineIdx <= endLine && lineY + lineTable[lineIdx][0] <= endY; lineY += lineTable[lineIdx][0] + lineGap, ++lineIdx)
		{
			if (lineTable[lineIdx][1] >= 0 & lineTable[lineIdx][2] >= 0)
			{
				int xPos = textLeft;
				int align = Graphics.LEFT;
				switch (lineTable[lineIdx][3])
				{
					case 1:
					{
						xPos += halfContentWidth;
						align = Graphics.HCENTER;
						break;
					}
					case 2:
					{
						xPos += contentWidth - 1;
						align = Graphics.RIGHT;
						break;
					}
				}
				drawChars(g, chars, lineTable[lineIdx][1], lineTable[lineIdx][2], xPos, lineY, Graphics.TOP | align);
			}
		}
		if (lineIdx > pageLines[pageIndex][1])
		{
			atEnd = true;
			visibleEndLine = lineIdx - 1;
		}
		else
		{
			atEnd = false;
			visibleEndLine = lineIdx;
		}
		if (!hideScrollbar)
		{
			final int barX = maxX - 7;
			final int barY = topBarY - 11;
			final int barBottom = barY + contentHeight;
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.setColor(selectColor);
			g.drawLine(barX, barY + 4, barX + 4, barY + 4);
			g.drawLine(barX + 1, barY + 3, barX + 3, barY + 3);
			g.drawLine(barX + 2, barY + 2, barX + 2, barY + 2);
			g.drawLine(barX, barBottom + 17, barX + 4, barBottom + 17);
			g.drawLine(barX + 1, barBottom + 18, barX + 3, barBottom + 18);
			g.drawLine(barX + 2, barBottom + 19, barX + 2, barBottom + 19);
			g.setClip(barX, textTop + 2, 5, trackLength);
			int thumbY = 0;
			// The thumb position follows the selected line's y over the scrollable range: with a
			// track of 96, a thumb of 24, y 130 and a range of 260, thumbY is 72*130/260 = 36.
			final int scrollRange = lineTable[topLine][0] - contentHeight + MenuScreen.lineHeight;
			if (scrollRange > 0)
			{
				thumbY = (trackLength - thumbSize) * lineTable[selectedLine][6] / scrollRange;
			}
			if (thumbY + thumbSize > trackLength)
			{
				thumbY = trackLength - thumbSize;
			}
			g.setColor(7566195);
			g.drawRect(barX, textTop + thumbY + 2, 4, thumbSize - 1);
			g.setColor(3158064);
			g.fillRect(barX + 1, textTop + thumbY + 3, 3, thumbSize - 2);
		}
		// runMenuLoop's 30 ms debounce counts from this moment.
		if (!scrolling)
		{
			lastFrameMillis = System.currentTimeMillis();
		}
	}

/**
 * With no total but a title, draws only the title near the bottom edge. The full background, back
 * image and cursor image are drawn on the first paint only, and those images are then released.
 * The bar follows: the gradient image slides up from the bottom or in from the left by
 * progressPixels, or a solid textColor bar is drawn.
 */
public static void paintScreen(final Graphics g)
	{
		if (totalLength == 0L && title != null)
		{
			drawLabel(title, screenWidth >> 1, viewHeight - 2, Graphics.BOTTOM | Graphics.HCENTER, g, textColor, fillColor, -1, 1, -1, 1);
			return;
		}
		final int cx = panelX + panelHalfWidth;
		final int maxY = panelY + panelHeight;
		if (screenDirty)
		{
			g.setColor(fillColor);
			g.fillRect(0, 0, screenWidth, viewHeight);
			if (backImage != null)
			{
				g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (cursorImage != null)
			{
				if (flags[0])
				{
					g.drawImage(cursorImage, panelX + panelWidth, panelY + panelHalfHeight, Graphics.LEFT | Graphics.VCENTER);
				}
				else
				{
					g.drawImage(cursorImage, cx, panelY - 1, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			backImage = null;
			cursorImage = null;
			screenDirty = false;
		}
		if (frameImage != null)
		{
			g.drawImage(frameImage, cx, panelY, Graphics.HCENTER | Graphics.VCENTER);
		}
		else
		{
			g.setColor(fillColor);
			g.fillRect(panelX - 1, panelY - 1, panelWidth + 2, panelHeight + 2);
		}
		g.setClip(panelX, panelY, panelWidth, panelHeight);
		if (flags[1])
		{
			if (flags[0])
			{
				g.drawImage(fillImage, panelX, maxY - progressPixels, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(fillImage, panelX - panelWidth + progressPixels, panelY, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.setColor(fillColor);
			g.fillRect(panelX, panelY, panelWidth, panelHeight);
			g.setColor(textColor);
			if (flags[0])
			{
				g.fillRect(panelX, maxY - progressPixels, panelWidth, progressPixels);
			}
			else
			{
				g.fillRect(panelX, panelY, progressPixels, panelHeight);
			}
		}
		if (title != null)
		{
			drawLabel(title, cx, maxY - titleOffset, Graphics.BOTTOM | Graphics.HCENTER, g, textColor, fillColor, -1, 1, -1, 1);
		}
		g.setClip(0, 0, screenWidth, viewHeight);
	}

/**
 * The first paints clear the screen, draw the top banner and move midImage down by fadeStep until
 * it rests at areaY - 1. needsRedraw clears on the paint after that. The option area is redrawn
 * every call. With needsUpdate, the arrows shift 1 pixel for half of each ten-paint blinkCounter
 * cycle, and labels slide according to slideCount.
 */
public static void paintDataMenu(final Graphics g, final boolean needsUpdate)
	{
		if (needsRedraw)
		{
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, viewHeight);
			if (topBanner != null)
			{
				g.drawImage(topBanner, screenWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (midImage != null)
			{
				if (fadeY > 0)
				{
					g.drawImage(midImage, areaX + halfAreaWidth, fadeY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (fadeStep == 0)
				{
					needsRedraw = false;
				}
				fadeY += fadeStep;
				if (fadeY >= areaY)
				{
					fadeY = areaY - 1;
					fadeStep = 0;
				}
			}
			else
			{
				needsRedraw = false;
			}
		}
		g.setColor(bgColor);
		g.fillRect(areaX, areaY, areaWidth, areaHeight);
		if (bottomBanner != null)
		{
			g.drawImage(bottomBanner, areaX, areaY, Graphics.TOP | Graphics.LEFT);
		}
		if (needsUpdate)
		{
			final int phase = (blinkCounter < 50) ? 1 : 0;
			final int cx = areaX + halfAreaWidth;
			final int baseY = areaY + areaHeight;
			int leftX = areaX;
			int availW = areaWidth;
			if (leftIcon != null)
			{
				g.drawImage(leftIcon, areaX + 5 + phase, baseY - halfLineHeight - iconPadding, Graphics.LEFT | Graphics.VCENTER);
				leftX += leftIcon.getWidth() + 5;
				availW -= leftIcon.getWidth() + 5;
			}
			if (rightIcon != null)
			{
				g.drawImage(rightIcon, areaX + areaWidth - 6 - phase, baseY - halfLineHeight - iconPadding, Graphics.RIGHT | Graphics.VCENTER);
				availW -= rightIcon.getWidth() + 5;
			}
			blinkCounter += 10;
			if (blinkCounter >= 100)
			{
				blinkCounter = 0;
			}
			g.setClip(leftX, areaY, availW, areaHeight);

			byte itemIdx = dataTable[currentPage][1];
			if (itemIdx >= 0)
			{
				drawLabel(labels[itemIdx], cx, areaY + iconPadding, Graphics.TOP | Graphics.HCENTER, g, itemColor, bgColor, -1, 1, -1, 1);
			}
			itemIdx = getLabelIndex(cursorIndex);
			if (itemIdx >= 0)
			{
				drawLabel(labels[itemIdx], cx + slideCount * stepX, baseY - iconPadding, Graphics.BOTTOM | Graphics.HCENTER, g, itemColorFor(cursorIndex), bgColor, -1, 1, -1, 1);
				// A disabled item is crossed by two lines in the background colour.
				if (itemColorFor(cursorIndex) == disabledColor)
				{
					int lineY = baseY - lineHeight - iconPadding + 1;
					final int halfW = textWidth(labels[itemIdx]) >> 1;
					g.setColor(bgColor);
					g.drawLine(cx - halfW, lineY, cx + halfW, lineY);
					lineY += 3;
					g.drawLine(cx - halfW, lineY, cx + halfW, lineY);
				}
			}
			if (slideCount > 0)
			{
				itemIdx = getLabelIndex(previousCursor);
				if (itemIdx >= 0)
				{
					drawLabel(labels[itemIdx], cx + slideCount * stepX - slideOffset, baseY - iconPadding, Graphics.BOTTOM | Graphics.HCENTER, g, itemColorFor(previousCursor), bgColor, -1, 1, -1, 1);
				}
				if (itemColorFor(previousCursor) == disabledColor)
				{
					final int lineY = baseY - lineHeight - iconPadding + 1;
					final int halfW = textWidth(labels[itemIdx]) >> 1;
					g.setColor(bgColor);
					g.drawLine(cx - halfW, lineY, cx + halfW, lineY);
					g.drawLine(cx - halfW, lineY + 3, cx + halfW, lineY + 3);
				}
				--slideCount;
			}
			g.setClip(0, 0, screenWidth, viewHeight);
		}
	}

/**
 * Draws with the bitmap font through drawString, so glyph colours come from fontImage.
 */
public static void drawLabel(final String text, final int x, final int y, final int align, final Graphics g, final int color, final int bgColor, final int unused1, final int unused2, final int unused3, final int unused4)
	{
		drawString(g, text, x, y, align);
	}

/**
 * Writes the whole buffer, not just up to bufferPos. If the store already holds a record, the
 * store is deleted and recreated so record 1 is replaced. Returns false when there is no buffer or
 * any store call throws.
 */
public static boolean saveRecord(final String name)
	{
		RecordStore store = null;
		boolean ok = false;
		if (buffer == null)
		{
			return false;
		}
		try
		{
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 1)
			{
				store.closeRecordStore();
				store = null;
				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			ok = true;
		}
		catch (Exception e)
		{
			ok = false;
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception closeError)
			{
			}
		}
		store = null;
		return ok;
	}

/**
 * Sum of advances, including the gap after the last character.
 */
public static int textWidth(final String str)
	{
		int pixels = 0;
		for (int i = 0, count = str.length(); i < count; ++i)
		{
			pixels += charAdvance(str.charAt(i));
		}
		return pixels;
	}

public static void markTime()
	{
		frameStartMillis = System.currentTimeMillis();
	}

/**
 * Sleeps the rest of the budget measured from markTime: a 12 ms frame with a 30 ms budget sleeps
 * 18 ms.
 */
public static void sleepFrame(final long budget)
	{
		frameEndMillis = System.currentTimeMillis();
		if (frameEndMillis - frameStartMillis < budget)
		{
			try
			{
				Thread.sleep(budget - frameEndMillis + frameStartMillis);
			}
			catch (Exception e)
			{
			}
		}
		frameStartMillis = frameEndMillis;
	}

/**
 * Each output byte is input byte i + 3 XORed with the key, and the key then rises by one, wrapping
 * within a byte. buffer must hold at least length + 3 bytes.
 */
protected static byte[] decodeData(final byte[] buffer)
	{
		if (buffer == null)
		{
			return null;
		}
		// big-endian length in the first two bytes, key byte in the third
		final int decodedLen = unsignedByte(buffer[1]) + 256 * unsignedByte(buffer[0]);
		final byte[] decoded = new byte[decodedLen];
		byte dkey = buffer[2];
		for (int i = 0; i < decodedLen; i++)
		{
			decoded[i] = (byte) (buffer[i + 3] ^ dkey);
			++dkey;
		}
		return decoded;
	}

/**
 * Replaces any previous buffer and starts writing at position 0.
 */
public static boolean allocBuffer(final int size)
	{
		try
		{
			buffer = null;
			buffer = new byte[size];
			bufferPos = 0;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

/**
 * The resource stores six bytes per glyph in sequence, which are transposed into one row per
 * metric. lineHeight is taken from the height of '?'.
 */
private static void loadFontMetrics()
	{
		final byte[] srcFont = readResource("cf", fontDataSize);
		glyphMetrics = new byte[6][charCount + 2];
		int pos = 0;
		for (int gi = 0; gi < charCount; ++gi)
		{
			for (int li = 0; li < 6; ++li)
			{
				glyphMetrics[li][gi] = srcFont[pos];
				++pos;
			}
		}
		lineHeight = glyphMetrics[3][glyphIndex(63)];
		halfLineHeight = lineHeight >> 1;
	}

/**
 * On failure fontImage stays null, so the next ensureResources call tries again.
 */
private static void loadFontImage()
	{
		try
		{
			fontImage = Image.createImage("/fnt.png");
		}
		catch (Exception e)
		{
		}
	}

/**
 * Makes pollSelection return -1 on its next pass.
 */
public static void stopMenu()
	{
		items = null;
		backgroundImage = null;
		finished = true;
		dirty = true;
	}

public static void releaseFontData()
	{
		glyphMetrics = null;
		fontImage = null;
	}

/**
 * Frees the text panel's layout data. keyFlags must be recreated by initTextPanel before the key
 * sequence can complete again.
 */
public static void clearTextPanel()
{
	chars = null;
	lineTable = null;
	pageLines = null;
	keyFlags = null;
	iconImage = null;
	pageCount = -1;
}

/**
 * Resets the progress screen, so updateProgress does nothing until the next initPanelFrame.
 */
public static void clearPanelFrame()
{
	title = null;
	backImage = frameImage = cursorImage = null;
	totalLength = progressMillis = 0;
	flags = null;
	fillImage = null;
	screenDirty = true;
}

/**
 * Drops the option-menu table and images; needsRedraw makes the next menu repaint its full
 * background.
 */
public static void clearMenuData()
	{
		needsRedraw = true;
		areaWidth = areaHeight = 0;
		topBanner = bottomBanner = midImage = leftIcon = rightIcon = null;
		dataTable = null;
		labels = null;
	}

/**
 * After this call the read methods return their defaults and saveRecord returns false.
 */
public static void clearBuffer()
	{
		buffer = null;
		bufferPos = 0;
	}

}
