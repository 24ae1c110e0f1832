package mobile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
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
	static IPCam start() throws IOException, InterruptedException {
		try (Stream<Path> files = Files.walk(HOME)) {
			files.map(Path::toFile).filter(File::isFile).forEach(File::delete);
		}
		return restart();
	}

	/** Starts the MIDlet again, as a new run of the program, keeping the record store. */
	static IPCam restart() throws InterruptedException {
		if (ipCam != null && ipCam.showTimer != null)
			ipCam.showTimer.cancel();
		AppState.instance = null;
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "mobile.IPCam"});
		ipCam = (IPCam) MIDletBridge.getCurrentMIDlet();
		await("splash", () -> current() == ipCam.splashForm);
		return ipCam;
	}

	static Display display() {
		return IPCam.getDisplay(ipCam);
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses the command on the current screen, from the event thread as a key would, and waits till it is handled. */
	static void press(Command command) throws InterruptedException {
		final Displayable on = current();
		CountDownLatch handled = new CountDownLatch(1);
		display().callSerially(() -> {
			try {
				MIDletBridge.getMIDletAccess(ipCam).getDisplayAccess().commandAction(command, on);
			} finally {
				handled.countDown();
			}
		});
		handled.await();
	}

	/** Selects row i of the camera list. */
	static void select(int i) throws InterruptedException {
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

	static Image snapshot() {
		Form form = ipCam.showCamForm;
		return form.size() > 0 && form.get(0) instanceof ImageItem ? ((ImageItem) form.get(0)).getImage() : null;
	}

	/** Waits for a snapshot of the camera other than the one given, and returns it. */
	static Image snapshot(String camera, Image other) throws InterruptedException {
		await(camera, () -> camera.equals(ipCam.showCamForm.getTitle()) && snapshot() != null && snapshot() != other);
		return snapshot();
	}

	/** Logs in from the splash screen or the Login form. */
	static void login(String username, String password) throws InterruptedException {
		if (current() == ipCam.splashForm)
			press(ipCam.skipCommand);
		await("Login");
		ipCam.txtUsername.setString(username);
		ipCam.txtPassword.setString(password);
		press(ipCam.loginCommand);
	}

	/** Starts the MIDlet, logs in to a trial account of the sample data and returns its camera list. */
	static List cameraList(String username, String password) throws Exception {
		start();
		login(username, password);
		alert("Trial version");
		return (List) await("Camera list");
	}
}
