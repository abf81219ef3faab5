/*
 * Lays out and draws a scrolling page of text with inline markup tags for colour, bold, bullets,
 * dashes, spacing, rules and images, holding all state in static fields. setTextFromResource reads
 * the text and calls layout, which splits it into lines and records each line's character range
 * and height in lineBounds and lineHeights. paint then uses those ranges: drawLines clips to the
 * text area and walks the visible lines through drawLine, and drawScrollBar sizes a thumb from
 * scrollPos. handleKey and scrollLines move scrollPos one line at a time, using lineAt to measure
 * whole pages of line heights, so layout must run before any paint or key handling.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextPager {

	private static Font font;
	private static String text;

	private static int textWidth,
					   areaHeight,
					   lineHeight,
					   linesPerPage;

	private static int scrollPos;
	/**
	 * Vertical offset added to every y coordinate when drawing; set only by setTop, and separate
	 * from layout's own top parameter.
	 */
	private static int top = 0;

	/**
	 * Capacity of 256 lines; lineBounds holds a start and end character index per line at [2n] and
	 * [2n+1], the end being exclusive.
	 */
	private static short[] lineHeights = new short[256],
			lineBounds = new short[256 * 2];

	private static int lineCount;

	private static int backgroundColor;
	private static int[] colors = new int[4];
	private static int colorIndex;
	private static boolean bold = false;

	private static int scrollX, scrollY;
	private static int scrollWidth, scrollHeight;
	private static int
			trackColor,
			thumbColor,
			borderColor;

	private static Image[] images = new Image[16];

	/**
	 * Scratch buffer shared by layout and drawLine for the body of one tag, from the character
	 * after '<' up to and including '>', padded with spaces.
	 */
	private static char[] tagBuffer = new char[20];

	public TextPager() {
	}

	public static void setBackground(int background) {
		backgroundColor = background;
	}

	public static void setColors(int color0, int color1, int color2, int color3) {
		colors[0] = color0;
		colors[1] = color1;
		colors[2] = color2;
		colors[3] = color3;
	}

	public static void setTop(int num) {
		top = num;
	}

	public static void clearText() {
		text = null;
		System.gc();
	}

	public static void initScrollBar() {
		setScrollBounds(textWidth, 0, 6, areaHeight);
	}

	public static void setScrollColors(int trackColor, int thumbColor, int borderColor) {
		TextPager.trackColor = trackColor;
		TextPager.thumbColor = thumbColor;
		TextPager.borderColor = borderColor;
	}

	public static void setScrollBounds(
			int x, int y, int width, int height) {

		scrollX = x;
		scrollY = y;
		scrollWidth = width;
		scrollHeight = height;
	}

	public static void setImage(int index, Image image) {
		if (index >= images.length) return;
		images[index] = image;
	}

	public static void resetScroll() {
		scrollPos = 0;
	}

	/**
	 * Key 2 scrolls up one line and key 3 down one; returns 1 only when scrollPos actually
	 * changed, so the caller knows to repaint, and 0 for any other key.
	 */
	public static int handleKey(int key) {
		int result = 0;

		boolean doPaint = false;

		switch (key) {
			case 2:
				doPaint = scrollLines(-1);
				break;
			case 3:
				doPaint = scrollLines(1);
				break;
			default:
				break;
		}

		if (doPaint) {
			result = 1;
		}

		return result;
	}

	public static void paint(Graphics g) {
		Font originalFont = g.getFont();
		g.setFont(font);

		drawLines(g);
		drawScrollBar(g);

		g.setFont(originalFont);
	}

	public static void setTextFromResource(Object owner, String path, Font font, int left, int top, int width, int height) {
		// Dropping the old string before reading lets it be collected while the new one is built.
		text = null;
		System.gc();

		text = readText(owner, path);

		layout(text, font, left, top, width);
	}

	protected static void layout(String text, Font font, int left, int top, int width) {
		TextPager.font = font;
		TextPager.text = text;
		textWidth = left - width;
		// The parameter named top becomes the text area height here; the static top used for
		// drawing offsets is left unchanged.
		areaHeight = top;
		lineHeight = font.getHeight();

		// Lines per page for the scroll bar, counting one pixel of spacing per line: a 40 pixel
		// area with a 12 pixel font gives 40 / 13 = 3.
		linesPerPage = top / (lineHeight + 1);

		lineCount = 0;

		int textLen = TextPager.text.length();

		for (int i = 0, lineH, charPos, lineX; i < textLen;) {

			lineX = 0;
			lineH = lineHeight;
			charPos = i;

			char ch;

			BREAK_LOOP:
			while (i < textLen) {
				boolean tagFound = false;

				boolean pauseLineBreak = false;

				int charStart = i;
				ch = text.charAt(i++);

				// Tag widths here must match the advances drawLine uses for the same tags, or
				// wrapped lines will not fit when drawn.
				if (ch == '<') {
					for (int j = 0; j < tagBuffer.length; ++j) {
						tagBuffer[j] = ' ';
					}

					for (int j = 0; j < tagBuffer.length; ++j) {
						tagBuffer[j] = text.charAt(i + j);
						if (tagBuffer[j] == '>') {
							i += j + 1;
							break;
						}
					}

					switch (tagBuffer[0]) {
						case '-':
							lineX += 0x10;
							break;
						case '.':
							lineX += 0x0C;
							break;
						case '@':
							switch (tagBuffer[1]) {
								case 'L':
									lineX += 0x0D;
									break;
								case 'M':
									lineX += 0x0B;
									break;
								case 'S':
									lineX += 0x0B;
									break;
							}
							break;
						case 'I':
							int imageIndex = 0;

							if ('0' <= tagBuffer[1] && tagBuffer[1] <= '9') {
								imageIndex = tagBuffer[1] - '0';
							} else if ('A' <= tagBuffer[1] && tagBuffer[1] <= 'F') {
								imageIndex = 0xA + (tagBuffer[1] - 'A');
							}

							int imageW, imageH;
							// A bare tag such as <I3> uses the whole image; otherwise three-digit
							// fields give source x, y, width and height at buffer offsets 3, 7, 11
							// and 15, and only width and height matter for layout.
							if (tagBuffer[2] == '>') {
								imageW = images[imageIndex].getWidth();
								imageH = images[imageIndex].getHeight();
							} else {
								imageW = parseNumber(tagBuffer, 3 + 8);
								imageH = parseNumber(tagBuffer, 3 + 12);
							}

							// an overflowing image moves to the next line unless it starts the line
							lineX += imageW;
							if (lineX > textWidth) {
								pauseLineBreak = true;
								if (lineX > imageW) {
									i = charStart;
								} else {
									lineH = Math.max(imageH, lineH);
								}
							} else {
								lineH = Math.max(imageH, lineH);
							}
							tagFound = true;

							break;
						case 'S':
							if ('0' <= tagBuffer[2] && tagBuffer[2] <= '9') {
								lineX += tagBuffer[2] - '0';
							} else if ('A' <= tagBuffer[2] && tagBuffer[2] <= 'F') {
								lineX += 0xA + (tagBuffer[2] - 'A');
							} else {
								lineX += 0xC;
							}
							break;
						case 'K':
							lineX += 0xC;
							break;
					}
				} else if (ch == '\n') {
					break;
				} else {
					lineX += font.charWidth(ch);
				}

				if (pauseLineBreak) {
					break;
				}

				// A space, a slash or an image is a break point: the next word is measured ahead
				// to decide whether it still fits on this line.
				if (ch == ' ' || ch == '/' || tagFound) {
					int wordX = lineX;

					boolean scanCompleted = true;
					boolean inTag = false;
					boolean inColorTag = false;

					BREAK_SEARCH_LOOP:
					for (int p = i; p < text.length(); ++p) {
						char next = text.charAt(p);

						if (wordX > textWidth - 10) {
							scanCompleted = false;
							break BREAK_SEARCH_LOOP;
						}
						// Inside a colour tag pair a slash does not end the word, so the closing
						// </C> is not taken as a break.
						if ((next == ' ' || (!inColorTag && next == '/')) || next == '\n') {
							break BREAK_SEARCH_LOOP;
						}

						// Characters of <C...> and its closing tag add no width; only the text
						// between them is measured.
						if (next == '<' && text.charAt(p + 1) == 'C') {
							inTag = true;
						} else if (inTag) {
							if (next == '>') {
								if (!inColorTag) {
									inTag = false;
									inColorTag = true;
								} else {
									inTag = false;
									inColorTag = false;
								}
							}
						} else if (inColorTag && next == '<') {
							inTag = true;
						} else {
							wordX += font.charWidth(next);
						}
					}

					// The lookahead stops early only once the word passes the margin, so the line
					// ends right after this break point and the word starts the next line.
					if (wordX > textWidth - 10) {
						if (!scanCompleted) {
							break BREAK_LOOP;
						}
					}
				}

				// Any other character crossing the margin is pushed to the next line by rewinding
				// to its start, but these commas and full stops may hang past the margin so a line
				// never starts with them.
				if (lineX > textWidth - 10
						&& (
						ch != 0x3001 && ch != 0x3002 && ch != 0xFF64 && ch != 0xFF61 && ch != ',' && ch != '.'
				)) {
					i = charStart;
					break BREAK_LOOP;
				}
			}

			// Text beyond 256 lines is not laid out at all.
			if (lineCount >= lineHeights.length) break;
			lineBounds[lineCount * 2 + 0] = (short) charPos;
			lineBounds[lineCount * 2 + 1] = (short) i;
			lineHeights[lineCount] = (short) lineH;
			++lineCount;
		}
		setScrollBounds(textWidth, 0, width, areaHeight);
		resetScroll();
	}

	/**
	 * The resource starts with a one-byte count, followed by that many modified-UTF-8 strings
	 * joined in order; any exception yields a single space instead.
	 */
	private static String readText(Object owner, String textPath) {
		String string = "";
		InputStream is = null;
		try {
			is = owner.getClass().getResourceAsStream(textPath);
			DataInputStream dis = new DataInputStream(is);
			int count = dis.read();
			for (int i = 0; i < count; i++) {
				string += dis.readUTF();
			}
			return string;
		} catch (Exception e) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		return " ";
	}

	/**
	 * Scrolling is refused when the whole text fits in one page; otherwise the position is clamped
	 * between 0 and the first line of the last full page, and true is returned only on a change.
	 */
	protected static boolean scrollLines(int num) {
		if (lineAt(0, 1) < 0) {
			return false;
		}

		int previousScrollPosition = scrollPos;
		scrollPos += num;

		if (scrollPos < 0) {
			scrollPos = 0;
		}

		if (lineAt(scrollPos, 1) < 0) {
			scrollPos = lineAt(lineCount, -1);
		}

		if (scrollPos != previousScrollPosition) {
			return true;
		}
		return false;
	}

	/**
	 * With num 1, returns the line at which the summed heights, each plus one pixel, starting from
	 * begin first reach areaHeight, or -1 if they never do; with 40 pixels and 12 pixel lines,
	 * lineAt(0, 1) sums 13, 26, 39, 52 and returns 3.
	 */
	protected static int lineAt(int begin, int num) {
		if (num == 0) return begin;
		if (begin <= 0 && num < 0) return -1;

		int pages = 0, sum = 0;
		int i = begin;

		if (num >= 0) {
			do {
				sum += lineHeights[i] + 1;
				if (sum >= areaHeight) {
					pages++;
					sum = 0;
				}
				if (pages >= num) return i;
				i++;
			} while (i < lineCount);

			return -1;
		} else {
			// Walking backward, pages counts down from 0.
			do {
				sum += lineHeights[i - 1] + 1;
				if (sum >= areaHeight) {
					pages--;
					sum = 0;
				}
			} while (pages > num && --i > 0);
		}

		return i;
	}

	protected static void drawLines(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(0, top, textWidth, areaHeight);

		g.setColor(backgroundColor);
		g.fillRect(0, top, textWidth, areaHeight);

		bold = false;

		colorIndex = 0;
		g.setColor(colors[colorIndex]);

		// Replays the line above the view without drawing, so colour and bold tags there, which
		// run even when invisible, set the state for the first visible line.
		drawLine(g, scrollPos - 1, 0, false);

		int y = 0;
		int begin = scrollPos;
		int end = lineAt(scrollPos, 1);

		// When no full page remains below scrollPos, drawing runs to the last line; the loop bound
		// end + 1 then asks for index lineCount, which drawLine answers with lineHeight without
		// drawing.
		if (end < 0) {
			end = lineCount;
		}

		for (int i = begin; i < end + 1; ++i) {
			y += drawLine(g, i, y, true) + 1;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns the height the line needs: the font height or the tallest image drawn on it; spacing
	 * tags only advance lineX when visible, and hidden passes draw nothing.
	 */
	protected static int drawLine(Graphics g, int lineIndex, int y, boolean visible) {
		int lineH = lineHeight;

		if (lineIndex < 0 || lineCount <= lineIndex) return lineH;

		short from = lineBounds[lineIndex * 2 + 0];
		short to = lineBounds[lineIndex * 2 + 1];

		for (int k = from, lineX = 0, lineY = y; k < to;) {
			char ch = text.charAt(k++);

			if (ch == '<') {
				for (int j = 0; j < tagBuffer.length; ++j) {
					tagBuffer[j] = ' ';
				}

				for (int j = 0; j < tagBuffer.length; ++j) {
					tagBuffer[j] = text.charAt(k + j);
					if (tagBuffer[j] == '>') {
						k += j + 1;
						break;
					}
				}

				switch (tagBuffer[0]) {
					case 'C':
						// The digit after C selects one of the four colours set by setColors.
						colorIndex = tagBuffer[1] - '0';
						g.setColor(colors[colorIndex]);
						break;
					case '.':
						if (!visible) {
							break;
						}
						g.fillRect(lineX + 1, top + lineY + lineHeight / 2 - 1, 2, 2);
						g.fillRect(lineX + 5, top + lineY + lineHeight / 2 - 1, 2, 2);
						g.fillRect(lineX + 9, top + lineY + lineHeight / 2 - 1, 2, 2);
						lineX += 0xC;
						break;
					case '-':
						if (!visible) {
							break;
						}
						g.fillRect(lineX + 2, top + lineY + lineHeight / 2 - 1, 0xC, 1);
						lineX += 0x10;
						break;
					case '@':
						if (!visible) {
							break;
						}
						switch (tagBuffer[1]) {
							case 'L':
								g.drawRect(lineX + 2, top + lineY + lineHeight / 2 - 4, 8, 8);
								g.fillRect(lineX + 4, top + lineY + lineHeight / 2 - 2, 5, 5);
								lineX += 0xD;
								break;
							case 'M':
								g.fillRect(lineX + 2, top + lineY + lineHeight / 2 - 3, 7, 7);
								lineX += 0xB;
								break;
							case 'S':
								g.fillRect(lineX + 3, top + lineY + lineHeight / 2 - 2, 5, 5);
								lineX += 0xB;
								break;
						}
						break;
					case 'B':
						switch (tagBuffer[1]) {
							case 'R':
								bold = true;
								break;
							case '>':
								bold = true;
								break;
						}
						break;
					case '/':
						switch (tagBuffer[1]) {
							case 'B':
								bold = false;
								break;
							case 'C':
								colorIndex = 0;
								g.setColor(colors[colorIndex]);
								break;
						}
						break;
					case 'I':
						int imageIndex = 0;
						int imageX = 0, imageY = 0, imageW, imageH;

						if (!visible) {
							break;
						}

						if ('0' <= tagBuffer[1] && tagBuffer[1] <= '9') {
							imageIndex = tagBuffer[1] - '0';
						} else if ('A' <= tagBuffer[1] && tagBuffer[1] <= 'F') {
							imageIndex = 0xA + (tagBuffer[1] - 'A');
						}

						if (tagBuffer[2] == '>') {
							imageW = images[imageIndex].getWidth();
							imageH = images[imageIndex].getHeight();
						} else {
							imageX = parseNumber(tagBuffer, 3);
							imageY = parseNumber(tagBuffer, 3 + 4);
							imageW = parseNumber(tagBuffer, 3 + 8);
							imageH = parseNumber(tagBuffer, 3 + 12);
						}

						drawImagePart(g, images[imageIndex], lineX, lineY, imageX, imageY, imageW, imageH);
						lineX += imageW;
						lineH = Math.max(lineH, imageH);

						break;
					case 'H':
						if (!visible) {
							break;
						}
						switch (tagBuffer[1]) {
							case 'R':
								// <HR
								g.drawLine(lineX + 1, top + lineY + lineHeight / 2, lineX + textWidth - 2, top + lineY + lineHeight / 2);
								break;
						}
						break;
					case 'S':
						if (!visible) {
							break;
						}
						switch (tagBuffer[1]) {
							case 'P':
								if ('0' <= tagBuffer[2] && tagBuffer[2] <= '9') {
									lineX += tagBuffer[2] - '0';
								} else if ('A' <= tagBuffer[2] && tagBuffer[2] <= 'F') {
									lineX += 0xA + (tagBuffer[2] - 'A');
								} else {
									lineX += 0xC;
								}
								break;
						}
						break;
				}
			} else if (ch == '\n' || ch == '\r' || ch == '\t') {
			} else if (visible) {
				// Bold is simulated by drawing the character a second time one pixel to the right.
				g.drawChar(ch, lineX + 2, top + lineY, Graphics.TOP | Graphics.LEFT);
				if (bold) {
					g.drawChar(ch, lineX + 1 + 2, top + lineY, Graphics.TOP | Graphics.LEFT);
				}
				lineX += font.charWidth(ch);
			}
		}

		return lineH;
	}

	protected static void drawScrollBar(Graphics g) {
		if (lineCount == 0) {
			g.setColor(backgroundColor);
			g.fillRect(scrollX, top, scrollWidth, areaHeight);
			return;
		}

		if (lineAt(0, 1) < 0) {
			g.setColor(backgroundColor);
			g.fillRect(scrollX, top, scrollWidth, areaHeight);
			return;
		}

		// The thumb spans the visible lines in proportion to lineCount: with 20 lines, 5 per page,
		// scrollPos 3 and a 100 pixel track, it runs from 15 to 40.
		int viewTop = Math.min(scrollPos, Math.max(lineCount - linesPerPage, 0));
		int thumbTop = scrollHeight * viewTop / lineCount;
		int viewBottom = Math.min(scrollPos + linesPerPage, lineCount);
		int thumbBottom = scrollHeight * viewBottom / lineCount;

		g.setColor(trackColor);
		g.fillRect(scrollX, top + scrollY, scrollWidth, scrollHeight);

		g.setColor(thumbColor);
		g.fillRect(scrollX, top + scrollY + thumbTop, scrollWidth, thumbBottom - thumbTop);

		g.setColor(borderColor);
		g.drawRect(scrollX, top + scrollY, scrollWidth, scrollHeight);
	}

	/**
	 * Clips to the target rectangle and shifts the whole image so that the source point lands at
	 * the target, showing only that part; anchor 0 places it by its top-left corner.
	 */
	protected static void drawImagePart(Graphics g, Image image, int targetX, int targetY, int sourceX, int sourceY, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(targetX, top + targetY, width, height);
		g.drawImage(image, targetX - sourceX, top + targetY - sourceY, 0);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Reads three decimal digits: "045" gives (0 * 10 + 4) * 10 + 5 = 45.
	 */
	protected static int parseNumber(char[] src, int offset) {
		return ((src[offset] - '0') * 10 + (src[offset + 1] - '0')) * 10 + (src[offset + 2] - '0');
	}
}
