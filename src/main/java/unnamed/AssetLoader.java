package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the images, sounds and strings of a game, step by step.
 */
public abstract class AssetLoader {

    /**
     * Loads queued images and sounds a step at a time and keeps the strings read from a language
     * file.
     */
    private String[] soundFiles;
    private int langIndex = 0;
    private String[] strings;
    /**
     * -1 marks a sound not loaded yet.
     */
    private int[] soundIds;
    private GameScreen game;
    
    /**
     * Flag indicating that the load of this bundle should continue even if an image results inaccessible.
     */
    public boolean imagesOptional = false;
    
    /**
     * Flag indicating that the load of this bundle should continue even if a sound results inaccessible.
     */
    public boolean soundsOptional = true;

    /*
     * o-------------+-----------+-------------+-----------+
     * | img count   | img loaded| snd count   | snd loaded|
     * o-------------+-----------+-------------+-----------+
     */
    private short[][] schedule;
    private short[][] imageQueue;
    private short[][] soundQueue;
    private Image[] images;
    
    /*
     * o-----------+-------------+-------------+-------------+
     * | file name | asset width | asset height| frame count |
     * o-----------+-------------+-------------+-------------+
     * The height is divided by the frame count in the constructor.
     */
    private short[][] imageInfo;
    private int entryCount;

    /**
     * imageInfo is changed in place: column 2 becomes the height of one frame. A second loader
     * built on the same array divides again.
     */
    public AssetLoader(GameScreen game, short[][] imageInfo, String[] sndFiles, String[] langFiles, int strCount, int entryCount) {
        this.game = game;
        this.soundFiles = sndFiles;
        this.strings = new String[strCount];
        this.soundIds = new int[sndFiles.length];
        for (int i = 0; i < sndFiles.length; ++i) {
            this.soundIds[i] = -1;
        }
        this.images = new Image[imageInfo.length];
        this.imageInfo = imageInfo;
        for (int i = 0; i < imageInfo.length; ++i) {
            // E.g. 1900 / 95 gives 20 per frame.
            this.imageInfo[i][2] /= this.imageInfo[i][3];
        }
        this.entryCount = entryCount;
        // One schedule row and one image/sound queue per entry.
        this.schedule = new short[this.entryCount][4];
        this.imageQueue = new short[this.entryCount][];
        this.soundQueue = new short[this.entryCount][];
        loadStrings();
    }

    public final int getImageWidth(int index) {
        return imageInfo[index][1];
    }

    public final int getImageHeight(int index) {
        return imageInfo[index][2];
    }

    public final boolean isImageLoaded(int index) {
        return (images[index] != null);
    }

    public final Image getImage(int index) {
        return images[index];
    }

    public final String getString(int index) {
        return strings[index];
    }

    public final int getSoundId(int index) {
        return this.soundIds[index];
    }

    /**
     * Reads a whole resource into a byte array.
     *
     * @return Returns the data of the resource, or null if it can't be read.
     */
    public static final byte[] readResource(String filename) {
        try {
            // Null when the resource is missing or cannot be read.
            InputStream is = filename.getClass().getResourceAsStream(filename);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count = is.read(buffer);
            while (count != -1) {
                baos.write(buffer, 0, count);
                count = is.read(buffer);
            }
            is.close();
            buffer = baos.toByteArray();
            baos.close();
            return buffer;
        } catch (Exception ex) {
        }
        return null;

    }

    public final int loadImage(int imgIndex) {
        // Collects garbage before and after decoding to leave room for the image.
        System.gc();
        if (images[imgIndex] == null) {
            try {
                images[imgIndex] = Image.createImage("/" + imageInfo[imgIndex][0] + ".png");
                System.gc();
            } catch (Exception ex) {
            }
        }
        // 0 when loaded now or earlier, 3 when the image cannot be created.
        return (images[imgIndex] != null ? 0 : 3);
    }

    public final int loadSound(int sndIndex) {
        System.gc();
        soundIds[sndIndex] = game.loadSound(soundFiles[sndIndex]);
        System.gc();
        return (soundIds[sndIndex] != -1 ? 0 : 3);
    }

    /**
     * Loads the next image or sound of the given queue.
     *
     * @return Returns 0 on success, or an error code.
     */
    public final int loadStep(int index) {
        int errorCode = 0;
        System.gc();
        // Images in a queue load before any of its sounds.
        if (schedule[index][1] < schedule[index][0]) {
            errorCode = loadImage(imageQueue[index][schedule[index][1]]);
            // When the flag is false, a failure sets a global error and the counter does not
            // advance. When true, the failed item is passed over.
            if (!imagesOptional && errorCode != 0) {
                AGE_App.errorCode = -3;
            } else {
                ++schedule[index][1];
            }
        } else if (schedule[index][3] < schedule[index][2]) {
            errorCode = loadSound(soundQueue[index][schedule[index][3]]);
            if (!soundsOptional && errorCode != 0) {
                AGE_App.errorCode = -4;
            } else {
                ++schedule[index][3];
            }
        }
        return errorCode;
    }

    public final int getProgress(int index) {
        if (schedule[index][0] + schedule[index][2] > 0) {
            // Integer percentage, so it reaches 100 only when every item is done, e.g. 11 of 22
            // gives 50. An empty queue counts as done.
            return ((schedule[index][1] + schedule[index][3]) * 100)
                    / (schedule[index][0] + schedule[index][2]);
        }
        return 100;
    }

    private void loadStrings() {
        // The name has no leading slash, so it resolves next to this class's package.
        InputStream is = getClass().getResourceAsStream("lang" + langIndex + ".txt");
        if (is != null) {
            try {
                int index = 0,
                 count;
                this.strings[0] = new String();
                byte[] buffer = new byte[512];
                char c;
                count = is.read(buffer);
                // One line per string; '\r' is dropped and each byte becomes one char. Lines past
                // the strings array are lost.
                while (count > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, count);
                    try {
                        int next = bais.read();
                        while (next != -1) {
                            if ((c = (char) next) == '\n') {
                                ++index;
                                this.strings[index] = new String();
                            } else if (c != '\r') {
                                this.strings[index] += c;
                            }
                            next = bais.read();
                        }
                    } catch (Exception ex) {
                    }
                    count = is.read(buffer);
                }
                is.close();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Sets the images and sounds to be loaded for the given queue.
     *
     * @param index The queue to set.
     * @param imageIndex The images to load.
     * @param _imgCount The number of images to load.
     * @param soundIndex The sounds to load.
     * @param _sndCount The number of sounds to load.
     */
    public final void setQueue(int index, short[] imageIndex, int _imgCount, short[] soundIndex, int _sndCount) {
        // Resets the loaded counters, so the queue runs from the start; images already loaded are
        // not decoded again.
        this.schedule[index][0] = (short) _imgCount;
        this.schedule[index][1] = 0;
        this.schedule[index][2] = (short) _sndCount;
        this.schedule[index][3] = 0;
        this.imageQueue[index] = imageIndex;
        this.soundQueue[index] = soundIndex;
    }
}
