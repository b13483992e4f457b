/*
 * Lists the game's images and sounds and the order they load in, all as queue 0 of AssetLoader, so
 * one startLoading call with index 0 loads every one of them.
 */
package unnamed;

/**
 * Contains the list of the game resources.
 */
public final class GameAssets extends AssetLoader {
    public static final String[] languages = {"en"};

    /*
     * o-----------+-------+--------+--------+
     * | file name | width | height | frames |
     * o-----------+-------+--------+--------+
     */
    private final static short[][] imageInfo = new short[][]{
        new short[]{0, 7, 7, 1, -1, 0},
        new short[]{1, 20, 80, 8, -1, 0},
        new short[]{2, 2, 11, 1, -1, 0},
        new short[]{3, 16, 63, 7, -1, 0},
        new short[]{4, 24, 24, 3, -1, 0},
        new short[]{5, 32, 24, 3, -1, 0},
        new short[]{6, 48, 24, 3, -1, 0},
        new short[]{7, 14, 1900, 95, -1, 0},
        new short[]{8, 120, 37, 1, -1, 0},
        new short[]{9, 320, 220, 1, -1, 0},
        new short[]{10, 240, 240, 1, -1, 0},
        new short[]{11, 320, 240, 1, -1, 0},
        new short[]{12, 320, 240, 1, -1, 0}
    };

    private final static String[] soundFiles = new String[]{
        "/0.mid",
        "/1.mid",
        "/2.mid",
        "/3.mid",
        "/4.mid",
        "/5.mid",
        "/6.mid",
        "/7.mid",
        "/8.mid"};

    /**
     * These are indices into imageInfo. loadStep finishes all images before any sound, so image 8
     * loads first and sound 8 follows image 6.
     */
    private final static short[] imageOrder = new short[]{8, 10, 9, 7, 11, 12,  0, 1, 2, 3, 4, 5, 6};
    private final static short[] soundOrder = new short[]{8, 0, 1, 2, 3, 4, 5, 6, 7};

    public GameAssets(GameScreen game) {
        // The base constructor divides each height in the static imageInfo in place, so row 7
        // reports a height of 1900 / 95 = 20. The value 28 sizes the string table, and 1 creates
        // the single queue slot.
        super(game, imageInfo, soundFiles, languages, 28, 1);
        setQueue(0, imageOrder, imageOrder.length, soundOrder, soundOrder.length);
    }
}
