package mobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.AppState;

/** Test helper: runs IPCam in MicroEmulator, headless and in this JVM, and works its screens as a user would. */
final class Emulator {
	private static final Path HOME;
	static {
		try {
			HOME = Files.createTempDirectory("ipcam-home");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// MicroEmulator keeps its file record stores below user.home
		System.setProperty("user.home", HOME.toString());
	}

	static IPCam ipCam;

	private Emulator() {}

	/** Starts the MIDlet on a phone with an empty record store. */
	static IPCam start() throws IOException {
		try (Stream<Path> files = Files.walk(HOME)) {
			files.map(Path::toFile).filter(File::isFile).forEach(File::delete);
		}
		return restart();
	}

	/** Starts the MIDlet again, as a new run of the program, keeping the record store. */
	static IPCam restart() {
		if (ipCam != null && ipCam.showTimer != null)
			ipCam.showTimer.cancel();
		AppState.instance = null;
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "mobile.IPCam"});
		ipCam = (IPCam) MIDletBridge.getCurrentMIDlet();
		return ipCam;
	}

	static Display display() {
		return IPCam.getDisplay(ipCam);
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses the command on the current screen, from the event thread as a key would. */
	static void press(Command command) {
		final Displayable on = current();
		display().callSerially(() -> MIDletBridge.getMIDletAccess(ipCam).getDisplayAccess().commandAction(command, on));
	}

	/** Selects row i of the camera list. */
	static void select(int i) {
		IPCam.getCameraList(ipCam).setSelectedIndex(i, true);
		press(List.SELECT_COMMAND);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + what + "; on screen: " + (current() == null ? null : current().getTitle()));
	}

	/** Waits for a screen with this title. */
	static Displayable await(String title) throws InterruptedException {
		await(title, () -> current() != null && title.equals(current().getTitle()));
		return current();
	}

	/** Waits for the alert with this title and returns its text; Ok dismisses it. */
	static String alert(String title) throws InterruptedException {
		String text = ((Alert) await(title)).getString();
		press(AppState.getInstance().okCommand);
		await("alert dismissed", () -> !(current() instanceof Alert));
		return text;
	}

	/** Skips the splash screen and logs in. */
	static void login(String username, String password) throws InterruptedException {
		press(ipCam.passCommand);
		await("Login");
		ipCam.txtUsername.setString(username);
		ipCam.txtPassword.setString(password);
		press(ipCam.loginCommand);
	}
}
