package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Single game canvas: runs the frame loop on its own thread, turns key events into action bits,
 * paints through an off-screen buffer and plays one sound at a time.
 */
public final class GameScreen
        extends GameCanvas
        implements Runnable, PlayerListener {

    /**
     * Delay between frames, in milliseconds.
     */
    public int frameDelay = 1000 / 30; //~33ms -> 30fps

    /**
     * Upper limit of the elapsed time passed to the application on each tick,
     * in milliseconds.
     */
    public int maxFrameTime = 200;

    /**
     * The application that contains this GameScreen.
     */
    private AGE_App app;

    /**
     * The current renderer.
     */
    public Renderer scene;

    /**
     * Standard fonts.
     */
    public Font[] fonts = new Font[3];

    /**
     * Action codes are bit positions in the key masks and run 1..19; 1 << 19 still fits in an int.
     * Code 0 means "no mapping" and is never dispatched.
     */
    private final static int KEYS_TOT = 19;
    final static int ACTION_NUM1 = 1;
    final static int ACTION_NUM2 = 2;
    final static int ACTION_NUM3 = 3;
    final static int ACTION_NUM4 = 4;
    final static int ACTION_NUM5 = 5;
    final static int ACTION_NUM6 = 6;
    final static int ACTION_NUM7 = 7;
    final static int ACTION_NUM8 = 8;
    final static int ACTION_NUM9 = 9;
    final static int ACTION_NUM0 = 10;
    final static int ACTION_HASHTAG = 11;
    final static int ACTION_ASTERISK = 12;
    final static int ACTION_FIRE = 13;
    final static int ACTION_LEFTSOFTKEY = 14;
    final static int ACTION_UP = 15;
    final static int ACTION_DOWN = 16;
    final static int ACTION_LEFT = 17;
    final static int ACTION_RIGHT = 18;
    final static int ACTION_EXTRA = 19;

    private AssetLoader loader;
    /**
     * -1 while no bundle is loading.
     */
    private int pendingIndex = -1;
    private boolean skipFirstLoad;

    /**
     * heldKeys holds keys down as of the last tick, pressedKeys holds presses since then, and
     * releasedKeys holds releases of held keys. lateReleased holds releases that came before their
     * press was merged into heldKeys.
     */
    private int heldKeys;
    private int pressedKeys;
    private int releasedKeys;
    private int lateReleased;

    /**
     * Height in pixels of the bottom bar, zero if not visible.
     */
    private int barHeight;
    private String rightLabel = "";
    private String leftLabel = "";

    /**
     * For time handling and frame rate limiting.
     */
    private long lastTime;

    private boolean needsThread;
    private boolean paused;
    private boolean exitRequested;

    /**
     * Index in this vector is the sound id; null slots are reused by loadSound.
     */
    private Vector players = new Vector();
    private int currentPlayer = -1;
    /**
     * Milliseconds before playSound may start another sound; counted down by the frame delta.
     */
    private int playTimeLeft = 0;

    private Graphics backGraphics;
    private Image backBuffer;
    private boolean initPending;

    public GameScreen(AGE_App parent) {
        super(false);
        app = parent;
        heldKeys = pressedKeys = releasedKeys = lateReleased = 0;

        //instanciate the current fonts on the three slots
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        setFullScreenMode(true);
        // Small font height plus one pixel above and below the text, e.g. a 14px font gives a 16px
        // bar.
        barHeight = fonts[0].getHeight() + 2;

        exitRequested = false;
        initPending = needsThread = true;
        lastTime = System.currentTimeMillis();
    }//constructor

    public final void run() {
        if (initPending) {
            // Created on the frame thread, after setFullScreenMode, so the buffer takes the
            // full-screen size.
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
            app.onStart();
            initPending = false;
        }
        while (true) {
            if (!paused) {
                long now, delta = (now = System.currentTimeMillis()) - lastTime;
                // Sleeps the rest of the frame when more than 10ms remain, otherwise 10ms so other
                // threads still run. With frameDelay 33: delta 5 sleeps 28ms, delta 25 sleeps
                // 10ms.
                if (delta + 10 < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - delta);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                now = System.currentTimeMillis();
                delta = now - lastTime;
                lastTime = now;
                // A press is merged here, so a key pressed and released between two ticks still
                // counts as held for one tick.
                synchronized (this) {
                    heldKeys |= pressedKeys;
                    pressedKeys = 0;
                }
                for (int i = 1; i <= KEYS_TOT; ++i) {
                    // onKey fires on release, only for an action that is held and was released
                    // this frame or late.
                    if ((heldKeys & (releasedKeys | lateReleased) & (1 << i)) != 0) {
                        // While an error is set, keys are not passed to the app and only FIRE
                        // quits.
                        if (AGE_App.errorCode == 0) {
                            app.onKey(i);
                        } else if (i == ACTION_FIRE) {
                            app.quit();
                        }
                    }
                }
                // Late releases stay held until after onTick, so isHeld reports them for exactly
                // one tick.
                synchronized (this) {
                    heldKeys &= (~releasedKeys);
                    releasedKeys = 0;
                }
                // Checked after key dispatch, so a key that requests exit ends the loop before
                // another tick runs.
                if (exitRequested) {
                    break;
                }
                updateLoading();
                if (playTimeLeft > 0) {
                    playTimeLeft -= delta;
                }
                scene.viewport[3] = getHeight();
                if (AGE_App.errorCode == 0) {
                    // Clamped so a long stall, e.g. 500ms, reaches the app as 200ms.
                    app.onTick(Math.min((int) delta, maxFrameTime));
                } else {
                    // In error mode the whole game area is redrawn every frame instead of ticking.
                    scene.invalidate(0, 0, viewWidth(), gameAreaHeight());
                }
                if (scene.dirtyCount > 0) {
                    repaint();
                }
                synchronized (this) {
                    heldKeys &= (~lateReleased);
                    lateReleased = 0;
                }
            }
            // Also runs while paused; no time is measured then, and show() resets lastTime so the
            // pause is not counted as one long frame.
            serviceRepaints();
        }
    }

    /**
     * Returns the width of the viewport (the drawable width of the screen).
     */
    public final int viewWidth() {
        return getWidth();
    }

    /**
     * Returns the height of the viewport (the drawable height of the screen
     * excluding the bottom bar, if visible).
     */
    public final int gameAreaHeight() {
        return getHeight() - barHeight;
    }

    public final void setSoftKeyLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Plays a previously loaded sound. Only one sound at a time can be played
     * with this method.
     *
     * @param index The zero-based index of the sound to play.
     * @param duration The minimum sound duration. No other sound is started
     * until at least 'duration' milliseconds passed, unless the sound stops
     * earlier.
     * @return Returns 0 if the sound has been succesfully started, 1 (generic
     * error) if it hasn't, 5 (invalid parameter) if index is negative.
     */
    public final int playSound(int index, int duration) {
        // Indexes past the loaded sounds throw inside the try and return 1.
        if (index < 0) {
            return 5;
        }
        // Refuses while the previous sound's minimum duration is still running; playerUpdate
        // clears it early when that sound stops or ends.
        if (playTimeLeft <= 0) {
            try {
                Player player = (Player) this.players.elementAt(index);
                if (index != currentPlayer && currentPlayer != -1) {
                    stopSound();
                }
                // Set after stopSound, which clears it.
                playTimeLeft = duration;
                player.prefetch();
                // Rewinds so a sound that was played before starts again from the beginning.
                player.setMediaTime(0);
                player.start();
                currentPlayer = index;
                return 0;
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Stops any sound currently played by GameScreen.
     *
     * @return Returns 0.
     */
    public final int stopSound() {
        if (currentPlayer != -1) {
            try {
                playTimeLeft = 0;
                ((Player) this.players.elementAt(currentPlayer)).stop();
                ((Player) this.players.elementAt(currentPlayer)).deallocate();
                currentPlayer = -1;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Creates and initializes a player from an opened stream.
     * Consumer code: use with caution!
     */
    public final Player createPlayer(String filename, byte[] data) {
        Player player = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // Returns null for any other extension or when the player cannot be created or
            // realized.
            if (filename.endsWith(".amr")) {
                player = Manager.createPlayer(in, "audio/amr");
            }
            if (filename.endsWith(".wav")) {
                player = Manager.createPlayer(in, "audio/x-wav");
            } else if (filename.endsWith(".mid")) {
                player = Manager.createPlayer(in, "audio/midi");
            }
            if (player == null) {
                return null;
            }
            player.realize();
        } catch (Exception ex) {
            return null;
        }
        player.addPlayerListener(this);
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null) {
            // VolumeControl levels run 0 to 100.
            volumeControl.setLevel(87);
        }
        return player;
    }

    /**
     * Loads a sound to reproduce.
     *
     * @param filename The resource name of the sound to be loaded, including
     * its extension.
     * @return Returns the zero-based index of the loaded sound, or -1
     * (resource not found) if the requested sound can't be loaded (format not
     * supported for example).
     */
    public final int loadSound(String filename) {
        boolean supported = false;
        int index = -1;
        if (filename.endsWith(".amr")) {
            supported = true;
        } else if (filename.endsWith(".wav")) {
            supported = true;
        } else if (filename.endsWith(".mid")) {
            supported = true;
        }
        if (supported) {
            byte[] data = AssetLoader.readResource(filename);
            Player player;
            if (data != null && (player = createPlayer(filename, data)) != null) {
                // A null slot is filled before the vector grows, so sound ids stay stable.
                for (int i = 0; i < this.players.size(); ++i) {
                    if (this.players.elementAt(i) == null) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    players.addElement(player);
                    return players.size() - 1;
                } else {
                    players.setElementAt(player, index);
                }
            }
        }
        return index;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if ((event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.END_OF_MEDIA))
                && players.indexOf(player) == currentPlayer) {
            playTimeLeft = 0;
        }
    }

    public final void paint(Graphics realg) {
        // Clipped to the game area first so the bar region is only touched when the bar is
        // painted.
        realg.setClip(0, 0, viewWidth(), gameAreaHeight());
        scene.setGraphics(backGraphics);
        // In error mode the app's normal paint is skipped and only the buffer is shown.
        if (app.drawError()) {
            realg.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        app.onPaint();
        if (barHeight == 0) {
            scene.setGraphics(null);
            if (backBuffer != null) {
                realg.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        if (rightLabel.length() > 0 || leftLabel.length() > 0) {
            scene.setGraphics(null);
            if (backBuffer != null) {
                realg.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            // The clip moves to the bar before it is filled, so the fill cannot overdraw the game
            // area.
            realg.setClip(0, gameAreaHeight(), viewWidth(), barHeight);
            realg.setColor(0, 0, 0);
            realg.fillRect(0, gameAreaHeight(), viewWidth(), barHeight);
            realg.setColor(255, 255, 255);
            realg.setFont(fonts[0]);
            if (leftLabel.length() > 0) {
                realg.drawString(leftLabel, 1, gameAreaHeight() + 1, Graphics.LEFT | Graphics.TOP);
            }
            if (rightLabel.length() > 0) {
                realg.drawString(rightLabel, viewWidth() - 1, gameAreaHeight() + 1, Graphics.RIGHT | Graphics.TOP);
            }
        } else if (backBuffer != null) {
            realg.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private int keyToAction(int keyCode, boolean released) {
        switch (keyCode) {
            // Standard MIDP codes: 48 to 57 are the digit keys, 35 is '#' and 42 is '*'.
            case 49:
                return ACTION_NUM1;
            case 50:
                return ACTION_NUM2;
            case 51:
                return ACTION_NUM3;
            case 52:
                return ACTION_NUM4;
            case 53:
                return ACTION_NUM5;
            case 54:
                return ACTION_NUM6;
            case 55:
                return ACTION_NUM7;
            case 56:
                return ACTION_NUM8;
            case 57:
                return ACTION_NUM9;
            case 48:
                return ACTION_NUM0;
            case 35:
                return ACTION_HASHTAG;
            case 42:
                return ACTION_ASTERISK;
            case -204:
                return ACTION_EXTRA;

            case -202:
            case -6:
            case -21:
            case 21:
                // A press maps only while the label is shown, but a release always maps, so a held
                // soft key is always cleared.
                return (released || leftLabel.length() > 0 ? ACTION_LEFTSOFTKEY : 0);
            case -203:
            case -7:
            case -22:
            case 22:
                return (released || rightLabel.length() > 0 ? ACTION_FIRE : 0);

            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return ACTION_UP;
                    case Canvas.DOWN:
                        return ACTION_DOWN;
                    case Canvas.LEFT:
                        return ACTION_LEFT;
                    case Canvas.RIGHT:
                        return ACTION_RIGHT;
                    case Canvas.FIRE:
                        return ACTION_FIRE;
                }
        }
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        pressedKeys |= (1 << keyToAction(keyCode, false));
    }

    public final synchronized void keyReleased(int keyCode) {
        int actionFlag = (1 << keyToAction(keyCode, true));
        // A release for a key not yet merged into heldKeys is kept apart and handled on the next
        // tick.
        if ((heldKeys & actionFlag) != 0) {
            releasedKeys |= actionFlag;
        } else {
            lateReleased |= actionFlag;
        }
    }

    /**
     * Tells if the button corresponding to the given action is currently held
     * down.
     */
    public final boolean isHeld(int action) {
        return ((heldKeys & (1 << action)) > 0);
    }

    /**
     * Schedules the given bundle of resources to be loaded step by step in the
     * following frames.
     *
     * @return Returns true if the bundle is being loaded, false if another
     * bundle is already being loaded or all of its resources were already
     * loaded.
     */
    public final boolean startLoading(AssetLoader loader, int index) {
        if (this.loader == null && loader.getProgress(index) < 100) {
            // The first updateLoading after this returns without loading, so loading begins one
            // frame later.
            skipFirstLoad = true;
            this.loader = loader;
            this.pendingIndex = index;
            return true;
        }
        //loading something else or already loaded
        return false;
    }

    public final int loadProgress() {
        if (loader != null) {
            return loader.getProgress(pendingIndex);
        }
        return 100;
    }

    public final void requestExit() {
        exitRequested = true;
    }

    public final void pause() {
        paused = true;
    }

    public final void show() {
        // The frame thread is started only once; later calls just show the canvas again and reset
        // input and timing.
        if (needsThread) {
            needsThread = false;
            initPending = true;
            Thread thread = new Thread(this);
            thread.start();
        }
        Display.getDisplay(app).setCurrent(this);
        heldKeys = pressedKeys = releasedKeys = lateReleased = 0;
        paused = false;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Called every time frame.
     */
    private void updateLoading() {
        if (loader != null) {
            if (skipFirstLoad) {
                skipFirstLoad = false;
                return;
            }
            // Loads steps for up to about 100ms per frame and stops early if paused.
            long start = System.currentTimeMillis();
            do {
                loader.loadStep(pendingIndex);
            } while (loader.getProgress(pendingIndex) != 100
                    && (System.currentTimeMillis() - start) < 100 && !paused);
            if (loader.getProgress(pendingIndex) == 100) {
                int index = pendingIndex;
                // Cleared before onLoaded so the callback can start another bundle.
                loader = null;
                pendingIndex = -1;
                app.onLoaded(index);
            }
        }
    }

    /**
     * Hides the bottom bar if hide is true, shows it otherwise.
     */
    public final boolean setBarHidden(boolean hide) {
        // A true argument hides the bar; the result is always true.
        if (hide) {
            barHeight = 0;
        } else {
            barHeight = fonts[0].getHeight() + 2;
        }
        return true;
    }
}
