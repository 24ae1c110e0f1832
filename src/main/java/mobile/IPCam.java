/*
 * A mobile client for IP cameras, run as a MIDlet. Startup loads the icons, opens a persistent
 * key/value store and restores any saved credentials, selected cameras and refresh interval, then
 * shows a splash screen that a timer or Skip replaces with a login form. Login fetches a reply on
 * a background thread and branches on its prefix, either to an error alert or to the camera list.
 * In the list, picking a row toggles its icon, which is the selection state, and the list's
 * commands open the details, add, delete, interval, about and live feed screens. Shared data lives
 * in the AppState singleton, and static accessors at the end hand private fields and methods to
 * the listener classes.
 */
package mobile;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppState;
import unnamed.Camera;
import unnamed.HttpClient;
import unnamed.RecordStoreMap;

/**
 * Listens only for the login form's commands; every other screen installs its own anonymous or
 * separate listener.
 */
public class IPCam extends MIDlet implements CommandListener  {	
	
	//variabili globali
	private Form loginForm = null;
	/**
	 * Built once and rebuilt row by row on each showCamListForm call, so row i always matches
	 * AppState cameras[i]; each row's icon is also the only record of whether that camera is
	 * selected for streaming.
	 */
	private List cameraList = null;
	private Display display = null;
	/**
	 * Holds string values under the keys username, password, selCam and camInterval; each put only
	 * takes effect in storage after save().
	 */
	private RecordStoreMap recordStore = null;
	/**
	 * Set only when the login reply starts with expireFAIL. Once true, the Details, Delete cam,
	 * Add cam and Start commands show an alert instead of acting.
	 */
	private boolean trialExpired = false;
	
	//per la splash screen e per i timer
	private Timer splashTimer;
	/**
	 * Loaded in startApp; if loading fails these stay null.
	 */
	public Image splashImage = null;
	public Image logoImage = null;
	
	//definizione dei controlli dell'applicazione
	private TextField camNameField = new TextField("Cam name","",20,TextField.ANY);
	/**
	 * The details form for an existing camera uses the first group of fields and the add form uses
	 * the new* group; separate instances are needed because an Item can belong to only one Form at
	 * a time. The URL fields start with capacity 40, which startApp raises.
	 */
	private TextField urlField = new TextField("URL","",40,TextField.ANY);	
	private TextField usernameField = new TextField("Username","",20,TextField.ANY);
	private TextField passwordField = new TextField("Password","",20,TextField.ANY);
	private TextField modelField = new TextField("Model","",25,TextField.ANY);	
	private TextField newCamNameField = new TextField("Cam name","",20,TextField.ANY);
	private TextField newUrlField = new TextField("URL","",40,TextField.ANY);	
	private TextField newUsernameField = new TextField("Username","",20,TextField.ANY);
	private TextField newPasswordField = new TextField("Password","",20,TextField.ANY);
	private TextField newModelField = new TextField("Model","",25,TextField.ANY);
	/**
	 * Rebuilt by showDeleteConfirm for each delete request.
	 */
	public Alert deleteAlert = null;
    
	/**
	 * Yes and No are the two choices on the delete confirmation alert.
	 */
	public Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	public Command noCommand = new Command("No", Command.BACK, 1);
	/**
	 * Repeating timer that runs CamFeedTask; it is replaced by Continue and Refresh and cancelled
	 * by Back.
	 */
	public Timer showTimer = null;
	
	/**
	 * Camera being edited or deleted, set by showCamDetails and confirmDeleteCam and read by the
	 * listeners through getSelectedCam.
	 */
	private Camera selectedCam = null;
	
	//splash screen
	public Form splashForm = new Form("");
	/**
	 * Lets the user leave the splash screen before the timer fires.
	 */
	public Command skipCommand = new Command("Skip", Command.SCREEN, 1);
	
	//login
	public TextField txtUsername = null;
	public TextField txtPassword = null;
	public Command loginCommand = null;	
	
	//main menu
	public Command detailsCommand = null;
	public Command startWatchingCommand = null;
	public Command settingsCommand = null;
	public Command addCamCommand = null;
	public Command deleteCamCommand = null;
	public Command aboutCommand = null;
	public Form aboutForm = new Form("About");
	
	//cam interval
	public Form intervalForm = null;
	public Command setIntervalCommand = new Command("Set", Command.SCREEN, 1);
	/**
	 * The initial text comes from AppState when the MIDlet is constructed, before startApp
	 * restores the saved interval; showIntervalForm overwrites it with the current value every
	 * time.
	 */
	public TextField txtInterval = new TextField("Interval (ms)",AppState.getInstance().interval + "",10,TextField.NUMERIC);

	//show cam
	public Form showCamForm = null;
	public Command refreshCommand = new Command("Refresh", Command.SCREEN, 1);
	public Command continueCommand = new Command("Continue", Command.SCREEN, 1);
	
