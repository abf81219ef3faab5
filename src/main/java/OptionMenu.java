/*
 * Draws and drives a scrolling options menu on an LCDUI Graphics, showing at most seven enabled
 * items at a time, while type-4 items open a text dialog run by TextPager. handleKey moves the
 * selection over enabled items with wraparound and stores the old and new rows in cursorState.
 * paint then redraws the header (id 0), the whole body (id 1), or only the two changed rows (id
 * 2). The full paint moves scrollTop to follow the selection, and scroll, dialog and cursor state
 * are static, so all instances share them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class OptionMenu {
	private MenuItem[] items;

	private int width;
	private int height;

	public int selected;

	/**
	 * Refreshed only by setSelected, yet the scroll rules and scrollbar in paint read it.
	 */
	private static int enabledCount = 0;
	/**
	 * Position of the window's first row among enabled items, not an item index; setSelected
	 * resets it to 0.
	 */
	private static int scrollTop = 0;

	private String title;

	private Image image;
	private Image background;

	private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int lineHeight = itemFont.getHeight();
	private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * While true, handleKey sends keys to TextPager and paint shows the text instead of rows.
	 */
	private static boolean dialogOpen = false;

	private static final Font dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int translateX;
	private int translateY;

	/**
	 * Raised in paint the first time the font is taller, e.g. lineHeight 24 makes rowHeight 24 and
	 * headerHeight 25, and both stay raised.
	 */
	private static int headerHeight = 20;
	private static int rowHeight = 22;

	// [0][*]: row positions, [1][*]: item indices; [*][0] current, [*][1] previous
	private static int[][] cursorState = new int[2][2];
	private static boolean skipRedraw = false;

	int highlightColor = 26214;
	int highlightShadowColor = 13107;

	private static int colorDark = 4210800;
	private static int colorGray = 9474256;
	private static int colorWhite = 16777215;
	private static int colorLight = 15790320;

	private static int reserved = 0;

	OptionMenu(MenuItem[] _items, Image _image, int _width, int _height) {
		items = _items;
		width = _width;
		// Every clip, the body fill and the background centring use this reduced height, e.g. 320
		// passed gives 294.
		height = _height - 26;
		image = _image;
		selected = 0;

	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Only clears flags; enabledCount keeps its old count until setSelected runs.
	 */
	public void clearItemFlags() {
		for (int i = 0; i < items.length; i++) {
			items[i].enabled = false;
		}

	}

	public boolean isDialogOpen() {
		return dialogOpen;
	}

	public static void setCanvasImage(int type, Image image) {

		TextPager.setImage(type, image);
	}

	/**
	 * Loads the named text into TextPager, placing its top 3 pixels below headerHeight and leaving
	 * headerHeight plus 4 out of the height.
	 */
	private void showDialog(String name) {
		TextPager.setBackground(0);
		TextPager.setTop(headerHeight + 3);
		TextPager.setColors(0xFFFFFF, 0x8888FF, 0xFF00, 0xFFFF);
		TextPager.setTextFromResource(this, name, dialogFont, width, height
				- headerHeight - 4, 7, 1);
		TextPager.initScrollBar();
		TextPager.setScrollColors(0x3333, 0xFF33, 0x339966);
		TextPager.resetScroll();

	}

	/**
	 * Run this after every change of enabled flags, since the scroll rules need the new count.
	 */
	public void setSelected(int num) {
		scrollTop = 0;
		enabledCount = 0;
		for (int i = 0; i < items.length; i++)
			if (items[i].enabled)
				enabledCount++;
		selected = num;
	}

	/**
	 * Maps an item index to its row in the whole list, before scrolling, e.g. with items 0, 2 and 3
	 * enabled, index 3 gives row 2.
	 */
	private int countEnabledBefore(int index) {
		int count = 0;
		for (int i = 0; i < index; i++)
			if (items[i].enabled)
				count++;
		return count;
	}

	public int getSelected() {

		return selected;
	}

	/**
	 * Codes: 1 opens a type-4 item's dialog, 2 moves up, 3 moves down. Returns the selected index,
	 * or 0 whenever a dialog is open, where 2 and 3 scroll the text and 6 closes it.
	 */
	public int handleKey(byte direction) {
		boolean cont = true;

		if (dialogOpen) {
			if (direction == 2 || direction == 3) {
				TextPager.handleKey(direction);
			} else if (direction == 6) {
				dialogOpen = false;
				TextPager.clearText();
			}
			return 0;
		}

		switch (direction) {
		case 1:
			switch (items[selected].type) {

			case 4:
				showDialog(items[selected].optionText);
				dialogOpen = true;
				// paint(id 2) reads this only with the dialog closed, so it takes effect on the
				// first partial paint after key 6 closes it, which then draws nothing.
				skipRedraw = true;

				return selected;

			default:
				break;
			}
			break;
		case 2: // up
			// Column 1 keeps the old row, relative to the window, and the old index for paint(id
			// 2) to erase.
			cursorState[0][1] = countEnabledBefore(selected) - scrollTop;
			cursorState[1][1] = selected;

			// cont forces one step, then disabled items are passed, wrapping from 0 to the last
			// index; e.g. with only 0, 2 and 3 enabled, up from 0 gives 3 and up from 2 gives 0.
			// Ends only on an enabled item, so at least one must be enabled.
			while (!items[selected].enabled || cont) {
				cont = false;

				if (selected <= 0) {
					selected = items.length - 1;
				} else {
					selected--;
				}

			}
			cursorState[0][0] = countEnabledBefore(selected) - scrollTop;
			cursorState[1][0] = selected;
			break;

		case 3: // down

			cursorState[0][1] = countEnabledBefore(selected) - scrollTop;
			cursorState[1][1] = selected;

			// Mirror of the up case, wrapping from the last index to 0.
			while (!items[selected].enabled || cont) {
				cont = false;

				if (selected < items.length - 1) {
					selected++;
				} else {
					selected = 0;
				}

			}

			cursorState[0][0] = countEnabledBefore(selected) - scrollTop;
			cursorState[1][0] = selected;

			break;

		}
		return selected;

	}

	// Moves the origin to the screen corner, or restores the saved translation
	private void resetOrigin(Graphics g, boolean toCorner) {
		// Calls must pair, true then false: a second true before restoring would save a zero
		// translation and lose the caller's.
		if (toCorner) {
			translateX = g.getTranslateX();
			translateY = g.getTranslateY();
			g.translate(-translateX, -translateY);
		} else {

			g.translate(translateX, translateY);
		}
	}

	public void paint(Graphics g, int _id) {

		if (rowHeight < lineHeight)
			rowHeight = lineHeight;
		if (headerHeight < lineHeight)
			headerHeight = lineHeight + 1;

		resetOrigin(g, true);
		g.setFont(titleFont);

		g.setClip(0, 0, width, height);

		switch (_id) {
		case 2:
			g.setFont(itemFont);

			if (isDialogOpen()) {

			} else {

				if (skipRedraw) {
					skipRedraw = false;
					break;
				}

				// Rows differ only after handleKey moved the cursor; the full paint and the end of
				// this branch make them equal, so a repeated partial paint draws nothing.
				if (cursorState[0][1] != cursorState[0][0]) {
					g.setColor(0);
					// Erases from 2 pixels below the old row's top for lineHeight minus 6 pixels,
					// one pixel past the highlight band's end; with a background image that image
					// is redrawn clipped to this strip.
					if (background == null) // bg
						g.fillRect(0, headerHeight + 10 + rowHeight
								* cursorState[0][1] + 2, width, lineHeight - 6);
					else {
						g.setClip(0, headerHeight + 10 + rowHeight
								* cursorState[0][1] + 2, width, lineHeight - 6);
						g.drawImage(background, width / 2, height / 2
								+ headerHeight / 3, Graphics.VCENTER
								| Graphics.HCENTER);
						g.setClip(0, 0, width, height);

					}

					drawHighlight(g, headerHeight + 10 + cursorState[0][0]
							* rowHeight);

					// The old row goes back in the unselected colour, centred for types 0 and 4,
					// else left-aligned at x 30, as the full paint draws it.
					if (items[cursorState[1][1]].type == 0 || items[cursorState[1][1]].type == 4)
						outlineString(g, items[cursorState[1][1]].text,
								width / 2, headerHeight + 10 + rowHeight
										* cursorState[0][1], Graphics.TOP
										| Graphics.HCENTER, 0x339900, -1);
					else
						outlineString(g, items[cursorState[1][1]].text, 30,
								headerHeight + 10 + rowHeight
										* cursorState[0][1],

								Graphics.TOP | Graphics.LEFT, 0x339900, -1);

					// The erase also took the old row's value, which comes back as the full paint
					// draws an unselected row: without arrows.
					MenuItem last = items[cursorState[1][1]];
					String value = null;
					int wv = 0;
					switch (last.type) {
					case 1:
						value = last.on ? "On" : "Off";
						wv = Math.max(g.getFont().stringWidth("On"), g.getFont().stringWidth("Off"));
						break;
					case 2:
						value = last.value == 0 ? "BGM" : last.value == 1 ? "SE" : "Off";
						wv = Math.max(g.getFont().stringWidth("BGM"), Math.max(
								g.getFont().stringWidth("SE"), g.getFont().stringWidth("Off")));
						break;
					case 3:
						value = last.value + "%";
						wv = g.getFont().stringWidth(value);
						break;
					case 5:
						value = last.labelText;
						wv = g.getFont().stringWidth(value);
						break;
					}
					if (value != null) {
						g.setColor(0x339900);
						g.drawString(value, width - 25 - wv / 2, headerHeight + 10
								+ rowHeight * cursorState[0][1], Graphics.TOP
								| Graphics.HCENTER);
					}

					// items[selected] is the same item as items[cursorState[1][0]] here, since
					// handleKey stores selected in that slot.
					if (items[selected].type == 0 || items[selected].type == 4)
						outlineString(g, items[cursorState[1][0]].text,
								width / 2, headerHeight + 10 + rowHeight
										* cursorState[0][0], Graphics.TOP
										| Graphics.HCENTER, 0x66FF00, -1);
					else
						outlineString(g, items[cursorState[1][0]].text, 30,
								headerHeight + 10 + rowHeight
										* cursorState[0][0],

								Graphics.TOP | Graphics.LEFT, 0x66FF00, -1);

					switch (items[cursorState[1][0]].type) {
					case 0:

						break;

					case 1:

						int w0 = g.getFont().stringWidth("On");
						if (w0 < g.getFont().stringWidth("Off"))
							w0 = g.getFont().stringWidth("Off");

						// (lineHeight - 8) / 2 centres the 8-pixel arrow, e.g. 3 for lineHeight
						// 14. The value spans width - 25 - w0 to width - 25, so each arrow stands
						// 5 pixels clear of it.
						drawArrow(g, width - 20, headerHeight + 10 + rowHeight
								* cursorState[0][0] + (lineHeight - 8) / 2, 8,
								true, colorWhite);
						drawArrow(g, width - 30 - w0, headerHeight + 10
								+ rowHeight * cursorState[0][0]
								+ (lineHeight - 8) / 2, 8, false, colorWhite);
						g.setColor(0x66FF00);
						g.drawString(items[cursorState[1][0]].on ? "On" : "Off",
								width - 25 - w0 / 2, headerHeight + 10
										+ rowHeight * cursorState[0][0],
								Graphics.TOP | Graphics.HCENTER);

						break;

					case 2:
						int w1 = g.getFont().stringWidth("BGM");
						if (w1 < g.getFont().stringWidth("SE"))
							w1 = g.getFont().stringWidth("SE");
						if (w1 < g.getFont().stringWidth("Off"))
							w1 = g.getFont().stringWidth("Off");

						drawArrow(g, width - 20, headerHeight + 10 + rowHeight
								* cursorState[0][0] + (lineHeight - 8) / 2, 8,
								true, colorWhite);
						drawArrow(g, width - 30 - w1, headerHeight + 10
								+ rowHeight * cursorState[0][0]
								+ (lineHeight - 8) / 2, 8, false, colorWhite);
						g.setColor(0x66FF00);
						g.drawString(items[cursorState[1][0]].value == 0 ? "BGM"
								: items[cursorState[1][0]].value == 1 ? "SE"
										: "Off", width - 25 - w1 / 2,
								headerHeight + 10 + rowHeight
										* cursorState[0][0], Graphics.TOP
										| Graphics.HCENTER);

						break;

					case 3:
						int w2 = g.getFont().stringWidth(
								items[cursorState[1][0]].value + "%");

						drawArrow(g, width - 20, headerHeight + 10 + rowHeight
								* cursorState[0][0] + (lineHeight - 8) / 2, 8,
								true, colorWhite);
						drawArrow(g, width - 30 - w2, headerHeight + 10
								+ rowHeight * cursorState[0][0]
								+ (lineHeight - 8) / 2, 8, false, colorWhite);
						g.setColor(0x66FF00);
						g.drawString(items[cursorState[1][0]].value + "%", width
								- 25 - w2 / 2, headerHeight + 10 + rowHeight
								* cursorState[0][0], Graphics.TOP
								| Graphics.HCENTER);

						break;

					case 4:

						break;

					case 5:
						int w = g.getFont().stringWidth(
								items[cursorState[1][0]].labelText);

						drawArrow(g, width - 20, headerHeight + 10 + rowHeight
								* cursorState[0][0] + (lineHeight - 8) / 2, 8,
								true, colorWhite);
						drawArrow(g, width - 30 - w, headerHeight + 10
								+ rowHeight * cursorState[0][0]
								+ (lineHeight - 8) / 2, 8, false, colorWhite);
						g.setColor(0x66FF00);
						g.drawString(items[cursorState[1][0]].labelText, width
								- 25 - w / 2, headerHeight + 10 + rowHeight
								* cursorState[0][0], Graphics.TOP
								| Graphics.HCENTER);

						break;

					}

					// Marks the move as drawn until handleKey moves again.
					cursorState[0][1] = cursorState[0][0];

				}
			}

			g.setClip(0, 0, width, height);

			break;

		case 1:

			int cursor = 0;
			if (background == null) {
				g.setColor(0x000000);
				g.fillRect(0, headerHeight, width, height - headerHeight);
			} else {
				g.setClip(0, headerHeight, width, height - headerHeight);

				g.drawImage(background, width / 2, height / 2 + headerHeight
						/ 3, Graphics.VCENTER | Graphics.HCENTER);

				g.setClip(0, 0, width, height);
			}

			g.setColor(0x76FE02);
			g.drawLine(0, headerHeight + 1, width, headerHeight + 1);
			g.setColor(0x996633);
			g.drawLine(0, headerHeight, width, headerHeight);
			g.drawLine(0, headerHeight + 2, width, headerHeight + 2);

			if (isDialogOpen()) {
				TextPager.paint(g);
			} else {
				// The selected item's place among enabled items, used by the scroll rules and the
				// scrollbar.
				cursor = countEnabledBefore(selected);
				int row = 0;
				// Scrolls one step for a single move past either edge, or jumps on a wrap. With 10
				// enabled rows: moving down to cursor 7 from scrollTop 0 gives 1; wrapping up from
				// 0 to 9 fails every test but the last and sets 3; wrapping down to 0 sets 0.
				if (cursor < scrollTop || cursor >= scrollTop + 7) {
					if (scrollTop > 0 && cursor < scrollTop && cursor > 0)
						scrollTop--;
					else if (cursor > scrollTop + 7 - 1
							&& cursor < enabledCount - 1)
						scrollTop++;
					else if (cursor == 0)
						scrollTop = 0;
					else if (cursor == enabledCount - 1)
						scrollTop = enabledCount - 7;
				}

				g.setFont(itemFont);

				// n walks item indices from scrollTop; an item's enabled position never exceeds
				// its index, so no window row lies before that start.
				for (int n = scrollTop; n < items.length;) {
					if (row >= 7)
						break;

					// Running past the last index while skipping disabled items throws, and the
					// catch ends the list.
					try {
						while (!items[n].enabled)
							n++;
					} catch (Exception e) {
						break;
					}

					// scrollTop counts enabled rows, so the rows above the window are passed over.
					if (countEnabledBefore(n) < scrollTop) {
						n++;
						continue;
					}

					g.setClip(0, headerHeight + 2, width, height - headerHeight
							+ 2);
					if (n == selected)
						drawHighlight(g, headerHeight + 10 + rowHeight * row);

					if (items[n].type == 0 || items[n].type == 4)
						outlineString(g, items[n].text, width / 2, headerHeight
								+ 10 + rowHeight * row, Graphics.TOP
								| Graphics.HCENTER, n == selected ? 0x66FF00
								: 0x339900, -1);
					else
						outlineString(g, items[n].text, 30, headerHeight + 10
								+ rowHeight * row,

						Graphics.TOP | Graphics.LEFT, n == selected ? 0x66FF00
								: 0x339900, -1);

					// Syncs both rows to where the selection is drawn now, so the next paint(id 2)
					// erases nothing.
					if (n == selected) {
						cursorState[0][0] = row;
						cursorState[0][1] = cursorState[0][0];
					}

					switch (items[n].type) {
					case 0:

						break;

					case 1:

						// Widest of the two words, so the value's centre stays put when it flips.
						int w0 = g.getFont().stringWidth("On");
						if (w0 < g.getFont().stringWidth("Off"))
							w0 = g.getFont().stringWidth("Off");

						if (n == selected) {
							drawArrow(g, width - 20, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									true, colorWhite);
							drawArrow(g, width - 30 - w0, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									false, colorWhite);
							g.setColor(0x66FF00);
						} else
							g.setColor(0x339900);
						g.drawString(items[n].on ? "On" : "Off", width - 25
								- w0 / 2, headerHeight + 10 + rowHeight * row,
								Graphics.TOP | Graphics.HCENTER);

						break;

					case 2:
						int w1 = g.getFont().stringWidth("BGM");
						if (w1 < g.getFont().stringWidth("SE"))
							w1 = g.getFont().stringWidth("SE");
						if (w1 < g.getFont().stringWidth("Off"))
							w1 = g.getFont().stringWidth("Off");

						if (n == selected) {
							drawArrow(g, width - 20, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									true, colorWhite);
							drawArrow(g, width - 30 - w1, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									false, colorWhite);
							g.setColor(0x66FF00);
						} else
							g.setColor(0x339900);
						g.drawString(items[n].value == 0 ? "BGM"
								: items[n].value == 1 ? "SE" : "Off", width
								- 25 - w1 / 2, headerHeight + 10 + rowHeight
								* row, Graphics.TOP | Graphics.HCENTER);

						break;

					case 3:
						int w2 = g.getFont().stringWidth(items[n].value + "%");

						if (n == selected) {
							drawArrow(g, width - 20, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									true, colorWhite);
							drawArrow(g, width - 30 - w2, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									false, colorWhite);
							g.setColor(0x66FF00);
						} else
							g.setColor(0x339900);
						g.drawString(items[n].value + "%", width - 25 - w2 / 2,
								headerHeight + 10 + rowHeight * row,
								Graphics.TOP | Graphics.HCENTER);

						break;

					case 4:

						break;

					case 5:
						int w = g.getFont().stringWidth(items[n].labelText);

						if (n == selected) {
							drawArrow(g, width - 20, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									true, colorWhite);
							drawArrow(g, width - 30 - w, headerHeight + 10
									+ rowHeight * row + (lineHeight - 8) / 2, 8,
									false, colorWhite);
							g.setColor(0x66FF00);
						} else
							g.setColor(0x339900);
						g.drawString(items[n].labelText, width - 25 - w / 2,
								headerHeight + 10 + rowHeight * row,
								Graphics.TOP | Graphics.HCENTER

						);

						break;

					}

					row++;
					n++;
				}

				// Drawn only when rows exceed the window; the thumb follows cursor, not scrollTop.
				// With rowHeight 22 and 10 rows the step is 154 / 10 = 15 by integer division, the
				// thumb is 154 - 15 * 9 = 19 tall, and cursor 9 puts it at 135, ending at the
				// bottom.
				if (enabledCount > 7) {

					g.setColor(3381606);
					g.fillRect(width - 5 - 2, headerHeight + 10 - 1, 7,
							rowHeight * 7 + 2);
					g.setClip(width - 5 - 1, headerHeight + 10, 5,
							rowHeight * 7);
					g.setColor(0x3333);
					g.fillRect(width - 5 - 1, headerHeight + 10, 5,
							rowHeight * 7);
					g.setColor(0xFF33);
					g.fillRect(width - 5 - 1, headerHeight + 10 + rowHeight
							* 7 / enabledCount * cursor, 5, rowHeight * 7
							- rowHeight * 7 / enabledCount * (enabledCount - 1));

				}
			}

			break;

		case 0:

			g.setColor(0x091229);
			g.fillRect(0, 0, width, headerHeight);

			String text;
			// While a dialog is open the header shows the caption of the item that opened it.
			if (!isDialogOpen())
				text = title;
			else
				text = items[selected].text;

			g.setFont(titleFont);

			// A BOTTOM anchor at headerHeight / 2 plus half the font height centres the text, e.g.
			// 10 + 7 = 17 for a 14-pixel font in a 20-pixel header.
			outlineString(g, text, 5, headerHeight / 2
					+ titleFont.getHeight() / 2,

			Graphics.BOTTOM | Graphics.LEFT, 0, 0x66FF00);

			break;
		}

		resetOrigin(g, false);

	}

	/**
	 * For lineHeight 14 the shadow fills y+2 to y+8 and the band y+3 to y+7, leaving one shadow
	 * line above and below.
	 */
	private void drawHighlight(Graphics g, int y) {
		g.setColor(highlightShadowColor);
		g.fillRect(0, y + 2, width, lineHeight - 7); // shadow

		g.setColor(highlightColor);
		g.fillRect(0, y + 3, width, lineHeight - 9);

	}

	/**
	 * Builds a solid triangle from vertical lines, two per x, each pair one pixel shorter at both
	 * ends; size 8 gives 4 columns, from a base spanning y+1 to y+7 at x to a single pixel at y+4,
	 * with the tip at x + 3 when right, else x - 3.
	 */
	public void drawArrow(Graphics g, int x, int y, int size, boolean right,
			int color) {
		g.setColor(color);

		int inset = 0;
		int column = 0;
		while (size / 2 - inset > 0) {
			if (column % 2 == 0)
				inset++;
			if (right)
				g.drawLine(x + column / 2, y + inset, x + column / 2, y + size
						- inset);
			else
				g.drawLine(x - column / 2, y + inset, x - column / 2, y + size
						- inset);
			column++;
		}
	}

	/**
	 * A negative outline, such as the -1 the rows pass, skips the four one-pixel diagonal copies
	 * drawn under the text.
	 */
	public void outlineString(Graphics g, String s, int x, int y, int anchor,
			int color, int outline) {

		if (outline >= 0) {
			g.setColor(outline);
			g.drawString(s, x + 1, y - 1, anchor);
			g.drawString(s, x - 1, y - 1, anchor);
			g.drawString(s, x - 1, y + 1, anchor);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);

	}

	/**
	 * When set, the body and the partial erase redraw this image centred at height / 2 +
	 * headerHeight / 3 instead of filling with colour 0.
	 */
	public void setBackground(Image image) {
		background = image;

	}

}
