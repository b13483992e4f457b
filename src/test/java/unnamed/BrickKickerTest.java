/*
 * Each test starts its own Emulator, so statics and resources are fresh. It drives BrickKicker
 * with keys or direct calls, then reads the screen on top of the state stack, menu selection,
 * dialog text and pixels by reflection. Each key waits about 300 ms, so the frames that handle it
 * have run before the next assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static unnamed.Emulator.*;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The screens of BrickKicker, driven by keys as a user drives them in MicroEmulator.
 */
public class BrickKickerTest {
	/**
	 * The text box keeps its text as a char array, so it is turned into a String to compare whole
	 * dialog texts, which are joined with '|'.
	 */
	private static String text(Emulator e) throws Exception {
		return new String((char[]) e.get("textBox.text"));
	}

	@Test
	public void startLoadsEveryAssetAndReachesTheMenuThroughBothSplashes() throws Exception {
		Emulator e = new Emulator();
		e.waitForState(SPLASH0);
		assertEquals(0, e.get("errorCode"));
		// Loading has reached 100 by the first splash, so no asset is still pending when the menu
		// is shown.
		assertEquals(100, e.call("display", "loadProgress"));
		e.waitForState(SPLASH1);
		e.waitForState(MENU);
		assertEquals(0, e.get("menu.selected"));

		// A queue names image rows, and row 3 now reads file 12.
		((Object[]) e.get("assets.images"))[3] = null;
		((short[][]) e.get("assets.imageInfo"))[3][0] = 12;
		e.call("assets", "setQueue", 0, new short[] {3}, 1, new short[0], 0);
		// A loadStep result of 0 means the one-image queue loaded, now from file 12.
		assertEquals(0, e.call("assets", "loadStep", 0));
		assertEquals(true, e.call("assets", "isImageLoaded", 3));
	}

	@Test(timeout = 60000)
	public void mainMenuWrapsAndComingBackSelectsTheItemThatOpenedTheScreen() throws Exception {
		Emulator e = new Emulator().toMenu();
		assertEquals(6, e.get("menu.visibleCount"));
		// From item 0, Up wraps round to the last item, 5.
		e.key(UP);
		assertEquals(5, e.get("menu.selected"));
		// Two Downs from 5 wrap through 0 to item 1.
		e.key(DOWN);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(DIALOG, e.state());
		assertEquals(e.call("assets", "getString", 8), e.get("title"));
		e.key(FIRE);
		assertEquals(MENU, e.state());
		assertEquals(1, e.get("menu.selected"));

		// An empty menu: Up keeps the selection, fire throws nothing, select returns.
		e.set("menu.itemCount", 0);
		e.set("menu.selected", 0);
		e.call("menu", "handleKey", 15);
		assertEquals(0, e.get("menu.selected"));
		e.call("menu", "handleKey", 13);
		e.call("menu", "select", 0);
	}

	@Test
	public void helpScrollsToItsLastLineAndF1Closes() throws Exception {
		Emulator e = new Emulator().toMenu();
		e.key(DOWN);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(INSTRUCT, e.state());
		// topLine can range from 0 to hidden, so the loop below presses Down once more than needed
		// to check that it stops at the last line.
		int hidden = (Integer) e.get("textBox.lineCount") - (Integer) e.get("textBox.maxLines");
		assertTrue(hidden > 0);
		// The scroll bar stands in the indent at the box's right edge: its thumb at the top, in
		// another colour than its white track.
		int bottom = (Integer) e.get("textBox.y") + (Integer) e.call("textBox", "contentHeight") - 1;
		assertEquals(0xFFFFFF, e.pixels(307, bottom, 1, 1)[0]);
		assertNotEquals(0xFFFFFF, e.pixels(307, 40, 1, 1)[0]);
		assertEquals(BrickKicker.cBlue, e.pixels(9, 40, 1, 1)[0]);
		for (int i = 0; i <= hidden; i++) {
			e.key(DOWN);
		}
		assertEquals(hidden, e.get("textBox.topLine"));
		e.key(UP);
		assertEquals(hidden - 1, e.get("textBox.topLine"));
		e.key(F1);
		assertEquals(MENU, e.state());
		assertEquals(2, e.get("menu.selected"));
	}

	@Test
	public void reportSaysNothingWentWrongAfterAGoodStart() throws Exception {
		Emulator e = new Emulator().toMenu();
		// Three Ups from item 0 wrap round to item 3, the report.
		e.key(UP);
		e.key(UP);
		e.key(UP);
		e.key(FIRE);
		assertEquals(ERROR, e.state());
		assertEquals(e.call("assets", "getString", 23), e.get("title"));
		// Game.showError found no missing sound and no failed save, so string 12 follows string
		// 22.
		assertEquals(e.call("assets", "getString", 22) + "|" + e.call("assets", "getString", 12), text(e));
		e.key(FIRE);
		assertEquals(MENU, e.state());
		assertEquals(3, e.get("menu.selected"));
	}

