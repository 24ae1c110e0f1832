/*
 * Startup tests that need no camera service: the splash screen and its Skip command, the Login
 * form, pause and resume, the splash delay, and a login when no service can be reached.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppState;

/**
 * Does not extend StandInTest, so no test service is running, and only loginWithNoServiceReachable
 * sets a proxy.
 */
public class StartTest {

	@Test
	public void splashThenLoginOnSkip() throws Exception {
		start();
		Form splash = (Form) current();
		assertSame(ipCam.splashImage, ((ImageItem) splash.get(0)).getImage());
		assertEquals("Skip", ipCam.skipCommand.getLabel());
		press(ipCam.skipCommand);
		Form login = (Form) await("Login");
		assertEquals("Username", login.get(0).getLabel());
		assertEquals("Password", login.get(1).getLabel());
		assertEquals("Login", ipCam.loginCommand.getLabel());
		assertEquals("Exit", AppState.getInstance().exitCommand.getLabel());
		press(AppState.getInstance().exitCommand);
		await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != ipCam);
	}

	@Test
	public void resumedOnTheScreenItWasPausedOn() throws Exception {
		start();
		press(ipCam.skipCommand);
		Form login = (Form) await("Login");
		ipCam.txtUsername.setString("demo");
		MIDletBridge.getMIDletAccess(ipCam).pauseApp();
		// Pausing and resuming must leave the Login form current with its entries kept, rather
		// than going back to the splash.
		MIDletBridge.getMIDletAccess(ipCam).startApp();
		Thread.sleep(500);
		assertSame(login, current());
		assertEquals("demo", ipCam.txtUsername.getString());
	}

	@Test
	public void loginFormFourSecondsLater() throws Exception {
		long started = System.currentTimeMillis();
		start();
		await("Login");
		// Without Skip, the splash stays at least 4000 ms before the Login form appears.
		assertTrue(System.currentTimeMillis() - started >= 4000);
	}

	@Test
	public void loginWithNoServiceReachable() throws Exception {
		// The port is closed when the try ends, so a proxy connection to it is refused and the
		// MIDlet reports "Connection not found".
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		start();
		login("demo", "demo");
		assertEquals("Connection not found", alert("Connection error"));
		// The Login form stays current with the username still filled in.
		assertTrue(current() instanceof Form && ((TextField) ((Form) current()).get(0)).getString().equals("demo"));
	}
}
