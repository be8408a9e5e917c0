/*
 * Extends BP so that startApp can put advSlip on screen ahead of the game canvas whenever
 * advSlip.isStartScreen() returns true. The canvas that is current after BP's constructor runs is
 * kept in originCanvas. startOriginApp later restores that canvas, and falls back to BP.startApp
 * if the canvas is not shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends BP
{
	AdvertTorpedoLi advSlip;
	Displayable originCanvas;
	
	public ExtendTorpedoMidlet() {
		super();
		advSlip = AdvertTorpedoLi.Instance(this);
		originCanvas=Display.getDisplay(this).getCurrent();	

	}

	public void destroyApp(boolean arg0) 
	{
		super.destroyApp(arg0);
	}

	public void pauseApp() 
	{
		super.pauseApp();
	}

	public void startApp() 
	{
		Displayable lastCanvas = Display.getDisplay(this).getCurrent();
		if ( originCanvas == advSlip )
		{
			super.startApp();
			return;
		}
		
		if ( lastCanvas != null && originCanvas == null )
			originCanvas = lastCanvas;

		
		if (advSlip.isStartScreen())
			Display.getDisplay(this).setCurrent( advSlip );
		else 
			super.startApp();
	}

	public void startOriginApp()
	{
		boolean isActualDisplay;
	    if ( originCanvas == null )
	    {
	    	super.startApp();
			originCanvas=Display.getDisplay(this).getCurrent();	
			// Keeps re-reading the current displayable until it is no longer advSlip, so
			// originCanvas never ends up holding advSlip.
			while (originCanvas == advSlip)
			{
				originCanvas=Display.getDisplay(this).getCurrent();
			}
	    }
		
	    Display.getDisplay(this).setCurrent(originCanvas);

	    
		isActualDisplay = originCanvas.isShown();
		if ( !isActualDisplay )
			super.startApp();
	}
	
	public void destroyOriginApp()
	{
		this.destroyApp(true);
	}
}
