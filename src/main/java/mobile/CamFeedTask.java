/*
 * Timer task for watching cams that shows one selected cam per run, cycling through the selection.
 * Each run fetches a snapshot sized to the show form and puts it in place of the form's contents.
 */
package mobile;

import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.Camera;
import unnamed.HttpClient;

public final class CamFeedTask extends TimerTask
{
	private final IPCam ipCam;

	public CamFeedTask(IPCam ipCam)
	{
		this.ipCam = ipCam;
	}

	public final void run()
	{
		// selectedCamIndexes holds positions in cameras, and selectedCamera is the position within
		// that selection, so this resolves to the cam whose turn it is.
		Camera camera = AppState.getInstance().cameras[AppState.getInstance().selectedCamIndexes[AppState.getInstance().selectedCamera]];
		Image bufImage;
		// A null image stands for a failed fetch; the timer is cancelled so no later run tries
		// again, and the alert returns to the camera list.
		if((bufImage = HttpClient.fetchImage(camera.url, camera.username, camera.password, ipCam.showCamForm.getHeight(), ipCam.showCamForm.getWidth())) == null)
		{
			ipCam.showTimer.cancel();
			AppState.getInstance().showAlert("Error", (new StringBuffer()).append("Cannot connect to cam: ").append(camera.name).toString(), IPCam.getDisplay(ipCam), AlertType.ERROR, 3000, IPCam.getCameraList(ipCam));
			return;
		}
		ipCam.showCamForm.deleteAll();
		ipCam.showCamForm.setTitle(camera.name);
		ipCam.showCamForm.append(bufImage);
		// Advances round-robin: with two cams selected, the value goes 0, 1, 0, so the cams
		// alternate.
		AppState.getInstance().selectedCamera = (AppState.getInstance().selectedCamera + 1) % AppState.getInstance().selectedCamIndexes.length;
	}
}
