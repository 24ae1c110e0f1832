/*
 * Sends the edits made on the cam details form to the camera service as an "updatecam" request,
 * then reports the outcome and rebuilds the camera list. The Back command only switches back to
 * the camera list. Update first puts up an info alert and then starts a thread that builds the
 * query from the selected cam's id and the five form fields. The thread reads the reply by its
 * prefix and chooses which alert follows.
 */
package mobile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.AppState;
import unnamed.HttpClient;

public final class CamDetailsFormListener implements CommandListener
{
	private final IPCam ipCam;

	public CamDetailsFormListener(IPCam ipCam)
	{
		this.ipCam = ipCam;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Commands are matched by identity against the command objects that IPCam hands out, so a
		// command not issued by IPCam matches neither branch and is ignored.
		if(command == IPCam.getBackCommand(ipCam))
		{
			IPCam.getDisplay(ipCam).setCurrent(IPCam.getCameraList(ipCam));
			return;
		}
		if(command == IPCam.getUpdateCommand(ipCam))
		{
			// The alert uses Alert.FOREVER so it stays on screen while the request runs, until one
			// of the result alerts below replaces it.
			AppState.getInstance().showAlert("Update", "Updating cam", IPCam.getDisplay(ipCam), AlertType.INFO, Alert.FOREVER, IPCam.getCamDetailsForm(ipCam));
			(new Thread()
			{
				private final CamDetailsFormListener owner;

				{
					owner = CamDetailsFormListener.this;
				}

				public final void run()
				{
					// Each form value goes through encodeParam, so a name such as "Porch & gate"
					// reaches the service as a single value instead of being cut at the "&".
					String response = HttpClient.fetchText("updatecam", (new StringBuffer()).append("camID=").append(IPCam.getSelectedCam(CamDetailsFormListener.getOwner(owner)).id).append("&cam_name=").append(HttpClient.encodeParam(IPCam.getCamNameField(CamDetailsFormListener.getOwner(owner)).getString())).append("&cam_url=").append(HttpClient.encodeParam(IPCam.getUrlField(CamDetailsFormListener.getOwner(owner)).getString())).append("&cam_username=").append(HttpClient.encodeParam(IPCam.getUsernameField(CamDetailsFormListener.getOwner(owner)).getString())).append("&cam_password=").append(HttpClient.encodeParam(IPCam.getPasswordField(CamDetailsFormListener.getOwner(owner)).getString())).append("&cam_model=").append(HttpClient.encodeParam(IPCam.getModelField(CamDetailsFormListener.getOwner(owner)).getString())).toString());
					// "urlEXISTS" is tested first and the form stays open for correction; any
					// reply that is neither this nor "updateOK" is shown whole as the text of a
					// connection error.
					if(response.startsWith("urlEXISTS"))
					{
						AppState.getInstance().showAlert("Error", "Another cam has same URL", IPCam.getDisplay(CamDetailsFormListener.getOwner(owner)), AlertType.ERROR, 3000, IPCam.getCamDetailsForm(CamDetailsFormListener.getOwner(owner)));
					} else
					if(response.startsWith("updateOK"))
					{
						// "updateOK" is 8 characters long, so substring(8) passes only the cam
						// data that follows it, for example "<cams>…</cams>", to parseCameras.
						AppState.getInstance().parseCameras(response.substring(8));
						AppState.getInstance().showAlert("Success", "Cam updated successfully", IPCam.getDisplay(CamDetailsFormListener.getOwner(owner)), AlertType.CONFIRMATION, 3000, IPCam.getCamDetailsForm(CamDetailsFormListener.getOwner(owner)));
						CamDetailsFormListener.getOwner(owner).showCamListForm(null, null);
					} else
					{
						AppState.getInstance().showAlert("Connection error", response, IPCam.getDisplay(CamDetailsFormListener.getOwner(owner)), AlertType.ERROR, 3000, IPCam.getCamDetailsForm(CamDetailsFormListener.getOwner(owner)));
					}
				}

			}
).start();
		}
	}

	/**
	 * Static accessor that the background thread uses to reach the IPCam held by its captured
	 * listener.
	 */
	public static IPCam getOwner(CamDetailsFormListener o)
	{
		return o.ipCam;
	}
}