	@Test
	public void reportNamesASoundThatDidNotLoad() throws Exception {
		// Leaving out a sound does not stop loading: errorCode stays 0, unlike the missing image
		// further down.
		Emulator e = new Emulator("3.mid").toMenu();
		assertEquals(0, e.get("errorCode"));
		e.key(UP);
		e.key(UP);
		e.key(UP);
		e.key(FIRE);
		// The text is the assertion message, so a failure shows the whole report.
		assertTrue(text(e), text(e).contains("sound 3 not loaded"));
		assertFalse(text(e), text(e).contains("sound 2"));

		// A sound with a supported name that no player takes.
		Files.write(e.classes.resolve("9.amr"), new byte[] {1});
		assertEquals(-1, e.call("display", "loadSound", "/9.amr"));
	}

	@Test
	public void optionsSaveTheSoundSettingAndAskBeforeRestartingTheLevel() throws Exception {
		Emulator e = new Emulator().toMenu();
		assertEquals(true, e.get("game.soundEnabled"));
		// Two Ups from item 0 reach item 4, Options.
		e.key(UP);
		e.key(UP);
		e.key(FIRE);
		assertEquals(OPTIONS, e.state());
		e.key(FIRE);
		assertEquals(false, e.get("game.soundEnabled"));
		assertEquals(15, ((int[]) e.get("menu.itemIds"))[0]);
		e.set("game.soundEnabled", true);
		// init reads the record saved by the toggle, so false comes back even though the field was
		// just set to true.
		e.call("game", "init");
		assertEquals(false, e.get("game.soundEnabled"));

		// Zero marks whether restartLevel ran: the first item of the question leaves it, and the
		// second lays out level 1 again, four rows of 16 bricks, 64.
		e.set("game.world.bricksLeft", 0);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(RESTART, e.state());
		e.key(FIRE);
		assertEquals(OPTIONS, e.state());
		assertEquals(0, e.get("game.world.bricksLeft"));
		e.key(FIRE);
		e.key(DOWN);
		e.key(FIRE);
		assertEquals(OPTIONS, e.state());
		assertEquals(64, e.get("game.world.bricksLeft"));
		assertEquals(1, e.get("menu.selected"));

		e.key(DOWN);
		e.key(FIRE);
		assertEquals(MENU, e.state());
		// Back on the main menu, the selection is the item that opened Options.
		assertEquals(4, e.get("menu.selected"));
	}

	@Test
	public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
		Emulator e = new Emulator().toMenu();
		e.key(UP);
		e.key(FIRE);
		assertEquals(EXIT, e.state());
		e.key(FIRE);
		assertEquals(MENU, e.state());
		assertEquals(5, e.get("menu.selected"));
		e.key(FIRE);
		e.key(DOWN);
		e.key(FIRE);
		// After Yes, the emulator no longer runs this MIDlet.
		assertNotSame(e.midlet, e.bridge("getCurrentMIDlet"));
	}

	@Test
	public void aMissingImageStopsLoadingShowsTheErrorAndFireQuits() throws Exception {
		Emulator e = new Emulator("3.png");
		// Polls for up to 100 × 50 ms until loading reports an error.
		for (int i = 0; i < 100 && (Integer) e.get("errorCode") == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(-3, e.get("errorCode"));
		Thread.sleep(300);
		assertTrue((Integer) e.call("display", "loadProgress") < 100);
		int[] rgb = e.pixels(0, 0, 320, 30);
		int white = 0, dark = 0;
		for (int p : rgb) {
			white += p == 0xFFFFFF ? 1 : 0;
			dark += p == 0 ? 1 : 0;
		}
		// Over half of the top band is white and more than 20 pixels are black, so text was drawn
		// on a white area.
		assertTrue("white " + white + ", text " + dark, white > rgb.length / 2 && dark > 20);
		e.key(FIRE);
		assertNotSame(e.midlet, e.bridge("getCurrentMIDlet"));
	}

	@Test
	public void pausingHoldsTheFrameLoopAndResumingGoesOn() throws Exception {
		Emulator e = new Emulator();
		e.waitForState(SPLASH0);
		e.call("", "pauseApp");
		Thread.sleep(100);
		Object timer = e.get("delayTimer");
		Thread.sleep(500);
		// An unchanged delayTimer after 500 ms shows that no frame ran while paused.
		assertEquals(timer, e.get("delayTimer"));
		e.call("", "startApp");
		e.waitForState(SPLASH1);
	}
}
