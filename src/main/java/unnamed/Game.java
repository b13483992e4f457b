package unnamed;

import age.AGE_App;

/**
 * The brick game on the view: a row for score, lives and level, the field under it with the
 * bricks, the paddle and the ball of a World. Keeps the settings in a record store and reports
 * what went wrong in this run.
 */
public class Game {
	private final static String SETTINGS = "settings";

	/**
	 * GameAssets' sound count.
	 */
	private final static int SOUNDS = 9;

	private final static int SOUND_START = 0;
	private final static int SOUND_PADDLE = 1;
	private final static int SOUND_BRICK = 2;
	private final static int SOUND_LOST = 3;
	private final static int SOUND_LEVEL = 4;
	private final static int SOUND_OVER = 5;

	private final static int LIVES = 3;

	/**
	 * 0.2 px per ms. The ball is launched up and to the right, 3 across for 4 up.
	 */
	private final static int BALL_SPEED = FixedPoint.toFixed(1) / 5;

	/**
	 * Pixels per ms, in tenths.
	 */
	private final static int PADDLE_SPEED = 3;

	/**
	 * One layout a level, repeated after the last: a row of World.COLUMNS digits each, '0' for no
	 * brick and 1 to 8 for a frame of image 1.
	 */
	private final static String[][] LAYOUTS = {
		{"1111111111111111", "2222222222222222", "3333333333333333", "4444444444444444"},
		{"0505050505050505", "6060606060606060", "7777777777777777", "0088888888888800", "0003333333333000"},
		{"1200000000000021", "3340000000000433", "5556000000006555", "0007788888877000", "0000002222000000", "1111111111111111"}
	};

	public boolean soundEnabled = true;
	public World world = new World();

	private GameAssets assets;
	private Renderer renderer;
	private BrickKicker app;
	private GameScreen screen;

	/**
	 * What the last saveRecord returned.
	 */
	private int saveResult = 0;

	public Game(GameAssets assets, Renderer renderer, BrickKicker app, GameScreen screen) {
		this.assets = assets;
		this.renderer = renderer;
		this.app = app;
		this.screen = screen;
	}

	/**
	 * With no settings saved yet, sound is on.
	 */
	public final void init() {
		if (this.app.loadRecord(SETTINGS) == 0) {
			this.soundEnabled = this.app.readBool();
			this.app.closeRead();
		} else {
			this.soundEnabled = true;
		}
	}

	public final void saveSettings() {
		this.app.beginWrite(SETTINGS);
		this.app.writeBool(this.soundEnabled);
		this.saveResult = this.app.saveRecord();
	}

	public final void setLevel(final int level) {
		this.world.level = level;
	}

	public final void start() {
		this.world.score = 0;
		this.world.lives = LIVES;
		this.world.paddleX = (this.screen.viewWidth() - this.assets.getImageWidth(5)) >> 1;
		restartLevel();
		play(SOUND_START);
	}

	public final void restartLevel() {
		final String[] rows = LAYOUTS[(this.world.level - 1) % LAYOUTS.length];

		this.world.bricksLeft = 0;

		for (int i = 0; i < this.world.bricks.length; i++) {
			final int row = i / World.COLUMNS;

			this.world.bricks[i] = (row < rows.length) ? rows[row].charAt(i % World.COLUMNS) - '0':0;

			if (this.world.bricks[i] != 0) {
				this.world.bricksLeft++;
			}
		}

		rest();
	}

	/**
	 * Puts the ball on the middle of the paddle, where it waits to be launched.
	 */
	private void rest() {
		this.world.state = World.STATE_READY;
		this.world.ballX = FixedPoint.toFixed(this.world.paddleX
		+ ((this.assets.getImageWidth(5) - this.assets.getImageWidth(0)) >> 1));
		this.world.ballY = FixedPoint.toFixed(paddleY() - this.assets.getImageHeight(0));
	}

