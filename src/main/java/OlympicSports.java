/*
 * Runs a DS_Effects screen as a MIDlet: the constructor attaches an exit command to it, and the
 * lifecycle methods pass start, pause and destroy on to it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class OlympicSports extends MIDlet implements CommandListener    {
	
Display display;
DS_Effects effects;


public OlympicSports() {
	display = Display.getDisplay(this);		
	effects = new DS_Effects(display);
	
	// exitCommand is already set here because field initializers run before the constructor body.
	effects.addCommand(exitCommand);      // add command button	
	effects.setCommandListener(this);     // add exit command listener		
}

private Command exitCommand = new Command("Fine", Command.SCREEN, 0);

public void commandAction(Command c, Displayable s) {
  if (c == exitCommand)	{                 // exit from effects
     // Cleanup is called directly because notifyDestroyed does not call destroyApp.
     destroyApp(false);					
     notifyDestroyed();					
  }
}

public void destroyApp(boolean unconditional) {
  display.setCurrent(null);
  effects.destroy();
}

public void pauseApp() {
  effects.pause(); 
}

public void startApp() throws MIDletStateChangeException {
  effects.start();
}


}
