/*
 * Game shell built on AGE_App's state stack. onStart begins asset loading and lays out a shared
 * text box, onLoaded moves to the first splash, and timed splashes lead to the main menu. onState
 * builds each screen as it becomes current, onPaint and onTick dispatch on the top state, and
 * onKey moves between states by pushing, popping or replacing them. Menus share one Menu instance
 * rebuilt on each entry, and onLeave stores in pendingMenu which item to reselect when a menu
 * returns.
 */
package unnamed;

import age.AGE_App;

public class BrickKicker extends AGE_App {
	public final static int cPlum = Renderer.rgb(1, 0, 102);
	public final static int cBrown = Renderer.rgb(93, 43, 6);
	public final static int cBackground = Renderer.rgb(1, 0, 102);
	public final static int cBlue = Renderer.rgb(30, 85, 238);
	public final static int cWhite = Renderer.rgb(255, 255, 255);

	public GameAssets assets;
	public Game game;
	public Menu menu = new Menu();

	public TextBox textBox;

	/**
	 * The text box rectangle shared by dialogs and menus; onStart computes it once from the view
	 * size and font height.
	 */
	public int boxX, boxY, boxWidth, boxHeight, fontID;

	/**
	 * delayTimer counts down the splash screens; pendingMenu is the item index that the next main,
	 * options or game menu selects, and each of them resets it to 0 on entry.
	 */
	public int delayTimer, dialogImage, pendingMenu;

	public String title, message;

