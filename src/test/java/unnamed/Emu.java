package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the packaged MIDlet jar in MicroEmulator, headless, inside the test JVM. */
public final class Emu {
	/**
	 * The jar can be chosen with -Demu.jar; by default it is the packaged build under target.
	 */
	public static String jar = System.getProperty("emu.jar", "target/soldier-1.2.jar");
	public static String screenClass = "unnamed.MainScreen";
	public static File home;
	public static MIDlet midlet;
	/**
	 * Counted on the emulator's paint thread and read by the test thread, hence volatile.
	 */
	static volatile int paints;
	static volatile BufferedImage shot;

	/** Boots the MIDlet with a new, empty record store. */
	public static void start() throws Exception {
		// A new temporary home per start gives each boot an empty record store.
		home = Files.createTempDirectory("emu").toFile();
		boot();
	}

	/** Destroys the MIDlet and boots it again with fresh classes, keeping the record store. */
	public static void restart() throws Exception {
		destroy();
		boot();
	}

	/** Destroys the MIDlet and deletes the record store. */
	public static void stop() throws Exception {
		destroy();
		if (home != null)
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		home = null;
	}

	static void destroy() throws Exception {
		if (alive())
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		// With no MIDlet, state() answers -1 and alive() answers false.
		midlet = null;
	}

	static void boot() throws Exception {
		set(Config.class, "meHome", home);
		Headless h = new Headless();
		Common common = (Common) get(h, "emulator");
		NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) get(h, "context")).getDisplayComponent();
		display.addDisplayRepaintListener(Emu::painted);
		common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "file", "--logCallLocation", "false", "--resizableDevice", "240", "320", jar)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// The game's classes must come from the jar's own class loader; if the test classpath
		// loaded them, reflection by class name would reach other statics than the running game's.
		if (midlet == null || midlet.getClass().getClassLoader() == Emu.class.getClassLoader())
			throw new IllegalStateException("MIDlet did not start from " + jar);
	}

	static void painted(MutableImage image) {
		BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
		// The frame is copied so later paints cannot change an image a test is still reading.
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		shot = copy;
		// Counted after shot is set, so a waiter that sees the new count also sees the new frame.
		paints++;
	}

	/** True until the MIDlet is destroyed. */
	public static boolean alive() {
		return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
	}

	/** Waits until the game has painted n more frames (or has ended). */
	public static void frames(int n) {
		// The target is fixed before waiting, so only paints after this call count.
		int target = paints + n;
		// Returns early if the MIDlet is gone, since then no more frames will come.
		waitFor(() -> paints >= target || !alive(), 10000);
	}

	/** The screen as the next painted frame left it. */
	public static BufferedImage frame() {
		// Waits for one fresh paint, so the image reflects keys pressed before this call.
		frames(1);
		return shot;
	}

	/** Writes the next frame to target/name.png, to look at. */
	public static void png(String name) throws Exception {
		ImageIO.write(frame(), "png", new File("target", name + ".png"));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key and releases it after n painted frames, the way MicroEmulator delivers keys (event thread). */
	public static void hold(int code, int n) {
		display().keyPressed(code);
		frames(n);
		// The key itself may destroy the MIDlet, for example by confirming exit, and then there is
		// nothing to release it on.
		if (alive()) {
			display().keyReleased(code);
			frames(1);
		}
	}

	/** A key press and release: arrows -1..-4 (up, down, left, right), fire -5, soft keys -6/-7, '0'..'9', '*', '#'. */
	public static void key(int code) {
		hold(code, 2);
	}

	public static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	/** What MicroEmulator's window does when it is minimised: pauseApp. */
	public static void hide() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** ... and when it is restored: startApp. */
	public static void show() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			// The condition is checked before the deadline, so it always runs at least once; polls
			// every 20 ms.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out after " + timeoutMs + " ms in state " + state()
							+ (midlet == null ? "" : ", paint error " + get(screenClass, "errorMessage")));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Timeouts go out as they are, and only other exceptions from the condition are
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitState(int s, long timeoutMs) {
		waitFor(() -> state() == s, timeoutMs);
	}

	public static int state() {
		return midlet == null ? -1 : (Integer) get(screenClass, "state");
	}

	public static Class<?> cls(String name) {
		try {
			// Looks up names in the running game's class loader, so restarts reach the new
			// classes.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Class<?> klass(Object target) {
		return target instanceof String ? cls((String) target) : target instanceof Class ? (Class<?>) target : target.getClass();
	}

	/** The object a member is read on: none if static; for a class name, the class's static field of its own type (its singleton). */
	static Object receiver(Object target, Member m) throws Exception {
		if (Modifier.isStatic(m.getModifiers()))
			return null;
		if (!(target instanceof String))
			return target;
		Class<?> c = klass(target);
		// The first static field typed as its own class is taken as the instance.
		for (Field f : c.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
				f.setAccessible(true);
				return f.get(null);
			}
		throw new IllegalArgumentException("no singleton in " + c);
	}

	static Field field(Object target, String name) throws Exception {
		// Subclass fields come first, so a field hides a superclass field of the same name.
		for (Class<?> c = klass(target); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Reads a field of a game object; target is an object, a Class, or a game class name (static field, or its singleton's). */
	public static Object get(Object target, String name) {
		try {
			Field f = field(target, name);
			return f.get(receiver(target, f));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			Field f = field(target, name);
			f.set(receiver(target, f), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method chosen by name and argument count; target as for get. */
	public static Object call(Object target, String name, Object... args) {
		try {
			// Overloads with the same argument count cannot be told apart; the first one found is
			// called.
			for (Class<?> c = klass(target); c != null; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods())
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return m.invoke(receiver(target, m), args);
					}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
