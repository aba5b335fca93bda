package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .nfont file, big-endian:
 *
 * <pre>
 * byte  fontHeight, lineSpacing
 * int   colour 0xRRGGBB
 * short glyphs, then glyphs x (char, byte width)
 * then fontHeight rows of the glyphs side by side, one bit a pixel, the first pixel in the high
 * bit, each row padded to whole bytes
 * </pre>
 *
 * Anchors are the Graphics ones: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32.
 */
public final class TextRenderer {
	public int     fontHeight;
	public int     lineSpacing;

	private char[] chars;
	private int[]  widths;
	private int[]  offsets;
	private Image  strip;

	public static TextRenderer create(byte[] data) {
		TextRenderer font = new TextRenderer();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			font.fontHeight = in.readByte();
			font.lineSpacing = in.readByte();
			// The file holds no alpha, so glyph pixels are forced opaque and the rest stay
			// transparent.
			int colour = 0xFF000000 | in.readInt();
			int count = in.readShort();
			font.chars = new char[count];
			font.widths = new int[count];
			font.offsets = new int[count];
			int stripWidth = 0;
			for (int i = 0; i < count; i++) {
				font.chars[i] = in.readChar();
				font.widths[i] = in.readUnsignedByte();
				// Glyphs sit side by side in one strip; offsets gives each one's left edge.
				font.offsets[i] = stripWidth;
				stripWidth += font.widths[i];
			}
			// Rows are padded to whole bytes: a 100-pixel strip takes 13 bytes a row.
			int rowBytes = (stripWidth + 7) >> 3;
			int[] argb = new int[stripWidth * font.fontHeight];
			for (int y = 0; y < font.fontHeight; y++) {
				byte[] row = new byte[rowBytes];
				in.readFully(row);
				for (int x = 0; x < stripWidth; x++) {
					if ((row[x >> 3] & (0x80 >> (x & 7))) != 0) {
						argb[y * stripWidth + x] = colour;
					}
				}
			}
			font.strip = Image.createRGBImage(argb, stripWidth, font.fontHeight, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return font;
	}

	private int glyph(char c) {
		// Linear search; a character not in the font gives -1 and is skipped with zero width.
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private int width(char[] text, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			int k = glyph(text[i]);
			w += k < 0 ? 0 : widths[k];
		}
		return w;
	}

	private void drawLine(Graphics g, char[] text, int from, int to, int x, int y) {
		for (int i = from; i < to; i++) {
			int k = glyph(text[i]);
			if (k < 0) {
				continue;
			}
			g.drawRegion(strip, offsets[k], 0, widths[k], fontHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += widths[k];
		}
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and at '\n'.
	 *
	 * @return per line its first character and the one after its last
	 */
	public short[][] wrap(char[] text, int width) {
		// Every line but the last uses at least one character, so text.length + 1 lines always
		// fit.
		short[][] lines = new short[text.length + 1][];
		int count = 0;
		int start = 0;
		// Uses <= so an empty text, or one ending in '\n', still yields a final empty line.
		while (start <= text.length) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') {
					lastSpace = end;
				}
				// end > start keeps at least one character per line, even one wider than the box.
				if (width(text, start, end + 1) > width && end > start) {
					break;
				}
				end++;
			}
			int next = end + 1;
			// Broken mid-line: end at the last space and drop it; with no space, the character
			// that overflowed starts the next line.
			if (end < text.length && text[end] != '\n' && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < text.length && text[end] != '\n') {
				next = end;
			}
			// Positions are stored as short, so texts must stay under 32768 characters.
			lines[count++] = new short[] { (short) start, (short) end };
			start = next;
		}
		short[][] result = new short[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/**
	 * Draws lines first to first + count - 1 of a wrapped text from y down, each placed in the
	 * width by the anchor's horizontal part.
	 */
	public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		for (int i = first; i < lines.length && i < first + count; i++) {
			int w = width(text, lines[i][0], lines[i][1]);
			// HCENTER is tested before RIGHT, so an anchor with both centres.
			int lx = (anchor & Graphics.HCENTER) != 0 ? x + ((width - w) >> 1) : (anchor & Graphics.RIGHT) != 0 ? x + width - w : x;
			drawLine(g, text, lines[i][0], lines[i][1], lx, y);
			y += fontHeight + lineSpacing;
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	/**
	 * Wraps the text to the box's width and places it in the box by the anchor.
	 */
	public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrap(text, width);
		// The last line adds no spacing below it.
		int h = lines.length * (fontHeight + lineSpacing) - lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (height - h) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += height - h;
		}
		drawWrapped(g, text, lines, x, y, width, anchor, 0, lines.length);
	}

	/**
	 * Draws the text with the anchor's point at (x, y).
	 */
	public void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		int w = width(chars, 0, chars.length);
		int left = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
		// A box exactly as wide as the text keeps it on one line unless it holds '\n'.
		drawText(g, chars, left, y - ((anchor & Graphics.VCENTER) != 0 ? fontHeight >> 1 : (anchor & Graphics.BOTTOM) != 0 ? fontHeight : 0), w, fontHeight, Graphics.LEFT | Graphics.TOP);
	}
}
