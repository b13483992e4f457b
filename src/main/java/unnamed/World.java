package unnamed;

/**
 * A game at one moment: its state, score, lives and level, the bricks still standing, the paddle
 * and the ball. The ball's place and speed are 16.16 fixed point, in pixels and pixels per ms.
 */
public class World {
	/**
	 * The ball rests on the paddle until it is launched.
	 */
	public final static int STATE_READY = 0;
	public final static int STATE_PLAY = 1;
	public final static int STATE_OVER = 8;

	public final static int COLUMNS = 16;
	public final static int ROWS = 6;

	public int state = STATE_READY;
	public int score, lives;

	/**
	 * From 1. Options can restart the level before any game was played.
	 */
	public int level = 1;

	/**
	 * Row by row, the frame of image 1 plus one for each brick standing, 0 where none stands.
	 */
	public int[] bricks = new int[ROWS * COLUMNS];
	public int bricksLeft;

	public int paddleX;
	public int ballX, ballY, ballDX, ballDY;
}
