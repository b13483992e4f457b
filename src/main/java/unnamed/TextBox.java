package unnamed;

/**
 * Word-wrapping text area. It shows maxLines lines starting at topLine, and draws a scroll bar in
 * the indent when there are more lines.
 */
public final class TextBox {
	private static int lineGap = 2;

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int align = 0;

	public int indent = 5;
	public int barColor = Renderer.rgb(128, 128, 128);
	public int background = 0;
	public int extraWidth = 0;

	public int maxLines = 0;
	public int lineCount = 0;
	public int topLine = 0;
	private char[/* allTextChars */] text;
	private int[][/* lines */ /* charStart, charLength */] lineRanges;

	public int textColor = 0xFFFFFF;
	public int fontId = 0;

	private Renderer renderer;

	public TextBox(Renderer renderer) {
		this.renderer = renderer;
	}

	private static boolean isSpace(char c) {
		if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
			return true;
		}

		return false;
	}

	// Calculate line ranges and store in lineRanges.
	// If probe == true, lay out without reserving the indent and return true
	// as soon as there are more lines than maxLines (don't calculate the full
	// line ranges). This tells whether room for the scroll bar is needed.
	private boolean layoutLines(boolean probe) {
		int padding;

		if (probe) {
			padding = 0;
		} else {
			padding = this.indent;
		}

		// Average character width taken from a 16-character sample; the shift divides by 16.
		int cavg = (renderer.stringWidth(fontId, "ABCWMabcwm.'0123") >> 4); // 1/16 string width
		int wmax = ((this.width - padding) - 1); // max line width

		// A line always gets at least two average characters, so even a tiny box still makes
		// progress.
		if (wmax < (cavg << 1)) { // MIN 2 CHARS PER LINE
			wmax = (cavg << 1);
		}

		// Widths are only measured once a line holds more than this many characters. For example,
		// wmax 100 and cavg 6 give 12.
		int cmax = ((wmax / cavg) * 3) >> 2; // chars per line before widths are measured, underestimate

		int i, o, l, j, w;
		l = text.length; 	// length of allChars string

		j = 0; 				// current character
		this.lineCount = 0;	// current line

		// grows by 64 lines whenever it is full
		int EXTRALINE = 64;
		lineRanges = new int[EXTRALINE][ /* charStart, charLength */ 2];

		while (j < l) {
			// These three reset for every line
			i = j; 				// start of line
			o = -1; 			// offSet to last space or '@', -1 not found
			w = 0; 				// width so far

			// Find largest substring that fits into the writable space
			while (j < l && w < wmax) {
				// CR, LF, TAB all count as spaces
				// try to collapse several together into upto one offset

				// bar '|' breaks lines without '@'
				if (text[j] == '|') {
					// A bar ends the line here. The bar itself belongs to neither line.
					o = j++;

					break;
				} else if (isSpace(text[j])) {
					while (j < l && isSpace(text[j])) {
						j++;
					}

					o = j - 1;
				} else {

					if (text[j] == '@') {
						o = j;
					}

					j++; // iterate if not space

					if (cmax < (j - i)) {
						if (fontId >= 3)
						w = renderer.charsWidth(fontId, this.text, i,
						j - i);
						else
						w = renderer.stringWidth(fontId,
						new String(this.text,
						i, j - i));
					}
				}
			}

			// If we're here, we've run past the end of the line
			if (w >= wmax) {
				// no break point on the line
				if (o == -1) {
					j--; // push the extra character to the next line
				} else if (text[o] == '@') {
					// The '@' stays at the end of this line, and the next line starts after it.
					j = o + 1; // offset=@
				} else {
					j = o; // offset=space
				}

			}
			// line ended at a bar
			else if (o != -1 && text[o] == '|') {
				j = o;
			}

			// Record line range
			if (lineCount == EXTRALINE - 1) {
				int[][] old = lineRanges;
				lineRanges = new int[EXTRALINE + 64][2];

				for (int m = 0; m < EXTRALINE; m++) {
					lineRanges[m][0] = old[m][0];
					lineRanges[m][1] = old[m][1];
				}

				EXTRALINE += 64;
			}

			lineRanges[lineCount][0] = i;
			lineRanges[lineCount][1] = j - i;
			lineCount++;

			if (probe && this.lineCount > this.maxLines) {
				return true;
			}

			// skip the break character, unless the line was cut without one or after an '@'
			if (!(w >= wmax && (o == -1 || text[o] == '@'))) {
				j++;
			}

		}

		// drop a trailing empty line
		if (this.lineCount > 0 && lineRanges[lineCount - 1][1] == 0) {
			this.lineCount--;
		}

		return false;
	}

	public final int setText(String userText) {
		this.topLine = 0;
		// maxLines counts whole rows of font height plus lineGap. For example, height 100 and font
		// height 12 give 7.
		this.maxLines = this.height / (this.renderer.fontHeight(this.fontId) + lineGap);
		this.text = userText.toCharArray();

		if (this.layoutLines(true)) {
			this.layoutLines(false);
		}

		resetScroll();

		return 0;
	}

	public final void paint() {
		int y = this.y;
		int w = 0;

		if (this.lineCount > this.maxLines) {
			w = this.indent;
		}

		// No anchoring
		int x;

		// align 0 is left, 2 centred and 1 right. Other values fall back to left.
		if (this.align == 0) {
			x = this.x;
		} else if (this.align == 2) {
			x = this.x + ((this.width - w) >> 1);
		} else if (this.align == 1) {
			x = (this.x + this.width) - w - 1;
		} else {
			x = this.x;
		}

		int s = (this.renderer.fontHeight(this.fontId) + lineGap);

		this.renderer.setColor(this.textColor);

		for (int i = 0; i < this.maxLines; i++) {
			if ((i + this.topLine) >= this.lineCount) {
				break;
			}

			this.renderer.drawChars(this.fontId, this.text,
			this.lineRanges[this.topLine + i][0], this.lineRanges[this.topLine
			+ i][1], x, y, this.align);

			y += s;
		}

		// better have room for the arrows
		if (w >= 3) {
			this.renderer.drawScrollBar(this.x + this.width - w, this.y, w,
			contentHeight(), this.lineCount,
			this.maxLines, this.topLine, this.background,
			this.barColor);
		}
	}

	public final boolean onKey(final int kcode) {
		switch (kcode) {
			case GameScreen.ACTION_NUM2:
			case GameScreen.ACTION_UP: {
				if (this.topLine > 0) {
					this.topLine--;
					this.renderer.invalidate(x, y,
					(this.width + this.extraWidth) + 1,
					this.height);
				}

				// The key counts as handled even when the box is already at the top.
				return true;
			}

			case GameScreen.ACTION_NUM8:
			case GameScreen.ACTION_DOWN: {
				if ((this.lineCount - this.topLine) > this.maxLines) {
					this.topLine++;
					this.renderer.invalidate(x, y,
					(this.width + this.extraWidth) + 1,
					this.height);
				}

				return true;
			}

			default:
			// do nothing
			return false;
		}
	}

	public final void resetScroll() {
		this.topLine = 0;
	}

	public final void setBounds(final int x, final int y, final int width, final int height) {
		// Layout is redone only when the size changes and text has been set.
		final boolean doLayout = (this.width != width) || (this.height != height);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		this.maxLines = this.height / (this.renderer.fontHeight(this.fontId) + lineGap);

		if (doLayout && this.text != null && this.layoutLines(true)) {
			this.layoutLines(false);
		}
	}

	public final int contentHeight() {
		if (this.lineCount <= this.maxLines) {
			// The gap after the last line is not counted. For example, font height 12, gap 2 and 3
			// lines give 40.
			return ((this.renderer.fontHeight(this.fontId) + lineGap) * this.lineCount)
			- lineGap;
		} else {
			return ((this.renderer.fontHeight(this.fontId) + lineGap) * this.maxLines)
			- lineGap;
		}
	}

}