	public final void onKey(final int key) {
		if (this.world.state == World.STATE_READY && this.app.isConfirmKey(key)) {
			this.world.state = World.STATE_PLAY;
			this.world.ballDX = BALL_SPEED * 3 / 5;
			this.world.ballDY = -BALL_SPEED * 4 / 5;
		}
	}

	public final void tick(int elapsed) {
		if (this.world.state == World.STATE_OVER) {
			return;
		}

		final int move = elapsed * PADDLE_SPEED / 10;

		if (this.screen.isHeld(GameScreen.ACTION_LEFT)) {
			this.world.paddleX -= move;
		}

		if (this.screen.isHeld(GameScreen.ACTION_RIGHT)) {
			this.world.paddleX += move;
		}

		this.world.paddleX = Math.max(0, Math.min(this.world.paddleX,
		this.screen.viewWidth() - this.assets.getImageWidth(5)));

		if (this.world.state == World.STATE_READY) {
			rest();
		}

		// Steps of at most 8 ms move the ball less than 2 px, so it cannot pass through a brick
		// or the paddle.
		while (elapsed > 0 && this.world.state == World.STATE_PLAY) {
			step(Math.min(elapsed, 8));
			elapsed -= 8;
		}
	}

	private void step(final int ms) {
		final World w = this.world;
		final int size = this.assets.getImageWidth(0);
		final int oldY = FixedPoint.toInt(w.ballY) + (size >> 1);

		w.ballX += w.ballDX * ms;
		w.ballY += w.ballDY * ms;

		final int x = FixedPoint.toInt(w.ballX);
		final int y = FixedPoint.toInt(w.ballY);

		if (x < 0) {
			w.ballX = 0;
			w.ballDX = Math.abs(w.ballDX);
		} else if (x + size > this.screen.viewWidth()) {
			w.ballX = FixedPoint.toFixed(this.screen.viewWidth() - size);
			w.ballDX = -Math.abs(w.ballDX);
		}

		if (y < fieldTop()) {
			w.ballY = FixedPoint.toFixed(fieldTop());
			w.ballDY = Math.abs(w.ballDY);
		}

		final int paddleWidth = this.assets.getImageWidth(5);
		final int paddleY = paddleY();

		if (w.ballDY > 0 && y + size >= paddleY && y + size <= paddleY + this.assets.getImageHeight(5)
		&& x + size > w.paddleX && x < w.paddleX + paddleWidth) {
			// The further from the middle the ball hits, the more sideways it leaves, at the same
			// speed: -1 to 1 across the paddle gives up to 4/5 of the speed sideways.
			final int hit = FixedPoint.divide(FixedPoint.toFixed(x - w.paddleX - ((paddleWidth - size) >> 1)),
			FixedPoint.toFixed((paddleWidth + size) >> 1));

			w.ballDX = FixedPoint.multiply(BALL_SPEED, hit * 4 / 5);
			w.ballDY = -FixedPoint.sqrt(FixedPoint.multiply(BALL_SPEED, BALL_SPEED)
			- FixedPoint.multiply(w.ballDX, w.ballDX));
			play(SOUND_PADDLE);
		}

		// The brick under the ball's centre breaks. The ball bounces back up or down when it came
		// in from above or below, and sideways otherwise.
		final int brickWidth = this.assets.getImageWidth(1);
		final int brickHeight = this.assets.getImageHeight(1);
		final int cx = x + (size >> 1);
		final int cy = y + (size >> 1);

		if (cy >= bricksTop() && cy < bricksTop() + World.ROWS * brickHeight
		&& cx >= 0 && cx < World.COLUMNS * brickWidth) {
			final int row = (cy - bricksTop()) / brickHeight;
			final int i = row * World.COLUMNS + cx / brickWidth;

			if (w.bricks[i] != 0) {
				final int top = bricksTop() + row * brickHeight;

				w.bricks[i] = 0;
				w.bricksLeft--;
				w.score += 10;

				if (oldY < top || oldY >= top + brickHeight) {
					w.ballDY = -w.ballDY;
				} else {
					w.ballDX = -w.ballDX;
				}

				if (w.bricksLeft == 0) {
					w.level++;
					restartLevel();
					play(SOUND_LEVEL);
				} else {
					play(SOUND_BRICK);
				}
			}
		}

		if (y > this.screen.gameAreaHeight()) {
			w.lives--;

			if (w.lives <= 0) {
				w.state = World.STATE_OVER;
				play(SOUND_OVER);
			} else {
				rest();
				play(SOUND_LOST);
			}
		}
	}

