package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on the Graphics that GameScreen hands in for each paint: fills, text in the system fonts
 * 0 to 2 or in bitmap fonts cut from the frames of an image, image frames and scroll bars. Counts
 * the regions that wait to be painted again.
 */
public final class Renderer {
	/**
	 * x, y, width and height of the view.
	 */
	public int[] viewport;

	/**
	 * Regions invalidated since the last paint. GameScreen repaints while it is above zero.
	 */
	public int dirtyCount = 0;

	private GameScreen screen;
	private Graphics graphics;
	private boolean buffered;

	/**
	 * Bitmap fonts by id: the glyphs in frame order, the advance of each glyph as a character
	 * counted from '0', and the image and assets the frames are taken from when drawn.
	 */
	private String[] glyphs = new String[4];
	private String[] advances = new String[4];
	private int[] fontImages = new int[4];
	private AssetLoader[] fontAssets = new AssetLoader[4];

	/**
	 * The view takes the first size. The back buffer is GameScreen's, so its size is not kept.
	 */
	public Renderer(int viewWidth, int viewHeight, int bufferWidth, int bufferHeight, boolean buffered, GameScreen screen) {
		this.viewport = new int[]{0, 0, viewWidth, viewHeight};
		this.buffered = buffered;
		this.screen = screen;
	}

	public static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Null ends a paint. While buffered, what was painted stays, so a paint settles every region.
	 */
	public void setGraphics(Graphics g) {
		this.graphics = g;

		if (g != null && this.buffered) {
			this.dirtyCount = 0;
		}
	}

	public void invalidate(int x, int y, int w, int h) {
		this.dirtyCount++;
	}

	/**
	 * Unbuffered, the dirty count is never cleared, so the whole view is painted every frame.
	 */
	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
		invalidate(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
	}

	public void setColor(int rgb) {
		this.graphics.setColor(rgb);
	}

	public void fillRect(int x, int y, int w, int h) {
		this.graphics.fillRect(x, y, w, h);
	}

	/**
	 * An outline when not filled, w by h pixels like the fill.
	 */
	public void drawBox(int x, int y, int w, int h, int rgb, boolean filled) {
		this.graphics.setColor(rgb);

		if (filled) {
			this.graphics.fillRect(x, y, w, h);
		} else {
			this.graphics.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void loadFont(int id, String glyphs, String widths, int image, AssetLoader assets) {
		this.glyphs[id] = glyphs;
		this.advances[id] = widths;
		this.fontImages[id] = image;
		this.fontAssets[id] = assets;
	}

	public int fontHeight(int font) {
		if (font < this.screen.fonts.length) {
			return this.screen.fonts[font].getHeight();
		}

		return this.fontAssets[font].getImageHeight(this.fontImages[font]);
	}

	public int stringWidth(int font, String s) {
		return charsWidth(font, s.toCharArray(), 0, s.length());
	}

	public int charsWidth(int font, char[] c, int offset, int length) {
		if (font < this.screen.fonts.length) {
			return this.screen.fonts[font].charsWidth(c, offset, length);
		}

		int w = 0;

		// A character the font lacks takes no room and is not drawn.
		for (int i = offset; i < offset + length; i++) {
			int frame = this.glyphs[font].indexOf(c[i]);

			if (frame >= 0) {
				w += this.advances[font].charAt(frame) - '0';
			}
		}

		return w;
	}

	public void drawString(int font, String s, int x, int y, int align) {
		drawChars(font, s.toCharArray(), 0, s.length(), x, y, align);
	}

	/**
	 * y is the top. align 0 puts x at the left end, 1 at the right end and 2 at the centre.
	 */
	public void drawChars(int font, char[] c, int offset, int length, int x, int y, int align) {
		if (align == 1) {
			x -= charsWidth(font, c, offset, length);
		} else if (align == 2) {
			x -= charsWidth(font, c, offset, length) >> 1;
		}

		if (font < this.screen.fonts.length) {
			this.graphics.setFont(this.screen.fonts[font]);
			this.graphics.drawChars(c, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		for (int i = offset; i < offset + length; i++) {
			int frame = this.glyphs[font].indexOf(c[i]);

			if (frame >= 0) {
				drawImage(this.fontAssets[font], this.fontImages[font], frame, x, y);
				x += this.advances[font].charAt(frame) - '0';
			}
		}
	}

	/**
	 * Frames are stacked top to bottom. Nothing is drawn while the image is not loaded.
	 */
	public void drawImage(AssetLoader assets, int image, int frame, int x, int y) {
		Image img = assets.getImage(image);

		if (img != null) {
			int h = assets.getImageHeight(image);

			this.graphics.drawRegion(img, 0, frame * h, assets.getImageWidth(image), h,
			Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The frame centred in the viewport.
	 */
	public void drawImage(AssetLoader assets, int image, int frame) {
		drawImage(assets, image, frame,
		this.viewport[0] + ((this.viewport[2] - assets.getImageWidth(image)) >> 1),
		this.viewport[1] + ((this.viewport[3] - assets.getImageHeight(image)) >> 1));
	}

	/**
	 * The thumb's length and place are visible / total and top / total of the track's height h.
	 */
	public void drawScrollBar(int x, int y, int w, int h, int total, int visible, int top, int background, int foreground) {
		this.graphics.setColor(background);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor(foreground);
		this.graphics.fillRect(x, y + h * top / total, w, h * visible / total);
	}
}