	//add new cam
	private Form newCamForm = null;
	private Command addNewCamCommand = new Command("Add cam", Command.SCREEN, 1);
	
	//cam details
	private Form camDetailsForm = null;
	private Command updateCommand = new Command("Update", Command.SCREEN, 1);
	
	//back command
	private Command backCommand = new Command("Back", Command.BACK, 2);
	
	//fase iniziale dell'applicazione, viene creato il display e si carica la splash screen.
	public void startApp() 
	{
		//ripresa dopo pauseApp: le schermate e lo stato restano quelli di prima
		if(this.display != null)
			return;
		// The Display is fetched only once, which the null check above relies on to tell a fresh
		// start from a resume.
		this.display = Display.getDisplay(this);
		
		try {	
				// All images load in one try block, so if one fails the later ones are skipped and
				// stay null.
				AppState.getInstance().disabledImage = Image.createImage("/mobile/images/disabled.png");
				AppState.getInstance().selectedImage = Image.createImage("/mobile/images/enabled.png");
				AppState.getInstance().unselectedImage = Image.createImage("/mobile/images/camera.png");									
				this.splashImage = Image.createImage("/mobile/images/splash.png");
				this.logoImage = Image.createImage("/mobile/images/logo.png");
			}catch (IOException e) 
			{
				e.printStackTrace();
		}
		
		this.camNameField.setMaxSize(20);
		// Raises the URL capacity from 40 to 80 characters; setMaxSize may grant less if the
		// device has a lower limit.
		this.urlField.setMaxSize(80);
		this.usernameField.setMaxSize(20);
		this.passwordField.setMaxSize(20);
		this.modelField.setMaxSize(25);		
		this.newCamNameField.setMaxSize(20);
		this.newUrlField.setMaxSize(80);
		this.newUsernameField.setMaxSize(20);
		this.newPasswordField.setMaxSize(20);
		this.newModelField.setMaxSize(25);	
		
		try 
		{
		  // A failure to open the store is only printed, and the code below reads from the store
		  // without checking.
		  this.recordStore = new RecordStoreMap("ipcamrecordstore");
		}
		catch (RecordStoreException e) 
		{		
		  e.printStackTrace();
		}
		
		//recupero delle informazioni salvate globalmente (le credenziali per la loggata automatica, la lista delle 
		//telecamere selezionate in precedenza per l'avvio dello streaming, l'ultimo intervallo impostato al 
		//momento dello streaming)
		if(this.recordStore.get("username") != null)
		{
			// Settings are restored only when a username was saved earlier, which saveCredentials
			// does after a logOK, ExpOK or expireFAIL reply.
			AppState.getInstance().username = this.recordStore.get("username");
			AppState.getInstance().password = this.recordStore.get("password");
			AppState.getInstance().selectedCams = this.recordStore.get("selCam");
			// Turns the stored string, for example "/3/7", into the id array {3, 7} that
			// isCamSelected searches.
			parseSelectedCams();			
			try{
				// A missing or non-numeric camInterval makes parseInt throw, and the interval
				// falls back to 500 ms.
				AppState.getInstance().interval = Integer.parseInt(this.recordStore.get("camInterval"));
			}catch (Exception e){
				AppState.getInstance().interval = 500;
			}
		}			
		
		//splash screen display
		splashScreen();
	
		//visualizzazione form di login
		this.splashTimer = new Timer();
		// Runs once, on the timer's own thread, 4000 ms after startup.
		this.splashTimer.schedule(new TimerTask()
		{
			public final void run()
			{
              IPCam.this.showLoginForm();
              // The timer is cancelled after showing the login form so its thread ends, and nulled
              // so the Skip handler can tell it is gone.
              IPCam.getSplashTimer(IPCam.this).cancel();
              IPCam.setSplashTimer(IPCam.this, null);
            }
		
		}
		, 4000L);		
	}
	
	/**
	 * Appends the splash image and the Skip command to the form, then makes the form current.
	 */
	public void splashScreen(){
		this.splashForm.append(this.splashImage);
		this.splashForm.addCommand(this.skipCommand);
		this.splashForm.setCommandListener(new CommandListener(){
		    public final void commandAction(Command command, Displayable displayable){
		      if (command == IPCam.this.skipCommand)
		      {
		          // Cancelling before showing the login form stops the scheduled task from opening
		          // the login form a second time.
		          IPCam.getSplashTimer(IPCam.this).cancel();
		          IPCam.setSplashTimer(IPCam.this, null);
		          IPCam.this.showLoginForm();
		      }
		    }});
				
		this.display.setCurrent(this.splashForm);
	}
	