	private void play(final int sound) {
		this.app.playSound(sound, 100);
	}

	/**
	 * The field, image 9, fills the game area under the top row.
	 */
	private int fieldTop() {
		return this.screen.gameAreaHeight() - this.assets.getImageHeight(9);
	}

	private int bricksTop() {
		return fieldTop() + (this.assets.getImageHeight(1) << 1);
	}

	private int paddleY() {
		return this.screen.gameAreaHeight() - (this.assets.getImageHeight(5) << 1);
	}

	public final void paint() {
		final World w = this.world;
		final int font = this.app.fontID;
		final int width = this.screen.viewWidth();
		final int middle = (this.screen.gameAreaHeight() >> 1) + 20;

		this.renderer.setColor(BrickKicker.cBackground);
		this.renderer.fillRect(0, 0, width, fieldTop());
		this.renderer.setColor(BrickKicker.cWhite);
		this.renderer.drawString(font, this.assets.getString(3) + " " + w.score, 0, 0, 0);
		this.renderer.drawString(font, this.assets.getString(4) + " " + w.lives, width >> 1, 0, 2);
		this.renderer.drawString(font, this.assets.getString(11) + " " + w.level, width, 0, 1);

		this.renderer.drawImage(this.assets, 9, 0, 0, fieldTop());

		for (int i = 0; i < w.bricks.length; i++) {
			if (w.bricks[i] != 0) {
				this.renderer.drawImage(this.assets, 1, w.bricks[i] - 1,
				(i % World.COLUMNS) * this.assets.getImageWidth(1),
				bricksTop() + (i / World.COLUMNS) * this.assets.getImageHeight(1));
			}
		}

		this.renderer.drawImage(this.assets, 5, 0, w.paddleX, paddleY());

		if (w.state == World.STATE_OVER) {
			this.renderer.drawString(font, this.assets.getString(21), width >> 1, middle, 2);
			this.renderer.drawString(font, this.assets.getString(3) + " " + w.score, width >> 1,
			middle + this.renderer.fontHeight(font) + 4, 2);
			return;
		}

		this.renderer.drawImage(this.assets, 0, 0, FixedPoint.toInt(w.ballX), FixedPoint.toInt(w.ballY));

		if (w.state == World.STATE_READY) {
			this.renderer.drawString(font, this.assets.getString(20), width >> 1, middle, 2);
		}
	}

	/**
	 * The report: string 22, then each sound that could not be loaded and a failed settings save,
	 * or string 12 when nothing went wrong.
	 */
	public final void showError() {
		String text = "";

		for (int i = 0; i < SOUNDS; i++) {
			if (this.assets.getSoundId(i) == -1) {
				text += "|sound " + i + " not loaded";
			}
		}

		if (this.saveResult != 0) {
			text += "|settings not saved: " + this.saveResult;
		}

		this.app.showDialog(this.assets.getString(23),
		this.assets.getString(22) + (text.length() > 0 ? text:"|" + this.assets.getString(12)), -1);
	}

	public final void paintError() {
		this.renderer.setColor(BrickKicker.cBackground);
		this.renderer.fillRect(0, 0, this.screen.viewWidth(), this.screen.gameAreaHeight());

		this.app.drawDialog(1);
	}
}
