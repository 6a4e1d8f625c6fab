package ellarel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the built JAD in MicroEmulator's headless mode (in-memory RMS) and works the
 * current screen as the keys would, by firing its commands at its listener.
 */
public final class Phone {

	private static int runs = 0;

	/** Starts the MIDlet from a copy of target/mailclient.jad whose settings point at the given hosts. */
	public static MIDlet start(String serverHost, String gatewayHost) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String jad = new String(Files.readAllBytes(new File("target/mailclient.jad").toPath()),
				StandardCharsets.UTF_8).replace("Server-Host: 127.0.0.1:8800", "Server-Host: " + serverHost)
				.replace("Gateway-Host: 127.0.0.1:8800", "Gateway-Host: " + gatewayHost);
		File copy = new File("target", "run" + (++runs) + ".jad");
		Files.write(copy.toPath(), jad.getBytes(StandardCharsets.UTF_8));
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--impl",
				"javax.microedition.media.CameraProperties", copy.toURI().toString() });
		for (int i = 0; i < 200 && (midlet() == before || current() == null); i++) {
			Thread.sleep(50);
		}
		return midlet();
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		MIDlet m = midlet();
		return m == null ? null : Display.getDisplay(m).getCurrent();
	}

	/** Waits up to 20 s for a screen with this title and returns it. */
	public static Displayable waitFor(String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(50);
		}
		Displayable d = current();
		throw new AssertionError("no screen \"" + title + "\"; showing \"" + (d == null ? null : d.getTitle())
				+ "\": " + text(d));
	}

	/** Fires the command with this label on the current screen. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Vector<?> commands = (Vector<?>) call(Displayable.class, d, "getCommands");
		for (Object o : commands) {
			Command c = (Command) o;
			if (label.equals(c.getLabel())) {
				fire(d, c);
				return;
			}
		}
		throw new AssertionError("no command \"" + label + "\" on \"" + d.getTitle() + "\"");
	}

	/** Picks entry index of the current List, as the select key does. */
	public static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		fire(list, List.SELECT_COMMAND);
	}

	/** Types text into the field with this label on the current Form. */
	public static void type(String label, String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** What a Form or List shows, one line per item. */
	public static String text(Displayable d) {
		StringBuilder b = new StringBuilder();
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				b.append(item.getLabel() == null ? "" : item.getLabel() + ": ");
				b.append(item instanceof StringItem ? ((StringItem) item).getText()
						: item instanceof TextField ? ((TextField) item).getString() : "").append('\n');
			}
		} else if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				b.append(((List) d).getString(i)).append('\n');
			}
		}
		return b.toString();
	}

	/** Reads a field of an object of the MIDlet (loaded by the emulator's class loader). */
	public static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Reads a static field of a MIDlet class. */
	public static Object staticField(String className, String name) throws Exception {
		Field f = midletClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Calls a method of a MIDlet object, or a static one when target is a class name. */
	public static Object invoke(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof String ? midletClass((String) target) : target.getClass();
		for (; type != null; type = type.getSuperclass()) {
			for (Method m : type.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A class of the MIDlet, as the emulator loaded it. */
	public static Class<?> midletClass(String name) throws Exception {
		return midlet().getClass().getClassLoader().loadClass(name);
	}

	/** A new object of a MIDlet class, made by its first constructor. */
	public static Object make(String type, Object... args) throws Exception {
		return midletClass(type).getConstructors()[0].newInstance(args);
	}

	private static void fire(Displayable d, Command c) throws Exception {
		((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction(c, d);
	}

	private static Object call(Class<?> type, Object target, String name) throws Exception {
		Method m = type.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
