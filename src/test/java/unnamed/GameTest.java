package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static unnamed.Emulator.*;

import org.junit.Test;

/**
 * A game of bricks, played from the main menu. Once it has started, the frame loop is held and
 * the test hands BrickKicker its keys and 8 ms ticks.
 */
public class GameTest {
	@Test
	public void aLaunchedBallBreaksABrickAndTheLastBrickLaysOutTheNextLevel() throws Exception {
		Emulator e = new Emulator().toMenu().play();
		assertEquals(e.call("assets", "getSoundId", 0), e.get("display.currentPlayer"));
		// Another sound keeps its minimum duration, so a third is refused until it has run.
		e.set("display.playTimeLeft", 0);
		assertEquals(0, e.call("display", "playSound", e.call("assets", "getSoundId", 1), 5000));
		assertEquals(1, e.call("display", "playSound", e.call("assets", "getSoundId", 2), 100));
		assertEquals(3, e.get("game.world.lives"));
		int[] bricks = (int[]) e.get("game.world.bricks");
		int[] before = bricks.clone();
		e.call("", "onKey", 13);
		assertEquals(10, e.tickUntil("game.world.score", 10, 1000));
		assertEquals(63, e.get("game.world.bricksLeft"));

		int hit = 0;
		while (bricks[hit] == before[hit]) {
			hit++;
		}

		// Laid out again, with only the brick that the ball hit first left standing.
		e.call("game", "restartLevel");
		assertEquals(10, e.get("game.world.score"));
		assertEquals(0, e.get("game.world.state"));
		for (int i = 0; i < bricks.length; i++) {
			bricks[i] = i == hit ? before[i] : 0;
		}
		e.set("game.world.bricksLeft", 1);
		e.call("", "onKey", 13);
		assertEquals(2, e.tickUntil("game.world.level", 2, 1000));
		assertEquals(20, e.get("game.world.score"));
		assertEquals(0, e.get("game.world.state"));
		assertTrue((Integer) e.get("game.world.bricksLeft") > 0);
		// A held frame loop spins, so it is let go for the tests that follow in this JVM.
		e.call("", "startApp");
	}

	@Test
	public void losingTheLastBallEndsTheGameAndF1GoesBackToTheMenu() throws Exception {
		Emulator e = new Emulator().toMenu().play();
		e.set("display.heldKeys", 1 << 17);
		for (int lives = 2; lives >= 0; lives--) {
			e.call("", "onKey", 13);
			assertEquals(lives, e.tickUntil("game.world.lives", lives, 5000));
		}
		assertEquals(0, e.get("game.world.paddleX"));
		assertEquals(8, e.get("game.world.state"));
		e.set("display.heldKeys", 0);
		e.call("", "startApp");
		e.key(F1);
		assertEquals(MENU, e.state());
		assertEquals(0, e.get("menu.selected"));
	}

	@Test
	public void f1WhilePlayingOpensResumeSoundAndMainMenu() throws Exception {
		Emulator e = new Emulator().toMenu();
		e.key(FIRE);
		e.key(F1);
		assertEquals(GAME_MENU, e.state());
		e.key(FIRE);
		assertEquals(LEVEL, e.state());
		e.key(F1);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(false, e.get("game.soundEnabled"));
		assertEquals(1, e.get("menu.selected"));
		assertEquals(15, ((int[]) e.get("menu.itemIds"))[1]);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(MENU, e.state());
		assertEquals(0, e.get("menu.selected"));

		// Unwinding to a state that is not on the stack leaves that state alone on it.
		e.call("", "popUntil", RESTART);
		assertEquals(RESTART, e.state());
		assertEquals(-1, e.get("errorCode"));
	}
}