	@Override
	public final void onStart() {
		pendingMenu = 0;
		AGE_App.display.setFullScreenMode(true);
		AGE_App.display.setBarHidden(true);
		AGE_App.renderer.setBuffered(false);

		// startLoading begins bundle 0; onPaint shows progress until loadProgress reaches 100, and
		// onLoaded then replaces the loading state.
		this.assets = new GameAssets(AGE_App.display);
		AGE_App.display.startLoading(this.assets, 0);
		// The bottom slot already holds 0, which is STATE_LOADING, so this replace passes that
		// same value to onLeave and onState and mainly invalidates the screen.
		replaceState(BrickKicker.STATE_LOADING);

		this.game = new Game(this.assets, AGE_App.renderer, this, AGE_App.display);

		// When image 7 has a positive width it is loaded as font 3 together with strings 0 and 1;
		// otherwise font 0 is used everywhere.
		if (this.assets.getImageWidth(7) > 0) {
			AGE_App.renderer.loadFont(3,
			this.assets.getString(0), this.assets.getString(1), 7,
			this.assets);
			this.fontID = 3;
		} else {
			this.fontID = 0;
		}

		this.textBox = new TextBox(AGE_App.renderer);
		this.textBox.background = 0xFFFFFF;
		this.textBox.textColor = BrickKicker.cWhite;
		this.textBox.fontId = this.fontID;

		// The box sits 10 pixels from the edges with a title row above it. For a 176 by 208 area
		// and a 12-pixel font: boxY is 27, boxWidth 156, and boxHeight 208 - 20 - 5 - 12 = 171.
		this.boxX = 10;
		this.boxY = this.boxX + AGE_App.renderer.fontHeight(this.fontID)
		+ 5;
		this.boxWidth = (AGE_App.display.viewWidth() - (this.boxX << 1));
		this.boxHeight = (AGE_App.display.gameAreaHeight() - (this.boxX << 1))
		- 5
		- AGE_App.renderer.fontHeight(this.fontID);

		this.textBox.setBounds(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
	}

	public final boolean isConfirmKey(final int key) {
		switch (key) {
			case GameScreen.ACTION_FIRE:
			case GameScreen.ACTION_NUM5:
			return true;

			default:
			// do nothing
		}

		return false;
	}

	/**
	 * Plays only while game.soundEnabled is set; the assets translate the sound index into the id
	 * the display plays.
	 */
	public final void playSound(final int sound, final int duration) {
		if (this.game.soundEnabled) {
			AGE_App.display.playSound(this.assets.getSoundId(sound), duration);
		}
	}

	/**
	 * The message goes into the text box, not into the message field that menu screens draw.
	 */
	public final void showDialog(final String title, final String message, final int index) {
		this.title = title;
		this.textBox.setText(message);
		this.textBox.resetScroll();

		// An index of -1, or one without an image, gives -1, and drawDialog then skips the picture.
		this.dialogImage = ((index != -1) && this.assets.isImageLoaded(index)) ? index:-1;

		AGE_App.display.setSoftKeyLabels(this.assets.getString(6), "");
	}

	/**
	 * Placements 0 and 1 centre the image horizontally and 2 puts it 6 pixels from the right edge;
	 * all three put it 6 pixels above the bottom, and any other value leaves it at 0,0. The title
	 * is drawn 5 pixels above the text box, then a blue frame 2 pixels wider on each side is
	 * filled and the box paints its text over it.
	 */
	public final void drawDialog(final int placement) {
		if (this.dialogImage != -1 && this.assets.isImageLoaded(this.dialogImage)) {
			int x = 0, y = 0;

			switch (placement) {
				case 0:
					x = ((AGE_App.display.viewWidth()
					- this.assets.getImageWidth(this.dialogImage)) >> 1);
					y = (AGE_App.display.gameAreaHeight()
					- this.assets.getImageHeight(this.dialogImage)
					- 6);
					break;

					case 1:
					x = ((AGE_App.display.viewWidth()
					- this.assets.getImageWidth(this.dialogImage)) >> 1);
					y = (AGE_App.display.gameAreaHeight()
					- this.assets.getImageHeight(this.dialogImage)
					- 6);
					break;

					case 2:
					x = (AGE_App.display.viewWidth()
					- this.assets.getImageWidth(this.dialogImage)
					- 6);
					y = (AGE_App.display.gameAreaHeight()
					- this.assets.getImageHeight(this.dialogImage)
					- 6);
					break;

					default:
			}

			AGE_App.renderer.drawImage(this.assets, this.dialogImage,
			0, x, y);
		}

		AGE_App.renderer.drawString(this.fontID,
		this.title, this.textBox.x, this.textBox.y
		- AGE_App.renderer.fontHeight(this.fontID) - 5,
		0);

		AGE_App.renderer.setColor(BrickKicker.cBlue);
		AGE_App.renderer.fillRect(this.boxX - 2, this.boxY
		- 2,
		this.boxWidth + 4,
		this.boxHeight + 4);

		this.textBox.paint();
	}

	/**
	 * Draws a labelled bar at the bottom left, as wide as string 16 plus 4 pixels, with a yellow
	 * fill in proportion to progress. For w = 63 and progress 50 the fill is 60 * 50 / 100 = 30
	 * pixels.
	 */
	private void drawProgress(
	final int progress // completed 0 - 100
	) {
		int fontH = 7 + AGE_App.renderer.fontHeight(this.fontID);
		int y = AGE_App.display.gameAreaHeight() - fontH;
		int w = AGE_App.renderer.stringWidth(this.fontID, this.assets.getString(16)) + (4);

		AGE_App.renderer.setColor(BrickKicker.cBackground);
		AGE_App.renderer.fillRect(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());
		AGE_App.renderer.drawBox(0, y, w, fontH, 0xFF0000, false);
		AGE_App.renderer.setColor(0x0000FF);
		AGE_App.renderer.fillRect(1, y + AGE_App.renderer.fontHeight(this.fontID)
		+ 2, w - 3, 3);
		AGE_App.renderer.setColor(0xFFFF00);
		AGE_App.renderer.fillRect(1, y + AGE_App.renderer.fontHeight(this.fontID)
		+ 2, (w - 3)
		* progress / 100, 3);

		AGE_App.renderer.setColor(0);
		AGE_App.renderer.drawString(1, this.assets.getString(16),
		2, y + 1, 0);
	}

	@Override
	public final void onPaint() {
		// While loading is unfinished, progress replaces the whole paint, whatever state is
		// current.
		if (AGE_App.display.loadProgress() < 100) {
			drawProgress(AGE_App.display.loadProgress());
			return;
		}

		switch (stateAt(0)) {
			case STATE_LOADING:
			break;

			case STATE_SPLASH0: {
				AGE_App.renderer.setColor(BrickKicker.cPlum);
				AGE_App.renderer.fillRect(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());
				AGE_App.renderer.drawImage(this.assets, 10, 0);
			}
			break;

			case STATE_SPLASH1: {
				AGE_App.renderer.setColor(BrickKicker.cBrown);
				AGE_App.renderer.fillRect(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());
				AGE_App.renderer.drawImage(this.assets, 8, 0);
			}
			break;

			case STATE_LEVEL: {
				this.game.paint();
			}
			break;

			// All menu-type states share this layout: background, blue frame around the box, the
			// current message at the top left, then the menu items.
			case STATE_MENU:
			case STATE_RESTART:
			case STATE_EXIT:
			case STATE_OPTIONS:
			case STATE_GAME_MENU: {
				AGE_App.renderer.setColor(BrickKicker.cBackground);
				AGE_App.renderer.fillRect(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());

				AGE_App.renderer.setColor(BrickKicker.cBlue);
				AGE_App.renderer.fillRect(this.boxX - 2, this.boxY
				- 2,
				this.boxWidth + 4,
				this.boxHeight + 4);
				AGE_App.renderer.drawString(this.fontID, this.message,
				5, 5, 0);

				this.menu.paint();
			}
			break;

			case STATE_DIALOG:
			case STATE_INSTRUCT: {
				AGE_App.renderer.setColor(BrickKicker.cBackground);
				AGE_App.renderer.fillRect(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());

				drawDialog(1);
			}
			break;

			case STATE_ERROR: {
				this.game.paintError();
			}
			break;

			default:
			// always break after :)
		}
	}

	/**
	 * The first argument of each item is the value menu.onKey reports back; items with -1 as their
	 * second argument are acted on in onKey here, as item 7 starts a level. Selecting pendingMenu
	 * puts the cursor back on the item that opened a sub-screen.
	 */
	public final void enterMainMenu() {
		this.menu.setup(this.assets, 6, fontID, boxX, boxY, boxWidth, boxHeight,
		AGE_App.renderer, AGE_App.display, this, false);

		this.menu.addItem(7, -1);
		this.menu.addItem(8, 0x40000000 | STATE_DIALOG);
		this.menu.addItem(13, 0x40000000 | STATE_INSTRUCT);
		this.menu.addItem(23, 0x40000000 | STATE_ERROR);
		this.menu.addItem(9, 0x40000000 | STATE_OPTIONS);
		this.menu.addItem(10, 0x40000000 | STATE_EXIT);
		this.menu.select(this.pendingMenu);

		this.pendingMenu = 0;

		this.message = this.assets.getString(2);

		AGE_App.display.setSoftKeyLabels(this.assets.getString(10), "");
	}

	public final void enterOptions() {

		// The sound toggle only appears when getSoundId(8) is not -1, and the menu size must count it.
		final boolean soundLoaded = (this.assets.getSoundId(8) != -1);
		final int size = 2 + (soundLoaded ? 1:0);

		this.menu.setup(this.assets, size, this.fontID, this.boxX, this.boxY,
		this.boxWidth, this.boxHeight, AGE_App.renderer, AGE_App.display, this, false);

		if (soundLoaded) {
			if (this.game.soundEnabled) {
				this.menu.addItem(14, -1);
			} else {
				this.menu.addItem(15, -1);
			}
		}

		this.menu.addItem(5, 0x40000000 | STATE_RESTART);
		this.menu.addItem(24, 0x10000000);

		this.message = this.assets.getString(9);

		AGE_App.display.setSoftKeyLabels(this.assets.getString(6), "");
		this.menu.select(this.pendingMenu);

		this.pendingMenu = 0;
	}

	/**
	 * The restart and exit confirmations list the same two items and do not restore pendingMenu;
	 * item 18 confirms in both, and onKey tells them apart by the current state.
	 */
	public final void enterRestart() {
		this.menu.setup(this.assets, 2, this.fontID, this.boxX, this.boxY,
		this.boxWidth, this.boxHeight, AGE_App.renderer, AGE_App.display, this, false);

		this.menu.addItem(19, 0x10000000);
		this.menu.addItem(18, -1);

		message = assets.getString(17);
		AGE_App.display.setSoftKeyLabels(this.assets.getString(6), "");
	}

	public final void enterExit() {
		this.menu.setup(this.assets, 2, this.fontID, boxX, boxY, this.boxWidth,
		this.boxHeight, AGE_App.renderer, AGE_App.display, this, false);

		this.menu.addItem(19, 0x10000000);
		this.menu.addItem(18, -1);

		this.message = this.assets.getString(17);
		AGE_App.display.setSoftKeyLabels(this.assets.getString(6), "");
	}

	/**
	 * Item 27 comes first here, so the sound toggle, when present, sits at index 1, which onKey
	 * restores after a toggle.
	 */
	public final void enterGameMenu() {
		final boolean soundLoaded = (this.assets.getSoundId(8) != -1);
		final int size = 2 + (soundLoaded ? 1:0);

		this.menu.setup(this.assets, size, this.fontID, this.boxX, this.boxY,
		this.boxWidth, this.boxHeight, AGE_App.renderer, AGE_App.display, this, false);

		this.menu.addItem(27, 0x10000000);

		if (soundLoaded) {
			if (this.game.soundEnabled) {
				this.menu.addItem(14, -1);
			} else {
				this.menu.addItem(15, -1);
			}
		}

		this.menu.addItem(24, -1);

		this.message = this.assets.getString(9);

		AGE_App.display.setSoftKeyLabels(this.assets.getString(6), "");
		this.menu.select(this.pendingMenu);

		this.pendingMenu = 0; // reset
	}

	@Override
	public final void onState(final int newState, final int oldState) {
		// Every state change marks the whole game area dirty so the next paint redraws the new
		// screen in full.
		AGE_App.renderer.invalidate(0, 0, AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());

		switch (newState) {
			case STATE_LEVEL:
			// do nothing
			break;

			case STATE_LOADING:
			break;

			// This state is entered only from onLoaded, so game.init runs after the assets have
			// loaded and before any menu or level.
			case STATE_SPLASH0: {
				this.game.init();
				// At an elapsed value of 100 per tick the splash lasts 25 ticks; any key in onKey
				// skips it.
				this.delayTimer = 2500;
			}
			break;

			case STATE_SPLASH1: {
				this.delayTimer = 2500;
			}
			break;

			case STATE_MENU: {
				enterMainMenu();
			}
			break;

			case STATE_DIALOG: {
				showDialog(this.assets.getString(8),
				this.assets.getString(25), -1);
			}
			break;

			case STATE_INSTRUCT: {
				showDialog(this.assets.getString(13),
				this.assets.getString(26), -1);
			}
			break;

			case STATE_OPTIONS: {
				enterOptions();
			}
			break;

			case STATE_ERROR: {
				this.game.showError();
			}
			break;

			case STATE_RESTART: {
				enterRestart();
			}
			break;

			case STATE_EXIT: {
				enterExit();
			}
			break;

			case STATE_GAME_MENU: {
				enterGameMenu();
			}
			break;

			default:
			// always break after :)
		}
	}

	@Override
	public final void onKey(final int key) {
		// Keys are routed by the top state; any key skips a splash, and most screens pop back on
		// the left soft key.
		switch (stateAt(0)) {
			case STATE_SPLASH0:
			replaceState(STATE_SPLASH1);
			break;

			case STATE_SPLASH1:
			replaceState(STATE_MENU);
			break;

			case STATE_LEVEL:
			if (key == GameScreen.ACTION_LEFTSOFTKEY) {

				// Pops back once the game is over; otherwise opens the game menu.
				if (this.game.world.state == World.STATE_OVER) {
					popState();
				} else {
					pushState(STATE_GAME_MENU);
				}

				return;
			}

			this.game.onKey(key);
			break;

			case STATE_DIALOG:
			case STATE_INSTRUCT: {
				if (isConfirmKey(key))
				popState();
				else if (key == GameScreen.ACTION_LEFTSOFTKEY)
				popState();
				else
				this.textBox.onKey(key);
			}
			break;

			case STATE_MENU: {
				if (key == GameScreen.ACTION_LEFTSOFTKEY) {
					this.quit();
					return;
				}

				switch (this.menu.onKey(key)) {
					// The level is set and started before the push, so it is ready when
					// STATE_LEVEL becomes current.
					case 7: {
						this.game.setLevel(1);
						this.game.start();
						pushState(STATE_LEVEL);
					}
					break;

					default:
					// stays in state
				}
			}
			break;

			case STATE_ERROR: {
				if (isConfirmKey(key))
				popState();
				else if (key == GameScreen.ACTION_LEFTSOFTKEY)
				popState();
			}
			break;

			case STATE_OPTIONS: {
				if (key == GameScreen.ACTION_LEFTSOFTKEY) {
					popState();
					return;
				}

				switch (this.menu.onKey(key)) {
					// Item 14 is shown while sound is on and 15 while it is off; the menu is
					// rebuilt so the label flips, and the setting is saved at once.
					case 14: {
						this.game.soundEnabled = false;
						this.enterOptions();
						this.game.saveSettings();
					}
					break;

					case 15: {
						this.game.soundEnabled = true;
						this.enterOptions();
						this.game.saveSettings();
					}
					break;

					default:
					// stays in state
				}

			}
			break;

			case STATE_EXIT: {
				if (key == GameScreen.ACTION_LEFTSOFTKEY) {
					popState();
					return;
				}

				switch (this.menu.onKey(key)) {
					case 18: {
						this.quit();
					}
					break;

					default:
					// stays in state
				}
			}
			break;

			case STATE_RESTART: {
				if (key == GameScreen.ACTION_LEFTSOFTKEY) {
					popState();
					return;
				}

				switch (this.menu.onKey(key)) {
					// Restarts the level, then pops back to the screen beneath the confirmation.
					case 18: {
						this.game.restartLevel();
						this.popState();
					}
					break;

					default:
					// stays in state
				}
			}
			break;

			case STATE_GAME_MENU:
			if (key == GameScreen.ACTION_LEFTSOFTKEY) {
				popState();
				return;
			}

			switch (this.menu.onKey(key)) {
				case 14: {
					this.game.soundEnabled = false;
					// Index 1 keeps the cursor on the sound toggle after enterGameMenu rebuilds
					// the list.
					this.pendingMenu = 1;
					this.enterGameMenu();
					this.game.saveSettings();
				}
				break;

				case 15: {
					this.game.soundEnabled = true;
					this.pendingMenu = 1;
					this.enterGameMenu();
					this.game.saveSettings();
				}
				break;

				case 24: {
					// Unwinds every state above MENU, calling onLeave for each one removed.
					this.popUntil(STATE_MENU);
				}
				break;

				default:
				// stays in state
			}
			break;

			default:
			// always break after :)
		}
	}

	@Override
	public final void onLeave(final int state) {
		switch (state) {
			case STATE_SPLASH0:
			break;

			case STATE_SPLASH1:
			break;

			case STATE_MENU:
			break;

			case STATE_LEVEL:
			break;

			case STATE_DIALOG:
			this.pendingMenu = 1;
			break;

			case STATE_INSTRUCT:
			this.pendingMenu = 2;
			break;

			case STATE_ERROR:
			this.pendingMenu = 3;
			break;

			case STATE_RESTART:
			this.pendingMenu = 1;
			break;

			case STATE_OPTIONS:
			this.pendingMenu = 4;
			break;

			case STATE_EXIT:
			this.pendingMenu = 5;
			break;

			case STATE_GAME_MENU:
			break;

			default:
			// always break after :)
		}
	}

	@Override
	public final void onLoaded(final int bundle) {
		// Whichever bundle has loaded, the first splash screen follows.
		replaceState(STATE_SPLASH0);
	}

	@Override
	public final void onTick(final int elapsed) {
		switch (stateAt(0)) {
			case STATE_LEVEL: {
				this.game.tick(elapsed);
			}
			break;

			case STATE_LOADING:
			break;

			case STATE_SPLASH0: {
				// The timer is only decremented while positive, and the state changes on the tick
				// where it reaches zero or below.
				if (this.delayTimer > 0) {
					this.delayTimer -= elapsed;
				}

				if (this.delayTimer <= 0) {
					replaceState(STATE_SPLASH1);
				}
			}
			break;

			case STATE_SPLASH1: {
				if (this.delayTimer > 0) {
					this.delayTimer -= elapsed;
				}

				if (this.delayTimer <= 0) {
					replaceState(STATE_MENU);
				}
			}
			break;

			case STATE_ERROR:
			break;

			case STATE_DIALOG:
			break;

			case STATE_INSTRUCT:
			break;

			case STATE_RESTART:
			break;

			case STATE_MENU:
			break;

			case STATE_EXIT:
			break;

			case STATE_OPTIONS:
			break;

			case STATE_GAME_MENU:
			break;

			default:
		}
	}

	/**
	 * Each state needs a distinct value for the switches; STATE_LOADING being 0 matches the
	 * initial bottom entry of AGE_App's state stack.
	 */
	static final int STATE_LOADING = 0;
	static final int STATE_SPLASH0 = 4;
	static final int STATE_SPLASH1 = 3;
	static final int STATE_MENU = 1;
	static final int STATE_LEVEL = 2;
	static final int STATE_ERROR = 8;
	static final int STATE_DIALOG = 5;
	static final int STATE_INSTRUCT = 6;
	static final int STATE_RESTART = 10;
	static final int STATE_EXIT = 9;
	static final int STATE_GAME_MENU = 13;
	static final int STATE_OPTIONS = 7;
}
