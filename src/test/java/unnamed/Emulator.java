package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs BrickKicker in MicroEmulator, headless, on a 320x240 screen, as the start command does.
 * The emulator and the MIDlet get a class loader of their own for each run, so a run starts from
 * fresh statics and sees only the classes and resources it is given. The test reaches the MIDlet
 * by reflection.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, FIRE = -5, F1 = -6;
	static final int LOADING = 0, MENU = 1, LEVEL = 2, SPLASH1 = 3, SPLASH0 = 4, DIALOG = 5, INSTRUCT = 6, OPTIONS = 7,
			ERROR = 8, EXIT = 9, RESTART = 10, GAME_MENU = 13;

	final ClassLoader loader;
	final Object midlet;
	final Path classes;

	/**
	 * The built classes and resources, less the resources named.
	 */
	Emulator(String... leftOut) throws Exception {
		classes = Files.createTempDirectory("classes");
		Path built = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(built)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = classes.resolve(built.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else if (!java.util.Arrays.asList(leftOut).contains(f.getFileName().toString())) {
					Files.copy(f, to);
				}
			}
		}
		List<URL> urls = new ArrayList<URL>();
		urls.add(classes.toUri().toURL());
		for (String jar : new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim().split(File.pathSeparator)) {
			urls.add(new File(jar).toURI().toURL());
		}
		loader = new URLClassLoader(urls.toArray(new URL[0]), null);
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {"--resizableDevice", "320", "240", "unnamed.BrickKicker"});
		midlet = bridge("getCurrentMIDlet");
	}

	Object bridge(String method) throws Exception {
		return loader.loadClass("org.microemu.MIDletBridge").getMethod(method).invoke(null);
	}

	/**
	 * A field of the MIDlet, or a path of fields such as "game.world.state".
	 */
	Object get(String path) throws Exception {
		Object o = midlet;
		for (String name : path.split("\\.")) {
			o = field(o.getClass(), name).get(o);
		}
		return o;
	}

	void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? midlet : get(path.substring(0, dot));
		field(o.getClass(), path.substring(dot + 1)).set(o, value);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Calls a method of the object at path ("" for the MIDlet) with int or no arguments.
	 */
	Object call(String path, String name, Object... args) throws Exception {
		Object o = path.isEmpty() ? midlet : get(path);
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * The RGB of a rectangle of what GameScreen painted last, from its back buffer.
	 */
	int[] pixels(int x, int y, int w, int h) throws Exception {
		Object buffer = get("display.backBuffer");
		int[] rgb = new int[w * h];
		buffer.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(buffer, rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	int state() throws Exception {
		return (Integer) call("", "stateAt", 0);
	}

	/**
	 * Presses and releases a key as MicroEmulator does for a user, held for a few frames, then
	 * waits for the frames that handle it.
	 */
	void key(int code) throws Exception {
		call("display", "keyPressed", code);
		Thread.sleep(100);
		call("display", "keyReleased", code);
		Thread.sleep(200);
	}

	void waitForState(int state) throws Exception {
		for (int i = 0; i < 200 && state() != state; i++) {
			Thread.sleep(50);
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + ", not " + state);
		}
	}

	/**
	 * Waits for the first splash, then skips both with a key.
	 */
	Emulator toMenu() throws Exception {
		waitForState(SPLASH0);
		key(FIRE);
		key(FIRE);
		waitForState(MENU);
		return this;
	}

	/**
	 * From the main menu: Play, then the frame loop is held so the test drives keys and ticks.
	 */
	Emulator play() throws Exception {
		key(FIRE);
		waitForState(LEVEL);
		call("", "pauseApp");
		Thread.sleep(100);
		return this;
	}

	int tickUntil(String path, int value, int most) throws Exception {
		for (int i = 0; i < most && (Integer) get(path) != value; i++) {
			call("", "onTick", 8);
		}
		return (Integer) get(path);
	}
}
