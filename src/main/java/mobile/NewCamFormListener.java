/*
 * Adds a new cam from the entries on the new cam form by sending an "insertcam" request to the
 * camera service on a background thread. Back returns to the camera list. Add puts up an info
 * alert that stays until the reply arrives. The reply prefix selects the alert for a duplicate
 * URL, for success or for a connection error.
 */
package mobile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.AppState;
import unnamed.HttpClient;

public final class NewCamFormListener implements CommandListener
{
	private final IPCam ipCam;

	public NewCamFormListener(IPCam ipCam)
	{
		this.ipCam = ipCam;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == IPCam.getBackCommand(ipCam))
		{
			IPCam.getDisplay(ipCam).setCurrent(IPCam.getCameraList(ipCam));
			return;
		}
		// Unlike an update, the query has no camID, so the service is left to assign the new cam's
		// id.
		if(command == IPCam.getAddNewCamCommand(ipCam))
		{
			AppState.getInstance().showAlert("Add new cam", "Adding new cam", IPCam.getDisplay(ipCam), AlertType.INFO, Alert.FOREVER, IPCam.getNewCamForm(ipCam));
			(new Thread()
			{
				private final NewCamFormListener owner;

				{
					owner = NewCamFormListener.this;
				}

				public final void run()
				{
					// Each of the five fields is passed through encodeParam, so that an "&" or "="
					// typed into a field cannot break up the query string.
					String response = HttpClient.fetchText("insertcam", (new StringBuffer()).append("cam_name=").append(HttpClient.encodeParam(IPCam.getNewCamNameField(NewCamFormListener.getOwner(owner)).getString())).append("&cam_url=").append(HttpClient.encodeParam(IPCam.getNewUrlField(NewCamFormListener.getOwner(owner)).getString())).append("&cam_username=").append(HttpClient.encodeParam(IPCam.getNewUsernameField(NewCamFormListener.getOwner(owner)).getString())).append("&cam_password=").append(HttpClient.encodeParam(IPCam.getNewPasswordField(NewCamFormListener.getOwner(owner)).getString())).append("&cam_model=").append(HttpClient.encodeParam(IPCam.getNewModelField(NewCamFormListener.getOwner(owner)).getString())).toString());
					// On "urlEXISTS" the alert returns to the new cam form with the entries still
					// filled in.
					if(response.startsWith("urlEXISTS"))
					{
						AppState.getInstance().showAlert("Error", "Another cam has same URL", IPCam.getDisplay(NewCamFormListener.getOwner(owner)), AlertType.ERROR, 3000, IPCam.getNewCamForm(NewCamFormListener.getOwner(owner)));
					} else
					if(response.startsWith("insertOK"))
					{
						// "insertOK" is 8 characters, so substring(8) strips the prefix and leaves
						// the cam data for parseCameras to read.
						AppState.getInstance().parseCameras(response.substring(8));
						AppState.getInstance().showAlert("Success", "Cam added successfully", IPCam.getDisplay(NewCamFormListener.getOwner(owner)), AlertType.CONFIRMATION, 3000, IPCam.getNewCamForm(NewCamFormListener.getOwner(owner)));
						// The list is rebuilt from the cams that were just parsed, so the new cam
						// appears in it.
						NewCamFormListener.getOwner(owner).showCamListForm(null, null);
					} else
					{
						AppState.getInstance().showAlert("Connection error", response, IPCam.getDisplay(NewCamFormListener.getOwner(owner)), AlertType.ERROR, 3000, IPCam.getNewCamForm(NewCamFormListener.getOwner(owner)));
					}
				}

			}
).start();
		}
	}

	public static IPCam getOwner(NewCamFormListener o)
	{
		return o.ipCam;
	}
}
