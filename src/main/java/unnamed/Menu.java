package unnamed;

import age.AGE_App;

/**
 * The menus of BrickKicker: a ListMenu inside a box, each item one row showing a string of the
 * GameAssets, the selected row on a bar.
 */
public class Menu extends ListMenu {

    /**
     * Pixels added to the font height for each row.
     */
    private final static int ROW_GAP = 4;

    private GameAssets assets;
    private int fontId;
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Starts an empty list with as many visible rows as fit in the box, and no more than
     * maxItems: with wrap on, ListMenu would fill rows past the last item with the first ones.
     */
    public final void setup(GameAssets assets, int maxItems, int fontId, int x, int y, int width, int height, Renderer r, GameScreen screen, AGE_App app, boolean centered) {
        initialize(maxItems, r, screen, this, app);
        this.assets = assets;
        this.fontId = fontId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.centered = centered;
        visibleCount = Math.min(maxItems, height / (r.fontHeight(fontId) + ROW_GAP));
    }

    public final int onKey(int key) {
        return handleKey(key);
    }

    public final void paint() {
        render();
    }

    public final void selectionChanged(Renderer r, ListMenu menu) {
        r.invalidate(x, y, width, height);
    }

    public final void beginRender(Renderer r, ListMenu menu) {
        // The box behind the rows is painted by BrickKicker.
    }

    public final void renderItem(Renderer r, ListMenu menu, int row, int id, boolean selected) {
        int rowHeight = r.fontHeight(fontId) + ROW_GAP;
        int top = y + row * rowHeight;
        if (selected) {
            r.drawBox(x, top, width, rowHeight, BrickKicker.cBackground, true);
        }
        r.setColor(BrickKicker.cWhite);
        r.drawString(fontId, assets.getString(id), x + (width >> 1), top + (ROW_GAP >> 1), 2);
    }
}
