import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BP extends MIDlet{
	
	Display display;
	
	/** MIDlet REF. ***/
	private  GameCanvas gameCanvas = null;
	
	/** Wywolywana jest za kazdym razem wlaczeniem gry. **/
	public BP(){
		display = Display.getDisplay(this); 
		gameCanvas = new GameCanvas(this);
		display.setCurrent(gameCanvas);
		
	
	}
	
	/**	Zmiana stanu aplikacji **/
	public void startApp() {
		
	}

	/** Zawieszenie aplikacji **/
	public void pauseApp() {
		if (gameCanvas != null){
			// Only states 2 and 3 are paused on suspend; any other state is left as it is.
			if (GameCanvas.state == 3 | GameCanvas.state == 2){
				GameCanvas.pause();
			}
		}
	}

	/** Przy wyjsciu otwiera wybrany link, jesli jest to wlaczone **/
	public void destroyApp(boolean arg0) {
		
		if (GameCanvas.openLinkOnExit)
		{
			try
			{
				platformRequest("http://" + GameCanvas.links[GameCanvas.linkIndex]);
			}
			catch (Exception exc){
			}
		}
	}
}
