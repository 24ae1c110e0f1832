/*
 * Tests for watching cams: the selected cams are shown in turn, the Continue and Refresh commands,
 * and the cases where selection or watching is refused.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.AppState;

public class WatchTest extends StandInTest {
	@Test
	public void selectedCamerasShownInTurn() throws Exception {
		List list = cameraList("demo", "demo");
		select(0);
		select(1);
		assertSame(AppState.getInstance().selectedImage, list.getImage(1));
		press(ipCam.startWatchingCommand);
		Image first = snapshot("Front door", null);
		// Each snapshot is requested at the show form's width and height and must arrive at that
		// size.
		assertEquals(ipCam.showCamForm.getWidth(), first.getWidth());
		assertEquals(ipCam.showCamForm.getHeight(), first.getHeight());
		snapshot("Garden", null);
		snapshot("Front door", first);

		// A 60000 ms interval keeps the timer from moving on during the test, so Continue moves to
		// the next cam while Refresh fetches a new image of the same cam.
		AppState.getInstance().interval = 60000;
		press(ipCam.continueCommand);
		Image shown = snapshot("Garden", null);
		press(ipCam.refreshCommand);
		snapshot("Garden", shown);
		press(ipCam.continueCommand);
		snapshot("Front door", null);
		press(IPCam.getBackCommand(ipCam));
		await("Camera list");
	}

	@Test
	public void watchRefusals() throws Exception {
		List list = cameraList("demo", "demo");
		// Row 3 cannot be selected; selecting row 0 twice unselects it again, leaving no
		// selection; Garage is then selected but cannot be reached, and the alert returns to the
		// camera list.
		select(3);
		assertEquals("Camera cannot be selected", alert("Error"));
		assertSame(AppState.getInstance().disabledImage, list.getImage(3));
		select(0);
		select(0);
		assertSame(AppState.getInstance().unselectedImage, list.getImage(0));
		press(ipCam.startWatchingCommand);
		assertEquals("No cams selected", alert("Error"));
		select(2);
		press(ipCam.startWatchingCommand);
		assertEquals("Cannot connect to cam: Garage", alert("Error"));
		await("Camera list");
	}
}
