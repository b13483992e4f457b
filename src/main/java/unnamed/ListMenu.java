package unnamed;

import age.AGE_App;

/**
 * Implements a menu represented as a vertical list of items.
 *
 */
public class ListMenu {

    /**
     * Callbacks of the menu.
     */
    private Menu listener;
    /**
     * Null app means activating an item changes no state.
     */
    private AGE_App app;
    public Renderer renderer;
    
    /**
     * Numerical identifiers of the items in the menu.
     */
    public int[] itemIds;
    
    /**
     * Identifiers of the states.
     */
    private int[] itemFlags;
    
    /**
     * index of the selected item.
     */
    public int selected;
    /**
     * index of the item at the top of the visible items.
     */
    public int scrollOffset;

    /**
     * Tells if the menu wraps around the first and last items when reaching the bounds.
     */
    public boolean wrap = true;
    /**
     * If true the scroll offset becomes selected - scrollMargin.
     */
    public boolean centered = false;
    /**
     * Rows kept above the selection when centered is set.
     */
    public int scrollMargin = 2;

    /**
     * Number of items that are currently visible.
     */
    public int visibleCount;
    
    /**
     * Number of items registered in this menu.
     */
    public int itemCount;

    /**
     * @param maxItems Max number of items that can be added to the menu.
     *
     * @return Returns 0 if the menu has been succesfully initialized, 1
     * (generic error) if maxItems was <= 0.
     */
    public final int initialize(int maxItems, Renderer r, GameScreen target, Menu listener, AGE_App app) {
        if (maxItems <= 0) {
            return 1;
        }
        this.listener = listener;
        itemIds = new int[maxItems];
        itemFlags = new int[maxItems];
        itemCount = selected = scrollOffset = visibleCount = 0;
        this.renderer = r;
        this.app = app;
        return 0;
    }

    /**
     * Adds an item to the menu.
     *
     * @return Returns 0 if succesful or 1 (generic error: item queue already
     * full) if constraints inferred by initialize(...) prevent a certain item
     * to be inserted in the menu.
     */
    public int addItem(int id, int flag) {        
        if (itemCount < itemIds.length) {
            itemIds[itemCount] = id;
            itemFlags[itemCount] = flag;
            ++itemCount;
            // Every add moves the selection back to the first item.
            select(0);
            return 0;
        }
        return 1;
    }

    /**
     * Performs any action associated with the given key code.
     *
     * @param keyCode The action code of the key to act on.
     * @return Returns -2 if the key has been ignored, -1 if the key moved the
     * selection, or the identifier of the selected item if it was activated.
     */
    public final int handleKey(int keyCode) {
        final int result;
        int previous = selected;
        switch (keyCode) {
            // key 2 or up
            case GameScreen.ACTION_NUM2:
            case GameScreen.ACTION_UP:
                if (selected > 0) {
                    --selected;
                    if (scrollOffset > selected) {
                        scrollOffset = selected;
                    }
                } else if (wrap && itemCount > 0) {
                    selected = itemCount - 1;
                    // Wrapping to the last item scrolls so the last page is full, or to 0 when all
                    // items fit.
                    scrollOffset = itemCount - visibleCount;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                result = -1;
                break;
            // key 5 or fire
            case GameScreen.ACTION_NUM5:
            case GameScreen.ACTION_FIRE:
                if (this.app != null) {
                    // -1 means no state change. Otherwise the top bits pick replace, push,
                    // pop-until or pop, in that priority, and the low 27 bits are the state id.
                    if (this.itemFlags[this.selected] != -1) {
                        if ((itemFlags[selected] & 0x80000000) == 0x80000000) {
                            this.app.replaceState(this.itemFlags[this.selected] & 0x07ffffff);
                        } else if ((itemFlags[selected] & 0x40000000) == 0x40000000) {
                            this.app.pushState(this.itemFlags[this.selected] & 0x07ffffff);
                        } else if ((itemFlags[selected] & 0x20000000) == 0x20000000) {
                            this.app.popUntil(this.itemFlags[this.selected] & 0x07ffffff);
                        } else if ((itemFlags[selected] & 0x10000000) == 0x10000000) {
                            this.app.popState();
                        }
                    }
                }
                // The id is returned even when a state change was made.
                result = itemIds[selected];
                break;
            // key 8 or down
            case GameScreen.ACTION_NUM8:
            case GameScreen.ACTION_DOWN:
                if (selected < itemCount - 1) {
                    ++selected;
                    if (scrollOffset + visibleCount <= selected) {
                        scrollOffset = selected - visibleCount + 1;
                    }
                } else if (wrap) {
                    scrollOffset = 0;
                    selected = 0;
                }
                result = -1;
                break;
            default:
                result = -2;
        }
        // The listener hears only real selection changes here, while select() always notifies.
        if (previous != selected) {
            listener.selectionChanged(renderer, this);
        }
        return result;
    }

    /**
     * Selects the given menu option.
     */
    public final void select(int newSelected) {
        if ((newSelected < 0) || (newSelected >= itemCount)) {
            if (!wrap || itemCount == 0) {
                return;
            }
            // With wrap on, out-of-range values are reduced modulo itemCount, e.g. -1 with 5 items
            // becomes 4.
            while (newSelected < 0) {
                newSelected += itemCount;
            }
            while (newSelected >= itemCount) {
                newSelected -= itemCount;
            }
        }
        if (centered) {
            // May go negative, e.g. selected 1 with margin 2 gives -1; render then shows the last
            // item first when wrap is on.
            scrollOffset = newSelected - scrollMargin;
        } else {
            if (newSelected - scrollOffset >= visibleCount) {
                scrollOffset = newSelected;
            }
            // Keeps the last page full: 10 items with 4 visible, selecting 8 gives offset 6,
            // showing items 6 to 9.
            if (newSelected + visibleCount >= itemCount) {
                scrollOffset = itemCount - visibleCount;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        selected = newSelected;
        listener.selectionChanged(renderer, this);
    }

    /**
     * Renders the items on the viewport of the current renderer.
     */
    public final void render() {
        listener.beginRender(renderer, this);
        for (int i = 0; i < visibleCount; ++i) {
            int itemIndex = scrollOffset + i;
            // Wrapping covers one lap only; rows still out of range are skipped.
            if (wrap) {
                if (itemIndex < 0) {
                    itemIndex += itemCount;
                } else if (itemIndex >= itemCount) {
                    itemIndex -= itemCount;
                }
            }
            if ((itemIndex >= 0) && (itemIndex < itemCount)) {
                listener.renderItem(renderer, this, i, itemIds[itemIndex], selected == itemIndex);
            }
        }
    }
}