	//visualizzazione form di login
	public void showLoginForm()
	{			
		// A fresh form is built on every call, prefilled with the restored or last typed
		// credentials.
		this.loginForm = new Form("Login");
		this.txtUsername = new TextField("Username", AppState.getInstance().username,20,TextField.ANY);
		this.loginForm.append(this.txtUsername);
		
		this.txtPassword = new TextField("Password", AppState.getInstance().password,20,TextField.ANY);	
		this.loginForm.append(this.txtPassword);
		this.txtUsername.setMaxSize(20);
	
		// The Login command is handled by this object's commandAction, installed below.
		this.loginCommand = new Command("Login", Command.SCREEN, 1);
		this.loginForm.addCommand(this.loginCommand);
		this.loginForm.addCommand(AppState.getInstance().exitCommand);
		
		this.loginForm.setCommandListener(this);
		this.display.setCurrent(this.loginForm);
	}
	
	//mostra la lista delle telecamere; se headLabel non e' null viene mostrato un avviso con headLabel e msg.
	//Le telecamere autorizzate e selezionate usano selectedImage, quelle autorizzate ma non selezionate unselectedImage,
	//quelle non autorizzate disabledImage.
	public void showCamListForm(String headLabel, String msg)
	{
		// The list is created lazily and cleared, then rebuilt from cameras in order so list
		// indexes and array indexes agree.
		if(this.cameraList == null) 
			this.cameraList = new List("Camera list", List.IMPLICIT);
		this.cameraList.deleteAll();

		for(int i = 0; i < AppState.getInstance().cameras.length; i++){
			// auth "1" marks a camera the account may use: it gets the selected icon if its id was
			// saved, otherwise the unselected icon. Any other auth value gets the disabled icon.
			if(AppState.getInstance().cameras[i].auth.equals("1") && isCamSelected(AppState.getInstance().cameras[i].id))
				this.cameraList.append(AppState.getInstance().cameras[i].name, AppState.getInstance().selectedImage);
			else if(AppState.getInstance().cameras[i].auth.equals("1"))
				this.cameraList.append(AppState.getInstance().cameras[i].name, AppState.getInstance().unselectedImage);
			else
				this.cameraList.append(AppState.getInstance().cameras[i].name, AppState.getInstance().disabledImage);
		}
		
		// Commands are created once and reused; adding a Command that a Displayable already has
		// has no effect, so repeated calls do not duplicate menu entries.
		if(this.detailsCommand == null)
			this.detailsCommand = new Command("Details", Command.SCREEN, 1);
		if(this.addCamCommand == null)
			this.addCamCommand = new Command("Add cam", Command.SCREEN, 1);
		if(this.deleteCamCommand == null)
			this.deleteCamCommand = new Command("Delete cam", Command.SCREEN, 1);
		if(this.settingsCommand == null)
			this.settingsCommand = new Command("Set interval", Command.SCREEN, 1);
		if(this.startWatchingCommand == null)
			this.startWatchingCommand = new Command("Start", Command.SCREEN, 1);
		if(this.aboutCommand == null)
			this.aboutCommand = new Command("About", Command.SCREEN, 1);
		
		this.cameraList.addCommand(this.startWatchingCommand);		
		this.cameraList.addCommand(this.detailsCommand);
		this.cameraList.addCommand(this.addCamCommand);
		this.cameraList.addCommand(this.deleteCamCommand);
		this.cameraList.addCommand(this.settingsCommand);
		this.cameraList.addCommand(this.aboutCommand);
		
		this.cameraList.addCommand(AppState.getInstance().exitCommand);
		// A new listener replaces the previous one each time the list is rebuilt.
		this.cameraList.setCommandListener(new CommandListener(){
		    public final void commandAction(Command command, Displayable displayable) {
		        if (command == IPCam.this.aboutCommand) {
                    IPCam.this.showAboutForm();
		            return;
		        }
		        if (command == IPCam.this.detailsCommand)
		        {		          
		          // The index is -1 when the list is empty, so the command does nothing then.
		          if(IPCam.getCameraList(IPCam.this).getSelectedIndex() == -1)
		        	  return;
		          // auth "0" cameras cannot be edited, and this check comes before the trial
		          // check.
		          if(AppState.getInstance().cameras[IPCam.getCameraList(IPCam.this).getSelectedIndex()].auth.equals("0")){		        	  
		        	  AppState.getInstance().showAlert("Error", "Camera can not be edited", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));		        	  
		        	  return;
		          }
		          if(IPCam.isTrialExpired(IPCam.this)){
		        	  AppState.getInstance().showAlert("Trial version", "The trial period is expired. Please login on http://cams.example to activate the account.", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));		        	  
		        	  return;
		          }
		          IPCam.openCamDetails(IPCam.this, IPCam.getCameraList(IPCam.this).getSelectedIndex());
		          return;
		          }		        
		        if (command == IPCam.this.deleteCamCommand)
		        {
		          if(IPCam.getCameraList(IPCam.this).getSelectedIndex() == -1)
		        	  return;
		          // auth "0" cameras cannot be deleted either; the deletion itself happens later
		          // in DeleteConfirmListener after the user confirms.
		          if(AppState.getInstance().cameras[IPCam.getCameraList(IPCam.this).getSelectedIndex()].auth.equals("0")){
		        	  AppState.getInstance().showAlert("Error", "Camera cannot be deleted", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));
		        	  return;
		          }
			      if(IPCam.isTrialExpired(IPCam.this)){
			    	  AppState.getInstance().showAlert("Trial version", "The trial period is expired. Please login on http://cams.example to activate the account.", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));
		        	  return;
			      }
		          IPCam.confirmDeleteCamFor(IPCam.this, IPCam.getCameraList(IPCam.this).getSelectedIndex());
		        return;
		        }
		        if (command == IPCam.this.addCamCommand)
		        {
		        	if(IPCam.isTrialExpired(IPCam.this)){
		        		AppState.getInstance().showAlert("Trial version", "The trial period is expired. Please login on http://cams.example to activate the account.", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));
		        		return;
		        	}
		          IPCam.openNewCamForm(IPCam.this);
		          return;
		        }
		        if (command == IPCam.this.startWatchingCommand)
		        {		          
			          // Start is blocked when the trial has expired, but Set interval below is
			          // not.
			          if(IPCam.isTrialExpired(IPCam.this)){
			        	  AppState.getInstance().showAlert("Trial version", "The trial period is expired. Please login on http://cams.example to activate the account.", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 3000, IPCam.getCameraList(IPCam.this));		        	  
			        	  return;
			          }

			          IPCam.showCamFeedFor(IPCam.this);
			          return;
			          }		          
		        if (command == IPCam.this.settingsCommand)
		        {
			      IPCam.showIntervalFormFor(IPCam.this);
		          return;
		        }

		        if (command == AppState.getInstance().exitCommand) {
		            IPCam.this.exit();
		            return;
		        }
		        // Any other command here is the list's implicit select command, fired when a row
		        // is picked. Disabled rows show an alert and get their highlight cleared.
		        if(AppState.getInstance().cameras[IPCam.getCameraList(IPCam.this).getSelectedIndex()].auth.equals("0")){
		        	AppState.getInstance().showAlert("Error", "Camera cannot be selected", IPCam.getDisplay(IPCam.this), AlertType.ERROR, 
		        			Alert.FOREVER, IPCam.getCameraList(IPCam.this));
		        	IPCam.getCameraList(IPCam.this).setSelectedIndex(IPCam.getCameraList(IPCam.this).getSelectedIndex(), false);
		            return;
		        }
		        // Toggles the row by swapping icons, compared by identity: unselected becomes
		        // selected and selected becomes unselected. Disabled rows never reach here.
		        // Nothing is stored until Start calls saveSelectedCams.
		        if(IPCam.getCameraList(IPCam.this).getImage(IPCam.getCameraList(IPCam.this).getSelectedIndex()) == AppState.getInstance().unselectedImage)
		        	IPCam.getCameraList(IPCam.this).set(IPCam.getCameraList(IPCam.this).getSelectedIndex(), 
		        			AppState.getInstance().cameras[IPCam.getCameraList(IPCam.this).getSelectedIndex()].name, AppState.getInstance().selectedImage);
		        else if(IPCam.getCameraList(IPCam.this).getImage(IPCam.getCameraList(IPCam.this).getSelectedIndex()) == AppState.getInstance().selectedImage)
		        	IPCam.getCameraList(IPCam.this).set(IPCam.getCameraList(IPCam.this).getSelectedIndex(), 
		        			AppState.getInstance().cameras[IPCam.getCameraList(IPCam.this).getSelectedIndex()].name, AppState.getInstance().unselectedImage);
		    }
		});
		this.display.setCurrent(this.cameraList);
		// The optional notice is an alert shown over the list, which returns to the list when it
		// times out after 3000 ms.
		if(headLabel != null)
		{
			AppState.getInstance().showAlert(headLabel, msg, this.display, AlertType.INFO, 3000, this.cameraList);
		}
	}	
	public void showAboutForm(){
		// The form is cleared first so opening About again does not add a second copy of the
		// content.
		this.aboutForm.deleteAll();
		this.aboutForm.append(logoImage);
        this.aboutForm.append("Security Zone Mobile\n");
        this.aboutForm.append("Ver. 1.1 (2009-03-30)\n\n");        
        this.aboutForm.append("(C) Acme Software\n");        
        this.aboutForm.append("http://cams.example\n");
        this.aboutForm.addCommand(this.backCommand);
        this.aboutForm.setCommandListener(new CommandListener()
        {
          // Back is the only command on this form, so any command returns to the camera list.
          public final void commandAction(Command command, Displayable displayable)
          {
            IPCam.getDisplay(IPCam.this).setCurrent(IPCam.getCameraList(IPCam.this));
          }
        });
        this.display.setCurrent(aboutForm);
	}

    /**
     * Scans the ids parsed from the saved selection string linearly; before any selection exists
     * the array is null and nothing counts as selected.
     */
    private static boolean isCamSelected(int camera)
    {
      if(AppState.getInstance().selectedCamIds == null)
    	  return false;
      for(int i = 0; i < AppState.getInstance().selectedCamIds.length; i++)    	  
        if(camera == AppState.getInstance().selectedCamIds[i])
          return true;
      return false;
    }
	private void showIntervalForm()
	{
	    // The form is created once and refilled on each call; adding the same commands again has
	    // no effect.
	    if(this.intervalForm == null)
	        this.intervalForm = new Form("Set interval");
	    this.intervalForm.deleteAll();
	    this.intervalForm.append(txtInterval);
		this.intervalForm.addCommand(setIntervalCommand);
		this.intervalForm.addCommand(backCommand);
		this.intervalForm.setCommandListener(new CommandListener()
		{
			public final void commandAction(Command command, Displayable displayable)
			{
				if(command == IPCam.getBackCommand(IPCam.this))
				{
					IPCam.getDisplay(IPCam.this).setCurrent(IPCam.getCameraList(IPCam.this));
					return;
				}
				if(command == IPCam.this.setIntervalCommand)
				{
					//un intervallo vuoto, non numerico o non positivo viene ignorato
					int interval = 0;
					try{
						interval = Integer.parseInt(IPCam.this.txtInterval.getString());
					}catch (NumberFormatException e){
					}
					// A NUMERIC field accepts a minus sign, so this check also drops negative
					// values as well as zero.
					if(interval > 0)
					{
						AppState.getInstance().interval = interval;
						// Stored as a decimal string, which startApp parses back on the next
						// launch.
						IPCam.getRecordStore(IPCam.this).put("camInterval", AppState.getInstance().interval + "");
						try
						{
							IPCam.getRecordStore(IPCam.this).save();
						}
						catch (RecordStoreException e)
						{
							// A failed save leaves the new interval in memory for this session,
							// and the alert returns to the interval form.
							AppState.getInstance().showAlert("ERROR", e.getMessage(), IPCam.getDisplay(IPCam.this), AlertType.ERROR, Alert.FOREVER, displayable);							
							return;
						}
						AppState.getInstance().showAlert("Set Interval", "New cam interval saved", IPCam.getDisplay(IPCam.this), AlertType.INFO, 3000, displayable);
						return;
					}
				}
			}
		});
		// Resets the text to the current interval, so an unsaved edit from a previous visit does
		// not reappear.
		this.txtInterval.setString(AppState.getInstance().interval + "");
		this.display.setCurrent(this.intervalForm);
	}
	
	private void showCamFeed(){
		// saveSelectedCams returns false only when no row has the selected icon, and then the feed
		// does not start.
		if(!saveSelectedCams()){
			AppState.getInstance().showAlert("Error", "No cams selected", this.display, AlertType.ERROR, 3000, this.cameraList);
			return;
		} 
		// The form and its listener are built once; later calls only reset the content and the
		// timer.
		if(this.showCamForm == null)
		{
			this.showCamForm = new Form("Show cam");
			this.showCamForm.addCommand(refreshCommand);
			this.showCamForm.addCommand(continueCommand);
			this.showCamForm.addCommand(backCommand);
			this.showCamForm.setCommandListener(new CommandListener()
		    {
				public final void commandAction(Command command, Displayable displayable)
				{
				  if(command == IPCam.getBackCommand(IPCam.this))
			      {
					  // Back stops the feed before returning, so CamFeedTask no longer runs while
					  // the list is shown.
					  IPCam.this.showTimer.cancel();
				      IPCam.getDisplay(IPCam.this).setCurrent(IPCam.getCameraList(IPCam.this));
				      return;
			      }
				  
				  if(command == IPCam.this.continueCommand)
				  {
					  IPCam.this.showTimer.cancel();
				      IPCam.this.showTimer = new Timer();
				      // Continue starts a new timer at the current camera and picks up any
				      // interval change made since the feed began.
				      IPCam.this.showTimer.scheduleAtFixedRate(new CamFeedTask(IPCam.this), 0, AppState.getInstance().interval);					     
				      return;
				  }
				  
				  if(command == IPCam.this.refreshCommand)
				  {
					  //torna alla telecamera appena mostrata
					  AppState.getInstance().selectedCamera = (AppState.getInstance().selectedCamera - 1 + AppState.getInstance().selectedCamIndexes.length) % AppState.getInstance().selectedCamIndexes.length;							  							  
					  IPCam.this.showTimer.cancel();
				      IPCam.this.showTimer = new Timer();
				      IPCam.this.showTimer.scheduleAtFixedRate(new CamFeedTask(IPCam.this), 0, AppState.getInstance().interval);					     
				      return;
				  }
			    }
			});
		}
		this.showCamForm.deleteAll();
		this.showCamForm.append("Please wait..");				
		this.display.setCurrent(showCamForm);
		
		// Each start begins at position 0 of selectedCamIndexes. The task runs at once and then
		// every interval ms at a fixed rate.
		AppState.getInstance().selectedCamera = 0;
		this.showTimer = new Timer();
		this.showTimer.scheduleAtFixedRate(new CamFeedTask(this), 0, AppState.getInstance().interval);
	}
    
	//ricostruisce gli id delle telecamere selezionate dalla stringa "/id1/id2/..."
	private static void parseSelectedCams() {
		// A null or empty string leaves selectedCamIds as it was.
		if((AppState.getInstance().selectedCams == null) || (AppState.getInstance().selectedCams.length() == 0))
			return;
		
		// Two passes: the first counts slashes to size the array, and the second parses the text
		// between each slash and the next one or the end. For "/3/12" the count is 2, the first
		// segment runs from 1 to 2 giving "3", and the second from 3 to 5 giving "12".
		int pos=0,cnt=0;
		while((pos = AppState.getInstance().selectedCams.indexOf("/",pos)) != -1)
		{
			cnt++;
			pos++;
		}
		AppState.getInstance().selectedCamIds = new int[cnt];
		pos=0;
		cnt=0;
		int end=0;
		while((pos = AppState.getInstance().selectedCams.indexOf("/",pos)) != -1)
		{
			if((end = AppState.getInstance().selectedCams.indexOf("/", pos+1)) == -1)
				end = AppState.getInstance().selectedCams.length();
			// parseInt throws NumberFormatException on a segment that is not a number, and this
			// method does not catch it.
			AppState.getInstance().selectedCamIds[cnt] = Integer.parseInt(AppState.getInstance().selectedCams.substring(pos+1,end));
			cnt++;
			pos++;
		}
	}
    
	private boolean saveSelectedCams()
	{
		//salvataggio su recordStore delle telecamere selezionate dall'utente per l'avvio dello streaming
		int[] tmp = new int[AppState.getInstance().cameras.length];
		int cnt = 0;
		for(int i = 0; i < AppState.getInstance().cameras.length; i++){
			// Reads the selection back from the row icons, which relies on row i matching
			// cameras[i].
			if(this.cameraList.getImage(i) == AppState.getInstance().selectedImage)
			{
				tmp[cnt] = i;
				cnt++;
			}
		}
		
		if(cnt == 0)
			return false;
		
		AppState.getInstance().selectedCamIndexes = new int[cnt];
		// Builds the "/id/id" string in list order, then reparses it so selectedCamIds matches the
		// new selection.
		AppState.getInstance().selectedCams = "";
		for(int i = 0; i < AppState.getInstance().selectedCamIndexes.length; i++)
		{
			AppState.getInstance().selectedCamIndexes[i] = tmp[i];
			AppState.getInstance().selectedCams = AppState.getInstance().selectedCams + "/" + AppState.getInstance().cameras[tmp[i]].id;
		}
		parseSelectedCams();
		
		// A failed save is only printed; the method still returns true, so the feed starts with
		// the in-memory selection.
		this.recordStore.put("selCam", AppState.getInstance().selectedCams);
		try {
			this.recordStore.save();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private void showNewCamForm(){
		if(this.newCamForm == null)
			this.newCamForm = new Form("New cam");
		
		// The form is reused, so it is emptied before the fields are appended again.
		this.newCamForm.deleteAll();
	    this.newCamForm.addCommand(addNewCamCommand);
	    this.newCamForm.addCommand(backCommand);
	    this.newCamForm.append(newCamNameField);
	    this.newCamForm.append(newUrlField);
	    this.newCamForm.append(newModelField);
	    this.newCamForm.append(newUsernameField);
	    this.newCamForm.append(newPasswordField);
	    // A new NewCamFormListener is installed on each open, replacing the previous one.
	    this.newCamForm.setCommandListener(new NewCamFormListener(this));
	    
		// Clears the fields so each add starts empty even if the last add was abandoned.
		this.newModelField.setString("");
		this.newCamNameField.setString("");
		this.newPasswordField.setString("");
		this.newUsernameField.setString("");
		this.newUrlField.setString("");
	    this.display.setCurrent(this.newCamForm);
	}
	
	private void showCamDetails(int index)
	{
		// index must be a valid index into AppState cameras; the caller takes it from the list, so
		// it points at the row the user chose.
		this.selectedCam = AppState.getInstance().cameras[index];
	    if(this.camDetailsForm == null)
	        this.camDetailsForm = new Form("Cam details");
	    
	    this.camDetailsForm.deleteAll();
	    this.camDetailsForm.addCommand(updateCommand);
	    this.camDetailsForm.addCommand(backCommand);
	    this.camDetailsForm.append(camNameField);
	    this.camDetailsForm.append(urlField);
	    this.camDetailsForm.append(modelField);
	    this.camDetailsForm.append(usernameField);
	    this.camDetailsForm.append(passwordField);
	    this.camDetailsForm.setCommandListener(new CamDetailsFormListener(this));
	    
	    // The fields are filled from the chosen camera each time, discarding any unsaved edits
	    // from an earlier visit.
	    this.modelField.setString(this.selectedCam.model);
        this.camNameField.setString(this.selectedCam.name);        
		this.passwordField.setString(this.selectedCam.password);
		this.usernameField.setString(this.selectedCam.username);
		this.urlField.setString(this.selectedCam.url);	    
	    this.display.setCurrent(this.camDetailsForm);
	}
	
	private void confirmDeleteCam(int index){
		// Remembers the camera so showDeleteConfirm and DeleteConfirmListener work on the same
		// entry.
		this.selectedCam = AppState.getInstance().cameras[index];
		showDeleteConfirm();		
	}
	
	/**
	 * Nothing is released on pause, which is why startApp returns early on resume.
	 */
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
    /**
     * Only Exit and Login are handled here; this listener is installed only on the login form.
     */
    public void commandAction(Command c, Displayable d){
      if(c == AppState.getInstance().exitCommand){
        exit();
        return;
      }	
      if(c == this.loginCommand)
      {
        login();
        return;
      }
    }
    
    public void login(){
      //il login viene eseguito in un thread separato
      AppState.getInstance().showAlert("Login", "Logging in..", this.display, AlertType.INFO, Alert.FOREVER, this.loginForm);      
      // The typed credentials are copied into AppState before the request thread starts.
      AppState.getInstance().username = this.txtUsername.getString();
      AppState.getInstance().password = this.txtPassword.getString();
      (new Thread()
      {
          public final void run()
          {
            String response = null;
	        // A null reply means no reply was obtained, and the error alert returns to the login
	        // form.
	        if((response = HttpClient.fetchText("login", null)) == null)
	        {
	            AppState.getInstance().showAlert("Connection error", "Connection not found", IPCam.getDisplay(IPCam.this), AlertType.ERROR, Alert.FOREVER, IPCam.getLoginForm(IPCam.this));
	            return;
	        }
	        // The reply is handled on this background thread, including the screen changes it
	        // makes.
	        IPCam.handleLoginResponseFor(IPCam.this, response);
	    	}
      }).start();       	
    }
    
    private void handleLoginResponse(String response){
        // The prefixes are tested in order and the first match wins; a reply that matches none
        // falls through to the generic error at the end.
        if(response.startsWith("logFAIL"))
        {
          AppState.getInstance().showAlert("Error", "Invalid username/password", this.display, AlertType.ERROR, 3000, this.loginForm);
          return;
        }
        if(response.startsWith("confFAIL"))
        {
          AppState.getInstance().showAlert("Confirmation error", "You have to click on confirmation e-mail to activate the account before to access it", this.display, AlertType.ERROR, 3000, this.loginForm);
          return;
        }
        if(response.startsWith("authFAIL"))
        {
          AppState.getInstance().showAlert("Authorization error", "This account is disabled", this.display, AlertType.ERROR, 3000, this.loginForm);
          return;
        }
        if(response.startsWith("expireFAIL"))
        {
          // An expired trial still saves the credentials and shows the cameras, but trialExpired
          // blocks the commands that change cameras or start the feed.
          saveCredentials();
          trialExpired = true;
          AppState.getInstance().parseCameras(response.substring(5));
          showCamListForm("Trial version", "The trial period is expired. Please login on http://cams.example to activate the account.");
          return;
        }
        
        if(response.startsWith("ExpOK"))
        {
          // The remaining days are the text between index 5 and "<cams>"; for example
          // "ExpOK12<cams>..." gives "12".
          String remainingDays = response.substring(5,response.indexOf("<cams>"));
          saveCredentials();
          AppState.getInstance().parseCameras(response.substring(5));
          showCamListForm("Trial version", "This is a trial version. Remaining days: " + remainingDays);
          return;
        }
        
        if(response.startsWith("ConnERR:"))
        {
          // Replies starting with ConnERR: are shown as they are, with a 3000 ms timeout.
          AppState.getInstance().showAlert("Connection error", response, this.display, AlertType.ERROR, 3000, this.loginForm);
		  return;
        }
        
        if(response.startsWith("logOK"))
        {
          saveCredentials();
          AppState.getInstance().parseCameras(response.substring(5));
          showCamListForm(null, null);
          return;
        }
        
        // Any reply with an unknown prefix is shown in full and stays until the user dismisses it.
        AppState.getInstance().showAlert("Connection error", response, this.display, AlertType.ERROR, Alert.FOREVER, this.loginForm);
    }
    
    public final void exit()
    {
      // notifyDestroyed does not call destroyApp itself, so it is called first.
      destroyApp(true);
      notifyDestroyed();
    }
    
    private void saveCredentials(){
    	// Saved only after a reply that leads to the camera list; a save failure is only printed.
    	this.recordStore.put("username", AppState.getInstance().username);
    	this.recordStore.put("password", AppState.getInstance().password);
		try {
			this.recordStore.save();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
    }
    
    public void showDeleteConfirm(){
      // A new alert is built each time, with the camera name in its title.
      this.deleteAlert = new Alert("Delete cam - " + this.selectedCam.name);
      this.deleteAlert.setString("Are you sure?");
      this.deleteAlert.setType(AlertType.CONFIRMATION);
      // Timeout FOREVER keeps the alert up until Yes or No is chosen, and DeleteConfirmListener
      // handles both.
      this.deleteAlert.setTimeout(Alert.FOREVER);
      this.deleteAlert.addCommand(this.yesCommand);
      this.deleteAlert.addCommand(this.noCommand);
      this.deleteAlert.setCommandListener(new DeleteConfirmListener(this));
      this.display.setCurrent(this.deleteAlert);
    }
    
    //metodi statici di accesso ai campi e ai metodi privati, usati dalle classi interne
    public static Timer getSplashTimer(IPCam ipCam)
    {
      // These static accessors give the anonymous and separate listener classes access to private
      // members; they only pass values and calls through without checks.
      return ipCam.splashTimer;
    }

    public static Timer setSplashTimer(IPCam ipCam, Timer timer)
    {
      // Returns the timer it was given.
      ipCam.splashTimer = timer;
      return timer;
    }

    public static List getCameraList(IPCam ipCam)
    {
      return ipCam.cameraList;
    }

    public static Display getDisplay(IPCam ipCam)
    {
      return ipCam.display;
    }

    public static boolean isTrialExpired(IPCam ipCam)
    {
      return ipCam.trialExpired;
    }

    public static void openCamDetails(IPCam ipCam, int pos)
    {
      // pos comes from the list's selected index, which was already checked against -1 by the
      // caller.
      ipCam.showCamDetails(pos);
    }

    public static void confirmDeleteCamFor(IPCam ipCam, int pos)
    {
      ipCam.confirmDeleteCam(pos);
    }

    public static void openNewCamForm(IPCam ipCam)
    {
      ipCam.showNewCamForm();
    }

    public static void showCamFeedFor(IPCam ipCam)
    {
      // Starts the live feed if at least one camera is selected.
      ipCam.showCamFeed();
    }

    public static void showIntervalFormFor(IPCam ipCam)
    {
      ipCam.showIntervalForm();
    }

    public static Command getBackCommand(IPCam ipCam)
    {
      return ipCam.backCommand;
    }

    /**
     * Used by the interval listener and by listener classes elsewhere to persist changes.
     */
    public static RecordStoreMap getRecordStore(IPCam ipCam)
    {
      return ipCam.recordStore;
    }

    public static Command getAddNewCamCommand(IPCam ipCam)
    {
      return ipCam.addNewCamCommand;
    }

    public static Form getNewCamForm(IPCam ipCam)
    {
      return ipCam.newCamForm;
    }

    public static TextField getNewCamNameField(IPCam ipCam)
    {
      return ipCam.newCamNameField;
    }

    public static TextField getNewUrlField(IPCam ipCam)
    {
      return ipCam.newUrlField;
    }

    public static TextField getNewUsernameField(IPCam ipCam)
    {
      return ipCam.newUsernameField;
    }

    public static TextField getNewPasswordField(IPCam ipCam)
    {
      return ipCam.newPasswordField;
    }

    public static TextField getNewModelField(IPCam ipCam)
    {
      return ipCam.newModelField;
    }

    public static Command getUpdateCommand(IPCam ipCam)
    {
      return ipCam.updateCommand;
    }

    public static Form getCamDetailsForm(IPCam ipCam)
    {
      return ipCam.camDetailsForm;
    }

    /**
     * Returns the camera most recently set by showCamDetails or confirmDeleteCam, or null if
     * neither has run.
     */
    public static Camera getSelectedCam(IPCam ipCam)
    {
      return ipCam.selectedCam;
    }

    public static TextField getCamNameField(IPCam ipCam)
    {
      return ipCam.camNameField;
    }

    public static TextField getUrlField(IPCam ipCam)
    {
      return ipCam.urlField;
    }

    public static TextField getUsernameField(IPCam ipCam)
    {
      return ipCam.usernameField;
    }

    public static TextField getPasswordField(IPCam ipCam)
    {
      return ipCam.passwordField;
    }

    public static TextField getModelField(IPCam ipCam)
    {
      return ipCam.modelField;
    }

    public static Form getLoginForm(IPCam ipCam)
    {
      return ipCam.loginForm;
    }

    public static void handleLoginResponseFor(IPCam ipCam, String response)
    {
      // Runs on the caller's thread; login calls it from its background thread.
      ipCam.handleLoginResponse(response);
    }
}
