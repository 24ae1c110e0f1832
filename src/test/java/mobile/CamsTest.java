/*
 * UI tests for cam management in the emulated MIDlet against the test service and its sample data:
 * viewing details and updating, adding, deleting, setting the interval, and the About and Exit
 * commands. Each test logs in to a trial account and drives the screens through the Emulator
 * helpers. Changes are made on background threads, so the tests wait on conditions rather than
 * assert at once.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppState;

public class CamsTest extends StandInTest {
	@Test
	public void detailsThenUpdate() throws Exception {
		List list = cameraList("demo", "demo");
		press(ipCam.detailsCommand);
		await("Cam details");
		assertEquals("Front door", IPCam.getCamNameField(ipCam).getString());
		assertEquals("http://cam1.example/snapshot.png", IPCam.getUrlField(ipCam).getString());
		assertEquals("Axis 207", IPCam.getModelField(ipCam).getString());
		assertEquals("admin", IPCam.getUsernameField(ipCam).getString());
		assertEquals("front", IPCam.getPasswordField(ipCam).getString());
		IPCam.getCamNameField(ipCam).setString("Porch & gate");
		press(IPCam.getUpdateCommand(ipCam));
		// The update finishes on another thread, so the test polls until the list is current again
		// and shows the new name.
		await("Porch & gate in the list", () -> current() == list && "Porch & gate".equals(list.getString(0)));

		list.setSelectedIndex(1, true);
		press(ipCam.detailsCommand);
		await("Cam details");
		// Row 1 is given row 0's URL, so the service must refuse it as a duplicate.
		IPCam.getUrlField(ipCam).setString("http://cam1.example/snapshot.png");
		press(IPCam.getUpdateCommand(ipCam));
		assertEquals("Another cam has same URL", alert("Error"));
		press(IPCam.getBackCommand(ipCam));
		await("Camera list");

		// Row 3 is a cam that this account may not edit, so Details gives an error alert rather
		// than the form.
		list.setSelectedIndex(3, true);
		press(ipCam.detailsCommand);
		assertEquals("Camera can not be edited", alert("Error"));
	}

	@Test
	public void addCam() throws Exception {
		List list = cameraList("demo", "demo");
		press(ipCam.addCamCommand);
		await("New cam");
		IPCam.getNewCamNameField(ipCam).setString("Hall & stairs");
		IPCam.getNewUrlField(ipCam).setString("http://cam5.example/hall.png");
		press(IPCam.getAddNewCamCommand(ipCam));
		// The new cam is added at the end: four sample rows become five and it lands at index 4.
		await("Hall & stairs in the list", () -> current() == list && list.size() == 5 && "Hall & stairs".equals(list.getString(4)));

		press(ipCam.addCamCommand);
		await("New cam");
		IPCam.getNewUrlField(ipCam).setString("http://cam2.example/image.png");
		press(IPCam.getAddNewCamCommand(ipCam));
		assertEquals("Another cam has same URL", alert("Error"));
	}

	@Test
	public void selectionKeptWhenTheListIsRebuilt() throws Exception {
		List list = cameraList("demo", "demo");
		select(0);
		press(ipCam.startWatchingCommand);
		snapshot("Front door", null);
		press(IPCam.getBackCommand(ipCam));
		await("Camera list");
		press(ipCam.addCamCommand);
		await("New cam");
		IPCam.getNewUrlField(ipCam).setString("http://cam5.example/hall.png");
		press(IPCam.getAddNewCamCommand(ipCam));
		await("new list", () -> current() == list && list.size() == 5);
		assertSame(AppState.getInstance().selectedImage, list.getImage(0));
	}

	@Test
	public void deleteCamAfterConfirmation() throws Exception {
		List list = cameraList("demo", "demo");
		list.setSelectedIndex(1, true);
		press(ipCam.deleteCamCommand);
		// "No" must leave the list unchanged; only "Yes" removes Garden, so Garage moves up from
		// row 2 to row 1.
		await("Delete cam - Garden");
		press(ipCam.noCommand);
		await("Camera list");
		assertEquals("Garden", list.getString(1));
		press(ipCam.deleteCamCommand);
		await("Delete cam - Garden");
		press(ipCam.yesCommand);
		await("Garden gone", () -> current() == list && list.size() == 3);
		assertEquals("Garage", list.getString(1));

		// After the delete, row 2 holds a cam this account may not delete.
		list.setSelectedIndex(2, true);
		press(ipCam.deleteCamCommand);
		assertEquals("Camera cannot be deleted", alert("Error"));
	}

	@Test
	public void intervalSavedUsedByWatchAndRestored() throws Exception {
		cameraList("demo", "demo");
		press(ipCam.settingsCommand);
		await("Set interval");
		ipCam.txtInterval.setString("900");
		press(ipCam.setIntervalCommand);
		assertEquals("New cam interval saved", alert("Set Interval"));
		// Pressing Set with an empty field must keep the saved value, so the record store still
		// holds "900".
		ipCam.txtInterval.setString("");
		press(ipCam.setIntervalCommand);
		assertEquals("900", IPCam.getRecordStore(ipCam).get("camInterval"));
		press(IPCam.getBackCommand(ipCam));
		await("Camera list");

		select(0);
		press(ipCam.startWatchingCommand);
		Image first = snapshot("Front door", null);
		long shown = System.currentTimeMillis();
		snapshot("Front door", first);
		// With a 900 ms interval, the next snapshot should come no sooner than about that long
		// after the first; the bound of 700 ms leaves room for timing slack.
		assertTrue(System.currentTimeMillis() - shown > 700);

		// restart keeps the record store, so the interval read back after logging in again must be
		// "900".
		restart();
		login("demo", "demo");
		alert("Trial version");
		press(ipCam.settingsCommand);
		await("Set interval");
		assertEquals("900", ipCam.txtInterval.getString());
	}

	@Test
	public void aboutThenExit() throws Exception {
		cameraList("demo", "demo");
		press(ipCam.aboutCommand);
		Form about = (Form) await("About");
		assertSame(ipCam.logoImage, ((ImageItem) about.get(0)).getImage());
		press(IPCam.getBackCommand(ipCam));
		await("Camera list");
		press(AppState.getInstance().exitCommand);
		await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != ipCam);
	}
}
