/*
 * Handles the yes/no confirmation for deleting a cam. No returns to the camera list without
 * contacting the service. Yes sends a "deletecam" request with the selected cam's id on a new
 * thread. A "deleteOK" reply rebuilds the list, and any other reply is shown as a connection
 * error.
 */
package mobile;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.AppState;
import unnamed.HttpClient;

public final class DeleteConfirmListener implements CommandListener
{
	private final IPCam ipCam;

	public DeleteConfirmListener(IPCam ipCam)
	{
		this.ipCam = ipCam;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// The request runs on its own thread, so commandAction returns straight away and the UI is
		// not blocked while waiting for the network.
		if(command == ipCam.yesCommand)
		{
			(new Thread()
			{
				private final DeleteConfirmListener owner;

				{
					owner = DeleteConfirmListener.this;
				}

				public final void run()
				{
					String response = HttpClient.fetchText("deletecam", (new StringBuffer()).append("camID=").append(IPCam.getSelectedCam(DeleteConfirmListener.getOwner(owner)).id).toString());
					// "deleteOK" has 8 characters, so substring(8) gives parseCameras the cam data
					// that follows it.
					if(response.startsWith("deleteOK"))
					{
						AppState.getInstance().parseCameras(response.substring(8));
						// Both outcomes return to the camera list, because the deleted cam has no
						// form to go back to.
						AppState.getInstance().showAlert("Success", "Cam deleted successfully", IPCam.getDisplay(DeleteConfirmListener.getOwner(owner)), AlertType.CONFIRMATION, 3000, IPCam.getCameraList(DeleteConfirmListener.getOwner(owner)));
						DeleteConfirmListener.getOwner(owner).showCamListForm(null, null);
					} else
					{
						AppState.getInstance().showAlert("Connection error", response, IPCam.getDisplay(DeleteConfirmListener.getOwner(owner)), AlertType.ERROR, 3000, IPCam.getCameraList(DeleteConfirmListener.getOwner(owner)));
					}
				}

			}
).start();
			return;
		}
		if(command == ipCam.noCommand)
			IPCam.getDisplay(ipCam).setCurrent(IPCam.getCameraList(ipCam));
	}

	public static IPCam getOwner(DeleteConfirmListener o)
	{
		return o.ipCam;
	}
}
