/*
 * Base MIDlet that connects a GameScreen and a Renderer, passes lifecycle calls to the screen and
 * gives subclasses two services. Values persist through beginWrite, write calls and saveRecord
 * into record 1 of a named RecordStore, and come back through loadRecord, read calls and
 * closeRead; the write, save, load and close steps return 0 on success and 2 on failure. A 32-slot
 * static state stack drives screens through the abstract onLeave and onState hooks, and misuse of
 * the stack sets errorCode for drawError.
 */
package age;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameScreen;
import unnamed.Renderer;

public abstract class AGE_App extends MIDlet {
	/**
	 * -1 comes from popping the bottom entry or from popUntil not finding its state, and -2 from
	 * pushing onto a full stack; drawError paints any nonzero value.
	 */
	public static int errorCode = 0;
	public static Renderer renderer;
	public static GameScreen display;

	private ByteArrayOutputStream byteOut = null;
	private DataOutputStream dataOut = null;
	private DataInputStream dataIn = null;
	private String storeName;
        private static Random random;

	public AGE_App() {
		display = new GameScreen(this);
		display.setBarHidden(true);

		// The renderer is sized while the bar is hidden. The bar is shown again right after.
		renderer = new Renderer(
		display.viewWidth(), display.gameAreaHeight(),
		display.viewWidth(), display.gameAreaHeight(),true, display);

		display.setBarHidden(false);
		display.scene = renderer;
                
                random = new Random();
                random.setSeed(System.currentTimeMillis());
	}

	public final void startApp() {
		display.show();
	}

	public final void pauseApp() {
		display.pause();
	}

	public final void destroyApp(final boolean unconditional) {
		display.requestExit();
	}

	public final void quit() {
		this.display.stopSound();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Each call starts an empty buffer, so anything written but not saved is discarded; the key is
	 * only kept for saveRecord.
	 */
	public final int beginWrite(String key) {
		storeName = key;
		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		return 0;
	}

	public final int writeBool(boolean data) {
		if (this.byteOut == null) {
			return 2;
		}

		try {
			this.dataOut.writeBoolean(data);
		} catch (final Exception e) {
			// Dropping the buffer makes every later write and saveRecord return 2 until beginWrite
			// runs again.
			byteOut = null;
			dataOut = null;
			return 2;
		}

		return 0;
	}

	public final int writeInt(int data) {
		if (this.byteOut == null) {
			return 2;
		}

		try {
			this.dataOut.writeInt(data);
		} catch (final Exception e) {
			byteOut = null;
			dataOut = null;
			return 2;
		}

		return 0;
	}

	/**
	 * Overwrites record 1 when the store already has records and otherwise adds it, so each key
	 * holds one snapshot. The buffer is kept, so saving again without beginWrite repeats the same
	 * bytes.
	 */
	public final int saveRecord() {
		if (this.byteOut == null) {
			return 2;
		}

		RecordStore rs = null;
		final byte[] data;
		try {
			rs = RecordStore.openRecordStore(this.storeName, true);
			data = this.byteOut.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (final Exception e) {
			try {
				rs.closeRecordStore();
			} catch (final Exception closed) {
			}
			return 2;
		}
		return 0;
	}

	/**
	 * In an empty store data stays null and building the stream from it throws, so the result is
	 * 2.
	 */
	public final int loadRecord(String key) {
		RecordStore rs;
		try {
			byte[] data = null;
			rs = RecordStore.openRecordStore(key, true);
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
			final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
		} catch (final Exception e) {
			return 2;
		}
		return 0;
	}

	/**
	 * Values come back in the order they were written. After a failed read dataIn is dropped, so
	 * later reads give false or 0.
	 */
	public final boolean readBool() {
		if (this.dataIn == null) {
			return false;
		}

		try {
			return this.dataIn.readBoolean();
		} catch (final Exception e) {
			this.dataIn = null;
			return false;
		}
	}

	public final int readInt() {
		if (this.dataIn == null) {
			return 0;
		}

		try {
			return this.dataIn.readInt();
		} catch (final Exception e) {
			this.dataIn = null;
			return 0;
		}
	}

	public final int closeRead() {
		if (this.dataIn == null) {
			return 2;
		}
		dataIn = null;
		return 0;
	}

	/**
	 * stackTop indexes the current state; slot 0 starts at 0, so the bottom entry is 0 until it is
	 * replaced.
	 */
	private static int[] stateStack = new int[32];
	private static int stackTop;

	/**
	 * Index 0 is the current state and 1 the one beneath it; an index past the bottom gives -1.
	 */
	public final int stateAt(int index) {
		if (index <= AGE_App.stackTop) {
			return AGE_App.stateStack[stackTop - index];
		}

		return -1;
	}

	public final void replaceState(int state) {
		int old = AGE_App.stateStack[AGE_App.stackTop];
		AGE_App.stateStack[AGE_App.stackTop] = state;
		// onLeave runs for the state being left before onState, so anything it sets is ready when
		// the new state sets up.
		onLeave(old);
		onState(state, old);
	}

	/**
	 * The covered state gets no onLeave call because it stays below. With the top index at 31
	 * nothing is stored and errorCode becomes -2.
	 */
	public final void pushState(int state) {
		final int old = AGE_App.stateStack[AGE_App.stackTop];

		if (AGE_App.stackTop < 32 - 1) {
			AGE_App.stateStack[++stackTop] = state;
		} else {
			errorCode = -2;
		}

		onState(state, old);
	}

	public final void popState() {
		if (AGE_App.stackTop > 0) {
			final int old = AGE_App.stateStack[AGE_App.stackTop];

			AGE_App.stackTop--;

			onLeave(old);
			onState(AGE_App.stateStack[AGE_App.stackTop], old);
		} else {
			AGE_App.errorCode = -1;
		}
	}

	/**
	 * If state is absent, the loop removes every entry; the stack then restarts with state alone,
	 * errorCode is -1 and onState is not called.
	 */
	public final void popUntil(int state) {
		final int old = stateStack[stackTop];

		while ((stackTop >= 0) && (stateStack[stackTop] != state)) {
			onLeave(stateStack[stackTop--]);
		}

		if (stackTop == -1) {
			stackTop = 0;
			stateStack[stackTop] = state;
			errorCode = -1;
		} else {
			onState(state, old);
		}
	}

	/**
	 * Returns true only for a nonzero errorCode, after clearing the game area to white and drawing
	 * the code in black.
	 */
	public final boolean drawError() {
		if (AGE_App.errorCode != 0) {
			AGE_App.renderer.setColor(0xFFFFFF);
			AGE_App.renderer.fillRect(0, 0,
			AGE_App.display.viewWidth(), AGE_App.display.gameAreaHeight());
			AGE_App.renderer.setColor(0);
			AGE_App.renderer.drawString(0,
			"Error: " + AGE_App.errorCode,
			AGE_App.display.viewWidth() >> 1, 10,
			2);

			return true;
		}

		return false;
	}

	public abstract void onStart();

	public abstract void onKey(int key);

	public abstract void onTick(int elapsed);

	public abstract void onPaint();

	public abstract void onLoaded(int bundle);

	public abstract void onState(int state, int oldState);

	public abstract void onLeave(int state);

}
