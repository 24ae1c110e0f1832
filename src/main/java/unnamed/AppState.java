package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppState {
	
	public static AppState instance = null;
	
    /*
     * Login credentials sent to the service.
     */
    public String username;
    public String password;
    
    public int interval = 500;
    
    /*
     * The base URL for accessing the service.
     */
    public String serviceUrl = "http://service.example/mobile/mobileservice.asp";
    
    /*
     * Details of the cameras we retrieve from the service.
     */
    public Camera[] cameras = null;
    public int[] selectedCamIndexes = null;
    public int[] selectedCamIds = null;
    public int selectedCamera = 0;  /* Selected camera */
    
    /*
     * Ids of the cameras selected for watching, as "/id1/id2/...".
     */
    public String selectedCams;
    
    /*
     * Alert stuff.
     */
    public Display display;
    public Displayable previousScreen;
    public Alert alert = null;

    public Command okCommand = new Command("Ok", Command.SCREEN, 1);
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);
    
    /*
     * Various helpers for reading in the camera details.
     */
    public int parseOffset = 0;
    public String xmlData = null;
    
    /*
     * Some useful images.
     */
    public Image selectedImage = null;
    public Image disabledImage = null;
    public Image unselectedImage = null;
    
    private AppState() {
    }
    
    public static AppState getInstance() {
    	if (instance == null) {
    		instance = new AppState();
    	}
    	return instance;
    }
    
    /**
     * Show the specified alert to the user.
     *
     * @param titleStr The title for the alert
     * @param bodyStr The body string for the alert
     * @param disp The display to show the alert on
     * @param type The type of alert
     * @param timeout The display time (in milliseconds) for the alert
     * @param next The next screen to display once the alert is dismissed
     */
    public final void showAlert(String titleStr, String
    	    		bodyStr, final Display disp, AlertType type, int timeout, final Displayable next) {
    	
        disp.setCurrent(next);
        previousScreen = next;
        display = disp;
        alert = new Alert(titleStr);
        alert.setType(type);
        alert.setString(bodyStr);
        alert.setTimeout(timeout);
        alert.addCommand(okCommand);
        alert.setCommandListener(new CommandListener() {
            public final void commandAction(Command command,
            		Displayable displayable) {
                display.setCurrent(previousScreen);
            }
        });
        // shown behind the screen changes already queued, which would replace it at once
        final Alert shown = alert;
        disp.callSerially(new Runnable() {
            public final void run() {
                disp.setCurrent(shown, next);
            }
        });
    }
    
    /**
     * Parses the xml data containing the details of all the cameras, storing
     * the resulting Camera objects in the cameras array.
     *
     * @param _xmlData The xml data containing camera information
     */
    public final void parseCameras(String _xmlData) {
        this.parseOffset = -1;
        this.xmlData = _xmlData;
        
        int numCameras = countCameras();
        cameras = new Camera[numCameras];
        
        int cameraNum = 0;
        while ((parseOffset = xmlData.indexOf("<cam>", parseOffset + 1)) != -1) {
            Camera cam = new Camera();
            cam.id = Integer.parseInt(getTagValue("id"));
            cam.name = getTagValue("name");
            cam.url = getTagValue("url");
            cam.model = getTagValue("model");
            cam.username = getTagValue("username");
            cam.password = getTagValue("password");
            cam.auth = getTagValue("auth");
            cameras[cameraNum++] = cam;
        }
    }
    
    /**
     * Helper for parsing an XML 'set' of data.  Obtains the contents of the
     * given tag, assuming we are currently positioned at parseOffset. Make
     * sure to set parseOffset to the appropriate position prior to using.
     *
     * @param tag The tag we are reading
     * @return The data associated with the tag
     */
    private String getTagValue(String tag) {
        int openTagStart = xmlData.indexOf("<" + tag + ">", parseOffset);
        int openTagEnd = openTagStart + tag.length() + "<>".length() - 1;
        int closeTagStart = xmlData.indexOf("</" + tag + ">", parseOffset);
        return xmlData.substring(openTagEnd + 1, closeTagStart);
    }
    
    /**
     * Helper for counting the number of unique instances of <cam></cam> in an
     * XML file, i.e. the number of cameras. Assumes that parseOffset has been
     * set appropriately prior to invocation!
     *
     * @return The number of cameras available
     */
    private int countCameras() {
        int count = 0;
        while ((parseOffset = xmlData.indexOf("<cam>", parseOffset + 1)) != -1) {
            count++;
        }
        return count;
    }
}
