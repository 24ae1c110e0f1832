/*
 * Login tests against the test service: trial, expired, refused, failing, paid and
 * saved-credential cases, and a check on parsing cam data. Each test starts the MIDlet, logs in
 * with the Emulator helpers and compares alerts and the camera list with what the sample accounts
 * should give.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.AppState;

public class LoginTest extends StandInTest {
	/**
	 * The text that an expired trial shows both at login and for each refused command.
	 */
	private static final String EXPIRED = "The trial period is expired. Please login on http://cams.example to activate the account.";
	@Test
	public void trialListsTheCamerasByState() throws Exception {
		start();
		login("demo", "demo");
		assertEquals("This is a trial version. Remaining days: 30", alert("Trial version"));
		List list = (List) await("Camera list");
		assertEquals(4, list.size());
		assertEquals("Front door", list.getString(0));
		// Cams in the list start out unselected, while row 3 shows disabledImage because the
		// account may only see it.
		assertSame(AppState.getInstance().unselectedImage, list.getImage(0));
		assertEquals("Lobby", list.getString(3));
		assertSame(AppState.getInstance().disabledImage, list.getImage(3));
	}

	@Test
	public void expiredTrialListsTheCamerasAndRefusesTheirUse() throws Exception {
		start();
		login("expired", "expired");
		assertEquals(EXPIRED, alert("Trial version"));
		assertEquals("Lobby", ((List) await("Camera list")).getString(0));
		// An expired account still sees its cams, but Watch, Add, Details and Delete each answer
		// with the expiry alert.
		for (Command command : new Command[] {ipCam.startWatchingCommand, ipCam.addCamCommand, ipCam.detailsCommand, ipCam.deleteCamCommand}) {
			press(command);
			assertEquals(EXPIRED, alert("Trial version"));
		}
	}

	@Test
	public void refusedLoginsStayOnTheLoginForm() throws Exception {
		start();
		String[][] answers = {
			{"demo", "wrong", "Error", "Invalid username/password"},
			{"pending", "pending", "Confirmation error", "You have to click on confirmation e-mail to activate the account before to access it"},
			{"blocked", "blocked", "Authorization error", "This account is disabled"}};
		for (String[] answer : answers) {
			login(answer[0], answer[1]);
			assertEquals(answer[3], alert(answer[2]));
		}
		// Pointing the service URL at a path the test service does not serve makes it answer 404,
		// which is shown as "ConnERR:404", and the Login form stays current.
		AppState.getInstance().serviceUrl = "http://service.example/missing.asp";
		login("demo", "demo");
		assertEquals("ConnERR:404", alert("Connection error"));
		await("Login");
	}

	@Test
	public void paidAccountListsTheCamerasWithNoAlert() throws Exception {
		service.account("demo").paid = true;
		start();
		login("demo", "demo");
		await("Camera list");
		// The wait gives a trial or error alert time to appear; a paid account must stay on the
		// list with none.
		Thread.sleep(500);
		assertTrue(current() instanceof List);
	}

	@Test
	public void credentialsFilledInAtTheNextStart() throws Exception {
		// A name with "&" checks that the saved credentials come back exactly as they were after a
		// restart.
		assertEquals(0, cameraList("smith&sons", "smith&sons").size());
		restart();
		press(ipCam.skipCommand);
		await("Login");
		assertEquals("smith&sons", ipCam.txtUsername.getString());
		assertEquals("smith&sons", ipCam.txtPassword.getString());
	}

	@Test
	public void camerasReadFromTheStartOfTheData() {
		// The data has no "<cams>" wrapper, so parsing must also work when a cam entry comes
		// first.
		AppState.getInstance().parseCameras("<cam><id>7</id><name>Hall</name><url>u</url><model>m</model><username></username><password></password><auth>1</auth></cam>");
		assertEquals(1, AppState.getInstance().cameras.length);
		assertEquals("Hall", AppState.getInstance().cameras[0].name);
	}
}
